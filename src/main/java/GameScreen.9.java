import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crc;
    private static int inbufStart;
    private static int inbufEnd;
    private static boolean inbufEOF;
    private static byte[] PNG_END = {'I', 'E', 'N', 'D'};
    private static byte[] PNG_DAT = {'I', 'D', 'A', 'T'};
    private static byte[] TMP = new byte[4096];
    private static byte[] TMP2 = new byte[74223];
    private static boolean initOK;
    private static int tmpIndex;
    private static int frameCount = 0;
    private static int defaultSpeed = 100;
    private static boolean sprInScreen = false;
    private static int cmdParam;
    private static int cmdQueueSize;
    private static int currentCmd;
    private static int animationTick;
    private static int bonusStep;
    private static boolean animating;
    private static boolean nextCmd;
    private static int inbufPos;
    private static byte[] settings;
    private static short[] indexTable;
    private static int[] intTmp;
    private static DataInputStream resourceIn;
    private static String[] strings = new String[2595];
    private static int[] gridIndexCache = new int[20];
    private static boolean[] gridVisible = new boolean[111];
    private static Graphics gc;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean inMenu;
    private static boolean playing;
    private static boolean paused;
    private static boolean showMenu;
    private static boolean backToMain;
    private static boolean backButton;
    private static int[] screenStack = new int[6];
    private static int[] itemIndices = new int[9];
    private static int screenTop;
    private static int menuCursor;
    private static int menuItemCount;
    private static int viewRow;
    private static int tickCount;
    private static int txtFinalW;
    private static int txtFinalH;
    private static int txtFinalAlpha;
    private static int txtStartAlpha;
    private static int txtCnt2;
    private static int txtFinalX;
    private static int txtFinalY;
    private static int contentTop;
    private static int contentBottom;
    private static int scrollOffset;
    private static int gridStartX;
    private static int viewTop;
    private static int viewHeight;
    private static int animPos;
    private static short[] cmdQueue = new short[400];
    private static short[] lineStarts = new short[80];
    private static int currentQMax;
    private static int pmenuLeft;
    private static int pmenuTop;
    private static int pmenuWidth;
    private static int pmenuHeight;
    private static int gridSel;
    private static int gridRowCount;
    private static int lastY;
    private static int currentChar;
    private static int animationDelay;
    private static boolean altLayout;
    private static int[] ymd;
    private static String[] stringsTmp;
    private static int selectedMenu;
    private static int nScores;
    private static int level;
    private static int bestScore;
    private static int lastLevel;
    private static boolean gamePlayedScore;
    private static String questionText;
    private static String[] answerTexts;
    private static int correctAnswer;
    private static int absScore;
    private static boolean[] earnedTrophyIds;
    private static boolean[] newTrophyIds;
    private static int trophyIndex;
    private static int maxY;
    private static boolean subScreen;
    private static int clipBottom;
    private static SaveSlot[] scores;
    private static boolean gamePaused;
    private static int gameState;
    private static boolean gameLoaded;
    private static int questionIndex;
    private static int deckPos;
    private static int savedLastScore;
    private static int lastScore;

    private static void reverseText(boolean next, int n) {
        if (next) ymd[n]++;
        else ymd[n]--;
        if (ymd[n] < 0) ymd[n] = 13;
        if (ymd[n] >= 14) ymd[n] = 0;

        // only players still using a default name follow the chosen character
        if ((settings[4] & 1 << n) == 0) {
            stringsTmp[n] = strings[62 + ymd[n]];
            setSpriteName(n + 1001, stringsTmp[n]);
        }
        playSoundSlot(2, 128, 1);
    }

    private static void loadNames() {
        stringsTmp = new String[4];
        ymd = new int[4];

        byte[] b;
        if ((b = readRecord("names")) == null) {
            clearNames();
            return;
        }

        try {
            byteIn = new ByteArrayInputStream(b);
            dataIn = new DataInputStream(byteIn);
            int i = 0;
            do {
                if (i >= 4)
                    break;
                ymd[i] = dataIn.readInt();
                stringsTmp[i] = dataIn.readUTF();
                i++;
            } while (true);
            byteIn = null;
            dataIn = null;
        } catch (Exception e) {
        }
    }

    private static void clearNames() {
        for (int i = 0; i < 4; i++) {
            ymd[i] = i;
            stringsTmp[i] = strings[i + 62];
        }
    }

    private static void saveNames() {
        byte byte0 = settings[4];
        int i = 0;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int j = 0; j < 4; j++) {
                dataOut.writeInt(ymd[j]);
                dataOut.writeUTF(stringsTmp[j]);
                i |= stringsTmp[j].equals(strings[62 + ymd[j]]) ? 0 : 1 << j;
            }
            byte[] b = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("names", b);
        } catch (Exception _ex) {
        }
        if (i != byte0) {
            settings[4] = (byte) i;
            restoreOptions();
        }
    }

    private static int getPlayerNameStringId(int i) {
        switch (i) {
            case 0:
                return 29;

            case 1:
                return 30;

            case 2:
                return 31;

            case 3:
                return 32;

            case 4:
                return 33;

            case 5:
                return 34;

            case 6:
                return 35;

            case 7:
                return 36;

            case 8:
                return 37;

            case 9:
                return 38;
        }
        return 0;
    }

    private static int getTrophyStringId(int i) {
        switch (i) {
            case 0:
                return 49;

            case 1:
                return 50;

            case 2:
                return 51;

            case 3:
                return 52;

            case 4:
                return 53;

            case 5:
                return 54;

            case 6:
                return 55;

            case 7:
                return 56;

            case 8:
                return 57;

            case 9:
                return 58;
        }
        return 0;
    }

    private static void saveGame() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // header: mode, player count, current player, level and best score packed into one int
            int i = selectedMenu;
            i |= nScores << 2;
            i |= level << 5;
            if (selectedMenu != 3)
                i |= lastLevel << 8;
            i |= bestScore << 13;
            dataOut.writeInt(i);
            for (int j = 0; j < nScores; j++) {
                dataOut.writeInt(scores[j].position);
                dataOut.writeInt(scores[j].score);
                if (selectedMenu == 3)
                    dataOut.writeInt(scores[j].lives);
                dataOut.writeInt(scores[j].correct);
                dataOut.writeInt(scores[j].answered);
            }

            dataOut.writeInt(lastScore);
            dataOut.writeInt(deckPos);
            byte[] b = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("savegame", b);
            settings[5] = 1;
            settings[6] = 1;
            restoreOptions();
        } catch (Exception e) {
        }
    }

    private static void loadTrophies() {
        byte[] b;
        if ((b = readRecord("trophies")) == null) {
            return;
        }

        try {
            byteIn = new ByteArrayInputStream(b);
            dataIn = new DataInputStream(byteIn);
            int i = 0;
            do {
                if (i >= 10)
                    break;
                earnedTrophyIds[i] = dataIn.readBoolean();
                i++;
            } while (true);
            byteIn = null;
            dataIn = null;
        } catch (Exception _ex) {
        }
    }

    // Bonus points shrink from 3000 to 1000 while the countdown runs down.
    private static int DSIndex() {
        if (absScore < 0) return 0;
        if (absScore + 2000 > 25000) return 3000;
        else return absScore * 2000 / 23000 + 1000;
    }

    private static boolean TxtSparks() {
        if (absScore < 0)
            return true;
        else
            return false;
    }

    private static void MPos() {
        processQueue();
        int[] order = new int[4];
        for (int i = 0; i < 4; i++)
            order[i] = i;

        shuffle(order);
        questionText = pickQuestion();
        // the first answer of a question is the right one
        correctAnswer = order[0];
        for (int j = 0; j < 4; j++) {
            answerTexts[order[j]] = strings[120 + questionIndex * 5 + 1 + j];
        }

        layoutAnswers();
        animationDelay = 0;
    }

    private static void initBNScore() {
        gamePlayedScore = false;
        absScore = 25000;
    }

    private static void BNtick() {
        absScore -= bonusStep;
    }

    private static void unlockTrophies(int i) {
        if (selectedMenu != 3 && i != 4)
            return;
        if (i < 0)
            return;
        if (i >= 10)
            return;
        if (earnedTrophyIds[i])
            return;
        earnedTrophyIds[i] = newTrophyIds[i] = true;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int j = 0; j < 10; j++)
                dataOut.writeBoolean(earnedTrophyIds[j]);

            byte[] b = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("trophies", b);
        } catch (Exception _ex) {
        }
    }

    private static int getNewTrophy() {
        for (int i = 0; i < 10; i++)
            if (newTrophyIds[i]) {
                newTrophyIds[i] = false;
                return i;
            }

        return -1;
    }

    private static void wInfo(int i) {
        switch (i) {
            case 1:
                if (settings[5] != 0) {
                    switchScreen(7);
                } else {
                    switchScreen(8);
                }
                break;

            case 17:
                switchScreen(8);
                break;

            case 11:
                settings[6] = 0;
                restoreOptions();
                backToMain = true;
                gamePaused = true;
                switchTo(4);
                playSoundSlot(10, 128, 1);
                break;

            case 16:
                byte[] b;
                if ((b = readRecord("savegame")) != null) {
                    try {
                        byteIn = new ByteArrayInputStream(b);
                        dataIn = new DataInputStream(byteIn);
                        int i1;
                        selectedMenu = (i1 = dataIn.readInt()) & 3;
                        nScores = i1 >> 2 & 7;
                        level = i1 >> 5 & 7;
                        lastLevel = i1 >> 8 & 31;
                        bestScore = i1 >> 13 & 65535;
                        if (selectedMenu == 3)
                            lastLevel = -1;
                        for (int j = 0; j < nScores; j++) {
                            scores[j].position = dataIn.readInt();
                            scores[j].score = dataIn.readInt();
                            if (selectedMenu == 3)
                                scores[j].lives = dataIn.readInt();
                            scores[j].correct = dataIn.readInt();
                            scores[j].answered = dataIn.readInt();
                            scores[j].name = stringsTmp[j];
                            scores[j].scoreText = (new StringBuffer())
                                    .append(scores[j].score).toString();
                            scores[j].avatar = ymd[j];
                        }

                        savedLastScore = dataIn.readInt();
                        deckPos = dataIn.readInt();

                        byteIn = null;
                        dataIn = null;
                    } catch (Exception _ex) {
                    }
                }
                gameLoaded = backToMain = true;
                break;

            case 27:
                level = -1;
                nScores = 4;
                switchScreen(14);
                break;

            case 26:
                level = -1;
                nScores = 3;
                switchScreen(14);
                break;

            case 25:
                level = -1;
                nScores = 2;
                switchScreen(14);
                break;

            case 21:
                level = -1;
                nScores = 1;
                selectedMenu = 3;
                switchScreen(14);
                break;

            case 20:
                level = -1;
                selectedMenu = 2;
                switchScreen(13);
                break;

            case 19:
                level = -1;
                selectedMenu = 1;
                switchScreen(13);
                break;

            case 18:
                level = -1;
                selectedMenu = 0;
                switchScreen(13);
                break;

            case 6:
                selectedMenu = 0;
                showHighScores();
                switchScreen(9);
                setListSelection(-1, true);
                break;

            case 22:
                switchScreen(12);
                break;

            case 23:
                trophyIndex = 0;
                RTin(0);
                switchScreen(10);
                setListSelection(-1, true);
                break;

            default:
                break;
        }
    }

    /**
     * Shows the text of the selected trophy; a non-zero step moves the selection.
     */
    private static void RTin(int i) {
        if (i != 0)
            playSoundSlot(2, 128, 1);
        if (i > 0)
            trophyIndex++;
        else
            if (i < 0)
                trophyIndex--;
        if (trophyIndex >= 10)
            trophyIndex = 0;
        if (trophyIndex < 0)
            trophyIndex = 9;
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append('\031');
        if (earnedTrophyIds[trophyIndex]) {
            stringbuffer.append(3000 + trophyIndex);
            stringbuffer.append(":\n");
            stringbuffer.append(strings[getTrophyStringId(trophyIndex)]);
        } else {
            stringbuffer.append(3010);
            stringbuffer.append(":\n");
            int hintId;
            switch (trophyIndex) {
                case 0:
                    hintId = 39;
                    break;
                case 1:
                    hintId = 40;
                    break;
                case 2:
                    hintId = 41;
                    break;
                case 3:
                    hintId = 42;
                    break;
                case 4:
                    hintId = 43;
                    break;
                case 5:
                    hintId = 44;
                    break;
                case 6:
                    hintId = 45;
                    break;
                case 7:
                    hintId = 46;
                    break;
                case 8:
                    hintId = 47;
                    break;
                case 9:
                    hintId = 48;
                    break;
                default:
                    hintId = 0;
                    break;
            }
            stringbuffer.append(strings[hintId]);
        }

        setTextArea(3, stringbuffer.toString(), 22, 58, 132, 138, 10, 0, 8,
                true);
    }

    private static void paintIScreen() {
        gc.setColor(0);
        gc.fillRect(0, 0, 176, 220);
        drawFrame(93, 88, 110, 3, 0);
        if (screenStack[screenTop] == 14) {
            setClipRect(0, off(), 176, 220 - off() - 22);
            for (int i = 0; i < nScores; i++) {
                int avatar = ymd[i];
                int hh = findSpriteIndex(i + 1001);
                int y = hh != -1 ? getRenderY(hh) : -1;
                int frame = 35;
                if (i != level)
                    frame = 49;
                drawFrame(frame + avatar, 16, y - 13, 20, 0);
                int x = 16 + 41;
                setClipRegion(57, y, 91, 22);
                clipBottom = 148;
                for (; x < 148; x += 15) {
                    drawFrame(108, x, y, 20, 0);
                }
                restoreClip();
                drawFrame(107, 148, y, 20, 0);
                maxY = maxY >= y + 35 ? maxY : y + 35;
            }
            setClipRect(0, 0, 176, 220);
            if (subScreen)
                drawSoftKeys(4, 102);
            else
                drawSoftKeys(4, 5);
            return;
        }
        if (screenStack[screenTop] == 0) {
            drawFrame(1, 176, 0, 24, 0);
            if (!backButton) {
                int x;
                if (viewRow == 0 || viewRow == 5) {
                    int savedCursor = menuCursor;
                    int txtWidth2 = 0;
                    for (int k = 0; k < menuItemCount; k++) {
                        menuCursor = k;
                        int l1 = itemIndices[menuCursor] << 2;
                        short option = indexTable[2777 + (l1 + 1)];
                        StringBuffer stringbuffer = new StringBuffer();
                        stringbuffer.append(strings[indexTable[2777 + (l1 + 3)]]);
                        int w;
                        if (indexTable[l1 + 2777] == 4) {
                            stringbuffer.append(" : ");
                            stringbuffer.append(settings[option] != 0 ? strings[9] : strings[10]);
                            w = measureText(6, stringbuffer.toString());
                        } else if (indexTable[l1 + 2777] == 5) {
                            stringbuffer.append(" : ");
                            int labelWidth = measureText(6, stringbuffer.toString()) + (12 << 1) + 2 + 2;
                            int j1;
                            if (((j1 = fontHeight(6) >> 1) & 1) == 0)
                                j1++;
                            w = labelWidth + j1 * 2;
                        } else {
                            w = measureText(6, stringbuffer.toString());
                        }
                        if (w > txtWidth2)
                            txtWidth2 = w;
                    }
                    menuCursor = savedCursor;
                    x = txtWidth2;
                } else {
                    x = 0;
                }
                int y;
                if (viewRow != 0 && viewRow != 5) {
                    y = 0;
                } else {
                    y = fontHeight(6);
                    if (viewRow == 5)
                        y = optionLineHeight();
                    y *= menuItemCount;
                    if (y > 196 - off())
                        y = 196 - off();
                }
                drawPanel(88 - x / 2 - (12 << 1), off() - 6,
                        x + (12 << 2), y + 12);
                return;
            }
            drawPanel(pmenuLeft - 6, pmenuTop - 6, pmenuWidth + 12,
                    pmenuHeight + 12);
        } else if (viewRow == 1) {
            drawPanel(8, off(), 160, 220 - off() - 22);
        }
    }

    private static int off() {
        int i;
        if ((i = screenStack[screenTop]) == 0) {
            if (backButton)
                return 33;
            else
                return 53;
        } else {
            return 28;
        }
    }

    private static int measureMaxTextWidth(int i) {
        switch (i) {
            case 1:
            case 4:
            case 6:
                return 90;

            case 2:
                return 88;

            case 5:
            case 8:
                return 86;

            case 60:
                return 92;

            default:
                return -1;
        }
    }

    private static void showMessage(int i) {
        addSprite(i, "", 5, 20, 0, 0, 0, 0);
        setSpriteVisible(i, false);
    }

    private static boolean isNotCurrentPlayer(int i) {
        boolean other = false;
        if (i != level)
            other = true;
        return other;
    }

    private static void drawArrows(boolean flag, boolean flag2) {
        if (flag) {
            int y;
            if (inMenu && playing) {
                if (gameState == 8 && altLayout) {
                    y = (selectedMenu == 3 ? 57 : 51) - 9;
                } else if (gameState == 6 || gameState == 7 || gameState == 8) {
                    y = ((selectedMenu == 3 ? 57 : 51) - 9) - 2;
                } else {
                    y = off() - 9;
                }
            } else {
                int screen;
                if ((screen = screenStack[screenTop]) == 14) {
                    y = (off() - 9) - 2;
                } else if (screen == 10 || screen == 9) {
                    y = 49;
                } else if (viewRow == 0 || viewRow == 5) {
                    y = off() - 14;
                } else {
                    y = off() - 9;
                }
            }
            drawFrame(5, 88, y, 17, 0);
        }
        if (flag2) {
            int position;
            if (inMenu && playing) {
                if ((gameState != 8 || !altLayout) && (gameState == 6 || gameState == 7 || gameState == 8)) {
                    position = (selectedMenu == 3 ? 57 : 51) + (135 - fontHeight(7));
                } else {
                    position = 196;
                }
            } else if (screenStack[screenTop] == 14) {
                position = off() + (220 - off() - 22) - 2;
            } else if (viewRow == 0 || viewRow == 5) {
                position = 200;
            } else {
                position = 196;
            }
            drawFrame(2, 88, position + 2, 17, 0);
        }
    }

    private static void paintListOverlay(int i) {
        if (i == 10) {
            drawPanel(8, off(), 160, 220 - off() - 22);
            paintContent(lastY, gridSel, gridRowCount, animPos >> 10);
            drawHint(strings[getPlayerNameStringId(trophyIndex)], off() + 5, true);
            boolean flag = currentChar > 0 || animPos > 0;
            boolean flag2 = currentChar < currentQMax - 1;
            drawArrows(flag, flag2);
            drawSoftKeys(-1, 5);
            return;
        }
        if (i == 9) {
            drawPanel(8, off(), 160, 220 - off() - 22);
            paintContent(lastY, gridSel, gridRowCount, animPos >> 10);
            String s1;
            switch (selectedMenu) {
                case 0:
                    s1 = strings[23];
                    break;
                case 1:
                    s1 = strings[24];
                    break;
                case 2:
                    s1 = strings[25];
                    break;
                case 3:
                    s1 = strings[26];
                    break;
                default:
                    s1 = "";
                    break;
            }
            drawHint(s1, off() + 5, true);
            boolean flag = currentChar > 0 || animPos > 0;
            boolean flag2 = currentChar < currentQMax - 1;
            drawArrows(flag, flag2);
            drawSoftKeys(-1, 5);
            return;
        }
        if (i == 14) {
            boolean flag = contentTop + scrollOffset < viewTop;
            boolean flag2 = contentBottom + scrollOffset > viewTop + viewHeight;
            drawArrows(flag, flag2);
        }
    }

    private static void Pic(int x, int y, int height, int value) {
        int i3 = y + height / 2 - 6;
        gc.setColor(0);
        gc.fillRect(x - 1, i3 - 1, 25, 12);
        int j = value / 8;
        for (int k = 0; k < j; k++) {
            drawFrame(6, x + k * 3, i3, 20, 0);
        }
    }

    private static void drawScrollArrows(boolean left, boolean right, int i, int y) {
        if (!left && !right) return;
        int h = fontHeight(3);
        int width = measureText(6, (new StringBuffer())
                .append(strings[indexTable[2777 + (4 * i + 3)]])
                .append(" : ").toString()) + 24;
        int d = (width >> 1) + 2;
        if (left) {
            drawFrame(3, 88 - d, y + h / 2, 10, 0);
        }
        if (right) {
            drawFrame(4, d + 88, y + h / 2, 6, 0);
        }
    }

}
