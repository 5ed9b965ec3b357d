import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colorValues;
    private static int dataOffset;
    private static boolean isChunkReady;
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] pngDataChunk = "IDAT".getBytes();
    private static byte[] bufferA = new byte[74223];
    private static int pngWidth;
    private static int pngHeight;
    private static byte[] auxBlock = new byte[74223];
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int elapsedTime;
    private static boolean dataComplete;
    private static int frameTick;
    private static boolean repaintNeeded;
    private static int contentHeight;
    private static int panelHeight;
    private static byte[] saveData;
    private static short[] indexTable;
    private static int[] intTable;
    private static boolean initFailed;
    private static boolean initDone;
    private static boolean hasRandomSeed;
    private static String[] stringTable = new String[2595];
    private static ByteArrayOutputStream byteOut;
    private static boolean inMenu;
    private static boolean inGame;
    private static GameMidlet app;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean alphaEnabled;
    private static int[] menuState = new int[6];
    private static int currentScreen;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int menuTop;
    private static int menuItemCount;
    private static int menuSelection;
    private static int menuScroll;
    private static int menuTarget;
    private static int keyHeld;
    private static int keyRepeatTime;
    private static int difficulty;
    private static int activePlayer;
    private static int difficulty2;
    private static int lastLevel;
    private static boolean isGameOver;
    private static int remainingScore;
    private static SaveSlot[] players;
    private static boolean gameOver;
    private static int labelX;
    private static int labelY;
    private static int buttonX;
    private static int buttonY;
    private static int menuLevel;
    private static int selectedIndex;
    private static boolean exitRequested;
    private static int menuPos;
    private static int[] menuOrder;
    private static int currentScreenId;
    private static int nextActionDeadline;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static int currentCode;
    private static int[] cellMap;
    private static int deckPos;
    private static int[] recentCodes;
    private static int glyphIndex;
    private static int[] recentGlyphs;
    private static byte[] backgroundImageData;
    // state of the pseudo-random generator
    private static int bestScore;
    private static int lastScore;

    // String constants
    public static final int STR_YES = 9;
    public static final int STR_NO = 10;

    public static final int GAME_STATE_PREPARE = 4;

    private static int getMaxLabelWidth() {
        int type = menuState[currentScreen];
        int itemCount = indexTable[2690 + (indexTable[2761 + type] + 2)];

        int maxWidth = 0;

        for (int i = 0; i < itemCount; i++) {
            int labelIdx = indexTable[2690 + (indexTable[2761 + type] + i + 3)];
            int labelType = indexTable[2777 + (2 + (labelIdx << 2))];

            if (labelType == 0 || labelType == 1) {
                int width;
                int imgId = indexTable[2777 + (labelIdx << 2)];

                if (imgId == 5) {
                    width = measureText(3, stringTable[indexTable[2777 + (3 + (labelIdx << 2))]] + " : ");
                    width += 24 + 4 + 18;
                } else {
                    String text = stringTable[indexTable[2777 + (3 + (labelIdx << 2))]];
                    if (imgId == 4) {
                        text += " : ";
                        if (saveData[indexTable[2777 + (1 + (labelIdx << 2))]] == 1) {
                            text += stringTable[STR_YES];
                        } else {
                            text += stringTable[STR_NO];
                        }
                    }

                    width = measureText(3, text);
                }

                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
        }

        return maxWidth;
    }


    private static int getColumnWidth() {
        int fontHeight = fontHeight(3);
        int height;


        switch (menuState[currentScreen]) {
            case 7:
            case 12:
            case 13:
                int offsetY = 0;
                if (menuState[currentScreen] == 7) {
                    offsetY = 1;
                }

                int itemCount = 3 - offsetY;
                int minHeight = (fontHeight + 3);
                int maxHeight = (fontHeight * 2);
                height = (196 - getHeaderHeight()) / itemCount;

                if (height > maxHeight) {
                    height = maxHeight;
                } else if (height < minHeight) {
                    height = minHeight;
                }
                break;
            case 8:
                height = (fontHeight + 3) + 30 + 4;
                break;
            default:
                height = (fontHeight + 3);
                break;
        }


        return height;
    }

    private static void handleSelect(int option) {
        switch (option) {
            case 0:
                if (saveData[0] != 0) {
                    if (!inMenu) {
                        stopAllSounds();
                        setScreen(GAME_STATE_PREPARE);
                    } else {
                        currentScreenId = -1;
                    }
                }
                break;
        }
    }

    private static void resetGame() {
        loadStringTable(3);
        loadSheet(2);
        advanceTimer();
        gameOver = false;
        selectedIndex = -1;
        isGameOver = false;

        remainingScore = 0;

        resetPlayers:
        if (!exitRequested) {
            switch (difficulty) {
                case 0:
                    lastLevel = 5;
                    break;
                case 1:
                    lastLevel = 10;
                    break;
                case 2:
                    lastLevel = 20;
                    break;
                case 3:
                    lastLevel = -1;
                    break;
                default:
                    break resetPlayers;
            }

            for (int i = 0; i < 4; i++) {
                players[i].score = 0;
                players[i].bonus = 0;
                players[i].lives = 3;
                players[i].streak = 0;
                players[i].penalty = 0;
            }

            activePlayer = 0;
            difficulty2 = 0;
        }

        setupMenuItems();
        menuLevel = 5;
        prepareRound();
        setScreen(6);
        playSoundSlot(10, 128, 1);
    }

    private static void advanceTimer() {
        if (menuPos >= 0) {
            menuPos++;
            menuPos = menuPos % 10;
        } else {
            menuPos = 0;
        }

        switch (menuOrder[menuPos]) {
            case 0:
                loadSheet(3);
                break;
            case 2:
                loadSheet(4);
                break;
            case 3:
                loadSheet(5);
                break;
            case 4:
                loadSheet(6);
                break;
            case 5:
                loadSheet(7);
                break;
            case 6:
                loadSheet(8);
                break;
            case 7:
                loadSheet(9);
                break;
            case 8:
                loadSheet(10);
                break;
            case 9:
                loadSheet(11);
                break;
            default:
                break;
        }
    }

    private static void drawButton(int offset, int x, int y, boolean isFocused) {
        final int shadowOffset = 3;
        x += shadowOffset;
        y += shadowOffset - 1;

        drawFrame(64, x, y, 20, 0);
        drawFrame(offset + (isFocused ? 7 : 21), x, y, 20, 0);

        x -= shadowOffset;
        y -= shadowOffset - 1;

        drawFrame((isFocused ? 65 : 63), x, y, 20, 0);
    }

    private static void drawCenteredLabel(String text, int resourceIndex, int y) {
        final int buttonWidth = 24;
        int textWidth = measureText(5, text);
        int startX = 88 - ((textWidth + 44) / 2);
        y -= buttonWidth - 3;


        drawFrame(1186, startX, y, 20, 0);
        startX += buttonWidth - 2;

        saveClip();
        setClipRect(startX, 0, textWidth, 220);

        for (int i = 0; i < textWidth; i += buttonWidth) {
            drawFrame(1185, startX + i, y, 20, 0);
        }
        restoreClip();

        drawFrame(1187, startX + textWidth, y, 20, 0);

        drawText(5, text, startX, y + 10, 20);
    }

    private static int getAnimFrameOffset() {
        int frame = (elapsedTime / 100) % 8;
        switch (frame) {
            case 3:
                return 1;
            case 4:
                return 0;
            case 5:
            case 7:
                return -1;
            case 6:
                return -2;
        }
        return frame;
    }

    private static void drawHint(String text, int y, boolean unused) {
        measureText(5, text);

        labelX = 23;
        labelY = y + 2;

        buttonX = 144;
        buttonY = y + 2;
        int animFrameOffset = getAnimFrameOffset();
        drawFrame(3, labelX + animFrameOffset, labelY, 20, 0);

        drawFrame(4, buttonX - animFrameOffset, buttonY, 20, 0);

        drawText(7, text, 88, y, 17);
    }

    private static void drawTiledBackground(int startX, int startY, int endX, int endY) {
        saveClip();
        setClipRegion(startX, startY, endX, endY);

        final int tileSize = 24;

        for (int y = 0; y < endY; y += tileSize) {
            for (int x = 0; x < endX; x += tileSize) {
                drawFrame(66, startX + x, startY + y, 20, 0);
            }
        }

        restoreClip();
    }

    private static void drawFramedPanel(int x, int y, int width, int height) {
        int baseFrame = 0;

        x -= 8;
        width += 16;
        drawTiledBackground(x, y, width, height);

        x--;
        y--;
        width += 2;
        height += 3;

        saveClip();
        setClipRegion(x + 5, 0, width - 10, 220);
        for (int i = 0; i < width; i += 5) {
            drawFrame(74, x + i, y, 20, 0);
            drawFrame(69, x + i, y + height, 36, 0);
        }

        restoreClip();
        setClipRegion(0, y + 4, 176, height - 8);

        for (int i = 0; i < height; i += 4) {
            drawFrame(72, x, y + i, 20, 0);
            drawFrame(73, x + width, y + i, 24, 0);
        }
        restoreClip();

        drawFrame(75, x, y, 20, 0);
        drawFrame(76, x + width, y, 24, 0);
        drawFrame(70, x, y + height, 36, 0);
        drawFrame(71, x + width, y + height, 40, 0);

        restoreClip();
    }

    private static void drawFramedPanelLight(int x, int y, int width, int height) {
        x -= 8;
        width += 16;
        drawTiledBackground(x, y, width, height);

        x--;
        y--;
        width += 2;
        height += 3;

        saveClip();
        setClipRegion(x + 5, 0, width - 10, 220);
        for (int i = 0; i < width; i += 5) {
            drawFrame(82, x + i, y, 20, 0);
            drawFrame(77, x + i, y + height, 36, 0);
        }

        restoreClip();
        setClipRegion(0, y + 4, 176, height - 8);

        for (int i = 0; i < height; i += 4) {
            drawFrame(80, x, y + i, 20, 0);
            drawFrame(81, x + width, y + i, 24, 0);
        }
        restoreClip();

        drawFrame(83, x, y, 20, 0);
        drawFrame(84, x + width, y, 24, 0);
        drawFrame(78, x, y + height, 36, 0);
        drawFrame(79, x + width, y + height, 40, 0);
    }


    private static int getDifficultyLimit(int id) {
        if (id >= 1 && id <= 4) {
            return 786444;
        } else if (id >= 3000 && id < 9000) {
            return 50;
        } else if (id >= 9000) {
            return 35;
        }
        return 0;
    }

    private static void setScreen(int screenId) {
        if (currentScreenId >= 0) {
            stopSound(currentScreenId);
        }

        currentScreenId = screenId;
        nextActionDeadline = elapsedTime + intTable[currentScreenId + 73];

        playSoundSlot(screenId, 128, 1);
    }

    private static void advanceScreen() {
        if (currentScreenId >= 0) {
            stopSound(currentScreenId);
        }

        if (inMenu) {
            if (inGame || !inMenu) {

                if (currentScreenId == 18) {
                    currentScreenId = 5;
                } else {
                    currentScreenId = 18;
                }

            }
        } else if (currentScreenId == -1) {

            currentScreenId = 4;
            nextActionDeadline = elapsedTime + 5000;
            return;
        } else {
            currentScreenId = 4;
        }


        if (currentScreenId >= 0) {
            nextActionDeadline = elapsedTime + intTable[currentScreenId + 73];
            playSoundSlot(currentScreenId, 128, 1);
        }
    }

    private static void saveClip() {
        savedClipX = clipX;
        savedClipY = clipY;
        savedClipWidth = clipWidth;
        savedClipHeight = clipHeight;
    }

    private static void restoreClip() {
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    // intersects the given rectangle with the saved clip and applies the result
    private static void setClipRegion(int startX, int startY, int width, int height) {
        int clipLeft = savedClipX >= startX ? savedClipX : startX;
        int clipTop = savedClipY >= startY ? savedClipY : startY;
        int clipEndX;
        int clipEndY;


        if (savedClipX + savedClipWidth <= startX + width) {
            clipEndX = savedClipX + savedClipWidth;
        } else {
            clipEndX = startX + width;
        }

        if (savedClipY + savedClipHeight <= startY + height) {
            clipEndY = savedClipY + savedClipHeight;
        } else {
            clipEndY = startY + height;
        }

        saveClip();
        setClipRect(clipLeft, clipTop, clipEndX - clipLeft, clipEndY - clipTop);
    }

    private static int nextRandom2() {
        int temp = bestScore;
        return bestScore = (temp >> 1) ^ (-(temp & 1) & 0x20000029 & 0x3FFFFFFF);
    }

    private static void shuffleDeck() {
        // Initialize deck with sequential indices
        for (int i = 0; i < cellMap.length; i++) {
            cellMap[i] = i;
        }

        lastScore = bestScore;

        // Fisher-Yates shuffle algorithm
        for (int remaining = cellMap.length; remaining > 0; remaining--) {
            int randomIndex = nextRandom2() % remaining;

            if (remaining - 1 != randomIndex) {
                int tempValue = cellMap[randomIndex];
                cellMap[randomIndex] = cellMap[remaining - 1];
                cellMap[remaining - 1] = tempValue;
            }
        }
    }

    // Initialize shuffle system
    private static void initShuffle() {
        shuffleDeck();
        deckPos = cellMap.length;
        processQueue();
    }

    private static void processQueue() {
        do {
            resetKeys();

            deckPos--;
            if (deckPos < 0) {
                shuffleDeck();
                deckPos = cellMap.length - 1;
            }

            currentCode = cellMap[deckPos];
            int categoryIndex = currentCode / 10;

            // Check if category is already cached
            boolean cached = false;
            for (int i = 0; i < recentCodes.length; i++) {
                if (recentCodes[i] == categoryIndex) {
                    cached = true;
                    break;
                }
            }

            if (!cached) {
                // Shift cache entries (FIFO replacement)
                for (int i = 1; i < recentCodes.length; i++) {
                    recentCodes[i - 1] = recentCodes[i];
                }
                loadStringTable(categoryIndex + 4);
                recentCodes[recentCodes.length - 1] = categoryIndex;
            }

            int codeOffset = currentCode - 394;
            glyphIndex = (codeOffset >= 0 && codeOffset < backgroundImageData.length) ?
                    (backgroundImageData[codeOffset] & 0xFF) : -1;


            if (glyphIndex >= 0) {
                int imageCategory = glyphIndex / 4;

                // Check if image category is cached
                boolean imageCached = false;
                for (int i = 0; i < recentGlyphs.length; i++) {
                    if (recentGlyphs[i] == imageCategory) {
                        imageCached = true;
                        break;
                    }
                }

                if (!imageCached) {
                    // Shift image cache entries
                    for (int i = 1; i < recentGlyphs.length; i++) {
                        recentGlyphs[i - 1] = recentGlyphs[i];
                    }
                    loadSheet(imageCategory + 12);
                    recentGlyphs[recentGlyphs.length - 1] = imageCategory;
                }
            }

            resetKeys();
        } while (getCurrentText().length() == 0);
    }

    private static String getCurrentText() {
        return stringTable[120 + (currentCode * 5)];
    }


    public GameScreen() {
        super(false);
    }


    public GameScreen(GameMidlet midlet) {
        super(false);
        app = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
