import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	
	private static int[] tableData;
	private static int bufferLength;
	private static int bufferOffset;
	private static byte[] trnsChunk = "tRNS".getBytes();
	private static byte[] iendChunk = "IEND".getBytes();
	private static byte[] idatChunk = "IDAT".getBytes();
	private static boolean chunkFlag = false;
	private static byte[] readBuffer = new byte[4096];
	private static byte[] dataBuffer = new byte[74223];
	private static boolean dataReady;
	private static byte[] workBuffer = new byte[74223];
	private static int dataOffset = 0;
	private static int dataLength = 0;
	
	private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	private static Graphics lastGraphics = null;
	
	private static int startTime, pauseTime, frameTime, lastTime, elapsedTime, deltaTime, timeStep;
	
	private static boolean backspaceFlag;
	private static int blinkTime;
	private static boolean needsRepaint;
	private static int keyState;
	
	private static byte[] saveData;
	private static short[] indexTable;
	
	private static boolean soundReady, softKeyIconsEnabled, hasRandomSeed;
	
	private static String[] stringTable = new String[2595];
	private static boolean[] itemEnabled = new boolean[111];
	
	private static Graphics graphics;
	
	private static boolean inMenu, gameStarted;
	
	private static GameMidlet app;
	
	private static GameScreen instance;
	
	private static boolean drawing, exitRequested2, autoFire, compactLayout, dialogActive;
	
	private static int[] menuState = new int[6];
	private static int[] scrollHistory = new int[6];
	private static int[] itemIndices = new int[9];
	
	private static int currentScreen, selectedItem, itemCount, itemIndex, lastSelection, firstVisible,
	visibleRows, dialogTimer, scrollOffset, scrollTarget, scrollSpeed;
	
	private static ListItem[] buttons;
	
	private static int focusIndex, adStep, animTick, pageCount, lastPage, dialogY, cursorRow, cursorCol, currentLine;
	
	private static boolean confirmShown;
	
	private static int animState, animPos, animPhase, animStart, animVelocity;
	
	private static boolean helpHintShown;
	private static int currentScreenId;
		
	private static void handleKey(int key) {
		// Если уже запрошено выхода из приложения – игнорируем все нажатия
		if (exitRequested2) {
			return;
		}

		if (compactLayout) {
			if (matchesKey(key, 196623)) {
				playSoundSlot(1, 128, 1);
				handleMenuAction(13, 1);
			}
			if (matchesKey(key, 43)) {
				playSoundSlot(1, 128, 1);
				handleMenuAction(14, 1);
			}
			if (matchesKey(key, 131083)) {
				if (--dialogTimer < 0)
					dialogTimer = 0;
			}
			if (matchesKey(key, 131085)) {
				if (++dialogTimer >= lastPage - 1)
					dialogTimer = lastPage - 1;
			}
			return;    //дальнейшая обработка ниже не нужна
		}

		if (autoFire) {
			if (dialogActive) {
				int keyCopy = key;
				boolean keyHandled = false;
				if (matchesKey(key, 196616)) {
					if (!helpHintShown) {
						currentScreenId = -1;
						advanceScreen();
					}
					keyHandled = true;
				}
				// Закрываем окно, если были соответствующие нажатия
				if (keyHandled) {
					autoFire = false;
					showMenuScreen();
					resetKeys();
				}
			}
			return;
		}

		// Обработка нажатий в зависимости от типа окна
		switch (itemIndex) {
		case 0:
		case 5:
		{
			int step = 0;
			// Переключение выбранного пункта
			if (matchesKey(key, 131083)) {
				step = -1;
				playSoundSlot(2, 128, 1);
			}
			if (matchesKey(key, 131085)) {
				step = 1;
				playSoundSlot(2, 128, 1);
			}

			// пропускаем недоступные пункты
			while (step != 0) {
				backspaceFlag = true;
				blinkTime = elapsedTime;
				selectedItem += step;
				if (selectedItem < 0) {
					selectedItem = itemCount - 1;
				}
				if (selectedItem >= itemCount) {
					selectedItem = 0;
				}
				if (indexTable[2777 + ((itemIndices[selectedItem] << 2) + 2)] == 0) {
					step = 0;
				}
			}
			int itemId = itemIndices[selectedItem];
			if (matchesKey(key, 196623) || matchesKey(key, 131096) || matchesKey(key, 131098)) {
				int mode = 1;
				if (matchesKey(key, 196623)) {
					playSoundSlot(1, 128, 1);
				} else if (matchesKey(key, 131096)) {
					mode = 2;
				} else if (matchesKey(key, 131098)) {
					mode = 3;
				}
				handleMenuAction(itemId, mode);
			}
		}
			break;

		case 1:
		{
			int frameKind = menuState[currentScreen];

			boolean keyHandled = false;
			int keyCopy = key;
			int frameKindCopy = frameKind;

			if (frameKindCopy == 6) {
				int keyCopy2 = keyCopy;
				if (matchesKey(keyCopy, 131085)) {
					if (currentLine < pageCount - 1) {
						scrollByKey(2);
					}
				} else if (matchesKey(keyCopy2, 131083)) {
					if (currentLine > 0 || animTick > 0) {
						scrollByKey(4);
					}
				} else if (matchesKey(keyCopy2, 43)) {
					popScreen();
				} else if (matchesKey(keyCopy2, 196623)) {
					int frameKindInner = frameKindCopy;
					if (frameKindCopy == 6) {
						openPromoUrl();
					} else {
						destroyMidlet();
					}
				}
				keyHandled = true;
			}
			if (keyHandled) {
				return;
			}

		}
			break;

		case 2:
		{
			int screenKind = menuState[currentScreen];
			int keyCopy = key;
			if (!confirmShown) {
				switch (screenKind) {
				case 9:
				{
					int keyCopy2 = keyCopy;
					if (matchesKey(keyCopy, 131076)) {
						changeDifficulty(false);
					}
					if (matchesKey(keyCopy2, 131078)) {
						changeDifficulty(true);
					}
					if (matchesKey(keyCopy2, 43)) {
						popScreen();
						setCursor(0, true);
						playSoundSlot(1, 128, 1);
					}
					if (matchesKey(keyCopy2, 131072)) {
						scrollByKey(4);
					}
					if (matchesKey(keyCopy2, 131074)) {
						scrollByKey(2);
					}
				}
					break;
				case 10:
					if (matchesKey(keyCopy, 43)) {
						popScreen();
						setCursor(0, true);
						playSoundSlot(1, 128, 1);
					}
					if (matchesKey(keyCopy, 131076)) {
						changeTrophyPage(-1);
					}
					if (matchesKey(keyCopy, 131078)) {
						changeTrophyPage(1);
					}
					break;
				case 11:
					if (matchesKey(keyCopy, 43)) {
						popScreen();
						setCursor(0, true);
						playSoundSlot(1, 128, 1);
					}
					break;
				case 14:
				{
					int keyCopy2 = keyCopy;
					if (matchesKey(keyCopy, 43) && !confirmShown) {
						saveSlotNames();
						reset();
						popScreen();
						playSoundSlot(0, 128, 1);
					} else {
						int focusedId = (focusIndex == -1 ? -1 : buttons[focusIndex].id);
						if (focusedId >= 1001 && focusedId <= 1004) {
							int slotIndex = focusedId - 1001;
							if (matchesKey(keyCopy2, 131076)) {
								cycleSlotName(false, slotIndex);
							}
							if (matchesKey(keyCopy2, 131078)) {
								cycleSlotName(true, slotIndex);
							}
						}
					}
				}
					break;
				default:
					break;
				}
			}

			if (matchesKey(key, 131083) || matchesKey(key, 131085)) {
				backspaceFlag = true;
				blinkTime = elapsedTime;
			}
			return;
		}

		default:
			break;
		}

		if (matchesKey(key, 43)) {
			playSoundSlot(0, 128, 1);
			if (currentScreen == 0) {
				if (!inMenu) {
					handleMenuAction(5, 1);
					return;
				}
				handleMenuAction(10, 1);
			} else {
				handleMenuAction(12, 1);
			}
		}

	}

	private static void layoutScreen() {
		int screenId = menuState[currentScreen];
		// описание экрана: тип, заголовок, число элементов, затем сами элементы
		short entry = indexTable[screenId + 2761];

		itemIndex      = indexTable[entry + 2690];
		lastSelection  = indexTable[2690 + (entry + 1)];
		itemCount     = 0;
		firstVisible         = 0;

		setCursor(0, false);

		int lineHeight = fontHeight(6);
		if (itemIndex == 5)
			lineHeight = getColumnWidth();
		visibleRows = (196 - getHeaderHeight()) / lineHeight;
		while (firstVisible > selectedItem) {
			firstVisible--;
		}
		while (firstVisible + visibleRows <= selectedItem) {
			firstVisible++;
		}

		if (itemIndex == 5) {
			visibleRows = (196 - getHeaderHeight()) / getColumnWidth();
		} else {
			visibleRows = (196 - getHeaderHeight()) / fontHeight(6);
		}

		if (itemIndex == 0 || itemIndex == 5) {
			int firstEnabled = -1;
			for (int k = 3; k < indexTable[2690 + (entry + 2)] + 3; k++) {
				short itemRef;
				// запись элемента: вид, параметр, состояние, строка
				if ((itemRef = indexTable[2690 + (entry + k)]) != -1 && indexTable[2777 + ((itemRef << 2) + 2)] != 2) {
					itemIndices[itemCount] = itemRef;
					if (firstEnabled == -1 && indexTable[2777 + ((itemRef << 2) + 2)] == 0) {
						firstEnabled = itemCount;
					}
					itemCount++;
				}
			}
			if (indexTable[2777 + ((itemIndices[selectedItem] << 2) + 2)] != 0 && firstEnabled > -1) {
				selectedItem = firstEnabled;
			}
		} else if (itemIndex == 1) { // одна строка статического текста
			String text = "";
			short textKind = indexTable[2690 + (entry + 2)];
			short textArg = indexTable[2690 + (entry + 3)];
			switch (textKind) {
			case 1: // строка из таблицы строк по индексу
				text = stringTable[textArg];
				if (screenId == 3) {
					text = text + ("\n\n" + stringTable[80]);
				}
				break;
			case 2:
				if (textArg < 256) {
					text = serializeScores(textArg);
				}
				break;
			default:
				break;
			}
			setTextArea(6, text, 14, getHeaderHeight(), 148, 196 - getHeaderHeight(), 0, 0, 12, false);
			setCursor(-1, false);
			itemCount++;
		} else if (itemIndex == 2) {
			if (screenId == 14) {
				refreshMenu();
			}
		}
		if (screenId == 2) {
			indexTable[2807] = 2;
		}
		if (screenId == 0) {
			indexTable[2807] = 0;
		}
		refreshLayout();
	}

	private static void pushScreen(int screenId)
	{
	    if (currentScreen >= 0) scrollHistory[currentScreen] = selectedItem;
	    currentScreen++;
	    menuState[currentScreen] = screenId;
	    selectedItem = 0;
	    layoutScreen();
	}

	private static void popScreen()
	{
	    currentScreen--;
	    selectedItem = scrollHistory[currentScreen];
	    layoutScreen();
	}
	
	// позиция значения среди элементов экрана, -1 если его нет
	private static int findItemIndex(int screenId, int value) {
		short entry = indexTable[screenId + 2761];
		for (int k = 0; k < indexTable[2690 + (entry + 2)]; k++) {
			if (indexTable[2690 + (entry + 3 + k)] == value) {
				return k;
			}
		}
		return -1;
	}

	private static void openPromoUrl() {
		String url = app.getAppProperty("X-Mrg-GMG-URL");
		boolean opened = openPlatformUrl(url);
		if (opened) {
			destroyMidlet();
		}
	}

	private static void refreshLayout() {
		if (itemIndex == 0 || itemIndex == 5) {
			fontHeight(6);
			if (itemIndex == 5) {
				getColumnWidth();
			}
		}
	}

	private static void setScrollArrows(boolean left, boolean right) {
		if (hasRandomSeed) {
			return;
		}
		drawArrows(left, right);
	}

	private static void drawSoftKeys(int leftKey, int rightKey) {
		if (hasRandomSeed) {
			return;
		}
		if (drawScrollIndicator(true, leftKey)) {
			leftKey = -1;
		}
		if (drawScrollIndicator(false, rightKey)) {
			rightKey = -1;
		}
		graphics.setColor(11184810);
		if (leftKey != -1) {
			drawText(3, stringTable[leftKey], 2, 219, 36);
		}
		if (rightKey != -1) {
			drawText(3, stringTable[rightKey], 174, 219, 40);
		}
	}

	private static void drawTitle() {
		graphics.setColor(16711680);
		drawText(16389, stringTable[lastSelection], 88, 3, 17);
	}

	private static void drawScreen() {
		boolean hasPrev;
		boolean hasNext;
		int cursorColLocal;
		setClipRect(0, 0, 176, 220);
		if (compactLayout) {
			paintMenu();
			cursorColLocal = cursorCol;
			graphics.setColor(11184810);
			paintContent(6, cursorRow, cursorColLocal, animTick >> 10);
			hasPrev = false;
			if (currentLine > 0 || animTick > 0) {
				hasPrev = true;
			}
			hasNext = false;
			if (currentLine < pageCount - 1) {
				hasNext = true;
			}
			setScrollArrows(hasPrev, hasNext);
			drawSoftKeys(1, 2);
			return;
		}

		if (autoFire) {
			if (saveData[6] == 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				drawFrame(93, 88, 110, 3, 0);

				switch (animPhase) {
				case 0:
					animVelocity = (animPos >> 16) * 131072 / 176;
					animPos -= animVelocity * timeStep / 2;
					if (animState == 1181) {
						if (elapsedTime - animStart > 8000) {
							instance.keyPressed(indexTable[15] - 50);
						}
					} else if (elapsedTime - animStart > 4000) {
						++animPhase;
						animStart = elapsedTime;
					}
					break;
				case 1:
					animVelocity -= 20 * timeStep;
					animPos += animVelocity * timeStep;
					if (elapsedTime - animStart > 3000) {
						animPos = 11534336;
						animPhase = 0;
						animStart = elapsedTime;
						if (animState == 1183) {
							animState = 1182;
						} else if (animState == 1182) {
							animState = 1180;
						} else if (animState == 1180) {
							animState = 1181;
						}
					}
					break;
				default:
					break;
				}
				drawFrame(animState, 88 + (animPos >> 16), 110, 3, 0);
			}

			drawSoftKeys(77, -1);
			return;
		}
		drawing = true;
		paintMenu();
		int rowY = getHeaderHeight();
		drawTitle();
		int highlightKind = -1;
		boolean hasPrevRow = false;
		boolean hasNextRow = false;
		int softKeyRight;
		if (currentScreen > 0) {
			softKeyRight = 5;
		} else if (inMenu) {
			softKeyRight = 8;
		} else {
			softKeyRight = 7;
		}
		switch (itemIndex) {
		case 0:
			for (int row = firstVisible; row < itemCount && row - firstVisible < visibleRows; ++row) {
				int entryBase = itemIndices[row] << 2;
				short rowKind = indexTable[entryBase + 2777];
				short rowFlag = indexTable[2777 + (entryBase + 1)];
				short rowState = indexTable[2777 + (entryBase + 2)];
				short rowText = indexTable[2777 + (entryBase + 3)];
				String label = stringTable[rowText];
				int color = 11184810;
				if (rowKind == 4) {
					String prefix = new StringBuffer().append(label).append(" : ").toString();
					if (saveData[rowFlag] == 1) {
						label = new StringBuffer().append(prefix).append(stringTable[9]).toString();
					} else {
						label = new StringBuffer().append(prefix).append(stringTable[10]).toString();
					}
				}
				int labelX = 88;
				if (rowKind == 5) {
					label = new StringBuffer().append(label).append(" : ").toString();
					int labelW;
					int barX;
					labelX = (barX = 88 - ((labelW = measureText(6, label)) + 24 >> 1) + labelW) - (labelW >> 1);
					if (rowFlag == 0) {
						drawProgressBar(barX, rowY, fontHeight(6), saveData[1]);
					} else {
						drawProgressBar(barX, rowY, fontHeight(6), saveData[rowFlag]);
					}
				}
				if (rowState == 1) {
					color = 5592405;
				} else if (row == selectedItem) {
					color = 16777215;
					if (rowKind == 4) {
						highlightKind = 6;
					} else if (rowKind == 5) {
						if (rowFlag == 0) {
							int flagOn = 0;
							if (saveData[1] != 0) {
								flagOn = 1;
							}
							highlightKind = flagOn + 9;
						} else {
							int flagOn = 0;
							if (saveData[rowFlag] != 0) {
								flagOn = 1;
							}
							highlightKind = flagOn + 9;
						}
					} else {
						highlightKind = 4;
					}
				}
				graphics.setColor(color);
				drawText(row == selectedItem ? 7 : 6, label, labelX, rowY, 17);
				if ((rowKind == 5 || rowKind == 6) && row == selectedItem) {
					int entryArg = entryBase;
					int posArg = rowY;
					if (!hasRandomSeed) {
						drawScrollArrows(true, true, entryArg, posArg);
					}
				}
				rowY += fontHeight(6);
			}
			if (firstVisible > 0) {
				hasPrevRow = true;
			}
			if (firstVisible < itemCount - visibleRows) {
				hasNextRow = true;
			}
			setScrollArrows(hasPrevRow, hasNextRow);
			drawSoftKeys(highlightKind, softKeyRight);
			return;
		case 1:
			graphics.setColor(11184810);
			paintContent(6, 14, dialogY, animTick >> 10);
			hasPrev = false;
			if (currentLine > 0 || animTick > 0) {
				hasPrev = true;
			}
			hasNext = false;
			if (currentLine < pageCount - 1) {
				hasNext = true;
			}
			setScrollArrows(hasPrev, hasNext);
			drawSoftKeys(-1, softKeyRight);
			return;
		case 2:
			paintScreen(menuState[currentScreen]);
			break;
		case 5:
			for (int row = firstVisible; row < itemCount && row - firstVisible < visibleRows; ++row) {
				int entryBase = itemIndices[row] << 2;
				short rowKind = indexTable[entryBase + 2777];
				short rowState;
				if ((rowState = indexTable[2777 + (entryBase + 2)]) != 1 && row == selectedItem) {
					if (rowKind == 4 || rowKind == 5) {
						highlightKind = 6;
					} else {
						highlightKind = 4;
					}
				}
				int itemRecord = entryBase >> 2;
				int textY = rowY;
				int isSelected = 0;
				if (itemIndices[selectedItem] == itemRecord) {
					isSelected = 1;
				}
				int selectedFlag = isSelected;
				int lineH = fontHeight(3);
				int blockW = getMaxLabelWidth();
				int drawBg = 1;
				switch (menuState[currentScreen]) {
				case 7:
				case 12:
				case 13:
					textY += (getColumnWidth() - lineH) / 2;
					textY -= 8;
					drawBg = 0;
					break;
				case 8:
					drawBg = 0;
					break;
				default:
					textY++;
					textY -= 4;
					break;
				}
				textY += 4;
				if (selectedFlag != 0) {
					drawFramedPanel(88 - blockW / 2, textY, blockW, lineH + 2);
				} else if (drawBg == 0) {
					drawFramedPanelLight(88 - blockW / 2, textY, blockW, lineH + 2);
				}
				textY++;
				short itemKind;
				if ((itemKind = indexTable[2777 + (itemRecord << 2)]) != 5) {
					String rowLabel = stringTable[indexTable[2777 + ((itemRecord << 2) + 3)]];
					if (itemKind == 4) {
						String prefix = new StringBuffer().append(rowLabel).append(" : ").toString();
						if (saveData[indexTable[2777 + ((itemRecord << 2) + 1)]] == 1) {
							rowLabel = new StringBuffer().append(prefix).append(stringTable[9]).toString();
						} else {
							rowLabel = new StringBuffer().append(prefix).append(stringTable[10]).toString();
						}
					}
					drawText(selectedFlag != 0 ? 4 : 3, rowLabel, 88, textY, 17);
				} else {
					short barFlag;
					if ((barFlag = indexTable[2777 + ((itemRecord << 2) + 1)]) == 0) {
						barFlag = 1;
					}
					String barLabel = new StringBuffer().append(stringTable[indexTable[2777 + ((itemRecord << 2) + 3)]])
							.append(" : ").toString();
					int barLabelW = measureText(3, barLabel);
					drawText(selectedFlag != 0 ? 4 : 3, barLabel, 88 - (barLabelW + 24) / 2, textY, 20);
					drawProgressBar(88 - (barLabelW + 24) / 2 + barLabelW, textY, lineH, saveData[barFlag]);
					if (selectedFlag != 0) {
						drawScrollArrows(true, true, itemRecord, textY);
					}
				}
				if (menuState[currentScreen] == 8) {
					int hintY = textY + (lineH + 1 + 2);
					if (itemRecord == 21) {
						drawText(3, stringTable[104], 88, hintY, 17);
						drawText(3, stringTable[105], 88, hintY + 15, 17);
					} else {
						drawText(3, stringTable[106], 88, hintY, 17);
						drawText(3, stringTable[107], 88, hintY + 15, 17);
					}
				}
				rowY += getColumnWidth();
			}
			if (firstVisible > 0) {
				hasPrevRow = true;
			}
			if (firstVisible < itemCount - visibleRows) {
				hasNextRow = true;
			}
			setScrollArrows(hasPrevRow, hasNextRow);
			drawSoftKeys(highlightKind, softKeyRight);
			return;
		default:
			return;
		}
	}

	private static boolean drawScrollIndicator(boolean leftSide, int key) {
		int slotIndex;
		if (softKeyIconsEnabled) {
			int slotWidth;
			int slotResult;
			if ((slotResult = (slotWidth = getSlotWidth(key)) > 0 ? slotWidth - 1 : -1) != -1) {
				slotIndex = slotResult;
			} else {
				slotIndex = -1;
			}
		} else {
			slotIndex = -1;
		}
		int indicatorKey = slotIndex;
		if (slotIndex == -1) {
			return false;
		}
		int indicatorFlags = leftSide ? 36 : 40;
		int indicatorX = 2;
		if ((indicatorFlags & 0xd) == 8) {
			indicatorX = 174;
		}
		drawFrame(indicatorKey, indicatorX, 218, indicatorFlags, 0);
		return true;
	}

		private static void toggleSetting(int group, int delta) {
		if (group == 0) {
			byte previous = saveData[1];
			if (delta == 100) {
				if (saveData[1] > 0) {
					saveData[1] = 0;
				} else {
					saveData[1] = 64;
				}
			} else if (delta > 0) {
				if ((saveData[1] += 8) > 64) {
					saveData[1] = 0;
				}
			} else if ((saveData[1] -= 8) < 0) {
				saveData[1] = 64;
			}
			if (saveData[1] == 0) {
				saveData[0] = 0;
			} else {
				saveData[0] = 1;
				playQueuedSounds();
			}
			if (saveData[1] == 0 && previous != 0 || saveData[1] != 0 && previous == 0) {
				handleSelect(1);
			}
			setVolume(saveData[1]);
			playSoundSlot(3, 128, 1);
			return;
		}
	}

	}
