package unnamed;
import java.io.DataInputStream;

public final class AnimationUtil {
    private static byte[] dataBuffer;
    private static byte[][] dataBuffers;
    private static int bufferLength;
    private static ImageHolder[][] imageGrid = new ImageHolder[3][33];
    private static short imageId = 0;
    private static int imageIndex = 0;
    private static short secondaryImageId = 0;
    private static int secondaryImageIndex = 0;
    private static short[][] shortTables;
    private static short[][] frameTables;
    private static short[][] layoutTables;
    private static int[] rowSizes = {4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
    public static MainApp app;
    public static int levelIndex;
    public static int stageIndex;
    public static int difficulty;
    private static boolean initialized;
    public static int eventCode;
    public static boolean debugMode = false;
    private static int listOffset;
    private static int listSize;
    public static boolean dirty;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static AnimationState gameCanvas;
    private static int animFrame;
    private static int cameraY;
    private static Sprite activeSubScreen;
    private static short[] cellStates;
    private static short[] cellValues;
    public static int highScore = 0;
    public static int lastTick = 0;
    public static boolean menuVisible;
    private static boolean scrolling;
    public static int focusIndex2;
    public static Sprite[] buttons = new Sprite[1];
    private static boolean[] buttonActive = new boolean[1];
    private static int focusIndex;
    private static long bestScore;
    private static long bestTime;
    private static String[] fontFiles = {"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff"};
    private static Object[] fontCache;
    private static ImageHolder[] fontImages;
    private static int headerId;
    private static Sprite[] buttonIcons = new Sprite[3];
    private static Sprite titleSprite;
    private static short[] rowData;
    private static short[] columnData;
    private static Sprite[] slotSprites = new Sprite[22];
    private static int[] slotX = new int[22];
    private static int[] slotY = new int[22];
    public static int keyState;
    public static int animTimer;
    public static boolean animating;
    public static boolean paused;
    private static short[] offsetBuffer = new short[12];
    private static int cursorSlot;
    public static int currentType = -1;
    public static int enemyCount;
    public static int collectedCount;
    public static int cursorX;
    public static int cursorRow;
    public static int cursorRow2;
    public static int cursorY;
    public static int comboCount;
    public static int activeIndex;
    private static int currentScreen = 0;
    private static int nextCommand = 0;
    private static int lastState;
    private static short[] commandQueue;
    private static long lastActionTime;
    private static int frameDelta;
    private static int[] offsetBufferInt = new int[4];
    private static int introStep;
    private static short[] backupData;
    private static Sprite[] spriteTable;
    private static AnimationState leftPanel;
    /**
     * Item ids stepped through on screen 10 by selectedItem.
     */
    private static short[] itemIds = {170, 163, 173, 166, 164, 165, 171, 175, 174, 168, 169, 167, 172};
    private static int frameCount2;
    private static int frameTime;
    private static AnimationState leftPanel2;
    private static AnimationState rightPanel;
    private static int selectedItem;
    private static int anchorPosA;
    private static int anchorPosB;
    private static int centerA;
    private static int centerB;
    private static int focusX;
    private static int extraStep;
    private static int lastIndex;
    private static boolean hasSaveFlag;
    private static boolean hasMusicFlag;
    private static boolean isHardMode;
    /**
     * Letters for name entry, indexed by the character cursor.
     */
    public static final char[] upperAlphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    private static int blinkIndex;
    private static int blinkTimer;
    private static int nameCursor;
    public static Sprite currentScreen2;
    private static MenuScreen currentMenu = null;
    public static int nextState;
    private static int lastNavArg;
    private static boolean hintsEnabled = true;
    private static DataInputStream headerStream = null;
    private static int recordSize;
    private static int lastSection = -1;
    private static int lastRecord = -1;
    /**
     * Parallel arrays with one slot per head.bfc entry in file order. The same index addresses the
     * name hash, type, offset, flags and size.
     */
    private static short[] headNames;
    private static byte[] headTypes;
    private static int[] headOffsets;
    private static byte[] headFlags;
    private static int[] headSizes;
    private static int headCount;
    /**
     * 4129 is 0x1021, the CRC-16-CCITT polynomial. Changing it changes every name hash and breaks
     * lookups into head.bfc.
     */
    private static int crcPoly = 4129;
    private static int[] crcTable2 = new int[256];
    public static int exitCode = 0;
    public static Painter renderer;

    /**
     * Dispatches by group and phase. Phase 0 sets up a group, phase 1 runs one update-and-draw
     * pass, and phase 2 tears it down. A negative group or an unknown phase does nothing.
     */
    private static void navigate(int group, int phase) {
        if (group < 0) {
            return;
        }
        switch (group) {
            case 0:
                switch (phase) {
                    case 0:
                        MatchController.startLevel(lastNavArg);
                        return;
                    case 1:
                        MatchController.updateFrame();
                        return;
                    case 2:
                        MatchController.reset();
                        return;
                    default:
                        return;
                }
            case 1:
                switch (phase) {
                    case 0:
                        // The request is read before any setup, so the calls below cannot change
                        // the value acted on.
                        int requested = lastNavArg;
                        clearFrameCache();
                        leftPanel2 = new AnimationState();
                        rightPanel = new AnimationState();
                        AnimationState panel = new AnimationState();
                        leftPanel = panel;
                        panel.reset();
                        lastActionTime = GameScreen.elapsedTime();
                        initLayout();
                        resetProgress();
                        // The menu item list and its sprites are built only once, then reused on
                        // later entries. The list has five leading slots plus one per header
                        // entry.
                        if (backupData == null) {
                            int headerLength = headerId;
                            short[] items = new short[headerLength + 5];
                            backupData = items;
                            GameLogic.initMenuLayout(items, 3, 13);
                            // The sprite table has one slot more than the loop fills, so the last
                            // slot stays null.
                            Sprite[] sprites = new Sprite[headerLength + 1];
                            spriteTable = sprites;
                            for (int headerIndex = 0; headerIndex < headerLength; headerIndex++) {
                                GameLogic.appendItem(items, headerIndex);
                                sprites[headerIndex] = Renderer.loadSprite(headerIndex, 0, sprites[headerIndex]);
                            }
                            // -1 means no saved focus. Otherwise the saved focus overrides slot 2
                            // of the new list.
                            int savedMenuState = focusIndex2;
                            if (savedMenuState != -1) {
                                items[2] = (short) savedMenuState;
                            }
                        }
                        int state = requested;
                        // A request of -1 falls back to screen 7.
                        if (requested == -1) {
                            state = 7;
                        }
                        lastState = state;
                        // Other screens go through the intro on screen 1, which enters lastState
                        // once loading finishes. Screens 4 and 5 are entered directly, and
                        // lastState is set to 6 instead.
                        if (state != 4 && state != 5) {
                            enterScreen(1);
                        } else {
                            lastState = 6;
                            enterScreen(state);
                        }
                        introStep = 0;
                        System.gc();
                        // Match entities are released when the menu is entered, after the gc call
                        // above.
                        MatchController.entities = null;
                        // Derived from frame 0 of image 117. For example, a 40×30 frame gives
                        // frameCount2 = 15 and frameTime = 80.
                        frameCount2 = getHeight(117, 0) >> 1;
                        frameTime = getWidth(117, 0) << 1;
                        return;
                    case 1:
                        currentType = -1;
                        cursorRow2 = 0;
                        cursorY = 0;
                        enemyCount = 0;
                        collectedCount = 0;
                        comboCount = 0;
                        MatchController.elapsed = 0;
                        long currentEventTimeMs = GameScreen.elapsedTime();
                        // The elapsed time is clamped to 150 ms so that a long stall, such as a gc
                        // pause, cannot jump animations forward. For example, a 400 ms gap counts
                        // as 150.
                        frameDelta = (int) (currentEventTimeMs - lastActionTime);
                        lastActionTime = currentEventTimeMs;
                        if (frameDelta > 150) {
                            frameDelta = 150;
                        }
                        // The intro screen ignores input and only clears pending keys.
                        if (currentScreen == 1) {
                            clearKeys();
                        } else if (nextCommand != 0) {
                            enterScreen(nextCommand);
                            nextCommand = 0;
                        } else if (activeIndex != -1) {
                            if (activeIndex == 6) {
                                handleTick();
                            } else {
                                handleInput();
                            }
                            if (activeIndex == -1) {
                                enterScreen(currentScreen);
                            }
                        } else {
                            switch (currentScreen) {
                                case 4:
                                    handleTick();
                                    break;
                                case 5:
                                    // Key 1 or a selected item turns sound on. Key 4096 with an
                                    // active item turns it off. Either way, screen 1 is entered on
                                    // the next call.
                                    if (!wasKeyPressed(1) && !GameLogic.hasItemSelected()) {
                                        if (wasKeyPressed(4096) && GameLogic.activeItem != 0) {
                                            Sound.enabled = false;
                                            nextCommand = 1;
                                        }
                                        break;
                                    }
                                    Sound.enabled = true;
                                    nextCommand = 1;
                                    break;
                                case 6:
                                    // cameraY accumulates milliseconds on screen 6. Key 1 only
                                    // advances to screen 7 after 3000 ms have passed.
                                    if (wasKeyPressed(1) && cameraY > 3000) {
                                        enterScreen(7);
                                        break;
                                    }
                                    break;
                                case 7:
                                    if (!wasKeyPressed(1) && !GameLogic.hasItemSelected()) {
                                        if (GameLogic.isConfirmPressed()) {
                                            enterScreen(19);
                                            break;
                                        } else {
                                            GameLogic.scrollWrapping(commandQueue);
                                            break;
                                        }
                                    }
                                    // The chosen command is the queue entry at index 5 plus the
                                    // selection index kept in slot 2.
                                    int command = commandQueue[5 + commandQueue[2]];
                                    switch (command) {
                                        case 7:
                                            drawMenuSelection(8, 7, true);
                                            setScreen(5);
                                            break;
                                        case 276:
                                            enterScreen(19);
                                            break;
                                        case 283:
                                            enterScreen(8);
                                            break;
                                        case 296:
                                            setScreen(3);
                                            break;
                                        case 334:
                                            loadProgress();
                                            GameLogic.pendingState = 0;
                                            requestState(0, -1);
                                            break;
                                        case 383:
                                            requestState(2, 0);
                                            break;
                                        case 419:
                                            resetState();
                                            // These flags are read from profile setting group 0
                                            // before the settings screen is laid out.
                                            hasSaveFlag = GameLogic.profile.getSetting(0, 6) != 0;
                                            hasMusicFlag = GameLogic.profile.getSetting(0, 8) != 0;
                                            isHardMode = isFlagSet(GameLogic.profile.getSetting(0, 2));
                                            blinkIndex = 0;
                                            enterScreen(10);
                                            layoutScreen(false);
                                            // The name entry starts with one character set to the
                                            // first letter of the alphabet.
                                            Sprite nameSprite = new Sprite(8);
                                            currentScreen2 = nameSprite;
                                            nameSprite.setIndex(1);
                                            currentScreen2.setChar(0, upperAlphabet[0]);
                                            break;
                                        case 470:
                                            setScreen(0);
                                            break;
                                    }
                                    break;
                                case 8:
                                    updateList();
                                    if (GameLogic.isConfirmPressed()) {
                                        enterScreen(7);
                                        break;
                                    } else {
                                        break;
                                    }
                                case 10:
                                    if (GameLogic.isConfirmPressed()) {
                                        enterScreen(17);
                                        break;
                                    } else if (GameLogic.hasItemSelected()) {
                                        paused = true;
                                        animating = true;
                                        animTimer = 0;
                                        nextCommand = 11;
                                    } else {
                                        if (wasKeyPressed(32) && selectedItem > 0) {
                                            // selectedItem stays within 0..itemIds.length - 1,
                                            // which is 0..12, and each step plays the matching
                                            // side's panel animation.
                                            leftPanel2.setAnimation(201, 16);
                                            selectItem(selectedItem - 1, -1);
                                            break;
                                        } else if (wasKeyPressed(64) && selectedItem < itemIds.length - 1) {
                                            rightPanel.setAnimation(199, 16);
                                            selectItem(selectedItem + 1, 1);
                                            break;
                                        } else if (itemIds[selectedItem] == 170) {
                                            if (wasKeyPressed(8)) {
                                                loadSettings(true);
                                                drawLeftMenu();
                                            } else if (wasKeyPressed(16)) {
                                                loadSettings(false);
                                                drawRightMenu();
                                            }
                                        } else if (wasKeyPressed(8) && focusX > extraStep) {
                                            setValueAndLayout(focusX - 1, false);
                                            drawLeftMenu();
                                            layoutScreen(false);
                                            break;
                                        } else if (wasKeyPressed(16) && focusX < lastIndex) {
                                            setValueAndLayout(focusX + 1, false);
                                            drawRightMenu();
                                            layoutScreen(false);
                                            break;
                                        }
                                    }
                                    break;
                                case 11:
                                    updateList();
                                    if (!GameLogic.isBackPressed() && !wasKeyPressed(4)) {
                                        if (GameLogic.isItemSelected(2)) {
                                            enterScreen(12);
                                        } else if (wasKeyPressed(1) && !wasKeyPressed(2048)) {
                                            GameLogic.profile.timeout = cursorSlot;
                                            GameLogic.setSelection(4, 2);
                                        }
                                    } else {
                                        enterScreen(10);
                                    }
                                    if (wasKeyPressed(32)) {
                                        paused = true;
                                        animating = true;
                                        animTimer = 0;
                                    }
                                    if (wasKeyPressed(64)) {
                                        paused = true;
                                        animating = true;
                                        animTimer = 0;
                                        break;
                                    }
                                    break;
                                case 12:
                                    updateList();
                                    if (!GameLogic.isBackPressed() && !wasKeyPressed(4)) {
                                        if (GameLogic.isItemSelected(2)) {
                                            enterScreen(13);
                                        } else if (wasKeyPressed(1) && !wasKeyPressed(2048)) {
                                            int slot = cursorSlot;
                                            // A cell reading -1 is unmarked, so key 1 toggles the
                                            // cell at cursorSlot.
                                            if (GameLogic.profile.getCell(0, slot) == -1) {
                                                GameLogic.profile.markCell(slot);
                                            } else {
                                                GameLogic.profile.clearCell(slot);
                                            }
                                            // Selection 2 is used when the profile type is 5,
                                            // otherwise 0.
                                            GameLogic.setSelection(4, 5 != GameLogic.profile.getType() ? 0 : 2);
                                        }
                                    } else {
                                        paused = true;
                                        animating = true;
                                        animTimer = 0;
                                        enterScreen(11);
                                    }
                                    break;
                                case 13:
                                    boolean done = false;
                                    if (GameLogic.hasItemSelected()) {
                                        if (currentScreen2.getCount() != 0) {
                                            enterScreen(18);
                                        }
                                    } else if (wasKeyPressed(4)) {
                                        int previousIndex = blinkIndex;
                                        // Deleting on an empty name leaves the name entry
                                        done = previousIndex == 0 && nameCursor == 0;
                                        if (!done) {
                                            if (blinkIndex != 0) {
                                                blinkIndex--;
                                            }
                                            // After moving back, nameCursor is resynced to the
                                            // letter at the new position.
                                            nameCursor = indexOfChar(blinkIndex);
                                            // Deleting at the first position resets that character
                                            // to letter index 0.
                                            if (blinkIndex == 0 && previousIndex == 0) {
                                                nameCursor = 0;
                                                setCharAt(0, 0);
                                            }
                                            // The name length shown is the position plus one, so
                                            // position 7 gives 8 characters, matching the 8-slot
                                            // name sprite.
                                            currentScreen2.setIndex(blinkIndex + 1);
                                        }
                                    } else if (GameLogic.isConfirmPressed()) {
                                        done = true;
                                    } else if (wasKeyPressed(8)) {
                                        if (blinkIndex != 0) {
                                            blinkIndex--;
                                        }
                                        nameCursor = indexOfChar(blinkIndex);
                                        currentScreen2.setIndex(blinkIndex + 1);
                                    } else if (wasKeyPressed(17)) {
                                        // The position is capped at 7, so a name holds at most 8
                                        // characters.
                                        if (blinkIndex < 7) {
                                            blinkIndex++;
                                            nameCursor = 0;
                                        }
                                        setCharAt(blinkIndex, nameCursor);
                                    } else if (wasKeyPressed(32)) {
                                        nameCursor++;
                                        setCharAt(blinkIndex, nameCursor);
                                    } else if (wasKeyPressed(64)) {
                                        nameCursor--;
                                        setCharAt(blinkIndex, nameCursor);
                                    }
                                    if (done) {
                                        enterScreen(12);
                                        break;
                                    }
                                    break;
                                case 17:
                                    if (!wasKeyPressed(1) && !GameLogic.hasItemSelected()) {
                                        if (GameLogic.isConfirmPressed()) {
                                            enterScreen(10);
                                            break;
                                        }
                                    } else {
                                        enterScreen(7);
                                        break;
                                    }
                                    break;
                                case 18:
                                    if (!wasKeyPressed(1) && !GameLogic.hasItemSelected()) {
                                        if (GameLogic.isConfirmPressed()) {
                                            enterScreen(13);
                                            break;
                                        }
                                    } else {
                                        // Confirming here stores the entered name in button slot
                                        // 0, clears the profile, saves settings and starts a new
                                        // game with state 0.
                                        buttons[0] = currentScreen2;
                                        buttonActive[0] = true;
                                        focusIndex = 0;
                                        toggleSlot();
                                        GameLogic.profile.clearAll();
                                        updateBuffers();
                                        MatchController.entities = null;
                                        loadProgress();
                                        GameLogic.pendingState = 0;
                                        saveSettings();
                                        requestState(0, -1);
                                        break;
                                    }
                                    break;
                                case 19:
                                    if (!wasKeyPressed(1) && !GameLogic.hasItemSelected()) {
                                        if (GameLogic.isConfirmPressed()) {
                                            enterScreen(7);
                                            break;
                                        }
                                    } else {
                                        enterScreen(3);
                                        break;
                                    }
                                    break;
                            }
                        }
                        GameLogic.advanceTimers(frameDelta);
                        int delta = frameDelta;
                        // On the frame an animation is started, the timer is not advanced, so it
                        // begins at 0 on the next frame.
                        if (animating) {
                            animating = false;
                        } else {
                            animTimer += delta;
                        }
                        if (currentScreen == 1) {
                            // The intro allocates the command queue and starts loading. It waits
                            // for action 4, then enters the screen saved in lastState.
                            switch (introStep) {
                                case 0:
                                    commandQueue = new short[15];
                                    drawMenu(-1);
                                    introStep++;
                                    GameLogic.beginLoading();
                                    break;
                                case 1:
                                    if (GameLogic.pollAction(4)) {
                                        introStep++;
                                        break;
                                    } else {
                                        break;
                                    }
                                case 2:
                                    enterScreen(lastState);
                                    break;
                            }
                        } else {
                            updateSlots(delta);
                            switch (currentScreen) {
                                case 6:
                                    cameraY += delta;
                                    break;
                                case 10:
                                    setButton(delta, false);
                                    leftPanel2.advance(delta);
                                    if (!leftPanel2.isAnimating()) {
                                        leftPanel2.setAnimation(202, 20);
                                    }
                                    rightPanel.advance(delta);
                                    if (!rightPanel.isAnimating()) {
                                        rightPanel.setAnimation(200, 20);
                                    }
                                    updateMenus(delta);
                                    // Both positions ease toward their targets. Once within 32768
                                    // of a target they snap to it, so the easing ends exactly on
                                    // the target instead of creeping.
                                    anchorPosA = easeTowards(anchorPosA, anchorPosB, delta, 8);
                                    centerA = easeTowards(centerA, centerB, delta, 8);
                                    if (Math.abs(anchorPosA - anchorPosB) < 32768) {
                                        anchorPosA = anchorPosB;
                                    }
                                    if (Math.abs(centerA - centerB) < 32768) {
                                        centerA = centerB;
                                        break;
                                    }
                                    break;
                                case 11:
                                    setButton(delta, true);
                                    break;
                                case 12:
                                    setButton(delta, true);
                                    updateSlots(delta);
                                    break;
                                case 13:
                                    blinkTimer += delta;
                                    break;
                            }
                        }
                        if (activeIndex != -1) {
                            if (activeIndex == 6) {
                                drawTransition(48);
                                drawSubScreens();
                            } else {
                                drawTransition(48);
                                drawRow();
                                GameLogic.redrawBackground();
                            }
                        } else {
                            switch (currentScreen) {
                                case 1:
                                    drawFrame();
                                    break;
                                case 4:
                                    drawTransition(48);
                                    drawSubScreens();
                                    break;
                                case 5:
                                    drawTransition(48);
                                    drawTitle(1);
                                    GameLogic.redrawBackground();
                                    break;
                                case 6:
                                    // Before 3000 ms a plain frame is drawn. After that, the full
                                    // screen with its two buffers and the blinking text is drawn.
                                    if (cameraY < 3000) {
                                        drawTransition(31);
                                        drawTile(55, 0, 88, 104);
                                        break;
                                    } else {
                                        drawTransition(48);
                                        drawTransition(48);
                                        drawTile(56, 0, 88, 104);
                                        getMarker(offsetBufferInt, 56, 0, 0);
                                        drawBuffer(getBuffer(594), 2, offsetBufferInt[0] + 88 + 0, offsetBufferInt[1] + 104 + 0, 3);
                                        getMarker(offsetBufferInt, 56, 1, 1);
                                        drawBuffer(getBuffer(667), 3, offsetBufferInt[0] + 88 + 0, offsetBufferInt[1] + 104 + 0, 36);
                                        // The text blinks with a 750 ms period, shown for the
                                        // first 375 ms of each cycle and only while animFrame is
                                        // 0.
                                        if (animFrame == 0 && cameraY % 750 < 375) {
                                            getMarker(offsetBufferInt, 56, 0, 1);
                                            Renderer.setImage(fontCache[0]);
                                            fillTable(activeSubScreen, cellStates, 1, cellStates[0], offsetBufferInt[0] + 88 + 0, offsetBufferInt[1] + 104 + 0, 17);
                                            break;
                                        }
                                    }
                                    break;
                                case 7:
                                    drawTransition(48);
                                    drawCentered();
                                    break;
                                case 8:
                                    currentType = 3;
                                    Sprite heldText = nextTextBuffer();
                                    appendBuffer(284);
                                    appendInt(countHeldKeys());
                                    appendBuffer(280);
                                    appendInt(GameLogic.profile.getMana());
                                    storeResult(-9, heldText);
                                    // Slots 1 and 2 refer to the results stored under -9 and -8
                                    // just above, for the following drawTitle.
                                    offsetBuffer[1] = -9;
                                    Sprite pressedText = nextTextBuffer();
                                    appendBuffer(285);
                                    appendInt(countPressedKeys());
                                    appendBuffer(280);
                                    appendInt(GameLogic.profile.getMana());
                                    storeResult(-8, pressedText);
                                    offsetBuffer[2] = -8;
                                    drawTitle(3);
                                    GameLogic.redrawBackground();
                                    break;
                                case 10:
                                    drawStatus();
                                    break;
                                case 11:
                                    currentType = 0;
                                    drawTitle(20);
                                    drawBottomFrame(176, 193, true);
                                    GameLogic.redrawBackground();
                                    break;
                                case 12:
                                    currentType = 1;
                                    drawTitle(21);
                                    drawBottomFrame(176, 193, true);
                                    GameLogic.redrawBackground();
                                    break;
                                case 13:
                                    currentType = 2;
                                    drawNameEntry();
                                    break;
                                case 17:
                                    drawStatus();
                                    drawTitle(1);
                                    GameLogic.redrawBackground();
                                    break;
                                case 18:
                                    drawNameEntry();
                                    drawTitle(1);
                                    GameLogic.redrawBackground();
                                    break;
                                case 19:
                                    drawTransition(48);
                                    drawCentered();
                                    drawTitle(1);
                                    GameLogic.redrawBackground();
                                    break;
                            }
                        }
                        updateDisplay();
                        return;
                    // Leaving the menu saves settings before resetting the flag and button states.
                    case 2:
                        saveSettings();
                        GameLogic.setFlag(4, -1);
                        setButtonState(21, -1);
                        setButtonState(14, -1);
                        setButtonState(34, -1);
                        GameLogic.tickAll();
                        return;
                    default:
                        return;
                }
            case 2:
                switch (phase) {
                    case 0:
                        Renderer.setMode(2);
                        // When the menu is not ready, or once it stops being shown, control
                        // returns to group 1 with screen 7.
                        if (currentMenu.isReady()) {
                            currentMenu.showMessage("MAIN_MENU");
                            return;
                        } else {
                            requestState(1, 7);
                            return;
                        }
                    case 1:
                        currentMenu.refresh();
                        if (currentMenu.isShown()) {
                            currentMenu.addComponent(renderer);
                        }
                        if (!currentMenu.isShown()) {
                            requestState(1, 7);
                        }
                        updateDisplay();
                        return;
                    case 2:
                        saveSettings();
                        Renderer.reset();
                        return;
                    default:
                        return;
                }
            case 3:
                if (phase != 0) {
                    if (phase != 1) {
                        return;
                    }
                    Screen.update();
                    return;
                }
                Screen.open(lastNavArg);
                return;
            default:
                return;
        }
    }

    /**
     * Sound is updated before drawing, and system ticks run after it.
     */
    public static void updateDisplay() {
        Sound.update();
        drawBackgroundAll();
        GameLogic.tickSystem();
    }

    /**
     * An interrupted or failed sleep simply ends early.
     */
    public static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** Runs the garbage collector and yields a few times until free memory changes. */
    public static void clearFrameCache() {
        long freeMemory = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int attempt = 0; attempt < 10; attempt++) {
            Thread.yield();
            // Returns as soon as free memory reads lower than before the collection, giving up
            // after 10 yields.
            if (Runtime.getRuntime().freeMemory() < freeMemory) {
                return;
            }
        }
    }

    public static long currentTime() {
        return GameScreen.elapsedTime();
    }

    public static void playSound(int soundId) {
        // All sounds are muted while hintsEnabled is false.
        if (!hintsEnabled) {
            return;
        }
        Sound.player.play(soundId);
    }

    public static void loadHeader() {
        lastRecord = -1;
        // Clears the cached section and record so the next lookup does not reuse state from a
        // previous header.
        lastSection = 0;
        // Build the CRC-16 lookup table
        for (int index = 0; index < 256; index++) {
            int crc = 0;
            int value = index << 8;
            for (int bit = 0; bit < 8; bit++) {
                int next;
                if (((crc ^ value) & 0x8000) != 0) {
                    next = crc << 1 ^ crcPoly;
                } else {
                    next = crc << 1;
                }
                value <<= 1;
                crc = next & 0xffff;
            }
            crcTable2[index] = crc;
        }
        try {
            String path = "/head.bfc";
            // The leading slash resolves head.bfc from the classpath root. The stream stays open
            // in headerStream, and later resource reads continue from it.
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            headerStream = stream;
            headCount = stream.readUnsignedShort();
            headNames = new short[headCount];
            headTypes = new byte[headCount];
            headOffsets = new int[headCount];
            headFlags = new byte[headCount];
            headSizes = new int[headCount];
            // Each entry: name hash, type, 24-bit offset, flags, 24-bit size
            for (int entry = 0; entry < headCount; entry++) {
                headNames[entry] = (short) headerStream.readUnsignedShort();
                headTypes[entry] = headerStream.readByte();
                headOffsets[entry] = (headerStream.readUnsignedByte() << 16) | (headerStream.readUnsignedByte() << 8) | headerStream.readUnsignedByte();
                headFlags[entry] = (byte) headerStream.readUnsignedByte();
                // Each header entry is 10 bytes: a 2-byte name hash, a 1-byte type, a 3-byte
                // big-endian offset, a 1-byte flags field and a 3-byte big-endian size. For
                // example, size bytes 1, 0, 0 give 65536. After the loop, recordSize holds the
                // size of the last entry read.
                headSizes[entry] = recordSize = (headerStream.readUnsignedByte() << 16) | (headerStream.readUnsignedByte() << 8) | headerStream.readUnsignedByte();
            }
        } catch (Exception e) {
        }
    }

    private static short crc16(String str) {
        // The register starts at 0xFFFF. With the 0x1021 polynomial this is the common
        // CRC-16-CCITT form, so hashes must be computed the same way wherever head.bfc entries are
        // produced.
        int crc = 65535;
        for (int index = 0; index < str.length(); index++) {
            char charAt = str.charAt(index);
            byte high = (byte) (charAt >> 8);
            // Each char is fed to the CRC as its high byte, then its low byte, using the table.
            // The byte casts sign-extend, but the & 0xff mask keeps every table index in 0..255.
            int partial = (crcTable2[(high ^ crc >> 8) & 0xff] ^ crc << 8) & 0xffff;
            crc = (crcTable2[((byte) charAt ^ partial >> 8) & 0xff] ^ partial << 8) & 0xffff;
        }
        // The value is narrowed to short so it compares directly with headNames, which stores each
        // hash the same way.
        return (short) crc;
    }

    /** Reads up to 2048 bytes of an opened resource, shortened if the stream ends first. */
    private static byte[] readFileBytes(String name) {
        // Returns null when the resource cannot be opened. Otherwise bytes are read from
        // headerStream.
        if (!openResource(name)) {
            return null;
        }
        byte[] buffer = new byte[2048];
        int count = 0;
        byte[] result;
        try {
            for (count = 0; count < 2048; count++) {
                buffer[count] = headerStream.readByte();
            }
            result = buffer;
        } catch (Exception e) {
            result = new byte[count];
            for (int index = 0; index < count; index++) {
                result[index] = buffer[index];
            }
        }
        return result;
    }

    private static byte[] loadResource(String name) {
        byte[] data;
        // A packed record in head.bfc is preferred. The plain file is only tried when the name's
        // hash has no selectable record.
        if ((data = readRecord(crc16(name))) == null) {
            return readFileBytes(name);
        }
        return data;
    }

    private static byte[] readRecord(short nameHash) {
        if (!selectResource(nameHash)) {
            return null;
        }
        // The array length is whatever recordSize holds after selecting the record.
        byte[] data = new byte[recordSize];
        readBytes(data, 0, recordSize);
        return data;
    }

    /**
     * Only looks in head.bfc, with no fallback to a plain file, and returns null when the name is
     * absent.
     */
    public static byte[] loadPacked(String name) {
        return readRecord(crc16(name));
    }
}
