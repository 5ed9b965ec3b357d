import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] crcTable;
    private static int crc;
    private static int bufferOffset;
    private static byte[] ihdrType = "IHDR".getBytes();
    private static byte[] PLTE_TAG = "PLTE".getBytes();
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static short[][] glyphTable;
    private static byte[] imageBuffer = new byte[74223];
    private static int rowStride;
    private static int pixelOffset;
    private static byte[] workBuffer = new byte[74223];
    private static int bitDepth;
    private static int chunkLength;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static byte[] saveData;
    private static int frameDelay = 100;
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font mediumFont = Font.getFont(64, 1, 0);
    private static int lastFontId = -1;
    private static int frameTick;
    private static byte[] loadBuffer;
    private static byte[] auxBlock;
    private static byte gameMode;
    private static DataInputStream dataStream;
    private static boolean headerShown;
    private static int pageStart;
    private static int cursorX;
    private static int rightGap;
    private static int bottomGap;
    private static int phase;
    private static int scrollPosition;
    private static int menuX;
    private static int maxX;
    private static int columnCount;
    private static int maxY;
    private static int itemCount;
    private static ListItem[] buttons;
    private static int[] drawOrder;
    private static boolean inUpdate;
    private static int focusIndex;
    private static boolean dragging;
    private static boolean keepInView;
    private static boolean flatMode;
    private static boolean hasSaveSlots;
    private static boolean changed;
    private static boolean editingName;
    private static boolean forceRefresh;
    private static int pendingIndex;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragDeltaX;
    private static int dragDeltaY;
    private static int dragStep;
    private static int boundsX;
    private static int boundsY;
    private static int boundsWidth;
    private static int viewHeight2;
    private static boolean animating;
    private static boolean hasDragTarget;
    private static int dragMargin;
    private static int dragDuration;

    private static int findNearestSprite(int dx, int dy, int x0, int y0, int w0, int h0,
                                         int x1, int y1, int w1, int h1,
                                         int index1, int index2) {
        boolean choose = false;
        if (dx > 0 && x1 + w1 <= x0 + w0) {
            return index2;
        }
        if (dx < 0 && x1 >= x0) {
            return index2;
        }
        if (dy > 0 && y1 + h1 <= y0 + h0) {
            return index2;
        }
        if (dy < 0 && y1 >= y0) {
            return index2;
        }
        if (!buttons[(index1 & 0xf0ffffff)].visible) {
            return index2;
        }
        if (index2 == -1) {
            return index1;
        }

        int fx = getAdjustedX(focusIndex);
        int fy = getAdjustedY(focusIndex);
        int fw = buttons[(focusIndex & 0xf0ffffff)].width;
        int fh = buttons[(focusIndex & 0xf0ffffff)].height;
        int x = getAdjustedX(index1);
        int y = getAdjustedY(index1);
        int nw = buttons[(index1 & 0xf0ffffff)].width;
        int nh = buttons[(index1 & 0xf0ffffff)].height;
        int mx = getAdjustedX(index2);
        int my = getAdjustedY(index2);
        int mw = buttons[(index2 & 0xf0ffffff)].width;
        int mh = buttons[(index2 & 0xf0ffffff)].height;

        if (flatMode) {
            fx = 0;
            x = 0;
            mx = 0;
            fw = 1;
            nw = 1;
            mw = 1;
        }

        if (dy == 0) {
            choose = compareDistance(fx, fw, x, nw, mx, mw, 0, fy, fh, y, nh, my, mh) == -1;
        } else if (dx == 0) {
            choose = compareDistance(fy, fh, y, nh, my, mh, 0, fx, fw, x, nw, mx, mw) == -1;
        }

        return choose ? index1 : index2;
    }

    private static int compareDistance(int a0, int a1, int b0, int a2, int b1, int a3, int b2,
                                       int c0, int c1, int d0, int d1, int e0, int e1) {
        int d1x = a0 + (a1 >> 1) - (b0 + (a2 >> 1));
        if (d1x < 0) d1x = -d1x;
        int lhsB = b1;
        int d2x = a0 + (a1 >> 1) - (lhsB + (a3 >> 1));
        if (d2x < 0) d2x = -d2x;
        int d1y = c0 + (c1 >> 1) - (d0 + (d1 >> 1));
        if (d1y < 0) d1y = -d1y;
        int d2y = c0 + (c1 >> 1) - (e0 + (e1 >> 1));
        if (d2y < 0) d2y = -d2y;
        int denom1 = d1x * d1x + d1y * d1y;
        int denom2 = d2x * d2x + d2y * d2y;
        int ratio1 = (d1x << 16) / denom1;
        int ratio2 = (d2x << 16) / denom2;
        if (ratio1 == ratio2) {
            return 0;
        }
        if (ratio1 > ratio2) {
            return -1;
        }
        return 1;
    }

private static void updateFocus(boolean force) {
    if (inUpdate) {
        return;
    }
    inUpdate = true;
    if (itemCount <= 0) {
        return;
    }
    if (pendingIndex != -1) {
        triggerItem(pendingIndex, 9, false);
        pendingIndex = -1;
    }
    if (focusIndex == -1) {
        int idx = findSpriteIndex(0);
        if (idx != -1) {
            showSprite(idx);
        }
    }
}

    private static void setSelection(int id) {
        if (id == -1 && !forceRefresh) {
            return;
        }
        if (focusIndex != id) {
            triggerItem(focusIndex, 5, false);
            focusIndex = id;
            triggerItem(id, 4, false);
        }
        if (id == -1) {
            return;
        }
        int target = id;
        for (int i = 0; i < itemCount; i++) {
            if (drawOrder[i] == target) {
                moveToFront(i);
                return;
            }
        }
    }

    private static void moveToFront(int index) {
        int temp = drawOrder[index];
        int last = index + 1;
        while (last < itemCount) {
            last++;
        }
        for (int i = index; i < last - 1; i++) {
            drawOrder[i] = drawOrder[i + 1];
        }
        drawOrder[last - 1] = temp;
    }

    private static void computeAnchor(ListItem item) {
        int anchorFlags = item.anchorFlags;
        int flags = item.flags;
        int dx = 0;
        int dy = 0;
        if ((flags & 0x10) == 0) {
            if ((anchorFlags & 0x8) != 0) dx = 2;
            if ((anchorFlags & 0x1) != 0) dx = 1;
            if ((flags & 0x8) != 0) dx = -dx;
        } else {
            if ((anchorFlags & 0x4) != 0) dx = 1;
            if ((anchorFlags & 0x8) != 0) dx = -1;
        }
        if ((flags & 0x20) == 0) {
            if ((anchorFlags & 0x20) != 0) dy = 2;
            if ((anchorFlags & 0x2) != 0) dy = 1;
            if ((flags & 0x2) != 0) dy = -dy;
        } else {
            if ((anchorFlags & 0x10) != 0) dy = 1;
            if ((anchorFlags & 0x20) != 0) dy = -1;
        }
        item.x = item.targetX - ((dx * item.width) >> 1);
        item.y = item.targetY - ((dy * item.height) >> 1);
    }

private static void handleKeyInput(int keys) {
    if (!dragging && itemCount > 0) {
        hasSaveSlots = true;
        hasSaveSlots = false;
        if (!headerShown) {
            return;
        }
        boolean hasFocus = (focusIndex != -1);
        hasSaveSlots = true;
        if (inUpdate && focusIndex == -1) {
            setSelection(0);
        }
        if (!inUpdate) {
            updateFocus(true);
            if (focusIndex == -1) {
                showSprite(0);
            }
        }
        boolean handled = false;
        if (hasFocus) {
            if (matchesKey(keys, 196616)) {
                dispatchEvent(focusIndex, 0, 0);
                handled = true;
            }

            if (!handled) {
                int dx = 0;
                int dy = 0;
                if (matchesKey(keys, 131076) && keepInView) dx--;
                if (matchesKey(keys, 131078) && keepInView) dx++;
                if (matchesKey(keys, 131072)) dy--;
                if (matchesKey(keys, 131074)) dy++;
                if (dx != 0 || dy != 0) {
                    int best = -1;
                    int fx = 0;
                    int fy = 0;
                    int fw = 1;
                    int fh = 1;
                    if (focusIndex != -1) {
                        fx = getAdjustedX(focusIndex);
                        fy = getAdjustedY(focusIndex);
                        fw = buttons[focusIndex].width;
                        fh = buttons[focusIndex].height;
                    }
                    cursorX = 0;
                    rightGap = 0;
                    bottomGap = 0;
                    phase = 0;
                    // Measure how far fixed items lie outside the view on each side
                    for (int i = 0; i < itemCount; i++) {
                        if (buttons[i].fixed && buttons[i].visible) {
                            int x = computeX(i);
                            int y = computeY(i);
                            int w = buttons[i].width;
                            if (y + buttons[i].height > columnCount && y < maxY) {
                                if (x < boundsX && x > menuX) {
                                    int gap = x - menuX;
                                    if (gap > cursorX) cursorX = gap;
                                } else if (x > boundsX + boundsWidth && x < maxX) {
                                    int gap = maxX - x;
                                    if (gap > rightGap) rightGap = gap;
                                }
                            }
                            if (x + w > menuX && x < maxX) {
                                if (y < boundsY && y > columnCount) {
                                    int gap = y - columnCount;
                                    if (gap > phase) phase = gap;
                                } else if (y > boundsY + viewHeight2 && y < maxY) {
                                    int gap = maxY - y;
                                    if (gap > bottomGap) bottomGap = gap;
                                }
                            }
                        }
                    }
                    for (int i = 0; i < itemCount; i++) {
                        if (i == focusIndex) {
                            continue;
                        }
                        if (!buttons[i].movable) {
                            continue;
                        }
                        int x = getAdjustedX(i);
                        int y = getAdjustedY(i);
                        int w = buttons[i].width;
                        int h = buttons[i].height;
                        if (flatMode) {
                            best = findNearestSprite(0, dy, 0, fy, 1, fh, 0, y, 1, h, i, best);
                        } else {
                            best = findNearestSprite(dx, dy, fx, fy, fw, fh, x, y, w, h, i, best);
                        }
                    }
                    if (best != -1) {
                        setSelection(best & 0xf0ffffff);
                    }
                }
            }
        }
        hasSaveSlots = false;
        return;
    }
}

    private static void showSprite(int id) {
        if (buttons[id].visible) {
            setSelection(id);
        }
    }

    private static void dispatchEvent(int index, int event, int state) {
        if (index == -1) {
            return;
        }
        switch (state) {
            case 2:
                dispatchEvent(index, event, 0);
                dispatchEvent(index, event, 1);
                return;
        }
        if (event != 0) {
            return;
        }
        if (state == 0) {
            triggerItem(index, 1, true);
        }
    }

    private static int computeX(int id) {
        int span = maxX - menuX;
        int offset = 0;
        // Offset bits in the id shift the item four spans left or right
        if ((id & 0x4000000) != 0) {
            offset = -span << 2;
        }
        if ((id & 0x8000000) != 0) {
            offset = span << 2;
        }
        int index = id & 0xf0ffffff;
        int width = buttons[index].width;
        if ((buttons[index].flags & 0x4) != 0) {
            return buttons[index].x + offset;
        }
        if ((buttons[index].flags & 0x10) != 0) {
            return 88 + buttons[index].x - (width >> 1) + offset;
        }
        return 176 - buttons[index].x + offset;
    }

    private static int getAdjustedX(int id) {
        int base = computeX(id);
        if (!buttons[id & 0xf0ffffff].fixed) {
            return base;
        }
        if (base < boundsX + (boundsWidth >> 1)) {
            return base - cursorX;
        }
        return base + rightGap;
    }

    private static int computeY(int id) {
        int span = maxY - columnCount;
        int offset = 0;
        // Offset bits in the id shift the item four spans up or down
        if ((id & 0x1000000) != 0) {
            offset = -span << 2;
        }
        if ((id & 0x2000000) != 0) {
            offset = span << 2;
        }
        int index = id & 0xf0ffffff;
        int height = buttons[index].height;
        if ((buttons[index].flags & 0x1) != 0) {
            return buttons[index].y + offset;
        }
        if ((buttons[index].flags & 0x20) != 0) {
            return 110 + buttons[index].y - (height >> 1) + offset;
        }
        return 220 - buttons[index].y + offset;
    }

    private static int getAdjustedY(int id) {
        int base = computeY(id);
        if (!buttons[id & 0xf0ffffff].fixed) {
            return base;
        }
        if (base < boundsY + (viewHeight2 >> 1)) {
            return base - phase;
        }
        return base + bottomGap;
    }

    private static int getRenderY(int id) {
        int index = id & 0xf0ffffff;
        if (buttons[index].fixed) {
            return computeY(index);
        }
        return computeY(index) + menuCenterY();
    }

    private static int findSpriteIndex(int id) {
        for (int i = 0; i < itemCount; i++) {
            if (buttons[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void addSprite(int id, String label, int type, int options, int x, int y,
                                  int width, int height) {
        int anchorHint = 20;
        int layer = 5;
        String desc = label;
        int spriteId = id;
        ListItem item = new ListItem();
        item.kind = 0;
        item.id = spriteId;
        item.x = x;
        item.y = y;
        item.width = width;
        item.height = height;
        item.label = desc;
        item.layer = 1;
        item.flags = layer;
        item.extra = null;
        item.locked = false;
        item.hidden = false;
        boolean fixed = false;
        item.targetX = item.x;
        item.targetY = item.y;
        item.anchorFlags = anchorHint;
        computeAnchor(item);

        buttons[itemCount] = new ListItem();
        buttons[itemCount].history = new int[12];
        for (int i = 0; i < 12; i++) {
            buttons[itemCount].history[i] = Integer.MIN_VALUE;
        }

        ListItem dst = buttons[itemCount];
        ListItem src = item;
        dst.kind = src.kind;
        dst.id = src.id;
        dst.index = src.index;
        dst.flags = src.flags;
        dst.anchorFlags = src.anchorFlags;
        dst.x = src.x;
        dst.y = src.y;
        dst.width = src.width;
        dst.height = src.height;
        dst.label = src.label;
        dst.layer = src.layer;
        dst.locked = src.locked;
        dst.hidden = src.hidden;
        if (src.extra != null) {
            dst.extra = new int[src.extra.length];
            for (int i = 0; i < src.extra.length; i++) {
                dst.extra[i] = src.extra[i];
            }
        } else {
            dst.extra = null;
        }

        buttons[itemCount].index = itemCount;
        buttons[itemCount].group = -1;
        buttons[itemCount].movable = true;
        buttons[itemCount].visible = true;
        buttons[itemCount].dirty = true;
        buttons[itemCount].order = 0;

        for (int i = itemCount - 1; i >= 0; i--) {
            drawOrder[i + 1] = drawOrder[i];
        }
        drawOrder[0] = itemCount;
        buttons[itemCount].fixed = fixed;
        if (!fixed) {
            int left = computeX(itemCount);
            int top = computeY(itemCount);
            int right = left + item.width;
            int bottom = top + item.height;
            if (left < menuX) menuX = left;
            if (top < columnCount) columnCount = top;
            if (right > maxX) maxX = right;
            if (bottom > maxY) maxY = bottom;
        }
        itemCount++;
        int newIndex = itemCount - 1;
        triggerItem(newIndex, 6, false);
        moveToFront(0);
    }

    private static void reset() {
        for (int i = 0; i < itemCount; i++) {
            ListItem item = buttons[i];
            if (item.extra != null) {
                item.extra = null;
            }
            item.label = null;
            item.history = null;
            buttons[i] = null;
        }
        itemCount = 0;
        focusIndex = -1;
        changed = false;
        forceRefresh = true;
        if (dragging) {
            for (int i = 0; i < itemCount; i++) {
                triggerItem(i, 6, false);
            }
        }
        dragging = false;
        headerShown = false;
        pageStart = 0;
        setFlatMode(false);
        dragMargin = 0;
        dragDuration = 400;
        hasDragTarget = false;
        setViewBounds(0, 0, 176, 220);
        dragStep = 0;
        dragDeltaY = 0;
        dragDeltaX = 0;
        dragStartY = 0;
        dragStartX = 0;
        animating = false;
        editingName = false;
        scrollPosition = 0;
        hasSaveSlots = false;
        keepInView = true;
        menuX = Integer.MAX_VALUE;
        columnCount = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
    }

    private static void setFlatMode(boolean enabled) {
        keepInView = !enabled;
        flatMode = enabled;
    }

    private static void setSpriteName(int id, String name) {
        int index = findSpriteIndex(id);
        if (index != -1) {
            buttons[index].label = name;
        }
    }

    private static void placeSprite(int id, int x, int y, int width, int height) {
        int index = findSpriteIndex(id);
        if (index == -1) {
            return;
        }
        buttons[index].targetX = x;
        buttons[index].targetY = y;
        buttons[index].width = 27;
        buttons[index].height = 36;
        computeAnchor(buttons[index]);
        menuX = Integer.MAX_VALUE;
        columnCount = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        for (int i = 0; i < itemCount; i++) {
            ListItem item = buttons[i];
            int left = computeX(i);
            int top = computeY(i);
            int right = left + item.width;
            int bottom = top + item.height;
            if (left < menuX) menuX = left;
            if (top < columnCount) columnCount = top;
            if (right > maxX) maxX = right;
            if (bottom > maxY) maxY = bottom;
        }
    }

    private static void selectById(int id) {
        if (id == -1) setSelection(-1);
        int index = findSpriteIndex(id);
        if (index != -1) setSelection(index);
    }

    private static void setSpriteVisible(int id, boolean visible) {
        int index = findSpriteIndex(id);
        if (index != -1) {
            buttons[index].visible = visible;
        }
    }

    private static int interpolate(int a, int b, int t, int duration) {
        if (t < 0) return a;
        if (t > duration) return b;
        int tHalf = t * (-(t << 8) / duration + 512);
        int eased = (a * (duration - (tHalf >> 8)) + b * (tHalf >> 8)) / duration;
        if (eased < (a < b ? a : b)) eased = (a < b ? a : b);
        if (eased > (a > b ? a : b)) eased = (a > b ? a : b);
        return eased;
    }
}
