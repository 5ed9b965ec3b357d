import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intData;
    private static int mode;
    private static boolean initialized = false;
    private static byte[] workBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[74223];
    private static byte[] dataBufferCopy = new byte[74223];
    private static int dataOffset = 0;
    private static int dataLength = 0;
    private static byte[] resourceData;
    private static Player player;
    private static int volume = 100;
    private static Font fontMedium = Font.getFont(64, 1, 0);
    private static Font fontLarge = Font.getFont(64, 1, 16);
    private static int lastKey = -1;

    // ── Current clip rectangle ────────────────────────────────────────────────
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    // ── Timing ────────────────────────────────────────────────────────────────
    private static int currentTime;
    private static int frameDelta;

    private static int regionX;
    private static int regionY;
    private static int regionWidth;
    private static int regionHeight;
    private static int[] keyStates = new int[4];
    private static byte[] saveData;
    private static byte[] settingsData;
    private static byte loadStage;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[2595];
    private static int[] counters = new int[20];
    private static boolean[] flags = new boolean[111];
    private static boolean[] slotFlags = new boolean[20];
    private static Graphics graphics;
    private static boolean suspended = false;
    private static boolean dirty;

    // ── Record streams ────────────────────────────────────────────────────────
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;

    private static boolean gameSaved;
    private static boolean inputEnabled;
    private static int screenId;
    private static boolean eventOccurred;

    // ── Menu content bounds and items ─────────────────────────────────────────
    private static int contentLeft;
    private static int contentRight;
    private static int contentTop;
    private static int contentBottom;
    private static int itemCount;
    private static MenuItem[] items;
    private static int[] drawOrder;
    private static int focusedItem;
    private static boolean menuLocked;
    private static boolean horizontalScroll;
    private static boolean focusSoundEnabled;
    private static boolean editing;
    private static boolean itemsDrawn;

    // ── Menu scrolling and viewport ───────────────────────────────────────────
    private static int scrollX;
    private static int scrollY;
    private static int scrollStartX;
    private static int scrollStartY;
    private static int scrollStartTime;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int margin;
    private static int scrollDuration;

    // ── High scores ───────────────────────────────────────────────────────────
    private static int scoreTable;
    private static int[] scores;
    private static String[] scoreNames;

    // ── Text list scrolling ───────────────────────────────────────────────────
    private static int listPosition;
    private static int listStart;
    private static int animDuration;
    private static int animStartTime;
    private static int animDistance;
    private static int velocity;
    private static int velocityTime;
    private static int selectedLine;
    private static int savedLine;
    private static String listText;
    private static short[] lineOffsets = new short[400];
    private static int lineCount;
    private static int currentLine;

    // ── Save slots ────────────────────────────────────────────────────────────
    private static String editBuffer;
    private static int[] slotValues;
    private static String[] slotNames;
    private static int slotCount;
    private static int activeSlot;
    private static boolean nameEditing;
    private static String editedName;
    private static int nameColumnLeft;
    private static int nameColumnRight;
    private static SaveSlot[] slots;
    private static boolean unsavedChanges;

    private static void handleItemEvent(int index, int event, boolean flag) {
        if (!menuLocked && index >= 0) {
            if (!items[index].enabled && event != 7) {
                return;
            }
            eventOccurred = true;
            items[index].lastEvent = event;
            items[index].lastEventTime = currentTime;
            items[index].eventTimes[event - 1] = currentTime;
            switch (event) {
                case 1:
                    if ((items[index].flags & 1) != 0) {
                        int id = items[index].id;
                        int found = -1;
                        for (int n = 0; n < itemCount; n++) {
                            if (items[n].id == id) {
                                found = n;
                                break;
                            }
                        }
                        if (found >= -1 && !items[found].enabled) {
                            return;
                        }
                        if (id == 268435456) {
                            resetKeys();
                            changeScreen(13, 1);
                        } else if (id == 268435457) {
                            resetKeys();
                            changeScreen(14, 1);
                        } else if (id == 268435458) {
                            resetKeys();
                            changeScreen(12, 1);
                        }
                        switch (id) {
                            case 1000:
                                playSound(1, 128, 1);
                                resetKeys();
                                for (int n = 0; n < slotCount; n++) {
                                    slots[n].name = slotNames[n];
                                    slots[n].value = slotValues[n];
                                }
                                storeSlots();
                                saveGame("savegame");
                                saveData[5] = 0;
                                saveData[6] = 0;
                                saveSettings();
                                unsavedChanges = false;
                                gameSaved = true;
                                return;
                            case 1001:
                            case 1002:
                            case 1003:
                            case 1004:
                                {
                                    playSound(1, 128, 1);
                                    inputEnabled = false;
                                    editing = true;
                                    activeSlot = id - 1001;
                                    editedName = slotNames[activeSlot];
                                    nameEditing = true;
                                    String name = editText(texts[59], slotNames[activeSlot], 61, 8);
                                    playSound(1, 128, 1);
                                    if (name.length() > 0 && activeSlot >= 0) {
                                        if (name.length() > 0) {
                                            // capitalise the first letter, lower-case the rest
                                            name = new StringBuffer().append(name.substring(0, 1).toUpperCase())
                                                    .append(name.substring(1).toLowerCase()).toString();
                                        }
                                        slotNames[activeSlot] = name;
                                        setItemText(id, name);
                                    }
                                    nameEditing = false;
                                    refreshMenu();
                                    inputEnabled = true;
                                    editing = false;
                                    return;
                                }
                            case 2000:
                            case 2001:
                            case 2002:
                            case 2003:
                            case 2004:
                            case 2005:
                            case 2006:
                            case 2007:
                                {
                                    // two arrow items per slot: even id decreases, odd id increases
                                    activeSlot = (id - 2000) / 2;
                                    focusItemById(1001 + activeSlot);
                                    boolean increase = false;
                                    if (id % 2 != 0) {
                                        increase = true;
                                    }
                                    changeSlotValue(increase, activeSlot);
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                    return;
                case 4:
                    {
                        int id;
                        if ((id = items[index].id) >= 1000 && id <= 1004 && focusSoundEnabled) {
                            playSound(2, 128, 1);
                        }
                        break;
                    }
                case 5:
                case 9:
                case 10:
                    break;
                case 6:
                    return;
                default:
                    return;
            }
            return;
        }
    }

    private static void drawItems() {
        if (itemsDrawn) {
            return;
        }
        itemsDrawn = true;
        if (menuLocked) {
            return;
        }
        int savedX = clipX;
        int savedY = clipY;
        int savedWidth = clipWidth;
        int savedHeight = clipHeight;
        for (int n = 0; n < itemCount; n++) {
            int index = drawOrder[n];
            int id = items[index].id;
            int masked = index & 0xf0ffffff;
            int x = !items[masked].fixed ? itemX(masked) + currentScrollX() : itemX(masked);
            int y = itemY(index);
            if (items[index].visible) {
                if (!items[index].fixed) {
                    setClip(viewX, viewY, viewWidth, viewHeight);
                } else {
                    setClip(0, 0, 176, 220);
                }
                switch (items[index].type) {
                    case 0:
                        {
                            String text = items[index].text;
                            int focused = 0;
                            if (focusedItem == index) {
                                focused = 1;
                            }
                            int slot = id - 1001;
                            switch (id) {
                                case 1000:
                                    {
                                        saveClip();
                                        setClip(0, 0, 176, 220);
                                        if (slotCount > 1) {
                                            drawText(16389, texts[90], 88, 3, 17);
                                        } else {
                                            drawText(16389, texts[89], 88, 3, 17);
                                        }
                                        restoreClip();
                                        int width = textWidth(6, text) + 8;
                                        y += 4;
                                        if (focused != 0) {
                                            drawFocusFrame(88 - width / 2, y - 1, width, 21);
                                        } else {
                                            drawFrame(88 - width / 2, y - 1, width, 21);
                                        }
                                        activeSlot = -1;
                                        break;
                                    }
                                case 1001:
                                case 1002:
                                case 1003:
                                case 1004:
                                    {
                                        if (focused != 0) {
                                            activeSlot = slot;
                                        }
                                        y += 3;
                                        if (nameEditing && activeSlot == slot) {
                                            int maxWidth = textWidth(4, "mmmmmmmm_");
                                            int editWidth = textWidth(4, new StringBuffer().append(editBuffer).append('_').toString());
                                            int left = 65 >= 148 - maxWidth ? 65 : 148 - maxWidth;
                                            if (148 - editWidth < left) {
                                                left = 148 - editWidth;
                                            }
                                            graphics.setColor(0);
                                            graphics.fillRect(left - 2, y, 148 - left + 4, 15);
                                            drawText(4, editedName, 148, y, 24);
                                            continue;
                                        }
                                        int font;
                                        int width = textWidth(font = focused + 3, text);
                                        int left = 148 - width >= nameColumnLeft ? 148 - width : nameColumnLeft;
                                        clipRect(nameColumnLeft, 0, nameColumnRight - nameColumnLeft, 220);
                                        drawText(font, text, left, y, 20);
                                        continue;
                                    }
                                case 2000:
                                case 2002:
                                case 2004:
                                case 2006:
                                    if (!isSlotInactive((id - 2000) / 2)) {
                                        drawSprite(4, x + 9, y + 12, 20, 0);
                                    }
                                    continue;
                                case 2001:
                                case 2003:
                                case 2005:
                                case 2007:
                                    if (!isSlotInactive((id - 2000) / 2)) {
                                        drawSprite(3, x + 9, y + 12, 20, 0);
                                    }
                                    continue;
                                default:
                                    break;
                            }
                            drawText(focused + 6, text, 88, y, 17);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        setClip(savedX, savedY, savedWidth, savedHeight);
    }

    private static int currentScrollX() {
        return interpolate(scrollStartX, scrollX, currentTime - scrollStartTime, scrollDuration);
    }

    private static int currentScrollY() {
        return interpolate(scrollStartY, scrollY, currentTime - scrollStartTime, scrollDuration);
    }

    // Keeps the horizontal scroll offset within the content bounds.
    private static int clampScrollX(int offset) {
        if (!horizontalScroll) {
            return scrollX;
        }
        int contentWidth = contentRight - contentLeft + 2 * margin;
        boolean leftHidden = contentLeft - margin + offset > viewX;
        boolean rightHidden = contentRight + margin + offset < viewX + viewWidth;
        if (contentWidth < viewWidth) {
            if (leftHidden && !rightHidden) {
                offset = viewX + viewWidth - margin - contentRight - 1;
            }
            if (!leftHidden && rightHidden || !leftHidden) {
                offset = viewX + margin - contentLeft + 1;
            }
        } else {
            if (leftHidden && !rightHidden) {
                offset = viewX + margin - contentLeft;
            }
            if (!leftHidden && rightHidden) {
                offset = viewX + viewWidth - margin - contentRight;
            }
        }
        return offset;
    }

    // Keeps the vertical scroll offset within the content bounds.
    private static int clampScrollY(int offset) {
        int contentHeight = contentBottom - contentTop + 2 * margin;
        boolean topHidden = contentTop - margin + offset > viewY;
        boolean bottomHidden = contentBottom + margin + offset < viewY + viewHeight;
        if (contentHeight < viewHeight) {
            if (topHidden && !bottomHidden) {
                offset = viewY + viewHeight - margin - contentBottom - 1;
            }
            if (!topHidden && bottomHidden || !topHidden) {
                offset = viewY + margin - contentTop + 1;
            }
        } else {
            if (topHidden && !bottomHidden) {
                offset = viewY + margin - contentTop;
            }
            if (!topHidden && bottomHidden) {
                offset = viewY + viewHeight - margin - contentBottom;
            }
        }
        return offset;
    }

    private static void setViewport(int x, int y, int width, int height) {
        viewX = 0;
        viewY = y;
        viewWidth = 176;
        viewHeight = height;
    }

    private static boolean loadHighScores(int table) {
        if (scores == null) {
            scores = new int[50];
            scoreNames = new String[20];
        }
        scoreTable = table;
        byte[] data;
        if ((data = loadRecord(new StringBuffer("420").append(scoreTable).toString())) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                for (int n = 0; n < scores.length; n++) {
                    scores[n] = dataIn.readInt();
                }
                for (int n = 0; n < scoreNames.length; n++) {
                    scoreNames[n] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e) {}
            return true;
        }
        resetHighScores(table);
        return false;
    }

    private static boolean saveHighScores() {
        if (scoreTable < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int n = 0; n < scores.length; n++) {
                dataOut.writeInt(scores[n]);
            }
            for (int n = 0; n < scoreNames.length; n++) {
                dataOut.writeUTF(scoreNames[n]);
            }
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            return saveRecord(new StringBuffer("420").append(scoreTable).toString(), data);
        } catch (Exception e) {}
        return saved;
    }

    private static void resetHighScores(int table) {
        if (scores == null) {
            scores = new int[50];
            scoreNames = new String[20];
        }
        scoreTable = table;
        for (int n = 0; n < 10; n++) {
            scores[n + 10] = n + 1;
            int score;
            switch (table) {
                case 0:
                    score = 10000 - n * 1000;
                    break;
                case 1:
                    score = 20000 - n * 2000;
                    break;
                case 2:
                case 3:
                    score = 40000 - n * 4000;
                    break;
                default:
                    score = 0;
                    break;
            }
            scores[n] = score;
            scores[n + 20] = 0;
            scoreNames[n] = "---";
            scores[n + 40] = 0;
            scores[n + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[n + 10] = "";
        }
        saveHighScores();
    }

    private static String formatHighScores(int table) {
        if (scoreTable != table) {
            loadHighScores(table);
        }
        StringBuffer buffer = new StringBuffer();
        for (int n = 0; n < 10; n++) {
            buffer.append('\u0014');
            buffer.append(scores[n + 10]);
            buffer.append(' ');
            buffer.append(scoreNames[n]);
            buffer.append('\u0015');
            buffer.append(scores[n]);
        }
        return buffer.toString();
    }

    private static boolean isScrollAnimating() {
        boolean animating = false;
        if (animStartTime + animDuration > currentTime) {
            animating = true;
        }
        return animating;
    }

    private static void startScrollAnimation(int duration, int distance) {
        listStart = listPosition;
        animStartTime = currentTime;
        animDistance = distance;
        animDuration = duration;
        velocity = 0;
    }

    private static void addScrollVelocity(int amount) {
        velocity += amount;
        animDistance = 0;
    }

    private static void clampListPosition() {
        if (listPosition < 0) {
            listPosition = 0;
            return;
        }
        if (listPosition > lineOffsets[lineCount - 1] << 10) {
            listPosition = lineOffsets[lineCount - 1] << 10;
        }
    }

    private static void updateListScroll() {
        if (listText == null) {
            return;
        }
        if (animStartTime + animDuration > currentTime && animDuration != 0) {
            // eased animation towards the target distance
            int elapsed;
            int fromMiddle;
            int distance = (fromMiddle = (elapsed = currentTime - animStartTime) - (animDuration >> 1)) < 0 ? -fromMiddle : fromMiddle;
            int remaining;
            int eased = (remaining = (animDuration >> 1) - distance) * remaining / (animDuration >> 1);
            int progress = (animDuration >> 1) - eased;
            if (fromMiddle < 0) {
                progress = -progress;
            }
            int step = progress + (animDuration >> 1);
            listPosition = listStart + step * animDistance / animDuration;
            return;
        }
        if (velocity != 0) {
            velocityTime += frameDelta;
            while (velocityTime > 10) {
                listStart = listPosition += velocity;
                if ((velocity = velocity * 920 >> 10) > -10 && velocity < 10) {
                    velocity = 0;
                }
                clampListPosition();
                velocityTime -= 10;
            }
        } else {
            listPosition = listStart + animDistance;
        }
        clampListPosition();
        for (int n = 0; n < lineCount; n++) {
            if (lineOffsets[n] <= listPosition >> 10 && lineOffsets[n + 1] > listPosition >> 10) {
                currentLine = n;
                return;
            }
        }
    }

    private static void setSelectedLine(int line, boolean remember) {
        if (remember) {
            savedLine = line;
        }
        selectedLine = line;
    }
}
