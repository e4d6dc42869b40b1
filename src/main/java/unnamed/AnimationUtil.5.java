package unnamed;

public final class AnimationUtil {
    private static byte[] scratchBytes;
    private static short textState = 0;
    private static short[][] textTable;
    private static short[][] lineTable;
    private static int[] layoutWeights = {4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
    public static int activeIndex;
    public static int depth;
    public static int frameCount;
    public static boolean redrawPending;
    public static boolean layoutDirty;
    private static Sprite cachedSprite;
    private static short[] textBuffer;
    public static int tickCount = 0;
    private static boolean isPaused;
    private static boolean[] bufferFree = new boolean[1];
    private static long startTime;
    private static long lastTime;
    private static String[] fontFiles = {"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png"};
    private static Object[] fontCache;
    private static byte[] fontDescent;
    private static Sprite[] bufRing = new Sprite[10];
    public static Sprite[] spriteSlots;
    private static short[] dataBlock;
    private static Sprite activeDialog;
    private static short[][] lineWidths;
    private static short[] buffer;
    private static int maxHeight;
    private static int colWidth;
    private static int bodyHeight;
    public static int rowHeight;
    public static int keyState;
    public static int animTimer;
    public static boolean animating;
    private static short[] slotIds = new short[12];
    private static int itemCount;
    private static int itemStep;
    private static int firstVisible;
    private static int scrollLimit;
    private static int cursorCol;
    public static int scrollOffset;
    public static int currentType = -1;
    public static int enemyCount;
    public static int collectedCount;
    private static int originX;
    public static int barWidth;
    public static int rowLeft;
    private static int totalWidth;
    public static int cursorY;
    public static int currentY;
    public static int comboCount;
    private static int cellWidth;
    private static int cellHeight;
    public static int widgetCursor;
    public static Painter renderer;

    /**
     * Lays out one item of the given kind and, unless measureOnly is set, draws it.
     * bounds holds x, y, width, height and an item parameter; on return it holds the
     * new x, y and width and the space the item used.
     */
    private static void layoutItem(boolean measureOnly, int kind, int[] bounds) {
        int x = bounds[0];
        int y = bounds[1];
        int w = bounds[2];
        int h = bounds[3];
        int value = bounds[4];
        int used = 0;
        switch (kind) {
            case 0:
                if (!measureOnly) {
                    setColor(0);
                    drawFrame(x, y, w, h);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                if (kind == 4) {
                    w = bodyHeight;
                    // Precedence makes this (176 - w) >> 1, centring the box on the 176-pixel-wide
                    // screen; w=100 gives x=38.
                    x = 176 - w >> 1;
                }
                if (!measureOnly) {
                    int textHeight = getFontSize(139, 0);
                    originX = x;
                    barWidth = y;
                    rowLeft = textHeight;
                    totalWidth = w;
                    cursorY = h;
                    drawIconFrame(x, y, w, h, value, kind);
                }
                // The content area is inset 4 pixels at each side and 21 pixels from the top; used
                // reports the 25 pixels of vertical chrome.
                x += 4;
                y += 21;
                w -= 8;
                used = 25;
                if (!measureOnly) {
                    currentY = y;
                    // Kind 3 leaves enemyCount and collectedCount unchanged, so later items that
                    // sit below the last panel (kinds 19, 30, 31) still measure from the previous
                    // frame.
                    if (kind != 3) {
                        enemyCount = y;
                        collectedCount = h;
                    }
                }
                break;
            case 5:
                if (!measureOnly) {
                    int boxH = h;
                    int boxY = y;
                    int boxX = x;
                    // For type 11, the border is placed one pixel below the panel recorded in
                    // enemyCount and collectedCount, not at the y passed in.
                    if (currentType == 11) {
                        boxY = enemyCount + collectedCount + 1;
                    }
                    drawSprite(0, 0, 176, 208);
                    setColor(48);
                    fillRegion(boxX, boxY, w, 6);
                    fillRegion(boxX, boxY + boxH - 6, w, 6);
                    fillRegion(boxX, boxY + 6, 6, boxH - 12);
                    fillRegion(boxX + w - 6, boxY + 6, 6, boxH - 12);
                }
                break;
            case 6:
                if (!measureOnly) {
                    enemyCount = y;
                    collectedCount = h;
                    drawHeaderFrame(x, y, w, h);
                }
                x += 8;
                y += 8;
                w -= 16;
                used = 16;
                break;
            case 7:
                if (!measureOnly) {
                    drawEdgeFrame(x, y, w, h);
                }
                x += 4;
                y += 4;
                w -= 8;
                used = 8;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                Sprite icon;
                if (!measureOnly && (icon = lookupImage(value)) != null) {
                    int px = x;
                    int py = y + 1;
                    int anchor = 20;
                    if (kind == 10 || kind == 13) {
                        px = x + w;
                        anchor = 24;
                    } else if (kind == 11 || kind == 14) {
                        px = x + (w >> 1);
                        anchor = 17;
                    }
                    drawBuffer(icon, 0, px, py, anchor);
                }
                break;
            }
            case 15:
                used = fontDescent[0];
                y += used;
                break;
            case 16:
            case 17:
                // The height is the larger of the requested lines and the text's line count, times
                // colWidth. Kind 17 overrides this with h only when drawing, so a measure pass
                // still reports the computed height.
                used = Math.max(value, dataBlock[0]) * colWidth;
                if (!measureOnly) {
                    if (kind == 17) {
                        used = h;
                    }
                    int cy = y + (used >> 1);
                    int cx = x + (w >> 1);
                    // This centres the block of dataBlock[0] lines vertically; with 3 lines and a
                    // font height of 12, text starts 18 pixels above the centre.
                    int ty = cy - (Renderer.getFontHeight() * dataBlock[0] >> 1);
                    Renderer.setFont(fontCache[0]);
                    fillTable(activeDialog, dataBlock, 1, dataBlock[0], cx, ty, 17);
                }
                y += used;
                break;
            case 18:
                used = 1;
                if (!measureOnly) {
                    int ix = x + 1;
                    int iw = w - 3;
                    setColor(value);
                    fillRegion(ix, y, iw, 1);
                }
                y++;
                break;
            case 19: {
                // For types 7 and 11, the separator starts one pixel below the recorded panel
                // rather than at the passed-in y.
                if (currentType == 7 || currentType == 11) {
                    y = enemyCount + collectedCount + 1;
                }
                int sepY = y + 3;
                // The filled band always ends at y=190; y=100 gives sepY=103 and sepH=87.
                // Measuring reports h, while drawing reports h minus the band.
                int sepH = 190 - sepY;
                if (!measureOnly) {
                    setColor(48);
                    fillRegion(0, y, 176, 3);
                    setColor(47);
                    fillRegion(0, sepY, 176, sepH);
                    y = sepY;
                    used = h - sepH;
                } else {
                    used = h;
                    y = sepY;
                }
                x = 0;
                w = 176;
                break;
            }
            case 20:
                if (!measureOnly) {
                    int top;
                    int span;
                    // Type 9 uses a fixed band 11 pixels high at y=163 instead of one placed at
                    // the current y.
                    if (currentType == 9) {
                        top = 163;
                        span = 11;
                    } else {
                        top = y;
                        span = rowHeight + 2;
                    }
                    setColor(48);
                    fillRegion(0, top, 176, 1);
                    fillRegion(0, top + span - 1, 176, 1);
                    setColor(1);
                    fillRegion(0, top + 1, 176, span - 2);
                    int leftX = x + w - 25 + 3;
                    int rightX = x + w + 3;
                    int midY;
                    if (currentType == 9) {
                        midY = top + 4;
                    } else {
                        midY = top + (span >> 1);
                    }
                    drawTile(182, 0, leftX, midY);
                    drawTile(181, 0, rightX, midY);
                }
                break;
            case 21: {
                int rowSpan = rowHeight + 8;
                if (!measureOnly) {
                    // The button is four fifths of the width and centred; w=160 gives bw=128 and
                    // bx=x+16.
                    int bw = (w << 2) / 5;
                    int bx;
                    drawHeaderFrame(bx = x + (w - bw >> 1), y, bw, rowSpan);
                    drawBuffer(lookupImage(value), 0, bx + (bw >> 1), y + (rowSpan >> 1) + 2, 3);
                }
                used = rowSpan;
                y += rowSpan;
                break;
            }
            case 22:
                if (!measureOnly) {
                    // Space is consumed only when drawing, so a measure pass returns 0 for this
                    // kind.
                    used = h;
                    y += h;
                }
                break;
            case 23:
                x += value;
                // This pads value on every side. y moves by only one value, but used counts both
                // top and bottom.
                w -= value << 1;
                y += value;
                used = value << 1;
                break;
            case 24:
                x += value;
                w -= value << 1;
                break;
            case 25:
                y += value;
                // This adds vertical padding: y moves past the top pad, and used includes the
                // bottom pad as well.
                used = value << 1;
                break;
            case 26:
                used = value;
                y += value;
                break;
            case 27:
                if (!measureOnly) {
                    int mode = value;
                    int listH = h;
                    int top = y;
                    int left = x;
                    int contentW = w - getScrollbarInset();
                    int innerX = left + 2;
                    int innerY = top + 2;
                    int bodyW = contentW - 2 - 1;
                    int itemCnt = itemCount;
                    enemyCount = top;
                    cellWidth = itemStep;
                    cellHeight = fontDescent[0];
                    switch (currentType) {
                        case 0: {
                            byte fd = fontDescent[0];
                            cellHeight = fd;
                            // The row pitch is the font size plus a quarter, and the frame hugs
                            // the items: fd=12 gives a pitch of 15, and 4 items give listH=63.
                            listH = (cellWidth = fd + (fd >> 2)) * itemCnt + 2 + 1;
                            break;
                        }
                        case 1: {
                            byte fd = fontDescent[0];
                            cellHeight = fd;
                            cellWidth = fd + (fd >> 2);
                            // This reserves six text lines plus 5 pixels below the list for the
                            // panel drawn by kinds 31, 33 and 36.
                            int tabH = cellHeight * 6 + 3 + 2;
                            listH = cursorY - enemyCount - tabH;
                            break;
                        }
                        case 3: {
                            byte fd = fontDescent[0];
                            // The pitch is 4.5 font heights plus 2; cellHeight=12 gives 56.
                            cellWidth = (cellHeight << 2) + (cellHeight >> 1) + 2;
                            listH = cursorY - enemyCount - (fd + 2 << 1) - 3;
                            break;
                        }
                        case 4:
                            cellWidth = Dispatcher.rowHeight;
                            listH = cursorY - enemyCount - 3;
                            break;
                        case 6: {
                            byte fd = fontDescent[0];
                            cellHeight = fd;
                            cellWidth = fd + (fd >> 1);
                            break;
                        }
                        case 7:
                            listH = (cellWidth = (cellHeight << 2) + (cellHeight >> 1) + 2) + 4;
                            break;
                        case 10: {
                            cellWidth = (cellHeight << 2) + (cellHeight >> 1) + 2;
                            int tabH = cellHeight * 6 + 3 + 2;
                            // If a single row fits with only 1 or 2 pixels left over, the pitch is
                            // shrunk to fill the body exactly, so the row has no sliver below it.
                            if ((listH = cursorY - enemyCount - tabH) - cellWidth > 0 && listH - cellWidth < 3) {
                                cellWidth = listH - 2 - 1;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // collectedCount now holds this list's height. It is also the value returned
                    // as used, and the y below is derived from enemyCount and collectedCount
                    // rather than from the local top.
                    collectedCount = listH;
                    int bodyH = listH - 2 - 1;
                    drawHeaderFrame(left, top, contentW, listH);
                    int rows;
                    // rows is how many whole rows fit the body. cellWidth is used as the row pitch
                    // here, so a zero pitch would throw ArithmeticException.
                    scrollLimit = rows = bodyH / cellWidth;
                    // The first visible row is moved just enough to keep the cursor on screen.
                    // With rows=5, first=0 and cur=7, first becomes 3; -1 means no cursor and
                    // leaves the scroll alone.
                    if (cursorCol != -1) {
                        int cur = cursorCol;
                        int first = firstVisible;
                        if (cur < first) {
                            first = cur;
                        } else if (cur >= first + rows) {
                            first = Math.max(0, cur - rows + 1);
                        }
                        firstVisible = first;
                    }
                    boolean hideBar = true;
                    if (currentType == 0 || currentType == 1 || currentType == 9 || currentType == 5 || currentType == 4) {
                        hideBar = false;
                    }
                    drawScrollableList(left + contentW, top, listH, firstVisible, rows, itemCnt, true, hideBar);
                    int savedX = renderer.getClipX();
                    int savedY = renderer.getClipY();
                    int savedW = renderer.getClipWidth();
                    int savedH = renderer.getClipHeight();
                    // This restricts drawing to the list body. The clip values saved above are
                    // restored by the call after the mode switch, so every mode must fall through
                    // to that restore.
                    drawSprite(innerX, innerY, bodyW, bodyH);
                    switch (mode) {
                        case 0: {
                            int areaH = bodyH;
                            int areaW = bodyW;
                            int areaY = innerY;
                            int areaX = innerX;
                            int cellW = cellWidth;
                            int textX = areaX + (areaW >> 1);
                            int rowY = areaY;
                            int row = firstVisible;
                            // Row 53 marks the cursor and overrides the 46 marker for the current
                            // city when both apply to the same row.
                            int sel = cursorCol;
                            while (rowY < areaY + areaH && row < itemCount) {
                                short nameId = GameLogic.profile.buildingIds[row];
                                int marker = -1;
                                if (row == GameLogic.profile.cityIndex) {
                                    marker = 46;
                                }
                                if (row == sel) {
                                    marker = 53;
                                }
                                if (marker != -1) {
                                    drawListEntry(areaX, rowY, areaW, cellW, areaY + areaH, marker, row);
                                }
                                drawText(nameId, 0, textX, rowY + (cellW >> 1) + 1, 3);
                                rowY += cellW;
                                row++;
                                // This is called after rowY has advanced, so the cursor line is
                                // drawn at the bottom edge of the row just drawn.
                                drawCursor(areaX, rowY, areaW);
                            }
                            break;
                        }
                        case 1: {
                            int areaH = bodyH;
                            int areaW = bodyW;
                            int areaY = innerY;
                            int areaX = innerX;
                            int textX = areaX + (areaW >> 1);
                            int rowY = areaY;
                            int row = firstVisible;
                            int sel = cursorCol;
                            int cellW = cellWidth;
                            while (rowY < areaY + areaH && row < itemCount) {
                                short nameId = GameLogic.profile.commandIds[row];
                                int marker = -1;
                                if (GameLogic.profile.findSchedule(0, row) != -1) {
                                    marker = 46;
                                }
                                if (row == sel) {
                                    marker = 53;
                                }
                                if (marker != -1) {
                                    drawListEntry(areaX, rowY, areaW, cellW, areaY + areaH, marker, row);
                                }
                                drawText(nameId, 0, textX, rowY + (cellW >> 1) + 1, 3);
                                rowY += cellW;
                                row++;
                                drawCursor(areaX, rowY, areaW);
                            }
                            break;
                        }
                        case 2:
                        case 4:
                        case 8: {
                            int sub = mode;
                            int areaH = bodyH;
                            int areaW = bodyW;
                            int areaY = innerY;
                            int areaX = innerX;
                            int iconX = areaX + 3;
                            int numH = getFontSize(120, 0);
                            int dividerX = areaX + numH + 6;
                            int nameOff = cellWidth - numH >> 1;
                            int barX = dividerX + 3;
                            int barW = areaX + areaW - barX - 3;
                            int halfCell = cellWidth >> 1;
                            setColor(46);
                            fillRegion(dividerX, areaY, 1, areaH);
                            int rowPos = areaY;
                            int visIdx = 0;
                            int row = firstVisible;
                            int count = itemCount;
                            int limitY = areaY + areaH;
                            while (rowPos < limitY && row < count) {
                                int idx = row;
                                int dur;
                                int code;
                                int stateFlag = 0;
                                if (sub == 2) {
                                    int cur = idx;
                                    int eventCount = GameLogic.profile.getEventCount();
                                    int pressed = countPressedKeys();
                                    int held = countHeldKeys();
                                    int seenA = 0;
                                    int seenB = 0;
                                    int scan = 0;
                                    int hitIdx;
                                    // Find the event shown in row cur: held ones are counted first, then the others.
                                    while (true) {
                                        if (scan < eventCount) {
                                            if (isPressed(scan) || cur < pressed) {
                                                if (!isPressed(scan)) {
                                                    scan++;
                                                    continue;
                                                }
                                                if (isHeld(scan)) {
                                                    if (seenA != cur) {
                                                        seenA++;
                                                        scan++;
                                                        continue;
                                                    }
                                                } else if (seenB != cur - held || cur < held) {
                                                    seenB++;
                                                    scan++;
                                                    continue;
                                                }
                                            }
                                            hitIdx = scan;
                                        } else {
                                            hitIdx = -1;
                                        }
                                        break;
                                    }
                                    if (isPressed(hitIdx)) {
                                        dur = GameLogic.profile.getEventDuration(hitIdx);
                                        if (isHeld(hitIdx)) {
                                            code = 120;
                                            stateFlag = 1;
                                        } else {
                                            stateFlag = 0;
                                            code = 120;
                                        }
                                    } else {
                                        dur = 263;
                                        code = 120;
                                        stateFlag = 2;
                                    }
                                } else if (sub == 8) {
                                    int queued = GameLogic.profile.getQueueSlot(idx);
                                    dur = GameLogic.profile.getEventDuration(queued);
                                    code = 147;
                                    // When the queue slot is empty (-1), icon 54 is shown instead
                                    // of 147.
                                    if (queued == -1) {
                                        code = 54;
                                    }
                                } else {
                                    int slot = GameLogic.profile.findBuilding(idx);
                                    dur = GameLogic.profile.getEventDuration(slot);
                                    code = 120;
                                    if (GameLogic.profile.isUnlocked(idx)) {
                                        stateFlag = 1;
                                    } else {
                                        stateFlag = 0;
                                    }
                                }
                                int cx2 = renderer.getClipX();
                                int cy2 = renderer.getClipY();
                                int cw2 = renderer.getClipWidth();
                                int ch2 = renderer.getClipHeight();
                                // This narrows the clip to the current row. If the row runs past
                                // limitY, only the remaining height is kept; areaH=100,
                                // cellWidth=30 and visIdx=3 leave 10.
                                drawSprite(cx2, rowPos, cw2, rowPos + cellWidth > limitY ? areaH - visIdx * cellWidth : cellWidth - 1);
                                if (animating) {
                                    // Wrapped lines are rebuilt only while animating is set, and
                                    // the flag is cleared after the loop. Later frames reuse
                                    // lineWidths, so visIdx must map to the same rows until the
                                    // next rebuild.
                                    setLineText(visIdx, dur, 0, barW);
                                }
                                short lw = lineWidths[visIdx][0];
                                int halfY = rowPos + halfCell;
                                int perRow = areaH / cellHeight;
                                int over;
                                // over is how far the wrapped text exceeds the rows that fit, and
                                // the text starts shifted down by half of it. For example, lw=5,
                                // perRow=3 and cellHeight=12 give over=24, shift=12 and span=2000.
                                int shift = (over = lw > perRow ? cellHeight * (lw - perRow) : 0) >> 1;
                                int span = ((lw - perRow >> 1) + 1) * 1000;
                                // Only the first visible row scrolls. The timer holds for 2000
                                // units, slides the text up by over across span units, holds for
                                // 2000 more, then resets to 0 once it passes span+4000.
                                if (rowPos == areaY && shift > 0) {
                                    if (animTimer > span + 4000) {
                                        animTimer = 0;
                                    } else if (animTimer > span + 2000) {
                                        shift -= over;
                                    } else if (animTimer > 2000) {
                                        shift -= over * (animTimer - 2000) / span;
                                    }
                                }
                                drawLine(visIdx, dur, barW, barX, halfY + shift, 6);
                                drawSprite(cx2, cy2, cw2, ch2);
                                drawTile(code, stateFlag, iconX, rowPos + nameOff);
                                visIdx++;
                                rowPos += cellWidth;
                                row++;
                                drawCursor(areaX, rowPos, areaW);
                            }
                            animating = false;
                            break;
                        }
                        case 3:
                            Dispatcher.drawUnitList(innerX, innerY, bodyW, bodyH);
                            break;
                        case 5:
                        case 6:
                        case 9:
                            Dispatcher.drawSlotGrid(innerX, innerY, bodyW, bodyH, mode);
                            break;
                        case 7:
                            Dispatcher.drawEntityList(innerX, innerY, bodyW, bodyH);
                            break;
                        default:
                            break;
                    }
                    drawSprite(savedX, savedY, savedW, savedH);
                    int keepY = enemyCount;
                    int keepH;
                    used = keepH = collectedCount;
                    y = keepY + keepH;
                }
                break;
            case 28: {
                int[] boundsCopy = bounds;
                boolean skip = measureOnly;
                // The box shows between 5 and maxHeight text lines plus 16 pixels of frame; fd=12
                // with 3 lines still gives 12*5+16=76.
                int extent = fontDescent[0] * Math.max(5, Math.min(dataBlock[0], maxHeight)) + 16;
                // Measuring stores the extent in bounds[3]. When drawing, used is whatever height
                // was passed in, not the extent.
                if (skip) {
                    boundsCopy[3] = extent;
                } else {
                    int bx = boundsCopy[0];
                    int bw = boundsCopy[2] - getScrollbarInset();
                    int by = boundsCopy[1];
                    int ix = bx + 8;
                    int iy = by + 8;
                    int rightX = bx + bw;
                    drawHeaderFrame(bx, by, bw, extent);
                    int firstRow2 = scrollOffset;
                    int maxH = maxHeight;
                    Renderer.setFont(fontCache[0]);
                    // This draws at most maxHeight lines starting after the scroll offset;
                    // dataBlock[0] is the line count and the lines follow it.
                    int min = Math.min(dataBlock[0] - firstRow2, maxH);
                    fillTable(activeDialog, dataBlock, firstRow2 + 1, min, ix, iy, 20);
                    drawScrollableList(rightX, by, extent, scrollOffset, maxHeight, dataBlock[0], true, true);
                }
                used = bounds[3];
                y += used;
                break;
            }
            case 29:
                // Value 17 in Dispatcher.mode 0 and value 16 in mode 1 are skipped entirely and
                // use no space.
                if (Dispatcher.mode != 0 || value != 17) {
                    if (Dispatcher.mode != 1 || value != 16) {
                        // The nested call rewrites bounds, so used is read back from bounds[3] and
                        // added to the y this call started with.
                        layoutItem(measureOnly, GameLogic.getTableRow(value), bounds);
                        used = bounds[3];
                        y += used;
                        break;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            case 30: {
                int lx = x;
                boolean skip = measureOnly;
                int rowW = w - 6 - 15;
                // The box runs from one pixel below the recorded panel down to two pixels above
                // the bottom of the box saved by kinds 1 to 4.
                int sy = enemyCount + collectedCount + 1;
                int sh = barWidth + cursorY - sy - 2;
                if (!skip) {
                    drawEdgeFrame(lx, sy, w, sh);
                    lx += 3;
                    sy += 3;
                    int step = fontDescent[0] + 1;
                    int inner = sh - 3;
                    int clipX1 = renderer.getClipX();
                    int clipY1 = renderer.getClipY();
                    int clipW1 = renderer.getClipWidth();
                    int clipH1 = renderer.getClipHeight();
                    drawSprite(clipX1, sy - 1, clipW1, inner);
                    if (animating) {
                        setLineText(0, GameLogic.profile.buildingIconIds[cursorCol], 0, rowW - 2);
                    }
                    int n = lineWidths[0][0] + 1;
                    int visible = inner / step;
                    // When the text is taller than the box, overflow is the pixel distance to
                    // scroll. n=8, step=13 and inner=80 give visible=6, overflow=25 and span=1400.
                    // When the text fits, overflow is 0 and scroll stays 0.
                    int overflow = n > visible ? n * step - inner + 1 : 0;
                    int scroll = 0;
                    int span = (n - visible) * 700;
                    // This follows the same cycle as the list rows, with 3000-unit holds and 700
                    // units per extra line: wait, slide, hold, then reset after span+6000.
                    if (animTimer > span + 6000) {
                        animTimer = 0;
                    } else if (animTimer > span + 3000) {
                        scroll = 0 - overflow;
                    } else if (animTimer > 3000) {
                        scroll = 0 - overflow * (animTimer - 3000) / span;
                    }
                    int ty2 = sy + scroll;
                    drawText(176, 0, lx, ty2, 20);
                    int tyEnd = ty2 + colWidth;
                    drawLine(0, GameLogic.profile.buildingIconIds[cursorCol], rowW - 2, lx, tyEnd, 20);
                    drawSprite(clipX1, clipY1, clipW1, clipH1);
                }
                if (!skip) {
                    animating = false;
                }
                used = sh;
                y += used;
                break;
            }
            case 31:
            case 33:
            case 36: {
                int variant = kind;
                int rw = w;
                int rx = x;
                boolean skip = measureOnly;
                int cellH = cellHeight;
                int ry;
                if (currentType == 11) {
                    // Five percent of the outer width is rounded down to an even inset so both
                    // sides match; totalWidth=150 gives pad 7, inset 6 and rw=138.
                    int pad = totalWidth * 5 / 100;
                    int padCopy = pad;
                    int inset = pad - (pad % 2 == 0 ? 0 : 1);
                    rw = totalWidth - (inset << 1);
                    rx = originX + inset;
                    int hdr = getFontSize(117, 0);
                    // For type 11, the height is six text lines plus 7 pixels, centred in the
                    // space below the header.
                    used = fontDescent[0] * 6 + 3 + 2 + 2;
                    int offY = (cursorY - rowLeft - used - 9 - hdr >> 1) + hdr + 3;
                    ry = barWidth + rowLeft + offY;
                } else {
                    ry = enemyCount + collectedCount + 1;
                    used = barWidth + cursorY - ry - 2 - 1;
                }
                if (!skip) {
                    int sel2 = 0;
                    // Five schedule rows are shown unless this is kind 36, which uses the selected
                    // unit's schedule length.
                    int count3 = 5;
                    if (variant == 36) {
                        sel2 = Dispatcher.getSelectedUnitId();
                        count3 = GameLogic.profile.getScheduleLength(sel2);
                    }
                    drawEdgeFrame(rx, ry, rw, used);
                    int tx = rx + 3;
                    int ty = ry + 3;
                    int cx = tx + 10;
                    int rowY2 = ty + cellH + 1;
                    int rowInner = cellH - 2;
                    int sepX = (rw >> 1) + 5;
                    int icon2 = 639;
                    if (variant == 31) {
                        icon2 = 182;
                    }
                    drawText(icon2, 0, tx, ty, 20);
                    nextTextBuffer();
                    int rowYc = rowY2 - 1;
                    for (int r2 = 0; r2 < count3; r2++) {
                        Sprite rowIcon = nextTextBuffer();
                        appendInt(r2 + 1);
                        appendBuffer(435);
                        drawBuffer(rowIcon, 0, tx, rowYc, 20);
                        int m1 = GameLogic.profile.getScheduleEntry(sel2, r2);
                        // For kind 36, entries not yet completed are drawn as blank underlined
                        // rows, like empty slots.
                        if (variant == 36 && !GameLogic.profile.isScheduleCompleted(sel2, m1)) {
                            m1 = -1;
                        }
                        if (m1 != -1) {
                            drawText(GameLogic.profile.commandIds[m1], 0, cx, rowYc, 20);
                        } else {
                            setColor(0);
                            fillRegion(cx, rowYc + rowInner, rw - sepX, 1);
                        }
                        rowYc += cellH;
                    }
                    if (Dispatcher.mode == 1) {
                        drawTile(194, 0, 88, currentY);
                    }
                }
                y += used;
                break;
            }
            case 32:
                used = Dispatcher.drawCostRow(measureOnly, x, y + 1, w);
                y += used;
                break;
            case 34:
                // This is set only once, while comboCount is still 0, from the last recorded panel
                // height.
                if (!measureOnly && comboCount == 0) {
                    comboCount = collectedCount - 19 - 1;
                }
                used = Dispatcher.drawResourceRow(measureOnly, x, y, w, value);
                y += used;
                break;
            case 35:
                used = Dispatcher.drawUpgradePanel(measureOnly, x, y, w);
                y += used;
                break;
            case 38:
                used = Dispatcher.drawRow(measureOnly, x, y, w);
                // y always advances 18 pixels, whatever height drawRow reports.
                y += 18;
                break;
            default:
                break;
        }
        // Only the first four entries are written back; bounds[4] keeps the item parameter passed
        // in.
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = used;
    }
}
