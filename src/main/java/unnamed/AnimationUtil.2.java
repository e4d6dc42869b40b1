package unnamed;

public final class AnimationUtil {
    private static byte[] scratchBytes;
    private static byte[][] tileData;
    private static int headerOffset;
    private static ImageHolder[][] frameCache = new ImageHolder[3][33];
    private static short menuSelection = 0;
    private static short focusIndex2 = 0;
    private static short[][] tileRows;
    private static short[][] alternateCommands;
    private static short[][] cellData;
    private static int[] commandSpan = { 6, 8, 8, 8, 8, 8, 8, 4, 8, 0, 1, 6 };
    /**
     * Record length in shorts for each command code 0 to 11, used as the stride when walking
     * cellData.
     */
    private static int[] charWidths = { 4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4 };
    public static Entity currentScreen3;
    public static int cameraX;
    public static int cameraY;
    /**
     * lastLevel and frameCount2 hold the camera's travel target in 16.16 fixed point.
     */
    public static int lastLevel;
    public static int frameCount2;
    private static boolean arrived;
    public static int selectedIndex;
    public static AnimationState fontRenderer;
    private static int cursorX;

    public static boolean isPaused = false;

    private static int cursorRow;
    private static int cursorCol;
    public static int filter;
    public static boolean dirty;
    public static boolean isPaused2;
    public static boolean isDirty;
    public static boolean confirmed;
    public static boolean cheatEnabled;
    public static int state;
    private static short[] buffer;
    private static int[] crcTable;
    private static byte[] fontDescent;
    private static int[] buttonY = new int[22];
    public static int auxValue;
    public static int auxValue2;
    public static Renderer renderer;

    public static final boolean drawLayer(int index, int startOffset, int originX, int originY, int linkIndex, int maxHits,
                                          int[] anchorOut) {
        if (index < 0) {
            return false;
        }
        // bit 0x4000 marks a mirrored layer
        int dir = 1;
        if ((index & 0x4000) != 0) {
            index &= ~0x4000;
            dir = -1;
        }
        // Images come from the layer chosen by setLayer.
        ImageHolder[] images = frameCache[headerOffset];
        byte[][] tiles = tileData;
        boolean found = false;
        short[] cells = cellData[index];
        int pos = getTileValue(index, startOffset);
        int end = getTileNextOffset(index, startOffset);
        short[] linkCells;
        if (linkIndex >= 0) {
            linkCells = cellData[linkIndex];
        } else {
            linkCells = null;
        }
        short cmd;
        // Each command occupies charWidths[cmd] shorts. cmd is read in the condition and then used
        // by the increment to step to the next record.
        for (; pos < end; pos += charWidths[cmd]) {
            if ((cmd = cells[pos]) == 0 || cmd == 11) {
                short ref = cells[pos + 3];
                short imageIdx = (short) tiles[0][ref];
                short srcX = (short) tiles[1][ref];
                short srcY = (short) tiles[2][ref];
                short w = (short) tiles[3][ref];
                short h = (short) tiles[4][ref];
                int drawX = originX + dir * cells[pos + 1];
                int drawY = originY + cells[pos + 2];
                // Mirroring negates the x offset and then subtracts the width, so the sprite's far
                // edge lands where its near edge was. Example: origin 100, offset 10, width 6
                // draws at 110 unmirrored and at 100 - 10 - 6 = 84 mirrored.
                if (dir < 0) {
                    drawX -= w;
                }
                ImageHolder img;
                // The index is read as unsigned. A missing image skips only this sprite, and the
                // link pass below still runs.
                if ((img = images[imageIdx & 0xFFFF]) != null) {
                    int flip = 0;
                    // Command 11 is drawn flipped when not mirrored. Mirroring swaps which of 0
                    // and 11 gets flip 2, so a mirrored 11 draws unflipped.
                    if (dir > 0 && cmd == 11 || dir < 0 && cmd == 0) {
                        flip = 2;
                    }
                    drawSpriteEx(img, srcX, srcY, w, h, flip, drawX, drawY);
                }
                if (linkCells != null) {
                    int linkCount = getCommandCount(linkIndex);
                    for (int link = 0; link < linkCount; link++) {
                        int linkPos = getTileValue(linkIndex, link);
                        // Only the first link entry whose ref matches this cell's ref is used; the
                        // break below ends the search.
                        if (ref == (linkCells[linkPos + 3] & 0xFFFF)) {
                            int linkEnd = getTileNextOffset(linkIndex, link);
                            short baseX = linkCells[linkPos + 1];
                            short baseY = linkCells[linkPos + 2];
                            int hitCount = 0;
                            // The do-while always advances at least one record. It stops on the
                            // maxHits-th command-0 record or at linkEnd, so maxHits of 0 or less
                            // still takes one step.
                            do {
                                linkPos += charWidths[linkCells[linkPos]];
                                if (linkPos < linkEnd && linkCells[linkPos] == 0) {
                                    hitCount++;
                                }
                            } while (hitCount < maxHits && linkPos < linkEnd);
                            if (anchorOut != null) {
                                found = true;
                                // The anchor comes from the last record of the link range, taken
                                // as a command-7 record (width 3). Its offset is relative to the
                                // link's base position. found is set only when anchorOut is given.
                                int anchorPos = linkEnd - charWidths[7];
                                anchorOut[0] = drawX + linkCells[anchorPos + 1] - baseX;
                                anchorOut[1] = drawY + linkCells[anchorPos + 2] - baseY;
                            }
                            if (linkPos < linkEnd) {
                                int offX = linkCells[linkPos + 1] - baseX;
                                int offY = linkCells[linkPos + 2] - baseY;
                                short ref2 = linkCells[linkPos + 3];
                                short img2Idx = (short) tiles[0][ref2];
                                short src2X = (short) tiles[1][ref2];
                                short src2Y = (short) tiles[2][ref2];
                                short w2 = (short) tiles[3][ref2];
                                short h2 = (short) tiles[4][ref2];
                                ImageHolder img2 = images[img2Idx & 0xFFFF];
                                if (img != null) {
                                    int flipOff;
                                    if (dir > 0 && cmd == 11 || dir < 0 && cmd == 0) {
                                        flipOff = 2;
                                        // When the secondary sprite is flipped, its offset is
                                        // negated and shifted by the width difference so it stays
                                        // aligned on the mirrored side. Example: offX 4, w 10, w2
                                        // 6 gives -4 - (6 - 10) = 0.
                                        offX = -offX - (w2 - w);
                                    } else {
                                        flipOff = 0;
                                    }
                                    drawSpriteEx(img2, src2X, src2Y, w2, h2, flipOff, offX + drawX, offY + drawY);
                                }
                            }
                            break;
                        }
                    }
                }
            } else {
                drawCommand(originX, originY, cells, pos, dir);
            }
        }
        return found;
    }

    private static void drawCommand(int x, int y, short[] cells, int pos, int dir) {
        short cmd;
        switch (cmd = cells[pos]) {
            case 3:
            case 4:
            case 5:
            case 6: {
                short w = cells[pos + 3];
                short h = cells[pos + 4];
                int px = x + dir * cells[pos + 1];
                int py = y + cells[pos + 2];
                // Same mirroring rule as sprites: negate the x offset and subtract the width.
                if (dir < 0) {
                    px -= w;
                }
                switch (cmd) {
                    case 3:
                        drawFrame(px, py, w, h);
                        return;
                    case 4:
                        fillRegion(px, py, w, h);
                        return;
                    case 5:
                        renderer.drawArc(px, py, w, h, 0, 360);
                        return;
                    case 6:
                        renderer.fillArc(px, py, w, h, 0, 360);
                        return;
                    default:
                        return;
                }
            }
            case 8: {
                // Both line endpoints are mirrored, and no width correction is needed.
                int x1 = x + dir * cells[pos + 1];
                int y1 = y + cells[pos + 2];
                int x2 = x + dir * cells[pos + 3];
                int y2 = y + cells[pos + 4];
                renderer.drawLine(x1, y1, x2, y2);
                return;
            }
            case 10:
                // The color set here applies to the primitives that follow in the same frame.
                setPaletteColor((int) cells[pos + 1]);
                break;
        }
    }

    public static final int getCommandCount(int index) {
        // Masking the mirror bit lets a mirrored index share the same rows as its unmirrored form.
        return tileRows[index & ~0x4000].length;
    }

    public static final short getCommand(int index, int i) {
        return tileRows[index & ~0x4000][i];
    }

    /**
     * Bounding width of one frame: the smallest left edge to the largest left plus extent. A
     * line's extent added to its smaller x gives its larger x. Example: a sprite at -4 of width 10
     * and a line from 2 to 12 give 12 - (-4) = 16. An empty frame returns 0.
     */
    public static final int getWidth(int index, int offset) {
        int cell = index & ~0x4000;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        short[] cells = cellData[cell];
        int pos = getTileValue(cell, offset);
        int end = getTileNextOffset(cell, offset);
        if (pos == end) {
            return 0;
        }
        short cmd;
        for (; pos < end; pos += charWidths[cmd]) {
            // Command 10 carries a color, not a position, so it is left out of the bounds.
            if ((cmd = cells[pos]) != 10) {
                short left;
                switch (cells[pos]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 11:
                        left = cells[pos + 1];
                        break;
                    case 8: {
                        short first = cells[pos + 1];
                        short second = cells[pos + 3];
                        left = first < second ? first : second;
                        break;
                    }
                    default:
                        left = 0;
                        break;
                }
                short minCell = left;
                int extent;
                switch (cells[pos]) {
                    case 0:
                    case 11: {
                        int idx = cells[pos + 3] & 0xFFFF;
                        extent = tileData[3][idx];
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        extent = cells[pos + 3];
                        break;
                    case 8:
                        extent = Math.abs(cells[pos + 1] - cells[pos + 3]);
                        break;
                    default:
                        extent = 0;
                        break;
                }
                int total = left + extent;
                if (minCell < min) {
                    min = minCell;
                }
                if (total > max) {
                    max = total;
                }
            }
        }
        return max - min;
    }

    /**
     * Same as getWidth on the y axis, using tile heights and the second coordinate of each record.
     */
    public static final int getHeight(int index, int offset) {
        int cell = index & ~0x4000;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        short[] cells = cellData[cell];
        int pos = getTileValue(cell, offset);
        int end = getTileNextOffset(cell, offset);
        if (pos == end) {
            return 0;
        }
        short cmd;
        for (; pos < end; pos += charWidths[cmd]) {
            if ((cmd = cells[pos]) != 10) {
                short top;
                switch (cells[pos]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 11:
                        top = cells[pos + 2];
                        break;
                    case 8: {
                        short first = cells[pos + 2];
                        short second = cells[pos + 4];
                        top = first < second ? first : second;
                        break;
                    }
                    default:
                        top = 0;
                        break;
                }
                short minTop = top;
                int extent;
                switch (cells[pos]) {
                    case 0:
                    case 11: {
                        int idx = cells[pos + 3] & 0xFFFF;
                        extent = tileData[4][idx];
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        extent = cells[pos + 4];
                        break;
                    case 8:
                        extent = Math.abs(cells[pos + 2] - cells[pos + 4]);
                        break;
                    default:
                        extent = 0;
                        break;
                }
                int total = top + extent;
                if (minTop < min) {
                    min = minTop;
                }
                if (total > max) {
                    max = total;
                }
            }
        }
        return max - min;
    }

    /**
     * Counts command-7 records, so valid nth values for getMarker are 0 up to this count minus
     * one.
     */
    public static final int countMarkers(int index, int offset) {
        int cell = index & ~0x4000;
        int count = 0;
        short[] cells = cellData[cell];
        int pos = getTileValue(cell, offset);
        int end = getTileNextOffset(cell, offset);
        short cmd;
        for (; pos < end; pos += charWidths[cmd]) {
            if ((cmd = cells[pos]) == 7) {
                count++;
            }
        }
        return count;
    }

    /**
     * Mirroring negates only x. If the nth command-7 record is absent, out is zeroed and false is
     * returned. out needs at least 2 slots.
     */
    public static final boolean getMarker(int[] out, int index, int offset, int nth) {
        int flip = 0;
        if ((index & 0x4000) != 0) {
            index &= ~0x4000;
            flip = 1;
        }
        int seen = 0;
        short[] cells = cellData[index];
        int pos = getTileValue(index, offset);
        int end = getTileNextOffset(index, offset);
        short cmd;
        for (; pos < end; pos += charWidths[cmd]) {
            if ((cmd = cells[pos]) == 7) {
                if (seen == nth) {
                    out[0] = cells[pos + 1];
                    out[1] = cells[pos + 2];
                    if (flip != 0) {
                        out[0] = -out[0];
                    }
                    return true;
                }
                seen++;
            }
        }
        out[0] = 0;
        out[1] = 0;
        return false;
    }

    /**
     * Always reads frame 0; the offset argument is not used. The command-2 rectangle is returned
     * unmirrored, and out needs at least 4 slots.
     */
    public static final boolean getAnchor(int[] out, int index, int offset, int nth) {
        if ((index & 0x4000) != 0) {
            index &= ~0x4000;
        }
        int seen = 0;
        short[] cells = cellData[index];
        int pos = getTileValue(index, 0);
        int end = getTileNextOffset(index, 0);
        short cmd;
        for (; pos < end; pos += charWidths[cmd]) {
            if ((cmd = cells[pos]) == 2) {
                if (seen == nth) {
                    out[0] = cells[pos + 1];
                    out[1] = cells[pos + 2];
                    out[2] = cells[pos + 3];
                    out[3] = cells[pos + 4];
                    return true;
                }
                seen++;
            }
        }
        out[0] = 0;
        out[1] = 0;
        out[2] = 0;
        out[3] = 0;
        return false;
    }

    public static final void drawAt(AnimationState anim, int x, int y) {
        drawTile(anim.animId, anim.frame, x, y);
    }

    /**
     * Values outside 0 to 2 are ignored, matching the first dimension of frameCache.
     */
    public static final void setLayer(int i) {
        if (i >= 0 && i < 3) {
            headerOffset = i;
        }
    }

    private static void clearElements(Element[] elements, Element value) {
        int length = elements.length;
        while (--length >= 0) {
            elements[length] = null;
        }
    }

    public static final void clearUnits(Entity[] units, Entity value) {
        int length = units.length;
        while (--length >= 0) {
            units[length] = null;
        }
    }

    public static final void fillBytes(byte[] bytes, int value) {
        int length = bytes.length;
        while (--length >= 0) {
            bytes[length] = (byte) value;
        }
    }

    // Always fills with -1; the value argument is not used.
    public static final void fillShorts(short[] shorts, int value) {
        int length = shorts.length;
        while (--length >= 0) {
            shorts[length] = -1;
        }
    }

    public static final void fillInts(int[] ints, int value) {
        int length = ints.length;
        while (--length >= 0) {
            ints[length] = value;
        }
    }

    public static final int indexOfInt(int value, int[] ints) {
        int target = value;
        int length = ints.length;
        for (int i = 0; i < length; i++) {
            if (ints[i] == target) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfShort(int value, short[] shorts) {
        return indexOfShortFrom(value, shorts, 0);
    }

    public static final int indexOfShortFrom(int value, short[] shorts, int from) {
        int length = shorts.length;
        for (; from < length; from++) {
            if (shorts[from] == value) {
                return from;
            }
        }
        return -1;
    }

    public static final int indexOfByte(int value, byte[] bytes) {
        int target = value;
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            if (bytes[i] == target) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfEntity(Entity entity, Entity[] entities) {
        Entity target = entity;
        int length = entities.length;
        for (int i = 0; i < length; i++) {
            // Null slots are skipped, and matching uses equals.
            if (entities[i] != null && entities[i].equals(target)) {
                return i;
            }
        }
        return -1;
    }

    // Returns the first entry with bit 2 set; the value argument is not used.
    public static final int indexOfFlaggedShort(int value, short[] shorts) {
        int length = shorts.length;
        for (int i = 0; i < length; i++) {
            if ((shorts[i] & 2) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * nth is zero-based and only nonzero entries are counted; the value argument is not used.
     */
    public static final int indexOfNthNonZero(int nth, byte[] bytes, int value) {
        int seen = 0;
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            if (bytes[i] != 0 && seen++ == nth) {
                return i;
            }
        }
        return -1;
    }

    /**
     * nth is zero-based and counts only entries that share a bit with mask.
     */
    public static final int indexOfNthMaskedShort(int nth, short[] shorts, int mask) {
        int seen = 0;
        int length = shorts.length;
        for (int i = 0; i < length; i++) {
            if ((shorts[i] & mask) != 0 && seen++ == nth) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfNthMaskedInt(int nth, int[] ints, int mask) {
        int seen = 0;
        int length = ints.length;
        for (int i = 0; i < length; i++) {
            if ((ints[i] & mask) != 0 && seen++ == nth) {
                return i;
            }
        }
        return -1;
    }

    public static final int countByte(int value, byte[] bytes) {
        int count = 0;
        for (byte current : bytes) {
            if (current == value) {
                count++;
            }
        }
        return count;
    }

    public static final int countMaskedInts(int mask, int[] ints) {
        int bits = mask;
        int count = 0;
        for (int current : ints) {
            if ((current & bits) != 0) {
                count++;
            }
        }
        return count;
    }

    public static final int countMaskedShorts(int mask, short[] shorts) {
        int bits = mask;
        int count = 0;
        for (short current : shorts) {
            if ((current & bits) != 0) {
                count++;
            }
        }
        return count;
    }

    public static byte[][] asByteTable(byte[][] table) {
        return table;
    }

    public static short[][] asShortTable(short[][] table) {
        return table;
    }

    public static int[][] asIntTable(int[][] table) {
        return table;
    }

    public static byte[][][] asByteTable3D(byte[][][] table) {
        return table;
    }

    public static void clearKeys2() {
        isPaused2 = false;
        isDirty = false;
        confirmed = false;
        cheatEnabled = false;
    }

    public static void updateKeys() {
        if (isPaused) {
            return;
        }
        // The four flags drive movement in updateMovement: isDirty is +x, isPaused2 is -x,
        // confirmed is +y, cheatEnabled is -y.
        isPaused2 = isKeyDown(648);
        isDirty = isKeyDown(1296);
        cheatEnabled = isKeyDown(416);
        confirmed = isKeyDown(1600);
        boolean anyKey = isKeyDown(648) || isKeyDown(1296) || isKeyDown(416) || isKeyDown(1600);
        if (anyKey) {
            MatchController.clearSelection();
        }
    }

    public static void handleSelection() {
        if (isPaused) {
            return;
        }
        MatchController.clearSelection();
        Entity selected;
        // Selecting the leader opens the target menu; any other selected entity starts an action.
        // Both require the camera to have arrived.
        if ((selected = currentScreen3) != null && arrived) {
            if (selected != null && selected.equals(MatchController.leader)) {
                MatchController.openTargetMenu();
                return;
            }
            MatchController.startAction(selected);
            return;
        }
        // In state 5 with no selection, an order is queued at the camera's tile only if that tile
        // is passable.
        if (MatchController.state == 5 && arrived) {
            int tileX = Geometry.toTileX(cameraX, cameraY);
            int tileY = Geometry.toTileY(cameraX, cameraY);
            if (GameLogic.saveData.isPassable(tileX, tileY)) {
                MatchController.queueOrder(70, null, tileX, tileY);
            }
        }
    }

    public static void renderSelection() {
        if (isPaused) {
            return;
        }
        if (state == 1) {
            return;
        }
        cursorRow = cameraX;
        cursorCol = cameraY;
        // While a target is being picked with a selection, the cursor follows the travel target
        // rather than the camera.
        if (MatchController.pickingTarget && currentScreen3 != null) {
            cursorRow = lastLevel;
            cursorCol = frameCount2;
        }
        // Positions are 16.16 fixed point; >> 16 gives whole units, which are then offset by the
        // viewport.
        cursorRow = (cursorRow >> 16) + GameLogic.saveData.viewportLeft();
        cursorCol = (cursorCol >> 16) + GameLogic.saveData.viewportTop();
        if (MatchController.pickingTarget) {
            MatchController.drawTooltip(cursorRow, cursorCol);
            return;
        }
        drawAt(fontRenderer, cursorRow, cursorCol);
        int actionId;
        if (arrived && currentScreen3 != null && selectedIndex < 1000 && (actionId = currentScreen3.getAction()) != 434) {
            int textW = stringWidth(actionId, 0);
            int descent = fontDescent[0] - 2;
            int boxW = textW + 3 + 3;
            int boxH = descent + 2 + 2;
            // The box is clamped to the left edge only; top may go negative. Example: textW 20
            // gives boxW 26, and a cursor at x 10 gives left = max(0, -21) = 0.
            int left = Math.max(0, cursorRow - 5 - boxW);
            int top = cursorCol - 5 - boxH;
            setPaletteColor(48);
            drawFrame(left, top, boxW, boxH);
            setPaletteColor(47);
            fillRegion(left + 1, top + 1, boxW - 1, boxH - 1);
            drawText(actionId, 0, left + 3 + (textW >> 1), top + 2, 17);
        }
    }

    public static void updateMovement(int elapsed) {
        if (MatchController.isPhaseActive()) {
            return;
        }
        if (!MatchController.inMenu) {
            if (!dirty) {
                // Each held key adds one unit in 16.16 fixed point. Opposite keys cancel, and only
                // the resulting direction matters here.
                int dx = (isDirty ? 65536 : 0) + (isPaused2 ? -65536 : 0);
                int dy = (confirmed ? 65536 : 0) + (cheatEnabled ? -65536 : 0);
                if (dx != 0 || dy != 0) {
                    int dir = atan2Fixed(dy, dx);
                    int rangeX = MatchController.panelWidth << 16;
                    int rangeY = MatchController.panelHeight << 16;
                    Entity best = null;
                    // Squared distances below are in the same >> 8 units. Candidates farther than
                    // 5632 in those units are never picked.
                    long bestDist = 5632 * 5632;
                    int camX = cameraX;
                    int camY = cameraY;
                    int angle = wrapAngle(dir);
                    Entity[] entities;
                    int length = (entities = MatchController.getEntities()).length;
                    int flag = filter;
                    for (int idx = 0; idx < length; idx++) {
                        Entity e;
                        (e = entities[idx]).getScreenPos(MatchController.scratch);
                        int ex = MatchController.scratch[0];
                        int ey = MatchController.scratch[1];
                        if ((e == null || !e.equals(currentScreen3)) && e.hasFlag(flag)) {
                            int absX = Math.abs(camX - ex);
                            int absY = Math.abs(camY - ey);
                            // A candidate must be within the panel range on both axes, not at the
                            // camera's own position, and inside the angle window around the
                            // pressed direction. The difference is wrapped before comparing.
                            if (absX <= rangeX && absY <= rangeY && (absX != 0 || absY != 0) && Math.abs(wrapAngle(angle - atan2Fixed(ey - camY, ex - camX))) < 51472) {
                                long dxs = camX - ex >> 8;
                                long dys = camY - ey >> 8;
                                long distSq;
                                if ((distSq = dxs * dxs + dys * dys) < bestDist) {
                                    best = e;
                                    bestDist = distSq;
                                }
                            }
                        }
                    }
                    Entity chosen = best;
                    if (best != null) {
                        setSelected(chosen);
                        // cursorX is a countdown, reduced by elapsed below. Free panning waits
                        // until it reaches 0, so a jump to a new target is not immediately
                        // overridden.
                        cursorX = 200;
                    }
                }
            }
            if (dirty) {
                if (currentScreen3 != null) {
                    currentScreen3.getScreenPos(MatchController.scratch);
                    lastLevel = MatchController.scratch[0];
                    frameCount2 = MatchController.scratch[1];
                }
                // Distances are taken after >> 8, so dist is compared against step using dist <<
                // 8. Once the remaining distance is within one step, the camera snaps exactly onto
                // the target, so the equality test below can become true.
                int step = elapsed * 9830;
                int distX = lastLevel - cameraX >> 8;
                int distY = frameCount2 - cameraY >> 8;
                int dist = hypotFixed(distX, distY);
                if (step >= dist << 8) {
                    cameraX = lastLevel;
                    cameraY = frameCount2;
                } else {
                    int angle2 = divFixed(step, dist);
                    cameraX += mulFixed(distX, angle2);
                    cameraY += mulFixed(distY, angle2);
                }
                // dirty clears only when the camera equals the target exactly, which the snap
                // above guarantees is reached.
                arrived = cameraX == lastLevel && cameraY == frameCount2;
                dirty = dirty && !arrived;
            } else if (cursorX <= 0) {
                int stepX = elapsed * ((isDirty ? 6553 : 0) + (isPaused2 ? -6553 : 0));
                int stepY = elapsed * ((confirmed ? 6553 : 0) + (cheatEnabled ? -6553 : 0));
                cameraX += stepX;
                cameraY += stepY;
                // With no key held, the camera re-locks onto the selected entity's current
                // position, so it follows the entity as it moves.
                if (stepX == 0 && stepY == 0) {
                    if (currentScreen3 != null && arrived) {
                        currentScreen3.getScreenPos(MatchController.scratch);
                        lastLevel = MatchController.scratch[0];
                        frameCount2 = MatchController.scratch[1];
                        cameraX = MatchController.scratch[0];
                        cameraY = MatchController.scratch[1];
                    }
                } else {
                    // Panning by hand drops the selection and cancels the countdown. The target
                    // then becomes the clamped camera position.
                    currentScreen3 = null;
                    cursorX = 0;
                    // Map size is widthTiles * 8 horizontally and heightTiles * 4 vertically, in
                    // 16.16, with a margin of 983040 (15 << 16) on each side. Example: 40 tiles
                    // wide gives a camera x range of 15 to 305.
                    int maxX = (GameLogic.saveData.mainLayer.widthTiles << 3 << 16) - 983040;
                    int maxY = (GameLogic.saveData.mainLayer.heightTiles << 2 << 16) - 983040;
                    cameraX = clamp(cameraX, 983040, maxX);
                    cameraY = clamp(cameraY, 983040, maxY);
                    lastLevel = cameraX;
                    frameCount2 = cameraY;
                    arrived = true;
                    selectedIndex = 0;
                }
            }
            // selectedIndex accumulates time while arrived. renderSelection shows the action box
            // only while it is below 1000.
            if (arrived) {
                selectedIndex += elapsed;
            } else {
                selectedIndex = 0;
            }
        }
        if (currentScreen3 != null && cursorX > 0) {
            cursorX -= elapsed;
        }
        // Picks between two cursor animations depending on whether the cursor is locked onto a
        // selection or an action is in progress.
        int cmd = arrived && currentScreen3 != null || MatchController.inAction ? 122 : 121;
        fontRenderer.setAnimation(cmd, 4);
        fontRenderer.advance(elapsed);
    }

    /**
     * A non-null entity becomes the travel target and starts camera travel. Null makes the current
     * camera position the target and stops travel.
     */
    public static void setSelected(Entity entity) {
        currentScreen3 = entity;
        if (entity != null) {
            entity.getScreenPos(MatchController.scratch);
            lastLevel = MatchController.scratch[0];
            frameCount2 = MatchController.scratch[1];
            dirty = true;
            selectedIndex = 0;
            return;
        }
        lastLevel = cameraX;
        frameCount2 = cameraY;
        dirty = false;
    }
}
