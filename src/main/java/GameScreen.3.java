import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rgbData;
    private static int imageWidth;
    private static int imageHeight;
    private static int bitDepth;
    private static boolean alphaEnabled;
    private static byte[] tRNSChunkId = "tRNS".getBytes();
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] pngDataChunk = "IDAT".getBytes();
    private static boolean trnsChunkFound = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] bufferA = new byte[74223];
    private static int dataLength;
    private static int dataOffset;
    private static byte[] auxBlock = new byte[74223];
    private static int[] frameFlags = new int[1256];
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static byte[] imageSource;
    private static Player musicPlayer;
    private static int frameDelay = 100;
    private static Object[] resources;
    private static boolean hasLoadedResources = false;
    private static Font textFont = Font.getFont(64, 1, 0);
    private static int lastFontId = -1;
    private static int currentScreen2 = -1;
    private static Graphics lastGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int cursorRow2;
    private static int elapsedTime;
    private static int accumulatedTime;
    private static int timeStep;
    private static boolean tickFlag;
    private static int blinkTime;
    private static int currentScreen3;
    private static int cursorMax;
    private static int averageDelta;
    private static int startTime;
    private static int[] lastSlots = new int[4];
    private static byte[] options;
    private static byte[] fontData;
    private static short[] indexTable;
    private static int[] intTable;
    private static boolean initDone;
    private static boolean started;
    private static byte savedVolume;
    private static boolean hasRandomSeed;
    private static DataInputStream dataStream;
    private static String[] stringTable = new String[2595];
    private static int keyCount = 0;
    private static boolean keyed;
    private static boolean menuActive = false;
    private static boolean paintDone;
    private static boolean inMenu;
    private static boolean inGame;
    private static boolean waitingForPaint;
    public static boolean hidden;
    private static boolean dirty;
    private static GameMidlet app;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object keyLock = new Object();
    private static boolean idle;
    private static boolean startRequested;
    private static boolean showingSplash;
    private static boolean confirmActive;
    private static boolean splashStarted;
    private static boolean menuPrepared;
    private static int confirmItem;
    private static String dialogText;
    private static int currentScreen;
    private static int selectedItem;
    private static int itemCount;
    private static int lastSelection;
    private static int firstVisible;
    private static int pendingScreen;
    private static int returnScreen;
    private static int visibleCount;
    private static int dialogTimer;
    private static boolean headerShown;
    private static Sprite[] sprites;
    private static int pageStart;
    private static int bottomGap;
    private static int phase;
    private static int heldKey;
    private static int repeatCount;
    private static int repeatTime;
    private static int buttonCount;
    private static ListItem[] buttons;
    private static int[] drawOrder;
    private static int focusIndex;
    private static boolean dragging;
    private static boolean hasFocus;
    private static boolean editingName;
    private static int pressedIndex;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int anchorX;
    private static int anchorY;
    private static int scrollStartTime;
    private static int boundsX;
    private static int boundsY;
    private static int boundsWidth;
    private static int boundsHeight;
    private static boolean followFocus;
    private static int focusMargin;
    private static int scrollDuration;
    private static int currentPlayer;
    private static int animTick;
    private static int keyTimer;
    private static int keyRepeat;
    private static int keyState;
    private static int savedKeyState;
    private static int messageKeyState;
    private static String currentText;
    private static short[] lineOffsets = new short[400];
    private static int pageCount;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static String messageText;
    private static boolean messageCentered;
    private static int currentLine;
    private static boolean modalActive;
    private static String hintText;
    private static boolean showingTitle;
    private static int[] medalIndices;
    private static String[] slotNames;
    private static int difficulty;
    private static int playerCount;
    private static int levelIndex;
    private static boolean autoSaveEnabled;
    private static String[] itemLabels;
    private static boolean[] trophyEarned;
    private static boolean[] trophyPending;
    private static boolean menuShown;
    private static boolean confirmShown;
    private static int stateCounter;
    private static int scrollEnd;
    private static int animState;
    private static int animPos;
    private static int animPhase;
    private static int animStart;
    private static int lastStartTime;
    private static int animVelocity;
    private static boolean helpHintShown;
    private static SaveSlot[] players;
    private static boolean gameOver;
    private static int gameState;
    private static int nextState;
    private static int stateStartTime;
    private static boolean hasSavedGame;
    private static int menuPos;
    private static int[] menuOrder;
    private static int lastRecordedTime;
    private static int newGameCount;
    private static int currentScreenId;
    private static int nextActionDeadline;
    private static int currentCode;
    private static int[] cellMap;
    private static int deckPos;
    private static int[] recentCodes;
    private static int[] recentGlyphs;
    private static byte[] backgroundImageData;
    private static int seed;

    // 请求重绘并等待绘制完成
    private static void pauseAndWait() {
        if (!paintDone) {
            return;
        }
        dirty = false;
        waitingForPaint = true;
        instance.requestRedraw();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!paintDone);
        waitingForPaint = false;
    }

    private static boolean openPlatformUrl(String theURL) {
        try {
            if (app.platformRequest(theURL)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void run() {
        initDone = false;
        currentPlayer = -1;
        paintDone = true;
        keyState = 0;
        startScroll(0, 0);
        animTick = 0;
        keyRepeat = 0;
        keyTimer = 0;
        currentText = null;
        try {
            openResource("i", 0L);
            fontData = new byte[3894];
            readResource(0, 3894, fontData);
            indexTable = new short[4189];
            for (int i = 0; i < 4189; i++) {
                indexTable[i] = dataStream.readShort();
            }

            intTable = new int[111];
            for (int i = 0; i < 111; i++) {
                intTable[i] = dataStream.readInt();
            }

            closeResource();
        } catch (IOException e) {
        }

        if (!initDone) {
            startTime = (int) System.currentTimeMillis();
            elapsedTime = 0;
            currentScreen3 = 0;
            cursorMax = 0;
            resetTimer();

            if ((options = readRecord("ropt")) == null || options.length != 7) {
                options = new byte[7];
                for (int i = 0; i < 7; i++) {
                    options[i] = 0;
                }
                options[0] = 1;
                options[1] = 0;
            }

            options[0] = 0;
            savedVolume = options[1];
            options[1] = 0;

            if (!hasLoadedResources) {
                initSound();
            }
            if (imageSource[0] <= 0) {
                imageSource[0] = 1;
                if (options[0] != 0) {
                    startMusic();
                }
            }
            buttons = new ListItem[20];
            drawOrder = new int[20];
            buttonCount = 0;
            focusIndex = -1;
            pressedIndex = -1;
            hasFocus = false;
            dragging = false;
            headerShown = false;
            sprites = new Sprite[10];
            pageStart = 0;
            updateFocus(true);
            showingSplash = true;
            pendingScreen = -1;
            splashStarted = false;
            menuPrepared = false;
            lastSelection = -1;
            returnScreen = -1;
            confirmActive = false;
            lastRecordedTime = elapsedTime;
            confirmShown = false;
            newGameCount = 0;
            autoSaveEnabled = false;
            currentScreenId = -1;
            difficulty = 1;
            playerCount = 2;
            hasSavedGame = false;
            players = new SaveSlot[4];
            for (int l = 0; l < 4; l++) {
                players[l] = new SaveSlot();
                players[l].name = "";
                players[l].path = "";
                players[l].level = 0;
                players[l].slot = l;
                players[l].score = 0;
            }

            itemLabels = new String[4];
            for (int i = 0; i < 4; i++) {
                itemLabels[i] = "";
            }

            trophyEarned = new boolean[10];
            trophyPending = new boolean[10];
            for (int j = 0; j < 10; j++) {
                trophyPending[j] = false;
            }
            loadTrophies();
            menuOrder = new int[10];
            for (int k = 0; k < 10; k++) {
                menuOrder[k] = k;
            }
            shuffle(menuOrder);
            menuPos = -1;
            slotNames = null;
            recentCodes = new int[5];
            for (int k = 0; k < recentCodes.length; k++) {
                recentCodes[k] = -1;
            }
            backgroundImageData = readResourceBlock(0, 62, 101, null);
            recentGlyphs = new int[5];
            for (int k = 0; k < recentGlyphs.length; k++) {
                recentGlyphs[k] = -1;
            }
            cellMap = new int[495];

            if (!hasSavedGame) {
                seed = 1;
                // 打乱随机数序列
                for (int i = nextRandom() & 0x7fff; i >= 0; i--) {
                    nextRandom2();
                }
                initShuffle();
            } else {
                shuffleDeck();
                deckPos++;
            }

            loadStringTable(0);
            initDone = true;
            loadSheet(0);
            started = true;
        }
        inMenu = false;
        inGame = false;
        waitingForPaint = false;
        dirty = false;
        modalActive = false;
        hasRandomSeed = false;
        hidden = false;
        showMenuScreen();
        resetKeys();
        gameLoop:
        while (true) {
            if (gameThread == null) {
                return;
            }
            idle = false;
            do {
                if (!hidden) {
                    tickTimer();
                    dispatchKeys();

                    if (gameThread == null) {
                        return;
                    }
                    if (keyState != 0) {
                        if ((keyState & 1) != 0) {
                            if (isKeyInGroup(131083) && !isScrolling()) {
                                if (currentLine > 0 || animTick > 0) {
                                    addScrollVelocity(-timeStep * 48);
                                }
                            }
                            if (isKeyInGroup(131085) && !isScrolling()) {
                                if (currentLine < pageCount - 1) {
                                    addScrollVelocity(timeStep * 48);
                                }
                            }
                        }
                    }
                    if (modalActive) {
                        dirty = true;
                    } else {
                        if (editingName) {
                            handleKeyInput(-1);
                        }

                        // 让焦点按钮保持在可视区域内
                        if (followFocus && focusIndex != -1) {
                            if (!buttons[focusIndex].disabled) {
                                int index = focusIndex;
                                int bx = computeX(index) + viewOffsetX;
                                int by = computeY(index) + viewOffsetY;
                                int bw = buttons[index].width;
                                int bh = buttons[index].height;
                                int adjX = 0;
                                int adjY = 0;
                                if (bx + bw + focusMargin > boundsX + boundsWidth) {
                                    adjX = (boundsX + boundsWidth) - bx - bw
                                            - focusMargin;
                                }
                                if (by + bh + focusMargin > boundsY + boundsHeight) {
                                    adjY = (boundsY + boundsHeight) - by - bh
                                            - focusMargin;
                                }
                                if (bx - focusMargin < boundsX) {
                                    adjX = boundsX - bx + focusMargin;
                                }
                                if (by - focusMargin < boundsY) {
                                    adjY = boundsY - by + focusMargin;
                                }
                                adjX += viewOffsetX;
                                adjY += viewOffsetY;
                                adjX = clampX(adjX);
                                adjY = clampY(adjY);
                                if (adjX != viewOffsetX || adjY != viewOffsetY) {
                                    scrollDuration = 400;
                                    anchorX = menuCenterX();
                                    anchorY = menuCenterY();
                                    viewOffsetX = adjX;
                                    viewOffsetY = adjY;
                                    scrollStartTime = elapsedTime;
                                }
                            }
                        }

                        // 按键长按重复：首次 400 毫秒，之后每 100 毫秒
                        if (!isKeyInGroup(heldKey)) {
                            heldKey = 0;
                        } else {
                            int repSpd;

                            int dt = elapsedTime - repeatTime;
                            if (repeatCount < 1) {
                                repSpd = 400;
                            } else {
                                repSpd = 100;
                            }
                            while (dt > repSpd) {
                                handleKeyRepeat(heldKey);
                                if (repeatCount < 1) {
                                    repeatTime += 400;
                                } else {
                                    repeatTime += 100;
                                }
                                repeatCount++;
                                dt = elapsedTime - repeatTime;
                                if (repeatCount < 1) {
                                    repSpd = 400;
                                } else {
                                    repSpd = 100;
                                }
                            }
                        }
                    }
                    if (inGame) {
                        boolean stillInGame;
                        if (gameOver) {
                            stillInGame = false;
                        } else {
                            if (currentScreenId < 0 || elapsedTime > nextActionDeadline) {
                                advanceScreen();
                            }

                            // 切换到新的状态
                            if (nextState >= 0) {
                                switch (gameState) {
                                    case 6:
                                        setCursor(0, true);
                                        break;
                                    case 7:
                                        setCursor(0, true);
                                        break;
                                    case 9:
                                        medalIndices = null;
                                        for (int l2 = 0; l2 < playerCount; l2++) {
                                            players[l2].savedLevel = players[l2]
                                                    .level;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                switch (nextState) {
                                    case 5:
                                        prepareRound();
                                        break;
                                    case 6: {
                                        boolean showTitle = false;
                                        if (currentCode >= 394 && !showingTitle) {
                                            showTitle = true;
                                        }
                                        showingTitle = showTitle;
                                        if (showTitle) {
                                            showTitleText();
                                        } else {
                                            showMessage();
                                        }
                                        stateStartTime = accumulatedTime;
                                        break;
                                    }
                                    case 7:
                                        prepareInstructions();
                                        break;
                                    case 8:
                                        resetRound();
                                        break;
                                    case 9:
                                        updateHighScores();
                                        break;
                                    case 10:
                                        hintText = replacePlaceholder(stringTable[115],
                                                String.valueOf(levelIndex + 1), 1);
                                        break;
                                    default:
                                        break;
                                }
                                stateStartTime = elapsedTime;
                                gameState = nextState;
                                nextState = -1;
                                resetKeys();
                            }

                            // 更新当前状态
                            switch (gameState) {
                                case 6:
                                    updateTimedScreen();
                                    break;
                                case 7:
                                    updateInstructions();
                                    break;
                                case 9:
                                    animateScores();
                                    break;
                                default:
                                    break;
                            }

                            dirty = true;
                            stillInGame = true;
                        }
                        if (!stillInGame) {
                            if (gameThread == null) {
                                return;
                            }
                            resetTimer();
                            inMenu = false;
                            inGame = false;
                            dirty = false;
                            showMenuScreen();
                            resetKeys();
                        }
                    } else if (!updateFrame()) {
                        if (gameThread == null) {
                            return;
                        }
                        dirty = false;
                        inGame = true;
                        if (!inMenu) {
                            dialogText = null;
                            resetTimer();
                            inMenu = true;
                            initMenu();
                        } else if (messageText != null) {
                            layoutText(messageX, messageY, messageText,
                                    messageWidth, messageHeight,
                                    false, messageCentered);
                            keyState = messageKeyState;
                        }
                        resetKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    advanceTimer();
                    if (dirty) {
                        instance.requestRedraw();
                        // 等待绘制完成，期间又有重绘请求时继续等待
                        do {
                            keyed = false;
                            try {
                                Thread.yield();
                            } catch (Exception e) {
                            }
                        } while (!paintDone || keyed);
                        dirty = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception e) {
                        }
                    }

                    // 菜单空闲超过 10 秒时挂起等待
                    boolean idleInMenu = !inGame & idle;
                    boolean timedOut = false;
                    if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                        timedOut = true;
                    }
                    if (idleInMenu & timedOut) {
                        synchronized (keyLock) {
                            try {
                                keyLock.wait(10000L);
                            } catch (Exception e) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue gameLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            } while (gameThread != null);
            return;
        }
    }

    public static void stopGame() {
        gameThread = null;
        stopSound();
        saveOptions();
    }

    private static void destroyMidlet() {
        GameMidlet gm = app;
        gm.destroyApp(false);
    }

    private static void resetToMenu() {
        stopSound();
        inGame = false;
        showMenuScreen();
    }

    private static void showMenuScreen() {
        if (showingSplash) {
            loadSheet(1);
            loadStringTable(1);
            options[0] = 0;
            tryShowDialog(9);
            return;
        }
        startRequested = false;
        currentScreen = -1;
        if (inMenu) {
            if (returnScreen != -1) {
                pushScreen(returnScreen);
                returnScreen = -1;
            } else {
                pushScreen(2);
            }
            stopSound();
            return;
        }
        loadStringTable(2);
        if (!menuPrepared) {
            // 没有配置更多游戏的地址时隐藏该菜单项
            try {
                String url;
                if ((url = app.getAppProperty("X-Mrg-GMG-URL")) == null || url.equals("")
                        || url.equals("GMGL")) {
                    indexTable[2839] = 2;
                }
            } catch (Exception e) {
                indexTable[2839] = 2;
            }

            int find = findIndex(0, 1);
            short navOffset = indexTable[2761];
            short navId = indexTable[2690 + (navOffset + 4 + find)];
            int entry = findIndex(0, navId);
            short listOffset = indexTable[0 + 2761];
            for (int i = indexTable[2690 + (listOffset + 2)] - 1; i > entry; i--) {
                indexTable[2690 + (listOffset + i + 3)] = indexTable[2690 + (listOffset + i + 2)];
            }
            indexTable[2690 + (listOffset + entry + 3)] = (short) 15;

            if (!menuPrepared) {
                stateCounter = 0;
                scrollEnd = 0;
                loadSlotNames();
                if (options[6] != 0) {
                    options[6] = 0;
                    saveOptions();
                    handleCommand(16);
                }
                menuPrepared = true;
            }
        }
        pushScreen(0);
        if (pendingScreen != -1) {
            pushScreen(pendingScreen);
            pendingScreen = -1;
        }
    }

    // 返回 false 表示离开菜单进入游戏
    private static boolean updateFrame() {
        if (showingSplash) {
            if (!confirmActive) {
                if (!splashStarted) {
                    animPos = 11534336;
                    animPhase = 0;
                    animStart = elapsedTime;
                    lastStartTime = animStart;
                    animVelocity = 131072;
                    animState = 1183;
                    helpHintShown = false;
                    if (options[6] != 0) {
                        instance.keyPressed(indexTable[15] - 50);
                    }
                    splashStarted = true;
                }
                if (!helpHintShown && elapsedTime - lastStartTime >= 3000) {
                    setScreen(17);
                    helpHintShown = true;
                }
            }
            dirty = true;
            return true;
        }
        if (startRequested) {
            return false;
        }

        while (firstVisible > selectedItem) {
            firstVisible--;
        }
        while (firstVisible + visibleCount <= selectedItem) {
            firstVisible++;
        }
        refreshLayout();
        menuShown = true;

        if (currentScreenId < 0 || elapsedTime > nextActionDeadline) {
            advanceScreen();
        }
        dirty = true;
        return true;
    }

    // 需要确认的菜单项先弹出确认框，返回 false；否则返回 true
    private static boolean tryShowDialog(int id) {
        short newCommand = indexTable[2777 + ((id << 2) + 1)];
        if (!confirmActive && newCommand == 1) {
            confirmActive = true;
            confirmItem = id;
            savedKeyState = keyState;
            if ((dialogText = id == 7 ? stringTable[91] : null) == null) {
                dialogText = replacePlaceholder(stringTable[3],
                        stringTable[indexTable[2777 + ((id << 2) + 3)]], 1);
            }
            setTextArea(6, new StringBuffer("\u0016")
                    .append(dialogText).toString(), 14, getHeaderHeight(),
                    148, 196 - getHeaderHeight(), 0, 0, 12, false);
            setCursor(-1, false);
            dialogTimer = 0;
            return false;
        }
        return true;
    }

    /**
     * @param action 按键事件的行为（1=确认，2=增加，3=减少）
     */
    private static void handleMenuAction(int id, int action) {
        short mode = indexTable[2777 + (id << 2)];
        short property = indexTable[2777 + ((id << 2) + 1)];

        if (action == 1 && id == 15) {
            openPromoUrl();
        }

        if (mode == 1 && action == 1) {
            pushScreen(property);
        }

        if (mode == 4 && action == 1) {
            options[property] = (byte) (1 - options[property]);
            saveOptions();
            if (property == 0) {
                stopSound();
                playSoundSlot(3, 128, 1);
            }
            handleSelect(property);
        }

        if (mode == 5) {
            if (action == 1) {
                toggleSetting(property, 100);
            }
            if (action == 2) {
                toggleSetting(property, 1);
            }
            if (action == 3) {
                toggleSetting(property, -1);
            }
            if (property == 0 && options[property] == 0) {
                stopSound();
            }
            saveOptions();
            handleSelect(property);
        }

        if (mode == 2 && action == 1 && tryShowDialog(id)) {
            if (id == 10) {
                startRequested = true;
            }
            if (id == 5) {
                destroyMidlet();
            }
            if (id == 12) {
                popScreen();
            }
            if (id == 13) {
                handleMenuAction(confirmItem, 1);
                confirmActive = false;
                setCursor(savedKeyState, false);
            }
            if (id == 14) {
                confirmActive = false;
                setCursor(savedKeyState, false);
            }
            if (id == 7) {
                int player = currentPlayer;
                for (int y = 0; y < 4; y++) {
                    resetScores(y);
                }
                currentPlayer = player;
                deleteRecord("savegame");
                deleteRecord("trophies");
                for (int y = 0; y < 10; y++) {
                    trophyEarned[y] = false;
                }
                deleteRecord("names");
                resetSlotNames();
                options[5] = 0;
                options[6] = 0;
                options[3] = 0;
                options[4] = 0;
                saveOptions();
                newGameCount = 0;
                initShuffle();
            }
            if (id == 9) {
                options[1] = savedVolume;
                if (options[1] == 0) {
                    options[1] = 64;
                }
                options[0] = 1;
                setVolume(options[1]);
                startMusic();
            }
        }
        if (mode == 3 && action == 1 && tryShowDialog(id)) {
            handleCommand(id);
        }
    }
}
