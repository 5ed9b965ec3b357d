import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: key dispatch and painting of the loading, name entry and in-game screens.
public final class MainCanvas extends GameCanvas implements Runnable {
    private static int[] imageBuffer;
    private static int bufferPosition;
    private static int bufferLength;
    private static boolean imageReady;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] pngData = new byte[74223];
    private static boolean pngLoaded;
    private static int loadProgress = 0;
    private static int loadStage = 0;
    private static int loadTotal = 100;
    private static Object[] imageCache;
    private static boolean optionEnabled = false;
    private static Font largeFont = Font.getFont(64, 1, 8);
    private static Font plainFont = Font.getFont(0, 0, 8);
    private static int lastFontId = -1;
    private static int startTime;
    private static int lastFrameTime;
    private static int elapsedTime;
    private static int accumulatedTime;
    private static int timeStep;
    private static boolean backspaceFlag;
    private static int scrollX;
    private static int scrollY;
    private static int scrollMax;
    private static short[] indexTable;
    private static boolean initDone;
    private static boolean hasRandomSeed;
    private static int bonusPoints;
    private static String[] stringTable = new String[2595];
    private static int[] inputCodes = new int[20];
    private static boolean[] itemEnabled = new boolean[111];
    private static boolean[] itemVisible = new boolean[20];
    private static int keyCount = 0;
    private static Graphics graphics;
    private static boolean menuActive = false;
    private static boolean gameRunning;
    private static boolean inGame;
    private static boolean inIntro;
    private static int selectedItem;
    private static int itemCount;
    private static int firstVisible;
    private static boolean headerShown;
    private static int bufferOffset;
    private static int cursorX2;
    private static int cursorY;
    private static boolean keyConsumed;
    private static int offsetX;
    private static int offsetY;
    private static int animFrame;
    private static int abStep;
    private static Button[] buttons;
    private static int focusIndex;
    private static boolean dragging;
    private static boolean hasSaveSlots;
    private static boolean editingName;
    private static boolean drawnOnce;
    private static int scrollOffset;
    private static int keyState;
    private static int pageCount;
    private static int dialogX;
    private static int dialogY;
    private static int dialogW;
    private static int dialogH;
    private static int cursorRow;
    private static int cursorCol;
    private static int infoX;
    private static int currentLine;
    private static String message;
    private static boolean inNameEntry;
    private static int lineSpacing;
    private static int lastKey2;
    private static int lastTextTick;
    private static int dialogResult;
    private static byte[] iconStripA;
    private static byte[] iconStripB;
    private static boolean dialogClosed;
    private static String hintText;
    private static boolean fastTurn;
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
    private static int difficulty;
    private static int menuEntryCount;
    private static int activePlayer;
    private static int difficulty2;
    private static int lastLevel;
    private static boolean isGameOver;
    private static String[] itemLabels;
    private static int defaultPlayer;
    private static int choiceIndex;
    private static String renameOriginal;
    private static Player[] players;
    private static boolean gameOver;
    private static int menuLevel;
    private static int lastAction;
    private static int lastState;
    private static int menuPos;
    private static int[] menuOrder;
    private static int currentScreenId;
    private static int glyphIndex;

    // A mask of 65536 or more holds a count in its high half and a start index into indexTable in its low half.
    private static boolean matchesKey(int keyCode, int mask) {
        if (mask < 65536) {
            boolean found = false;
            if (keyCode == mask) {
                found = true;
            }
            return found;
        }
        for (int i = 0; i < mask >> 16; i++) {
            if (indexTable[(mask & 0xFFFF) + i] == keyCode) {
                return true;
            }
        }
        return false;
    }

    private void requestRedraw() {
        gameRunning = false;
        menuActive = true;
        repaint();
        serviceRepaints();
    }

    private static void dispatchKeys() {
        for (int i = 0; i < keyCount; i++) {
            int keyCode = inputCodes[i];
            if (itemVisible[i]) {
                itemEnabled[keyCode] = true;
                if (inNameEntry) {
                    if (matchesKey(keyCode, 46)) {
                        lastKey2 = -1;
                    } else {
                        int offset = keyCode - 98;
                        int letterIdx = -1;
                        if (offset >= 0 && offset <= 9) {
                            letterIdx = offset;
                        }
                        if (letterIdx != -1) {
                            // pressing the same key again within a second cycles through that key's characters
                            if (lastKey2 == letterIdx && (elapsedTime - lastTextTick) < 1000) {
                                dialogResult++;
                                if (dialogResult == iconStripA[letterIdx + 1] - iconStripA[letterIdx]) {
                                    dialogResult = 0;
                                }
                                if (message.length() > 0) {
                                    message = message.substring(0, message.length() - 1);
                                }
                                message = new StringBuffer().append(message).append((char) iconStripB[iconStripA[letterIdx] + dialogResult]).toString();
                            } else if (lastKey2 != letterIdx || (elapsedTime - lastTextTick) >= 1000) {
                                dialogResult = 0;
                                if (message.length() == lineSpacing) {
                                    message = message.substring(0, message.length() - 1);
                                }
                                message = new StringBuffer().append(message).append((char) iconStripB[iconStripA[letterIdx] + dialogResult]).toString();
                            }
                            lastTextTick = elapsedTime;
                            lastKey2 = letterIdx;
                        } else if (matchesKey(keyCode, 196623)) {
                            dialogClosed = true;
                        } else if (matchesKey(keyCode, 43)) {
                            if (message.length() > 0) {
                                message = message.substring(0, message.length() - 1);
                                dialogResult = 0;
                                backspaceFlag = true;
                            }
                            lastTextTick = elapsedTime;
                            lastKey2 = -1;
                        }
                    }
                } else {
                    boolean consumed = false;
                    if (keyState != 0) {
                        if (keyState == 0) {
                            continue;
                        } else if ((keyState & 1) == 1) {
                            if (matchesKey(keyCode, 131083)) {
                                scrollByKey(4);
                                consumed = true;
                            } else if (matchesKey(keyCode, 131085)) {
                                scrollByKey(2);
                                consumed = true;
                            } else {
                                consumed = false;
                            }
                        } else {
                            consumed = false;
                        }
                        if (consumed) {
                            continue;
                        }
                    }
                    keyConsumed = false;
                    if (!editingName) {
                        bufferOffset = keyCode;
                        cursorX2 = 0;
                        cursorY = elapsedTime;
                        handleKeyInput(keyCode);
                    }
                    if (!keyConsumed) {
                        if (!inGame) {
                            handleKey(keyCode);
                        } else if (matchesKey(keyCode, 43)) {
                            stopAllSounds();
                            currentScreenId = -1;
                            resetToMenu();
                        } else {
                            switch (menuLevel) {
                                case 5:
                                    if (matchesKey(keyCode, 196616)) {
                                        if (difficulty == 3) {
                                            lastAction = 6;
                                            resetScore();
                                            playSoundSlot(16, 128, 1);
                                        } else {
                                            lastAction = 10;
                                            playSoundSlot(16, 128, 1);
                                        }
                                    }
                                    break;
                                case 6:
                                    if (fastTurn) {
                                        if (matchesKey(keyCode, 44) || matchesKey(keyCode, 196616) || matchesKey(keyCode, 131076) || matchesKey(keyCode, 131078)) {
                                            if (accumulatedTime - lastState <= 3000) {
                                                lastState = accumulatedTime - 3000;
                                                playSoundSlot(16, 128, 1);
                                            } else {
                                                lastState = accumulatedTime - 8000;
                                                playSoundSlot(16, 128, 1);
                                            }
                                        }
                                    } else if (matchesKey(keyCode, 44) || matchesKey(keyCode, 196616) || matchesKey(keyCode, 131076) || matchesKey(keyCode, 131078)) {
                                        lastAction = 7;
                                        playSoundSlot(16, 128, 1);
                                    }
                                    break;
                                case 7:
                                    handleKey2(keyCode);
                                    break;
                                case 8:
                                    if (matchesKey(keyCode, 196616)) {
                                        playSoundSlot(16, 128, 1);
                                        choiceIndex = pollTrophyPending();
                                        boolean hasChoice = false;
                                        if (choiceIndex >= 0) {
                                            hasChoice = true;
                                        }
                                        animating2 = hasChoice;
                                        if (hasChoice) {
                                            StringBuffer buffer = new StringBuffer();
                                            buffer.append('\u0019');
                                            buffer.append(3000 + choiceIndex);
                                            buffer.append(":\n");
                                            buffer.append('\u0013');
                                            buffer.append("6:");
                                            buffer.append(stringTable[getSlotLabelId(choiceIndex)]);
                                            buffer.append("\n");
                                            buffer.append('\u0013');
                                            buffer.append("8:");
                                            buffer.append(stringTable[getTrophyTextId(choiceIndex)]);
                                            showTextBox(3, buffer.toString(), 22, difficulty == 3 ? 57 : 51, 132, 220 - (difficulty == 3 ? 57 : 51) - 22, 10, 10, 12, true);
                                            setCursor(-1, true);
                                        } else {
                                            setCursor(0, true);
                                        }
                                        if (!animating2) {
                                            if (difficulty != 3 && !isGameOver && !helpShown) {
                                                helpShown = true;
                                                StringBuffer buffer = new StringBuffer();
                                                buffer.append(stringTable[112]);
                                                buffer.append(": \n");
                                                buffer.append('\u0013');
                                                buffer.append(20);
                                                buffer.append(':');
                                                buffer.append(itemLabels[defaultPlayer]);
                                                showTextBox(3, buffer.toString(), 16, (difficulty == 3 ? 57 : 51) + 4, 144, 135 - fontHeight(7) - 2 - 8, 10, 0, 0, true);
                                                setCursor(-1, true);
                                            } else {
                                                boolean stayInGame = false;
                                                if (difficulty != 3 || players[0].lives > 0) {
                                                    activePlayer++;
                                                    if (difficulty == 3) {
                                                        if (difficulty2 >= 10) {
                                                            unlockTrophy(2);
                                                        }
                                                        if (difficulty2 >= 30) {
                                                            unlockTrophy(5);
                                                        }
                                                    }
                                                    if (activePlayer >= menuEntryCount) {
                                                        difficulty2++;
                                                        activePlayer = 0;
                                                        if (difficulty == 3 || difficulty2 < lastLevel) {
                                                            setupMenuItems();
                                                            stayInGame = true;
                                                            saveGame();
                                                        }
                                                    } else {
                                                        stayInGame = true;
                                                        saveGame();
                                                    }
                                                }
                                                if (stayInGame) {
                                                    if (difficulty == 3 || activePlayer != 0 || (difficulty2 % 5) != 0 || difficulty2 <= 0) {
                                                        lastAction = 5;
                                                    } else {
                                                        lastAction = 9;
                                                    }
                                                } else {
                                                    lastAction = 9;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 9:
                                    if (matchesKey(keyCode, 196616)) {
                                        if (pendingRetry) {
                                            pendingRetry = false;
                                            drawPlayerList();
                                        } else if (isSpecialRound) {
                                            playSoundSlot(16, 128, 1);
                                            isSpecialRound = false;
                                            lastState = elapsedTime;
                                        } else if (topRank >= 0) {
                                            topRank = -1;
                                        } else if (difficulty2 < lastLevel) {
                                            lastAction = 5;
                                        } else {
                                            gameOver = true;
                                            if (currentScreenId != 8) {
                                                setScreen(4);
                                            }
                                            playSoundSlot(10, 128, 1);
                                        }
                                    }
                                    break;
                                case 10:
                                    if (matchesKey(keyCode, 196616)) {
                                        resetScore();
                                        lastAction = 6;
                                        playSoundSlot(16, 128, 1);
                                    }
                                    break;
                            }
                            if (lastAction >= 0) {
                                resetKeys();
                            }
                        }
                    }
                }
            } else if (itemEnabled[keyCode]) {
                itemEnabled[keyCode] = false;
                if (!inNameEntry) {
                    keyConsumed = false;
                }
                if (!editingName && (!dragging && abStep > 0)) {
                    hasSaveSlots = true;
                    hasSaveSlots = false;
                    if (headerShown) {
                        boolean hasFocus = false;
                        if (focusIndex != -1) {
                            hasFocus = true;
                        }
                        if (hasFocus) {
                            if (matchesKey(keyCode, 196616)) {
                                dispatchEvent(focusIndex, 0, 1);
                            } else if (focusIndex != -1 && buttons[focusIndex].kind == 1) {
                                if (matchesKey(keyCode, 131076)) {
                                    dispatchEvent(focusIndex, 1, 1);
                                } else if (matchesKey(keyCode, 131078)) {
                                    dispatchEvent(focusIndex, 2, 1);
                                }
                            }
                        }
                    }
                }
                if ((!keyConsumed || focusIndex == -1) && inGame && lastAction >= 0) {
                    resetKeys();
                }
            }
        }
        keyCount = 0;
    }

    private static boolean isKeyInGroup(int mask) {
        if (mask >= 65536) {
            for (int i = 0; i < mask >> 16; i++) {
                int group = indexTable[(mask & 0xFFFF) + i];
                if (group < 111) {
                    if (itemEnabled[group]) {
                        return true;
                    }
                }
            }
            return false;
        }
        if (mask < 111) {
            return itemEnabled[mask];
        }
        return false;
    }

    public final void paint(Graphics g) {
        lastFontId = -1;
        if (menuActive) {
            menuActive = false;

            DirectUtils.getDirectGraphics(g);
            graphics = g;
            drawnOnce = false;
            if (inIntro) {
                if (hasRandomSeed) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(stringTable[18]);
                    for (int i = 0; i < 1 + bonusPoints % 3; i++) {
                        sb.append('.');
                    }
                    String dots = sb.toString();
                    bonusPoints++;
                    int textW = measureText(0, new StringBuffer().append(stringTable[18]).append("...").toString());
                    int boxW = textW + (textW >> 2);
                    int boxH = largeFont.getHeight();
                    int boxY = 110 - (boxH >> 1) - boxH;
                    graphics.setColor(0);
                    graphics.fillRect(88 - (boxW >> 1) - 1, boxY + 2, boxW, boxH << 1);
                    graphics.setColor(0);
                    graphics.fillRect(88 - (boxW >> 1), boxY, boxW, boxH << 1);
                    graphics.setColor(15396848);
                    graphics.drawRect(88 - (boxW >> 1), boxY, boxW, boxH << 1);
                    drawText(0, dots, 88 - (measureText(0, new StringBuffer().append(stringTable[18]).append("...").toString()) >> 1), 110, 36);
                    hasRandomSeed = false;
                } else {
                    setClipRect(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    int count = (elapsedTime >> 10) % 4;
                    if (initDone) {
                        drawFrame(93, 88, 110, 3, 0);
                        drawText(7, stringTable[18], 88, 110, 33);
                        if (count > 0) {
                            drawFrame(0, 68, 110, 17, 0);
                        }
                        if (count > 1) {
                            drawFrame(0, 88, 110, 17, 0);
                        }
                        if (count > 2) {
                            drawFrame(0, 108, 110, 17, 0);
                        }
                    } else {
                        graphics.setColor(16711680);
                        if (count > 0) {
                            graphics.fillRect(68, 110, 10, 10);
                        }
                        if (count > 1) {
                            graphics.fillRect(88, 110, 10, 10);
                        }
                        if (count > 2) {
                            graphics.fillRect(108, 110, 10, 10);
                        }
                    }
                }
            } else if (inNameEntry) {
                renameOriginal = new StringBuffer().append(message).append('_').toString();
                paintMenu();
                drawTitle();
            } else if (!inGame) {
                drawScreen();
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                int rating = menuOrder[menuPos];
                int ratingFrame = 93;
                switch (rating) {
                    case 0:
                        ratingFrame = 1197;
                        break;
                    case 1:
                        ratingFrame = 93;
                        break;
                    case 2:
                        ratingFrame = 1198;
                        break;
                    case 3:
                        ratingFrame = 1199;
                        break;
                    case 4:
                        ratingFrame = 1200;
                        break;
                    case 5:
                        ratingFrame = 1201;
                        break;
                    case 6:
                        ratingFrame = 1202;
                        break;
                    case 7:
                        ratingFrame = 1203;
                        break;
                    case 8:
                        ratingFrame = 1204;
                        break;
                    case 9:
                        ratingFrame = 1205;
                        break;
                }
                drawFrame(ratingFrame, 88, 110, 3, 0);
                graphics.setColor(16777215);
                switch (menuLevel) {
                    case 5:
                        switch (menuEntryCount) {
                            case 4:
                                drawPlayerRow(3, 134, 152, 36);
                            case 3:
                                drawPlayerRow(2, 0, 152, 40);
                            case 2:
                                drawPlayerRow(1, 134, 0, 20);
                                drawPlayerRow(0, 0, 0, 24);
                                break;
                            case 1:
                                drawCurrentPlayer();
                                break;
                        }
                        if (difficulty == 3) {
                            drawCenteredLabel(hintText, 88, 110);
                        } else {
                            drawCenteredLabel(stringTable[114], 88, 99);
                        }
                        drawSoftKeys(4, 60);
                        break;

                    case 6:
                        if (fastTurn) {
                            if (accumulatedTime - lastState < 3000) {
                                drawPanel(16, difficulty == 3 ? 57 : 51, 144, 135 - fontHeight(7));
                                paintContent(infoX, cursorRow, cursorCol, scrollOffset >> 10);
                            } else {
                                int img = -1;
                                if (glyphIndex >= 0) {
                                    img = 1206 + glyphIndex;
                                }
                                int imgW = getFrameWidth(img);
                                int imgH = getFrameHeight(img);
                                drawPanel(88 - imgW / 2 - 6, 102 - imgH / 2 - 6, imgW + 12, imgH + 12);
                                drawFrame(img, 88 - imgW / 2, 102 - imgH / 2, 20, 0);
                                int remaining = 5000 - 1 - (accumulatedTime - lastState - 3000);
                                drawText(7, new StringBuffer().append(1 + remaining / 1000).toString(), 88, 216, 33);
                            }
                        } else {
                            drawCurrentPlayer();
                            int panelY = difficulty == 3 ? 57 : 51;
                            if (difficulty == 3) {
                                panelY = 57;
                            }
                            drawPanel(16, panelY, 144, 135 - fontHeight(7));
                            paintContent(infoX, cursorRow, cursorCol, scrollOffset >> 10);
                            boolean canUp = false;
                            if (currentLine > 0 || scrollOffset > 0) {
                                canUp = true;
                            }
                            boolean canDown = false;
                            if (currentLine < pageCount - 1) {
                                canDown = true;
                            }
                            drawArrows(canUp, canDown);
                            drawFrame(4, 168 + getAnimFrameOffset(), (difficulty == 3 ? 57 : 51) + (135 - fontHeight(7)) / 2, 3, 0);
                            drawProgress();
                        }
                        drawSoftKeys(4, 60);
                        break;

                    case 7:
                        drawCurrentPlayer();
                        int panelY = difficulty == 3 ? 57 : 51;
                        if (difficulty == 3) {
                            panelY = 57;
                        }
                        drawPanel(16, panelY, 144, 135 - fontHeight(7));
                        paintContent(infoX, cursorRow, cursorCol, scrollOffset >> 10);
                        boolean barUp = false;
                        if (currentLine > 0 || scrollOffset > 0) {
                            barUp = true;
                        }
                        boolean barDown = false;
                        if (currentLine < pageCount - 1) {
                            barDown = true;
                        }
                        drawArrows(barUp, barDown);
                        drawFrame(3, 8 + getAnimFrameOffset(), (difficulty == 3 ? 57 : 51) + (135 - fontHeight(7)) / 2, 3, 0);
                        drawProgress();
                        drawSoftKeys(4, 60);
                        break;

                    case 8:
                        drawCurrentPlayer();
                        if (animating2) {
                            drawPanel(dialogX, dialogY, dialogW, dialogH);
                            paintContent(infoX, cursorRow, cursorCol, scrollOffset >> 10);
                            boolean canUp = false;
                            if (currentLine > 0 || scrollOffset > 0) {
                                canUp = true;
                            }
                            boolean canDown = false;
                            if (currentLine < pageCount - 1) {
                                canDown = true;
                            }
                            drawArrows(canUp, canDown);
                        } else if (helpShown) {
                            drawPanel(16, difficulty == 3 ? 57 : 51, 144, 135 - fontHeight(7));
                            paintContent(infoX, cursorRow, cursorCol, scrollOffset >> 10);
                            boolean canUp = false;
                            if (currentLine > 0 || scrollOffset > 0) {
                                canUp = true;
                            }
                            boolean canDown = false;
                            if (currentLine < pageCount - 1) {
                                canDown = true;
                            }
                            drawArrows(canUp, canDown);
                        } else {
                            if (!altLabelMode) {
                                drawCenteredLabel(isGameOver ? stringTable[109] : stringTable[110], 88, 110);
                            } else {
                                drawCenteredLabel(stringTable[119], 88, 110);
                            }
                            if (elapsedTime > lastState + 500 && isGameOver) {
                                if (!hasMoved) {
                                    playSoundSlot(9, 128, 1);
                                    hasMoved = true;
                                }
                                if (countdown > 0) {
                                    countdown -= 3 * timeStep;
                                } else {
                                    countdown = 0;
                                }
                                players[activePlayer].label = new StringBuffer().append(players[activePlayer].baseScore - countdown).toString();
                            }
                            drawProgressBar(rewardAmount, countdown);
                        }
                        drawSoftKeys(4, 60);
                        break;

                    case 9:
                        if (pendingRetry) {
                            drawPanel(16, difficulty == 3 ? 57 : 51, 144, 135 - fontHeight(7));
                            paintContent(infoX, cursorRow, cursorCol, scrollOffset >> 10);
                            boolean canUp = false;
                            if (currentLine > 0 || scrollOffset > 0) {
                                canUp = true;
                            }
                            boolean canDown = false;
                            if (currentLine < pageCount - 1) {
                                canDown = true;
                            }
                            drawArrows(canUp, canDown);
                            drawSoftKeys(4, -1);
                            drawSoftKeys(4, 60);
                        } else if (isSpecialRound) {
                            drawCenteredLabel(stringTable[116], 88, 110);
                            drawSoftKeys(4, 60);
                        } else {
                            paintContent(infoX, cursorRow, cursorCol, scrollOffset >> 10);
                            if (difficulty2 >= lastLevel) {
                                drawText(5, stringTable[108], 88, 4, 17);
                            } else {
                                drawText(5, countText, 88, 4, 17);
                            }
                            boolean canUp = false;
                            if (currentLine > 0 || scrollOffset > 0) {
                                canUp = true;
                            }
                            boolean canDown = false;
                            if (currentLine < pageCount - 1) {
                                canDown = true;
                            }
                            drawArrows(canUp, canDown);
                            drawSoftKeys(4, 60);
                        }
                        break;

                    case 10:
                        drawCurrentPlayer();
                        drawCenteredLabel(hintText, 88, 110);
                        drawSoftKeys(4, 60);
                        break;
                }
            }
            drawMenu();
            gameRunning = true;
        }
    }
}
