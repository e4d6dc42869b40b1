package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public final class AnimationUtil
{
    /**
     * After loadMainImage, the palette, three bytes per colour.
     */
    private static byte[] scratchBytes;
    /**
     * Five parallel arrays of 608 sprite entries: frameCache column, source x, y, width and
     * height, indexed by the sprite number kept in kind 0 and 11 cells.
     */
    private static byte[][] tileData;
    /**
     * Slot of frameCache that drawTile draws from.
     */
    private static int headerOffset;
    /**
     * Three cache slots of 33 images; the column is the image's position in Constants.imageIds.
     */
    private static ImageHolder[][] frameCache = new ImageHolder[3][33];
    public static Actor currentActor;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    private static boolean viewDirty;
    public static int viewMode;
    public static Panel activePanel;
    private static int panelTimer;
    public static boolean paused = false;
    private static int pauseTimer;
    private static int pauseState;
    public static int selectedIndex;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static boolean hintsEnabled;
    public static boolean tutorialEnabled;
    private static boolean optionsChanged;
    public static int menuIndex;
    private static int menuScroll;
    private static int menuCount;
    private static int menuTop;
    private static int menuLeft;
    private static int menuItemHeight;
    public static Actor secondaryActor;
    private static Panel dialogPanel;
    private static Panel popupPanel;
    private static int dialogTimer;
    private static int dialogState;
    private static GameObject selectedObject;
    private static short[] objectIds;
    private static short[] highlightFrames = {336, 337, 338, 339, 344, 345, 346, 347};
    private static int highlightRow = -1;
    private static int highlightColumn = -1;
    private static GameObject hoveredObject;
    private static int hoverTimer;
    private static short[] hoverFrames;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static int scrollOffsetX = 0;
    private static int scrollOffsetY = 0;
    public static int worldX = 0;
    public static int worldY = 0;
    public static boolean worldLoaded;
    public static boolean worldVisible = true;
    private static final int[] scaleConstants = {205525, 205375, 205260, 205163, 205077};
    private static final int[] scaleRoots = {270, 512, 627, 724, 809};
    // Fixed-point square roots: entry i holds 256 * sqrt(i)
    private static final int[] sqrtTable = {0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923,
            958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425,
            1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755};
    /**
     * 48 entries, covering 0 to 47; sqrtTableMax is the last, 1755.
     */
    private static final int sqrtTableSize = sqrtTable.length;
    private static final int sqrtTableMax = sqrtTable[sqrtTableSize - 1];
    private static int[] scratchInts;
    private static boolean inputLocked;
    private static boolean inputPending;
    private static boolean inputReleased;
    public static int keyCode;
    public static GameObject[] cursorObjects = new GameObject[1];
    private static boolean[] cursorObjectVisible = new boolean[1];
    private static int frameCount;
    private static long frameStartTime;
    private static long lastFrameTime;
    private static long frameDelta;
    private static long totalTime;
    private static String[] fontDataFiles = {"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff"};
    private static String[] fontImageFiles = {"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png"};
    private static Object[] fonts;
    private static ImageHolder[] fontImages;
    private static int fontIndex;
    private static byte[] fontWidths;
    private static byte[] fontOffsets;
    private static int lineHeight;
    public static GameObject[] objects;
    private static GameObject[] listObjects = new GameObject[10];
    private static GameObject[] pairObjects = new GameObject[2];
    private static GameObject[] choiceObjects = new GameObject[3];
    private static GameObject focusObject;
    public static GameObject[] visibleObjects;
    private static int visibleCount;
    private static short[] visibleOrder;
    private static GameObject dragObject;
    private static short[][] objectPaths;
    private static GameObject[] pathObjects;
    private static short[] pathX;
    private static short[] pathY;
    private static int[] queueActions = new int[22];
    private static GameObject[] queueTargets = new GameObject[22];
    private static int[] queueParams = new int[22];
    private static int[] queueTimes = new int[22];
    private static int[] queueFlags = new int[22];
    private static int[] actionSlots = new int[4];
    private static int queueSize;
    private static int queueCursor;
    private static int queueScroll;
    private static int queueTimer;
    private static int queueState;
    public static int moneyAmount;
    public static int dayCount;
    public static int hourOfDay;
    public static int minuteOfHour;
    public static int weekday;
    public static boolean clockRunning;
    public static boolean clockPaused;
    private static int[] needLevels = new int[6];
    private static short[] skillLevels = new short[12];
    public static Panel hudPanel;
    public static Panel menuPanel;
    public static Panel infoPanel;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int hudState;
    public static int notificationId;
    public static int notificationTimer = 0;
    private static int notificationState = 0;
    public static int selectedSlot = -1;
    public static int targetX;
    public static int targetY;
    private static int targetState;
    public static int moveX;
    public static int moveY;
    private static int moveStep;
    public static int destX;
    public static int destY;
    public static int destWidth;
    public static int destHeight;
    private static int pathStep;
    private static int pathLength;
    public static int pathTarget;
    private static short[] mapTiles;
    private static short[] mapWalls;
    private static short[] mapFloors;
    private static short[] mapObjects;
    private static int mapWidth;
    private static int mapScrollX = 0;
    private static int mapScrollY = 0;
    private static int mapHeight;
    private static short[] mapDoors;
    private static long mapLoadTime;
    private static int mapState;
    private static int[] animFrames = new int[4];
    private static int[] buttonFrames = {653, 704, 706, 710, 708, 712, 645, 643, 661};
    private static int[] buttonPressedFrames = {654, 703, 705, 709, 707, 711, 646, 644, 662};
    private static int buttonIndex;
    private static short[] buttonIds;
    private static GameObject[] buttonObjects;
    private static Panel buttonPanel;
    private static int buttonCount;
    private static short[] moodIcons = {170, 163, 173, 166, 164, 165, 171, 175, 174, 168, 169, 167, 172};
    private static int[] particleX = new int[32];
    private static int[] particleY = new int[32];
    private static int particleCount;
    private static int particleTimer;
    private static Panel leftPanel;
    private static Panel rightPanel;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutColumns;
    private static int layoutRows;
    private static int layoutSpacing;
    private static int layoutMargin;
    private static int layoutScroll;
    private static int layoutSelection;
    private static int layoutFirst;
    private static int layoutLast;
    private static int layoutState;
    private static boolean layoutDirty;
    private static boolean layoutVisible;
    private static boolean layoutAnimating;
    public static final char[] upperAlphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    private static int textCursor;
    private static int textLength;
    private static int textTimer;
    public static GameObject playerObject;
    private static Controller controller = null;
    private static Object[] cachedResources = new Object[5];
    private static boolean firstRun = true;
    private static boolean resourcesLoaded = false;
    private static boolean loadFailed = false;
    public static boolean saveAvailable;
    public static byte saveSlot;
    public static boolean saveDirty;
    private static Actor cachedActor;
    private static int actorIndex;
    public static int selectedActor = -1;
    public static int actorX;
    public static int actorY;
    private static int actorState;
    private static int actorTimer;
    private static int actorFrame;
    private static int[] actorLayers = {4, 5, 6};
    private static int[] actorDirections = {0, 8, 1, 7};
    public static final short[] interactionIds = {3, 4, 37, 38, 34, 35, 32, 36, 40, 41, 33, 39, 26, 27, 28, 25, 31, 30, 29, 2};
    public static final short[] specialInteractionIds = {11, 12};
    private static String[] imageResourceNames = {"district_art.png", "district_common.png", "district_festival.png",
            "effects_ui.png", "furniture_base.png", "hud_icons_action_queue.png", "hud_icons_small.png",
            "inventory_hobby_art_icons.png", "inventory_hobby_music_icons.png", "inventory_icons.png",
            "macromap_cars.png", "macromap_houses.png", "macromap_sims.png", "objects_doors.png", "sims_f_1_1_cas.png",
            "sims_f_1_1_nw.png", "sims_f_1_1_sw.png", "sims_f_hair01.png", "sims_f_hair02.png", "sims_f_hair03.png",
            "sims_f_hair04.png", "sims_m_1_1_cas.png", "sims_m_1_1_nw.png", "sims_m_1_1_sw.png", "sims_m_hair01.png",
            "sims_m_hair02.png", "sims_m_hair03.png", "sims_m_hair04.png", "splash_ea.png", "splash_sims3.png",
            "tileset_macromap.png", "tileset_streetside.png", "tileset_wall_styles.png", "title_sims3.png",
            "ui_cas.png", "ui_elements.png", "animdata.bin", "color.bin", "image.bin", "map_district_art.bin",
            "map_district_festival.bin", "map_macromap.bin", "map_streetside.bin", "simscolors.bin", "simsdata.bin",
            "simshouses.bin", "simsui.bin", "simsworld.bin"};
    public static final short[] frameTable = {484, 483, 486, 485, 200, 201, 205, 206, 202, 203, 204, 199, 208, 207, 37, 6, 0,
            -1, 149, 4, 7, 150, 5, 151, 152, 153, 147, 146, 39, 2, 149, 150, 151, 152, 153, 161, 159, 160, 636, 620,
            626, 635, 623, 622, 638, 632, 631, 624, 621, 619, 637, 633, 625, 618, 634, 627, 629, 628, 630, 388, 163,
            170, 386, 165, 172, 385, 160, 167, 389, 164, 171, 390, 166, 173, 387, 162, 169, 614, 542, 54, 528, 600, 531,
            23, 603, 532, 604, 538, 610, 536, 21, 608, 537, 609, 529, 601, 540, 22, 612, 530, 602, 611, 539, 607, 535,
            613, 541, 534, 606, 533, 605, 3, 4, 581, 584, 585, 582, 583, 586, 587, 10, 11, 588, 584, 585, 582, 583, 586,
            587, 226, 227, 229, 230, 232, 233, 234, 235, 239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250,
            256, 251, 252, 253, 255, 257, 434, 0, 62, -2, 40, 41, 2, 3, 51, 52, -3, 12, -4, 28, 46, 47, 54, 51, 293, 5,
            53, 52, 6, 34, 35, 14, 13, 30, 294, 83, 82, 94, 96, 23, 95, 22, 99, 288, 98, 65, 48, 44, 290, 74, 40, 60,
            111, 77, 46, 37, 289, 36, 42, 56, 291, 15, 11, 55, 89, 26, 29, 287, 24, 39, 18, 19, 16, 78, 85, 292, 38, 17,
            106, 109, 107, 80, 49, 31, 43, 54, 108, 104, 90, 72, 81, 91, 64, 110, 32, 93, 92, 102, 101, 27, 31, 28, 45,
            88, 32, 42, 73, 33, 61, 43, 20, 67, 69, 68, 70, 66, 105, 87, 26, 50, 47, 0, 432, 1, 430, 433, 2, 431, 429,
            3, 140, 0, 133, 139, 141, 1, 2, 3, 136, 132, 130, 131, 138, 137, 135, 129, 134};
    public static final short[] frameIndexTable = {25, 0, 2, 2, 3, 1, 9, 22, 19, 8, 18, 4, 12, 14, 15, 21, 10, 3, 17, 11, 23, 20, 1,
            2, 3, 2, 0, 0, 1, 26, 16, 27, 28};
    public static final short[] animationTable = {35, 6, 28, 29, 33, 5, 3, 9, 7, 8, 13, 16, 15, 17, 18, 19, 20, 23, 22, 24, 25, 26,
            27, 11, 12, 10, 0, 2, 1, 595, 0, 10, 335, -13, 4, 4, 283, 2, 3, -14, -15, 565, 162, 7, 1, 219, -20, 297,
            -21, 482, -22, -23, -24, 145, 328, -16, 300, -17, 668, -18, 128, -19, 9, 571, 5, 592, -5, 3, 615, 616, 564,
            123, 8, 210, 48, 2, 566, 5, 301, 6, 569, 7, 16, -10, 17, 12, 567, 4, 570, 3, 0, 1, 0, 183, 1, 9, 143, 559,
            302, 557, 617, 25, 10, 418, 580};
    public static final short[] spriteTable = {54, 434, -1, 108, 174, 463, 72, 17, 458, 99, 436, 76, 16, 437, 79, 80, 81, 97,
            132, 439, 98, 128, 440, 82, 446, 100, 101, 102, 103, 448, 83, 2, 449, 65, 450, 451, 91, 92, 459, 93, 94,
            460, 75, 718, 84, 73, 461, 462, 77, 8, 465, 85, 86, 89, 90, 87, 88, 64, 41, 113, 109, 39, 452, 40, 453, 38,
            457, 110, 8, 4, 71, 10, 6, 678, 7, 3, 4, 676, 104, 112, 95, 96, 5, 677, 111, 14, 444, 105, 15, 445, 13, 442,
            308, 30, 309, 310, 311, 31, 312, 313, 32, 314, 315, 33, 316, 317, 318, 34, 319, 320, 35, 321, 689, 29, 690,
            695, 323, 691, 692, 326, 693, 322, 694, 696, 305, 36, 697, 37, 702, 698, 699, 700, 701, 100, 16485, 16484,
            101, 114, 16499, 16498, 115, 106, 16491, 16490, 107, 103, 16489, 16487, 105, 109, 16495, 16493, 111, 110,
            16494, 16496, 112, 108, 16492, 113, 16497, 83, 16468, 16467, 84, 97, 16482, 16481, 98, 89, 16474, 16473, 90,
            85, 16471, 16469, 87, 86, 16472, 16470, 88, 93, 16479, 16477, 95, 94, 16478, 16480, 96, 91, 16475, 47, 48,
            46, 49, 51, 52, 50, 53, 43, 44, 42, 45, 16442, 58, 16441, 57, 16443, 59, 60, 16445, 16444, 61, 16446, 62,
            16461, 77, 16462, 78, 16463, 79, 16448, 64, 16447, 63, 16450, 66, 67, 68, 16465, 81, 16464, 80, 16454, 70,
            16453, 69, 16455, 71, 16456, 72, 16458, 74, 76, 16460, 75, 16459};
    private static long lastSaveTime;
    private static boolean autoSave = true;
    public static int errorCode;
    private static int lastErrorCode = -2;
    public static int loadStage;
    private static int loadStep;
    public static boolean loading;
    private static boolean showLoading = true;
    public static Canvas canvas;
    private static DataInputStream dataStream = null;
    private static int dataLength;
    private static int openFileIndex = -1;
    private static int openRecordIndex = -1;
    private static short[] recordIds;
    private static byte[] recordTypes;
    private static int[] recordOffsets;
    private static byte[] recordFlags;
    private static int[] recordSizes;
    private static int recordCount;
    // 0x1021, the CRC-CCITT polynomial
    private static int crcPolynomial = 4129;
    /**
     * One entry per byte value.
     */
    private static int[] crcTable = new int[256];
    private static int crcValue = 0;
    private static int crcIndex = 0;
    public static int checksum = 0;
    private static int checksumLength = 0;
    private static int[][] keyMappings = {{4096, 16}, {128}, {524288}, {2048, 4}, {8192, 8}, {512, 1}, {32768, 2}, {256},
            {1024}, {16384}, {65536}, {64}, {32}};
    public static Renderer screenRenderer;
    public static Renderer renderer;

    /**
	 * Loads the colour palette from color.bin
	 */
	public static final boolean loadMainImage()
	{       
		// 37 is color.bin in imageResourceNames. Always returns true, even when nothing is read;
		// setPaletteColor skips a null array.
		scratchBytes = readResource(imageResourceNames[ 37 ]);
        return true;
	}

	/**
	 * Sets color of graphics to palette number
	 * @param	index	number of color
	 */
    public static final void setPaletteColor( int index )
    {
        if( scratchBytes != null )
        {
            // Three bytes per colour, red first: colour 2 uses bytes 6, 7 and 8. Does nothing
            // until loadMainImage has run.
            int pos = index*3;
            int red = scratchBytes[pos]&0xFF;
            int green = scratchBytes[pos + 1]&0xFF;
            int blue = scratchBytes[pos + 2]&0xFF;
            // Packs to 0xRRGGBB, e.g. red 0x12, green 0x34, blue 0x56 gives 0x123456.
            renderer.setColor( ( ( ( ( red&0xFF ) << 16 )
                                   | ( ( green&0xFF ) << 8 ) )
                                 | ( blue&0xFF ) ) );
        }
    }

    private static short menuSelection = 0;

    private static int stateTimer = 0;
    private static int elapsedTicks = 0;

	/**
	 * Reads the sprite frame rectangles from image.bin a few entries per call
	 * @return	true once all entries are read
	 */
    public static final boolean loadTileData()
    {
        // menuSelection 0 means not started. It is never reset, so the arrays are allocated once.
        // This first call only sets up and returns false; 38 is image.bin in imageResourceNames.
        if( menuSelection == 0 )
        {
            tileData = new byte[5][];
            tileData[0] = new byte[608];
    		tileData[1] = new byte[ 608 ];
    		tileData[2] = new byte[ 608 ];
    		tileData[3] = new byte[ 608 ];
    		tileData[4] = new byte[ 608 ];
            isImageAvailable( 38 );
            menuSelection++;
            return false;
        }

        byte[][] tiles = tileData;

        // The first data call reads entries 0..19 and each later one 19 more; the cap at 607 is
        // reached on the 32nd data call.
        elapsedTicks+=19;

        if( elapsedTicks > 607 )
        {
            elapsedTicks = 607;
        }

        // Once all 608 entries are read, stateTimer is 608, so later calls read nothing and keep
        // returning true.
        while( stateTimer <= elapsedTicks )
        {
            int index = stateTimer;
            tiles[0][index] = ( byte )readUnsignedByte();
            tiles[1][index] = ( byte )readShort();
            tiles[2][index] = ( byte )readShort();
            tiles[3][index] = ( byte )readShort();
            tiles[4][index] = ( byte )readShort();
            stateTimer++;
        }

        if( elapsedTicks == 607 )
        {
            return true;
        }
        return false;
	}

    private static short focusIndex2 = 0;
    /**
     * loadProgress is the next row to read, lastInput the last row for this call.
     */
    private static int loadProgress = 0;
    private static int lastInput = 0;
    /**
     * One array per animation row (230): the short read for each group.
     */
    private static short[][] tileRows;
    /**
     * Per row, the start of each group in cellData.
     */
    private static short[][] alternateCommands;
    /**
     * Per row, all command cells, each a kind followed by its values.
     */
    private static short[][] cellData;
    
    /**
     * Bytes of arguments each command kind takes in animdata.bin: 8 is four shorts, 6 three, 4
     * two, 1 a single byte. The sizing pass skips these bytes blindly, so they must match what the
     * switch in the fill pass reads.
     */
    private static int[] commandSpan = new int[]{6, 8, 8, 8, 8, 8, 8, 4, 8, 0, 1, 6};
    /**
     * Cells each command kind takes in cellData: one for the kind plus one per value it stores. It
     * must reach past the last slot the fill pass writes for that kind, e.g. kind 1 writes +1..+4,
     * so 5.
     */
    private static int[] charWidths = new int[]{4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
    
	/**
	 * Reads the animation tables from animdata.bin in two passes, the first
	 * sizing the arrays and the second filling them, a few rows per call
	 * @return	true once both passes are done
	 */
    public static final boolean loadTileTables() {
		// focusIndex2 steps: 0 allocates, 1 sizes, 2 restarts, 3 fills. Every step but the end
		// returns false, so the caller repeats until true.
		if (focusIndex2 == 0) {
			isImageAvailable(36);
			tileRows = new short[230][];
			alternateCommands = new short[230][];
			cellData = new short[230][];
            focusIndex2 = 1;
            return false;
		}
		if (focusIndex2 == 1) {
			short[][] rows = tileRows;
			short[][] alts = alternateCommands;
			short[][] cells = cellData;
			// 1013 / 143 is 7 in integer division. The first call reads rows 0..7 and each later
			// call 7 more, so the 230 rows take 33 calls per pass.
			lastInput += 1013 / 143;
			if (lastInput > 229) {
				lastInput = 229;
			}
			while (loadProgress <= lastInput) {
				int row = loadProgress;
				int cellCount = 0;
				int groupCount = readUnsignedByte();
				for (int group = 0; group < groupCount; group++) {
					readShort();
					int entryCount = readUnsignedByte();
					for (int entry = 0; entry < entryCount; entry++) {
						int kind = readUnsignedByte();
						// A kind above 11 throws ArrayIndexOutOfBoundsException here.
						int argCount = commandSpan[kind];
						for (int arg = 0; arg < argCount; arg++) {
							readByte();
						}
						cellCount += charWidths[kind];
					}
				}
				// The sizing pass only allocates: one entry per group and the summed charWidths
				// for the cells.
				rows[row] = new short[groupCount];
				alts[row] = new short[groupCount];
				cells[row] = new short[cellCount];
				loadProgress++;
			}
			if (lastInput != 229) {
				return false;
			}
			focusIndex2 = 2;
			return false;
		}
		if (focusIndex2 == 2) {
			// 36 is animdata.bin in imageResourceNames. The fill pass reads the same records again
			// from row 0, so both counters restart.
			isImageAvailable(36);
			loadProgress = 0;
			lastInput = 0;
			focusIndex2 = 3;
			return false;
		}
		if (focusIndex2 == 3) {
			lastInput += 1013 / 143;
			if (lastInput > 229) {
				lastInput = 229;
			}
			while (loadProgress <= lastInput) {
				int row = loadProgress;
				int cellCount = 0;
				short[] cellOut = cellData[row];
				short[] rowOut = tileRows[row];
				short[] altOut = alternateCommands[row];
				int groupCount = readUnsignedByte();
				for (int group = 0; group < groupCount; group++) {
					rowOut[group] = (short) readShort();
					// Start of this group's cells within cellData[row]. E.g. a group of one kind-0
					// and one kind-7 command takes 4 + 3 = 7 cells, so the next group starts at 7.
					altOut[group] = (short) cellCount;
					int entryCount = readUnsignedByte();
					for (int entry = 0; entry < entryCount; entry++) {
						int kind;
						switch (kind = readUnsignedByte()) {
						case 0:
						case 11:
							// Kinds 0 and 11 come from the file as sprite, x, y but are kept as
							// kind, x, y, sprite, the layout drawTile reads at +1, +2 and +3.
							cellOut[cellCount + 3] = (short) readShort();
							cellOut[cellCount + 1] = (short) readShort();
							cellOut[cellCount + 2] = (short) readShort();
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 8:
							cellOut[cellCount + 1] = (short) readShort();
							cellOut[cellCount + 2] = (short) readShort();
							cellOut[cellCount + 3] = (short) readShort();
							cellOut[cellCount + 4] = (short) readShort();
							break;
						case 7:
							cellOut[cellCount + 1] = (short) readShort();
							cellOut[cellCount + 2] = (short) readShort();
							break;
						case 10:
							cellOut[cellCount + 1] = (short) readByte();
							break;
						}
						cellOut[cellCount] = (short) kind;
						cellCount += charWidths[kind];
					}
				}
				loadProgress++;
			}
			if (lastInput != 229) {
				return false;
			}
		}
		return true;
	}
    
    /**
     * Start of a frame's cell range, or 0 when row or frame is out of range.
     */
    private static final int getTileValue(int row, int col) {
		if (row >= 0 && row < alternateCommands.length && col >= 0
				&& col < alternateCommands[row].length) {
			return alternateCommands[row][col];
		}
		return 0;
	}

    /**
     * End of a frame's cell range: the next group's start, or the row's length for the last group.
     * E.g. starts {0, 4, 9} and 12 cells: frame 1 covers 4..8, frame 2 covers 9..11. row is not
     * range checked.
     */
    private static final int getTileNextOffset(int row, int col) {
		short[] cells = alternateCommands[row];
		if (col < cells.length - 1) {
			return cells[col + 1];
		}
		return cellData[row].length;
	}	
	/**
	 * Loads image 4 into cache slot 0; the argument is not used
	 * @return	true if loaded
	 */
    public static final boolean isLoadedImage(int index) {
		return loadFrame( 4, null, null, 0 );
	}
	
	/**
	 * Loads given image into the frame cache unless it is already there
	 * @param	id		image id
	 * @param	data	colour pairs to replace, or null to load the image as is
	 * @param	extra	passed on when colours are replaced
	 * @param	slot	cache slot
	 * @return	true if loaded
	 */
    public static final boolean loadFrame(int id, int[] data, int[] extra,
			int slot) {
		// Position of id in Constants.imageIds, searched from 32 down. It is also the column in
		// frameCache; an unknown id leaves -1.
		int index = 33;
		while (--index >= 0) {
			if (id == Constants.imageIds[index]) {
				break;
			}
		}
		if (index < 0) {
			return false;
		}
		ImageHolder[] frames;
		// Only an empty entry is loaded. An image already cached keeps its colours even when data
		// differs, until unloadFrame clears it.
		if ((frames = frameCache[slot])[index] == null) {
			ImageHolder frame;
			if (data != null) {
				frame = loadPngWithPalette(id, data, extra);
			} else {
				frame = loadImage(id);
			}
			frames[index] = frame;
			// A failed load leaves the entry null, so the next call tries again.
			if (frame == null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Releases given image from memory
	 * @param	id		image id
	 * @param	slot	cache slot, or -1 for all slots
	 * @return	true if the id is known
	 */
    public static final boolean unloadFrame(int id, int slot) {
		int index = 33;
		while (--index >= 0) {
			if (id == Constants.imageIds[index]) {
				break;
			}
		}
		if (index < 0) {
			return false;
		}
		// -1 clears the image from all three slots, calling clearFrameCache once per entry that
		// was set. A known id returns true even when nothing was cached.
		if (slot == -1) {
			int cacheLevel = 3;
			while (--cacheLevel >= 0) {
				if (frameCache[cacheLevel][index] != null) {
					frameCache[cacheLevel][index] = null;
					clearFrameCache();
				}
			}
		} else if (frameCache[slot][index] != null) {
			frameCache[slot][index] = null;
			clearFrameCache();
		}
		return true;
	}
	
	/**
	 * Draws one frame of an animation at a coordinate on screen.
	 * When bit 0x4000 is present in the id, the animation will be mirrored
	 * @param	tileId	animation id
	 * @param	x		x coordinate on screen
	 * @param	y		y coordinate on screen
	 * @param	offset	frame within the animation
	 */
    public static final void drawTile(int tileId, int x, int y, int offset) {
		// Negative ids draw nothing.
		if (tileId < 0) {
			return;
		}
		int dir = 1;
		if ((tileId & 0x4000) != 0) {
			tileId &= ~0x4000;
			dir = -1;
		}
		// headerOffset picks the cache slot. Images not loaded into it with loadFrame are skipped
		// without drawing.
		ImageHolder[] frames = frameCache[headerOffset];
		byte[][] tiles = tileData;
		// Needs loadTileTables and loadTileData finished; tileId must be below 230 once the mirror
		// bit is removed.
		short[] cells = cellData[tileId];
		int cellPos = getTileValue(tileId, offset);
		int cellEnd = getTileNextOffset(tileId, offset);
		short kind;
		for (; cellPos < cellEnd; cellPos += charWidths[kind]) {
			if ((kind = cells[cellPos]) == 0 || kind == 11) {
				short spriteIndex = cells[cellPos + 3];
				short frameId = (short) tiles[0][spriteIndex];
				short srcX = (short) tiles[1][spriteIndex];
				short srcY = (short) tiles[2][spriteIndex];
				short srcW = (short) tiles[3][spriteIndex];
				short srcH = (short) tiles[4][spriteIndex];
				ImageHolder frame;
				if ((frame = frames[frameId & 0xFFFF]) != null) {
					int dstX = x + dir * cells[cellPos + 1];
					int dstY = y + cells[cellPos + 2];
					// Mirroring negates the x offset and then subtracts the width, so the sprite
					// lands reflected about x. E.g. x 100, offset 10, width 20: normal spans
					// 110..130, mirrored spans 70..90.
					if (dir < 0) {
						dstX -= srcW;
					}
					int flip = 0;
					// Kind 11 cells are drawn flipped. flip is set when exactly one of mirroring
					// and kind 11 applies, so a mirrored kind-11 cell comes out unflipped.
					if (dir > 0 && kind == 11 || dir < 0 && kind == 0) {
						flip = 2;
					}
					drawSpriteEx(frame, srcX, srcY, srcW, srcH, flip, dstX,
							dstY);
				}
			} else if (kind != 2 && kind != 7) {
				drawCommand(x, y, cells, cellPos, dir);
			}
		}
	}
}
