/*
 * Runs the game's staged startup, one stage per runPhase call, and draws a progress bar after each
 * stage. It also draws the intro and outro screens and the two soft-key labels that slide up from
 * the bottom of a 176x208 screen. It keeps menus in short arrays with a five-entry header and
 * loads images in mask-selected batches using a cursor that persists across calls. It tracks
 * current, previous and pending state values and player and companion positions. Everything is
 * static and shared, and loadData(0), run by stage 7, must come before any image loading or table
 * lookup, since it fills imageIds and tables.
 */
package unnamed;

public final class GameLogic {

    /**
     * Set by the last startup stage. Until then, enterScene also clears AnimationUtil.locked.
     */
    private static boolean introShown = false;
    /**
     * Index of the next runPhase stage. It stays at 12 after the last stage, because stage 12
     * never increments it, so later calls repeat that stage.
     */
    private static int phase = 0;
    /**
     * Cleared by enterScene and set by drawIntro. GameScreen.render draws the outro only while
     * this is false and AnimationUtil.locked is true.
     */
    public static boolean frameDrawn;
    /**
     * Time of the last intro or outro frame. The difference from the current time is passed to
     * updateSlots as the step.
     */
    private static long lastFrameTime;
    /**
     * Soft-key labels are single bit values translated by labelTextId. Zero means no label.
     */
    private static int rightSoftKey;
    public static int leftSoftKey;
    /**
     * Milliseconds since each label last changed. These drive the slide-in offset and count up to
     * about 400.
     */
    private static long leftElapsed;
    private static long rightElapsed;
    /**
     * Pairs of (image id, flag mask) filled by loadData(0). cursor counts pairs, not array slots.
     */
    private static int[] imageIds;
    private static int cursor;
    public static GameState profile;
    public static Geometry saveData;
    public static int pendingState;
    public static int currentState;
    public static int previousState;
    /**
     * Rows of (byte, mapped id) pairs read by loadData(0) and then passed through
     * AnimationUtil.compact.
     */
    private static short[][] tables;
    private static int playerX;
    private static int playerY;
    private static int companionX;
    private static int companionY;
    public static int companionSlot;
    private static short[] layout = { 127, 126, 125, 54, 128, 129, 130 };

    /**
     * Does nothing while sound is disabled. Otherwise it flushes before updating, in that order.
     */
    public static void updateSound() {
        if (!Sound.enabled) {
            return;
        }
        Sound.flush();
        Sound.update();
    }

    /**
     * Each call does one loading step and redraws the bar. Stages 4 and 5 repeat until their
     * loader reports completion; on each unfinished call they move one unit from barSteps to
     * barPartSteps, so the bar still shows progress.
     */
    public static void runPhase() {
        switch (phase) {
            case 0: {
                AnimationUtil.requestState(3, 0);
                AnimationUtil.loadPalette();
                AnimationUtil.initCrcTable();
                AnimationUtil.drawLoadingBar(true);
                ++phase;
                break;
            }
            case 1: {
                AnimationUtil.initGlyphTables();
                AnimationUtil.loadStrings();
                Renderer.prepare(AnimationUtil.resources);
                AnimationUtil.drawLoadingBar(true);
                ++phase;
                break;
            }
            case 2: {
                AnimationUtil.initTables();
                AnimationUtil.drawLoadingBar(true);
                ++phase;
                break;
            }
            case 3: {
                Sound.init();
                Sound.load(0, "ui_toggle");
                Sound.load(1, "goalcomplete");
                AnimationUtil.drawLoadingBar(true);
                ++phase;
                break;
            }
            case 4: {
                // Only this stage resets barPartSteps when it finishes. Stage 5 leaves the reset
                // to stage 6.
                if (AnimationUtil.loadSpriteRects()) {
                    ++phase;
                    AnimationUtil.barPartSteps = 0;
                } else {
                    --AnimationUtil.barSteps;
                    ++AnimationUtil.barPartSteps;
                }
                AnimationUtil.drawLoadingBar(true);
                break;
            }
            case 5: {
                if (AnimationUtil.loadAnimations()) {
                    ++phase;
                } else {
                    --AnimationUtil.barSteps;
                    ++AnimationUtil.barPartSteps;
                }
                AnimationUtil.drawLoadingBar(true);
                break;
            }
            case 6: {
                AnimationUtil.clearBarPartSteps();
                AnimationUtil.drawLoadingBar(true);
                ++phase;
                break;
            }
            case 7: {
                // Must run before stage 11, whose waitUntilDone(1) reads the imageIds this call
                // fills.
                loadData(0);
                AnimationUtil.drawLoadingBar(true);
                ++phase;
                break;
            }
            case 8: {
                loadData(1);
                AnimationUtil.drawLoadingBar(true);
                ++phase;
                break;
            }
            case 9: {
                loadData(2);
                AnimationUtil.drawLoadingBar(true);
                ++phase;
                break;
            }
            case 10: {
                for (int i = 0; i < 1; ++i) {
                    AnimationUtil.playerNames[0] = new Sprite(8);
                    AnimationUtil.resetPlayerName(0);
                }
                (AnimationUtil.nameText = new Sprite(8)).setLength(1);
                AnimationUtil.nameText.setCharAt(0, AnimationUtil.upperAlphabet[0]);
                AnimationUtil.loadSettings();
                AnimationUtil.loadFonts();
                AnimationUtil.initLayout();
                AnimationUtil.drawLoadingBar(true);
                ++phase;
                break;
            }
            case 11: {
                // The pool is built only when none exists, so an existing pool survives. The
                // 25-entry ring of 100-capacity sprites is rebuilt every time this stage runs.
                if (AnimationUtil.bufferPool == null) {
                    AnimationUtil.bufferPool = new Sprite[10];
                    for (int i = 0; i < 10; ++i) {
                        AnimationUtil.bufferPool[i] = new Sprite();
                    }
                }
                AnimationUtil.bufRing = new Sprite[25];
                for (int i = 0; i < 25; ++i) {
                    AnimationUtil.bufRing[i] = new Sprite(100);
                }
                // Blocks until the image entries whose mask has bit 0 set are loaded.
                waitUntilDone(1);
                AnimationUtil.clearDirectionKeys();
                AnimationUtil.resetRandom();
                AnimationUtil.drawLoadingBar(true);
                ++phase;
                break;
            }
            case 12: {
                AnimationUtil.collectGarbage();
                introShown = true;
                // The mode is 5 unless currentPage is -1, in which case it is 4.
                int mode = 5;
                if (AnimationUtil.currentPage == -1) {
                    mode = 4;
                }
                AnimationUtil.resetMoreGames();
                AnimationUtil.requestState(1, mode);
                break;
            }
        }
    }

    /**
     * Picks a loading tip once, on the first call made while paused is false. Every call then
     * clears paused, so a paused call only delays the pick until the next call.
     */
    public static void tickSystem() {
        if (!AnimationUtil.paused && !AnimationUtil.initialized) {
            AnimationUtil.pickLoadingTip();
            AnimationUtil.initialized = true;
        }
        AnimationUtil.paused = false;
    }

    /**
     * Blocks the caller for two seconds at the end. Because lastFrameTime is taken before the
     * sleep, the first drawIntro step passed to updateSlots includes that wait.
     */
    public static void enterScene() {
        if (!introShown) {
            AnimationUtil.locked = false;
        }
        AnimationUtil.clearSlots();
        frameDrawn = false;
        updateSound();
        lastFrameTime = AnimationUtil.currentTime();
        AnimationUtil.sleepMillis(2000L);
    }

    /**
     * On the first frame after enterScene it resets menuFirstRow. It then clears the screen, tiles
     * the bottom strip, and draws a one-item menu box with the soft keys.
     */
    public static void drawIntro() {
        if (!frameDrawn) {
            AnimationUtil.menuFirstRow = -1;
        }
        frameDrawn = true;
        AnimationUtil.updateSlots((int) (AnimationUtil.currentTime() - lastFrameTime));
        AnimationUtil.setPaletteColor(48);
        AnimationUtil.fillRegion(0, 0, 176, 208);
        // Tiles are placed from x = 0 in steps of the tile's own width until x reaches 176. A
        // width of 44, for example, places tiles at 0, 44, 88 and 132.
        for (int tileWidth = AnimationUtil.getWidth(195, 0), x = 0; x < 176; x += tileWidth) {
            AnimationUtil.drawTile(195, 0, x, 208);
        }
        final short[] menu;
        // Six shorts hold the five header entries plus one item.
        initMenuLayout(menu = new short[6], 473, -1);
        appendItem(menu, 489);
        AnimationUtil.drawMenuBox(menu, 1);
        // draw the soft-key labels fully shown, then restore them
        final int savedLeft = leftSoftKey;
        final int savedRight = rightSoftKey;
        setSoftKeys(0, 8);
        // Setting both timers to 400 makes slideOffset return 0, so the labels are drawn at rest.
        rightElapsed = 400L;
        leftElapsed = 400L;
        drawMeters(0);
        // Restoring a label that differs from 0 or 8 restarts its timer at 0, so it slides in
        // again on the next meter draw.
        setSoftKeys(savedLeft, savedRight);
        lastFrameTime = AnimationUtil.currentTime();
    }

    /**
     * Works like drawIntro, but without the first-frame reset or the soft keys, and with a
     * different single item.
     */
    public static void drawOutro() {
        AnimationUtil.updateSlots((int) (AnimationUtil.currentTime() - lastFrameTime));
        AnimationUtil.setPaletteColor(48);
        AnimationUtil.fillRegion(0, 0, 176, 208);
        for (int tileWidth = AnimationUtil.getWidth(195, 0), i = 0; i < 176; i += tileWidth) {
            AnimationUtil.drawTile(195, 0, i, 208);
        }
        final short[] menu;
        initMenuLayout(menu = new short[6], 473, -1);
        appendItem(menu, 595);
        AnimationUtil.drawMenuBox(menu, 1);
        lastFrameTime = AnimationUtil.currentTime();
    }

    public static boolean hasItemSelected() {
        // True only for a key-2048 press while a right label is showing.
        return (AnimationUtil.wasKeyPressed(2048) && rightSoftKey != 0);
    }

    public static boolean isItemSelected(final int item) {
        return AnimationUtil.wasKeyPressed(2048) && rightSoftKey == item;
    }

    public static boolean isConfirmPressed() {
        // Key 4096 confirms only while a left label is showing. Key 4 confirms regardless of
        // labels.
        return (AnimationUtil.wasKeyPressed(4096) && leftSoftKey != 0) || AnimationUtil.wasKeyPressed(4);
    }

    public static boolean isBackPressed() {
        // Key 4096 counts as back only when the left label is exactly 4.
        return AnimationUtil.wasKeyPressed(4096) && leftSoftKey == 4;
    }

    /**
     * Only a changed label restarts its slide timer, so calling this every frame with the same
     * labels does not replay the slide.
     */
    public static void setSoftKeys(final int leftLabel, final int rightLabel) {
        if (rightLabel != rightSoftKey) {
            rightSoftKey = rightLabel;
            rightElapsed = 0L;
        }
        if (leftLabel != leftSoftKey) {
            leftSoftKey = leftLabel;
            leftElapsed = 0L;
        }
    }

    /**
     * Only single bit values from 1 to 32768 map to a text id. Zero, combined bits such as 3, and
     * any other value give -1, and drawMeters skips a side whose id is -1.
     */
    private static int labelTextId(final int labelBit) {
        if (labelBit == 0) {
            return -1;
        }
        if (labelBit == 1) {
            return 472;
        }
        if (labelBit == 2) {
            return 422;
        }
        if (labelBit == 4) {
            return 127;
        }
        if (labelBit == 8) {
            return 467;
        }
        if (labelBit == 16) {
            return 555;
        }
        if (labelBit == 32) {
            return 220;
        }
        if (labelBit == 64) {
            return 144;
        }
        if (labelBit == 128) {
            return 298;
        }
        if (labelBit == 256) {
            return 674;
        }
        if (labelBit == 512) {
            return 423;
        }
        if (labelBit == 1024) {
            return 353;
        }
        if (labelBit == 2048) {
            return 488;
        }
        if (labelBit == 4096) {
            return 142;
        }
        if (labelBit == 8192) {
            return 558;
        }
        if (labelBit == 16384) {
            return 1;
        }
        if (labelBit == 32768) {
            return 2;
        }
        return -1;
    }

    /**
     * Assumes nextRandom is not negative and max >= min. For example (3, 5) gives 3 + r % 3, a value
     * from 3 to 5.
     */
    public static int randomRange(final int min, final int max) {
        return min + AnimationUtil.nextRandom() % (max - min + 1);
    }

    /**
     * Returns 0 to 99 inclusive.
     */
    public static int randomPercent() {
        return randomRange(0, 99);
    }

    /**
     * Offset in pixels from 15 down to 0 as elapsed goes from 0 to duration. For example with
     * elapsed = 200 and duration = 400: 15 - 15*200/400 = 8.
     */
    private static int slideOffset(final long elapsed, final long duration) {
        // Reaching the division requires 0 <= elapsed < duration, so duration is then positive and
        // never zero.
        if (elapsed >= duration) {
            return 0;
        }
        if (elapsed < 0L) {
            return 15;
        }
        return (int) (15L + -15L * elapsed / duration);
    }

    /**
     * The timers stop adding at or above 400. One step can carry them past 400, which slideOffset
     * treats the same as 400.
     */
    public static void advanceTimers(final int delta) {
        // Each timer grows only while under 400, so a finished slide stays finished until
        // setSoftKeys resets the timer.
        if (leftElapsed < 400L) {
            leftElapsed += delta;
        }
        if (rightElapsed < 400L) {
            rightElapsed += delta;
        }
    }

    public static void redrawBackground() {
        drawTiles(0);
    }

    /**
     * Draws the bottom tile strip, then both soft-key labels over it.
     */
    public static void drawTiles(final int n) {
        for (int tileWidth = AnimationUtil.getWidth(195, 0), i = 0; i < 176; i += tileWidth) {
            AnimationUtil.drawTile(195, 0, i, 208);
        }
        drawMeters(0);
    }

    /**
     * The left label box starts at x = 11 and the right box ends at x = 165. Both sit at y = 208
     * plus the slide offset, so they rise 15 pixels as the timers run. Each box is at least 25
     * pixels wide. In "leftEndX + 11 >> 1" the addition binds first, giving the box centre.
     */
    private static void drawMeters(final int n) {
        final int leftTextId = labelTextId(leftSoftKey);
        final int rightTextId = labelTextId(rightSoftKey);
        if (leftTextId >= 0) {
            final Sprite leftText = AnimationUtil.getBuffer(leftTextId);
            final int leftOffset = slideOffset(leftElapsed, 400L);
            final int leftWidth = Math.max(25, AnimationUtil.textWidth(leftText, 0));
            final int leftTextY = 208 + leftOffset - 7;
            // With a width of 25: leftEndX = 11 + 25 - 4 = 32, the centre is (32 + 11) >> 1 = 21,
            // and the bar runs from x = 13 for 32 - 11 - 4 = 17 pixels.
            final int leftEndX = 11 + leftWidth - 4;
            final int leftCenterX = leftEndX + 11 >> 1;
            AnimationUtil.drawTile(198, 0, leftEndX, 208 + leftOffset);
            AnimationUtil.drawTile(196, 0, 11, 208 + leftOffset);
            drawBar(13, 208 + leftOffset, leftEndX - 11 - 4);
            AnimationUtil.drawBuffer(leftText, 0, leftCenterX, leftTextY, 3);
        }
        if (rightTextId >= 0) {
            final Sprite rightText = AnimationUtil.getBuffer(rightTextId);
            final int rightOffset = slideOffset(rightElapsed, 400L);
            final int rightWidth = Math.max(25, AnimationUtil.textWidth(rightText, 0));
            final int rightTextY = 208 + rightOffset - 7;
            // This mirrors the left side. A width of 25 gives rightStartX = 165 - 25 + 4 = 144, a
            // centre of (144 + 165) >> 1 = 154, and a bar from x = 146 that is 17 pixels wide.
            final int rightStartX = 165 - rightWidth + 4;
            final int rightCenterX = rightStartX + 165 >> 1;
            AnimationUtil.drawTile(198, 0, 165, 208 + rightOffset);
            AnimationUtil.drawTile(196, 0, rightStartX, 208 + rightOffset);
            drawBar(rightStartX + 2, 208 + rightOffset, 165 - rightStartX - 4);
            AnimationUtil.drawBuffer(rightText, 0, rightCenterX, rightTextY, 3);
        }
    }

    /**
     * Narrows the clip to the columns x to x + width, keeping the current vertical clip, so the
     * single tile is cut to the wanted width. The saved clip is then restored for later drawing.
     */
    private static void drawBar(final int x, final int y, final int width) {
        final int clipX = AnimationUtil.getClipX();
        final int clipY = AnimationUtil.getClipY();
        final int clipW = AnimationUtil.getClipWidth();
        final int clipH = AnimationUtil.getClipHeight();
        AnimationUtil.setClip(x, clipY, width, clipH);
        AnimationUtil.drawTile(197, 0, x, y);
        AnimationUtil.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Makes the next loadImages call start again from the first entry.
     */
    public static void resetCursor() {
        cursor = 0;
    }

    public static boolean loadImagesStep(final int mask) {
        return loadImages(mask, null, null, 0);
    }

    /**
     * imageIds holds pairs of (id, flag mask). At most one matching entry runs per call, starting
     * from the saved cursor. A run is retried up to 10 tries, flushing a frame between tries.
     * Returns true when all entries are done, or right away if an action is still not done after
     * 10 tries.
     */
    public static boolean loadImages(final int mask, final int[] paletteFrom, final int[] paletteTo, final int slot) {
        final int[] imageIds = GameLogic.imageIds;
        final int length = imageIds.length;
        int runCount = 0;
        int i;
        // i << 1 is the offset of pair i. The loop ends after one matching entry has run. For
        // example, with masks [2, 1, 1], mask 1 and cursor 0: the first call skips pair 0, runs
        // pair 1, saves cursor 2 and returns false (4 != 6). The second call runs pair 2 and
        // returns true.
        for (i = cursor; i << 1 < length && runCount < 1; ++i) {
            if ((imageIds[(i << 1) + 1] & mask) != 0x0) {
                int tries = 1;
                boolean done;
                while (!(done = AnimationUtil.loadFrame(imageIds[i << 1], paletteFrom, paletteTo, slot)) && tries < 10) {
                    ++tries;
                    AnimationUtil.reclaimMemory();
                }
                if (!done) {
                    // This return skips the cursor save, so the next call retries the same entry.
                    return true;
                }
                ++runCount;
            }
        }
        GameLogic.cursor = i;
        return i << 1 == length;
    }

    /**
     * Resets the cursor and then spins until every entry whose mask matches the given mask has run.
     */
    public static void waitUntilDone(final int mask) {
        // Resetting the cursor makes the scan start at the first entry even if earlier step calls
        // stopped partway.
        cursor = 0;
        while (!loadImages(mask, null, null, 0)) {}
    }

    /**
     * Scans every entry on each call, ignoring and not changing the cursor, and reclaims memory
     * once at the end.
     */
    public static void unloadImages(final int mask, final int slot) {
        final int[] imageIds = GameLogic.imageIds;
        final int length = imageIds.length;
        for (int i = 0; i << 1 < length; ++i) {
            if ((imageIds[(i << 1) + 1] & mask) != 0x0) {
                final int imageId = imageIds[i << 1];
                // A slot of -1 applies to slots 2, 1 and 0 in turn.
                if (slot == -1) {
                    int cacheSlot = 3;
                    while (--cacheSlot >= 0) {
                        AnimationUtil.unloadFrame(imageId, cacheSlot);
                    }
                } else {
                    AnimationUtil.unloadFrame(imageId, slot);
                }
            }
        }
        AnimationUtil.reclaimMemory();
    }

    /**
     * A visible-row count of -1 makes clampScroll leave the scroll alone.
     */
    public static void initMenu(final short[] menu, final int title) {
        initMenuLayout(menu, title, -1);
    }

    // menu layout: [0] item count, [1] title, [2] selection, [3] scroll, [4] visible rows, [5..] items
    public static void initMenuLayout(final short[] menu, final int title, final int visibleRows) {
        // The array needs room for the five header entries plus every item that will be appended.
        menu[1] = (short) title;
        menu[2] = 0;
        menu[3] = 0;
        menu[4] = (short) visibleRows;
        menu[0] = 0;
    }

    /**
     * Writes at index 5 plus the current count and has no capacity check, so after n appends the
     * array must hold at least 5 + n entries.
     */
    public static void appendItem(final short[] menu, final int item) {
        final short count = menu[0];
        menu[count + 5] = (short) item;
        menu[0] = (short) (count + 1);
    }

    public static boolean containsItem(final short[] menu, final int item) {
        // Only the counted items are searched. Entries past the count are ignored.
        for (int end = 5 + menu[0], i = 5; i < end; ++i) {
            if (item == menu[i]) {
                return true;
            }
        }
        return false;
    }

    public static void copyMenu(final short[] menu, final short[] source) {
        // Copies the header and only the source's counted items. The target must have at least
        // source[0] + 5 entries, and its entries beyond that keep their old values.
        System.arraycopy(source, 0, menu, 0, source[0] + 5);
    }

    /**
     * Keeps the selection within the visible window. For example, with 4 visible rows, scroll 0
     * and selection 5, the scroll becomes 5 - 4 + 1 = 2, showing rows 2 to 5. A selection of 1
     * with scroll 2 pulls the scroll back to 1.
     */
    public static void clampScroll(final short[] menu) {
        final short visibleRows;
        if ((visibleRows = menu[4]) <= 0) {
            return;
        }
        final short selection = menu[2];
        int scroll = menu[3];
        if (selection < scroll) {
            scroll = selection;
        } else if (selection >= scroll + visibleRows) {
            scroll = Math.max(0, selection - visibleRows + 1);
        }
        menu[3] = (short) scroll;
    }

    /**
     * Key 32 moves up and key 64 moves down, both wrapping. With 3 items at selection 0, up gives
     * (0 + 3 - 1) % 3 = 2. Both results are computed from the original selection, so if both keys
     * are pressed, down wins and gives 1. The method returns true only when the final selection
     * differs.
     */
    public static boolean scrollWrapping(final short[] menu) {
        final short count = menu[0];
        final short selection = menu[2];
        if (AnimationUtil.wasKeyPressed(32)) {
            menu[2] = (short) ((selection + count - 1) % count);
        }
        if (AnimationUtil.wasKeyPressed(64)) {
            menu[2] = (short) ((selection + 1) % count);
        }
        if (menu[2] != selection) {
            AnimationUtil.resetScrolls(1, count);
            clampScroll(menu);
            return true;
        }
        return false;
    }

    /**
     * Uses keys 8 and 16 and skips the move when the menu is empty. On a change it clears the
     * slots instead of resetting scrolls.
     */
    public static boolean scrollClamped(final short[] menu) {
        final short count = menu[0];
        final short selection = menu[2];
        if (AnimationUtil.wasKeyPressed(8) && count > 0) {
            menu[2] = (short) ((selection + count - 1) % count);
        }
        if (AnimationUtil.wasKeyPressed(16) && count > 0) {
            menu[2] = (short) ((selection + 1) % count);
        }
        if (menu[2] != selection) {
            clampScroll(menu);
            AnimationUtil.clearSlots();
            return true;
        }
        return false;
    }

    public static void selectItem(final short[] menu, final int item) {
        // Searches up to the array length rather than the item count, and the first match wins. If
        // nothing matches, the selection is left as it was.
        for (int i = 5; i < menu.length; ++i) {
            if (menu[i] == item) {
                menu[2] = (short) (i - 5);
                return;
            }
        }
    }

    /**
     * Part 0 reads the data tables and image list. Part 1 creates saveData. Part 2 creates the
     * profile and resets the state fields. Other values do nothing.
     */
    private static void loadData(final int part) {
        if (part == 0) {
            AnimationUtil.isImageAvailable(46);
            final byte tableCount;
            // Record layout: a table count, then per table a pair count and (byte, mapped id)
            // pairs, then a count of image pairs of (mapped id, int mask).
            final short[][] tables = new short[tableCount = AnimationUtil.readByte()][];
            for (int i = 0; i < tableCount; ++i) {
                final byte pairCount;
                final short[] row = new short[(pairCount = AnimationUtil.readByte()) << 1];
                int pos = 0;
                for (int j = 0; j < pairCount; ++j) {
                    row[pos] = (short) AnimationUtil.readByte();
                    // Ids stored in the data are translated through idMap before use.
                    row[pos + 1] = AnimationUtil.idMap[AnimationUtil.readShort()];
                    pos += 2;
                }
                tables[i] = row;
            }
            final byte imageCount;
            final int[] imageIds = new int[(imageCount = AnimationUtil.readByte()) << 1];
            int pos = 0;
            for (int k = 0; k < imageCount; ++k) {
                imageIds[pos] = AnimationUtil.idMap[AnimationUtil.readShort()];
                imageIds[pos + 1] = AnimationUtil.readInt();
                pos += 2;
            }
            GameLogic.imageIds = imageIds;
            GameLogic.tables = tables;
            GameLogic.tables = AnimationUtil.compact(GameLogic.tables);
            return;
        }
        if (part == 1) {
            saveData = new Geometry();
            return;
        }
        if (part == 2) {
            profile = new GameState();
            pendingState = 0;
            // Starting from the default currentState of 0, this sets previousState to 0 and
            // currentState to -1.
            setCurrentState(-1);
            companionSlot = -1;
        }
    }

    public static void setPendingState(final int pendingState) {
        GameLogic.pendingState = pendingState;
    }

    public static int getPendingState() {
        return pendingState;
    }

    /**
     * previousState keeps the last state that was not -1. For example: from -1, setting 3 gives
     * previous 3 and current 3. From 3, setting 5 gives previous 3 and current 5. From -1, setting
     * -1 leaves previous unchanged.
     */
    public static void setCurrentState(final int state) {
        if (currentState != -1) {
            previousState = currentState;
        } else if (currentState == -1 && state != -1) {
            previousState = state;
        }
        currentState = state;
    }

    public static int getCurrentState() {
        return currentState;
    }

    /**
     * Stores the current entity's position and, when a unit is given, its position and side. A
     * null unit sets companionSlot to -1 but leaves the old companion coordinates. The pending
     * state is cleared to -1 either way.
     */
    public static void loadLevel(final Unit unit) {
        final Entity current = MatchController.getCurrent();
        playerX = current.getX();
        playerY = current.getY();
        if (unit != null) {
            companionX = unit.getX();
            companionY = unit.getY();
            companionSlot = unit.getSide();
        } else {
            companionSlot = -1;
        }
        setPendingState(-1);
    }

    public static int getPlayerX() {
        return playerX;
    }

    public static int getPlayerY() {
        return playerY;
    }

    public static int getCompanionX() {
        return companionX;
    }

    public static int getCompanionY() {
        return companionY;
    }

    public static int getCompanionSlot() {
        return companionSlot;
    }

    public static short[] getTableRow(final int index) {
        return GameLogic.tables[index];
    }

    public static int getLayoutValue(final int index) {
        // The index is masked to its low four bits, so 17 reads entry 1, giving 126.
        return layout[index & 0xF];
    }
}
