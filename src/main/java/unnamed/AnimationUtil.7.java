package unnamed;

public final class AnimationUtil {
    private static byte[]       scratchBytes;
    private static ImageHolder[][] frameCache = new ImageHolder[3][33];
    private static short focusIndex2 = 0;
    private static short[][] cellData;
    public static int frameCount2;
    private static boolean arrived;
    public static int selectedIndex;
    private static int cursorX;
    private static int cursorCol;
    private static int mode;
    private static int boxWidth;
    private static int boxTop;
    private static int animFrame;
    private static int frameTime;
    private static Sprite activeSubScreen;
    private static short[] cellStates;
    public static int fps = 0;
    public static boolean inputLocked;
    private static boolean hasLeftArrow;
    private static boolean dirty2;
    private static boolean hasFocus;
    public static int currentPage;
    private static boolean[] bufferFree = new boolean[1];
    private static long bestScore;
    private static long startTime;
    private static Object[] fontCache;
    private static byte[] fontAscent;
    private static short[] dataBlock;
    private static Sprite activeDialog;
    private static short[][] lineWidths;
    private static int[] buttonX = new int[22];
    private static int inputDelay;
    public static int menuY;
    public static int highlightRow;
    public static int barWidth;
    public static int cursorY;
    public static int currentY;
    public static int lastTick;
    public static int comboCount;
    public static int activeIndex;
    private static short[] menuTable;
    private static short[] menuLinks;
    private static short[] lineTable;
    private static short[] activeScreenData;
    private static int pendingScreen;
    private static int currentScreen = 0;
    private static int nextCommand = 0;
    private static short[] commandQueue;
    private static int[] offsetBuffer = new int[4];
    private static int[] keyCodes = {653, 704, 706, 710, 708, 712, 645, 643, 661};
    private static int[] keyTargets = {654, 703, 705, 709, 707, 711, 646, 644, 662};
    private static short[] backupData;
    private static Sprite[] spriteTable;
    private static AnimationState keyPanel;
    private static int softKeyId;
    private static short[] itemIds = {170, 163, 173, 166, 164, 165, 171, 175, 174, 168, 169, 167, 172};
    private static int[] colorBuffer = new int[32];
    private static int[] indexBuffer = new int[32];
    private static AnimationState leftPanel2;
    private static AnimationState rightPanel;
    private static int selectedItem;
    private static int anchorPosA;
    private static int anchorPosB;
    private static int boundKey;
    private static int boundRow;
    private static int centerA;
    private static int centerB;
    private static int activeMenu;
    private static int keyBase;
    private static int keyAlt;
    private static int focusX;
    private static int extraStep;
    private static int lastIndex;
    private static boolean hasSave;
    private static boolean hasMusic;
    private static boolean isHardMode;
    private static int blinkIndex;
    private static int blinkTimer;
    private static int nameCursor;
    public static Sprite currentScreen2;
    private static int currentState = -2;
    private static boolean hintsEnabled = true;
    public static Painter renderer;

    public static void setScreen(int screen) {
        short[] table = null;
        int pending = -1;
        int selA = 4;
        int selB = 16;
        inputDelay = 0;
        switch (screen) {
            case 0:
                table = menuTable;
                break;
            case 1:
                table = menuLinks;
                break;
            case 2:
                selB = 256;
                selA = 512;
                pending = 0;
                drawMenuItem(544, 543);
                break;
            case 3:
                table = lineTable;
                break;
            case 4:
                selB = 0;
                pending = 3;
                break;
            case 5:
                selB = 0;
                pending = -1;
                break;
            case 6:
                selA = 32768;
                selB = 16384;
                // Screen 6 leaves activeScreenData null and works on backupData instead. Entry 2
                // of backupData is seeded from the current line height.
                backupData[2] = (short) Renderer.getLineHeight();
                break;
            default:
                break;
        }
        // A list's selected row (entry 2) goes back to 0 only when no screen was open; switching
        // between screens keeps it. activeIndex is assigned at the end, so this test still sees
        // the previous screen.
        if (activeIndex == -1 && table != null) {
            table[2] = 0;
        }
        activeScreenData = table;
        pendingScreen = pending;
        GameLogic.setSelection(selA, selB);
        activeIndex = screen;
    }

    public static void updateScreen() {
        switch (activeIndex) {
            case -1:
                return;
            case 0:
                drawMenuList(menuTable, 1, null);
                return;
            case 1:
                drawMenuList(menuLinks, 1, null);
                return;
            case 2:
                drawTitle(1);
                return;
            case 3:
                drawMenuList(lineTable, 1, null);
                return;
            case 4:
            case 5:
                drawTitle(2);
                return;
            default:
                return;
        }
    }

    public static void handleInput() {
        if (activeIndex == 4 || activeIndex == 5) {
            scrollList();
        } else if (activeIndex == 2 && GameLogic.hasItemSelected()) {
            clearScores();
            GameLogic.profile.started = false;
            bestScore = 0L;
            startTime = 0L;
            saveSettings();
            resetProgress();
            saveSettings2();
            drawMenu(470);
            // This nulls activeScreenData, so the list handling below does nothing on this call.
            setScreen(-1);
        }
        if (activeScreenData != null) {
            if (wasKeyPressed(1) || GameLogic.hasItemSelected()) {
                // Entry 2 is the selected row and commands start at entry 5, so row 0 reads entry
                // 5.
                int slot = 5 + activeScreenData[2];
                short command = activeScreenData[slot];
                int idx = 0;
                int count = keyCodes.length;
                // keyCodes and keyTargets are paired by index and must stay the same length. A
                // command found in keyCodes opens screen 4 and skips the switch below.
                while (true) {
                    if (idx >= count) {
                        switch (command) {
                            case 3:
                                setScreen(6);
                                break;
                            case 125:
                                    dirty2 = !dirty2;
                                    saveSettings();
                                break;
                            case 543:
                                setScreen(2);
                                break;
                            case 546:
                                    hasFocus = !hasFocus;
                                    saveSettings();
                                break;
                            case 589:
                                if (!Sound.enabled) {
                                    Sound.enabled = true;
                                    Sound.start();
                                    if (currentState == 1) {
                                        Sound.play(0, 1);
                                    } else {
                                        Sound.play(0, 1);
                                    }
                                } else {
                                    GameLogic.updateSound();
                                    Sound.enabled = false;
                                }
                                break;
                            case 665:
                                    hasLeftArrow = !hasLeftArrow;
                                    saveSettings();
                                break;
                            case 666:
                                    hintsEnabled = !hintsEnabled;
                                    playSound(420);
                                    saveSettings();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (command == keyCodes[idx]) {
                        drawMenuSelection(keyTargets[idx], keyCodes[idx], true);
                        setScreen(4);
                        break;
                    }
                    ++idx;
                }
                clearKeys();
                updateKeyState();
            } else {
                GameLogic.scrollWrapping(activeScreenData);
            }
        }
        // pendingScreen is -1 for most screens, so backing out leaves no screen active. From
        // screen 4 it returns to screen 3.
        if (wasKeyPressed(4) || GameLogic.isConfirmPressed()) {
            setScreen(pendingScreen);
        }
    }

    private static void enterScreen(int screen) {
        // The previous screen is kept because cases 10 and 13 act differently depending on where
        // they were entered from.
        int prevScreen = currentScreen;
        currentScreen = screen;
        switch (screen) {
            case 1:
                GameLogic.setSelection(0, 0);
                return;
            case 2:
                return;
            case 3:
                requestState(-1, 0);
                return;
            case 4:
                GameLogic.setSelection(0, 16384);
                return;
            case 5:
                GameLogic.setSelection(512, 256);
                drawMenuItem(590, 589);
                return;
            case 6:
                GameLogic.waitUntilDone(2);
                GameLogic.setSelection(0, 0);
                animFrame = 0;
                frameTime = 0;
                Renderer.setFont(fontCache[0]);
                cellStates = layoutLines(activeSubScreen = Renderer.loadText(489, (Sprite) null), null, 160);
                return;
            case 7:
                animFrame = 1;
                activeSubScreen = null;
                cellStates = null;
                GameLogic.applyEffects(2, -1);
                GameLogic.setSelection(0, 16);
                return;
            case 8:
                initList(GameLogic.profile.getSelected(), highlightRow, -1);
                GameLogic.setSelection(4, 0);
                return;
            case 9:
            case 14:
            case 15:
            case 16:
            default:
                return;
            case 10:
                leftPanel2.setAnimation(202, 20);
                rightPanel.setAnimation(200, 20);
                // Defaults are written only on a fresh entry. Coming back from 11 or 17 keeps the
                // current values, and coming back from 11 also restores the narrow soft keys.
                if (prevScreen != 11 && prevScreen != 17) {
                    GameLogic.profile.setValue(6, 0);
                    GameLogic.profile.setValue(3, 3);
                    GameLogic.profile.setValue(4, 0);
                    GameLogic.profile.setValue(8, 2);
                    GameLogic.profile.setValue(7, 1);
                    GameLogic.profile.setValue(5, 6);
                    GameLogic.profile.setValue(9, 5);
                    GameLogic.profile.setValue(1, 2);
                    GameLogic.profile.setValue(0, 0);
                    GameLogic.profile.setValue(2, 1);
                    hasSave = false;
                    hasMusic = true;
                    isHardMode = false;
                    selectItem(0, 0);
                } else if (prevScreen == 11) {
                    setSoftKeys(false);
                }
                GameLogic.setSelection(4, 2);
                return;
            case 11:
                initList(GameLogic.profile.selectedPage, 16, 0);
                setSoftKeys(true);
                evaluateField(177, 0, menuY);
                GameLogic.setSelection(
                        4, (GameLogic.profile.lastSelected != -1 ? 2 : 0));
                return;
            case 12:
                initList(17, 16, 0);
                setSoftKeys(true);
                evaluateField(181, 0, menuY);
                GameLogic.setSelection(
                        4, (5 == GameLogic.profile.getTab() ? 2 : 0));
                return;
            case 13:
                // Returning from 18 keeps the blink position. Otherwise currentScreen2 must hold
                // at least one character. nameCursor is the last character's offset from 'A', so
                // 'C' gives 2.
                if (prevScreen != 18) {
                    blinkIndex = currentScreen2.size() - 1;
                    blinkTimer = 0;
                    int count = currentScreen2.size();
                    nameCursor = currentScreen2.charAt(count - 1) - 65;
                }
                GameLogic.setSelection(
                        4, (currentScreen2.size() != 0 ? 2 : 0));
                return;
            case 17:
                drawMenuItem(6, 5);
                GameLogic.setSelection(512, 256);
                return;
            case 18:
                drawMenuItem(420, 419);
                GameLogic.setSelection(512, 256);
                return;
            case 19:
                drawMenuItem(277, 276);
                GameLogic.setSelection(512, 256);
                return;
        }
    }

    private static void drawMenu(int menu) {
        // Entries are appended in display order. 334 and 383 appear only when their conditions
        // hold, and then the cursor is put on menu.
        GameLogic.resetList(commandQueue, 352, 13);
        GameLogic.appendItem(commandQueue, 419);
        if (bufferFree[0]) {
            GameLogic.appendItem(commandQueue, 334);
        }
        if (initMoreGames()) {
            GameLogic.appendItem(commandQueue, 383);
        }
        GameLogic.appendItem(commandQueue, 283);
        GameLogic.appendItem(commandQueue, 470);
        GameLogic.appendItem(commandQueue, 296);
        GameLogic.appendItem(commandQueue, 7);
        GameLogic.appendItem(commandQueue, 276);
        GameLogic.selectItem(commandQueue, menu);
    }

    private static void drawSubScreens() {
        drawMenuList(backupData, 1, spriteTable);
        GameLogic.redrawBackground();
    }

    private static void handleTick() {
        short prevValue;
        short selected = backupData[2];
        prevValue = selected;
        if (wasKeyPressed(1) || GameLogic.hasItemSelected()) {
            resetState(prevValue);
            saveSettings();
            if (activeIndex == 6) {
                setScreen(0);
                return;
            } else {
                nextCommand = 5;
            }
        } else if (GameLogic.isConfirmPressed()) {
            // Pages are switched live while scrolling, so backing out of screen 6 restores
            // currentPage first.
            if (activeIndex == 6) {
                Renderer.setPage(currentPage);
                setScreen(0);
                return;
            }
        } else {
            GameLogic.scrollWrapping(backupData);
            short curValue;
            // The row is read before scrolling so the page changes only when the selection
            // actually moved.
            if ((curValue = backupData[2]) != prevValue) {
                Renderer.setPage(curValue);
            }
        }
    }

    private static void layoutScreen(boolean force) {
        setSoftKeys(false);
        // colorBuffer and indexBuffer are filled here and then passed to loadFrame, so this must
        // come first.
        GameLogic.saveData.fillTables(
                0,
                colorBuffer,
                indexBuffer);
        // Both frames are unloaded before one is loaded, so only the one matching slot 0 stays
        // loaded.
        unloadFrame(21, -1);
        unloadFrame(14, -1);
        if (GameLogic.profile.getValue(0, 0) == 0) {
            loadFrame(
                    21,
                    colorBuffer,
                    indexBuffer,
                    0);
        } else {
            loadFrame(
                    14,
                    colorBuffer,
                    indexBuffer,
                    0);
        }
        loadFrame(34, null, null, 0);
    }

    private static void moveCursorTo(int x, int y, boolean anchored) {
        int animId = keyPanel.animId;
        if (anchored) {
            // With anchored set, (x, y) is where the marker should land, so its offset is
            // subtracted to get the panel origin.
            getMarker(offsetBuffer, animId, 0, 1);
            x -= offsetBuffer[0];
            y -= offsetBuffer[1];
        }
        keyPanel.drawFrame(x, y);
        // offsetBuffer is shared. This call overwrites the marker offset with the offset used for
        // the soft key tile.
        keyPanel.collidesWith(offsetBuffer, 0);
        int keyValue = GameLogic.profile.getValue(0, 2);
        drawTile(softKeyId, keyValue, x + offsetBuffer[0], y + offsetBuffer[1]);
        if (GameLogic.profile.getValue(0, 8) != 0) {
            int tileId;
            if (animId == 224) {
                tileId = 225;
            } else {
                tileId = 228;
            }
            drawTile(tileId, 0, x, y);
        }
    }

    private static void setSoftKeys(boolean wide) {
        int startId;
        int softId;
        if (GameLogic.profile.getValue(0, 0) == 0) {
            if (wide) {
                startId = 227;
                softId = 229;
            } else {
                startId = 227;
                softId = 229;
            }
        } else {
            startId = 224;
            softId = 226;
        }
        keyPanel.setAnimation(startId, 4);
        softKeyId = softId;
    }

    private static void setButton(int buttonId, boolean wide) {
        // The soft keys are reset only when the panel is idle, so an animation in progress is not
        // restarted.
        if (!keyPanel.isAnimating()) {
            setSoftKeys(wide);
        }
        keyPanel.advance(buttonId);
    }

    private static void loadSettings(boolean reset) {
        int maxSlot6 = GameLogic.saveData.layoutTables[4].length - 1;
        GameLogic.profile.setValue(6, GameLogic.randomRange(0, maxSlot6));
        int maxSlot3 = GameLogic.saveData.layoutTables[1].length - 1;
        GameLogic.profile.setValue(3, GameLogic.randomRange(0, maxSlot3));
        int maxSlot4 = GameLogic.saveData.layoutTables[2].length - 1;
        GameLogic.profile.setValue(4, GameLogic.randomRange(0, maxSlot4));
        int maxSlot8 = GameLogic.saveData.layoutTables[6].length - 1;
        GameLogic.profile.setValue(8, GameLogic.randomRange(0, maxSlot8));
        int maxSlot7 = GameLogic.saveData.layoutTables[5].length - 1;
        GameLogic.profile.setValue(7, GameLogic.randomRange(0, maxSlot7));
        int maxSlot5 = GameLogic.saveData.layoutTables[3].length - 1;
        GameLogic.profile.setValue(5, GameLogic.randomRange(0, maxSlot5));
        int maxSlot9 = GameLogic.saveData.layoutTables[7].length - 1;
        GameLogic.profile.setValue(9, GameLogic.randomRange(0, maxSlot9));
        int maxSlot1 = GameLogic.saveData.layoutTables[0].length - 1;
        GameLogic.profile.setValue(1, GameLogic.randomRange(0, maxSlot1));
        // Slot 0 must be written before slot 2 and the flags below, because isFlagSet and
        // layoutScreen read it. Each upper bound is the last index of the matching layout table:
        // slot 1 uses table 0 and slots 3 to 9 use tables 1 to 7.
        GameLogic.profile.setValue(0, (reset ? 0 : 1));
        // 213 and 215 are the same pair selectItem shows for entry 166, chosen by slot 0.
        int pairBase = 213;
        if (reset) {
            pairBase = 215;
        }
        int maxSlot2 = getCommandCount(pairBase) - 1;
        GameLogic.profile.setValue(2, GameLogic.randomRange(0, maxSlot2));
        hasSave = GameLogic.profile.getValue(0, 6) != 0;
        hasMusic = GameLogic.profile.getValue(0, 8) != 0;
        isHardMode = isFlagSet(GameLogic.profile.getValue(0, 2));
        layoutScreen(false);
    }

    private static void selectItem(int item, int step) {
        // Skip entries that are currently disabled, moving in the direction of travel
        if (!hasSave && itemIds[item] == 174) {
            // A step of 0 skips nothing. Each check runs once, in this order, and a step past
            // either end of itemIds throws.
            item += step;
        }
        if (!hasMusic && itemIds[item] == 167) {
            item += step;
        }
        if (!isHardMode && itemIds[item] == 165) {
            item += step;
        }
        // The target centres the selected row in a panel 193 high less two margins, then clamps
        // it. The result is stored in 16.16 fixed point.
        int panelHeight = 193
                - (getHeight(218, 0) << 1);
        int rowHeight = getCommandCount(208);
        int cellW = getHeight(209, 0);
        int posA;
        anchorPosB = (posA = clamp(
                        (panelHeight >> 1)
                                + 2 - cellW * item - (cellW >> 1),
                        panelHeight
                                - 2 - cellW * rowHeight,
                        2)) << 16;
        // Only the first placement (step 0) also sets anchorPosA, so both positions start equal.
        // Later calls move only anchorPosB.
        if (step == 0) {
            anchorPosA = posA << 16;
        }
        selectedItem = item;
        int iconA = 54;
        int iconB = 54;
        int slotA = -1;
        int slotB = -1;
        int extra = 0;
        switch (itemIds[item]) {
            case 163:
                iconB = 212;
                iconA = 211;
                slotA = 0;
                break;
            case 164:
                slotB = 1;
                slotA = 3;
                break;
            case 165:
                slotB = 2;
                slotA = 4;
                break;
            case 166:
                if (GameLogic.profile.getValue(0, 0) == 1) {
                    iconA = 213;
                    iconB = 214;
                } else {
                    iconA = 215;
                    iconB = 216;
                }
                slotA = 2;
                break;
            case 167:
                slotB = 6;
                slotA = 8;
                extra = 1;
                break;
            case 168:
                slotB = 5;
                slotA = 7;
                break;
            case 169:
                iconA = 219;
                iconB = 220;
                focusX = (hasMusic ? 0 : 1);
                break;
            case 171:
                slotB = 3;
                slotA = 5;
                break;
            case 172:
                slotB = 7;
                slotA = 9;
                break;
            case 173:
                slotB = 0;
                slotA = 1;
                break;
            case 174:
                slotB = 4;
                slotA = 6;
                extra = 1;
                break;
            case 175:
                iconA = 221;
                iconB = 222;
                focusX = (hasSave ? 0 : 1);
                break;
            default:
                break;
        }
        boundKey = slotA;
        boundRow = slotB;
        activeMenu = 210;
        keyBase = iconA;
        keyAlt = iconB;
        extraStep = extra;
        // lastIndex comes from the bound table when there is one, else from the command count of
        // the first icon.
        if (slotB != -1) {
            lastIndex = GameLogic.saveData.getTable(slotB).length - 1;
        } else {
            lastIndex = getCommandCount(iconA) - 1;
        }
        if (slotA != -1) {
            setValueAndLayout(GameLogic.profile.getValue(0, slotA), true);
            return;
        }
        // Entries without a profile slot (169, 175) use focusX, which selectItem sets to 0 when
        // the option is on.
        setValueAndLayout(focusX, true);
    }

    private static boolean isFlagSet(int flag) {
        int mask = 1 << flag;
        // The alternate layout keeps its flags in the upper half of the mask
        if (GameLogic.profile.getValue(0, 0) == 0) {
            mask <<= 16;
        }
        // 0xc000d has bits 0, 2 and 3 in the low half and bits 18 and 19 in the high half. With
        // slot 0 equal to 1, flags 0, 2 and 3 count as set (flag 2 gives mask 4). Otherwise the
        // mask moves up 16 bits and only flags 2 and 3 match (flag 2 gives 0x40000).
        if ((mask & 0xc000d) != 0) {
            return true;
        }
        return false;
    }

    private static void setValueAndLayout(int value, boolean center) {
        focusX = value;
        if (boundKey != -1) {
            GameLogic.profile.setValue(boundKey, value);
        }
        short kind;
        // For 175 and 169 a value of 0 turns the option on. The count slot (6 or 8) is filled from
        // slot 5 or 7 plus one only when it is 0, so an existing count is kept. Turning the option
        // off writes 0.
        if ((kind = itemIds[selectedItem]) == 175) {
            int update = 1;
            int newCount;
            if (value == 0) {
                hasSave = true;
                update = GameLogic.profile.getValue(0, 6) > 0 ? 0 : 1;
                newCount = GameLogic.profile.getValue(0, 5) + 1;
            } else {
                hasSave = false;
                newCount = 0;
            }
            if (update != 0) {
                GameLogic.profile.setValue(6, newCount);
            }
        } else if (kind == 169) {
            int update = 1;
            int newCount;
            if (value == 0) {
                hasMusic = true;
                update = GameLogic.profile.getValue(0, 8) > 0 ? 0 : 1;
                newCount = GameLogic.profile.getValue(0, 7) + 1;
            } else {
                hasMusic = false;
                newCount = 0;
            }
            if (update != 0) {
                GameLogic.profile.setValue(8, newCount);
            }
        } else if (kind == 163 || kind == 166) {
            isHardMode =
                    isFlagSet(GameLogic.profile.getValue(0, 2));
        }
        getAnchor(offsetBuffer, 210, 0, 0);
        int totalW = offsetBuffer[2];
        // extraStep is 1 only for rows 4 and 6 (entries 174 and 167). Those rows drop one unit
        // here and are shifted one cell right below.
        int unitCount = lastIndex - extraStep + 1;
        int cellWidth = getHeight(204, 0);
        // used is capped at totalW, so rest is never negative.
        int used = Math.min(unitCount * cellWidth, totalW);
        int rest = totalW - used;
        // With totalW 100, cellWidth 20, three units and value 1: used is 60 and rest is 40.
        // startX is 30 - 20 - 10 + 40 = 40, and the second clamp argument is 60 - 60 + 20 = 20.
        // Both positions are then stored in 16.16 fixed point.
        int startX = (used
                        >> 1)
                - cellWidth * value
                - (cellWidth
                        >> 1)
                + rest;
        if (boundRow == 4 || boundRow == 6) {
            startX += cellWidth;
        }
        int pos;
        centerB =
                (pos = clamp(
                        startX,
                        used - cellWidth * unitCount
                                + (rest >> 1),
                        0))
                        << 16;
        // centerA follows only when center is true; centerB always gets the new target.
        if (center) {
            centerA = pos << 16;
        }
    }

    // Fills the area with equal-height bands, one per colour
    private static void drawSegments(boolean horizontal, int[] values, int x, int y, int w, int h) {
        if (values == null) {
            return;
        }
        int count = values.length;
        // Band edges are kept in 16.16 fixed point and rounded to the nearest pixel, so the bands
        // always add up to exactly h. For h = 193 and 15 colours, segSize is 843229, the first
        // edge rounds to 13 and the last to 193. values must not be empty, because the division
        // would be by zero. h must stay below 32768 so the shift does not overflow.
        int segSize = (h << 16)
                / count;
        int prev = 0;
        for (int idx = 0; idx < count; ++idx) {
            int value = values[idx];
            renderer.setColor(value);
            int next = (idx + 1) * segSize
                    + 32768
                    >> 16;
            fillRegion(x, y + prev, w, next - prev);
            prev = next;
        }
    }

    private static void initPalettes() {
        drawSegments(
                true,
                new int[]{
                    0x313035,
                    0x353439,
                    0x39393d,
                    0x3d3d42,
                    0x424247,
                    0x47474b,
                    0x4c4c50,
                    0x4f5054,
                    0x535458,
                    0x55565a,
                    0x58595d,
                    0x595a5e,
                    0x5b5c60,
                    0x5d5e62,
                    0x5f6064
                },
                0,
                0,
                176,
                193);
        // This gradient covers rows 141 to 193, the bottom of the first one, so it has to be drawn
        // after it.
        drawSegments(
                true,
                new int[]{
                    0x70707c,
                    0x767682,
                    0x7b7b87,
                    0x83828f,
                    0x8a8996,
                    0x92919d,
                    0x9998a4,
                    0x9f9daa,
                    0xa4a2b0
                },
                0,
                141,
                176,
                52);
    }
}
