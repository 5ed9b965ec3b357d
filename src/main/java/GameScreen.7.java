import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

  private static final int CLR_RED = 0x00ff0000;

  private static int[] charWidths;
  private static int frameTick;
  private static int bufferLength;
  private static byte[] pngDataChunk = "IDAT".getBytes();
  private static byte[] readBuffer = new byte[4096];
  private static byte[] auxBlock = new byte[74223];
  private static int scrollY = 0;
  private static int frameDelay = 100;
  private static Font smallFont = Font.getFont(0, 0, 8);
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private static int elapsedTime;
  private static int[] lastSlots = new int[4];

  private static boolean hasRandomSeed;
  private static boolean keyed;
  private static Graphics graphics;
  private static boolean gameRunning;
  private static boolean inMenu;  
  private static boolean inGame;
  public static boolean hidden;
  private static boolean dirty;
  
  public static Thread gameThread;

  private static GameScreen instance;

  private static boolean drawing;
  private static int afStep;
  private static int animTick;
  
  private static String currentText;
  
  private static short[] lineItems = new short[2400];
  private static short[] lineOffsets = new short[400];
  private static short[] iconItems = new short[80];
  private static short[] costTable = new short[400];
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
  private static byte[] iconStripA;
  private static byte[] iconStripB;
  private static boolean dialogClosed;

  private static int animTimer;
  private static int[] medalIndices;
  private static int topRank;
  private static int difficulty;
  
  private static players[] players;

  private static void layoutText(int x, int fontId, String text, int width, int height, boolean storeBounds, boolean centered) {
    currentLine = 0;
    lineOffsetCount = 0;
    animTick = 0;
    startScroll(0, 0);
    int lastTick = (int)System.currentTimeMillis();
    laidOut = false;
    if (storeBounds) {
      messageX = x;
      messageY = fontId;
      messageWidth = width;
      messageHeight = height;
      messageText = text;
      messageCentered = centered;
    }

    style = x;
    currentText = null;
    currentText = text;
    viewHeight = height;
    itemCount2 = 0;
    pageCount = 0;
    maxLineWidth = 0;
    int itemCount = 0;

    int pos = 0;
    int baseX = 0;
    int lineY = 0;
    int lineHeight = fontHeight(fontId);
    int spaceWidth = measureText(fontId, " ");
    int tagPad = 0;

    int alignMode = centered ? 2 : 0;
    lineOffsets[0] = 0;
    int lineCount = 1;
    int curX = 0;
    int rightLimit = width;
    int iconTotal = 0;
    int indentLeft = 0;
    int rightEdge = width;
    int lastBreak = -1;
    int iconEnd = 0;
    int iconMark = 0;
    int newlineMark = 0;
    int step = width / 8;
    if (step == 0) {
      step = 1;
    }

    int indent = 0;
    int textStart = 0;
    int lineFlag = 0;
    int itemOffset = 0;
    int lineStartX = 0;
    int lineEndX = 0;
    int nextAlign = alignMode;
    int length = text.length();

    highlightCount = 0;
    int pending = 0;
    short rotateA = 0;
    short rotateB = 0;

    while (pos < length) {
      if ((!inMenu || !inGame && inMenu) && (int)(System.currentTimeMillis() - lastTick) > 250) {
        requestRefresh();
        lastTick = (int)System.currentTimeMillis();
      }

      char charAt = text.charAt(pos);
      pos++;
      int breakHere = 0;
      int newlineHere = 0;
      switch (charAt) {
      case 9:
        // tab: advance to the next tab stop
        if (alignMode == 1) {
          rightLimit = width + (rightLimit - width - step) / step * step;
          break;
        }
        curX = (curX + step) / step * step;
        break;
      case 10:
        newlineMark = 0;

        if (lineY < lastBreak - tagPad) {
          lineY = lastBreak - tagPad;
        }

        lastBreak = -1;
        breakHere = 1;
        newlineHere = 1;
        break;
      case 19:
      case 25:
      case 27:
      case 28: {
        // tagged control code followed by a decimal value and ':'
        int tagBegin = pos - 1;
        int tagValue = 0;
        for (; text.charAt(pos) != ':'; pos++) {
          tagValue = tagValue * 10 + (text.charAt(pos) - 48);
        }

        pos++;

        if (charAt != 25 && charAt != 28) {
          if (charAt == 27) {
            // colour change
            lineItems[itemCount++] = (short)-(tagValue + 1 + 16383);
            break;
          }

          // font change
          lineItems[itemCount++] = (short)-(tagValue + 1);
          spaceWidth = measureText(fontId = levelSlot(tagValue), " ");
          lineHeight = fontHeight(fontId);
          if (curX == lineStartX) {
            tagPad = lineHeight;
          }
          break;
        }

        // image: width in the high half, height in the low half
        int packed;
        int itemWidth = (packed = getDifficultyLimit(tagValue)) >> 16 & 0xffff;
        int itemHeight = packed & 0xffff;
        if (charAt == 25) {
          baseX = curX;
          if ((curX += itemWidth) > rightLimit && width - newlineMark >= itemWidth) {
            pos = tagBegin;
            breakHere = 1;
            break;
          }

          iconItems[iconTotal++] = (short)tagValue;
          iconItems[iconTotal++] = (short)baseX;
          iconItems[iconTotal++] = (short)lineY;
          iconItems[iconTotal++] = (short)itemHeight;
          if (tagPad < itemHeight) {
            tagPad = itemHeight;
          }

          lineEndX = curX;
          if (pos == length) {
            breakHere = 1;
          }
          break;
        }

        if (curX == 0) {
          switch (alignMode) {
          case 0:
            baseX = 0;
            indentLeft = itemWidth;
            curX = itemWidth;
            break;
          case 1: {
            int rightX = width - itemWidth;
            baseX = rightX;
            rightEdge = rightX;
            rightLimit = rightX;
            break;
          }
          case 2:
            baseX = (width - itemWidth) / 2;
            tagPad = itemHeight;
            breakHere = 1;
            newlineHere = 1;
            for (int pieceY = lineHeight; pieceY < itemHeight; pieceY += lineHeight) {
              lineOffsets[lineCount] = (short)(lineY + pieceY);
              lineCount++;
            }
            break;
          default:
            break;
          }

          lineStartX = curX;
          lastBreak = lineY + itemHeight + 2;

          iconItems[iconTotal++] = (short)tagValue;
          iconItems[iconTotal++] = (short)baseX;
          iconItems[iconTotal++] = (short)lineY;
          iconItems[iconTotal++] = (short)itemHeight;
          iconEnd = iconTotal;
          iconMark = iconTotal;
          break;
        }

        newlineMark = 0;
        breakHere = 1;
        newlineHere = 1;
        pos = tagBegin;
        break;
      }
      case 20:
      case 21:
      case 22:
        // alignment change
        lineFlag = 1;
        nextAlign = charAt - 20;
        if (centered && alignMode == 1 && nextAlign == 0 && curX > lineStartX) {
          breakHere = 1;
        }

        if (alignMode == 2 && nextAlign != 2 && curX > lineStartX) {
          breakHere = 1;
        }
        break;
      case 24:
        // start or end of a highlighted range
        if (pending != 0) {
          costTable[highlightCount++] = (short)rotateA;
          costTable[highlightCount++] = (short)rotateB;
          costTable[highlightCount++] = (short)(lineY - rotateB + tagPad + 2);
          pending = 0;
          break;
        }
        rotateA = (short)(lineCount - 1);
        rotateB = (short)lineY;
        pending = 1;
        break;
      case 26:
        newlineMark = curX;
        break;
      case 32:
        if (curX > lineStartX) {
          curX += spaceWidth;
        }

        while (pos < length && text.charAt(pos) == ' ') {
          pos++;
        }
        break;
      default: {
        pos--;
        int wordBegin = pos;
        int lastFit = -1;
        int roomLeft = rightLimit - curX;
        int hyphen = 0;
        int maxWidth = rightEdge - indentLeft - newlineMark;

        for (; pos <= length; pos++) {
          int ch = pos == length ? -1 : (int)text.charAt(pos);
          if (ch == 32 || ch == 10 || ch == 9 || ch >= 19 && ch <= 28 || ch == -1) {
            int wordWidth = measureText(fontId, text.substring(wordBegin, pos));
            if (wordWidth > roomLeft) {
              if (lastFit >= 0) {
                pos = lastFit;
                if (ch == 32 && wordWidth - indent < maxWidth) {
                  hyphen = 1;
                }
                break;
              }

              if (roomLeft < maxWidth && wordWidth < maxWidth) {
                pos = wordBegin;
                breakHere = 1;
                break;
              }

              // word is wider than the line: split it
              pos = wordBegin + 1;
              int fitW;
              int fitLen = fitW = measureText(fontId, text.substring(wordBegin, pos));
              for (; fitW < roomLeft; fitW = measureText(fontId, text.substring(wordBegin, pos))) {
                pos++;
                fitLen = fitW;
              }

              indent = fitLen;
              if (wordBegin == --pos) {
                if (fitW < maxWidth) {
                  breakHere = 1;
                  break;
                }

                pos++;
                indent = measureText(fontId, text.substring(wordBegin, pos));
              }
              break;
            }

            lastFit = pos;
            indent = wordWidth;
            if (ch != 32) {
              while (text.charAt(pos - 1) == ' ') {
                pos--;
              }

              int trimmed = 0;
              if (pos > wordBegin) {
                trimmed = measureText(fontId, text.substring(wordBegin, pos));
              }
              indent = trimmed;
              break;
            }
          }
        }

        if (breakHere == 0) {
          baseX = curX;
          curX += indent;
          lineEndX = curX;

          lineItems[itemCount++] = (short)wordBegin;
          lineItems[itemCount++] = (short)(pos - wordBegin);
          lineItems[itemCount++] = (short)baseX;
          lineItems[itemCount++] = (short)lineY;
          lineItems[itemCount++] = (short)indent;
          lineItems[itemCount++] = (short)lineHeight;

          if (hyphen != 0) {
            breakHere = 1;
          }

          if (tagPad < lineHeight) {
            tagPad = lineHeight;
          }
        }
        break;
      }
      }

      if (pos == length) {
        breakHere = 1;
      }

      if (lineFlag != 0 || breakHere != 0) {
        if (maxLineWidth < curX) {
          maxLineWidth = curX;
        }

        if (alignMode != 0) {
          int shift = rightLimit - lineEndX;
          if (alignMode == 2) {
            shift = (shift + 1) / 2;
          }

          while (itemOffset < itemCount) {
            if (lineItems[itemOffset] >= 0) {
              lineItems[itemOffset + 2] = (short)(shift + lineItems[itemOffset + 2]);
              itemOffset += 6;
            } else {
              itemOffset++;
            }
          }

          while (iconMark < iconTotal) {
            iconItems[iconMark + 1] = (short)(shift + iconItems[iconMark + 1]);
            iconMark += 4;
          }

          if (alignMode == 1) {
            maxLineWidth = rightLimit;
            curX = lineStartX;
            rightLimit = lineStartX + shift;
          } else if (nextAlign == 1) {
            curX = lineEndX;
          } else {
            curX = lineStartX;
            rightLimit -= lineEndX;
          }
        } else {
          itemOffset = itemCount;
          iconMark = iconTotal;
        }

        lineStartX = curX;
        lineFlag = 0;
        alignMode = nextAlign;
      }

      if (breakHere != 0) {
        // centre every item vertically within the finished line
        while (textStart < itemCount) {
          if (lineItems[textStart] >= 0) {
            lineItems[textStart + 3] = (short)((tagPad - lineItems[textStart + 5]) / 2 + 
                lineItems[textStart + 3]);
            textStart += 6;
          } else {
            textStart++;
          }
        }

        while (iconEnd < iconTotal) {
          iconItems[iconEnd + 2] = (short)((tagPad - iconItems[iconEnd + 3]) / 2 + 
              iconItems[iconEnd + 2]);
          iconEnd += 4;
        }

        lineY += tagPad;
        tagPad = lineHeight;
        if (lineY > lastBreak) {
          curX = newlineMark;
          rightLimit = width;
          indentLeft = 0;
          rightEdge = width;
        } else {
          curX = newlineMark > indentLeft ? newlineMark : indentLeft;
          rightLimit = rightEdge;
        }

        lineStartX = curX;
        lineEndX = curX;
        lineOffsets[lineCount] = (short)lineY;
        lineCount++;
      }
    }

    while (lineY <= lastBreak) {
      lineY += lineHeight;
      lineOffsets[lineCount] = (short)lineY;
      lineCount++;
    }

    contentHeight = lineY;
    itemCount2 = itemCount;
    iconCount = iconTotal;
    lineOffsetCount = lineCount;

    while (lineCount > 1) {
      lineCount--;
      if (lineOffsets[lineOffsetCount - 1] - lineOffsets[lineCount - 1] > height) {
        lineCount++;
        break;
      }
    }

    pageCount = lineCount;
    laidOut = true;
    hasRandomSeed = false;
  }

  private static void paintContent(int fontId, int baseX, int baseY, int scrollOffset) {
    if (!laidOut) {
      return;
    }

    int color = graphics.getColor();
    int origFont = fontId;
    int index = 0;
    int savedX = clipX;
    int savedY = clipY;
    int savedW = clipWidth;
    int savedH = clipHeight;
    int clipRight = savedX + savedW;
    int clipBottom = savedY + savedH;
    int topY;
    int bottomY = (topY = baseY - 1) + dialogH - (cursorCol - dialogY << 1) + 2;
    int clipLeft = savedX < 0 ? 0 : savedX;

    int clipTop = topY > savedY ? topY : savedY;
    setClipRect(clipLeft, clipTop, (176 < clipRight ? 176 : clipRight) - clipLeft, (bottomY < clipBottom ? bottomY : clipBottom) - clipTop);

    while (index < itemCount2) {
      if (lineItems[index] >= 0) {
        int itemY;
        if ((itemY = lineItems[index + 3] - scrollOffset) > -lineItems[index + 5] && itemY <= viewHeight) {
          int rowY = itemY + baseY;
          int rowX = baseX + lineItems[index + 2];
          short start = lineItems[index];
          drawText(fontId, currentText.substring(start, start + lineItems[index + 1]), rowX, rowY, 20);
        } else if (itemY >= 0) {
          break;
        }

        index += 6;
        continue;
      }

      // negative entries are font or colour changes
      int code;
      if ((code = -lineItems[index] - 1) < 16383) {
        fontId = code == 0 ? origFont : levelSlot(code);
      } else {
        code -= 16383;
        Graphics fg = graphics;
        int fgColor;
        if (code == 0) {
          fgColor = color;
        } else {
          int slot = code;
          fgColor = code == 6 ? 11184640 : (slot == 8 ? 11184640 : (animTimer == slot - 1 || slot == 20 ? CLR_RED : 16777215));
        }

        fg.setColor(fgColor);
      }
      index++;
    }

    for (int itemIndex = 0; itemIndex < iconCount; itemIndex += 4) {
      int iy;
      if ((iy = iconItems[itemIndex + 2] - scrollOffset) < -iconItems[itemIndex + 3] || iy >= viewHeight) {
        if (iy < 0) {
          continue;
        }

        break;
      }

      int xPos = baseX + iconItems[itemIndex + 1];
      short kindA = iconItems[itemIndex];
      int yPos = iy + baseY;
      int xCopy = xPos;
      short kindB = kindA;
      if (kindA >= 1 && kindB <= 4) {
        if (animTimer == kindB - 1) {
          drawFrame(4, xCopy, yPos, 20, 0);
        }
      } else if (kindB >= 3000 && kindB < 9000) {
        yPos += 25;
        drawFrame(105, xCopy, yPos, 3, 0);

        int iconId;
        if (kindB - 3000 == 10) {
          iconId = 104;
        } else {
          int slot;
          switch (slot = kindB - 3000) {
          case 0:
            iconId = 94;
            break;
          case 1:
            iconId = 95;
            break;
          case 2:
            iconId = 96;
            break;
          case 3:
            iconId = 97;
            break;
          case 4:
            iconId = 98;
            break;
          case 5:
            iconId = 99;
            break;
          case 6:
            iconId = 100;
            break;
          case 7:
            iconId = 101;
            break;
          case 8:
            iconId = 102;
            break;
          case 9:
            iconId = 103;
            break;
          default:
            iconId = 94;
          }
        }

        drawFrame(iconId, xCopy, yPos, 3, 0);
      } else if (kindB >= 9000) {
        // ranking row
        int offsetX = 0;
        int playerSlot = kindB - 9000;
        int playerIdx = medalIndices[playerSlot];
        yPos += 13;

        int frameId;
        drawFrame(frameId = (playerSlot >= topRank ? 35 : 49) + players[playerIdx].portrait, 0, yPos - 13, 20, 0);

        for (offsetX += 41, setClipRegion(41, yPos, 119, 22);
            offsetX < 160; 
            offsetX += 15) {
          drawFrame(108, offsetX, yPos, 20, 0);
        }

        restoreClip();
        drawFrame(107, 160, yPos, 20, 0);
        yPos += 3;
        int nameWidth = measureText(3, players[playerSlot].score);
        int prefixOffset = 0;
        if (playerSlot > topRank) {
          prefixOffset = 1;
        }

        drawText(prefixOffset + 3, new StringBuffer().append(players[playerSlot].score).toString(), 160 - nameWidth, yPos, 20);
        setClipRegion(0, 0, 160 - nameWidth, 220);
        if (difficulty == 3) {
          drawText(3, players[playerIdx].name, 41, yPos, 20);
        } else {
          drawText(3, new StringBuffer().append(playerSlot + 1).append(". ").append(players[playerIdx].name).toString(), 41, yPos, 20);
        }

        restoreClip();
      }
    }

    setClipRect(savedX, savedY, savedW, savedH);
    graphics.setColor(color);
  }

  private static void setTextArea(int info, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean storeBounds) {
    layoutText(-1, info, text, width - (padX << 1) - 2, height - (padY << 1), storeBounds, true);
    if ((linesPerPage = (height - (padY << 1)) / fontHeight(info)) < 1) {
      linesPerPage = 1;
    }

    lastPage = 1;
    for (int line = 1; line < lineOffsetCount; line++) {
      if (lineOffsets[line] - lineOffsets[currentLine] >= viewHeight) {
        currentLine = line - 1;
        lastPage++;
      }
    }

    maxLine = pageCount - 1;
    dialogX = x + padX;
    dialogY = y + padY;
    dialogW = width - (padX << 1);
    dialogH = height - (padY << 1);
    cursorRow = dialogX;
    cursorCol = dialogY;

    int contentH;
    if ((contentH = contentHeight) < dialogH) {
      cursorCol += dialogH - contentH >> 1;
    }

    // bits 4 and 8 align vertically, bits 1 and 2 horizontally
    if (align != 0) {
      if (lastPage == 1) {
        int spare = height - (padY << 1) - contentH;
        if ((align & 4) != 0 && (align & 8) != 0) {
          dialogY += spare >> 1;
          dialogH -= spare;
        } else if ((align & 4) != 0) {
          dialogY = cursorCol = dialogY + dialogH - contentH;
          dialogH = contentH;
        } else if ((align & 8) != 0) {
          cursorCol = dialogY;
          dialogH = contentH;
        }
      }

      int slack = width - (padX << 1) - maxLineWidth;
      if ((align & 1) != 0 && (align & 2) != 0) {
        dialogX += slack >> 1;
        dialogW -= slack;
      } else if ((align & 1) != 0) {
        dialogX += slack >> 1;
        dialogW -= slack >> 1;
      } else if ((align & 2) != 0) {
        dialogW -= slack >> 1;
      }
    }

    dialogX -= padX;
    dialogY -= padY;
    dialogW += padX << 1;
    dialogH += padY << 1;
    infoX = info;
    currentLine = 0;
  }

  private static boolean scrollByKey(int key) {
    if (key == 4 && (animTick & 0x3ff) != 0 && !isScrolling()) {
      startScroll(250, -(animTick - (lineOffsets[currentLine] << 10)));
      return true;
    }

    if (key == 2 && ++currentLine > maxLine) {
      currentLine = maxLine;
      return false;
    }

    if (key == 4 && --currentLine < 0) {
      currentLine = 0;
      return false;
    }

    startScroll(250, (lineOffsets[currentLine] << 10) - animTick);
    return true;
  }

  private static String showDialog(String title, String msg, int x, int y) {
    iconStripB = readResourceBlock(0, 0, 51, null);
    iconStripA = readResourceBlock(0, 51, 11, null);
    lineSpacing = 8;
    if (msg == null) {
      message = "";
    } else {
      message = msg;
    }

    dialogResult = 0;
    inDialog = true;
    dialogClosed = false;
    lastKey2 = -1;
    lastTextTick = elapsedTime;
    boolean savedInGame = inGame;
    inGame = false;
    resetKeys();
    dirty = true;

    while (true) {
      if (dialogClosed || gameThread == null) {
        iconStripB = null;
        iconStripA = null;
        inDialog = false;
        inGame = savedInGame;
        return message;
      }

      while (hidden) {
        try {
          Thread.sleep(100L);
        } catch (Exception e) {
        }
        if (gameThread == null) {
          break;
        }
      }

      tickTimer();
      dispatchKeys();
      if (gameThread == null) {
        break;
      }

      instance.requestRedraw();
      do {
        keyed = false;
        try {
          Thread.yield();
        } catch (Exception e) {
        }
      } while (!gameRunning || keyed);

      dirty = false;
    }

    iconStripB = null;
    iconStripA = null;
    inDialog = false;
    inGame = savedInGame;
    return message;
  } 
}
