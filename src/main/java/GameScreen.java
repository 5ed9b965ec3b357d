import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen
extends GameCanvas
implements Runnable {
    private static int[] charWidths;
    private static int crc;
    private static int frameTick;
    private static int bufferLength;
    private static boolean alphaEnabled;
    private static byte[] ihdrType;
    private static byte[] PLTE_TAG;
    private static byte[] tRNSChunkId;
    private static byte[] pngEndChunk;
    private static byte[] pngDataChunk;
    private static short[][] glyphTable;
    private static boolean paused;
    private static byte[] readBuffer;
    private static byte[] bufferA;
    private static int bitDepth;
    private static boolean loading;
    private static int dataLength;
    private static int cursorY2;
    private static byte[] auxBlock;
    private static int pixelOffset;
    private static Image[] frameImages;
    private static int[] frameFlags;
    private static int rowStride;
    private static int scrollX;
    private static int scrollY;
    private static byte[] imageData;
    private static Player musicPlayer;
    private static int frameDelay;
    private static Object[] pendingEvents;
    private static boolean hasLoadedResources;
    private static Font largeFont;
    private static Font defaultFont;
    private static Font largeFont2;
    private static Font smallFont;
    private static int lastFontId;
    private static int currentScreen2;
    private static Graphics lastGraphics;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int cursorRow2;
    private static int elapsedTime;
    private static int accumulatedTime;
    private static int timeStep;
    private static boolean backspaceFlag;
    private static int blinkTime;
    private static boolean gameOver2;
    private static int currentScreen3;
    private static int cursorMax;
    private static int sampleCount;
    private static int averageDelta;
    private static int panelHeight;
    private static int[] lastSlots;
    private static byte[] saveData;
    private static byte[] fontData;
    private static short[] indexTable;
    private static int[] intTable;
    private static boolean initFailed;
    private static boolean initDone;
    private static byte gameMode;
    private static boolean hasRandomSeed;
    private static int bonusPoints;
    private static DataInputStream dataStream;
    private static String[] stringTable;
    private static int[] inputCodes;
    private static boolean[] itemEnabled;
    private static boolean[] itemVisible;
    private static int keyCount;
    private static boolean keyed;
    private static Graphics graphics;
    private static boolean menuActive;
    private static boolean gameRunning;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean inMenu;
    private static boolean inGame;
    private static boolean inIntro;
    public static boolean hidden;
    private static boolean dirty;
    private static GameApp app;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object keyLock;
    private static boolean drawing;
    private static boolean exitRequested2;
    private static boolean autoFire;
    private static boolean compactLayout;
    private static boolean dialogActive;
    private static boolean optionsLoaded;
    private static int lastKey;
    private static String dialogText;
    private static int[] menuState;
    private static int[] scrollHistory;
    private static int[] itemIndices;
    private static int currentScreen;
    private static int selectedItem;
    private static int itemCount;
    private static int itemIndex;
    private static int lastSelection;
    private static int firstVisible;
    private static int lineCount;
    private static int minScore;
    private static int inNameEntry;
    private static int dialogTimer;
    private static boolean headerShown;
    private static Sprite[] sprites;
    private static int pageStart;
    private static int cursorX;
    private static int layoutRow;
    private static int bottomGap;
    private static int phase;
    private static int bufferOffset;
    private static int cursorX2;
    private static int cursorY;
    private static boolean keyConsumed;
    private static int menuX;
    private static int maxX;
    private static int columnCount;
    private static int maxY;
    private static int gridStep;
    private static ListItem[] listItems;
    private static int[] drawOrder;
    private static boolean inUpdate;
    private static int focusIndex;
    private static boolean dragging;
    private static boolean hasFocus;
    private static boolean keepInView;
    private static boolean flatMode;
    private static boolean hasSaveSlots;
    private static boolean changed;
    private static boolean editingName;
    private static boolean forceRefresh;
    private static int refreshStep;
    private static boolean drawnOnce;
    private static int anchorStepX;
    private static int anchorStepY;
    private static int anchorX;
    private static int anchorY;
    private static int boundsStep;
    private static int boundsX;
    private static int boundsY;
    private static int boundsWidth;
    private static int viewHeight2;
    private static boolean animating;
    private static boolean hasDragTarget;
    private static int dragMargin;
    private static int dragDuration;
    private static int currentLevel;
    private static int[] highScores;
    private static String[] highNames;
    private static int animTick;
    private static int scrollStartFixed;
    private static int scrollLength;
    private static int pendingKey;
    private static int scrollDelta;
    private static int scrollVelocity;
    private static int keyRepeat;
    private static int keyState;
    private static int savedKeyState;
    private static int savedScroll;
    private static String currentText;
    private static short[] lineItems;
    private static short[] lineOffsets;
    private static short[] iconItems;
    private static short[] costTable;
    private static int itemCount2;
    private static int iconCount;
    private static int pageCount;
    private static int highlightCount;
    private static int lineOffsetCount;
    private static int viewHeight;
    private static int contentHeight;
    private static int style;
    private static int messageX;
    private static int linesPerPage;
    private static int lastPage;
    private static int maxLine;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static String messageText;
    private static boolean messageCentered;
    private static int dialogX;
    private static int dialogY;
    private static int dialogW;
    private static int dialogH;
    private static int cursorRow;
    private static int cursorCol;
    private static int maxLineWidth;
    private static int infoX;
    private static int currentLine;
    private static boolean laidOut;
    private static String message;
    private static boolean inDialog;
    private static int lineSpacing;
    private static int lastKey2;
    private static int lastTextTick;
    private static int dialogResult;
    private static byte[] scratchA;
    private static byte[] scratchB;
    private static boolean dialogClosed;
    private static Random random;
    private static String hintText;
    private static boolean layoutNarrow;
    private static boolean layoutWide;
    private static boolean layoutCompact;
    private static boolean fastTurn;
    private static int animTimer;
    private static int nextBonusTime;
    private static int textTop;
    private static int scrollCount;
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
    private static int[] slotIds;
    private static String[] slotNames;
    private static int difficulty;
    private static int menuEntryCount;
    private static int activePlayer;
    private static int difficulty2;
    private static int lastLevel;
    private static boolean isGameOver;
    private static boolean autoSaveEnabled;
    private static String messageText2;
    private static String[] itemLabels;
    private static int defaultPlayer;
    private static int remainingScore;
    private static boolean[] trophyEarned;
    private static boolean[] trophyPending;
    private static int choiceIndex;
    private static int maxScrollY;
    private static boolean showingInstructions;
    private static boolean confirmShown;
    private static String renameOriginal;
    private static int stateCounter;
    private static int scrollEnd;
    private static int animState;
    private static int animPos;
    private static int animPhase;
    private static int animStart;
    private static int lastStartTime;
    private static int animVelocity;
    private static boolean helpHintShown;
    private static SaveSlot[] saveSlots;
    private static boolean gameOver;
    private static int labelX;
    private static int labelY;
    private static int buttonX;
    private static int buttonY;
    private static int menuLevel;
    private static int lastAction;
    private static int lastState;
    private static boolean exitRequested;
    private static int menuPos;
    private static int[] menuOrder;
    private static int lastRecordedTime;
    private static int newGameCount;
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
    private static int bestScore;
    private static int lastScore;


    private static void updateCrc(byte[] dataRef, int n) {
        if (charWidths == null) {
            charWidths = new int[256];
            for (int j = 0; j < 256; ++j) {
                int k = j;
                for (int l = 0; l < 8; ++l) {
                    if ((k & 1) != 0) {
                        k = 0xEDB88320 ^ k >>> 1;
                        continue;
                    }
                    k >>>= 1;
                }
                GameScreen.charWidths[j] = k;
            }
        }
        for (int i = 0; i < n; ++i) {
            GameScreen.crc = charWidths[(crc ^ dataRef[i]) & 0xFF] ^ crc >>> 8;
        }
    }

    private static void putIntAt(int n, int n2) {
        GameScreen.readBuffer[n] = (byte)(n2 >> 24);
        GameScreen.readBuffer[n + 1] = (byte)(n2 >>> 16);
        GameScreen.readBuffer[n + 2] = (byte)(n2 >>> 8);
        GameScreen.readBuffer[n + 3] = (byte)n2;
    }

    private static void appendBytes(byte[] dataRef, int n) {
        for (int j = 0; j < n; ++j) {
            GameScreen.bufferA[GameScreen.frameTick++] = dataRef[j];
        }
    }

    private static void appendInt(int n) {
        GameScreen.bufferA[GameScreen.frameTick++] = (byte)(n >> 24);
        GameScreen.bufferA[GameScreen.frameTick++] = (byte)(n >>> 16);
        GameScreen.bufferA[GameScreen.frameTick++] = (byte)(n >>> 8);
        GameScreen.bufferA[GameScreen.frameTick++] = (byte)n;
    }

    // Appends a PNG chunk (length, type, payload from readBuffer, CRC).
    private static void writeChunk(byte[] dataRef, int n) {
        GameScreen.crc = -1;
        GameScreen.appendInt(n);
        GameScreen.appendBytes(dataRef, 4);
        GameScreen.appendBytes(GameScreen.readBuffer, n);
        GameScreen.updateCrc(dataRef, 4);
        GameScreen.updateCrc(GameScreen.readBuffer, n);
        GameScreen.appendInt(GameScreen.crc ^ 0xFFFFFFFF);
    }

    // Builds a PNG in bufferA from raw pixels starting at offset n, using uncompressed deflate blocks.
    private static int writePng(int n) {
        int cycle;
        GameScreen.frameTick = 0;
        byte[] dataRef = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        GameScreen.appendBytes(dataRef, 8);
        int n2 = GameScreen.loading ? GameScreen.cursorY2 : GameScreen.dataLength;
        int n3 = GameScreen.loading ? GameScreen.dataLength : GameScreen.cursorY2;
        int n4 = GameScreen.bitDepth;
        GameScreen.putIntAt(0, n2);
        GameScreen.putIntAt(4, n3);
        GameScreen.readBuffer[8] = 8;
        GameScreen.alphaEnabled = n4 == 255;
        if (GameScreen.alphaEnabled) {
            GameScreen.readBuffer[9] = 6;
        } else {
            GameScreen.readBuffer[9] = 3;
        }
        GameScreen.readBuffer[10] = 0;
        GameScreen.readBuffer[11] = 0;
        GameScreen.readBuffer[12] = 0;
        GameScreen.writeChunk(ihdrType, 13);
        if (n4 != 255) {
            // Expand RGB565 palette entries to 8 bits per channel
            for (int j = 1; j < glyphTable[n4].length; ++j) {
                int n5 = glyphTable[n4][j];
                int n6 = n5 >> 11 & 0x1F;
                GameScreen.readBuffer[j * 3] = (byte)((n6 << 3) + (n6 >> 2));
                int n7 = n5 >> 5 & 0x3F;
                GameScreen.readBuffer[j * 3 + 1] = (byte)((n7 << 2) + (n7 >> 4));
                int n8 = n5 & 0x1F;
                GameScreen.readBuffer[j * 3 + 2] = (byte)((n8 << 3) + (n8 >> 2));
            }
            GameScreen.writeChunk(PLTE_TAG, glyphTable[n4].length * 3 + 3);
            GameScreen.writeChunk(tRNSChunkId, 1);
        }
        GameScreen.rowStride = n - pixelOffset;
        GameScreen.readBuffer[0] = 120;
        GameScreen.readBuffer[1] = -38;
        GameScreen.writeChunk(pngDataChunk, 2);
        int n9 = 1;
        int n10 = 0;
        int n11 = cycle = (n2 + 1) * n3;
        int n12 = 0;
        do {
            int n13 = n11;
            if (n4 == 255 && n13 > 1015) {
                n13 = 1015;
            } else if (n13 > 4087) {
                n13 = 4087;
            }
            n11 -= n13;
            if (n4 == 255) {
                int n14 = 0;
                int n15 = 0;
                while (n15 < n13) {
                    int n16 = 0;
                    if (n12++ % (n2 + 1) != 0) {
                        int n17 = GameScreen.bufferA[n++];
                        int n18 = GameScreen.bufferA[n++];
                        int n19 = GameScreen.bufferA[n++];
                        n16 = GameScreen.bufferA[n++];
                        if (n16 < 0) {
                            n16 += 256;
                        }
                        if (n19 < 0) {
                            n19 += 256;
                        }
                        if (n18 < 0) {
                            n18 += 256;
                        }
                        if (n17 < 0) {
                            n17 += 256;
                        }
                        GameScreen.readBuffer[5 + n14++] = (byte)n19;
                        n9 += n19;
                        n10 += n9;
                        n9 %= 65521;
                        n10 %= 65521;
                        GameScreen.readBuffer[5 + n14++] = (byte)n18;
                        n9 += n18;
                        n10 += n9;
                        n9 %= 65521;
                        n10 %= 65521;
                        GameScreen.readBuffer[5 + n14++] = (byte)n17;
                        n9 += n17;
                        n10 += n9;
                        n9 %= 65521;
                        n10 %= 65521;
                    }
                    GameScreen.readBuffer[5 + n14++] = (byte)n16;
                    if (n16 < 0) {
                        n16 += 256;
                    }
                    n9 += n16;
                    n10 += n9;
                    n9 %= 65521;
                    n10 %= 65521;
                    ++n15;
                }
                n13 = n14;
            } else {
                for (int j = 0; j < n13; ++j) {
                    int n20 = 0;
                    if (n12++ % (n2 + 1) != 0) {
                        n20 = GameScreen.bufferA[n++];
                    }
                    GameScreen.readBuffer[5 + j] = (byte)n20;
                    if (n20 < 0) {
                        n20 += 256;
                    }
                    n9 += n20;
                    n10 += n9;
                    n9 %= 65521;
                    n10 %= 65521;
                }
            }
            if (n11 == 0) {
                GameScreen.readBuffer[0] = 1;
            } else {
                GameScreen.readBuffer[0] = 0;
            }
            GameScreen.readBuffer[1] = (byte)n13;
            GameScreen.readBuffer[2] = (byte)(n13 >>> 8);
            GameScreen.readBuffer[3] = (byte)('\uffff' - n13);
            GameScreen.readBuffer[4] = (byte)('\uffff' - n13 >>> 8);
            GameScreen.writeChunk(pngDataChunk, n13 + 5);
        } while (n11 > 0);
        // Adler-32 checksum of the zlib stream
        GameScreen.putIntAt(0, (n10 << 16) + n9);
        GameScreen.writeChunk(pngDataChunk, 4);
        GameScreen.writeChunk(pngEndChunk, 0);
        GameScreen.bufferLength = GameScreen.frameTick;
        return n;
    }

    private static Image createImage(byte[] dataRef, int n, int n2) {
        Image image;
        return image = Image.createImage(dataRef, 0, n2);
    }

    // Copies the saved pixels back into bufferA, flipped horizontally and/or vertically.
    private static void copyRotated(boolean bl, boolean bl2) {
        GameScreen.loading = false;
        int n = 1;
        int n2 = 0;
        int n3 = GameScreen.pixelOffset + GameScreen.rowStride;
        int n4 = GameScreen.rowStride;
        if (bl) {
            n = -1;
            n3 += (GameScreen.alphaEnabled ? GameScreen.dataLength - 1 << 2 : GameScreen.dataLength - 1);
            if (!bl2) {
                n2 = GameScreen.dataLength << 1;
            }
        }
        if (bl2) {
            n3 += (GameScreen.alphaEnabled ? GameScreen.dataLength * (GameScreen.cursorY2 - 1) << 2 : GameScreen.dataLength * (GameScreen.cursorY2 - 1));
            if (!bl) {
                n2 = -GameScreen.dataLength << 1;
            }
        }
        for (int j = 0; j < GameScreen.cursorY2; ++j) {
            for (int k = 0; k < GameScreen.dataLength; ++k) {
                GameScreen.bufferA[n3] = GameScreen.auxBlock[n4];
                if (GameScreen.alphaEnabled) {
                    GameScreen.bufferA[n3 + 1] = GameScreen.auxBlock[n4 + 1];
                    GameScreen.bufferA[n3 + 2] = GameScreen.auxBlock[n4 + 2];
                    GameScreen.bufferA[n3 + 3] = GameScreen.auxBlock[n4 + 3];
                    n3 += n << 2;
                    n4 += 4;
                    continue;
                }
                n3 += n;
                ++n4;
            }
            n3 += (GameScreen.alphaEnabled ? n2 << 2 : n2);
        }
    }

    // Copies the saved pixels back into bufferA transposed, so width and height swap.
    private static void copyMirrored(boolean bl, boolean bl2) {
        GameScreen.loading = true;
        int n = GameScreen.cursorY2;
        int n2 = -GameScreen.dataLength * GameScreen.cursorY2 + 1;
        int n3 = GameScreen.pixelOffset + GameScreen.rowStride;
        int n4 = GameScreen.rowStride;
        if (bl && bl2) {
            n = -GameScreen.cursorY2;
            n2 = GameScreen.cursorY2 * GameScreen.dataLength - 1;
            n3 += (GameScreen.alphaEnabled ? GameScreen.dataLength * GameScreen.cursorY2 - 1 << 2 : GameScreen.dataLength * GameScreen.cursorY2 - 1);
        } else if (bl) {
            n2 = -GameScreen.cursorY2 * GameScreen.dataLength - 1;
            n3 += (GameScreen.alphaEnabled ? GameScreen.cursorY2 - 1 << 2 : GameScreen.cursorY2 - 1);
        } else if (bl2) {
            n2 = GameScreen.cursorY2 * GameScreen.dataLength + 1;
            n = -GameScreen.cursorY2;
            n3 += (GameScreen.alphaEnabled ? GameScreen.cursorY2 * (GameScreen.dataLength - 1) << 2 : GameScreen.cursorY2 * (GameScreen.dataLength - 1));
        }
        for (int j = 0; j < GameScreen.cursorY2; ++j) {
            for (int k = 0; k < GameScreen.dataLength; ++k) {
                GameScreen.bufferA[n3] = GameScreen.auxBlock[n4];
                if (GameScreen.alphaEnabled) {
                    GameScreen.bufferA[n3 + 1] = GameScreen.auxBlock[n4 + 1];
                    GameScreen.bufferA[n3 + 2] = GameScreen.auxBlock[n4 + 2];
                    GameScreen.bufferA[n3 + 3] = GameScreen.auxBlock[n4 + 3];
                    n3 += n << 2;
                    n4 += 4;
                    continue;
                }
                n3 += n;
                ++n4;
            }
            n3 += (GameScreen.alphaEnabled ? n2 << 2 : n2);
        }
    }

    // Finds the image slot of a frame with the given transform; 15 marks the end of the variants.
    private static int findFrame(int n, int n2) {
        int n3 = indexTable[1421 + n];
        if (n2 != 0) {
            int n4;
            do {
                if ((n4 = frameFlags[n3]) == 15) {
                    return n3;
                }
                ++n3;
            } while (n4 != n2);
            return n3;
        }
        return n3;
    }

    private static int getFrameHeight(int n) {
        int n2 = GameScreen.findFrame(n, 0);
        return frameImages[n2].getHeight();
    }

    private static int getFrameWidth(int n) {
        int n2 = GameScreen.findFrame(n, 0);
        return frameImages[n2].getWidth();
    }

    private static void loadSheet(int n) {
        int n2 = indexTable[1397 + n];
        if (!GameScreen.paused) {
            try {
                GameScreen.openResource("p", 0L);
                int n3;
                if ((n3 = GameScreen.dataStream.readByte()) < 0) {
                    n3 += 256;
                }
                glyphTable = new short[n3][];
                for (int j = 0; j < n3; ++j) {
                    int n4;
                    if ((n4 = GameScreen.dataStream.readByte()) < 0) {
                        n4 += 256;
                    }
                    GameScreen.glyphTable[j] = new short[n4];
                    for (int k = 1; k < n4; ++k) {
                        GameScreen.glyphTable[j][k] = GameScreen.dataStream.readShort();
                    }
                }
                GameScreen.paused = true;
            }
            catch (Exception exception) {}
        }
        if (frameImages[n2] != null) {
            return;
        }
        try {
            GameScreen.openResource(new StringBuffer("g").append(n).toString(), 0L);
            while (n2 < indexTable[1397 + (n + 1)]) {
                GameScreen.tickAndRefresh(2, n2);
                n2 = GameScreen.loadFrame(n2);
            }
            GameScreen.closeResource();
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    // Reads one frame, builds its image and any transformed variants; returns the next free slot.
    private static int loadFrame(int n) {
        try {
            int n2;
            int n3;
            int n4;
            int n5;
            GameScreen.dataLength = GameScreen.dataStream.readUnsignedShort();
            GameScreen.cursorY2 = GameScreen.dataStream.readUnsignedShort();
            GameScreen.bitDepth = GameScreen.dataStream.readUnsignedByte();
            n2 = GameScreen.bitDepth == 255 ? GameScreen.dataLength << 2 : GameScreen.dataLength;
            n2 *= GameScreen.cursorY2;
            GameScreen.readResource(74223 - n2 - 1, n2, GameScreen.bufferA);
            GameScreen.loading = false;
            n5 = n2;
            n4 = 74223 - n2 - 1;
            GameScreen.pixelOffset = n4;
            for (n3 = 0; n3 < n5; ++n3) {
                GameScreen.auxBlock[n3] = GameScreen.bufferA[n3 + n4];
            }
            GameScreen.writePng(n4);
            GameScreen.frameImages[n] = GameScreen.createImage(GameScreen.bufferA, 0, GameScreen.bufferLength);
            if ((n3 = (n4 = GameScreen.dataStream.readByte()) & 0xF) > 0) {
                int n6;
                int[] nArray = new int[n3];
                for (n5 = 0; n5 < n3; ++n5) {
                    nArray[n5] = GameScreen.dataStream.readByte();
                }
                for (n5 = 0; n5 < n3; ++n5) {
                    n2 = nArray[n5];
                    for (n6 = 0; n6 < GameScreen.rowStride; ++n6) {
                        GameScreen.bufferA[n6 + GameScreen.pixelOffset] = GameScreen.auxBlock[n6];
                    }
                    switch (n2) {
                        case 1: {
                            GameScreen.copyMirrored(true, false);
                            break;
                        }
                        case 2: {
                            GameScreen.copyRotated(true, true);
                            break;
                        }
                        case 4: {
                            GameScreen.copyRotated(true, false);
                            break;
                        }
                        case 6: {
                            GameScreen.copyMirrored(false, false);
                            break;
                        }
                        case 7: {
                            GameScreen.copyMirrored(true, true);
                            break;
                        }
                        case 5: {
                            GameScreen.copyRotated(false, true);
                            break;
                        }
                        case 3: {
                            GameScreen.copyMirrored(false, true);
                        }
                    }
                    GameScreen.writePng(GameScreen.pixelOffset);
                    GameScreen.frameImages[n + 1] = GameScreen.createImage(GameScreen.bufferA, 0, GameScreen.bufferLength);
                    GameScreen.frameFlags[n] = nArray[n5];
                    ++n;
                }
                GameScreen.frameFlags[n] = 15;
            }
        }
        catch (Exception exception) {
        }
        return n + 1;
    }

    private static void drawFrame(int n, int n2, int n3, int n4, int n5) {
        int n6 = GameScreen.getFrameWidth(n);
        int n7 = GameScreen.getFrameHeight(n);
        if (n5 == 1 || n5 == 3 || n5 == 6 || n5 == 7) {
            int n8 = n6;
            n6 = n7;
            n7 = n8;
        }
        int n9 = n2 - GameScreen.alignOffsetX(n4, n6);
        int n10 = n3 - GameScreen.alignOffsetY(n4, n7);
        int n11 = GameScreen.findFrame(n, n5);
        GameScreen.graphics.drawImage(frameImages[n11], n9, n10, 0);
    }

    private static String mimeType(int n) {
        switch (n) {
            case 1: {
                return "audio/midi";
            }
            case 9: {
                return "audio/mpeg";
            }
            case 3: {
                return "audio/x-wav";
            }
            case 4: {
                return "audio/amr";
            }
            case 15: {
                return "audio/aac";
            }
            case 16: {
                return "audio/mp4";
            }
        }
        return null;
    }

    static {
        GameScreen.ihdrType = "IHDR".getBytes();
        GameScreen.PLTE_TAG = "PLTE".getBytes();
        GameScreen.tRNSChunkId = "tRNS".getBytes();
        GameScreen.pngEndChunk = "IEND".getBytes();
        GameScreen.pngDataChunk = "IDAT".getBytes();
        GameScreen.paused = false;
        GameScreen.readBuffer = new byte[4096];
        GameScreen.bufferA = new byte[74223];
        GameScreen.auxBlock = new byte[74223];
        GameScreen.frameImages = new Image[1256];
        GameScreen.frameFlags = new int[1256];
        GameScreen.scrollX = 0;
        GameScreen.scrollY = 0;
        GameScreen.frameDelay = 100;
        GameScreen.hasLoadedResources = false;
        GameScreen.largeFont = Font.getFont(64, 1, 8);
        GameScreen.defaultFont = Font.getFont(64, 1, 0);
        GameScreen.largeFont2 = Font.getFont(64, 1, 16);
        GameScreen.smallFont = Font.getFont(0, 0, 8);
        GameScreen.lastFontId = -1;
        GameScreen.currentScreen2 = -1;
        GameScreen.lastGraphics = null;
        GameScreen.lastSlots = new int[4];
        GameScreen.stringTable = new String[2595];
        GameScreen.inputCodes = new int[20];
        GameScreen.itemEnabled = new boolean[111];
        GameScreen.itemVisible = new boolean[20];
        GameScreen.keyCount = 0;
        GameScreen.menuActive = false;
        GameScreen.keyLock = new Object();
        GameScreen.menuState = new int[6];
        GameScreen.scrollHistory = new int[6];
        GameScreen.itemIndices = new int[9];
        GameScreen.lineItems = new short[2400];
        GameScreen.lineOffsets = new short[400];
        GameScreen.iconItems = new short[80];
        GameScreen.costTable = new short[400];
    }
}
