package unnamed;

/**
 * Shared drawing and list-input helpers. Static fields hold the state of the one list and scroll
 * view that is active at a time.
 */
public final class AnimationUtil {
    private static byte[] scratchBytes;
    private static short focusIndex2 = 0;
    private static short[][] tileRows;
    private static short[][] cellData;
    private static int[] charWidths = {4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
    public static int frameCount2;
    private static boolean arrived;
    public static int selectedIndex;
    public static boolean isPaused = false;
    private static short[] buffer;
    public static int frameCount3 = 0;
    private static final int[] lookupTable;
    private static int[] crcTable;
    private static boolean hasLeftArrow;
    private static boolean dirty2;
    private static boolean hasFocus;
    public static Sprite[] buttons = new Sprite[1];
    private static long bestScore;
    private static long lastTime;
    private static String[] fontFileNames = {"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png"};
    private static byte[] fontAscent;
    private static byte[] fontDescent;
    private static Sprite[] exprTemps = new Sprite[10];
    private static Sprite activeBuf;
    public static Sprite[] bufRing;
    private static short[] dataBlock;
    private static short[][] lineWidths;
    private static short[] cellData2;
    private static Sprite[] buttonImages = new Sprite[22];
    private static int[] cachedWidths = new int[22];
    private static int[] buttonY = new int[22];
    private static int[] boxInsets = new int[4];
    private static int inputDelay;
    private static int activeMenu2;
    private static int maxHeight;
    public static int fontId;
    public static int animTimer;
    private static short[] columnSizes = new short[12];
    public static AnimationState leftArrowSprite;
    public static AnimationState downArrow;
    public static AnimationState frameSprite;
    private static int itemCount;
    private static int itemStep;
    private static int firstVisible;
    private static int scrollLimit;
    private static int cursorRow2;
    public static int scrollOffset;
    public static int holdTimer = 0;
    private static int repeatTimer = 0;
    public static int currentType = -1;
    public static int enemyCount;
    public static int collectedCount;
    public static int barWidth;
    public static int rowLeft;
    public static int cursorY;
    public static int currentY;
    public static int lastTick;
    public static int activeIndex;
    private static short[] menuTable;
    private static short[] menuLinks;
    private static short[] lineTable;
    private static int frameDelta;
    private static AnimationState keyPanel;
    private static int currentState = -2;
    private static boolean hintsEnabled = true;
    public static Painter renderer;

    /**
     * Types 4 and 39 draw a dialog body first. Type 39 then skips the caps and fill, so only the
     * optional label is added. While currentType is 11, the geometry and direction are stored in
     * public fields instead of being drawn.
     */
    private static void drawButtonArrow(int x, int y, int w, int h, int direction, int type) {
        boolean vertical = type == 39;
        if (type == 4 || vertical) {
            drawDialog(x, y, w, h);
        }
        // The clip rectangle on entry is saved so the closing drawSprite calls can pass it back
        // after the narrowed ones.
        int clipX = renderer.getClipX();
        int clipY = renderer.getClipY();
        int clipW = renderer.getClipWidth();
        int clipH = renderer.getClipHeight();
        int capW = getWidth(139, 0);
        int capH2 = getHeight(139, 0);
        if (currentType == 11) {
            enemyCount = y;
            collectedCount = capH2;
            rowLeft = capH2;
        }
        if (!vertical) {
            drawTile(139, 0, x, y);
            drawTile(139, 2, x + w - capW, y);
            drawSprite(x + capW, clipY, w - (capW << 1), clipH);
            drawTile(139, 1, x + capW, y);
            drawSprite(clipX, clipY, clipW, clipH);
        }
        if (type != 4 && !vertical) {
            setPaletteColor(0);
            fillRegion(x, y + capH2, 1, h - capH2);
            fillRegion(x + w - 1, y + capH2, 1, h - capH2);
            fillRegion(x, y + h - 1, w, 1);
            setPaletteColor(47);
            fillRegion(x + 1, y + capH2, w - 2, h - capH2 - 1);
        }
        if (direction != -1) {
            int textX = x + (w >> 1);
            // The label is centred in the cap height: (capH2 - fontDescent[0]) >> 1 is added to y.
            int textY = y + (capH2 - fontDescent[0] >> 1);
            if (currentType != 11) {
                drawBuffer(lookupImage(direction), 0, textX, textY, 17);
            } else {
                Game.pendingInput = direction;
            }
        }
        if (type == 2) {
            int arrowY = y + 3;
            int leftX = x + 4;
            int rightX = x + w - 4;
            leftArrowSprite.drawFrame(leftX, arrowY);
            downArrow.drawFrame(rightX, arrowY);
        }
        if (type == 3) {
            int[] insets;
            // boxInsets is reused as output storage, so its contents are only valid until the next
            // getAnchor call.
            getAnchor(insets = boxInsets, 188, 0, 0);
            drawSprite(x + insets[0], y + insets[1], insets[2], insets[3]);
            frameSprite.drawFrame(x, y);
            drawSprite(x + w - insets[2] + insets[0], y + insets[1], insets[2], insets[3]);
            frameSprite.drawFrame(x + w - insets[2], y);
            drawSprite(clipX, clipY, clipW, clipH);
            enemyCount = 0;
            collectedCount = insets[3];
        }
    }

    /**
     * Nine-slice frame. Tiles 0/2/6/4 are the corners, 1/5 the top and bottom edges, and 7/3 the
     * left and right edges. Each edge is drawn after drawSprite narrows to the span between
     * corners, so the corners stay intact. Example: w=168, capW=4 gives innerX=x+4 and innerW=160.
     * A dt of -1 leaves the interior unfilled.
     */
    public static void drawFrame(int x, int y, int w, int h, int buf, int dt) {
        int clipX = renderer.getClipX();
        int clipY = renderer.getClipY();
        int clipW = renderer.getClipWidth();
        int clipH = renderer.getClipHeight();
        int capW = getWidth(buf, 0);
        int capH = getHeight(buf, 0);
        int innerX = x + capW;
        int rightX = x + w - capW;
        int innerW = w - (capW << 1);
        int innerY = y + capH;
        int botY = y + h - capH;
        int innerH = h - (capH << 1);
        drawTile(buf, 0, x, y);
        drawTile(buf, 2, rightX, y);
        drawTile(buf, 6, x, botY);
        drawTile(buf, 4, rightX, botY);
        drawSprite(clipX, innerY, clipW, innerH);
        drawTile(buf, 7, x, innerY);
        drawTile(buf, 3, rightX, innerY);
        drawSprite(innerX, clipY, innerW, clipH);
        drawTile(buf, 1, innerX, y);
        drawTile(buf, 5, innerX, botY);
        drawSprite(clipX, clipY, clipW, clipH);
        if (dt != -1) {
            setPaletteColor(dt);
            fillRegion(innerX, innerY, innerW, innerH);
        }
    }

    private static void drawListRow(int x, int y, int w, int h) {
        drawFrame(x, y, w, h, 131, 1);
    }

    private static void drawMenuPanel(int x, int w, int h) {
        drawFrame(x, 3, w, 19, 137, 52);
    }

    private static void drawDialog(int x, int y, int w, int h) {
        drawFrame(x, y, w, h, 132, 47);
    }

    private static void drawIconOverlay(int x, int y, int w, int h) {
        int ew = w;
        int ey = y;
        int ex = x;
        setPaletteColor(48);
        drawRect(ex, ey, ew - 1, h - 1);
        setPaletteColor(44);
        fillRegion(ex + 1, ey + 1, ew - 2, 1);
        fillRegion(ex + 1, ey + 2, 1, h - 3);
        setPaletteColor(45);
        fillRegion(ex + 2, ey + 2, ew - 3, h - 3);
    }

    /**
     * The x, y and size parameters do not place anything; size is only the text id. The return
     * value is the bottom of the dialog: -3 + 28 = 25.
     */
    public static int drawLogo(int x, int y, int size) {
        drawDialog(4, -3, 168, 28);
        drawMenuPanel(7, 162, 19);
        drawText(size, 0, 88, 14, 3);
        return 25;
    }

    /**
     * The return value is the dialog bottom: -3 + 47 = 44. The panel is 6 narrower and centred, so
     * panelX = x + 3.
     */
    private static int drawTitledDialog(int x, int w, int titleId, int subtitleId) {
        drawDialog(x, -3, w, 47);
        int panelW = w - 6;
        int panelX;
        drawMenuPanel(panelX = x + (w - panelW >> 1), panelW, 19);
        drawText(titleId, 0, panelX + (panelW >> 1), 14, 3);
        drawListRow(panelX, 25, panelW, 16);
        if (subtitleId != -1) {
            drawText(subtitleId, 0, panelX + (panelW >> 1), 34, 3);
        }
        return 44;
    }

    /**
     * Ids of -12 and up go straight to getBuffer. Ids from -13 down index columnSizes at -13 - id,
     * so -13 reads columnSizes[0], which drawMenuItem and drawMenuSelection set. With 12 entries,
     * only -13..-24 are in range. A stored 434 yields null.
     */
    public static Sprite lookupImage(int id) {
        if (id >= -12) {
            return getBuffer(id);
        }
        if (id == -1987) {
            return buttons[0];
        }
        if ((id = columnSizes[-13 - id]) == 434) {
            return null;
        }
        return getBuffer(id);
    }

    /**
     * scrollLimit is reset to -1 here, which makes updateList a no-op until it is given a row
     * count.
     */
    public static void initList(int count, int step, int active) {
        itemCount = count;
        itemStep = step;
        firstVisible = 0;
        scrollLimit = -1;
        cursorRow2 = active;
    }

    /**
     * Key 96 pressed gives one immediate step, because repeatTimer is -1. After holding for 750
     * frameDelta units, it steps again every 375. Key 32 chooses the upward direction. Returns
     * true only when cursorRow2 changes, so pure scrolling (cursorRow2 == -1) always returns
     * false.
     */
    public static boolean updateList() {
        if (scrollLimit != -1) {
            int oldOff = cursorRow2;
            int val = cursorRow2 == -1 ? firstVisible : cursorRow2;
            int dt = frameDelta;
            boolean dir = false;
            boolean move = false;
            if (wasKeyPressed(96)) {
                holdTimer = 0;
                repeatTimer = -1;
                move = true;
                dir = wasKeyPressed(32);
            } else if (wasKeyReleased(96)) {
                // A release sets holdTimer to -1 so auto-repeat stays off until the next press.
                holdTimer = -1;
            }
            if (isKeyDown(96) && holdTimer >= 0) {
                if (holdTimer >= 750) {
                    move = true;
                    dir = isKeyDown(32);
                    repeatTimer -= dt;
                }
                holdTimer += dt;
            }
            if (move && repeatTimer < 0) {
                repeatTimer = 375;
                val += dir ? -1 : 1;
            }
            if (cursorRow2 == -1) {
                // Scroll mode clamps firstVisible to 0..itemCount - scrollLimit, with no wrap.
                firstVisible = Math.max(0, Math.min(val, itemCount - scrollLimit));
            } else {
                // Cursor mode wraps by one lap, since val moves by at most 1 per call. Example:
                // with 5 items, -1 becomes 4 and 5 becomes 0. With itemCount 0, the clamp leaves
                // the cursor at 0.
                if (val < 0) {
                    val += itemCount;
                } else if (val >= itemCount) {
                    val -= itemCount;
                }
                cursorRow2 = Math.max(0, Math.min(val, itemCount - 1));
            }
            if (oldOff != cursorRow2) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static int getListSize() {
        return itemCount;
    }

    public static int getSelectedRow() {
        return firstVisible;
    }

    public static int getCursorRow() {
        return cursorRow2;
    }

    public static void drawCursor(int x, int y, int w) {
        setPaletteColor(46);
        fillRegion(x, y, w, 1);
    }

    /**
     * The row at firstVisible is drawn without its top corner pixels. A row reaching end is cut to
     * end - y and drawn without its bottom corner pixels, which rounds the list's outer corners.
     */
    public static void drawListEntry(int x, int y, int w, int h, int end, int color, int start) {
        if (start == firstVisible) {
            int paint = color;
            int dh = h;
            int dw = w;
            int dy = y;
            int dx = x;
            setPaletteColor(paint);
            fillRegion(dx + 1, dy, dw - 2, 1);
            fillRegion(dx, dy + 1, dw, dh - 1);
            return;
        }
        if (y + h >= end) {
            int paint = color;
            int dh = end - y;
            int dw = w;
            int dy = y;
            int dx = x;
            setPaletteColor(paint);
            fillRegion(dx, dy + 1, dw, dh - 1 - 1);
            fillRegion(dx + 1, dy + dh - 1, dw - 2, 1);
            return;
        }
        int paint = color;
        int dh = h;
        int dw = w;
        int dy = y;
        int dx = x;
        setPaletteColor(paint);
        fillRegion(dx, dy + 1, dw, dh - 1);
    }

    public static void drawMenuItem(int row, int max) {
        columnSizes[0] = (short) max;
        evaluateField(row, 0, fontId);
    }

    public static void moveUp() {
        drawTitle(1);
    }

    public static void drawMenuSelection(int idx, int len, boolean reset) {
        columnSizes[0] = (short) len;
        evaluateField(idx, 0, activeMenu2);
        if (reset) {
            scrollOffset = 0;
        }
    }

    public static void moveDown() {
        drawTitle(2);
    }

    /**
     * Same press/hold/repeat timing as updateList. scrollOffset stays within 0..dataBlock[0] -
     * maxHeight and does not wrap. While currentState is 0, Game.frameDelta drives the timing.
     */
    public static void scrollList() {
        if (dataBlock[0] > maxHeight) {
            int dt = frameDelta;
            if (currentState == 0) {
                dt = Game.frameDelta;
            }
            boolean dir = false;
            boolean move = false;
            if (wasKeyPressed(96)) {
                holdTimer = 0;
                repeatTimer = -1;
                move = true;
                dir = wasKeyPressed(32);
            } else if (wasKeyReleased(96)) {
                holdTimer = -1;
            }
            if (isKeyDown(96) && holdTimer >= 0) {
                if (holdTimer >= 750) {
                    move = true;
                    dir = isKeyDown(32);
                    repeatTimer -= dt;
                }
                holdTimer += dt;
            }
            if (move) {
                if (repeatTimer < 0) {
                    repeatTimer = 375;
                    if (dir) {
                        scrollOffset = Math.max(0, scrollOffset - 1);
                    } else {
                        scrollOffset = Math.min(scrollOffset + 1, dataBlock[0] - maxHeight);
                    }
                }
            }
        }
    }

    public static void drawBitmapRow(short[] menu, int idx) {
        drawMenuList(menu, idx, null);
    }

    /**
     * arr layout as read here: [0] item count, [1] header text id, [2] selected index, items from
     * [5]. When buf is non-null, item text comes from buf[idx] instead.
     */
    private static void drawMenuList(short[] arr, int slot, Sprite[] buf) {
        byte h = fontDescent[0];
        byte ln = fontDescent[0];
        byte ln2 = ln;
        int rowH = ln + (ln >> 2);
        short total = arr[0];
        short val = arr[2];
        // One-shot: selects the entry equal to Game.lastAction. The search length comes from
        // Game.actionQueue[0], not from arr[0].
        if (Game.actionLocked) {
            Game.actionLocked = false;
            int end = 5 + Game.actionQueue[0];
            for (int i = 5; i < end; i++) {
                if (arr[i] == Game.lastAction) {
                    arr[2] = (short) (i - 5);
                    break;
                }
            }
        }
        // slot flags: 1 = border, 2/4/8 = placement, 0x10 = no header, 0x20 = alternate colours
        int margin = (slot & 1) != 0 ? 4 : 0;
        boolean anchored = (slot & 6) != 0;
        int boxW;
        if (anchored) {
            boxW = 88;
        } else if ((slot & 8) != 0) {
            boxW = 88;
        } else {
            boxW = 165;
        }
        int headerH = (slot & 0x10) == 0 ? rowH : 0;
        int bh = headerH > 0 ? headerH + ((margin << 1) + 2) : 0;
        // This reduces to Game.menuY - 2.
        int menuBottom = 208 - (208 - Game.menuY) - 2;
        int maxH = anchored && Game.menuY > 0 ? menuBottom : 191;
        int maxRows = (maxH - bh) / rowH;
        int visibleRows = Math.min(maxRows, total);
        // Keeps the selection inside the visible window. Example: with maxRows 8, val 10 and
        // inputDelay 0, inputDelay becomes 3, showing rows 3..10.
        if (val < inputDelay) {
            inputDelay = val;
        } else if (val >= inputDelay + maxRows) {
            inputDelay = val + 1 - maxRows;
        }
        int first = inputDelay == -1 ? 0 : inputDelay;
        int boxH = headerH + visibleRows * rowH + (margin << 1) + 2 + 1;
        int boxX;
        if ((slot & 2) != 0) {
            boxX = GameLogic.saveData.top + 3;
        } else if ((slot & 4) != 0) {
            boxX = GameLogic.saveData.top + GameLogic.saveData.height - boxW - 3;
        } else if ((slot & 8) != 0) {
            boxX = 3;
        } else {
            // The box is centred in a width of 176: (176 - boxW) >> 1, so 165 gives 5.
            boxX = 176 - boxW >> 1;
        }
        int boxY;
        if (anchored) {
            boxY = maxH - boxH >> 1;
        } else {
            boxY = 193 - boxH >> 1;
        }
        // Draws the outer border ring, then shrinks the box by margin on every side so the inner
        // box sits inside it.
        if (margin != 0) {
            int ca = 32;
            if ((slot & 0x20) != 0) {
                ca = 47;
            }
            setPaletteColor(48);
            drawRect(boxX, boxY, boxW, boxH);
            setPaletteColor(ca);
            int ia = margin - 1;
            int mh = boxH - 1;
            int mw = boxW - 1;
            int my = boxY + 1;
            int mx = boxX + 1;
            int sideH = mh - ia - ia;
            fillRegion(mx, my, mw, ia);
            fillRegion(mx, my + mh - ia, mw, ia);
            fillRegion(mx, my + ia, ia, sideH);
            fillRegion(mx + mw - ia, my + ia, ia, sideH);
            boxX += margin;
            boxY += margin;
            boxW -= margin << 1;
            boxH -= margin << 1;
        }
        boolean scrollable = visibleRows != total;
        int ui = boxX + 3;
        // A scrollable list gives up 10 pixels of text width to the scrollbar compared with the
        // non-scrolling case (-9 versus +1).
        int textW = boxW - 6 + (scrollable ? -9 : 1);
        int uw = ui + (textW >> 1);
        setPaletteColor(47);
        fillRegion(boxX, boxY, boxW, boxH);
        setPaletteColor(48);
        drawRect(boxX, boxY, boxW, boxH);
        if ((slot & 0x10) == 0) {
            int ls = boxY + headerH;
            int ai = (headerH - ln2 >> 1) + boxY;
            if (h == ln2) {
                ai++;
            } else {
                ai--;
            }
            fillRegion(boxX, ls, boxW, 1);
            drawSlot(0, arr[1], 0, boxX + 3, ai, boxW - 6, 17);
        }
        if (scrollable) {
            drawScrollableList(boxX + boxW - getScrollbarInset(), boxY + headerH + 2, boxH - headerH - 4, first, visibleRows, total, false, false);
        }
        // With margin 4, rows start 2 below the header line. With margin 0, they start right at
        // it.
        int sy = boxY + headerH + margin + 1 - ((margin >> 1) + 1);
        if (anchored) {
            sy++;
        }
        for (int item = 0; item < visibleRows; item++) {
            int idx = first + item;
            int textOffset = (rowH - h >> 1) + 1;
            short itemId = -1;
            if (buf == null) {
                itemId = arr[idx + 5];
            }
            // Items 41 and 57 are never highlighted, even when selected.
            if (val == idx && itemId != 41 && itemId != 57) {
                textOffset = (rowH - ln2 >> 1) + 1;
                if (h != ln2) {
                    textOffset -= ln2 - h + 1;
                }
                int hy = sy;
                if ((slot & 0x20) != 0) {
                    setPaletteColor(1);
                    fillRegion(ui, hy, textW, rowH);
                } else if (anchored) {
                    setPaletteColor(48);
                    fillRegion(ui, hy + 1, textW, rowH);
                } else {
                    setPaletteColor(33);
                    fillRegion(ui, hy, textW, 1);
                    setPaletteColor(34);
                    fillRegion(ui, hy + 1, textW, rowH - 2);
                    setPaletteColor(35);
                    fillRegion(ui, hy + rowH - 1, textW, 1);
                }
            }
            int itemY = sy;
            if (anchored) {
                itemY++;
            }
            // on/off icon shown next to toggle entries
            int toggleIcon;
            // These item ids show an on/off icon (469 or 466) after the label, reflecting the
            // matching flag. The label plus icon is centred on uw.
            if (itemId == 589) {
                toggleIcon = Sound.enabled ? 469 : 466;
            } else if (itemId == 666) {
                toggleIcon = hintsEnabled ? 469 : 466;
            } else if (itemId == 665) {
                toggleIcon = hasLeftArrow ? 469 : 466;
            } else if (itemId == 125) {
                toggleIcon = dirty2 ? 469 : 466;
            } else if (itemId == 546) {
                toggleIcon = hasFocus ? 469 : 466;
            } else {
                toggleIcon = -1;
            }
            if (toggleIcon != -1) {
                int labelW = stringWidth(itemId, 0) + fontAscent[0];
                int labelX = uw - (labelW + stringWidth(toggleIcon, 0) >> 1);
                int iconX = labelX + labelW;
                drawText(itemId, 0, labelX, itemY + textOffset, 20);
                drawText(toggleIcon, 0, iconX, itemY + textOffset, 20);
            } else if (itemId != -1) {
                if (val == idx) {
                    drawSlot(item + 1, itemId, 0, ui, itemY + textOffset, textW, 17);
                } else {
                    drawCentered(itemId, ui, itemY + textOffset, textW);
                }
            } else {
                Sprite bf = buf[idx];
                if (val == idx) {
                    int sw = textW;
                    int iy = itemY + textOffset;
                    int ix = ui;
                    int slotIndex = item + 1;
                    if (buttonImages[slotIndex] == null && buttonImages[slotIndex] != null
                            && !buttonImages[slotIndex].equals(bf) && cachedWidths[slotIndex] != textWidth(bf, 0)) {
                        setSlot(slotIndex, 0, bf);
                    }
                    // The slot is (re)filled when it is empty or its cached width no longer
                    // matches the sprite. This keeps cachedWidths[slotIndex] valid for the width
                    // test below.
                    if (buttonImages[slotIndex] == null || cachedWidths[slotIndex] != textWidth(bf, 0)) {
                        setSlot(slotIndex, 0, bf);
                    }
                    if (cachedWidths[slotIndex] <= sw) {
                        drawBuffer(bf, 0, ix + (sw >> 1), iy, 17);
                    } else {
                        // too wide: draw two copies clipped to the row so the label can scroll
                        int clipX = renderer.getClipX();
                        int clipY = renderer.getClipY();
                        int clipW = renderer.getClipWidth();
                        int clipH = renderer.getClipHeight();
                        drawSprite(ix, clipY, sw, clipH);
                        drawBuffer(bf, 0, ix - buttonY[slotIndex], iy, 20);
                        // The second copy follows the first at its width plus a 20-pixel gap, so a
                        // label offset by buttonY wraps around within the row.
                        drawBuffer(bf, 0, ix - buttonY[slotIndex] + cachedWidths[slotIndex] + 20, iy, 20);
                        drawSprite(clipX, clipY, clipW, clipH);
                    }
                } else {
                    drawClipped(bf, 0, ui, itemY + textOffset, textW, 17);
                }
            }
            sy += rowH;
        }
    }

    /**
     * upFrame and downFrame select arrow tile frame 0 or 1. With hasButtons they show whether rows
     * lie above or below the window. Otherwise both are 1 unless everything fits in a list of
     * fewer than 2 entries.
     */
    private static void drawScrollableList(int x, int y, int h, int first, int visibleCount, int totalCount, boolean drawFrame, boolean hasButtons) {
        x += 3;
        int arrowH = getHeight(153, 0);
        int trackY = y + arrowH + 1 + 2;
        int trackHeight = h - (arrowH + 1 + 2 << 1);
        int upFrame;
        int downFrame;
        int type;
        int thumbH;
        int thumbY;
        if (visibleCount >= totalCount) {
            if (hasButtons) {
                upFrame = 0;
                downFrame = 0;
                type = 0;
                thumbH = trackHeight;
                thumbY = trackY;
            } else {
                if (totalCount < 2) {
                    upFrame = 0;
                    downFrame = 0;
                } else {
                    upFrame = 1;
                    downFrame = 1;
                }
                type = 0;
                thumbH = trackHeight;
                thumbY = trackY;
            }
        } else {
            if (hasButtons) {
                upFrame = first > 0 ? 1 : 0;
                downFrame = first + visibleCount < totalCount ? 1 : 0;
            } else {
                upFrame = 1;
                downFrame = 1;
            }
            type = 2;
            // The thumb is proportional to the share of rows visible, with a minimum of 18. It is
            // halved when the track is barely taller than 18. Example: track 100, 5 of 20 visible
            // gives thumbH 25 and thumbY = trackY + 75 * first / 15. totalCount > visibleCount
            // here, so the divisor is never zero.
            thumbH = Math.max(18, trackHeight * visibleCount / totalCount);
            if (trackHeight - 18 <= totalCount / (visibleCount + 1) + 1) {
                thumbH /= 2;
            }
            thumbY = trackY + (trackHeight - thumbH) * first / (totalCount - visibleCount);
        }
        int upY = y + 2;
        int downY = y + h - 2 - arrowH;
        drawTile(153, upFrame, x, upY);
        drawTile(152, downFrame, x, downY);
        if (type == 2) {
            drawScrollbar(x, trackY, trackHeight, 1);
        }
        drawScrollbar(x, thumbY, thumbH, type);
        if (drawFrame) {
            x -= 2;
            int w = getWidth(156, 0) + 4;
            setPaletteColor(48);
            fillRegion(x, y, w, 1);
            fillRegion(x, y + h - 1, w, 1);
            fillRegion(x + w, y, 1, h);
        }
    }

    /**
     * A bar shorter than both caps (unless type 2) is split between them, each cap clipped to its
     * part. Example: caps 6 and 6 with h 8 give a top part of 6 and a bottom part of 2.
     */
    private static void drawScrollbar(int x, int y, int h, int type) {
        int h2 = getHeight(155, type);
        int h3 = getHeight(154, type);
        boolean min = type == 2;
        int clipX = renderer.getClipX();
        int clipY = renderer.getClipY();
        int clipW = renderer.getClipWidth();
        int clipH = renderer.getClipHeight();
        drawSprite(clipX, y, clipW, h);
        if (h < h2 + h3 && !min) {
            h2 = h - (h2 + h3 - h >> 1);
            drawSprite(clipX, y, clipW, h2);
            drawTile(155, type, x, y);
            drawSprite(clipX, y + h2, clipW, h - h2);
            drawTile(154, type, x, y + h - h3);
        } else {
            drawTile(155, type, x, y);
            drawTile(154, type, x, y + h - h3);
            drawSprite(clipX, y + h2, clipW, h - (h2 + h3));
            drawTile(156, type, x, y + h2);
        }
        drawSprite(clipX, clipY, clipW, clipH);
    }

    private static int getScrollbarInset() {
        return getWidth(156, 0) + 6;
    }

    /**
     * Moves value toward target by delta * mult >> div, always at least 1 and never past target.
     * Example: 0 toward 10 with mult 1, div 2 gives 2.
     */
    public static int easeTowards(int value, int target, int mult, int div) {
        if (value != target) {
            int delta = target - value;
            int dt = delta * mult >> div;
            if (dt == 0) {
                dt = signum(delta);
            } else if ((delta > 0 && value + dt > target) || (delta < 0 && value + dt < target)) {
                dt = delta;
            }
            value += dt;
        }
        return value;
    }

    /**
     * menu has 12 slots: 5 for the header plus 7 items. menuLinks is copied after the five toggle
     * items, so it lacks items 3 and 543, which only menuTable holds. lines uses 9 of its 25
     * slots.
     */
    public static void initTables() {
        short[] menu;
        GameLogic.initMenuLayout(menu = new short[12], 470, 13);
        GameLogic.appendItem(menu, 589);
        GameLogic.appendItem(menu, 666);
        GameLogic.appendItem(menu, 665);
        GameLogic.appendItem(menu, 125);
        GameLogic.appendItem(menu, 546);
        GameLogic.copyMenu(menuLinks = new short[menu[0] + 5], menu);
        GameLogic.appendItem(menu, 3);
        GameLogic.appendItem(menu, 543);
        menuTable = menu;
        short[] lines;
        GameLogic.initMenuLayout(lines = new short[25], 296, 13);
        GameLogic.appendItem(lines, 653);
        GameLogic.appendItem(lines, 704);
        GameLogic.appendItem(lines, 706);
        GameLogic.appendItem(lines, 710);
        GameLogic.appendItem(lines, 708);
        GameLogic.appendItem(lines, 712);
        GameLogic.appendItem(lines, 645);
        GameLogic.appendItem(lines, 643);
        GameLogic.appendItem(lines, 661);
        lineTable = lines;
        activeIndex = -1;
    }
}
