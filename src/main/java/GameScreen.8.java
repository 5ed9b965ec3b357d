import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] intBuffer;
	private static int bufferLength;
	private static int imageOffset;
	private static byte[] pngEndChunk = "IEND".getBytes();
	private static byte[] pngDataChunk = "IDAT".getBytes();
	private static byte[] bufferA = new byte[74223];
	private static Player musicPlayer;

	private static Font	largeFont    = Font.getFont(64, Font.STYLE_BOLD,  Font.SIZE_SMALL);
	private static Font	largeFont2    = Font.getFont(64, Font.STYLE_BOLD,  Font.SIZE_LARGE);
	private static Font	smallFont    = Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private static int clipY, clipWidth, clipHeight;

	private static int elapsedTime, accumulatedTime;

	private static boolean backspaceFlag;
	private static int currentScreen;

	private static int panelHeight;

	private static byte[] saveData;
	private static byte[] fontData;
	private static short[] indexTable;
	private static int[] intTable;

	private static int bonusPoints;
	private static String[] stringTable = new String[2595];

	private static boolean itemVisible[] = new boolean[20];
	private static int stepCounter = 0;
	private static boolean inNameEntry;

	private static int panelWidth, panelX, panelY;
	private static int selectedItem, itemCount;
	private static int itemIndex;
	private static int dialogTimer, lineCount;
	private static int minScore;
	private static int firstVisible;
	private static int lastSelection;
	private static int keyCount;
	private static boolean headerShown;
	private static int lastKeyTime, lastKey;
	private static int pageStart;
	private static int columnCount;
	private static int columnWidth, totalWidth, startX;
	private static boolean hasDragTarget;
	private static int currentLevel;
	private static int[] highScores;
	private static String[] highNames;

	private static short[] lineOffsets = new short[400];
	private static short[] iconItems = new short[80];
	private static short[] costTable = new short[400];
	private static int contentHeight;
	private static Random random;
	private static String hintText;
	private static boolean layoutNarrow, layoutWide, layoutCompact;
	private static boolean fastTurn;
	private static int animTimer, nextBonusTime, textAreaHeight, scrollCount;
	private static int[] medalIndices;
	private static String countText;
	private static int topRank;
	private static boolean isSpecialRound;
	private static boolean pendingRetry;
	private static boolean animating2;
	private static int rewardAmount;
	private static boolean helpShown;
	private static boolean altLabelMode;
	private static boolean hasMoved;
	private static int countdown;
	private static String[] slotNames;
	private static int difficulty;
	private static int menuEntryCount;
	private static int activePlayer;
	private static int difficulty2;
	private static int lastLevel;
	private static boolean answeredCorrectly;
	private static boolean isGameOver;
	private static String messageText2;
	private static String[] itemLabels;
	private static int defaultPlayer;
	private static int remainingScore;
	private static int slotIndex;
	private static boolean showingInstructions;
	private static int menuOffset;
	private static SaveSlot[] players;
	private static int lastAction;
	private static int lastState;
	private static int newGameCount;

	private static int findCharIndex(int i, char ch) {
	    for (int k = 0; k < indexTable[46 + ((i + 1) - 3)] - indexTable[46 + (i - 3)]; ++k) {
	        if (indexTable[52 + (indexTable[46 + (i - 3)] + k)] == ch) {
	            return k;
	        }
	    }
	    return 0;
	}

	private static int nextRandom() {
		if (random == null) {
			random = new Random();
		}
		return random.nextInt() & 0x7fffffff;
	}

	private static void shuffle(int[] values) {
		int length = values.length;

		for (int i = 0; i < length; i++) {
			int j = i + (nextRandom() % (length - i));

			int tmp = values[i];
			values[i] = values[j];
			values[j] = tmp;
		}
	}

	private static int levelSlot(int level) {
		if (level == 6)
			return 4;
		if (level == 7)
			return 6;
		if (level == 8)
			return 3;
		if (level == 9)
			return 7;
		return (animTimer == level - 1 || level == 20) ? 4 : 3;
	}

	private static void prepareRound() {
		lastState = elapsedTime;
		hintText = replacePlaceholder(stringTable[115], (difficulty2 + 1) + "", 1);

		for (int i = 0; i < menuEntryCount; i++) {
			players[i].label = players[i].score + "";
		}

		if (activePlayer == 0 && (difficulty2 % 5 == 0)) {
			advanceTimer();
		}
		computeLayout();
	}

	private static void computeLayout() {
		layoutNarrow = false;
		layoutWide = false;
		layoutCompact = false;

	    if (menuEntryCount <= 1) {
	        return;
	    }

	    int longest = 0;
	    for (int i = 0; i < menuEntryCount; i++) {
	        longest = longest >= measureText(3, players[i].name) ? longest : measureText(3, players[i].name);
	    }

	    if (84 + longest * 2 > 176) {
	        layoutNarrow = true;
	        if (longest > 88) {
	            layoutCompact = true;
	        }
	    }
	}

	private static void drawPlayerRow(int index, int x, int y, int kind) {
	    SaveSlot slot = players[index];
	    if (layoutNarrow && (kind == 36 || kind == 40)) {
	        y -= 30;
	    }
	    int remaining = (lastState + 1500) - elapsedTime;
	    if (difficulty == 3 || remaining < 0 || (remaining / 300) % 2 == 1 || index != activePlayer) {
	        drawButton(slot.spriteId, x, y, index == activePlayer);
	    }

	    int offset = 0;
	    if (activePlayer == index) {
	        offset = 1;
	    }
	    int frame = offset + 3;

	    if (layoutCompact) {
	        if (kind == 24 || kind == 40) {
	            setClipRect(0, 0, 88, 220);
	        } else {
	            setClipRect(88, 0, 88, 220);
	        }
	    }

	    if (layoutNarrow) {
	        switch (kind) {
	            case 20: kind = 24; x -= 4; break;
	            case 24: kind = 20; x += 4; break;
	            case 36: kind = 24; x -= 4; break;
	            case 40: kind = 20; x += 4; break;
	        }

	        if (kind == 24 || kind == 40) {
	            x += 42;
	            if (layoutCompact && measureText(3, slot.name) + 4 > 88) {
	                x = 88;
	                if (kind == 24) kind = 20;
	                if (kind == 40) kind = 36;
	            }
	        }
	        y += 46;
	    } else {
	        if (kind == 24 || kind == 20) {
	            y += 8;
	        } else {
	            y -= 8;
	        }

	        switch (kind) {
	            case 20: kind = 24; x -= 2; break;
	            case 24: kind = 20; x += 44; break;
	            case 36: kind = 40; x -= 2; y += 31; break;
	            case 40: kind = 36; x += 44; y += 31; break;
	        }
	    }

	    drawText(frame, slot.name, x, y, kind);
	    y += 15;
	    drawText(frame, slot.label, x, y, kind);
	    setClipRect(0, 0, 176, 220);
	}

	private static void showTitleText() {
		setTextArea(3, stringTable[113], 16, 
				(difficulty == 3 ? 57 : 51) + 4, 
				144, 
				135 - fontHeight(7) - 2 - 8, 
				10, 0, 0, true);
		setCursor(-1, true);
	}

	private static void showMessage() {
		setTextArea(3, messageText2, 16, 
				(difficulty == 3 ? 57 : 51) + 4, 
				144, 
				135 - fontHeight(7) - 2 - 8, 
				10, 0, 0, true);
		setCursor(-1, true);
	}

	private static void updateTimedScreen() {
		if (fastTurn) {
			if (accumulatedTime - lastState>=8000) {
				fastTurn=false;
				showMessage();
				playSoundSlot(14, 128, 1);
			}
		} else {
			decreaseScore();
			if (isScoreNegative()) 
				lastAction = 7;
		}		
	}

	private static void drawCurrentPlayer() {
		SaveSlot slot = players[activePlayer];
		int shift = 0; 
		if (88-measureText(6, slot.name)<0)
			shift = 88-measureText(6, slot.name);
		int offsetX = shift;

		drawButton(slot.spriteId, offsetX+46, 0, true);
		
		drawText(6, slot.name, offsetX+88, 2, 20);
		drawText(7, slot.label, offsetX+88, 19, 20);
		
		if (difficulty == 3) { 
			int count = slot.lives; 
			int rowX = offsetX+88; 

			// one icon per remaining life
			for (int j = count; --j >= 0; ) {
				drawFrame(0, rowX, 40, 20, 0);
				rowX += 20;
			}

			int step;
			if ((step = (elapsedTime - nextBonusTime) / 200) < 0) {
				drawFrame(0, rowX, 40, 20, 0);
				return;
			}
			if (step < 5) {
				drawFrame(1192 + step, rowX, 40, 20, 0);
			}
			return;
		}		
	}

	private static void drawProgress() {
		drawProgressBar(remainingScore, computeBonus());
	}

	private static void drawProgressBar(int i,int i2) {
		drawFrame(1191, 30, 196, 20, 0);
		setClipRect(33, 0,110,220);
		for(int i3=0; i3<110; i3+=15) {
			drawFrame(1190, i3+33, 196, 20, 0);
		}
		setClipRect(0,0,176,220);
		drawFrame(1191, 143, 196, 20, 4);
		if (i>0) {
			int i4 = (i * 107) / 25000;
			drawFrame(1189, 34, 198, 24, 4);
			setClipRect(34,0,i4,220);
			for(int i3=0; i3<i4; i3+=3) {
				drawFrame(1188, i3+34, 198, 20, 0);
			}
			setClipRect(0,0,176,220);
			drawFrame(1189, i4+34, 198, 20, 0);
		}
		if (i2 > 0) {
			drawText(7, i2 + "", 88, 198, 33);
		}
	}

	private static void drawPanel(int x, int y, int width, int height) {
		int h = height;
		int w = width;
		int y0 = y;
		int x0 = x;
		saveClip();
		setClipRect(x0, y0, w, h);
		for (int row = 0; row < h; row += 24) {
			for (int col = 0; col < w; col += 24) {
				drawFrame(66, x0 + col, y0 + row, 20, 0);
			}
		}
		restoreClip();

		x += 2;
		width -= 4;
		y += 2;
		height -= 4;

		drawFrame(67, x, y, 40, 0);
		drawFrame(67, x + width, y, 36, 4);
		drawFrame(67, x, y + height, 24, 5);
		drawFrame(67, x + width, y + height, 20, 2);

		saveClip();
		setClipRect(x, y - 4, width, height + 8);
		for (int row = x; row < x + width; row += 23) {
			drawFrame(68, row, y, 36, 0);
			drawFrame(68, row, y + height, 20, 2);
		}
		setClipRect(x - 23, y, width + 46, height);
		for (int row = y; row < y + height; row += 23) {
			drawFrame(68, x, row, 24, 1);
			drawFrame(68, x + width, row, 20, 3);
		}
		restoreClip();
	}

	private static void initMenu() {
		showInstructions();
		animTimer = 0;
		scrollCount = 0;
		showingInstructions = false;
		computeScrollOffset();
	}

	private static void showInstructions() {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append('\u0014');
		for (int i = 1; i <= 4; i++) {
			buffer.append('\u0018');
			buffer.append('\u0019');
			buffer.append(i);
			buffer.append(':');
			buffer.append('\u0013');
			buffer.append(i);
			buffer.append(':');
			buffer.append(i);
			buffer.append('.');
			buffer.append(' ');
			buffer.append('\u001a');
			buffer.append(itemLabels[i - 1]);
			buffer.append('\u0018');
			buffer.append('\n');
		}
		textAreaHeight=135 - fontHeight(7) - 2 - 8;
		setTextArea(3, buffer.toString(), 
				7, 
				(difficulty == 3 ? 57 : 51) + 4, 
				162, 
				textAreaHeight, 
				10, 0, 0, true);
		setCursor(2, true);
	}

	private static void updateInstructions() {
		if (showingInstructions) {
			showInstructions();
			redrawScrollArea();
			showingInstructions = false;
		} else {
			decreaseScore();
			if (isScoreNegative()) {
				takeTurn(-1);
			}
		}
	}

	private static void handleKey2(int key) {
		if (!matchesKey(key, 131076) && !matchesKey(key, 131078)) { 
			if (matchesKey(key, 131072)) {
				if (--animTimer < 0) {
					animTimer = 0;
				} else {
					playSoundSlot(15, 128, 1);
				}
			}

			if (matchesKey(key, 131074)) {
				if (scrollCount > 0) {
					int j = textAreaHeight / 15 <= scrollCount ? textAreaHeight / 15 : scrollCount;
					for (int i = 0; i < j; i++) {
						scrollByKey(2);
					}
					scrollCount -= j;
					return;
				}
				if (++animTimer >= 4) {
					animTimer = 3;
					return;
				}
				playSoundSlot(15, 128, 1);
			}

			redrawScrollArea();

			if (matchesKey(key, 196616)) {
				takeTurn(animTimer);
			}
			return;
		}

		lastAction = 6;
		playSoundSlot(16, 128, 1);
		fastTurn = true;
	}

	private static void computeScrollOffset() {
		if (costTable[animTimer * 3 + 2] > textAreaHeight) {
			scrollCount = (costTable[animTimer * 3 + 2] - textAreaHeight) / 15 + 1;
		}
		else {
			scrollCount = 0;
		}
	}

	private static void redrawScrollArea() {
		for (int line = contentHeight; line >= 0; line -= 15) {
			scrollByKey(4);
		}
		for (int i = 0; i < animTimer; i++) {
			for (int j = costTable[i * 3 + 2] / 15; j > 0; j--) {
				scrollByKey(2);
			}
		}
		computeScrollOffset();
	}

	private static void takeTurn(int choice) {
		int pick = choice;
		if (!isGameOver) {
			isGameOver = true;
			int earned = 0;
			boolean flag = false;
			if ( pick == defaultPlayer) {
				flag = true;
			}
			answeredCorrectly = flag;
			if (isScoreNegative()) {
				answeredCorrectly=false;
			}
			if (++newGameCount >= 50) {
				unlockTrophy(6);
			}
			if (answeredCorrectly) {
				byte value; 
				if (difficulty == 3 && (value=saveData[3])<100) { 
					byte next=++value; 
					saveData[3]=next; 
					if (next==10) unlockTrophy(7); 
					if (next==30) unlockTrophy(8); 
					if (next==50) unlockTrophy(9); 
				}	
				players[activePlayer].plays++;
				players[activePlayer].streak++;
				if (remainingScore < 2000) {
					unlockTrophy(3);
				}
				if (players[activePlayer].streak == 3) {
					unlockTrophy(0);
				}
				earned = computeBonus();
				players[activePlayer].score += earned;
				if (earned >= 3000) {
					unlockTrophy(1);
				}
				playSoundSlot(11, 128, 1);
				if (difficulty != 3 && players[activePlayer].score >= 30000) {
					unlockTrophy(4);
				}
			}
			else {
				players[activePlayer].streak=0; 
				if (difficulty == 3) {
					players[activePlayer].lives--;
					nextBonusTime = elapsedTime + 500; 
					playSoundSlot(7, 128, 1);
				}
				else if (pick == -1) {
					playSoundSlot(13, 128, 1);
				} 
				else {
					playSoundSlot(12, 128, 1);
				}
			}
		}
		lastAction = 8;
	}

	private static void updateHighScores() {
		boolean flag=false;
		if (difficulty == 3) { 
			flag=true; 
		}
		isSpecialRound = flag;

		if (difficulty == 3) {
			playSoundSlot(8, 128, 1);
		}
		else if (difficulty2 >= lastLevel) {
			playSoundSlot(8, 128, 1);
		}

		pendingRetry = false;
		lastState = elapsedTime;
		topRank = menuEntryCount - 1;

		int[] scores = new int[menuEntryCount];
		medalIndices = new int[menuEntryCount];

		for (int i = 0; i < menuEntryCount; i++) {
			medalIndices[i] = i;
			scores[i] = players[i].score;
		}
		for (int i = 0; i < menuEntryCount; i++) {
			for (int j = 0; j < menuEntryCount - 1; j++) {
				if (scores[j] < scores[j + 1]) {
					int tmp = scores[j];
					scores[j] = scores[j + 1];
					scores[j + 1] = tmp;

					int tmpIndex = medalIndices[j];
					medalIndices[j] = medalIndices[j + 1];
					medalIndices[j + 1] = tmpIndex;
				}
			}
		}
		if (difficulty2 >= lastLevel) {
			deleteRecord("savegame");
			saveData[5] = 0;
			saveData[6] = 0;
			restoreOptions();
			for (int i = 0; i < menuEntryCount; i++) {
				int level = difficulty;
				String text = players[i].name;
				int value = players[i].score;
				if (currentLevel != level || highScores == null) {
					loadScores(level);
				}
				int rank = -1;
				for (int r = 0; r < 10; r++) {
					if (value > highScores[r]) {
						for (int s2 = 8; s2 >= r; s2--) {
							for (int c2=0; c2<5; c2++) {
								highScores[10 * c2 + s2 + 1] = highScores[10 * c2 + s2];
							}
							for (int c2=0; c2<2; c2++) {							
								highNames[10 * c2 + s2 + 1] = highNames[10 * c2 + s2];
							}
						}
						highScores[r] = value;
						highScores[r + 10] = r;
						highScores[r + 20] = 0;
						highScores[r + 30] = (int)(System.currentTimeMillis() / 1000L);
						highScores[r + 40] = 0;
						highNames[r] = text;
						highNames[r + 10] = "";
						rank = r;
						break;
					}
				}
				if (rank >= 0) {
					int place = 1;
					int lastValue = -1;
					for (int r = 0; r < 10; r++) {
						if (highScores[r] == lastValue && highScores[r + 40] != 0) {
							highScores[r + 10] = place;
						} else {
							highScores[r + 10] = r + 1;
							place = r + 1;
							lastValue = highScores[r];
						}
					}
					saveScores();
				}
			}
		}

		if (!pendingRetry) {
			drawPlayerList();
		}
		countText=replacePlaceholder(stringTable[111], difficulty2+"", 1); 	

	}

	private static void drawPlayerList() {
		StringBuffer buffer=new StringBuffer();
		for(int i=0; i<menuEntryCount; ++i) {
			buffer.append('\u0019');
			buffer.append(9000+i);
			buffer.append(":\n");
		}
		setTextArea(3, buffer.toString(), 22, 35, 132, 163, 10, 0, 8, true);
		setCursor(-1, true);
	}

	private static void animateScores() {
		for (int i = 0; i < menuEntryCount; i++) {
			int order = medalIndices[i];
			players[i].label=players[order].startScore+"";

			if (i > topRank) {
				players[i].label=players[order].score+"";
			}
			else if (i == topRank) {
				int step;
				if ((step = elapsedTime - lastState) > 750) {
					step = 750;
					topRank--;
					lastState = elapsedTime;
				}
				players[i].label=(players[order].startScore + ( (players[order].score - players[order].startScore) * step) / 750)+"";
			}
		}
	}

	private static void resetRound() {
		animating2=false;
		rewardAmount = remainingScore;
		helpShown=false;
		boolean flag=false;
		if (remainingScore <= 0) { 
			flag=true; 
		}
		altLabelMode=flag;
		hasMoved=false;		
		countdown=computeBonus();

	}

	private static void showHighScores() {
		loadScores(difficulty);
		StringBuffer buffer=new StringBuffer(); 
		for(int i=0; i<10; ++i) { 
			String nameText = highScores[i+10]+"";
			String labelText = highNames[i];
			String scoreText = highScores[i]+"";
			String[] parts ={nameText, labelText, scoreText};
			buffer.append(replacePlaceholders(stringTable[99], parts)); 
		}
		setTextArea(3, buffer.toString(), 22, 58, 132, 134, 10, 0, 12,true); 
		setCursor(-1, true);
	}

	private static void changeDifficulty(boolean up) {
		playSoundSlot(2, 128, 1);
		if (up) {
			difficulty++;
		}
		else {
			difficulty--;
		}
		if (difficulty >= 4) {
			difficulty = 0;
		}
		if (difficulty < 0) {
			difficulty = 3;
		}
		showHighScores();
	}

	private static void	showSettingsMenu() {
		int menuY = getHeaderHeight();

		reset(); 
		setMenuBounds(0, getHeaderHeight(), 176, 220 - getHeaderHeight() - 22); 
		hasDragTarget = true; 
		headerShown = true; 
		setFlatMode(true); 

		addSprite(1000, stringTable[88], 5, 20,  14, menuY, 146, 19); 
		setSpriteVisible(1000, true); 

		menuY += 35;
		for(int index = 0; index<menuEntryCount; ++index) { 
			int id = 1001 + index; 
			String text = slotNames[index]; 
			int rowY = menuY; 
			addSprite(id, text, 5, 20, 88, rowY, 146, 35); 
			setSpriteVisible(id, true); 
			if ( index == activePlayer) { 
				selectById(1001+index); 
			} 

			// two sprites per row, ids from 2000 upward
			int base; 
			createSprite(base=2000+(index<<1)); 
			createSprite(base+1); 
			placeSprite(base, 43, menuY+4-12, 27, 36); 
			placeSprite(base+1, 3, menuY+4-12, 27, 36); 
			menuY += 35;
		}

		menuOffset=66;

		if ( activePlayer < 0) {
			selectById(1000);
		} else {
			selectById(1001+activePlayer);
		}
		activePlayer=-1;
		slotIndex=0;
	}

}
