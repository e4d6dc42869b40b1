/*
 * Acts as one shared module for a MIDP game. It finds and reads resources through a packed index
 * keyed by CRC-16 name hashes, loads the palette, sprite rectangles and animation tables a slice
 * per call, caches images in three slots, and draws animation frames stored as lists of command
 * cells. On top of that it provides 16.16 fixed-point math, a pooled text system with wrapping and
 * marquees, a table-driven panel layout engine, menus, the front-end screens, the match camera,
 * settings and progress records, and key edge tracking. updateState drives everything once per
 * frame: it calls navigate with phase 0 on entering a state, 1 on each frame and 2 on leaving, and
 * each front-end frame ends in updateDisplay, which shows the frame and snapshots the keys.
 * loadHeader must run before any resource read, the incremental loaders must be called until they
 * return true with no other read in between, and loadFonts must run before initLayout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so all of the state below is shared by whichever code calls in, and the
 * order in which methods are called matters as each method describes.
 */
public final class AnimationUtil
{
    /**
     * After loadPalette, the palette, three bytes per colour.
     */
    private static byte[] palette;
    /**
     * Five parallel columns of 608 entries filled by loadSpriteRects. Column 0 is the frameCache
     * column of the source image, and columns 1 to 4 are the source x, y, width and height. Sprite
     * cells index these columns through the reference held in their slot 3.
     */
    private static short[][] spriteRects;
    /**
     * Row of frameCache that drawTile, drawLayer and drawImageRegion read. setLayer is the only
     * method that changes it, and it ignores values outside 0 to 2.
     */
    private static int cacheSlot;
    /**
     * Three cache slots of 33 images; the column is the image's position in SpriteIndex.spriteIndexes.
     */
    private static ImageHolder[][] frameCache = new ImageHolder[3][33];
    public static Entity currentActor;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    private static boolean viewDirty;
    public static int viewMode;
    public static AnimationState activePanel;
    private static int panelTimer;
    private static int pauseTimer;
    private static int pauseState;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static boolean tutorialEnabled;
    private static boolean optionsChanged;
    private static int menuScroll;
    private static int menuLeft;
    private static int menuItemHeight;
    public static Entity secondaryActor;
    private static AnimationState dialogPanel;
    private static AnimationState popupPanel;
    private static int dialogTimer;
    private static int dialogState;
    private static Sprite selectedObject;
    private static short[] objectIds;
    private static short[] highlightFrames = {336, 337, 338, 339, 344, 345, 346, 347};
    private static int highlightRow = -1;
    private static int highlightColumn = -1;
    private static Sprite hoveredObject;
    private static int hoverTimer;
    private static short[] hoverFrames;
    private static int cursorFrame;
    private static int scrollOffsetX = 0;
    private static int scrollOffsetY = 0;
    public static int worldX = 0;
    public static int worldY = 0;
    public static boolean worldLoaded;
    public static boolean worldVisible = true;
    // fixed-point arc cosine values for inputs just above -1.0
    private static final int[] acosNearMinusOne = {205525, 205375, 205260, 205163, 205077};
    // fixed-point arc cosine values for inputs just below 1.0
    private static final int[] acosNearOne = {270, 512, 627, 724, 809};
    // Fixed-point square roots: entry i holds 256 * sqrt(i)
    private static final int[] sqrtTable = {0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923,
            958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425,
            1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755};
    /**
     * 48 entries, covering 0 to 47; sqrtKnee is the last, 1755.
     */
    private static final int sqrtTableSize = sqrtTable.length;
    private static final int sqrtKnee = sqrtTable[sqrtTableSize - 1];
    private static int[] scratchInts;
    private static boolean inputPending;
    private static boolean inputReleased;
    public static int keyCode;
    public static Sprite[] cursorObjects = new Sprite[1];
    private static boolean[] cursorObjectVisible = new boolean[1];
    private static long frameStartTime;
    private static long lastFrameTime;
    private static long totalTime;
    private static String[] fontDataFiles = {"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff"};
    private static String[] fontImageFiles = {"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png"};
    private static Object[] fonts;
    private static ImageHolder[] fontImages;
    private static int fontIndex;
    private static byte[] fontWidths;
    private static byte[] fontOffsets;
    public static Sprite[] objects;
    private static Sprite[] listObjects = new Sprite[10];
    private static Sprite[] pairObjects = new Sprite[2];
    private static Sprite[] choiceObjects = new Sprite[3];
    private static Sprite focusObject;
    public static Sprite[] visibleObjects;
    private static int visibleCount;
    private static short[] visibleOrder;
    private static Sprite dragObject;
    private static short[][] objectPaths;
    private static Sprite[] pathObjects;
    private static short[] pathX;
    private static short[] pathY;
    private static int[] queueActions = new int[22];
    private static Sprite[] queueTargets = new Sprite[22];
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
    public static AnimationState hudPanel;
    public static AnimationState menuPanel;
    public static AnimationState infoPanel;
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
    private static Sprite[] buttonObjects;
    private static AnimationState buttonPanel;
    private static int buttonCount;
    private static short[] moodIcons = {170, 163, 173, 166, 164, 165, 171, 175, 174, 168, 169, 167, 172};
    private static int[] particleX = new int[32];
    private static int[] particleY = new int[32];
    private static int particleCount;
    private static int particleTimer;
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
    private static boolean layoutVisible;
    private static boolean layoutAnimating;
    public static final char[] upperAlphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    private static int textCursor;
    private static int textLength;
    private static int textTimer;
    public static Sprite playerObject;
    private static GameScreen2 controller = null;
    private static Object[] cachedResources = new Object[5];
    private static boolean firstRun = true;
    private static boolean resourcesLoaded = false;
    private static boolean loadFailed = false;
    public static boolean saveAvailable;
    public static byte saveSlot;
    public static boolean saveDirty;
    private static Entity cachedActor;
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
    public static final short[] idTable = {484, 483, 486, 485, 200, 201, 205, 206, 202, 203, 204, 199, 208, 207, 37, 6, 0,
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
    public static final short[] paletteLookup = {25, 0, 2, 2, 3, 1, 9, 22, 19, 8, 18, 4, 12, 14, 15, 21, 10, 3, 17, 11, 23, 20, 1,
            2, 3, 2, 0, 0, 1, 26, 16, 27, 28};
    public static final short[] idMap = {35, 6, 28, 29, 33, 5, 3, 9, 7, 8, 13, 16, 15, 17, 18, 19, 20, 23, 22, 24, 25, 26,
            27, 11, 12, 10, 0, 2, 1, 595, 0, 10, 335, -13, 4, 4, 283, 2, 3, -14, -15, 565, 162, 7, 1, 219, -20, 297,
            -21, 482, -22, -23, -24, 145, 328, -16, 300, -17, 668, -18, 128, -19, 9, 571, 5, 592, -5, 3, 615, 616, 564,
            123, 8, 210, 48, 2, 566, 5, 301, 6, 569, 7, 16, -10, 17, 12, 567, 4, 570, 3, 0, 1, 0, 183, 1, 9, 143, 559,
            302, 557, 617, 25, 10, 418, 580};
    public static final short[] shortLookup = {54, 434, -1, 108, 174, 463, 72, 17, 458, 99, 436, 76, 16, 437, 79, 80, 81, 97,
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
    /**
     * The one open input stream that every read helper shares. It stays positioned in whichever
     * header, pack or plain file loadHeader, selectResource or openResource opened last, so reads
     * of two resources cannot be interleaved.
     */
    private static DataInputStream headerStream = null;
    /**
     * Byte size of the record most recently selected by selectResource; readRecord allocates
     * exactly this many bytes.
     */
    private static int recordSize;
    /**
     * Byte offset within the open pack. Every read helper advances it before reading, so
     * selectResource can skip forward from here instead of reopening the pack.
     */
    private static int packPosition = -1;
    /**
     * Number of the pack file headerStream currently reads, or -1 when a plain file, the header or
     * nothing is open. selectResource compares it with an entry's pack byte.
     */
    private static int openPack = -1;
    /**
     * The header entries as parallel arrays indexed by entry number: name hash, type, offset in
     * its pack, pack number and record size, all filled by loadHeader.
     */
    private static short[] headNames;
    private static byte[] headTypes;
    private static int[] headOffsets;
    private static byte[] headPacks;
    private static int[] headSizes;
    private static int headCount;
    // 0x1021, the CRC-CCITT polynomial
    private static int crcPoly = 4129;
    /**
     * CRC-16 lookup table built by loadHeader. crc16 reads it, so names hash to the values in the
     * header only after loadHeader has run.
     */
    private static int[] crc16Table = new int[256];
    /**
     * keysHeld collects bits from keyPressed as events arrive. Once per frame, updateKeyState
     * moves keysDown into keysPrevDown and copies keysHeld into keysDown, so the edge tests always
     * compare two frame snapshots.
     */
    private static int keysDown = 0;
    private static int keysPrevDown = 0;
    public static int keysHeld = 0;
    /**
     * Bits released since the last snapshot. They are removed from keysHeld only after keysHeld
     * has been copied, so a key pressed and released within one frame still reads as down for that
     * one frame.
     */
    private static int keysReleased = 0;
    // Each row lists the key codes that map to the action bit (1 << row index)
    private static int[][] keyGroups = {{4096, 16}, {128}, {524288}, {2048, 4}, {8192, 8}, {512, 1}, {32768, 2}, {256},
            {1024}, {16384}, {65536}, {64}, {32}};
    public static Painter defaultRenderer;
    /**
     * The painter every drawing helper goes through; setImage points it at an off-screen image or
     * back to defaultRenderer.
     */
    public static Painter renderer;

    /**
	 * Loads the colour palette from color.bin
	 */
	public static final boolean loadPalette()
	{       
		// Index 37 of imageResourceNames is color.bin. The method returns true even when
		// loadResource gives null; palette then stays null and setPaletteColor leaves the colour
		// unchanged.
		palette = loadResource(imageResourceNames[ 37 ]);
        return true;
	}

	/**
	 * Sets color of graphics to palette number
	 * @param	index	number of color
	 */
    public static final void setPaletteColor( int index )
    {
        if( palette != null )
        {
            // Three bytes per colour, red first: colour 2 uses bytes 6, 7 and 8. Does nothing
            // until loadPalette has run.
            int pos = index*3;
            int red = palette[pos]&0xFF;
            int green = palette[pos + 1]&0xFF;
            int blue = palette[pos + 2]&0xFF;
            // Packs the three bytes as 0xRRGGBB for the painter. For example, bytes 10, 20 and 30
            // become 0x0A141E.
            renderer.setColor( ( ( ( ( red&0xFF ) << 16 )
                                   | ( ( green&0xFF ) << 8 ) )
                                 | ( blue&0xFF ) ) );
        }
    }

    /**
     * Becomes non-zero once loadSpriteRects has allocated its arrays and opened image.bin.
     */
    private static short rectsStarted = 0;

    /**
     * nextRect is the next entry to read, and lastRect is the last entry this call reads,
     * inclusive.
     */
    private static int nextRect = 0;
    private static int lastRect = 0;

	/**
	 * Reads the sprite frame rectangles from image.bin a few entries per call
	 * @return	true once all entries are read
	 */
    public static final boolean loadSpriteRects()
    {
        // rectsStarted 0 means not started. It is never reset, so the arrays are allocated once.
        // This first call only sets up and returns false; 38 is image.bin in imageResourceNames.
        if( rectsStarted == 0 )
        {
            spriteRects = new short[5][];
            spriteRects[0] = new short[608];
    		spriteRects[1] = new short[ 608 ];
    		spriteRects[2] = new short[ 608 ];
    		spriteRects[3] = new short[ 608 ];
    		spriteRects[4] = new short[ 608 ];
            // Positions the shared stream at image.bin. Every later call reads on from wherever
            // the previous call stopped, so no other resource may be read until this loader
            // returns true.
            isImageAvailable( 38 );
            rectsStarted++;
            return false;
        }

        short[][] tiles = spriteRects;

        // The window grows by 19 and is inclusive. The first reading call covers entries 0 to 19
        // and later calls 19 entries each, so lastRect is clamped to 607 on the 32nd reading call.
        lastRect+=19;

        if( lastRect > 607 )
        {
            lastRect = 607;
        }

        // Once all 608 entries are read, nextRect is 608, so later calls read nothing and keep
        // returning true.
        while( nextRect <= lastRect )
        {
            int index = nextRect;
            // Each entry is one unsigned byte followed by four big-endian shorts, 9 bytes in all,
            // stored in the five columns at the same index.
            tiles[0][index] = ( short )readUnsignedByte();
            tiles[1][index] = readShort();
            tiles[2][index] = readShort();
            tiles[3][index] = readShort();
            tiles[4][index] = readShort();
            nextRect++;
        }

        if( lastRect == 607 )
        {
            return true;
        }
        return false;
	}

    /**
     * Step of the loadAnimations state machine, from 0 to 3.
     */
    private static short animLoadStep = 0;
    /**
     * nextAnimRow is the next row to read, lastAnimRow the last row for this call.
     */
    private static int nextAnimRow = 0;
    private static int lastAnimRow = 0;
    /**
     * One array per animation row (230): the duration of each frame (group).
     */
    private static short[][] frameDurations;
    /**
     * Per row, the start of each frame's group of cells in cellData.
     */
    private static short[][] frameStarts;
    /**
     * Per row, the command cells of all frames back to back. Each command takes commandCells[kind]
     * shorts, and its slot 0 holds the kind.
     */
    private static short[][] cellData;
    
    /**
     * Number of bytes each command kind occupies in animdata.bin after its kind byte; the sizing
     * pass skips this many.
     */
    private static int[] commandArgBytes = new int[]{6, 8, 8, 8, 8, 8, 8, 4, 8, 0, 1, 6};
    /**
     * Number of shorts each command kind occupies in cellData, the kind included. Every cell
     * walker steps by this value, so kinds must stay between 0 and 11, the length of both tables.
     */
    private static int[] commandCells = new int[]{4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
    
	/**
	 * Reads the animation tables from animdata.bin in two passes, the first
	 * sizing the arrays and the second filling them, a few rows per call
	 * @return	true once both passes are done
	 */
    public static final boolean loadAnimations() {
		// animLoadStep steps: 0 allocates, 1 sizes, 2 restarts, 3 fills. Every step but the end
		// returns false, so the caller repeats until true.
		if (animLoadStep == 0) {
			// 36 is animdata.bin. The sizing pass reads the whole file once to learn every array
			// length before any cell is stored.
			isImageAvailable(36);
			frameDurations = new short[230][];
			frameStarts = new short[230][];
			cellData = new short[230][];
            animLoadStep = 1;
            return false;
		}
		if (animLoadStep == 1) {
			short[][] rows = frameDurations;
			short[][] alts = frameStarts;
			short[][] cells = cellData;
			// 1013 / 143 is 7 in integer math. The first call therefore reads rows 0 to 7, later
			// calls read 7 rows each, and lastRow reaches 229 on the 33rd call.
			lastAnimRow += 1013 / 143;
			if (lastAnimRow > 229) {
				lastAnimRow = 229;
			}
			while (nextAnimRow <= lastAnimRow) {
				int row = nextAnimRow;
				int cellCount = 0;
				// Row layout in the file: a group count byte; for each group, a duration short and
				// an entry count byte; for each entry, a kind byte followed by
				// commandArgBytes[kind] bytes.
				int groupCount = readUnsignedByte();
				for (int group = 0; group < groupCount; group++) {
					readShort();
					int entryCount = readUnsignedByte();
					for (int entry = 0; entry < entryCount; entry++) {
						int kind = readUnsignedByte();
						int argCount = commandArgBytes[kind];
						for (int arg = 0; arg < argCount; arg++) {
							readByte();
						}
						cellCount += commandCells[kind];
					}
				}
				// The sizing pass only allocates: one entry per group and the summed commandCells
				// for the cells.
				rows[row] = new short[groupCount];
				alts[row] = new short[groupCount];
				cells[row] = new short[cellCount];
				nextAnimRow++;
			}
			if (lastAnimRow != 229) {
				return false;
			}
			animLoadStep = 2;
			return false;
		}
		if (animLoadStep == 2) {
			// Reopens animdata.bin so the filling pass starts again at row 0 with every array
			// already sized.
			isImageAvailable(36);
			nextAnimRow = 0;
			lastAnimRow = 0;
			animLoadStep = 3;
			return false;
		}
		if (animLoadStep == 3) {
			lastAnimRow += 1013 / 143;
			if (lastAnimRow > 229) {
				lastAnimRow = 229;
			}
			while (nextAnimRow <= lastAnimRow) {
				int row = nextAnimRow;
				int cellCount = 0;
				short[] cellOut = cellData[row];
				short[] rowOut = frameDurations[row];
				short[] altOut = frameStarts[row];
				int groupCount = readUnsignedByte();
				for (int group = 0; group < groupCount; group++) {
					rowOut[group] = readShort();
					// Start of this frame's cells. Together with the next group's start, it bounds
					// the frame for getFrameStart and getFrameEnd.
					altOut[group] = (short) cellCount;
					int entryCount = readUnsignedByte();
					for (int entry = 0; entry < entryCount; entry++) {
						int kind;
						switch (kind = readUnsignedByte()) {
						case 0:
						case 11:
							// Sprite cells keep the sprite reference in slot 3 and the x and y
							// offsets in slots 1 and 2, although the file gives the reference
							// first.
							cellOut[cellCount + 3] = readShort();
							cellOut[cellCount + 1] = readShort();
							cellOut[cellCount + 2] = readShort();
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 8:
							// Shape and line cells keep four shorts in file order: x, y, width and
							// height for kinds 3 to 6, and the two endpoints for kind 8 in
							// drawCommand.
							cellOut[cellCount + 1] = readShort();
							cellOut[cellCount + 2] = readShort();
							cellOut[cellCount + 3] = readShort();
							cellOut[cellCount + 4] = readShort();
							break;
						case 7:
							// A marker point that getMarker and countMarkers read; drawTile never
							// draws it.
							cellOut[cellCount + 1] = readShort();
							cellOut[cellCount + 2] = readShort();
							break;
						case 10:
							// A single byte, the palette index that drawCommand sets for the
							// shapes that follow it.
							cellOut[cellCount + 1] = readByte();
							break;
						}
						cellOut[cellCount] = (short) kind;
						cellCount += commandCells[kind];
					}
				}
				nextAnimRow++;
			}
			if (lastAnimRow != 229) {
				return false;
			}
		}
		return true;
	}
    
    /**
     * Start index in cellData of one frame's cells. An out-of-range row or frame gives 0, the
     * start of the row.
     */
    private static final int getFrameStart(int row, int frame) {
		if (row >= 0 && row < frameStarts.length && frame >= 0
				&& frame < frameStarts[row].length) {
			return frameStarts[row][frame];
		}
		return 0;
	}

    /**
     * End index, exclusive, of one frame's cells: the next frame's start, or the row length for
     * the last frame. With starts {0, 4, 13} and 20 cells, frame 1 covers 4 to 12 and frame 2
     * covers 13 to 19.
     */
    private static final int getFrameEnd(int row, int frame) {
		short[] starts = frameStarts[row];
		if (frame < starts.length - 1) {
			return starts[frame + 1];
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
		// Position of id in SpriteIndex.spriteIndexes, searched from 32 down. It is also the column in
		// frameCache; an unknown id leaves -1.
		int index = 33;
		while (--index >= 0) {
			if (id == SpriteIndex.spriteIndexes[index]) {
				break;
			}
		}
		if (index < 0) {
			return false;
		}
		ImageHolder[] frames;
		// A cached image is reused as it is, so colour replacements only take effect on the first
		// load. layoutScreen unloads both variants first so it can recolour.
		if ((frames = frameCache[slot])[index] == null) {
			ImageHolder frame;
			if (data != null) {
				frame = loadPngWithPalette(id, data, extra);
			} else {
				frame = loadImage(id);
			}
			// A failed load stores null, so the next call for the same id tries again.
			frames[index] = frame;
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
			if (id == SpriteIndex.spriteIndexes[index]) {
				break;
			}
		}
		if (index < 0) {
			return false;
		}
		// -1 clears the image from all three slots, calling reclaimMemory once per entry that
		// was set. A known id returns true even when nothing was cached.
		if (slot == -1) {
			int cacheLevel = 3;
			while (--cacheLevel >= 0) {
				if (frameCache[cacheLevel][index] != null) {
					frameCache[cacheLevel][index] = null;
					reclaimMemory();
				}
			}
		} else if (frameCache[slot][index] != null) {
			frameCache[slot][index] = null;
			reclaimMemory();
		}
		return true;
	}
	
	/**
	 * Draws one frame of an animation at a coordinate on screen.
	 * When bit 0x4000 is present in the id, the animation will be mirrored
	 * @param	tileId	animation id
	 * @param	offset	frame within the animation
	 * @param	x		x coordinate on screen
	 * @param	y		y coordinate on screen
	 */
    public static final void drawTile(int tileId, int offset, int x, int y) {
		if (tileId < 0) {
			return;
		}
		// dir is 1 or -1 and multiplies every x offset, which mirrors the frame around x.
		int dir = 1;
		if ((tileId & 0x4000) != 0) {
			tileId &= ~0x4000;
			dir = -1;
		}
		// cacheSlot picks the cache slot. Images not loaded into it with loadFrame are skipped
		// without drawing.
		ImageHolder[] frames = frameCache[cacheSlot];
		short[][] tiles = spriteRects;
		// Needs loadAnimations and loadSpriteRects finished; tileId must be below 230 once the mirror
		// bit is removed.
		short[] cells = cellData[tileId];
		int cellPos = getFrameStart(tileId, offset);
		int cellEnd = getFrameEnd(tileId, offset);
		short kind;
		// kind is read from cells in the loop body before the increment uses it, so each step
		// skips exactly the cells of the command just handled.
		for (; cellPos < cellEnd; cellPos += commandCells[kind]) {
			if ((kind = cells[cellPos]) == 0 || kind == 11) {
				short spriteIndex = cells[cellPos + 3];
				short frameId = tiles[0][spriteIndex];
				short srcX = tiles[1][spriteIndex];
				short srcY = tiles[2][spriteIndex];
				short srcW = tiles[3][spriteIndex];
				short srcH = tiles[4][spriteIndex];
				ImageHolder frame;
				if ((frame = frames[frameId & 0xFFFF]) != null) {
					// When mirrored, the offset is negated and the sprite is shifted left by its
					// width. With x 100, offset 10 and width 16, dstX is 74, so the sprite spans
					// 74 to 90, the mirror image of 110 to 126.
					int dstX = x + dir * cells[cellPos + 1];
					int dstY = y + cells[cellPos + 2];
					if (dir < 0) {
						dstX -= srcW;
					}
					int flip = 0;
					// Transform 2 is the MIDP mirror transform. Kind 11 sprites are stored
					// mirrored, so they flip when the frame is drawn normally and not when the
					// frame is mirrored; kind 0 does the reverse.
					if (dir > 0 && kind == 11 || dir < 0 && kind == 0) {
						flip = 2;
					}
					drawRegion(frame, srcX, srcY, srcW, srcH, flip, dstX,
							dstY);
				}
			} else if (kind != 2 && kind != 7) {
				drawCommand(x, y, cells, cellPos, dir);
			}
		}
	}

    public static Entity selectedEntity;
    /**
     * cameraX and cameraY are the camera position in 16.16 fixed point; renderSelection shifts
     * them right by 16 to get pixels.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * cameraTargetX and cameraTargetY hold the camera's travel target in 16.16 fixed point.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * True once the camera stands exactly on its target. Selection and the name label both wait
     * for it.
     */
    private static boolean arrived;
    public static int arrivedTime;
    public static AnimationState cameraCursor;
    /**
     * Milliseconds during which free panning stays off after a snap to a new target.
     */
    private static int lockTimer;

    public static boolean isPaused = false;

    private static int cursorScreenX;
    private static int cursorScreenY;
    /**
     * The flag an entity must have to become a snap target in updateMovement.
     */
    public static int selectableFlag;
    /**
     * True while the camera glides toward a selected entity.
     */
    public static boolean cameraTravelling;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean downHeld;
    public static boolean upHeld;
    public static int cardState;
    private static short[] tipLines;
    private static int[] crc32Table;
    private static byte[] fontHeights;
    private static int[] scrollOffsets = new int[22];
    public static int auxValue;
    public static int auxValue2;

    /**
     * Draws one frame of animation index as drawTile does, and can attach a second sprite from
     * animation linkIndex. For each sprite cell, it looks for the frame of linkIndex whose first
     * cell uses the same sprite, steps forward to the maxHits-th sprite cell after it, and draws
     * that cell's sprite at its offset from the first cell. When anchorOut is given, the three
     * shorts before the linked frame's end are read as a marker, returned as a screen point, and
     * the method returns true.
     */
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
        ImageHolder[] images = frameCache[cacheSlot];
        short[][] tiles = spriteRects;
        boolean found = false;
        short[] cells = cellData[index];
        int pos = getFrameStart(index, startOffset);
        int end = getFrameEnd(index, startOffset);
        short[] linkCells;
        if (linkIndex >= 0) {
            linkCells = cellData[linkIndex];
        } else {
            linkCells = null;
        }
        short cmd;
        // Each command occupies commandCells[cmd] shorts. cmd is read in the condition and then used
        // by the increment to step to the next record.
        for (; pos < end; pos += commandCells[cmd]) {
            if ((cmd = cells[pos]) == 0 || cmd == 11) {
                short ref = cells[pos + 3];
                short imageIdx = tiles[0][ref];
                short srcX = tiles[1][ref];
                short srcY = tiles[2][ref];
                short w = tiles[3][ref];
                short h = tiles[4][ref];
                int drawX = originX + dir * cells[pos + 1];
                int drawY = originY + cells[pos + 2];
                if (dir < 0) {
                    drawX -= w;
                }
                ImageHolder img;
                if ((img = images[imageIdx & 0xFFFF]) != null) {
                    int flip = 0;
                    if (dir > 0 && cmd == 11 || dir < 0 && cmd == 0) {
                        flip = 2;
                    }
                    drawRegion(img, srcX, srcY, w, h, flip, drawX, drawY);
                }
                if (linkCells != null) {
                    int linkCount = getFrameCount(linkIndex);
                    for (int link = 0; link < linkCount; link++) {
                        int linkPos = getFrameStart(linkIndex, link);
                        if (ref == (linkCells[linkPos + 3] & 0xFFFF)) {
                            int linkEnd = getFrameEnd(linkIndex, link);
                            short baseX = linkCells[linkPos + 1];
                            short baseY = linkCells[linkPos + 2];
                            int hitCount = 0;
                            // Counts sprite cells after the matching one. With maxHits 1, linkPos
                            // stops at the next sprite cell; it stops at the frame end if there
                            // are fewer sprite cells.
                            do {
                                linkPos += commandCells[linkCells[linkPos]];
                                if (linkPos < linkEnd && linkCells[linkPos] == 0) {
                                    hitCount++;
                                }
                            } while (hitCount < maxHits && linkPos < linkEnd);
                            if (anchorOut != null) {
                                found = true;
                                // commandCells[7] is 3, so this reads the last three shorts of the
                                // linked frame as a marker point. The point is shifted by the
                                // matching cell's offset and placed relative to drawX and drawY.
                                int anchorPos = linkEnd - commandCells[7];
                                anchorOut[0] = drawX + linkCells[anchorPos + 1] - baseX;
                                anchorOut[1] = drawY + linkCells[anchorPos + 2] - baseY;
                            }
                            if (linkPos < linkEnd) {
                                int offX = linkCells[linkPos + 1] - baseX;
                                int offY = linkCells[linkPos + 2] - baseY;
                                short linkRef = linkCells[linkPos + 3];
                                short linkImageIdx = tiles[0][linkRef];
                                short linkSrcX = tiles[1][linkRef];
                                short linkSrcY = tiles[2][linkRef];
                                short linkW = tiles[3][linkRef];
                                short linkH = tiles[4][linkRef];
                                ImageHolder linkImg = images[linkImageIdx & 0xFFFF];
                                if (linkImg != null) {
                                    int linkFlip;
                                    if (dir > 0 && cmd == 11 || dir < 0 && cmd == 0) {
                                        linkFlip = 2;
                                        // When the secondary sprite is flipped, its offset is
                                        // negated and shifted by the width difference so it stays
                                        // aligned on the mirrored side. Example: offX 4, w 10, linkW
                                        // 6 gives -4 - (6 - 10) = 0.
                                        offX = -offX - (linkW - w);
                                    } else {
                                        linkFlip = 0;
                                    }
                                    drawRegion(linkImg, linkSrcX, linkSrcY, linkW, linkH, linkFlip, offX + drawX, offY + drawY);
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

    /**
     * Draws one non-sprite cell. Kinds 3 and 4 outline and fill a rectangle, 5 and 6 outline and
     * fill an ellipse, 8 draws a line, and 10 changes the palette colour for later cells.
     * Mirroring negates the x offsets and shifts boxes left by their width, as for sprites.
     */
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
                if (dir < 0) {
                    px -= w;
                }
                switch (cmd) {
                    case 3:
                        drawRect(px, py, w, h);
                        return;
                    case 4:
                        fillRegion(px, py, w, h);
                        return;
                    case 5:
                        renderer.drawEllipse(px, py, w, h, 0, 360);
                        return;
                    case 6:
                        renderer.fillEllipse(px, py, w, h, 0, 360);
                        return;
                    default:
                        return;
                }
            }
            case 8: {
                int x1 = x + dir * cells[pos + 1];
                int y1 = y + cells[pos + 2];
                int x2 = x + dir * cells[pos + 3];
                int y2 = y + cells[pos + 4];
                renderer.drawLine(x1, y1, x2, y2);
                return;
            }
            case 10:
                setPaletteColor(cells[pos + 1]);
                break;
        }
    }

    /**
     * Number of frames in an animation, with the mirror bit ignored.
     */
    public static final int getFrameCount(int index) {
        return frameDurations[index & ~0x4000].length;
    }

    public static final short getFrameDuration(int index, int i) {
        return frameDurations[index & ~0x4000][i];
    }

    /**
     * Width of a frame's bounding box: the smallest left edge and the largest right edge over
     * every cell except colour changes, with markers counting as zero-width points. A sprite at x
     * -8 with width 16 and a rectangle at x 4 with width 10 give -8 and 14, so the width is 22. An
     * empty frame gives 0.
     */
    public static final int getWidth(int index, int offset) {
        int row = index & ~0x4000;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        short[] cells = cellData[row];
        int pos = getFrameStart(row, offset);
        int end = getFrameEnd(row, offset);
        if (pos == end) {
            return 0;
        }
        short cmd;
        for (; pos < end; pos += commandCells[cmd]) {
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
                        // A line's left edge is its smaller endpoint x, and its extent is the
                        // distance between the two endpoints.
                        left = first < second ? first : second;
                        break;
                    }
                    default:
                        left = 0;
                        break;
                }
                int extent;
                switch (cells[pos]) {
                    case 0:
                    case 11: {
                        int idx = cells[pos + 3] & 0xFFFF;
                        extent = spriteRects[3][idx];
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
                if (left < min) {
                    min = left;
                }
                if (total > max) {
                    max = total;
                }
            }
        }
        return max - min;
    }

    /**
     * Same as getWidth on the y axis, using sprite heights from column 4 of spriteRects.
     */
    public static final int getHeight(int index, int offset) {
        int row = index & ~0x4000;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        short[] cells = cellData[row];
        int pos = getFrameStart(row, offset);
        int end = getFrameEnd(row, offset);
        if (pos == end) {
            return 0;
        }
        short cmd;
        for (; pos < end; pos += commandCells[cmd]) {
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
                int extent;
                switch (cells[pos]) {
                    case 0:
                    case 11: {
                        int idx = cells[pos + 3] & 0xFFFF;
                        extent = spriteRects[4][idx];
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
                if (top < min) {
                    min = top;
                }
                if (total > max) {
                    max = total;
                }
            }
        }
        return max - min;
    }

    /**
     * Counts the marker cells, kind 7, in one frame.
     */
    public static final int countMarkers(int index, int offset) {
        int row = index & ~0x4000;
        int count = 0;
        short[] cells = cellData[row];
        int pos = getFrameStart(row, offset);
        int end = getFrameEnd(row, offset);
        short cmd;
        for (; pos < end; pos += commandCells[cmd]) {
            if ((cmd = cells[pos]) == 7) {
                count++;
            }
        }
        return count;
    }

    /**
     * Copies the nth marker point (kind 7, counting from 0) of a frame into out, negating x when
     * the id carries the mirror bit. When the frame has fewer markers, out becomes 0, 0 and the
     * result is false.
     */
    public static final boolean getMarker(int[] out, int index, int offset, int nth) {
        int flip = 0;
        if ((index & 0x4000) != 0) {
            index &= ~0x4000;
            flip = 1;
        }
        int seen = 0;
        short[] cells = cellData[index];
        int pos = getFrameStart(index, offset);
        int end = getFrameEnd(index, offset);
        short cmd;
        for (; pos < end; pos += commandCells[cmd]) {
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
     * Copies the nth kind-2 box in frame 0 into out as x, y, width and height. When the frame has
     * fewer boxes, out becomes zeros and the result is false.
     */
    public static final boolean getAnchor(int[] out, int index, int offset, int nth) {
        if ((index & 0x4000) != 0) {
            index &= ~0x4000;
        }
        int seen = 0;
        short[] cells = cellData[index];
        int pos = getFrameStart(index, 0);
        int end = getFrameEnd(index, 0);
        short cmd;
        for (; pos < end; pos += commandCells[cmd]) {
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
        drawTile(anim.animID, anim.frame, x, y);
    }

    public static final void setLayer(int slot) {
        if (slot >= 0 && slot < 3) {
            cacheSlot = slot;
        }
    }

    private static void clearElements(Sprite[] elements, Sprite value) {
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

    public static final void fill(byte[] bytes, int value) {
        int length = bytes.length;
        while (--length >= 0) {
            bytes[length] = (byte) value;
        }
    }

    // Always fills with -1; the value argument is not used.
    public static final void fill(short[] shorts, int value) {
        int length = shorts.length;
        while (--length >= 0) {
            shorts[length] = -1;
        }
    }

    public static final void fill(int[] ints, int value) {
        int length = ints.length;
        while (--length >= 0) {
            ints[length] = value;
        }
    }

    public static final int indexOfInt(int value, int[] ints) {
        int length = ints.length;
        for (int i = 0; i < length; i++) {
            if (ints[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfShort(int value, short[] shorts) {
        return indexOfShortFrom(value, shorts, 0);
    }

    /**
     * Linear search starting at index from; a from at or past the end gives -1.
     */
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
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            if (bytes[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Byte twin of indexOfShortFrom: the first index from from on that holds value, or -1.
     */
    public static final int indexOfByteFrom(int value, byte[] bytes, int from) {
        int length = bytes.length;
        for (; from < length; from++) {
            if (bytes[from] == value) {
                return from;
            }
        }
        return -1;
    }

    public static final int indexOfEntity(Entity entity, Entity[] entities) {
        int length = entities.length;
        for (int i = 0; i < length; i++) {
            if (entities[i] != null && entities[i].equals(entity)) {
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
     * Index of the nth non-zero byte, counting from 0. The post-increment compares before
     * counting, so bytes {0, 5, 0, 7} with nth 1 give 3.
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
     * The same nth-match search over shorts, matching entries that share at least one bit with
     * mask.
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
        int count = 0;
        for (int current : ints) {
            if ((current & mask) != 0) {
                count++;
            }
        }
        return count;
    }

    public static final int countMaskedShorts(int mask, short[] shorts) {
        int count = 0;
        for (short current : shorts) {
            if ((current & mask) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Each compact overload returns the table it is given; no copy is made.
     */
    public static byte[][] compact(byte[][] table) {
        return table;
    }

    public static short[][] compact(short[][] table) {
        return table;
    }

    public static int[][] compact(int[][] table) {
        return table;
    }

    public static byte[][][] compact(byte[][][] table) {
        return table;
    }

    public static void clearDirectionKeys() {
        leftHeld = false;
        rightHeld = false;
        downHeld = false;
        upHeld = false;
    }

    public static void updateKeys() {
        if (isPaused) {
            return;
        }
        // The four flags drive movement in updateMovement: rightHeld is +x, leftHeld is -x,
        // downHeld is +y, upHeld is -y.
        leftHeld = isKeyDown(648);
        rightHeld = isKeyDown(1296);
        upHeld = isKeyDown(416);
        downHeld = isKeyDown(1600);
        // Any direction key drops the match selection so the camera can move freely.
        boolean anyKey = isKeyDown(648) || isKeyDown(1296) || isKeyDown(416) || isKeyDown(1600);
        if (anyKey) {
            MatchController.clearSelection();
        }
    }

    /**
     * Acts on the select key. Once the camera has arrived on a selected entity, the leader opens
     * the target menu and any other entity starts an action. With no selection in match state 5,
     * it queues order 70 at the tile under the camera when that tile is passable.
     */
    public static void handleSelection() {
        if (isPaused) {
            return;
        }
        MatchController.clearSelection();
        Entity selected;
        if ((selected = selectedEntity) != null && arrived) {
            if (selected != null && selected.equals(MatchController.leader)) {
                MatchController.openTargetMenu();
                return;
            }
            MatchController.startAction(selected);
            return;
        }
        if (MatchController.state == 5 && arrived) {
            // The camera position is converted to tile coordinates for the passability test.
            int tileX = Geometry.worldX(cameraX, cameraY);
            int tileY = Geometry.worldY(cameraX, cameraY);
            if (GameLogic.saveData.isPassable(tileX, tileY)) {
                MatchController.queueOrder(70, null, tileX, tileY);
            }
        }
    }

    /**
     * Draws the camera cursor, or the player marker while a target is being picked. For the first
     * second after arriving on an entity, it also draws a boxed name label up and to the left of
     * the cursor.
     */
    public static void renderSelection() {
        if (isPaused) {
            return;
        }
        if (cardState == 1) {
            return;
        }
        cursorScreenX = cameraX;
        cursorScreenY = cameraY;
        if (MatchController.pickingTarget && selectedEntity != null) {
            cursorScreenX = cameraTargetX;
            cursorScreenY = cameraTargetY;
        }
        // Shifting right by 16 turns the 16.16 positions into pixels before the viewport origin is
        // added.
        cursorScreenX = (cursorScreenX >> 16) + GameLogic.saveData.viewportLeft();
        cursorScreenY = (cursorScreenY >> 16) + GameLogic.saveData.viewportTop();
        if (MatchController.pickingTarget) {
            MatchController.drawPlayerMarker(cursorScreenX, cursorScreenY);
            return;
        }
        drawAt(cameraCursor, cursorScreenX, cursorScreenY);
        int actionId;
        if (arrived && selectedEntity != null && arrivedTime < 1000 && (actionId = selectedEntity.getNameId()) != 434) {
            int textW = stringWidth(actionId, 0);
            int descent = fontHeights[0] - 2;
            // The box is the text plus 3 pixels on each side, set 5 pixels up and left of the
            // cursor and kept off the left edge. Text 40 wide at cursor x 30 gives a width of 46
            // and a left edge of max(0, -21), which is 0.
            int boxW = textW + 3 + 3;
            int boxH = descent + 2 + 2;
            int left = Math.max(0, cursorScreenX - 5 - boxW);
            int top = cursorScreenY - 5 - boxH;
            setPaletteColor(48);
            drawRect(left, top, boxW, boxH);
            setPaletteColor(47);
            fillRegion(left + 1, top + 1, boxW - 1, boxH - 1);
            // Anchor 17 is HCENTER | TOP, so the text is centred inside the box.
            drawText(actionId, 0, left + 3 + (textW >> 1), top + 2, 17);
        }
    }

    /**
     * Moves the camera each frame by elapsed milliseconds. With a direction held and no glide
     * running, it snaps to the nearest selectable entity in that direction. During a glide, it
     * closes on the target at a fixed speed. Otherwise it pans freely once lockTimer has run out,
     * clamped inside the map.
     */
    public static void updateMovement(int elapsed) {
        if (MatchController.isPlayInterrupted()) {
            return;
        }
        if (!MatchController.inMenu) {
            if (!cameraTravelling) {
                // 65536 is 1.0 in 16.16, so dx and dy form a direction vector whose components are
                // -1, 0 or 1.
                int dx = (rightHeld ? 65536 : 0) + (leftHeld ? -65536 : 0);
                int dy = (downHeld ? 65536 : 0) + (upHeld ? -65536 : 0);
                if (dx != 0 || dy != 0) {
                    int dir = atan2Fixed(dy, dx);
                    int rangeX = MatchController.snapRangeX << 16;
                    int rangeY = MatchController.snapRangeY << 16;
                    Entity best = null;
                    // Distances are compared after a shift of 8, in 1/256 pixel units, so 5632 is
                    // a 22 pixel search radius. Each closer candidate lowers it.
                    long bestDist = 5632 * 5632;
                    int camX = cameraX;
                    int camY = cameraY;
                    int angle = wrapAngle(dir);
                    Entity[] entities;
                    int length = (entities = MatchController.getEntities()).length;
                    int flag = selectableFlag;
                    for (int idx = 0; idx < length; idx++) {
                        Entity e;
                        (e = entities[idx]).getScreenPos(MatchController.scratch);
                        int ex = MatchController.scratch[0];
                        int ey = MatchController.scratch[1];
                        if ((e == null || !e.equals(selectedEntity)) && e.hasFlag(flag)) {
                            int absX = Math.abs(camX - ex);
                            int absY = Math.abs(camY - ey);
                            // A candidate must lie within the snap range on both axes, must not
                            // sit exactly at the camera, and must lie at an angle within 51472 of
                            // the pressed direction, in the same fixed-point angle units.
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
                    if (best != null) {
                        setSelected(best);
                        // lockTimer is a countdown, reduced by elapsed below. Free panning waits
                        // until it reaches 0, so a jump to a new target is not immediately
                        // overridden.
                        lockTimer = 200;
                    }
                }
            }
            if (cameraTravelling) {
                if (selectedEntity != null) {
                    selectedEntity.getScreenPos(MatchController.scratch);
                    cameraTargetX = MatchController.scratch[0];
                    cameraTargetY = MatchController.scratch[1];
                }
                // 9830 per millisecond in 16.16 is about 0.15 pixels per millisecond; at 20 ms the
                // step is 196600, about three pixels.
                int step = elapsed * 9830;
                // The differences are taken in 8.8, and hypotFixed returns their length in the
                // same units, so dist << 8 is the distance in 16.16 to compare with step.
                int distX = cameraTargetX - cameraX >> 8;
                int distY = cameraTargetY - cameraY >> 8;
                int dist = hypotFixed(distX, distY);
                if (step >= dist << 8) {
                    cameraX = cameraTargetX;
                    cameraY = cameraTargetY;
                } else {
                    // fraction is step over dist, so multiplying each axis by it moves the camera
                    // step units along the straight line to the target.
                    int fraction = divFixed(step, dist);
                    cameraX += mulFixed(distX, fraction);
                    cameraY += mulFixed(distY, fraction);
                }
                // cameraTravelling clears only when the camera equals the target exactly, which the snap
                // above guarantees is reached.
                arrived = cameraX == cameraTargetX && cameraY == cameraTargetY;
                cameraTravelling = cameraTravelling && !arrived;
            } else if (lockTimer <= 0) {
                // Free panning moves 6553 per millisecond in 16.16, about 0.1 pixels.
                int stepX = elapsed * ((rightHeld ? 6553 : 0) + (leftHeld ? -6553 : 0));
                int stepY = elapsed * ((downHeld ? 6553 : 0) + (upHeld ? -6553 : 0));
                cameraX += stepX;
                cameraY += stepY;
                if (stepX == 0 && stepY == 0) {
                    if (selectedEntity != null && arrived) {
                        selectedEntity.getScreenPos(MatchController.scratch);
                        cameraTargetX = MatchController.scratch[0];
                        cameraTargetY = MatchController.scratch[1];
                        cameraX = MatchController.scratch[0];
                        cameraY = MatchController.scratch[1];
                    }
                } else {
                    selectedEntity = null;
                    lockTimer = 0;
                    // The map is width * 8 by height * 4 pixels, here in 16.16, and 983040 is 15
                    // pixels, the margin kept on each side.
                    int maxX = (GameLogic.saveData.mainLayer.width << 3 << 16) - 983040;
                    int maxY = (GameLogic.saveData.mainLayer.height << 2 << 16) - 983040;
                    cameraX = clamp(cameraX, 983040, maxX);
                    cameraY = clamp(cameraY, 983040, maxY);
                    cameraTargetX = cameraX;
                    cameraTargetY = cameraY;
                    arrived = true;
                    arrivedTime = 0;
                }
            }
            // arrivedTime accumulates time while arrived. renderSelection shows the action box
            // only while it is below 1000.
            if (arrived) {
                arrivedTime += elapsed;
            } else {
                arrivedTime = 0;
            }
        }
        if (selectedEntity != null && lockTimer > 0) {
            lockTimer -= elapsed;
        }
        // Cursor animation 122 shows while the camera rests on an entity or an action runs, and
        // 121 otherwise.
        int cursorAnim = arrived && selectedEntity != null || MatchController.inAction ? 122 : 121;
        cameraCursor.setAnimation(cursorAnim, 4);
        cameraCursor.advance(elapsed);
    }

    /**
     * Sets the camera target to an entity and starts a glide. null stops gliding and pins the
     * target to the current camera position.
     */
    public static void setSelected(Entity entity) {
        selectedEntity = entity;
        if (entity != null) {
            entity.getScreenPos(MatchController.scratch);
            cameraTargetX = MatchController.scratch[0];
            cameraTargetY = MatchController.scratch[1];
            cameraTravelling = true;
            arrivedTime = 0;
            return;
        }
        cameraTargetX = cameraX;
        cameraTargetY = cameraY;
        cameraTravelling = false;
    }

	private static byte[] rawData;
	private static byte[][] rawDataSets;
	private static short menuCount = 0;
	private static int menuTop = 0;
	private static short[][] textLines;
	private static short[][] textLayouts;
	private static int[] stepCounts = {4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
	public static boolean isVisible;
	private static boolean introShown;
	private static int cardKind;
	private static int titleTextId;
	private static int subtitleTextId;
	private static int backgroundId;
	private static int elapsedTime;
	public static Entity previousScreen;
	private static AnimationState leftPanel;
	private static AnimationState rightPanel;
	private static int frameTime;
	private static short[] tileStates;
	private static short[] tipTextIds = {336, 337, 338, 339, 344, 345, 346, 347};
	private static int tipTextId = -1;
	private static int lastTipTextId = -1;
	private static Sprite tipText;
	private static int tipHeight;
	private static int tipTop;
	private static int tipAnimY;
	private static int tipAnimFrame;
	private static int barStepWidth = 0;
	private static int barMaxSteps = 0;
	public static int barSteps = 0;
	public static int barPartSteps = 0;
	private static boolean musicOn;
	private static boolean soundOn;
	private static boolean hintsOn;
	public static int currentPage;
	public static Sprite[] playerNames = new Sprite[1];
	private static boolean[] gameSaved = new boolean[1];
	private static int shownHints;
	private static long savedFoundGoals;
	private static long savedDoneGoals;
	private static String[] fontFileNames = {"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png"};
	private static Object[] fontCache;
	/**
	 * The text resource read by loadStrings.
	 */
	public static byte[] resources;
	private static short[] slotTextIds;
	private static short[] commandArgs;
	public static int panelWidth;
	public static int screenOffsetX;
	public static int screenOffsetY;
	private static short[] mainMenu;
	private static long lastTickTime;
	private static AnimationState cursorAnimation;
	public static int pendingPlayer = -1;
	public static int pendingCount;
	private static boolean vibrationOn = true;

	/**
	 * Makes flag 1 the snap requirement and drops any selection whose entity lacks it.
	 */
	public static void refreshScreen() {
		selectableFlag = 1;
		if(selectedEntity == null || !selectedEntity.hasFlag(1)) {
			setSelected(null);
		}
	}

	/**
	 * Starts a full-screen card: match state 19, card state 1 (which glides to the leader), the
	 * card icon on frame 1, and two side panels of animation 140 on frames 0 and 2. The title,
	 * subtitle and background ids are kept for drawCard.
	 */
	public static void showCard(int kind, int background, int title, int subtitle) {
		introShown = false;
		GameLogic.profile.resetBusyTicks();
		vibrate(945);
		AnimationUtil.cardKind = kind;
		MatchController.setState(19);
		setCardState(1);
		MatchController.cardIcon.setFrame(1);
		leftPanel = new AnimationState();
		leftPanel.setAnimation(140, 4);
		leftPanel.setFrame(0);
		rightPanel = new AnimationState();
		rightPanel.setAnimation(140, 4);
		rightPanel.setFrame(2);
		titleTextId = title;
		subtitleTextId = subtitle;
		backgroundId = background;
	}

	/**
	 * Enters a card state and resets MatchController's frame ticks. State 1 saves the current
	 * selection and selects the leader. State 3 restores the selection, picks the follow-up by
	 * card kind and drops the side panels. Every state then reapplies the input mask.
	 */
	private static void setCardState(int newState) {
		cardState = newState;
		MatchController.frameTicks = 0;
		switch(cardState) {
			case 1:
				previousScreen = selectedEntity;
				setSelected(MatchController.getLeader());
				break;
			case 3:
				setSelected(previousScreen);
				previousScreen = null;
				switch(AnimationUtil.cardKind) {
					case 0:
						MatchController.startSelection();
						break;
					case 3:
						if(GameLogic.profile.isBossReady()) {
							MatchController.showMessage(579);
						} else {
							MatchController.setState(5);
						}
						break;
					case 6:
						int currentStop = GameLogic.profile.getCurrentStop(0);
						int lastStop = GameLogic.profile.routeStops[GameLogic.profile.getCurrentLine(0)].length - 1;
						MatchController.setState(5);
						if(currentStop == lastStop) {
							if(GameLogic.profile.getCurrentLine(0) == 0) {
								MatchController.showTimedCard(713, 209);
							}
							if(GameLogic.profile.getCurrentLine(0) == 1) {
								MatchController.showTimedCard(714, 209);
							}
						}
						break;
					default:
						MatchController.setState(5);
						break;
				}
				leftPanel = null;
				rightPanel = null;
				break;
			default:
				break;
		}
		MatchController.applyInputMask();
	}

	/**
	 * State 1 glides until MatchController reports the target is reached, then clears the
	 * selection and moves to state 2. State 2 plays the intro sound for kinds 4 and 7 and animates
	 * the icon. Other states only advance the side panels.
	 */
	public static void tick(int delta) {
		elapsedTime += delta;
		if(leftPanel != null) {
			leftPanel.advance(delta);
		}
		if(rightPanel != null) {
			rightPanel.advance(delta);
		}
		switch(cardState) {
			case 1:
				MatchController.stepTowardTarget(delta);
				if(MatchController.atTarget) {
					setSelected(null);
					setCardState(2);
					return;
				}
				break;
			case 2:
				// The intro sound plays once per match, since introShown is reset in showCard.
				if(!introShown) {
					introShown = true;
					switch(cardKind) {
						case 4:
						case 7:
							Sound.play(1, 1);
							break;
						default:
							break;
					}
				}
				MatchController.cardIcon.advance(delta);
				break;
			default:
				return;
		}
	}

	/**
	 * In state 2, key 1, a selected item or key 4 closes the card.
	 */
	public static void checkCancel() {
		if(cardState == 2 && (wasKeyPressed(1) || GameLogic.hasItemSelected() || wasKeyPressed(4))) {
			// Text slot 0 forgets its cached text id, so drawLines wraps that slot's text anew
			// on its next draw.
			slotTextIds[0] = -1;
			setCardState(3);
		}
	}

	/**
	 * State 1 draws the match and state 2 draws the card; any other state returns before
	 * drawWorld.
	 */
	public static void render() {
		if(cardState == 1) {
			MatchController.drawFrame();
		} else {
			if(cardState != 2) {
				return;
			}
			if(backgroundId != -1) {
				getBuffer(GameLogic.profile.getSkillId(backgroundId));
			}
			switch(cardKind) {
				case 0:
					getBuffer(303);
					drawCard();
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					drawCard();
					break;
				default:
					break;
			}
		}
		MatchController.drawWorld();
	}

	private static void drawCard() {
		int fontHeight = fontHeights[0];
		int bottomHeight = getHeight(MatchController.cardIcon.animID, 0);
		setPaletteColor(48);
		// Clears 176 by 208, the whole screen, before anything on the card is drawn.
		fillRegion(0, 0, 176, 208);
		if(cardState == 2) {
			if(titleTextId != -1) {
				// The title is centred on x 88 with its middle near y 64. The subtitle starts 128
				// pixels plus the icon height down.
				drawLines(0, titleTextId, panelWidth, 88, 64 - (fontHeight >> 1), 3);
			}
			if(subtitleTextId != -1) {
				drawLines(0, subtitleTextId, panelWidth, 88, bottomHeight + 128, 3);
			}
			int h = fontHeight >> 1;
			// The icon and the two side panels sit at x 88, 44 and 132, the half and quarter
			// points of the 176 pixel width.
			MatchController.cardIcon.drawFrame(88, 104 - h);
			leftPanel.drawFrame(44, 104 - h);
			rightPanel.drawFrame(132, 104 - h);
		}
	}

	/**
	 * Fills the whole screen in a palette colour whatever the current clip, then restores the
	 * clip.
	 */
	private static void drawTransition(int color) {
		// keep the current clip so it can be restored after filling the whole screen
		int[] clip = {renderer.getClipX(), renderer.getClipY(), renderer.getClipWidth(), renderer.getClipHeight()};
		setPaletteColor(color);
		setClip(0, 0, 176, 208);
		fillRegion(0, 0, 176, 208);
		setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	private static void drawList() {
		// mainMenu holds the row count at 0, the highlighted row at 2 and the row ids from 5 on.
		short count = mainMenu[0];
		short selected = mainMenu[2];
		// Each row is 22 pixels. The block is rows * 22 - 2 plus 8 pixels of padding, centred in
		// 193, so 5 rows give a height of 116 and a top of 38.
		int totalH = count * 22 - 2;
		totalH += 8;
		int firstY = 193 - totalH >> 1;
		drawPanelFrame(18, firstY, 140, totalH, -1, 39);
		// Rows appear one per 200 ms of frameTime. The appearing row moves from -3 toward 0 as
		// mulFixed(progress, 3) grows from 0 to 2, so 150 ms into its turn it sits at -1. Rows
		// after it are not drawn yet.
		int appearing = frameTime / 200;
		int rowDelay = 200;
		int rowTime = frameTime % rowDelay;
		int drawY = firstY + 4;
		for(int i = 0; i < count; i++) {
			short itemId = mainMenu[i + 5];
			int yOff = 0;
			if(i == appearing) {
				// the row currently appearing bounces in from above
				int startOffset = -3;
				int distance = 3;
				int progress = divFixed(rowTime, rowDelay);
				int moved = mulFixed(progress, distance);
				yOff = startOffset + clamp(moved, 0, distance);
			} else if(i > appearing) {
				break;
			}
			drawInfoRow(itemId, drawY + yOff, i == selected);
			drawY += 22;
		}
		GameLogic.drawTiles(0);
	}

	/**
	 * Draws one main menu row. The selected row uses the larger frame tiles, one pixel further
	 * out, and item 383 uses its own tile set. The label is centred at x 88.
	 */
	private static void drawInfoRow(int id, int y, boolean active) {
		Sprite label = getBuffer(id);
		boolean isMoreGames = id == 383;
		if(active) {
			if(isMoreGames) {
				drawFrame(21, y - 1, 134, 22, 134, 73);
			} else {
				drawFrame(21, y - 1, 134, 22, 133, 69);
			}
		} else if(isMoreGames) {
			drawFrame(22, y, 132, 20, 135, 65);
		} else {
			drawFrame(22, y, 132, 20, 136, 61);
		}
		int fh = fontHeights[0];
		int ih = fontHeights[0];
		if(active && fh != ih) {
			y--;
		}
		drawBuffer(label, 0, 88, y + 10 + 2, 3);
	}

	public static void pickLoadingTip() {
		if(tipLines == null) {
			tipLines = new short[25];
		}
		// never show the same entry twice in a row
		do {
			int pick = GameLogic.randomRange(0, tipTextIds.length - 1);
			tipTextId = tipTextIds[pick];
		} while(tipTextId == lastTipTextId);
		lastTipTextId = tipTextId;
		if(tipText == null) {
			tipText = new Sprite();
		}
		Renderer.setFont(fontCache[0]);
		tipText = Renderer.loadText(tipTextId, null);
		// Wrapped to 167 pixels; tipLines[0] holds the line count and the break data follows it.
		tipLines = wrapText(tipText, tipLines, 167);
		// Block height is the line height times the line count in tipLines[0], and it is placed so
		// that it ends at y 203.
		tipHeight = fontHeights[0] * tipLines[0];
		tipTop = 203 - tipHeight;
		getHeight(151, 0);
		// The spinner sits two line heights above the tip text.
		tipAnimY = tipTop - 2 * fontHeights[0];
		tipAnimFrame = 0;
	}

	/**
	 * Draws the loading screen: image 0 of the current cache slot clipped to 176 by 183, the
	 * wrapped tip, and spinner 151, which advances one frame per call and wraps back to 0.
	 */
	public static void drawLoadingTip() {
		setPaletteColor(48);
		fillRegion(0, 0, 176, 208);
		drawImageRegion(0, 0, 0, 176, 183);
		if(tipText != null) {
			drawWrapped(tipText, tipLines, 1, tipLines[0], 88, tipTop, 17);
		}
		drawTile(151, tipAnimFrame, 88, tipAnimY);
		tipAnimFrame++;
		if(tipAnimFrame >= getFrameCount(151)) {
			tipAnimFrame = 0;
		}
	}

	/**
	 * Draws image img of the current cache slot at (x, y), cut to w by h; nothing if it is not
	 * loaded.
	 */
	private static void drawImageRegion(int img, int x, int y, int w, int h) {
		ImageHolder image = frameCache[cacheSlot][img];
		if(image != null) {
			int[] clip = {renderer.getClipX(), renderer.getClipY(), renderer.getClipWidth(), renderer.getClipHeight()};
			setClip(x, y, w, h);
			drawImage(image, x, y);
			setClip(clip[0], clip[1], clip[2], clip[3]);
		}
	}

	/**
	 * A full bar is 13 steps of 6 pixels, 78 of the 88 pixel track.
	 */
	public static void resetLoadingBar() {
		barMaxSteps = 13;
		barStepWidth = 6;
		barSteps = 0;
		barPartSteps = 0;
	}

	public static void drawLoadingBar(boolean stretch) {
		if(barSteps > barMaxSteps) {
			return;
		}
		drawBackground();
		renderer.setColor(13421772);
		// Draws the track, then the fill inset by 3 pixels. With barSteps 5 and barPartSteps 16,
		// the fill is 30 + 3 = 33 pixels wide.
		fillRegion(41, 94, 94, 20);
		renderer.setColor(0);
		// Width grows barStepWidth per call, plus barPartSteps/32 of one step. Drawing stops once barSteps
		// passes barMaxSteps.
		fillRegion(44, 97, barSteps * barStepWidth + barStepWidth * barPartSteps / 32, 14);
		barSteps++;
	}

	/**
	 * Load phase 6: the part-steps the two loaders added to the bar (barPartSteps) are dropped.
	 */
	public static void clearBarPartSteps() {
		barPartSteps = 0;
	}

	public static void drawBackground() {
		renderer.setColor(7894183);
		fillRegion(0, 0, 176, 208);
	}

	public static int signum(int n) {
		if(n > 0) {
			return 1;
		}
		return n < 0 ? -1 : 0;
	}

	/**
	 * min wins when it exceeds max, because Math.max is applied last.
	 */
	public static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	// 16.16 fixed-point multiplication
	public static int mulFixed(int a, int b) {
		// The product is formed in a long and shifted back, so 1.5 * 2.0 (98304 and 131072) gives
		// 196608, which is 3.0, without overflow.
		return (int) (((long) a * b) >> 16);
	}

	// 16.16 fixed-point division
	public static int divFixed(int a, int b) {
		// Shifting the long dividend first keeps 16 fraction bits, so divFixed(1, 2) is 32768,
		// which is 0.5. A divisor of 0 throws ArithmeticException.
		return (int) (((long) a << 16) / b);
	}

	/**
	 * Length of (x, y) in the units of x and y. The squares are summed in a long and shifted to
	 * 16.16, and sqrtFixed's own 16.16 scale undoes that shift.
	 */
	private static int hypotFixed(int x, int y) {
		return sqrtFixed((int) (((long) x * x + (long) y * y) >> 16));
	}

	// brings an angle back into the range of about -pi..pi
	private static int wrapAngle(int a) {
		int turn = 411775;
		if(a > 205887) {
			// At least one whole turn of 411775 is removed, so 300000 becomes -111775. Larger
			// inputs lose as many whole turns as divide evenly into them.
			a -= Math.max(1, a / turn) * turn;
		} else if(a < -205887) {
			a += Math.max(1, -a / turn) * turn;
		}
		return a;
	}

	// fixed-point arc cosine
	private static int cosFixed(int a) {
		// The input is a cosine in 16.16 and the output is the angle from 0 to pi (205887) in
		// 16.16. The two small tables cover the five 16.16 steps next to -1 and next to 1.
		int pi = 205887;
		if(a <= -65536) {
			return pi;
		}
		int aLen = acosNearMinusOne.length;
		if(a + 65535 < aLen) {
			return acosNearMinusOne[a + 65535];
		}
		if(a >= 65536) {
			return 0;
		}
		int sLen = acosNearOne.length;
		if(65535 - a < sLen) {
			return acosNearOne[65535 - a];
		}
		long sq = (long) a * a;
		long one = 4294967296L;
		int cutoff = 46661;
		long half = 32768L;
		// Far from 0 the series converges slowly, so the angle is rebuilt from the other side:
		// acos(a) is pi/2 minus acos(sqrt(1 - a*a)) for positive a, and pi/2 plus it for negative
		// a.
		if(a > cutoff) {
			return 102944 - cosFixed(sqrtFixed((int) (one - sq + half >> 16)));
		}
		if(a < -cutoff) {
			return 102944 + cosFixed(sqrtFixed((int) (one - sq + half >> 16)));
		}
		// series approximation of pi/2 - asin(a)
		int aSquared = (int) (sq + half >> 16);
		int res = -a;
		int p3 = mulFixed(a, aSquared);
		// The terms follow pi/2 - (a + a^3/6 + 3a^5/40 + 15a^7/336), with 10923, 4915 and 2926 as
		// those coefficients in 16.16.
		res -= mulFixed(10923, p3);
		int p5 = mulFixed(p3, aSquared);
		res = res - mulFixed(4915, p5) - mulFixed(2926, mulFixed(p5, aSquared));
		return res + 102944;
	}

	/**
	 * Angle of (x, y) in 16.16, from -pi to pi. The cosine |x| / length gives the first-quadrant
	 * angle through cosFixed, and the signs of x and y move it to the right quadrant. For example,
	 * (-65536, 65536), that is (-1, 1), gives a cosine near 0.707, an angle near pi/4, and then pi
	 * - pi/4.
	 */
	private static int atan2Fixed(int y, int x) {
		if(y == 0) {
			return x < 0 ? 205887 : 0;
		}
		if(x == 0) {
			return y < 0 ? -102944 : 102944;
		}
		int hyp = hypotFixed(y, x);
		int ax = x;
		if(x < 0) {
			ax = -x;
		}
		int a = ax;
		if(hyp > 0) {
			a = divFixed(ax, hyp);
		}
		int r = cosFixed(a);
		if(y < 0 && x < 0) {
			r -= 205887;
		} else if(y < 0 && x > 0) {
			r = -r;
		} else if(y > 0 && x < 0) {
			r = 205887 - r;
		}
		return r;
	}

	// fixed-point square root: table for small values, bisection otherwise
	private static int sqrtFixed(int n) {
		if(n < 0) {
			return 0;
		}
		if(n < sqrtTableSize) {
			return sqrtTable[n];
		}
		// Argument and result are both 16.16; the table gives 256 * sqrt(n) for n below 48. Inputs
		// below sqrtKnee are multiplied by 4 and inputs above 64.0 are divided by 4 before the
		// search, and the result is halved or doubled to match.
		int k = n;
		if(n < sqrtKnee) {
			k <<= 2;
		} else if(n > 4194304) {
			k = n >> 2;
		}
		int res;
		// Near 1.0 the square root is close to the mean of k and 1.0, so (k + 65536) / 2 is used
		// directly.
		if(k > 65200 && k < 65800) {
			res = (k + (1 << 16)) >> 1;
		} else {
			// Bisection between sqrtKnee and k / 8 + 2.0, capped at 128.0; thirteen halvings test
			// res * res against k.
			int imax = (k >> 3) + (1 << 17);
			if(imax > 8388608) {
				imax = 8388608;
			}
			int imin = sqrtKnee;
			res = (imax + imin) >> 1;
			for(int i = 0; i < 13; i++) {
				int test = mulFixed(res, res);
				if(test > k) {
					imax = res;
				} else {
					imin = res;
				}
				res = (imax + imin) >> 1;
			}
		}
		if(n < sqrtKnee) {
			res >>= 1;
		} else if(n > 4194304) {
			res <<= 1;
		}
		return res;
	}

	/**
	 * Smoothstep 3f^2 - 2f^3 of x between a and b, in 16.16. The result is 0 below a and 65536
	 * from b on, and the midpoint gives 32768.
	 */
	public static int smoothstep(int a, int b, int x) {
		if(x < a) {
			return 0;
		}
		if(x >= b) {
			return 65536;
		}
		int num = x - a;
		int den = b - a;
		int f = divFixed(num, den);
		int r = 3;
		r *= mulFixed(f, f);
		r += -2 * mulFixed(mulFixed(f, f), f);
		return r;
	}

	// CRC-32 table, used to fix the checksum of a patched PNG palette
	public static void initCrcTable() {
		// Reflected CRC-32 table for polynomial 0xEDB88320, held as a signed int.
		// loadPngWithPalette reads this table when it rewrites a palette CRC, so it must be built
		// first.
		crc32Table = new int[256];
		int poly = -306674912;
		for(int n = 0; n <= 255; n++) {
			int c = n;
			for(int k = 8; k > 0; k--) {
				c = ((c & 1) != 0) ? (poly ^ (c >>> 1)) : (c >>> 1);
			}
			crc32Table[n] = c;
		}
	}

	/**
	 * Any failure while loading or decoding gives null, which loadFrame stores so that the next
	 * call retries.
	 */
	public static ImageHolder loadImage(int idx) {
		try {
			return loadImage(imageResourceNames[idx], "");
		} catch(Throwable e) {
			return null;
		}
	}

	/**
	 * True when the resource was found. The shared stream is then positioned at its start for the
	 * read helpers.
	 */
	public static boolean isImageAvailable(int idx) {
		return openResource(imageResourceNames[idx]);
	}

	// loads an indexed PNG, replacing palette colours before decoding
	private static ImageHolder loadPngWithPalette(int idx, int[] colors, int[] replacements) {
		byte[] data = loadResource(imageResourceNames[idx]);
		// Rejects data that does not begin with the eight-byte PNG signature.
		if((0xff & data[0]) != 137 || (0xff & data[1]) != 80 || (0xff & data[2]) != 78 || (0xff & data[3]) != 71
				|| (0xff & data[4]) != 13 || (0xff & data[5]) != 10 || (0xff & data[6]) != 26 || (0xff & data[7]) != 10) {
			return null;
		}
		int firstLength = (data[8] & 255) << 24 | (data[9] & 255) << 16 | (data[10] & 255) << 8 | (data[11] & 255);
		int firstType = (data[12] & 255) << 24 | (data[13] & 255) << 16 | (data[14] & 255) << 8 | (data[15] & 255);
		byte bitDepth = 0;
		byte colorType = 0;
		// Bit depth and colour type are read from the first chunk only when that chunk has the
		// expected type. Only 4- and 8-bit images with colour type 3, palette images, pass.
		if(firstLength > 0 && firstType == 1229472850) {
			bitDepth = data[24];
			colorType = data[25];
		}
		if(bitDepth != 4 && bitDepth != 8 || colorType != 3) {
			return null;
		}
		int paletteOffset = 0;
		int paletteLength = 0;
		int pos = 8;
		int length = data.length;
		int chunkLength;
		// look for the PLTE chunk
		do {
			// Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so the next
			// chunk starts length + 12 bytes further on.
			chunkLength = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | (data[pos + 3] & 255);
			int chunkType = (data[pos + 4] & 255) << 24 | (data[pos + 5] & 255) << 16 | (data[pos + 6] & 255) << 8 | (data[pos + 7] & 255);
			if(chunkType == 1347179589) {
				paletteOffset = pos;
				paletteLength = chunkLength;
				break;
			}
		} while((pos += chunkLength + 12) < length);
		// With no palette chunk, paletteOffset stays 0 and entries is 0, so nothing is replaced
		// and no CRC is written.
		int start = paletteOffset + 8;
		int entries = paletteLength / 3;
		// colors and replacements are parallel 0xRRGGBB lists. Every palette entry equal to
		// colors[i] becomes replacements[i], and entries of 16711935 in colors are skipped. The
		// pairs apply in list order, so a colour written by an earlier pair can be replaced again
		// by a later one.
		for(int i = 0; i < colors.length; i++) {
			if(colors[i] != 16711935) {
				int from = colors[i];
				int r = from >> 16 & 255;
				int g = from >> 8 & 255;
				int b = from & 255;
				int to = replacements[i];
				int rd = to >> 16 & 255;
				int gd = to >> 8 & 255;
				int bd = to & 255;
				int offs = start;
				for(int entry = 0; entry < entries; entry++) {
					int rc = data[offs] & 255;
					int gc = data[offs + 1] & 255;
					int bc = data[offs + 2] & 255;
					if(rc == r && gc == g && bc == b) {
						data[offs] = (byte) rd;
						data[offs + 1] = (byte) gd;
						data[offs + 2] = (byte) bd;
					}
					offs += 3;
				}
			}
		}
		if(paletteOffset > 0) {
			// recompute the CRC over the chunk type and palette data
			int crcLength = paletteLength + 4;
			int crcStart = paletteOffset + 4;
			int crc = -1;
			int[] table = crc32Table;
			for(int i = crcStart; i < crcStart + crcLength; i++) {
				crc = crc >>> 8 ^ table[(0xFF & data[i]) ^ (crc & 0xFF)];
			}
			int checksum = ~crc;
			// The CRC is written big-endian right after the palette data, 8 header bytes plus the
			// data length past the chunk start.
			int offs = paletteOffset + paletteLength + 8;
			data[offs] = (byte) (checksum >> 24);
			data[offs + 1] = (byte) (checksum >>> 16);
			data[offs + 2] = (byte) (checksum >>> 8);
			data[offs + 3] = (byte) checksum;
		}
		try {
			ImageHolder img;
			if((img = Renderer.createImage(data, 0, length)) == null) {
				return null;
			}
			return img;
		} catch(Exception e) {
			return null;
		}
	}

	public static boolean isSoundEnabled() {
		return soundOn;
	}

	public static boolean isMusicEnabled() {
		return musicOn;
	}

	public static boolean isHintEnabled() {
		return hintsOn;
	}

	/**
	 * Defaults: every option on, both goal masks empty, page -1 and the player name reset.
	 */
	private static void resetSettings() {
		vibrationOn = true;
		musicOn = (soundOn = (hintsOn = true));
		savedFoundGoals = 0L;
		savedDoneGoals = 0L;
		currentPage = -1;
		clearSavedGame();
	}

	/**
	 * Record 0 holds int 5, int 1, four option flags, the found and done goal masks as longs, the
	 * page byte, an 8-char name and the saved-game flag. A missing record, a different header or
	 * any read error resets to defaults and writes them back.
	 */
	public static void loadSettings() {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte[] record = Renderer.readRecord(0);
		if(record == null) {
			resetSettings();
			saveSettings();
			return;
		}
		try {
			bais = new ByteArrayInputStream(record);
			dis = new DataInputStream(bais);
			int len = dis.readInt();
			int version = dis.readInt();
			if(len == 5 && version == 1) {
				vibrationOn = dis.readBoolean();
				musicOn = dis.readBoolean();
				soundOn = dis.readBoolean();
				hintsOn = dis.readBoolean();
				savedFoundGoals = dis.readLong();
				savedDoneGoals = dis.readLong();
				currentPage = dis.readByte();
				for(int i = 0; i != 1; i++) {
					boolean done = false;
					Sprite name = playerNames[0];
					// names are stored as 8 chars, padded with spaces
					for(int j = 0; j < 8; j++) {
						// The name stops taking characters at the first space, but the remaining
						// characters are still read to keep the stream in step. A name stored as
						// ANNA plus four spaces gets length 4.
						char ch = dis.readChar();
						if(ch == ' ') {
							done = true;
						} else if(!done) {
							name.setLength(j + 1);
							name.setCharAt(j, ch);
						}
					}
					if(!done) {
						name.setLength(8);
					}
					gameSaved[0] = dis.readBoolean();
				}
			} else {
				resetSettings();
				saveSettings();
			}
		} catch(Exception e) {
			resetSettings();
			saveSettings();
		} finally {
			try {
				dis.close();
				bais.close();
			} catch(Exception e1) {}
		}
	}

	/**
	 * Writes the layout loadSettings expects, padding the name to 8 characters with spaces.
	 * Returns true only if writing and closing both succeed.
	 */
	public static boolean saveSettings() {
		boolean fail = false;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeInt(5);
			dos.writeInt(1);
			dos.writeBoolean(vibrationOn);
			dos.writeBoolean(musicOn);
			dos.writeBoolean(soundOn);
			dos.writeBoolean(hintsOn);
			dos.writeLong(savedFoundGoals);
			dos.writeLong(savedDoneGoals);
			dos.writeByte(currentPage);
			for(int i = 0; i != 1; i++) {
				Sprite name = playerNames[0];
				for(int j = 0; j != 8; j++) {
					char ch = ' ';
					if(j < name.length()) {
						ch = name.charAt(j);
					}
					dos.writeChar(ch);
				}
				dos.writeBoolean(gameSaved[0]);
			}
			Renderer.writeRecord(0, baos.toByteArray());
		} catch(Exception e) {
			fail = true;
		}
		try {
			dos.close();
			baos.close();
		} catch(Exception e) {
			fail = true;
		}
		if(!fail) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the hints and session goals and resets the profile and save slots; the saved goal
	 * masks are kept.
	 */
	public static void resetProgress() {
		shownHints = 0;
		clearSessionGoals();
		GameLogic.profile.resetGame();
		GameLogic.saveData.resetSlots();
	}

	/**
	 * Record 1 holds int 5, the hint mask, and then the profile and slot state read by their own
	 * readers.
	 */
	public static void loadProgress() {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte[] record = Renderer.readRecord(1);
		if(record == null) {
			resetProgress();
			saveProgress();
			return;
		}
		try {
			bais = new ByteArrayInputStream(record);
			dis = new DataInputStream(bais);
			// A leading value other than 5 or a failed load resets all progress and calls
			// saveProgress.
			if(dis.readInt() == 5) {
				shownHints = dis.readInt();
				GameLogic.profile.readState(dis);
				GameLogic.saveData.readSlots(dis);
				GameLogic.pendingState = 0;
			} else {
				resetProgress();
				saveProgress();
			}
		} catch(Exception e) {
			e.toString();
			resetProgress();
			saveProgress();
		} finally {
			try {
				dis.close();
				bais.close();
			} catch(Exception e1) {}
		}
	}

  private static byte[] rawBytes;
  private static int pendingState;
  private static short selectedEntry = 0;
  private static short[][] textTables;
  public static int scrollOffset;
  public static int displayMode;
  private static boolean needsRefresh;
  public static AnimationState mainAnimation;
  private static int entryCount;
  public static boolean enabled;
  private static AnimationState overlayAnimation;
  private static Sprite titleText;
  private static short[] glyphData;
  private static Sprite cachedText;
  private static short[] indexTable;
  public static int tickCount = 0;
  public static boolean visible = true;
  private static final int[] thresholdValues = {205525, 205375, 205260, 205163, 205077};
  private static int[] intTable;
  private static boolean reloadPending;
  private static boolean redrawPending;
  private static long foundGoals;
  private static long doneGoals;
  private static int headerHandle;
  private static byte[] fontBaselines;
  private static int bufIndex;
  /**
   * Ten buffers that getBuffer hands out in turn.
   */
  public static Sprite[] bufferPool;
  private static Sprite[] exprTemps = new Sprite[11];
  private static Sprite[] pairArgs = new Sprite[2];
  private static Sprite[] tripleArgs = new Sprite[3];
  private static Sprite activeBuf;
  /**
   * 25 buffers that nextTextBuffer cycles through for building text.
   */
  public static Sprite[] bufRing;
  private static int bufRingIndex;
  private static short[] dialogLines;
  private static Sprite activeDialog;
  /**
   * Wrapped line tables of the text slots, one per slot, each with the line count at [0].
   */
  private static short[][] slotLines;
  private static Sprite[] lineBuffers;
  private static short[] slotWidths;
  /**
   * Marquee slots holding the text id, text, width and timer. Slot 0 serves a menu header and
   * slots 1 onward serve the rows.
   */
  private static int[] slotIds = new int[22];
  private static Sprite[] scrollTexts = new Sprite[22];
  private static int[] cachedWidths = new int[22];
  private static int[] scrollTimers = new int[22];
  private static int scrollTextWidth;
  private static int visibleLines;
  private static int lineHeight;
  private static int panelHeight;
  public static int listWidth;
  public static int rowSpacing;
  public static int menuHeight;
  public static int menuOffset;
  /**
   * Five ints passed to layoutRow and layoutItem: x, y, width, height and an item argument.
   */
  private static int[] paramBuf = new int[6];
  private static short[] textAliases = new short[12];
  public static AnimationState leftArrow;
  public static AnimationState rightArrow;
  public static int panelFrameHeight;
  public static Sprite nameText;
  /**
   * Window bounds of the last isOutsideShift check, which prepareText shows.
   */
  private static int checkFrom;
  private static int checkTo;

  /**
   * Merges this session's goal masks into the saved ones first, so saveSettings stores them in
   * record 0, and then writes record 1.
   */
  public static boolean saveProgress() {
    savedFoundGoals |= foundGoals;
    savedDoneGoals |= doneGoals;
    saveSettings();
    boolean failed = false;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(buffer);
    try {
      stream.writeInt(5);
      stream.writeInt(shownHints);
      GameLogic.profile.writeState(stream);
      GameLogic.saveData.writeSlots(stream);
      Renderer.writeRecord(1, buffer.toByteArray());
    } catch (Exception e) {
      failed = true;
    }
    try {
      stream.close();
      buffer.close();
    } catch (Exception e) {
      failed = true;
    }
    // failed is set when writing or closing throws, so this returns true only when both steps
    // succeeded.
    if (!failed) {
      return true;
    }
    return false;
  }

  public static Sprite playerName() {
    return playerNames[0];
  }

  private static void clearSavedGame() {
    for (int i = 0; i < 1; ++i) {
      resetPlayerName(0);
      gameSaved[0] = false;
    }
  }

  /**
   * Hint flags are bits of an int, so indices run from 0 to 31.
   */
  public static boolean isHintShown(int index) {
    if ((1 << index & shownHints) != 0) {
      return true;
    }
    return false;
  }

  public static void markHintShown(int index) {
    shownHints |= 1 << index;
  }

  private static void clearSessionGoals() {
    foundGoals = 0;
    doneGoals = 0;
  }

  private static boolean isGoalFound(int event) {
    // A goal counts as found if its bit is in either the stored mask or this session's mask.
    // The long shift keeps events 0 to 63.
    if (((savedFoundGoals | foundGoals) & 1L << event) != 0L) {
      return true;
    }
    return false;
  }

  public static void markGoalFound(int event) {
    foundGoals |= 1L << event;
  }

  /**
   * Counts the set bits of the stored and session masks together, one per found goal.
   */
  private static int countFoundGoals() {
    long mask = savedFoundGoals | foundGoals;
    int count = 0;
    for (int i = 0; i < 64; i++) {
      count += (int) ((mask >> i) & 1L);
    }
    return count;
  }

  public static boolean isGoalDone(int event) {
    if (((savedDoneGoals | doneGoals) & 1L << event) != 0L) {
      return true;
    }
    return false;
  }

  public static void markGoalDone(int event) {
    // A goal that is done is also found.
    markGoalFound(event);
    doneGoals |= 1L << event;
  }

  private static int countDoneGoals() {
    long mask = savedDoneGoals | doneGoals;
    int count = 0;
    for (int i = 0; i < 64; i++) {
      count += (int) ((mask >> i) & 1L);
    }
    return count;
  }

  /**
   * Resets the name to the single letter A.
   */
  public static void resetPlayerName(int index) {
    playerNames[0].setLength(1);
    playerNames[0].setCharAt(0, upperAlphabet[0]);
  }

  /**
   * pos is a character position in nameText. The result is -1 when that character is not A to
   * Z.
   */
  private static int indexOfChar(int pos) {
    int length = upperAlphabet.length;
    for (int i = 0; i < length; i++) {
      if (nameText.charAt(pos) == upperAlphabet[i]) {
        return i;
      }
    }
    return -1;
  }

  private static void setCharAt(int index, int letter) {
    // Wraps letter into 0..25. -1 becomes 25 (Z) and 27 becomes 1 (B).
    int newIndex = letter % upperAlphabet.length;
    if (newIndex < 0) {
      newIndex += upperAlphabet.length;
    }
    if (index >= nameText.length()) {
      nameText.setLength(index + 1);
    }
    nameText.setCharAt(index, upperAlphabet[newIndex]);
  }

  /**
   * Loads the header resource, every font except font 1, and the strings. It then switches to the
   * resolved page and records each font's baseline and height. A negative resolved page is applied
   * as 0, but currentPage afterwards keeps the requested value.
   */
  public static void loadFonts() {
    headerHandle = Renderer.parseHeader(loadResource("hdr"));
    int page;
    int requestedPage = page = Renderer.resolvePage(currentPage);
    if (page < 0) {
      page = 0;
    }
    fontCache = new Object[4];
    fontImages = new ImageHolder[4];
    // font 1 is not shipped
    for (int i = 0; i < 4; i++) {
      if (i != 1) {
        fontImages[i] = loadImage(fontImageFiles[i], "");
      }
    }
    for (int i = 0; i < 4; i++) {
      if (i != 1) {
        fontCache[i] = Renderer.createFont(fontImages[i], loadResource(fontDataFiles[i]));
      }
    }
    loadStrings();
    applyPage(page);
    currentPage = requestedPage;
    fontBaselines = new byte[4];
    fontHeights = new byte[4];
    int i = 4;
    while (--i >= 0) {
      // Font 1 stays null here, so only the loaded fonts get metrics.
      if (fontCache[i] != null) {
        Renderer.setFont(fontCache[i]);
        fontBaselines[i] = (byte) Renderer.getBaseline();
        // This stores the font height, and other code uses fontHeights[0] as the line height.
        fontHeights[i] = (byte) Renderer.getFontHeight();
      }
    }
  }

  /**
   * Reads the text resource (the texts of every page) that load phase 1 hands to
   * Renderer.prepare.
   */
  public static void loadStrings() {
    resources = loadResource("strings");
  }

  /**
   * Switches the text page and clears every cache keyed by text id, so all text is fetched again
   * in the new page.
   */
  private static void applyPage(int page) {
    currentPage = page;
    Renderer.setPage(page);
    Renderer.setMode(1);
    activeDialog = null;
    fill(slotTextIds, -1);
    fill(slotWidths, -1);
    clearElements(lineBuffers, null);
    fill(slotIds, -1);
    clearElements(scrollTexts, null);
    cachedText = null;
  }

  public static int getFontHeight() {
    return fontHeights[0];
  }

  /**
   * Returns text for an id. -1987 is the player name; -12 to -2 are the expression slots, -12 at
   * index 0 through -2 at index 10. Other ids load into the next of 10 pooled buffers, so a result
   * stays valid only until ten later calls. Ids up to 3 come from the text bank.
   */
  public static Sprite getBuffer(int id) {
    if (id == -1987) return playerNames[0];
    // ids from -12 to -2 name temporary slots
    if (id <= -2) return exprTemps[(id - (-12))];

    Sprite result = bufferPool[bufIndex];
    bufIndex = (bufIndex + 1) % 10;
    if (id <= 3) {
      return Renderer.loadTextFromBank(Renderer.getTextBank(), id, result);
    }
    return Renderer.loadText(id, result);
  }

  /**
   * Also leaves fontId as the current font.
   */
  public static int stringWidth(int id, int fontId) {
    Renderer.setFont(fontCache[fontId]);
    return Renderer.stringWidth(getBuffer(id));
  }

  public static int textWidth(Sprite text, int fontId) {
    Renderer.setFont(fontCache[fontId]);
    return Renderer.stringWidth(text);
  }

  /**
   * Formats the template with one argument into expression slot id + 12, where getBuffer and
   * lookupText find it.
   */
  public static void storeExpression(int id, int templateId, int argId) {
    Sprite template = getBuffer(templateId);
    Sprite arg = getBuffer(argId);
    exprTemps[id - (-12)] = (template.format(arg));
  }

  public static void applyFunction(int id, int templateId, int firstId, int secondId) {
    Sprite template = getBuffer(225);
    pairArgs[0] = getBuffer(firstId);
    pairArgs[1] = getBuffer(secondId);
    exprTemps[0] = (template.formatAll(pairArgs));
  }

  public static void applyBinary(int id, int templateId, Sprite arg) {
    Sprite template = getBuffer(templateId);
    exprTemps[id - (-12)] = (template.format(arg));
  }

  public static void applyPairFunction(int id, int templateId, Sprite first, Sprite second) {
    Sprite template = getBuffer(456);
    pairArgs[0] = first;
    pairArgs[1] = second;
    exprTemps[2] = (template.formatAll(pairArgs));
  }

  public static void applyTripleFunction(int id, int templateId, Sprite first, Sprite second, Sprite third) {
    Sprite template = getBuffer(templateId);
    tripleArgs[0] = first;
    tripleArgs[1] = second;
    tripleArgs[2] = third;
    exprTemps[1] = (template.formatAll(tripleArgs));
  }

  public static void storeResult(int id, Sprite text) {
    exprTemps[id - (-12)] = text;
  }

  /**
   * Steps the ring of 25 buffers and clears the next one; the append methods write into it. The
   * ring starts at 0, so the first call uses buffer 1, and each buffer is overwritten 25 calls
   * later.
   */
  public static Sprite nextTextBuffer() {
    if (++bufRingIndex >= 25) {
      bufRingIndex = 0;
    }
    activeBuf = bufRing[bufRingIndex];
    activeBuf.setLength(0);
    return activeBuf;
  }

  public static void appendBuffer(int id) {
    activeBuf.append(getBuffer(id));
  }

  public static void appendText(Sprite text) {
    activeBuf.append(text);
  }

  /**
   * Appends value in decimal without leading zeros. For example, -205 writes the sign and then the
   * digits from the hundreds place on.
   */
  public static void appendInt(int value) {
    int start = activeBuf.length();
    if (value == 0) {
      activeBuf.setLength(start + 1);
      activeBuf.setCharAt(start, '0');
      return;
    }
    if (value < 0) {
      activeBuf.setLength(start + 1);
      activeBuf.setCharAt(start++, '-');
      value = -value;
    }
    int started = 0;
    for (int power = 1000000000; power > 0; power /= 10) {
      int digit;
      if ((digit = value / power) != 0 || started != 0) {
        started = 1;
        activeBuf.setLength(start + 1);
        activeBuf.setCharAt(start++, (char)(48 + digit));
      }
      value -= digit * power;
    }
  }

  /**
   * Writes the digits into a scratch ring buffer, with text 596 after the billions, millions and
   * thousands digits, so 1234567 reads 1, 234 and 567 with separators between them. Template 370
   * is formatted with that text, a minus is added for negative values, and the result goes to the
   * buffer that was active before. The active buffer and ring index are then restored so the
   * scratch buffer is reused.
   */
  public static void appendSignedInt(int value) {
    int savedRingIndex = bufRingIndex;
    Sprite savedBuf = activeBuf;
    Sprite digits = nextTextBuffer();
    int absValue = Math.abs(value);
    int pos = activeBuf.length();
    if (absValue == 0) {
      activeBuf.setLength(pos + 1);
      activeBuf.setCharAt(pos, '0');
    } else {
      if (absValue < 0) {
        activeBuf.setLength(pos + 1);
        activeBuf.setCharAt(pos++, '-');
        absValue = -absValue;
      }
      int started = 0;
      for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
        int digit;
        if ((digit = absValue / divisor) != 0 || started != 0) {
          started = 1;
          activeBuf.setLength(pos + 1);
          activeBuf.setCharAt(pos++, (char)(48 + digit));
          // thousands separator
          if (divisor == 1000000000 || divisor == 1000000 || divisor == 1000) {
            activeBuf.append(getBuffer(596));
            pos = activeBuf.length();
          }
        }
        absValue -= digit * divisor;
      }
    }
    Sprite template = getBuffer(370);
    Sprite formatted = template.format(digits);
    if (value < 0) {
      savedBuf.append(new Sprite("-"));
    }
    savedBuf.append(formatted);
    activeBuf = savedBuf;
    bufRingIndex = savedRingIndex;
  }

  /**
   * Writes value split by 60 as two two-digit fields with a colon, so 545 gives 09:05. prepareText
   * passes minute counts, which come out as hours and minutes.
   */
  public static void appendTime(int value) {
    int min = value / 60;
    int sec = value % 60;
    int start = activeBuf.length();
    activeBuf.setLength(start + 5);
    activeBuf.setCharAt(start, (char)(48 + min / 10));
    activeBuf.setCharAt(start + 1, (char)(48 + min % 10));
    activeBuf.setCharAt(start + 2, ':');
    activeBuf.setCharAt(start + 3, (char)(48 + sec / 10));
    activeBuf.setCharAt(start + 4, (char)(48 + sec % 10));
  }

  /**
   * Line tables store the line count at index 0 with the break data after it: one 255-entry table
   * for the dialog and 20 text slots of 15 entries each.
   */
  public static void initGlyphTables() {
    dialogLines = new short[255];
    dialogLines[0] = 0;
    slotLines = new short[20][15];
    for (int i = 0; i < slotLines.length; i++) {
      slotLines[i][0] = 0;
    }
    lineBuffers = new Sprite[20];
    slotTextIds = new short[20];
    slotWidths = new short[20];
  }

  /**
   * Copies the text so that formatting does not touch a pooled buffer. Text 8 gets the
   * MIDlet-Version property appended, four ids get the window of the last isOutsideShift check,
   * and 682 and 685 get the pending player's name. Returns the wrapped line count.
   */
  public static int prepareText(int id, int unused, int width) {
    Renderer.setFont(fontCache[0]);
    if (id == -1) {
      return 0;
    }
    activeDialog = getBuffer(id).copy();
    if (id == 8) {
      activeDialog = activeDialog.concat(GameApp.getProperty("MIDlet-Version"));
    }
    // These texts get the opening window of the last isOutsideShift check: from, text 597, to.
    if (id == 355 || id == 357 || id == 359 || id == 365) {
      Sprite timeText = nextTextBuffer();
      appendTime(checkFrom);
      appendBuffer(597);
      appendTime(checkTo);
      activeDialog = activeDialog.format(timeText);
    }
    if (id == 682 || id == 685) {
      Sprite label = getBuffer(GameLogic.profile.getCharacterId(pendingPlayer));
      activeDialog = activeDialog.format(label);
    }
    return (dialogLines = wrapText(activeDialog, dialogLines, width))[0];
  }

  public static int getLineCount() {
    return dialogLines[0];
  }

  public static void drawText(int id, int font, int x, int y, int anchor) {
    if (id != -1) {
      Sprite text = getBuffer(id);
      Renderer.setFont(fontCache[font]);
      drawBuffer(text, font, x, y, anchor);
    }
  }

  public static void drawBuffer(Sprite text, int font, int x, int y, int anchor) {
    if (text != null) {
      Renderer.setFont(fontCache[font]);
      // vertical centring is turned into a top anchor
      if ((anchor & 2) != 0) {
        // Anchor bit 2 is VCENTER. y moves up by half of the height minus the descent, and the
        // anchor becomes TOP (0x10); height 12 with descent 2 moves y up by 5.
        y -= Renderer.getFontHeight() - Renderer.getDescent() >> 1;
        anchor = anchor ^ 2 | 0x10;
      }
      Renderer.drawString(text, x, y, anchor);
    }
  }

  /**
   * Wraps a text into a slot and remembers its id and width so drawLines can skip rewrapping.
   * Returns the line count, or 0 for id -1.
   */
  private static int setLineText(int slot, int id, int unused, int width) {
    Renderer.setFont(fontCache[0]);
    slotTextIds[slot] = (short) id;
    slotWidths[slot] = (short) width;
    if (id == -1) return 0;

    lineBuffers[slot] = getBuffer(id).copy();
    slotLines[slot] = wrapText(lineBuffers[slot], slotLines[slot], width);
    return slotLines[slot][0];
  }

  /**
   * Rewraps only when the id or width differs from the slot's last one. A VCENTER anchor moves y
   * up by half the block of lines.
   */
  public static void drawLines(int slot, int id, int width, int x, int y, int anchor) {
    if (id != slotTextIds[slot] || width != slotWidths[slot]) {
      setLineText(slot, id, 0, width);
      slotTextIds[slot] = (short) id;
      slotWidths[slot] = (short) width;
    }
    if ((anchor & 2) > 0) {
      y -= Renderer.getFontHeight() * slotLines[slot][0] >> 1;
      anchor = anchor ^ 2 | 0x10;
    }
    Renderer.setFont(fontCache[0]);
    drawWrapped(lineBuffers[slot], slotLines[slot], 1, slotLines[slot][0], x, y, anchor);
  }

  public static void drawClipped(int id, int x, int y, int width) {
    drawClippedText(getBuffer(id), 0, x, y, width, 17);
  }

  /**
   * Text that fits is centred in width. Longer text is drawn left-aligned and clipped short of the
   * end, and text 265 is drawn right-aligned at the right edge with anchor 24.
   */
  private static void drawClippedText(Sprite text, int font, int x, int y, int width, int anchor) {
    if (textWidth(text, 0) <= width) {
      drawBuffer(text, 0, x + (width >> 1), y, 17);
      return;
    }
    int clipX = renderer.getClipX();
    int clipY = renderer.getClipY();
    int clipWidth = renderer.getClipWidth();
    int clipHeight = renderer.getClipHeight();
    setClip(x, clipY, width - stringWidth(265, 0), clipHeight);
    drawBuffer(text, 0, x, y, 20);
    setClip(clipX, clipY, clipWidth, clipHeight);
    drawText(265, 0, x + width, y, 24);
  }

  /**
   * Forgets every marquee slot.
   */
  public static void clearSlots() {
    int i = 22;
    while (--i >= 0) {
      slotIds[i] = -1;
      scrollTexts[i] = null;
    }
  }

  /**
   * Slot 0 is left alone; slots 1 to count restart their marquee.
   */
  public static void resetScrolls(int unused, int count) {
    for (int i = 1; i < count + 1 && i < scrollOffsets.length; i++) {
      scrollOffsets[i] = 0;
      scrollTimers[i] = 0;
    }
  }

  private static void setSlotText(int slot, int unused, Sprite text) {
    if (slot < 22) {
      scrollTimers[slot] = 0;
      slotIds[slot] = -1;
      scrollTexts[slot] = text;
      if (text != null) {
        cachedWidths[slot] = textWidth(text, 0);
        scrollOffsets[slot] = 0;
      }
    }
  }

  public static void updateSlots(int dt) {
    int[] ids = slotIds;
    Sprite[] texts = scrollTexts;
    for (int i = ids.length; --i >= 0; ) {
      if (ids[i] >= 0 || texts[i] != null) {
        scrollTimers[i] += dt;
        // scrolling starts after 1.5 seconds
        if (scrollTimers[i] > 1500) {
          long elapsed = (scrollTimers[i] - 1500);
          // (1 << 10) * 3 / 200 is 15 in integer math, so the offset grows by 15/1024 of a pixel
          // per millisecond, about 15 pixels per second; 1000 ms after the pause gives 14.
          scrollOffsets[i] = (int)((elapsed * ((1 << 10) * 3 / 200)) >> 10);
          int cycle = cachedWidths[i] + 20;
          if (scrollOffsets[i] >= cycle) {
            scrollOffsets[i] -= cycle;
            // Once the text plus its 20-pixel gap has scrolled by, one cycle is removed in pixels
            // and in the matching milliseconds. A 100-pixel text gives cycle 120, which is 122880 /
            // 15 = 8192 ms, so the timer drops back near 1500 and the scroll does not pause again.
            scrollTimers[i] -= ((cycle << 10) / ((1 << 10) * 3 / 200));
          }
        }
      }
    }
  }

  /**
   * Marquee text. A changed id or width restarts the slot. Text that fits is aligned within width
   * by anchor bit 1 (centre) or bit 8 (right). Wider text is drawn twice, 20 pixels apart, at the
   * slot's scroll offset and clipped to width.
   */
  public static void drawScrollingText(int slot, int id, int unused, int x, int y, int width, int anchor) {
    if (slotIds[slot] != id || cachedWidths[slot] != stringWidth(id, 0)) {
      if (slot < 22) {
        scrollTimers[slot] = 0;
        slotIds[slot] = id;
        if (id <= -2) {
          scrollTexts[slot] = getBuffer(id);
        } else if (id <= 3) {
          scrollTexts[slot] = Renderer.loadTextFromBank(Renderer.getTextBank(), id, null);
        } else {
          scrollTexts[slot] = Renderer.loadText(id, null);
        }
        if (id != -1) {
          cachedWidths[slot] = stringWidth(id, 0);
          scrollOffsets[slot] = 0;
        }
      }
    }
    if (cachedWidths[slot] <= width) {
      if ((anchor & 1) != 0) {
        x += width >> 1;
      } else if ((anchor & 8) != 0) {
        x += width;
      }
      drawText(id, 0, x, y, anchor);
      return;
    }
    int clipX = renderer.getClipX();
    int clipY = renderer.getClipY();
    int clipWidth = renderer.getClipWidth();
    int clipHeight = renderer.getClipHeight();
    setClip(x, clipY, width, clipHeight);
    // text is drawn twice so the marquee wraps around
    int leftAnchor = anchor & ~9 | 4;
    drawText(id, 0, x - scrollOffsets[slot], y, leftAnchor);
    drawText(id, 0, x - scrollOffsets[slot] + cachedWidths[slot] + 20, y, leftAnchor);
    setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Lays out table row id over the 176 by 193 screen area.
   */
  public static void drawScreenPanel(int id) {
    drawPanel(id, 0, 0, 176, 193);
  }

  public static void drawPanelAt(int id, int top) {
    drawPanel(id, 0, top, 176, 193 - top);
  }

  public static void initLayout() {
    // This must run after loadFonts, because it divides by the height of font 0. scrollTextWidth is 158 *
    // 17 / 20 = 134, minus the title height.
    menuHeight = 3 * fontHeights[0] + 6;
    lineHeight = fontHeights[0];
    panelHeight = 158;
    panelWidth = 126;
    scrollTextWidth = panelHeight * 17 / 20 - getHeight(139, 0);
    listWidth = 140;
    visibleLines = 124 / fontHeights[0];
    rowSpacing = fontHeights[0] + 2;
    leftArrow = new AnimationState();
    rightArrow = new AnimationState();
    leftArrow.setAnimation(117, 4);
    rightArrow.setAnimation(119, 4);
  }

  /**
   * The pressed animations 116 and 118 play until updateArrows sees them end and restores the idle
   * animations 117 and 119.
   */
  public static void pressLeftArrow() {
    leftArrow.setAnimation(116, 16);
  }

  public static void pressRightArrow() {
    rightArrow.setAnimation(118, 16);
  }

  public static void updateArrows(int dt) {
    leftArrow.advance(dt);
    rightArrow.advance(dt);
    if (!leftArrow.isAnimating()) {
      leftArrow.setAnimation(117, 20);
    }
    if (!rightArrow.isAnimating()) {
      rightArrow.setAnimation(119, 20);
    }
  }

  /**
   * Slot index answers lookupText for id -13 - index.
   */
  public static void setTextAlias(int index, int textId) {
    textAliases[index] = (short) textId;
  }

  /**
   * top is the top y and available the height to fill. x and width are not used; the panel always
   * spans the 176-pixel screen width.
   */
  private static void drawPanel(int id, int x, int top, int width, int available) {
    short[] columns = GameLogic.getTableRow(id);
    int[] params = paramBuf;

    params[0] = 0;
    params[1] = top;
    params[2] = 176;
    params[3] = 0;

    // Layout columns, first measuring, then drawing for real
    layoutRow(true, columns, params);

    params[0] = 0;
    params[2] = 176;

    int height = params[3];
    // With weighted columns, the draw pass gets the space left after the fixed columns, and
    // layoutRow adds the measured height back so fixed items keep their size. Without weights the
    // block keeps its measured height and is centred: available 193 and height 61 put it 66 pixels
    // lower.
    if (totalWeight(columns) != 0) {
      params[1] = top;
      params[3] = available - height;
    } else {
      params[1] = top + (available - height >> 1);
      params[3] = height;
    }
    layoutRow(false, columns, params);
  }

  /**
   * Lays out the (kind, argument) pairs of cols from top to bottom, threading x, y and width
   * through arguments. The first loop always measures, summing heights and weights. When drawing,
   * weighted items split height by weight and the others get what is left of space. arguments[3]
   * returns the measured height, or height plus it when drawing.
   */
  private static void layoutRow(boolean measureOnly, short[] cols, int[] arguments) {
    int x = arguments[0];
    int y = arguments[1];
    int width = arguments[2];
    int height = arguments[3];

    // First measure
    int measured = 0, total = 0, length = cols.length;
    for (int i = 0; i < length; i+=2) {
      short mark = cols[i];
      short arg = cols[i+1];
      arguments[4] = arg;
      layoutItem(true, mark, arguments);
      measured += arguments[3];
      total += weightOf(mark, arg);
    }

    // Second draw
    if (!measureOnly) {
      int space = (total > 0) ? height + measured : height, consumed = 0;
      arguments[0] = x;
      arguments[1] = y;
      arguments[2] = width;

      length = cols.length;
      for (int i = 0; i < length; i+=2) {
        int weight;
        short mark = cols[i];
        short arg = cols[i+1];
        arguments[4] = arg;
        if ((weight = weightOf(mark, arg)) != 0) {
          // Weighted items get their share of height. Items with zero weight get what is left of
          // space after the items before them.
          arguments[3] = ((height * weight) / total);
          layoutItem(measureOnly, mark, arguments);
        } else {
          arguments[3] = (space - consumed);
          layoutItem(measureOnly, mark, arguments);
        }
        consumed += arguments[3];
      }
    }

    if (measureOnly) arguments[3] = measured;
    else arguments[3] = height + measured;
  }

  /**
   * Kind 22 weighs its argument, kind 27 (a list) weighs 1, kind 29 weighs its nested row's total,
   * and all other kinds weigh 0.
   */
  private static int weightOf(int mark, int arg) {
    int weight = 0;
    if (mark == 22) return arg;
    if (mark == 27) weight = 1;
    else if (mark == 29) weight = totalWeight(GameLogic.getTableRow(arg));
    return weight;
  }

  private static int totalWeight(short[] cols) {
    int total = 0, length = cols.length;
    for (int i = 0; i < length; i+=2) {
      total += weightOf(cols[i], cols[i+1]);
    }
    return total;
  }

    private static short textState = 0;
    private static short[][] textTable;
    private static int[] layoutWeights = {4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
    public static int activeIndex;
    public static int depth;
    public static int frameCount;
    public static boolean layoutDirty;
    private static Sprite cachedSprite;
    private static short[] textBuffer;
    public static Sprite[] spriteSlots;
    public static int keyState;
    public static int animTimer;
    public static boolean animating;
    private static int itemCount;
    private static int itemStep;
    /**
     * First list row on screen.
     */
    private static int firstVisible;
    /**
     * Number of rows that fit, stored when the list is drawn; -1 before that.
     */
    private static int scrollLimit;
    /**
     * Cursor row of the current list, or -1 for pure scrolling.
     */
    private static int listCursor;
    public static int currentType = -1;
    /**
     * Top and height of the last panel or list drawn; the items after it place themselves below
     * it.
     */
    public static int lastPanelTop;
    public static int lastPanelHeight;
    /**
     * Geometry of the last panel frame drawn by layoutItem kinds 1 to 4.
     */
    private static int panelFrameX;
    public static int panelFrameY;
    public static int panelHeaderHeight;
    private static int panelFrameWidth;
    public static int currentY;
    public static int comboCount;
    private static int rowPitch;
    private static int rowTextHeight;
    public static int widgetCursor;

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
                    setPaletteColor(0);
                    drawRect(x, y, w, h);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // Kind 4 frames a panel panelHeight wide, centred in the 176 pixel screen; the
                // other kinds use the given box.
                if (kind == 4) {
                    w = panelHeight;
                    x = 176 - w >> 1;
                }
                if (!measureOnly) {
                    int textHeight = getHeight(139, 0);
                    panelFrameX = x;
                    panelFrameY = y;
                    panelHeaderHeight = textHeight;
                    panelFrameWidth = w;
                    panelFrameHeight = h;
                    drawPanelFrame(x, y, w, h, value, kind);
                }
                // Content starts inside the frame, 4 pixels in on each side and 21 down below the
                // header cap; the frame uses 25 pixels of height.
                x += 4;
                y += 21;
                w -= 8;
                used = 25;
                if (!measureOnly) {
                    currentY = y;
                    // Kind 3 leaves lastPanelTop and lastPanelHeight unchanged, so later items that
                    // sit below the last panel (kinds 19, 30, 31) still measure from the previous
                    // frame.
                    if (kind != 3) {
                        lastPanelTop = y;
                        lastPanelHeight = h;
                    }
                }
                break;
            case 5:
                if (!measureOnly) {
                    // Draws a 6 pixel border in colour 48 around the box, with the clip opened to
                    // the whole screen.
                    int boxY = y;
                    // For type 11, the border is placed one pixel below the panel recorded in
                    // lastPanelTop and lastPanelHeight, not at the y passed in.
                    if (currentType == 11) {
                        boxY = lastPanelTop + lastPanelHeight + 1;
                    }
                    setClip(0, 0, 176, 208);
                    setPaletteColor(48);
                    fillRegion(x, boxY, w, 6);
                    fillRegion(x, boxY + h - 6, w, 6);
                    fillRegion(x, boxY + 6, 6, h - 12);
                    fillRegion(x + w - 6, boxY + 6, 6, h - 12);
                }
                break;
            case 6:
                if (!measureOnly) {
                    lastPanelTop = y;
                    lastPanelHeight = h;
                    // Draws the dialog background; content is inset 8 pixels on every side.
                    drawDialog(x, y, w, h);
                }
                x += 8;
                y += 8;
                w -= 16;
                used = 16;
                break;
            case 7:
                if (!measureOnly) {
                    drawIconOverlay(x, y, w, h);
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
                // Text items take no height. Kinds 9 and 12 anchor left (20), 10 and 13 right
                // (24), and 11 and 14 centre (17), all one pixel below y.
                if (!measureOnly && (icon = lookupText(value)) != null) {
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
                // A blank line one font height tall.
                used = fontHeights[0];
                y += used;
                break;
            case 16:
            case 17:
                // The height is the larger of the requested lines and the text's line count, times
                // lineHeight. Kind 17 overrides this with h only when drawing, so a measure pass
                // still reports the computed height.
                used = Math.max(value, dialogLines[0]) * lineHeight;
                if (!measureOnly) {
                    if (kind == 17) {
                        used = h;
                    }
                    int cy = y + (used >> 1);
                    int cx = x + (w >> 1);
                    // This centres the block of dialogLines[0] lines vertically; with 3 lines and a
                    // font height of 12, text starts 18 pixels above the centre.
                    int ty = cy - (Renderer.getFontHeight() * dialogLines[0] >> 1);
                    Renderer.setFont(fontCache[0]);
                    drawWrapped(activeDialog, dialogLines, 1, dialogLines[0], cx, ty, 17);
                }
                y += used;
                break;
            case 18:
                // A one pixel rule in palette colour value, inset 1 pixel on the left and 2 on the
                // right.
                used = 1;
                if (!measureOnly) {
                    int ix = x + 1;
                    int iw = w - 3;
                    setPaletteColor(value);
                    fillRegion(ix, y, iw, 1);
                }
                y++;
                break;
            case 19: {
                // A separator at the bottom; for types 7 and 11 it starts just below the last
                // panel. A 3 pixel line in colour 48 is followed by colour 47 down to y 190.
                if (currentType == 7 || currentType == 11) {
                    y = lastPanelTop + lastPanelHeight + 1;
                }
                int sepY = y + 3;
                int sepH = 190 - sepY;
                if (!measureOnly) {
                    setPaletteColor(48);
                    fillRegion(0, y, 176, 3);
                    setPaletteColor(47);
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
                // A strip with arrow tiles 182 and 181 at its right end. Type 9 fixes it at y 163
                // with height 11; other types use y and rowSpacing + 2.
                if (!measureOnly) {
                    int top;
                    int span;
                    if (currentType == 9) {
                        top = 163;
                        span = 11;
                    } else {
                        top = y;
                        span = rowSpacing + 2;
                    }
                    setPaletteColor(48);
                    fillRegion(0, top, 176, 1);
                    fillRegion(0, top + span - 1, 176, 1);
                    setPaletteColor(1);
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
                // A centred button four fifths of the width and rowSpacing + 8 tall, with its
                // label in the middle.
                int rowSpan = rowSpacing + 8;
                if (!measureOnly) {
                    int bw = (w << 2) / 5;
                    int bx;
                    drawDialog(bx = x + (w - bw >> 1), y, bw, rowSpan);
                    drawBuffer(lookupText(value), 0, bx + (bw >> 1), y + (rowSpan >> 1) + 2, 3);
                }
                used = rowSpan;
                y += rowSpan;
                break;
            }
            case 22:
                // A weighted spacer: it takes no space when measured and its allotted h when
                // drawn.
                if (!measureOnly) {
                    used = h;
                    y += h;
                }
                break;
            case 23:
                // Insets: kind 23 on all sides, 24 left and right only, 25 at the top with both
                // margins counted as used, and 26 a plain gap.
                x += value;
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
                    lastPanelTop = top;
                    rowPitch = itemStep;
                    rowTextHeight = fontHeights[0];
                    // Row pitch and list height by screen type. Where a case sets neither,
                    // rowPitch stays itemStep and the list keeps h.
                    switch (currentType) {
                        case 0: {
                            byte fd = fontHeights[0];
                            rowTextHeight = fd;
                            listH = (rowPitch = fd + (fd >> 2)) * itemCnt + 2 + 1;
                            break;
                        }
                        case 1: {
                            byte fd = fontHeights[0];
                            rowTextHeight = fd;
                            rowPitch = fd + (fd >> 2);
                            int tabH = rowTextHeight * 6 + 3 + 2;
                            listH = panelFrameHeight - lastPanelTop - tabH;
                            break;
                        }
                        case 3: {
                            byte fd = fontHeights[0];
                            // The pitch is 4.5 font heights plus 2; rowTextHeight=12 gives 56.
                            rowPitch = (rowTextHeight << 2) + (rowTextHeight >> 1) + 2;
                            listH = panelFrameHeight - lastPanelTop - (fd + 2 << 1) - 3;
                            break;
                        }
                        case 4:
                            rowPitch = Dispatcher.rowHeight;
                            listH = panelFrameHeight - lastPanelTop - 3;
                            break;
                        case 6: {
                            byte fd = fontHeights[0];
                            rowTextHeight = fd;
                            rowPitch = fd + (fd >> 1);
                            break;
                        }
                        case 7:
                            listH = (rowPitch = (rowTextHeight << 2) + (rowTextHeight >> 1) + 2) + 4;
                            break;
                        case 10: {
                            rowPitch = (rowTextHeight << 2) + (rowTextHeight >> 1) + 2;
                            int tabH = rowTextHeight * 6 + 3 + 2;
                            if ((listH = panelFrameHeight - lastPanelTop - tabH) - rowPitch > 0 && listH - rowPitch < 3) {
                                rowPitch = listH - 2 - 1;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // lastPanelHeight now holds this list's height. It is also the value returned
                    // as used, and the y below is derived from lastPanelTop and lastPanelHeight
                    // rather than from the local top.
                    lastPanelHeight = listH;
                    int bodyH = listH - 2 - 1;
                    drawDialog(left, top, contentW, listH);
                    int rows;
                    // rows is how many whole rows fit the body. rowPitch is the row pitch
                    // here, so a zero pitch would throw ArithmeticException.
                    scrollLimit = rows = bodyH / rowPitch;
                    // Moves the window only as far as needed to show the cursor: 5 rows, first 0
                    // and cursor 7 give a first row of 3.
                    if (listCursor != -1) {
                        int cur = listCursor;
                        int first = firstVisible;
                        if (cur < first) {
                            first = cur;
                        } else if (cur >= first + rows) {
                            first = Math.max(0, cur - rows + 1);
                        }
                        firstVisible = first;
                    }
                    boolean hideBar = true;
                    // hideBar is passed as drawScrollableList's hasButtons; for the other types,
                    // the scrollbar arrows light only when there is more to scroll to.
                    if (currentType == 0 || currentType == 1 || currentType == 9 || currentType == 5 || currentType == 4) {
                        hideBar = false;
                    }
                    drawScrollableList(left + contentW, top, listH, firstVisible, rows, itemCnt, true, hideBar);
                    int savedX = renderer.getClipX();
                    int savedY = renderer.getClipY();
                    int savedW = renderer.getClipWidth();
                    int savedH = renderer.getClipHeight();
                    setClip(innerX, innerY, bodyW, bodyH);
                    switch (mode) {
                        case 0: {
                            int cellW = rowPitch;
                            int textX = innerX + (bodyW >> 1);
                            int rowY = innerY;
                            int row = firstVisible;
                            int sel = listCursor;
                            // Mode 0 lists buildings. The current city is marked in colour 46 and
                            // the cursor row in 53, which wins; a separator follows each row.
                            while (rowY < innerY + bodyH && row < itemCount) {
                                short nameId = GameLogic.profile.buildingIds[row];
                                int marker = -1;
                                if (row == GameLogic.profile.cityIndex) {
                                    marker = 46;
                                }
                                if (row == sel) {
                                    marker = 53;
                                }
                                if (marker != -1) {
                                    drawListEntry(innerX, rowY, bodyW, cellW, innerY + bodyH, marker, row);
                                }
                                drawText(nameId, 0, textX, rowY + (cellW >> 1) + 1, 3);
                                rowY += cellW;
                                row++;
                                drawCursor(innerX, rowY, bodyW);
                            }
                            break;
                        }
                        case 1: {
                            int textX = innerX + (bodyW >> 1);
                            int rowY = innerY;
                            int row = firstVisible;
                            int sel = listCursor;
                            int cellW = rowPitch;
                            while (rowY < innerY + bodyH && row < itemCount) {
                                // Mode 1 lists commands and marks those already in the schedule.
                                short nameId = GameLogic.profile.commandIds[row];
                                int marker = -1;
                                if (GameLogic.profile.findSchedule(0, row) != -1) {
                                    marker = 46;
                                }
                                if (row == sel) {
                                    marker = 53;
                                }
                                if (marker != -1) {
                                    drawListEntry(innerX, rowY, bodyW, cellW, innerY + bodyH, marker, row);
                                }
                                drawText(nameId, 0, textX, rowY + (cellW >> 1) + 1, 3);
                                rowY += cellW;
                                row++;
                                drawCursor(innerX, rowY, bodyW);
                            }
                            break;
                        }
                        case 2:
                        case 4:
                        case 8: {
                            // Modes 2, 4 and 8 show an icon column, a divider and wrapped text for
                            // each row; each row's text lives in text slot visIdx.
                            int iconX = innerX + 3;
                            int iconSize = getHeight(120, 0);
                            int dividerX = innerX + iconSize + 6;
                            int iconOffset = rowPitch - iconSize >> 1;
                            int barX = dividerX + 3;
                            int barW = innerX + bodyW - barX - 3;
                            int halfCell = rowPitch >> 1;
                            setPaletteColor(46);
                            fillRegion(dividerX, innerY, 1, bodyH);
                            int rowPos = innerY;
                            int visIdx = 0;
                            int row = firstVisible;
                            int count = itemCount;
                            int limitY = innerY + bodyH;
                            while (rowPos < limitY && row < count) {
                                int textId;
                                int iconId;
                                int iconFrame = 0;
                                if (mode == 2) {
                                    int eventCount = GameLogic.profile.getEventCount();
                                    int found = countFoundGoals();
                                    int done = countDoneGoals();
                                    int doneSeen = 0;
                                    int otherSeen = 0;
                                    int scan = 0;
                                    int eventIndex;
                                    // Find the event shown in this row: done ones are counted first, then the others.
                                    while (true) {
                                        if (scan < eventCount) {
                                            if (isGoalFound(scan) || row < found) {
                                                if (!isGoalFound(scan)) {
                                                    scan++;
                                                    continue;
                                                }
                                                if (isGoalDone(scan)) {
                                                    if (doneSeen != row) {
                                                        doneSeen++;
                                                        scan++;
                                                        continue;
                                                    }
                                                } else if (otherSeen != row - done || row < done) {
                                                    otherSeen++;
                                                    scan++;
                                                    continue;
                                                }
                                            }
                                            eventIndex = scan;
                                        } else {
                                            eventIndex = -1;
                                        }
                                        break;
                                    }
                                    if (isGoalFound(eventIndex)) {
                                        textId = GameLogic.profile.getEventTextId(eventIndex);
                                        if (isGoalDone(eventIndex)) {
                                            iconId = 120;
                                            iconFrame = 1;
                                        } else {
                                            iconFrame = 0;
                                            iconId = 120;
                                        }
                                    } else {
                                        textId = 263;
                                        iconId = 120;
                                        iconFrame = 2;
                                    }
                                } else if (mode == 8) {
                                    int queued = GameLogic.profile.getQueueSlot(row);
                                    textId = GameLogic.profile.getEventTextId(queued);
                                    iconId = 147;
                                    if (queued == -1) {
                                        iconId = 54;
                                    }
                                } else {
                                    // Mode 4 shows buildings, using frame 1 of icon 120 when
                                    // unlocked.
                                    int slot = GameLogic.profile.findBuilding(row);
                                    textId = GameLogic.profile.getEventTextId(slot);
                                    iconId = 120;
                                    if (GameLogic.profile.isUnlocked(row)) {
                                        iconFrame = 1;
                                    } else {
                                        iconFrame = 0;
                                    }
                                }
                                int clipX = renderer.getClipX();
                                int clipY = renderer.getClipY();
                                int clipW = renderer.getClipWidth();
                                int clipH = renderer.getClipHeight();
                                // This narrows the clip to the current row. If the row runs past
                                // limitY, only the remaining height is kept; bodyH=100,
                                // rowPitch=30 and visIdx=3 leave 10.
                                setClip(clipX, rowPos, clipW, rowPos + rowPitch > limitY ? bodyH - visIdx * rowPitch : rowPitch - 1);
                                if (animating) {
                                    // Wrapped lines are rebuilt only while animating is set, and
                                    // the flag is cleared after the loop. Later frames reuse
                                    // slotLines, so visIdx must map to the same rows until the
                                    // next rebuild.
                                    setLineText(visIdx, textId, 0, barW);
                                }
                                short lineCount = slotLines[visIdx][0];
                                int halfY = rowPos + halfCell;
                                int perRow = rowPitch / rowTextHeight;
                                int over;
                                // over is how far the wrapped text exceeds the rows that fit, and
                                // the text starts shifted down by half of it. For example, lineCount=5,
                                // perRow=3 and rowTextHeight=12 give over=24, shift=12 and span=2000.
                                int shift = (over = lineCount > perRow ? rowTextHeight * (lineCount - perRow) : 0) >> 1;
                                int span = ((lineCount - perRow >> 1) + 1) * 1000;
                                // Only the top visible row scrolls. It stays still for 2000 ms,
                                // rises by over across span ms, holds until span + 4000, and then
                                // restarts.
                                if (rowPos == innerY && shift > 0) {
                                    if (animTimer > span + 4000) {
                                        animTimer = 0;
                                    } else if (animTimer > span + 2000) {
                                        shift -= over;
                                    } else if (animTimer > 2000) {
                                        shift -= over * (animTimer - 2000) / span;
                                    }
                                }
                                drawLines(visIdx, textId, barW, barX, halfY + shift, 6);
                                setClip(clipX, clipY, clipW, clipH);
                                drawTile(iconId, iconFrame, iconX, rowPos + iconOffset);
                                visIdx++;
                                rowPos += rowPitch;
                                row++;
                                drawCursor(innerX, rowPos, bodyW);
                            }
                            animating = false;
                            break;
                        }
                        case 3:
                            Dispatcher.drawCharacterList(innerX, innerY, bodyW, bodyH);
                            break;
                        case 5:
                        case 6:
                        case 9:
                            Dispatcher.drawItemList(innerX, innerY, bodyW, bodyH, mode);
                            break;
                        case 7:
                            Dispatcher.drawCareerCard(innerX, innerY, bodyW, bodyH);
                            break;
                        default:
                            break;
                    }
                    setClip(savedX, savedY, savedW, savedH);
                    int keepY = lastPanelTop;
                    int keepH;
                    used = keepH = lastPanelHeight;
                    y = keepY + keepH;
                }
                break;
            case 28: {
                // The box shows between 5 and visibleLines text lines plus 16 pixels of frame; fd=12
                // with 3 lines still gives 12*5+16=76.
                int extent = fontHeights[0] * Math.max(5, Math.min(dialogLines[0], visibleLines)) + 16;
                if (measureOnly) {
                    bounds[3] = extent;
                } else {
                    int bx = bounds[0];
                    int bw = bounds[2] - getScrollbarInset();
                    int by = bounds[1];
                    int ix = bx + 8;
                    int iy = by + 8;
                    int rightX = bx + bw;
                    drawDialog(bx, by, bw, extent);
                    int firstLine = scrollOffset;
                    int maxLines = visibleLines;
                    Renderer.setFont(fontCache[0]);
                    // This draws at most maxLines lines starting after the scroll offset;
                    // dialogLines[0] is the line count and the lines follow it.
                    int shownLines = Math.min(dialogLines[0] - firstLine, maxLines);
                    drawWrapped(activeDialog, dialogLines, firstLine + 1, shownLines, ix, iy, 20);
                    drawScrollableList(rightX, by, extent, scrollOffset, visibleLines, dialogLines[0], true, true);
                }
                used = bounds[3];
                y += used;
                break;
            }
            case 29:
                if (Dispatcher.mode != 0 || value != 17) {
                    if (Dispatcher.mode != 1 || value != 16) {
                        // Draws a nested table row. It is skipped for table 17 in Dispatcher mode
                        // 0 and table 16 in mode 1.
                        layoutRow(measureOnly, GameLogic.getTableRow(value), bounds);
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
                int rowW = w - 6 - 15;
                // The box fills from just below the last panel down to 2 pixels above the frame
                // bottom.
                int boxY = lastPanelTop + lastPanelHeight + 1;
                int boxH = panelFrameY + panelFrameHeight - boxY - 2;
                if (!measureOnly) {
                    drawIconOverlay(lx, boxY, w, boxH);
                    lx += 3;
                    boxY += 3;
                    int step = fontHeights[0] + 1;
                    int inner = boxH - 3;
                    int clipX = renderer.getClipX();
                    int clipY = renderer.getClipY();
                    int clipW = renderer.getClipWidth();
                    int clipH = renderer.getClipHeight();
                    setClip(clipX, boxY - 1, clipW, inner);
                    if (animating) {
                        setLineText(0, GameLogic.profile.buildingIconIds[listCursor], 0, rowW - 2);
                    }
                    int lineCount = slotLines[0][0] + 1;
                    int visible = inner / step;
                    // When the text is taller than the box, overflow is the pixel distance to
                    // scroll. lineCount=8, step=13 and inner=80 give visible=6, overflow=25 and span=1400.
                    // When the text fits, overflow is 0 and scroll stays 0.
                    int overflow = lineCount > visible ? lineCount * step - inner + 1 : 0;
                    int scroll = 0;
                    int span = (lineCount - visible) * 700;
                    // Timing: still for 3000 ms, scrolling over span ms, holding until span +
                    // 6000, then restarting.
                    if (animTimer > span + 6000) {
                        animTimer = 0;
                    } else if (animTimer > span + 3000) {
                        scroll = 0 - overflow;
                    } else if (animTimer > 3000) {
                        scroll = 0 - overflow * (animTimer - 3000) / span;
                    }
                    int textY = boxY + scroll;
                    drawText(176, 0, lx, textY, 20);
                    int linesY = textY + lineHeight;
                    drawLines(0, GameLogic.profile.buildingIconIds[listCursor], rowW - 2, lx, linesY, 20);
                    setClip(clipX, clipY, clipW, clipH);
                }
                if (!measureOnly) {
                    animating = false;
                }
                used = boxH;
                y += used;
                break;
            }
            case 31:
            case 33:
            case 36: {
                int rw = w;
                int rx = x;
                int cellH = rowTextHeight;
                int ry;
                if (currentType == 11) {
                    // Five percent of the outer width is rounded down to an even inset so both
                    // sides match; panelFrameWidth=150 gives pad 7, inset 6 and rw=138.
                    int pad = panelFrameWidth * 5 / 100;
                    int inset = pad - (pad % 2 == 0 ? 0 : 1);
                    rw = panelFrameWidth - (inset << 1);
                    rx = panelFrameX + inset;
                    int headerH = getHeight(117, 0);
                    used = fontHeights[0] * 6 + 3 + 2 + 2;
                    int offsetY = (panelFrameHeight - panelHeaderHeight - used - 9 - headerH >> 1) + headerH + 3;
                    ry = panelFrameY + panelHeaderHeight + offsetY;
                } else {
                    ry = lastPanelTop + lastPanelHeight + 1;
                    used = panelFrameY + panelFrameHeight - ry - 2 - 1;
                }
                if (!measureOnly) {
                    int unitId = 0;
                    int rowCount = 5;
                    // Kind 36 lists the selected unit's schedule and hides commands it has not
                    // completed; kinds 31 and 33 list 5 rows of unit 0.
                    if (kind == 36) {
                        unitId = Dispatcher.getSelectedUnitId();
                        rowCount = GameLogic.profile.getScheduleLength(unitId);
                    }
                    drawIconOverlay(rx, ry, rw, used);
                    int tx = rx + 3;
                    int ty = ry + 3;
                    int cx = tx + 10;
                    int firstRowY = ty + cellH + 1;
                    int rowInner = cellH - 2;
                    int sepX = (rw >> 1) + 5;
                    int titleId = 639;
                    if (kind == 31) {
                        titleId = 182;
                    }
                    drawText(titleId, 0, tx, ty, 20);
                    nextTextBuffer();
                    int rowY = firstRowY - 1;
                    for (int row = 0; row < rowCount; row++) {
                        // Each row is labelled with its number and text 435, followed by the
                        // command name or by an underline when the entry is empty.
                        Sprite rowLabel = nextTextBuffer();
                        appendInt(row + 1);
                        appendBuffer(435);
                        drawBuffer(rowLabel, 0, tx, rowY, 20);
                        int command = GameLogic.profile.getScheduleEntry(unitId, row);
                        if (kind == 36 && !GameLogic.profile.isScheduleCompleted(unitId, command)) {
                            command = -1;
                        }
                        if (command != -1) {
                            drawText(GameLogic.profile.commandIds[command], 0, cx, rowY, 20);
                        } else {
                            setPaletteColor(0);
                            fillRegion(cx, rowY + rowInner, rw - sepX, 1);
                        }
                        rowY += cellH;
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
                if (!measureOnly && comboCount == 0) {
                    // Set only while comboCount is 0, which navigate's front-end frame step
                    // restores at the start of each frame.
                    comboCount = lastPanelHeight - 19 - 1;
                }
                used = Dispatcher.drawSupplyRow(measureOnly, x, y, w, value);
                y += used;
                break;
            case 35:
                used = Dispatcher.drawSkillPanel(measureOnly, x, y, w);
                y += used;
                break;
            case 38:
                used = Dispatcher.drawMoodAndGold(measureOnly, x, y, w);
                // y always advances 18 pixels, whatever height drawMoodAndGold reports.
                y += 18;
                break;
            default:
                break;
        }
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = used;
    }

    private static int[] boxInsets = new int[4];
    public static int menuFirstRow;
    public static AnimationState frameSprite;
    /**
     * Key repeat timing shared by updateList and scrollList: holdTimer counts the milliseconds
     * held, and repeatTimer the milliseconds until the next step.
     */
    public static int holdTimer = 0;
    private static int repeatTimer = 0;
    public static int lastTick;
    private static short[] menuTable;
    private static short[] menuLinks;
    private static short[] lineTable;
    /**
     * Milliseconds since the previous front-end frame, capped at 150.
     */
    private static int frameDelta;
    private static AnimationState keyPanel;
    /**
     * The active navigate group; -2 before the first change, and -1 ends the application.
     */
    private static int currentState = -2;

    /**
     * Types 4 and 39 draw a dialog body first. Type 39 then skips the caps and fill, so only the
     * optional label is added. While currentType is 11, the geometry and label id are stored in
     * public fields instead of being drawn.
     */
    private static void drawPanelFrame(int x, int y, int w, int h, int labelId, int type) {
        boolean bodyOnly = type == 39;
        if (type == 4 || bodyOnly) {
            drawDialog(x, y, w, h);
        }
        // The clip rectangle on entry is saved so the closing setClip calls can pass it back
        // after the narrowed ones.
        int clipX = renderer.getClipX();
        int clipY = renderer.getClipY();
        int clipW = renderer.getClipWidth();
        int clipH = renderer.getClipHeight();
        int capW = getWidth(139, 0);
        int capH = getHeight(139, 0);
        if (currentType == 11) {
            lastPanelTop = y;
            lastPanelHeight = capH;
            panelHeaderHeight = capH;
        }
        if (!bodyOnly) {
            drawTile(139, 0, x, y);
            drawTile(139, 2, x + w - capW, y);
            // The middle cap frame is clipped between the two end caps so it fills exactly the gap
            // between them.
            setClip(x + capW, clipY, w - (capW << 1), clipH);
            drawTile(139, 1, x + capW, y);
            setClip(clipX, clipY, clipW, clipH);
        }
        // Types 4 and 39 already have a dialog body. The other types get a one pixel outline in
        // colour 0 and a fill in 47 below the cap.
        if (type != 4 && !bodyOnly) {
            setPaletteColor(0);
            fillRegion(x, y + capH, 1, h - capH);
            fillRegion(x + w - 1, y + capH, 1, h - capH);
            fillRegion(x, y + h - 1, w, 1);
            setPaletteColor(47);
            fillRegion(x + 1, y + capH, w - 2, h - capH - 1);
        }
        if (labelId != -1) {
            int textX = x + (w >> 1);
            // The label is centred in the cap height: (capH - fontHeights[0]) >> 1 is added to y.
            int textY = y + (capH - fontHeights[0] >> 1);
            if (currentType != 11) {
                drawBuffer(lookupText(labelId), 0, textX, textY, 17);
            } else {
                Game.pendingInput = labelId;
            }
        }
        // Type 2 shows the left and right arrow animations in the header.
        if (type == 2) {
            int arrowY = y + 3;
            int leftX = x + 4;
            int rightX = x + w - 4;
            leftArrow.drawFrame(leftX, arrowY);
            rightArrow.drawFrame(rightX, arrowY);
        }
        if (type == 3) {
            int[] insets;
            // Type 3 clips frameSprite into the box given by frame 0 of tile 188, once at the left
            // edge and once at the right. The panel below it then starts at 0 with the box height.
            getAnchor(insets = boxInsets, 188, 0, 0);
            setClip(x + insets[0], y + insets[1], insets[2], insets[3]);
            frameSprite.drawFrame(x, y);
            setClip(x + w - insets[2] + insets[0], y + insets[1], insets[2], insets[3]);
            frameSprite.drawFrame(x + w - insets[2], y);
            setClip(clipX, clipY, clipW, clipH);
            lastPanelTop = 0;
            lastPanelHeight = insets[3];
        }
    }

    /**
     * Nine-slice frame. Tiles 0/2/6/4 are the corners, 1/5 the top and bottom edges, and 7/3 the
     * left and right edges. Each edge is drawn after setClip narrows to the span between
     * corners, so the corners stay intact. Example: w=168, capW=4 gives innerX=x+4 and innerW=160.
     * A fillColor of -1 leaves the interior unfilled.
     */
    public static void drawFrame(int x, int y, int w, int h, int tiles, int fillColor) {
        int clipX = renderer.getClipX();
        int clipY = renderer.getClipY();
        int clipW = renderer.getClipWidth();
        int clipH = renderer.getClipHeight();
        int capW = getWidth(tiles, 0);
        int capH = getHeight(tiles, 0);
        int innerX = x + capW;
        int rightX = x + w - capW;
        int innerW = w - (capW << 1);
        int innerY = y + capH;
        int botY = y + h - capH;
        int innerH = h - (capH << 1);
        drawTile(tiles, 0, x, y);
        drawTile(tiles, 2, rightX, y);
        drawTile(tiles, 6, x, botY);
        drawTile(tiles, 4, rightX, botY);
        setClip(clipX, innerY, clipW, innerH);
        drawTile(tiles, 7, x, innerY);
        drawTile(tiles, 3, rightX, innerY);
        setClip(innerX, clipY, innerW, clipH);
        drawTile(tiles, 1, innerX, y);
        drawTile(tiles, 5, innerX, botY);
        setClip(clipX, clipY, clipW, clipH);
        if (fillColor != -1) {
            setPaletteColor(fillColor);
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

    /**
     * A sunken box: a one pixel outline in 48, a highlight in 44 along the top and left, and a
     * fill in 45.
     */
    private static void drawIconOverlay(int x, int y, int w, int h) {
        setPaletteColor(48);
        drawRect(x, y, w - 1, h - 1);
        setPaletteColor(44);
        fillRegion(x + 1, y + 1, w - 2, 1);
        fillRegion(x + 1, y + 2, 1, h - 3);
        setPaletteColor(45);
        fillRegion(x + 2, y + 2, w - 3, h - 3);
    }

    /**
     * The x and y parameters do not place anything. The return value is the bottom of the dialog:
     * -3 + 28 = 25.
     */
    public static int drawLogo(int x, int y, int textId) {
        drawDialog(4, -3, 168, 28);
        drawMenuPanel(7, 162, 19);
        drawText(textId, 0, 88, 14, 3);
        return 25;
    }

    /**
     * A dialog from y -3 to 44, with a header panel and its title at y 14, then a 16 pixel row at
     * y 25 for the optional subtitle. Returns 44, the bottom.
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
     * Ids of -12 and up go straight to getBuffer. Ids from -13 down index textAliases at -13 - id,
     * so -13 reads textAliases[0], which prepareMessage and prepareScrollText set. With 12 entries,
     * only -13..-24 are in range. A stored 434 yields null.
     */
    public static Sprite lookupText(int id) {
        if (id >= -12) {
            return getBuffer(id);
        }
        if (id == -1987) {
            return playerNames[0];
        }
        if ((id = textAliases[-13 - id]) == 434) {
            return null;
        }
        return getBuffer(id);
    }

    /**
     * scrollLimit -1 makes updateList do nothing until layoutItem kind 27 draws the list and
     * stores how many rows fit. active -1 selects pure scrolling.
     */
    public static void initList(int count, int step, int active) {
        itemCount = count;
        itemStep = step;
        firstVisible = 0;
        scrollLimit = -1;
        listCursor = active;
    }

    /**
     * Key 96 pressed gives one immediate step, because repeatTimer is -1. After holding for 750
     * frameDelta units, it steps again every 375. Key 32 chooses the upward direction. Returns
     * true only when listCursor changes, so pure scrolling (listCursor == -1) always returns
     * false.
     */
    public static boolean updateList() {
        if (scrollLimit != -1) {
            int oldCursor = listCursor;
            int target = listCursor == -1 ? firstVisible : listCursor;
            int dt = frameDelta;
            boolean up = false;
            boolean move = false;
            if (wasKeyPressed(96)) {
                holdTimer = 0;
                repeatTimer = -1;
                move = true;
                up = wasKeyPressed(32);
            } else if (wasKeyReleased(96)) {
                holdTimer = -1;
            }
            if (isKeyDown(96) && holdTimer >= 0) {
                if (holdTimer >= 750) {
                    move = true;
                    up = isKeyDown(32);
                    repeatTimer -= dt;
                }
                holdTimer += dt;
            }
            if (move && repeatTimer < 0) {
                repeatTimer = 375;
                target += up ? -1 : 1;
            }
            if (listCursor == -1) {
                // Scrolling mode keeps the window inside the list: 20 items with 8 fitting rows
                // clamp firstVisible to 0 through 12.
                firstVisible = Math.max(0, Math.min(target, itemCount - scrollLimit));
            } else {
                // Cursor mode wraps by one lap, since target moves by at most 1 per call. Example:
                // with 5 items, -1 becomes 4 and 5 becomes 0. With itemCount 0, the clamp leaves
                // the cursor at 0.
                if (target < 0) {
                    target += itemCount;
                } else if (target >= itemCount) {
                    target -= itemCount;
                }
                listCursor = Math.max(0, Math.min(target, itemCount - 1));
            }
            if (oldCursor != listCursor) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static int getListSize() {
        return itemCount;
    }

    public static int getFirstVisibleRow() {
        return firstVisible;
    }

    public static int getCursorRow() {
        return listCursor;
    }

    public static void drawCursor(int x, int y, int w) {
        setPaletteColor(46);
        fillRegion(x, y, w, 1);
    }

    /**
     * Fills a highlighted row. On the first visible row and on a row cut off at end, the outer
     * corner pixels are left out.
     */
    public static void drawListEntry(int x, int y, int w, int h, int end, int color, int row) {
        if (row == firstVisible) {
            setPaletteColor(color);
            fillRegion(x + 1, y, w - 2, 1);
            fillRegion(x, y + 1, w, h - 1);
            return;
        }
        if (y + h >= end) {
            int cutH = end - y;
            setPaletteColor(color);
            fillRegion(x, y + 1, w, cutH - 1 - 1);
            fillRegion(x + 1, y + cutH - 1, w - 2, 1);
            return;
        }
        setPaletteColor(color);
        fillRegion(x, y + 1, w, h - 1);
    }

    /**
     * Sets the title through alias slot 0 (id -13) and wraps the text to panelWidth for the dialog
     * panel kinds.
     */
    public static void prepareMessage(int textId, int titleId) {
        textAliases[0] = (short) titleId;
        prepareText(textId, 0, panelWidth);
    }

    public static void moveUp() {
        drawScreenPanel(1);
    }

    /**
     * Same for the scrollable text box, wrapped to scrollTextWidth; reset returns the box to the
     * top.
     */
    public static void prepareScrollText(int textId, int titleId, boolean reset) {
        textAliases[0] = (short) titleId;
        prepareText(textId, 0, scrollTextWidth);
        if (reset) {
            scrollOffset = 0;
        }
    }

    public static void moveDown() {
        drawScreenPanel(2);
    }

    /**
     * Same press/hold/repeat timing as updateList. scrollOffset stays within 0..dialogLines[0] -
     * visibleLines and does not wrap. While currentState is 0, Game.frameDelta drives the timing.
     */
    public static void scrollList() {
        if (dialogLines[0] > visibleLines) {
            int dt = frameDelta;
            if (currentState == 0) {
                dt = Game.frameDelta;
            }
            boolean up = false;
            boolean move = false;
            if (wasKeyPressed(96)) {
                holdTimer = 0;
                repeatTimer = -1;
                move = true;
                up = wasKeyPressed(32);
            } else if (wasKeyReleased(96)) {
                holdTimer = -1;
            }
            if (isKeyDown(96) && holdTimer >= 0) {
                if (holdTimer >= 750) {
                    move = true;
                    up = isKeyDown(32);
                    repeatTimer -= dt;
                }
                holdTimer += dt;
            }
            if (move) {
                if (repeatTimer < 0) {
                    repeatTimer = 375;
                    if (up) {
                        scrollOffset = Math.max(0, scrollOffset - 1);
                    } else {
                        scrollOffset = Math.min(scrollOffset + 1, dialogLines[0] - visibleLines);
                    }
                }
            }
        }
    }

    public static void drawMenuBox(short[] menu, int flags) {
        drawMenuList(menu, flags, null);
    }

    /**
     * menu layout as read here: [0] item count, [1] header text id, [2] selected index, items from
     * [5]. When labels is non-null, item text comes from labels[idx] instead.
     */
    private static void drawMenuList(short[] menu, int flags, Sprite[] labels) {
        byte h = fontHeights[0];
        byte lineH = fontHeights[0];
        // A row is a font height plus a quarter of it, so a height of 12 gives 15.
        int rowH = lineH + (lineH >> 2);
        short total = menu[0];
        short selected = menu[2];
        // One-shot: selects the entry equal to Game.lastAction. The search length comes from
        // Game.activeMenu[0], not from menu[0].
        if (Game.reselectLastAction) {
            Game.reselectLastAction = false;
            int end = 5 + Game.activeMenu[0];
            for (int i = 5; i < end; i++) {
                if (menu[i] == Game.lastAction) {
                    menu[2] = (short) (i - 5);
                    break;
                }
            }
        }
        // flags: 1 = border, 2/4/8 = placement, 0x10 = no header, 0x20 = alternate colours
        int margin = (flags & 1) != 0 ? 4 : 0;
        boolean anchored = (flags & 6) != 0;
        int boxW;
        if (anchored) {
            boxW = 88;
        } else if ((flags & 8) != 0) {
            boxW = 88;
        } else {
            boxW = 165;
        }
        int headerH = (flags & 0x10) == 0 ? rowH : 0;
        int headerSpace = headerH > 0 ? headerH + ((margin << 1) + 2) : 0;
        // This works out to Game.menuY - 2, the bottom edge for an anchored menu.
        int menuBottom = 208 - (208 - Game.menuY) - 2;
        int maxH = anchored && Game.menuY > 0 ? menuBottom : 191;
        // Rows that fit below the header: maxH 191, rowH 15 and a 25 pixel header give 11 rows.
        int maxRows = (maxH - headerSpace) / rowH;
        int visibleRows = Math.min(maxRows, total);
        // Keeps the selection inside the visible window. Example: with maxRows 8, selected 10 and
        // menuFirstRow 0, menuFirstRow becomes 3, showing rows 3..10.
        if (selected < menuFirstRow) {
            menuFirstRow = selected;
        } else if (selected >= menuFirstRow + maxRows) {
            menuFirstRow = selected + 1 - maxRows;
        }
        int first = menuFirstRow == -1 ? 0 : menuFirstRow;
        int boxH = headerH + visibleRows * rowH + (margin << 1) + 2 + 1;
        int boxX;
        if ((flags & 2) != 0) {
            boxX = GameLogic.saveData.viewX + 3;
        } else if ((flags & 4) != 0) {
            boxX = GameLogic.saveData.viewX + GameLogic.saveData.viewWidth - boxW - 3;
        } else if ((flags & 8) != 0) {
            boxX = 3;
        } else {
            boxX = 176 - boxW >> 1;
        }
        int boxY;
        if (anchored) {
            boxY = maxH - boxH >> 1;
        } else {
            boxY = 193 - boxH >> 1;
        }
        // The border is an outline in 48 and a ring margin - 1 wide. After it is drawn, the
        // content box shrinks by margin on each side.
        if (margin != 0) {
            int ringColor = 32;
            if ((flags & 0x20) != 0) {
                ringColor = 47;
            }
            setPaletteColor(48);
            drawRect(boxX, boxY, boxW, boxH);
            setPaletteColor(ringColor);
            int ringW = margin - 1;
            int mh = boxH - 1;
            int mw = boxW - 1;
            int my = boxY + 1;
            int mx = boxX + 1;
            int sideH = mh - ringW - ringW;
            fillRegion(mx, my, mw, ringW);
            fillRegion(mx, my + mh - ringW, mw, ringW);
            fillRegion(mx, my + ringW, ringW, sideH);
            fillRegion(mx + mw - ringW, my + ringW, ringW, sideH);
            boxX += margin;
            boxY += margin;
            boxW -= margin << 1;
            boxH -= margin << 1;
        }
        boolean scrollable = visibleRows != total;
        int textX = boxX + 3;
        // The text width leaves room for the scrollbar when the list scrolls. A 165 box with
        // margin 4 is 157 wide after shrinking, giving 142 with a scrollbar or 152 without.
        int textW = boxW - 6 + (scrollable ? -9 : 1);
        int textCenterX = textX + (textW >> 1);
        setPaletteColor(47);
        fillRegion(boxX, boxY, boxW, boxH);
        setPaletteColor(48);
        drawRect(boxX, boxY, boxW, boxH);
        if ((flags & 0x10) == 0) {
            int lineY = boxY + headerH;
            int headerY = (headerH - lineH >> 1) + boxY;
            if (h == lineH) {
                headerY++;
            } else {
                headerY--;
            }
            fillRegion(boxX, lineY, boxW, 1);
            drawScrollingText(0, menu[1], 0, boxX + 3, headerY, boxW - 6, 17);
        }
        if (scrollable) {
            drawScrollableList(boxX + boxW - getScrollbarInset(), boxY + headerH + 2, boxH - headerH - 4, first, visibleRows, total, false, false);
        }
        // Top of the first row: margin 4 puts it 2 pixels below the header, margin 0 directly
        // below it.
        int rowY = boxY + headerH + margin + 1 - ((margin >> 1) + 1);
        if (anchored) {
            rowY++;
        }
        for (int item = 0; item < visibleRows; item++) {
            int idx = first + item;
            int textOffset = (rowH - h >> 1) + 1;
            short itemId = -1;
            if (labels == null) {
                itemId = menu[idx + 5];
            }
            // Items 41 and 57 never show the highlight. The highlight is a solid bar in colour 1
            // with flag 0x20, a bar in 48 for anchored menus, or a three-tone bar otherwise.
            if (selected == idx && itemId != 41 && itemId != 57) {
                textOffset = (rowH - lineH >> 1) + 1;
                if (h != lineH) {
                    textOffset -= lineH - h + 1;
                }
                if ((flags & 0x20) != 0) {
                    setPaletteColor(1);
                    fillRegion(textX, rowY, textW, rowH);
                } else if (anchored) {
                    setPaletteColor(48);
                    fillRegion(textX, rowY + 1, textW, rowH);
                } else {
                    setPaletteColor(33);
                    fillRegion(textX, rowY, textW, 1);
                    setPaletteColor(34);
                    fillRegion(textX, rowY + 1, textW, rowH - 2);
                    setPaletteColor(35);
                    fillRegion(textX, rowY + rowH - 1, textW, 1);
                }
            }
            int itemY = rowY;
            if (anchored) {
                itemY++;
            }
            // on/off icon shown next to toggle entries
            int toggleIcon;
            // These item ids show an on/off icon (469 or 466) after the label, reflecting the
            // matching flag. The label plus icon is centred on textCenterX.
            if (itemId == 589) {
                toggleIcon = Sound.enabled ? 469 : 466;
            } else if (itemId == 666) {
                toggleIcon = vibrationOn ? 469 : 466;
            } else if (itemId == 665) {
                toggleIcon = musicOn ? 469 : 466;
            } else if (itemId == 125) {
                toggleIcon = soundOn ? 469 : 466;
            } else if (itemId == 546) {
                toggleIcon = hintsOn ? 469 : 466;
            } else {
                toggleIcon = -1;
            }
            if (toggleIcon != -1) {
                int labelW = stringWidth(itemId, 0) + fontBaselines[0];
                int labelX = textCenterX - (labelW + stringWidth(toggleIcon, 0) >> 1);
                int iconX = labelX + labelW;
                drawText(itemId, 0, labelX, itemY + textOffset, 20);
                drawText(toggleIcon, 0, iconX, itemY + textOffset, 20);
            } else if (itemId != -1) {
                if (selected == idx) {
                    // The selected row scrolls through marquee slot item + 1; slot 0 belongs to
                    // the header.
                    drawScrollingText(item + 1, itemId, 0, textX, itemY + textOffset, textW, 17);
                } else {
                    drawClipped(itemId, textX, itemY + textOffset, textW);
                }
            } else {
                Sprite label = labels[idx];
                if (selected == idx) {
                    int textY = itemY + textOffset;
                    int slotIndex = item + 1;
                    if (scrollTexts[slotIndex] == null && scrollTexts[slotIndex] != null
                            && !scrollTexts[slotIndex].equals(label) && cachedWidths[slotIndex] != textWidth(label, 0)) {
                        setSlotText(slotIndex, 0, label);
                    }
                    if (scrollTexts[slotIndex] == null || cachedWidths[slotIndex] != textWidth(label, 0)) {
                        setSlotText(slotIndex, 0, label);
                    }
                    if (cachedWidths[slotIndex] <= textW) {
                        drawBuffer(label, 0, textX + (textW >> 1), textY, 17);
                    } else {
                        // too wide: draw two copies clipped to the row so the label can scroll
                        int clipX = renderer.getClipX();
                        int clipY = renderer.getClipY();
                        int clipW = renderer.getClipWidth();
                        int clipH = renderer.getClipHeight();
                        setClip(textX, clipY, textW, clipH);
                        drawBuffer(label, 0, textX - scrollOffsets[slotIndex], textY, 20);
                        // The second copy follows the first at its width plus a 20-pixel gap, so a
                        // label offset by scrollOffsets wraps around within the row.
                        drawBuffer(label, 0, textX - scrollOffsets[slotIndex] + cachedWidths[slotIndex] + 20, textY, 20);
                        setClip(clipX, clipY, clipW, clipH);
                    }
                } else {
                    drawClippedText(label, 0, textX, itemY + textOffset, textW, 17);
                }
            }
            rowY += rowH;
        }
    }

    /**
     * Draws a scrollbar at x, with arrow 153 at the top and 152 at the bottom (frame 1 means lit)
     * and the track between them. A list that fits gets a full-height bar; otherwise the thumb is
     * proportional, at least 18 pixels tall, and placed by first. For example, a 100 pixel track
     * with 5 of 20 rows shown and first 5 gives a thumb 25 tall and 25 pixels down.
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
            thumbH = Math.max(18, trackHeight * visibleCount / totalCount);
            // A track that is short for the number of rows halves the thumb.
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
     * Builds a bar from top cap 155, bottom cap 154 and middle piece 156 clipped between them. A
     * bar shorter than both caps together, unless it is type 2, splits its height between the
     * caps: caps of 6 and a height of 8 give a top of 6 and a bottom of 2.
     */
    private static void drawScrollbar(int x, int y, int h, int type) {
        int topH = getHeight(155, type);
        int bottomH = getHeight(154, type);
        boolean noSplit = type == 2;
        int clipX = renderer.getClipX();
        int clipY = renderer.getClipY();
        int clipW = renderer.getClipWidth();
        int clipH = renderer.getClipHeight();
        setClip(clipX, y, clipW, h);
        if (h < topH + bottomH && !noSplit) {
            topH = h - (topH + bottomH - h >> 1);
            setClip(clipX, y, clipW, topH);
            drawTile(155, type, x, y);
            setClip(clipX, y + topH, clipW, h - topH);
            drawTile(154, type, x, y + h - bottomH);
        } else {
            drawTile(155, type, x, y);
            drawTile(154, type, x, y + h - bottomH);
            setClip(clipX, y + topH, clipW, h - (topH + bottomH));
            drawTile(156, type, x, y + topH);
        }
        setClip(clipX, clipY, clipW, clipH);
    }

    private static int getScrollbarInset() {
        return getWidth(156, 0) + 6;
    }

    /**
     * Moves value toward target by delta * mult >> div, at least 1 and never past the target.
     * navigate passes the frame time and 8, so 16 ms covers a sixteenth of the gap: from 0 toward
     * 65536 the step is 4096.
     */
    public static int easeTowards(int value, int target, int mult, int div) {
        if (value != target) {
            int delta = target - value;
            int step = delta * mult >> div;
            if (step == 0) {
                step = signum(delta);
            } else if ((delta > 0 && value + step > target) || (delta < 0 && value + step < target)) {
                step = delta;
            }
            value += step;
        }
        return value;
    }

    /**
     * Builds menu 470 with its five toggles followed by 3 and 543, copying the toggles alone into
     * menuLinks before the last two are appended. Menu 296 lists nine entries whose ids match
     * keyCodes.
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

    private static int boxWidth;
    private static int boxTop;
    private static int animFrame;
    private static Sprite activeSubScreen;
    private static short[] cellStates;
    public static boolean inputLocked;
    private static short[] activeScreenData;
    private static int pendingScreen;
    /**
     * currentScreen is the front-end screen shown; a non-zero nextScreen is entered at the start
     * of the next frame.
     */
    private static int currentScreen = 0;
    private static int nextScreen = 0;
    private static int[] offsetBuffer = new int[4];
    /**
     * These arrays form pairs: choosing keyCodes[i] shows text keyTargets[i] with keyCodes[i] as
     * its title.
     */
    private static int[] keyCodes = {653, 704, 706, 710, 708, 712, 645, 643, 661};
    private static int[] keyTargets = {654, 703, 705, 709, 707, 711, 646, 644, 662};
    private static short[] backupData;
    private static Sprite[] spriteTable;
    private static int softKeyId;
    private static short[] itemIds = {170, 163, 173, 166, 164, 165, 171, 175, 174, 168, 169, 167, 172};
    private static int[] colorBuffer = new int[32];
    private static int[] indexBuffer = new int[32];
    private static AnimationState upArrow;
    private static AnimationState downArrow;
    private static int selectedItem;
    private static int listScroll;
    /**
     * 16.16 positions of the item list and the value strip, and their targets; navigate eases each
     * toward its target.
     */
    private static int listScrollTarget;
    private static int valueSlot;
    private static int valueTable;
    private static int valueScroll;
    private static int valueScrollTarget;
    private static int activeMenu;
    private static int focusedTile;
    private static int unfocusedTile;
    private static int currentValue;
    private static int minValue;
    private static int maxValue;
    private static boolean hasSave;
    private static boolean hasMusic;
    private static boolean isHardMode;
    /**
     * caretIndex is the name position being edited, and letterIndex the offset from A of the
     * letter there.
     */
    private static int caretIndex;
    private static int blinkTimer;
    private static int letterIndex;

    /**
     * Opens an overlay screen over the front end, or closes it with -1. It picks the menu table,
     * the soft keys and pendingScreen, the screen that back returns to. The menu selection resets
     * only when opening from the closed state. Screen 6 keeps the current page in backupData[2] so
     * it can be restored.
     */
    public static void setScreen(int screen) {
        short[] table = null;
        int pending = -1;
        int leftSoftKey = 4;
        int rightSoftKey = 16;
        menuFirstRow = 0;
        switch (screen) {
            case 0:
                table = menuTable;
                break;
            case 1:
                table = menuLinks;
                break;
            case 2:
                rightSoftKey = 256;
                leftSoftKey = 512;
                pending = 0;
                prepareMessage(544, 543);
                break;
            case 3:
                table = lineTable;
                break;
            case 4:
                rightSoftKey = 0;
                pending = 3;
                break;
            case 5:
                rightSoftKey = 0;
                pending = -1;
                break;
            case 6:
                leftSoftKey = 32768;
                rightSoftKey = 16384;
                backupData[2] = (short) Renderer.getPage();
                break;
            default:
                break;
        }
        if (activeIndex == -1 && table != null) {
            table[2] = 0;
        }
        activeScreenData = table;
        pendingScreen = pending;
        GameLogic.setSoftKeys(leftSoftKey, rightSoftKey);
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
                drawScreenPanel(1);
                return;
            case 3:
                drawMenuList(lineTable, 1, null);
                return;
            case 4:
            case 5:
                drawScreenPanel(2);
                return;
            default:
                return;
        }
    }

    public static void handleInput() {
        if (activeIndex == 4 || activeIndex == 5) {
            scrollList();
        } else if (activeIndex == 2 && GameLogic.hasItemSelected()) {
            clearSavedGame();
            GameLogic.profile.gameOver = false;
            savedFoundGoals = 0L;
            savedDoneGoals = 0L;
            saveSettings();
            resetProgress();
            saveProgress();
            buildMainMenu(470);
            setScreen(-1);
        }
        if (activeScreenData != null) {
            if (wasKeyPressed(1) || GameLogic.hasItemSelected()) {
                // Menu tables keep the selected index at [2] and the items from [5] on.
                int slot = 5 + activeScreenData[2];
                short command = activeScreenData[slot];
                int idx = 0;
                int count = keyCodes.length;
                while (true) {
                    if (idx >= count) {
                        switch (command) {
                            case 3:
                                setScreen(6);
                                break;
                            case 125:
                                    soundOn = !soundOn;
                                    saveSettings();
                                break;
                            case 543:
                                setScreen(2);
                                break;
                            case 546:
                                    hintsOn = !hintsOn;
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
                                    musicOn = !musicOn;
                                    saveSettings();
                                break;
                            case 666:
                                    vibrationOn = !vibrationOn;
                                    vibrate(420);
                                    saveSettings();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (command == keyCodes[idx]) {
                        prepareScrollText(keyTargets[idx], keyCodes[idx], true);
                        setScreen(4);
                        break;
                    }
                    ++idx;
                }
                // Clearing and snapshotting the keys keeps this press from acting again on the
                // next screen.
                clearKeys();
                updateKeyState();
            } else {
                GameLogic.scrollWrapping(activeScreenData);
            }
        }
        // Back goes to pendingScreen; -1 there closes the overlay.
        if (wasKeyPressed(4) || GameLogic.isConfirmPressed()) {
            setScreen(pendingScreen);
        }
    }

    /**
     * Runs the entry step of a front-end screen, setting soft keys and state for it. Screen 3
     * requests state -1, which makes updateState shut the application down. Screen 6 resets
     * frameTime and wraps text 489 to 160 pixels; screen 7 releases cache slot 2.
     */
    private static void enterScreen(int screen) {
        int prevScreen = currentScreen;
        currentScreen = screen;
        switch (screen) {
            case 1:
                GameLogic.setSoftKeys(0, 0);
                return;
            case 2:
                return;
            case 3:
                requestState(-1, 0);
                return;
            case 4:
                GameLogic.setSoftKeys(0, 16384);
                return;
            case 5:
                GameLogic.setSoftKeys(512, 256);
                prepareMessage(590, 589);
                return;
            case 6:
                GameLogic.waitUntilDone(2);
                GameLogic.setSoftKeys(0, 0);
                animFrame = 0;
                frameTime = 0;
                Renderer.setFont(fontCache[0]);
                cellStates = wrapText(activeSubScreen = Renderer.loadText(489, null), null, 160);
                return;
            case 7:
                animFrame = 1;
                activeSubScreen = null;
                cellStates = null;
                GameLogic.unloadImages(2, -1);
                GameLogic.setSoftKeys(0, 16);
                return;
            case 8:
                initList(GameLogic.profile.getEventCount(), rowSpacing, -1);
                GameLogic.setSoftKeys(4, 0);
                return;
            case 9:
            case 14:
            case 15:
            case 16:
            default:
                return;
            case 10:
                upArrow.setAnimation(202, 20);
                downArrow.setAnimation(200, 20);
                // Coming back from 11 or 17 keeps the edits; any other entry resets the ten stats
                // and the toggles and selects the first item.
                if (prevScreen != 11 && prevScreen != 17) {
                    GameLogic.profile.setPlayerStat(6, 0);
                    GameLogic.profile.setPlayerStat(3, 3);
                    GameLogic.profile.setPlayerStat(4, 0);
                    GameLogic.profile.setPlayerStat(8, 2);
                    GameLogic.profile.setPlayerStat(7, 1);
                    GameLogic.profile.setPlayerStat(5, 6);
                    GameLogic.profile.setPlayerStat(9, 5);
                    GameLogic.profile.setPlayerStat(1, 2);
                    GameLogic.profile.setPlayerStat(0, 0);
                    GameLogic.profile.setPlayerStat(2, 1);
                    hasSave = false;
                    hasMusic = true;
                    isHardMode = false;
                    selectItem(0, 0);
                } else if (prevScreen == 11) {
                    setSoftKeys(false);
                }
                GameLogic.setSoftKeys(4, 2);
                return;
            case 11:
                initList(GameLogic.profile.buildingIds.length, 16, 0);
                setSoftKeys(true);
                prepareText(177, 0, listWidth);
                GameLogic.setSoftKeys(
                        4, (GameLogic.profile.cityIndex != -1 ? 2 : 0));
                return;
            case 12:
                initList(17, 16, 0);
                setSoftKeys(true);
                prepareText(181, 0, listWidth);
                GameLogic.setSoftKeys(
                        4, (5 == GameLogic.profile.countFreeSchedule() ? 2 : 0));
                return;
            case 13:
                // Returning from 18 keeps the blink position. Otherwise nameText must hold
                // at least one character. letterIndex is the last character's offset from 'A', so
                // 'C' gives 2.
                if (prevScreen != 18) {
                    caretIndex = nameText.length() - 1;
                    blinkTimer = 0;
                    int count = nameText.length();
                    letterIndex = nameText.charAt(count - 1) - 65;
                }
                GameLogic.setSoftKeys(
                        4, (nameText.length() != 0 ? 2 : 0));
                return;
            case 17:
                prepareMessage(6, 5);
                GameLogic.setSoftKeys(512, 256);
                return;
            case 18:
                prepareMessage(420, 419);
                GameLogic.setSoftKeys(512, 256);
                return;
            case 19:
                prepareMessage(277, 276);
                GameLogic.setSoftKeys(512, 256);
                return;
        }
    }

    private static void buildMainMenu(int selectedEntry) {
        // Entries are appended in display order. 334 and 383 appear only when their conditions
        // hold, and then the cursor is put on selectedEntry.
        GameLogic.initMenuLayout(mainMenu, 352, 13);
        GameLogic.appendItem(mainMenu, 419);
        if (gameSaved[0]) {
            GameLogic.appendItem(mainMenu, 334);
        }
        if (initMoreGames()) {
            GameLogic.appendItem(mainMenu, 383);
        }
        GameLogic.appendItem(mainMenu, 283);
        GameLogic.appendItem(mainMenu, 470);
        GameLogic.appendItem(mainMenu, 296);
        GameLogic.appendItem(mainMenu, 7);
        GameLogic.appendItem(mainMenu, 276);
        GameLogic.selectItem(mainMenu, selectedEntry);
    }

    private static void drawSubScreens() {
        drawMenuList(backupData, 1, spriteTable);
        GameLogic.redrawBackground();
    }

    private static void handleTick() {
        short prevValue = backupData[2];
        if (wasKeyPressed(1) || GameLogic.hasItemSelected()) {
            applyPage(prevValue);
            saveSettings();
            if (activeIndex == 6) {
                setScreen(0);
                return;
            } else {
                nextScreen = 5;
            }
        } else if (GameLogic.isConfirmPressed()) {
            if (activeIndex == 6) {
                Renderer.setPage(currentPage);
                setScreen(0);
                return;
            }
        } else {
            GameLogic.scrollWrapping(backupData);
            short curValue;
            if ((curValue = backupData[2]) != prevValue) {
                Renderer.setPage(curValue);
            }
        }
    }

    /**
     * Recolours the character sheet. The profile's colours go into colorBuffer and indexBuffer,
     * both sheet variants are unloaded so loadFrame cannot reuse a stale copy, and 21 or 14 is
     * loaded with the replacements according to stat 0.
     */
    private static void layoutScreen(boolean force) {
        setSoftKeys(false);
        GameLogic.saveData.applyPalette(
                0,
                colorBuffer,
                indexBuffer);
        unloadFrame(21, -1);
        unloadFrame(14, -1);
        if (GameLogic.profile.getCharacterStat(0, 0) == 0) {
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

    /**
     * Draws keyPanel at (x, y), or with its marker 1 placed on (x, y) when anchored. It then draws
     * tile softKeyId at frame stat 2 on the collision offset, and tile 225 or 228 when stat 8 is
     * set.
     */
    private static void moveCursorTo(int x, int y, boolean anchored) {
        int animId = keyPanel.animID;
        if (anchored) {
            getMarker(offsetBuffer, animId, 0, 1);
            x -= offsetBuffer[0];
            y -= offsetBuffer[1];
        }
        keyPanel.drawFrame(x, y);
        keyPanel.collidesWith(offsetBuffer, 0);
        int keyValue = GameLogic.profile.getCharacterStat(0, 2);
        drawTile(softKeyId, keyValue, x + offsetBuffer[0], y + offsetBuffer[1]);
        if (GameLogic.profile.getCharacterStat(0, 8) != 0) {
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
        if (GameLogic.profile.getCharacterStat(0, 0) == 0) {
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

    private static void advanceKeyPanel(int elapsed, boolean wide) {
        if (!keyPanel.isAnimating()) {
            setSoftKeys(wide);
        }
        keyPanel.advance(elapsed);
    }

    /**
     * Picks each stat at random within its byte table, sets stat 0 from reset, and picks stat 2
     * from the frames of 215 or 213. It then refreshes the toggles and recolours the sheet.
     */
    private static void randomizeAppearance(boolean reset) {
        int maxSlot6 = GameLogic.saveData.byteTables[4].length - 1;
        GameLogic.profile.setPlayerStat(6, GameLogic.randomRange(0, maxSlot6));
        int maxSlot3 = GameLogic.saveData.byteTables[1].length - 1;
        GameLogic.profile.setPlayerStat(3, GameLogic.randomRange(0, maxSlot3));
        int maxSlot4 = GameLogic.saveData.byteTables[2].length - 1;
        GameLogic.profile.setPlayerStat(4, GameLogic.randomRange(0, maxSlot4));
        int maxSlot8 = GameLogic.saveData.byteTables[6].length - 1;
        GameLogic.profile.setPlayerStat(8, GameLogic.randomRange(0, maxSlot8));
        int maxSlot7 = GameLogic.saveData.byteTables[5].length - 1;
        GameLogic.profile.setPlayerStat(7, GameLogic.randomRange(0, maxSlot7));
        int maxSlot5 = GameLogic.saveData.byteTables[3].length - 1;
        GameLogic.profile.setPlayerStat(5, GameLogic.randomRange(0, maxSlot5));
        int maxSlot9 = GameLogic.saveData.byteTables[7].length - 1;
        GameLogic.profile.setPlayerStat(9, GameLogic.randomRange(0, maxSlot9));
        int maxSlot1 = GameLogic.saveData.byteTables[0].length - 1;
        GameLogic.profile.setPlayerStat(1, GameLogic.randomRange(0, maxSlot1));
        GameLogic.profile.setPlayerStat(0, (reset ? 0 : 1));
        int pairBase = 213;
        if (reset) {
            pairBase = 215;
        }
        int maxSlot2 = getFrameCount(pairBase) - 1;
        GameLogic.profile.setPlayerStat(2, GameLogic.randomRange(0, maxSlot2));
        hasSave = GameLogic.profile.getCharacterStat(0, 6) != 0;
        hasMusic = GameLogic.profile.getCharacterStat(0, 8) != 0;
        isHardMode = isFlagSet(GameLogic.profile.getCharacterStat(0, 2));
        layoutScreen(false);
    }

    private static void selectItem(int item, int step) {
        // Skip entries that are currently disabled, moving in the direction of travel
        if (!hasSave && itemIds[item] == 174) {
            item += step;
        }
        if (!hasMusic && itemIds[item] == 167) {
            item += step;
        }
        if (!isHardMode && itemIds[item] == 165) {
            item += step;
        }
        // The list area is 193 less the two edge tiles. The target centres the item and then
        // clamps it between the list end and 2: area 150, rows of 20, 13 items and item 8 give 77
        // - 160 - 10 = -93.
        int panelHeight = 193
                - (getHeight(218, 0) << 1);
        int itemCount = getFrameCount(208);
        int rowStep = getHeight(209, 0);
        int target;
        listScrollTarget = (target = clamp(
                        (panelHeight >> 1)
                                + 2 - rowStep * item - (rowStep >> 1),
                        panelHeight
                                - 2 - rowStep * itemCount,
                        2)) << 16;
        // Only the first placement (step 0) also sets listScroll, so both positions start equal.
        // Later calls move only listScrollTarget.
        if (step == 0) {
            listScroll = target << 16;
        }
        selectedItem = item;
        int focusTile = 54;
        int plainTile = 54;
        int profileSlot = -1;
        int swatchTable = -1;
        int firstValue = 0;
        // Each item sets the tile pair drawn for its values, the profile stat it edits and, for
        // colour rows, the swatch table.
        switch (itemIds[item]) {
            case 163:
                plainTile = 212;
                focusTile = 211;
                profileSlot = 0;
                break;
            case 164:
                swatchTable = 1;
                profileSlot = 3;
                break;
            case 165:
                swatchTable = 2;
                profileSlot = 4;
                break;
            case 166:
                if (GameLogic.profile.getCharacterStat(0, 0) == 1) {
                    focusTile = 213;
                    plainTile = 214;
                } else {
                    focusTile = 215;
                    plainTile = 216;
                }
                profileSlot = 2;
                break;
            case 167:
                swatchTable = 6;
                profileSlot = 8;
                firstValue = 1;
                break;
            case 168:
                swatchTable = 5;
                profileSlot = 7;
                break;
            case 169:
                focusTile = 219;
                plainTile = 220;
                currentValue = (hasMusic ? 0 : 1);
                break;
            case 171:
                swatchTable = 3;
                profileSlot = 5;
                break;
            case 172:
                swatchTable = 7;
                profileSlot = 9;
                break;
            case 173:
                swatchTable = 0;
                profileSlot = 1;
                break;
            case 174:
                swatchTable = 4;
                profileSlot = 6;
                firstValue = 1;
                break;
            case 175:
                focusTile = 221;
                plainTile = 222;
                currentValue = (hasSave ? 0 : 1);
                break;
            default:
                break;
        }
        valueSlot = profileSlot;
        valueTable = swatchTable;
        activeMenu = 210;
        focusedTile = focusTile;
        unfocusedTile = plainTile;
        minValue = firstValue;
        // maxValue comes from the swatch table when there is one, else from the frame count of
        // focusTile.
        if (swatchTable != -1) {
            maxValue = GameLogic.saveData.byteTable(swatchTable).length - 1;
        } else {
            maxValue = getFrameCount(focusTile) - 1;
        }
        if (profileSlot != -1) {
            setValueAndLayout(GameLogic.profile.getCharacterStat(0, profileSlot), true);
            return;
        }
        // Entries without a profile slot (169, 175) use currentValue, which selectItem sets to 0 when
        // the option is on.
        setValueAndLayout(currentValue, true);
    }

    /**
     * 0xc000d has bits 0, 2, 3, 18 and 19 set, so flags 0, 2 and 3 pass when stat 0 is non-zero,
     * and flags 2 and 3 pass when it is 0.
     */
    private static boolean isFlagSet(int flag) {
        int mask = 1 << flag;
        // The alternate layout keeps its flags in the upper half of the mask
        if (GameLogic.profile.getCharacterStat(0, 0) == 0) {
            mask <<= 16;
        }
        if ((mask & 0xc000d) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Stores the value and its stat, updates the toggles, and then sets the value strip's scroll
     * so that the chosen cell is centred.
     */
    private static void setValueAndLayout(int value, boolean center) {
        currentValue = value;
        if (valueSlot != -1) {
            GameLogic.profile.setPlayerStat(valueSlot, value);
        }
        short kind;
        if ((kind = itemIds[selectedItem]) == 175) {
            // Turning 175 on sets stat 6 to stat 5 + 1 unless stat 6 is already positive, and
            // turning it off sets 0; 169 does the same with stats 8 and 7.
            int update = 1;
            int newCount;
            if (value == 0) {
                hasSave = true;
                update = GameLogic.profile.getCharacterStat(0, 6) > 0 ? 0 : 1;
                newCount = GameLogic.profile.getCharacterStat(0, 5) + 1;
            } else {
                hasSave = false;
                newCount = 0;
            }
            if (update != 0) {
                GameLogic.profile.setPlayerStat(6, newCount);
            }
        } else if (kind == 169) {
            int update = 1;
            int newCount;
            if (value == 0) {
                hasMusic = true;
                update = GameLogic.profile.getCharacterStat(0, 8) > 0 ? 0 : 1;
                newCount = GameLogic.profile.getCharacterStat(0, 7) + 1;
            } else {
                hasMusic = false;
                newCount = 0;
            }
            if (update != 0) {
                GameLogic.profile.setPlayerStat(8, newCount);
            }
        } else if (kind == 163 || kind == 166) {
            isHardMode =
                    isFlagSet(GameLogic.profile.getCharacterStat(0, 2));
        }
        getAnchor(offsetBuffer, 210, 0, 0);
        int totalW = offsetBuffer[2];
        // minValue is 1 only for rows 4 and 6 (entries 174 and 167). Those rows drop one unit
        // here and are shifted one cell right below.
        int unitCount = maxValue - minValue + 1;
        int cellWidth = getHeight(204, 0);
        int used = Math.min(unitCount * cellWidth, totalW);
        int rest = totalW - used;
        // Centres the cell of value and clamps it: width 100, cells of 20, 10 units and value 4
        // give 50 - 80 - 10 = -40, inside the range -100 to 0.
        int startX = (used
                        >> 1)
                - cellWidth * value
                - (cellWidth
                        >> 1)
                + rest;
        if (valueTable == 4 || valueTable == 6) {
            startX += cellWidth;
        }
        int pos;
        valueScrollTarget =
                (pos = clamp(
                        startX,
                        used - cellWidth * unitCount
                                + (rest >> 1),
                        0))
                        << 16;
        // valueScroll follows only when center is true; valueScrollTarget always gets the new target.
        if (center) {
            valueScroll = pos << 16;
        }
    }

    // Fills the area with equal-height bands, one per colour
    private static void drawSegments(boolean horizontal, int[] values, int x, int y, int w, int h) {
        if (values == null) {
            return;
        }
        int count = values.length;
        // The band size is kept in 16.16 and each edge is rounded, so 193 pixels in 15 bands come
        // out 12 or 13 tall and sum to exactly 193.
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

    /**
     * Draws two gradients: fifteen bands over the 193 pixel area, then nine over its bottom 52
     * pixels from y 141.
     */
    private static void drawBackdrop() {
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

   private static int boxHeight;
   private static int boxRight;
   private static boolean flag;
   private static String[] fontFiles = new String[]{"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff"};
   private static int arrowOffsetY;
   private static int arrowOffsetX;
   private static GameScreen2 moreGamesPanel = null;
   private static Object[] moreGamesFonts = new Object[5];
   private static boolean panelNeedsInit = true;
   private static boolean panelReady = false;
   public static boolean refreshNeeded;
   public static byte menuType;
   public static boolean modeChanged;
   private static Entity callback;
   private static int skillIndex;
   public static int tickCounter;
   private static int menuMode;
   private static int[] goodTraits = new int[]{4, 5, 6};
   private static int[] badTraits = new int[]{0, 8, 1, 7};
   /**
    * State of nextRandom's 48-bit generator.
    */
   private static long randomSeed;
   /**
    * true makes the next updateState switch to nextState; it starts true so that the first call
    * enters the first state.
    */
   private static boolean needsReset = true;
   public static int previousState;
   public static int nextState;
   /**
    * Argument for the next state's phase 0, stored by requestState.
    */
   private static int lastNavArg;
   /**
    * While set, updateState shows the intro and waits for a key release.
    */
   public static boolean locked;

   /**
    * Draws the editor: a framed item list on the left with arrows while more items lie above or
    * below, the preview and a titled dialog on the right, and the value strip of the selected item
    * with arrows while the value can move.
    */
   private static void drawItemMenu() {
      int edgeHeight = getHeight(218, 0);
      int innerWidth;
      int panelWidth = (innerWidth = getWidth(218, 0)) + 4;
      int listTop = edgeHeight;
      innerWidth -= 4;
      int listHeight = 193 - (edgeHeight << 1);
      int centerX = panelWidth + 178 >> 1;
      drawBackdrop();
      int clipX = renderer.getClipX();
      int clipY = renderer.getClipY();
      int clipWidth = renderer.getClipWidth();
      int clipHeight = renderer.getClipHeight();
      setPaletteColor(31);
      fillRegion(2, 0, 1, 193);
      fillRegion(panelWidth + 2 - 1, 0, 1, 193);
      setPaletteColor(48);
      fillRegion(3, 0, 1, 193);
      fillRegion(panelWidth + 2 - 2, 0, 1, 193);
      setPaletteColor(47);
      fillRegion(4, edgeHeight, 2, listHeight);
      fillRegion(panelWidth + 2 - 2 - 2, edgeHeight, 2, listHeight);
      drawSegments(true, new int[]{135169, 1516069, 5130572, 7170155, 8420222, 7170155, 5130572, 1516069, 135169}, 6, listTop, innerWidth,
            listHeight);
      drawTile(218, 0, 4, 0);
      drawTile(217, 0, 4, 193);
      int textX = 6 + (innerWidth >> 1);
      int itemCount = getFrameCount(208);
      int rowStep = getHeight(209, 0);
      int arrowWidth = getWidth(202, 0);
      int arrowTop = edgeHeight - getHeight(202, 0) >> 1;
      int arrowBottom = 193 - arrowTop;
      int arrowX = 2 + (panelWidth - arrowWidth >> 1) + (arrowWidth >> 1);
      if (selectedItem > 0) {
         upArrow.drawFrame(arrowX, arrowTop);
      }

      if (selectedItem < itemCount - 1) {
         downArrow.drawFrame(arrowX, arrowBottom);
      }

      setClip(6, listTop, innerWidth, listHeight);
      // listScroll holds a 16.16 fixed-point offset; only the whole part moves the rows.
      int rowY = listTop + (listScroll >> 16);
      int listSpan = rowStep * 13 - 2;
      if (listHeight > listSpan) {
         // A list shorter than the area is centred in it.
         rowY -= listHeight - listSpan >> 1;
      }

      for(int item = 0; item < itemCount; ++item) {
         int tile = item == selectedItem ? 209 : 208;
         int frame = item;
         // locked entries are drawn with their disabled tiles
         if (itemIds[item] == 174 && !hasSave) {
            tile = 207;
            frame = 0;
         }

         if (itemIds[item] == 167 && !hasMusic) {
            tile = 206;
            frame = 0;
         }

         if (itemIds[item] == 165 && !isHardMode) {
            tile = 205;
            frame = 0;
         }

         drawTile(tile, frame, textX, rowY);
         rowY += rowStep;
      }

      setClip(clipX, clipY, clipWidth, clipHeight);
      boolean firstSelected = selectedItem == 0;
      moveCursorTo(centerX + (GameLogic.profile.getCharacterStat(0, 0) == 0 ? getWidth(227, 0) >> 4 : getWidth(224, 0) >> 3), 176, false);
      drawTitledDialog(panelWidth + 2 + 4, 176 - panelWidth - 2 - 8, 180, itemIds[selectedItem]);
      int menuTile;
      if ((menuTile = activeMenu) != 54) {
         drawTile(menuTile, 0, centerX, 62);
         getAnchor(offsetBuffer, menuTile, 0, 0);
         int firstVisible = minValue;
         int lastVisible = maxValue;
         boolean swatchRow = valueTable != -1;
         int boxX = centerX + offsetBuffer[0];
         int boxY = 62 + offsetBuffer[1];
         int boxW = offsetBuffer[2];
         int boxH = offsetBuffer[3];
         int midY = boxY + (boxH >> 1);
         int cellWidth = getWidth(204, 0);
         setClip(boxX, boxY, boxW, boxH);
         // Swatch cells start at the box edge and tile cells half a cell further right; the whole
         // part of valueScroll shifts them all.
         int cellX = boxX + (valueScroll >> 16) + (swatchRow ? 0 : cellWidth >> 1);
         int cell = firstVisible;
         int lastCell = lastVisible;
         if (valueTable == 4 || valueTable == 6) {
            cell = 0;
            lastCell = lastVisible - 1;
         }

         for(; cell <= lastCell; ++cell) {
            if (swatchRow) {
               if (valueTable != 4 && valueTable != 6) {
                  byte[] ids = GameLogic.saveData.byteTable(valueTable);
                  drawBadge(cellX, midY, GameLogic.saveData.intTable(ids[cell]), cell == currentValue);
               } else {
                  // these rows skip their first entry
                  byte[] ids;
                  // Rows 4 and 6 drop their first id, so the focus index and the loop bound both
                  // move down by one; with 5 ids and currentValue 2, shifted cell 1 (ids[2]) is
                  // highlighted.
                  byte[] shifted = new byte[(ids = GameLogic.saveData.byteTable(valueTable)).length - 1];
                  int focused = currentValue - 1;
                  for(int source = 1; source < ids.length; ++source) {
                     shifted[source - 1] = ids[source];
                  }

                  drawBadge(cellX, midY, GameLogic.saveData.intTable(shifted[cell]), cell == focused);
               }
            } else {
               drawTile(cell == currentValue ? focusedTile : unfocusedTile, cell, cellX, midY);
            }

            cellX += cellWidth;
         }

         setClip(clipX, clipY, clipWidth, clipHeight);
         // The first item always shows both arrows, with tile 212 labels beside them.
         if (currentValue > firstVisible || firstSelected) {
            getMarker(offsetBuffer, menuTile, 0, 0);
            leftArrow.drawFrame(centerX + offsetBuffer[0], 62 + offsetBuffer[1]);
            if (firstSelected) {
               drawTile(212, 0, centerX + offsetBuffer[0] + arrowOffsetX, 62 + offsetBuffer[1] + arrowOffsetY);
            }
         }

         if (currentValue < lastVisible || firstSelected) {
            getMarker(offsetBuffer, menuTile, 0, 1);
            rightArrow.drawFrame(centerX + offsetBuffer[0], 62 + offsetBuffer[1]);
            if (firstSelected) {
               drawTile(212, 1, centerX + offsetBuffer[0] - arrowOffsetX, 62 + offsetBuffer[1] + arrowOffsetY);
            }
         }
      }

      GameLogic.redrawBackground();
   }

   /**
    * Draws a swatch sized by tile 203's box: fill colors[1], an 80 percent band of colors[2] and a
    * 30 percent shine of colors[3]. Size 12 gives an inner 10, a band of 8 and a shine of 3. A
    * focused swatch gets a two-ring outline 3 pixels out.
    */
   private static void drawBadge(int x, int y, int[] colors, boolean focused) {
      getAnchor(offsetBuffer, 203, 0, 0);
      int left = x + offsetBuffer[0];
      int top = y + offsetBuffer[1];
      int size = offsetBuffer[2];
      if (focused) {
         int outline = size + 6;
         setPaletteColor(47);
         fillRegion(left - 3, top - 3, outline, outline);
         outline -= 2;
         setPaletteColor(48);
         fillRegion(left - 2, top - 2, outline, outline);
      }

      boolean even = size % 2 == 0;
      int inner;
      int fillHeight = (inner = size - 2) * 80 / 100;
      int shineHeight;
      if ((shineHeight = inner * 30 / 100) == 0 && inner > 2) {
         shineHeight = 1;
      }

      if (!even) {
         ++fillHeight;
      }

      renderer.setColor(31);
      fillRegion(left - 1, top - 1, size + 2, size + 2);
      int baseColor = colors[1];
      renderer.setColor(baseColor);
      fillRegion(left, top, size, size);
      int fillColor = colors[2];
      renderer.setColor(fillColor);
      fillRegion(left + 1, top + 1, inner, fillHeight);
      if (shineHeight > 0) {
         int shineColor = colors[3];
         renderer.setColor(shineColor);
         fillRegion(left + 1, top + 1, inner, shineHeight);
      }

   }

   /**
    * Shows the name centred, with a caret under the current letter, and then a panel with the
    * chosen city and the five schedule entries.
    */
   private static void drawNameEntry() {
      drawBackdrop();
      int frameHeight = rowSpacing * 6 + 6 + 25;
      drawTitledDialog(18, 140, 416, -1);
      int frameTop = 193 - frameHeight + 4;
      Sprite title;
      int titleX = 18 + (140 - textWidth(title = nameText, 0) >> 1);
      int textOffset = fontHeights[0] - 2;
      drawBuffer(title, 0, titleX, 28, 20);
      int caret = -1;
      // the caret blinks every 750 ms
      if (blinkTimer / 750 % 2 == 1) {
         caret = caretIndex;
      }

      if (caret != -1) {
         int caretWidth = 5;
         int caretX = titleX;
         if (title != null) {
            // The caret is as wide as the letter under it, or 5 pixels when it sits past the end.
            caretX = titleX + Renderer.substringWidth(title, 0, caret);
            if (caret != nameText.length()) {
               caretWidth = Renderer.substringWidth(title, caret, 1);
            }
         }

         int caretY = textOffset + 28;
         setPaletteColor(0);
         fillRegion(caretX, caretY, caretWidth, 1);
      }

      drawPanelFrame(18, frameTop, 140, frameHeight, GameLogic.profile.buildingIds[GameLogic.profile.cityIndex], 1);
      int listTop = frameTop + 21;
      drawIconOverlay(21, listTop, 134, rowSpacing * 5 + 6);
      int rowY = listTop + 3 + 1;

      for(int row = 0; row < 5; ++row) {
         int entry = GameLogic.profile.getScheduleEntry(0, row);
         drawText(GameLogic.profile.commandIds[entry], 0, 88, rowY, 17);
         rowY += rowSpacing;
      }

      GameLogic.redrawBackground();
   }

   public static boolean initMoreGames() {
      // The flag is cleared before building, so if any step throws, later calls return false until
      // resetMoreGames sets it again.
      if (panelNeedsInit) {
         panelNeedsInit = false;
         moreGamesPanel = new GameScreen2(176, 208);
         if (fontCache[1] == null || fontCache[1].equals(null)) {
            fontImages[1] = loadImage(fontFileNames[1], "");
            byte[] fontData = loadResource(fontFiles[1]);
            fontCache[1] = Renderer.createFont(fontImages[1], fontData);
         }

         for(int slot = 0; slot < 5; ++slot) {
            moreGamesFonts[slot] = fontCache[0];
         }

         moreGamesFonts[2] = fontCache[1];
         moreGamesPanel.setItems(moreGamesFonts);
         moreGamesPanel.setData(loadPacked("moregames"));
         panelReady = moreGamesPanel.isReady();
      }

      return panelReady;
   }

   public static void resetMoreGames() {
      fontCache[1] = null;
      fontImages[1] = null;
      panelNeedsInit = true;
      panelReady = false;
      moreGamesPanel = null;
      collectGarbage();
   }

   /**
    * Finishes a training order: it advances the skill and gains xp, announces level changes, and
    * ends the leader's order. When a pending player is set, it applies a good or bad reaction to
    * them.
    */
   public static void trainSkill(int mode, Entity target) {
      GameLogic.profile.resetBusyTicks();
      callback = target;
      menuMode = mode;
      // Modes 0 and 2 pick skill 0 and 1; any other mode keeps the previous skillIndex.
      if (mode == 0) {
         skillIndex = 0;
      }

      if (mode == 2) {
         skillIndex = 1;
      }

      GameLogic.profile.advanceSkillProgress(skillIndex);
      if (callback != null) {
         setSelected(callback);
      }

      MatchController.setState(5);
      int skill = skillIndex;
      if (pendingPlayer == -1) {
         int levelBefore = GameLogic.profile.getSkillLevel(skill);
         GameLogic.profile.gainSkillXp(skill);
         int levelAfter = GameLogic.profile.getSkillLevel(skill);
         if (levelBefore != levelAfter) {
            // Reaching level 5 triggers the skill's event and starts game 4; reaching 2 uses
            // showNews; other changes get a timed message. No change gives message 412 unless
            // already at 5.
            int messageId = levelAfter == 5 ? 414 : 413;
            if (levelAfter == 5) {
               if (skill == 0) {
                  GameLogic.profile.triggerEvent(16);
               }

               if (skill == 1) {
                  GameLogic.profile.triggerEvent(22);
               }

               storeExpression(-11, 598, GameLogic.profile.getSkillId(skill));
               showCard(4, skill, 599, -11);
            } else if (levelAfter == 2) {
               MatchController.showNews(messageId, GameLogic.profile.getSkillId(skill), 6);
            } else if (levelBefore != 5) {
               MatchController.showTimedCard(messageId, GameLogic.profile.getSkillId(skill));
            }
         } else if (levelBefore != 5) {
            MatchController.showTimedCard(412, GameLogic.profile.getSkillId(skill));
         }
      }

      MatchController.leader.finishOrder(false);
      refreshNeeded = true;
      if (menuMode == 0) {
         menuType = 0;
         modeChanged = true;
      }

      if (menuMode == 2) {
         menuType = 2;
         modeChanged = true;
      }

      ++frameCount;
      // Every tenth call triggers event 18.
      if (++tickCounter == 10) {
         tickCounter = 0;
         GameLogic.profile.triggerEvent(18);
      }

      // Drawn on every call, even with no pending player, so each trainSkill advances the shared
      // random sequence once more.
      boolean lucky = GameLogic.randomPercent() < 60;
      if (pendingPlayer != -1) {
         int mood = 1;
         // The reaction amount is 30 to 70. It is doubled, with mood 2, when the player's schedule
         // holds 17 in mode 0 or 18 in mode 2.
         int amount = GameLogic.randomRange(30, 70);
         int scheduleId = -1;
         int goodTrait = goodTraits[GameLogic.randomRange(0, goodTraits.length - 1)];
         if (menuMode == 0) {
            scheduleId = 17;
         }

         if (menuMode == 2) {
            scheduleId = 18;
         }

         Unit unit = MatchController.findUnitById(pendingPlayer);
         if (lucky) {
            int layout = GameLogic.getLayoutValue(4);
            if (scheduleId != -1 && GameLogic.profile.findSchedule(pendingPlayer, scheduleId) != -1) {
               layout = GameLogic.getLayoutValue(6);
               mood = 2;
               amount <<= 1;
            }

            unit.startWait(12, 5000, layout, true, false);
            GameLogic.profile.adjustCharacterTimers(pendingPlayer, mood, 0);
            GameLogic.profile.adjustAffinity(pendingPlayer, goodTrait, amount, false);
            MatchController.showTimedCard(685, 684);
         } else {
            int layout = GameLogic.getLayoutValue(2);
            if (scheduleId != -1 && GameLogic.profile.findSchedule(pendingPlayer, scheduleId) != -1) {
               layout = GameLogic.getLayoutValue(0);
               mood = 2;
               amount <<= 1;
            }

            unit.startWait(28, 5000, layout, true, false);
            GameLogic.profile.adjustCharacterTimers(pendingPlayer, -mood, 0);
            int badTrait = badTraits[GameLogic.randomRange(0, badTraits.length - 1)];
            GameLogic.profile.adjustAffinity(pendingPlayer, badTrait, amount, false);
            MatchController.showTimedCard(682, 683);
         }

         pendingPlayer = -1;
      }

      GameLogic.profile.busyTicks = 0;
      MatchController.nextDelay = 60;
      GameLogic.profile.unequipItemType(3);
      GameLogic.profile.setStatDecay(1, -1638400);
      if (MatchController.gameMode == 1) {
         if (GameLogic.getCurrentState() == 39) {
            GameLogic.profile.triggerEvent(0);
         }

         if (GameLogic.getCurrentState() == 40) {
            GameLogic.profile.triggerEvent(1);
         }
      }

   }

   /**
    * Checks the time of day against the window of a line's stop, using the current stop for the
    * current line and stop 0 otherwise. The bounds are kept in checkFrom and checkTo for
    * prepareText.
    */
   public static boolean isOutsideShift(int line) {
      int stop = 0;
      if (line == GameLogic.profile.getCurrentLine(0)) {
         stop = GameLogic.profile.getCurrentStop(0);
      }

      int now = GameLogic.profile.getTimeOfDay();
      checkFrom = GameLogic.profile.getEndMinute(line, stop);
      checkTo = GameLogic.profile.getStartMinute(line, stop);
      return GameState.isInTimeWindow(now, checkFrom, checkTo);
   }

   /**
    * Levels 2 to 4 need every target item in stock; all other levels pass.
    */
   public static boolean hasSkillItems(int skill) {
      int level;
      if ((level = GameLogic.profile.getSkillLevel(skill)) > 1 && level != 5) {
         int[] targets = GameLogic.profile.getSkillTargets(skill);

         for(int index = 0; index < targets.length; ++index) {
            if (GameLogic.profile.getItemCount(targets[index]) == 0) {
               return false;
            }
         }

         return true;
      }

      return true;
   }

   public static final void resetRandom() {
      randomSeed = 0L;
   }

   // 48-bit linear congruential step, returns the top 8 bits
   public static final int nextRandom() {
      // The multiplier and increment are those of java.util.Random. Returning bits 40 to 47 gives
      // 0 to 255, and resetRandom restarts the same sequence.
      randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L;
      return (int)(randomSeed >>> 40);
   }

   /**
    * Runs once per frame. While locked, it shows the intro until key 1 or 2048 is released. A
    * requested change runs phase 2 of the old state and then phase 0 of the new one; otherwise
    * phase 1 runs. State -1 stops sound and shuts down.
    */
   public static void updateState() {
      if (locked) {
         GameLogic.drawIntro();
         updateKeyState();
         if (wasKeyReleased(1) || wasKeyReleased(2048)) {
            clearKeys();
            locked = false;
         }
      } else if (needsReset) {
         navigate(currentState, 2);
         previousState = currentState;
         needsReset = false;
         currentState = nextState;
         navigate(currentState, 0);
         clearKeys();
      } else {
         navigate(currentState, 1);
      }

      if (currentState == -1) {
         Sound.stopAll();
         Sound.release();
         GameApp.shutdown();
      }

   }

   public static void stopState() {
      GameLogic.runPhase();
      locked = false;
   }

   /**
    * Takes effect on the next updateState call; navArg is handed to phase 0.
    */
   public static void requestState(int state, int navArg) {
      nextState = state;
      lastNavArg = navArg;
      needsReset = true;
   }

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
    public static Entity app;
    public static int levelIndex;
    public static int stageIndex;
    public static int difficulty;
    public static boolean initialized;
    public static int eventCode;
    public static boolean debugMode = false;
    private static int listOffset;
    private static int listSize;
    private static int panelX;
    private static int panelY;
    private static short[] cellValues;
    public static int highScore = 0;
    public static boolean menuVisible;
    private static boolean scrolling;
    private static long bestTime;
    private static Sprite titleSprite;
    private static short[] rowData;
    private static short[] columnData;
    private static Sprite[] slotSprites = new Sprite[22];
    private static int[] slotX = new int[22];
    private static int[] slotY = new int[22];
    public static boolean paused;
    private static int lastState;
    private static long lastActionTime;
    private static int introStep;

    /**
     * Dispatches one phase of a state: 0 to enter, 1 for a frame, 2 to leave. Group 0 is the
     * match, 1 the front-end screens, 2 moreGamesPanel and 3 Screen.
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
                        int requested = lastNavArg;
                        reclaimMemory();
                        upArrow = new AnimationState();
                        downArrow = new AnimationState();
                        keyPanel = new AnimationState();
                        keyPanel.stop();
                        lastActionTime = GameScreen.elapsedTime();
                        initLayout();
                        resetProgress();
                        // Built once: one entry per page from the header, with the labels loaded
                        // per page and the saved page selected.
                        if (backupData == null) {
                            int headerLength = headerHandle;
                            short[] items = new short[headerLength + 5];
                            backupData = items;
                            GameLogic.initMenuLayout(items, 3, 13);
                            Sprite[] sprites = new Sprite[headerLength + 1];
                            spriteTable = sprites;
                            for (int headerIndex = 0; headerIndex < headerLength; headerIndex++) {
                                GameLogic.appendItem(items, headerIndex);
                                sprites[headerIndex] = Renderer.loadPageText(headerIndex, 0, sprites[headerIndex]);
                            }
                            int savedMenuState = currentPage;
                            if (savedMenuState != -1) {
                                items[2] = (short) savedMenuState;
                            }
                        }
                        int state = requested;
                        if (requested == -1) {
                            state = 7;
                        }
                        lastState = state;
                        // Other requests go through loading screen 1 and reach lastState after it.
                        // Requests 4 and 5 are entered at once, and the loading that follows them
                        // leads to 6.
                        if (state != 4 && state != 5) {
                            enterScreen(1);
                        } else {
                            lastState = 6;
                            enterScreen(state);
                        }
                        introStep = 0;
                        System.gc();
                        MatchController.entities = null;
                        // Derived from frame 0 of image 117. For example, a 40×30 frame gives
                        // arrowOffsetY = 15 and arrowOffsetX = 80.
                        arrowOffsetY = getHeight(117, 0) >> 1;
                        arrowOffsetX = getWidth(117, 0) << 1;
                        return;
                    case 1:
                        currentType = -1;
                        panelHeaderHeight = 0;
                        panelFrameHeight = 0;
                        lastPanelTop = 0;
                        lastPanelHeight = 0;
                        comboCount = 0;
                        MatchController.elapsed = 0;
                        long currentEventTimeMs = GameScreen.elapsedTime();
                        frameDelta = (int) (currentEventTimeMs - lastActionTime);
                        lastActionTime = currentEventTimeMs;
                        // A long frame is capped at 150 ms so that timers and animations do not
                        // jump.
                        if (frameDelta > 150) {
                            frameDelta = 150;
                        }
                        // Input dispatch: the loading screen ignores keys, a queued nextScreen is
                        // entered, an open overlay gets the keys, and otherwise the current
                        // screen's case handles them.
                        if (currentScreen == 1) {
                            clearKeys();
                        } else if (nextScreen != 0) {
                            enterScreen(nextScreen);
                            nextScreen = 0;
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
                                    if (!wasKeyPressed(1) && !GameLogic.hasItemSelected()) {
                                        // Key 1 or select turns sound on, and key 4096 with a left
                                        // soft key turns it off; both go on to loading.
                                        if (wasKeyPressed(4096) && GameLogic.leftSoftKey != 0) {
                                            Sound.enabled = false;
                                            nextScreen = 1;
                                        }
                                        break;
                                    }
                                    Sound.enabled = true;
                                    nextScreen = 1;
                                    break;
                                case 6:
                                    // frameTime accumulates milliseconds on screen 6. Key 1 only
                                    // advances to screen 7 after 3000 ms have passed.
                                    if (wasKeyPressed(1) && frameTime > 3000) {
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
                                            GameLogic.scrollWrapping(mainMenu);
                                            break;
                                        }
                                    }
                                    int command = mainMenu[5 + mainMenu[2]];
                                    switch (command) {
                                        case 7:
                                            prepareScrollText(8, 7, true);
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
                                            resetProgress();
                                            hasSave = GameLogic.profile.getCharacterStat(0, 6) != 0;
                                            hasMusic = GameLogic.profile.getCharacterStat(0, 8) != 0;
                                            isHardMode = isFlagSet(GameLogic.profile.getCharacterStat(0, 2));
                                            caretIndex = 0;
                                            enterScreen(10);
                                            layoutScreen(false);
                                            nameText = new Sprite(8);
                                            nameText.setLength(1);
                                            nameText.setCharAt(0, upperAlphabet[0]);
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
                                        nextScreen = 11;
                                    } else {
                                        // Keys 32 and 64 move between items. Keys 8 and 16 change
                                        // the value or, on item 170, randomize everything. Value
                                        // changes recolour the sheet.
                                        if (wasKeyPressed(32) && selectedItem > 0) {
                                            upArrow.setAnimation(201, 16);
                                            selectItem(selectedItem - 1, -1);
                                            break;
                                        } else if (wasKeyPressed(64) && selectedItem < itemIds.length - 1) {
                                            downArrow.setAnimation(199, 16);
                                            selectItem(selectedItem + 1, 1);
                                            break;
                                        } else if (itemIds[selectedItem] == 170) {
                                            if (wasKeyPressed(8)) {
                                                randomizeAppearance(true);
                                                pressLeftArrow();
                                            } else if (wasKeyPressed(16)) {
                                                randomizeAppearance(false);
                                                pressRightArrow();
                                            }
                                        } else if (wasKeyPressed(8) && currentValue > minValue) {
                                            setValueAndLayout(currentValue - 1, false);
                                            pressLeftArrow();
                                            layoutScreen(false);
                                            break;
                                        } else if (wasKeyPressed(16) && currentValue < maxValue) {
                                            setValueAndLayout(currentValue + 1, false);
                                            pressRightArrow();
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
                                            GameLogic.profile.cityIndex = listCursor;
                                            GameLogic.setSoftKeys(4, 2);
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
                                            int code = listCursor;
                                            // findSchedule gives -1 for a code not in the schedule,
                                            // so key 1 toggles the code held in listCursor.
                                            if (GameLogic.profile.findSchedule(0, code) == -1) {
                                                GameLogic.profile.setScheduleEntry(code);
                                            } else {
                                                GameLogic.profile.clearSchedule(code);
                                            }
                                            // Selection 2 is used when the schedule holds five
                                            // codes, otherwise 0.
                                            GameLogic.setSoftKeys(4, 5 != GameLogic.profile.countFreeSchedule() ? 0 : 2);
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
                                        if (nameText.length() != 0) {
                                            enterScreen(18);
                                        }
                                    } else if (wasKeyPressed(4)) {
                                        int previousIndex = caretIndex;
                                        // Deleting on an empty name leaves the name entry
                                        done = previousIndex == 0 && letterIndex == 0;
                                        if (!done) {
                                            if (caretIndex != 0) {
                                                caretIndex--;
                                            }
                                            // After moving back, letterIndex is resynced to the
                                            // letter at the new position.
                                            letterIndex = indexOfChar(caretIndex);
                                            if (caretIndex == 0 && previousIndex == 0) {
                                                letterIndex = 0;
                                                setCharAt(0, 0);
                                            }
                                            nameText.setLength(caretIndex + 1);
                                        }
                                    } else if (GameLogic.isConfirmPressed()) {
                                        done = true;
                                    } else if (wasKeyPressed(8)) {
                                        if (caretIndex != 0) {
                                            caretIndex--;
                                        }
                                        letterIndex = indexOfChar(caretIndex);
                                        nameText.setLength(caretIndex + 1);
                                    } else if (wasKeyPressed(17)) {
                                        if (caretIndex < 7) {
                                            caretIndex++;
                                            letterIndex = 0;
                                        }
                                        setCharAt(caretIndex, letterIndex);
                                    } else if (wasKeyPressed(32)) {
                                        // Keys 32 and 64 step the letter forward or back, wrapping
                                        // through the alphabet.
                                        letterIndex++;
                                        setCharAt(caretIndex, letterIndex);
                                    } else if (wasKeyPressed(64)) {
                                        letterIndex--;
                                        setCharAt(caretIndex, letterIndex);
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
                                        // 0, applies the district, saves settings and starts a new
                                        // game with state 0.
                                        playerNames[0] = nameText;
                                        gameSaved[0] = true;
                                        shownHints = 0;
                                        clearSessionGoals();
                                        GameLogic.profile.completeTask();
                                        saveProgress();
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
                        // A screen that set animating this frame skips the timer once, so new
                        // content starts from 0.
                        if (animating) {
                            animating = false;
                        } else {
                            animTimer += delta;
                        }
                        if (currentScreen == 1) {
                            // Loading builds the main menu, loads images for slot 4 one step per
                            // frame, and then enters lastState.
                            switch (introStep) {
                                case 0:
                                    mainMenu = new short[15];
                                    buildMainMenu(-1);
                                    introStep++;
                                    GameLogic.resetCursor();
                                    break;
                                case 1:
                                    if (GameLogic.loadImagesStep(4)) {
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
                                    frameTime += delta;
                                    break;
                                case 10:
                                    advanceKeyPanel(delta, false);
                                    upArrow.advance(delta);
                                    if (!upArrow.isAnimating()) {
                                        upArrow.setAnimation(202, 20);
                                    }
                                    downArrow.advance(delta);
                                    if (!downArrow.isAnimating()) {
                                        downArrow.setAnimation(200, 20);
                                    }
                                    updateArrows(delta);
                                    listScroll = easeTowards(listScroll, listScrollTarget, delta, 8);
                                    valueScroll = easeTowards(valueScroll, valueScrollTarget, delta, 8);
                                    // Within half a pixel (32768 in 16.16), each scroll snaps to
                                    // its target.
                                    if (Math.abs(listScroll - listScrollTarget) < 32768) {
                                        listScroll = listScrollTarget;
                                    }
                                    if (Math.abs(valueScroll - valueScrollTarget) < 32768) {
                                        valueScroll = valueScrollTarget;
                                        break;
                                    }
                                    break;
                                case 11:
                                    advanceKeyPanel(delta, true);
                                    break;
                                case 12:
                                    advanceKeyPanel(delta, true);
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
                                updateScreen();
                                GameLogic.redrawBackground();
                            }
                        } else {
                            switch (currentScreen) {
                                case 1:
                                    drawLoadingTip();
                                    break;
                                case 4:
                                    drawTransition(48);
                                    drawSubScreens();
                                    break;
                                case 5:
                                    drawTransition(48);
                                    drawScreenPanel(1);
                                    GameLogic.redrawBackground();
                                    break;
                                case 6:
                                    // For the first 3000 ms only tile 55 shows. After that, tile
                                    // 56 shows with two labels, and the text is visible for 375 ms
                                    // out of every 750.
                                    if (frameTime < 3000) {
                                        drawTransition(31);
                                        drawTile(55, 0, 88, 104);
                                        break;
                                    } else {
                                        drawTransition(48);
                                        drawTransition(48);
                                        drawTile(56, 0, 88, 104);
                                        getMarker(offsetBuffer, 56, 0, 0);
                                        drawBuffer(getBuffer(594), 2, offsetBuffer[0] + 88 + 0, offsetBuffer[1] + 104 + 0, 3);
                                        getMarker(offsetBuffer, 56, 1, 1);
                                        drawBuffer(getBuffer(667), 3, offsetBuffer[0] + 88 + 0, offsetBuffer[1] + 104 + 0, 36);
                                        if (animFrame == 0 && frameTime % 750 < 375) {
                                            getMarker(offsetBuffer, 56, 0, 1);
                                            Renderer.setFont(fontCache[0]);
                                            drawWrapped(activeSubScreen, cellStates, 1, cellStates[0], offsetBuffer[0] + 88 + 0, offsetBuffer[1] + 104 + 0, 17);
                                            break;
                                        }
                                    }
                                    break;
                                case 7:
                                    drawTransition(48);
                                    drawList();
                                    break;
                                case 8:
                                    currentType = 3;
                                    Sprite doneText = nextTextBuffer();
                                    appendBuffer(284);
                                    appendInt(countDoneGoals());
                                    appendBuffer(280);
                                    appendInt(GameLogic.profile.getEventCount());
                                    storeResult(-9, doneText);
                                    // Slots 1 and 2 refer to the results stored under -9 and -8
                                    // just above, for the following drawScreenPanel.
                                    textAliases[1] = -9;
                                    Sprite foundText = nextTextBuffer();
                                    appendBuffer(285);
                                    appendInt(countFoundGoals());
                                    appendBuffer(280);
                                    appendInt(GameLogic.profile.getEventCount());
                                    storeResult(-8, foundText);
                                    textAliases[2] = -8;
                                    drawScreenPanel(3);
                                    GameLogic.redrawBackground();
                                    break;
                                case 10:
                                    drawItemMenu();
                                    break;
                                case 11:
                                    currentType = 0;
                                    drawScreenPanel(20);
                                    moveCursorTo(176, 193, true);
                                    GameLogic.redrawBackground();
                                    break;
                                case 12:
                                    currentType = 1;
                                    drawScreenPanel(21);
                                    moveCursorTo(176, 193, true);
                                    GameLogic.redrawBackground();
                                    break;
                                case 13:
                                    currentType = 2;
                                    drawNameEntry();
                                    break;
                                case 17:
                                    drawItemMenu();
                                    drawScreenPanel(1);
                                    GameLogic.redrawBackground();
                                    break;
                                case 18:
                                    drawNameEntry();
                                    drawScreenPanel(1);
                                    GameLogic.redrawBackground();
                                    break;
                                case 19:
                                    drawTransition(48);
                                    drawList();
                                    drawScreenPanel(1);
                                    GameLogic.redrawBackground();
                                    break;
                            }
                        }
                        updateDisplay();
                        return;
                    case 2:
                        // Leaving the front end saves the settings and frees its images.
                        saveSettings();
                        GameLogic.unloadImages(4, -1);
                        unloadFrame(21, -1);
                        unloadFrame(14, -1);
                        unloadFrame(34, -1);
                        GameLogic.tickSystem();
                        return;
                    default:
                        return;
                }
            case 2:
                switch (phase) {
                    case 0:
                        // The panel is shown if it is ready. Otherwise, and again once it closes,
                        // the front end is requested with argument 7.
                        Renderer.setMode(2);
                        if (moreGamesPanel.isReady()) {
                            moreGamesPanel.showMessage("MAIN_MENU");
                            return;
                        } else {
                            requestState(1, 7);
                            return;
                        }
                    case 1:
                        moreGamesPanel.refresh();
                        if (moreGamesPanel.isShown()) {
                            moreGamesPanel.addComponent(renderer);
                        }
                        if (!moreGamesPanel.isShown()) {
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

    public static void updateDisplay() {
        Sound.update();
        showFrame();
        GameLogic.tickSystem();
    }

    /**
     * Shows the finished frame (the GameScreen back buffer) and takes the key snapshot that the
     * next frame reads.
     */
    public static void showFrame() {
        ((GameScreen) canvas).flushGraphics();
        updateKeyState();
    }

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
    public static void reclaimMemory() {
        long freeMemory = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int attempt = 0; attempt < 10; attempt++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeMemory) {
                return;
            }
        }
    }

    public static long currentTime() {
        return GameScreen.elapsedTime();
    }

    public static void vibrate(int millis) {
        // No vibration while vibrationOn (the vibration option) is off.
        if (!vibrationOn) {
            return;
        }
        Sound.player.vibrate(millis);
    }

    /**
     * Builds the CRC-16 table and reads the resource index from head.bfc, whose entries are 10
     * bytes each. Read errors are ignored, and a missing file leaves headCount 0, so every lookup
     * falls back to plain files.
     */
    public static void loadHeader() {
        openPack = -1;
        packPosition = 0;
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
            crc16Table[index] = crc;
        }
        try {
            String path = "/head.bfc";
            headerStream = new DataInputStream(path.getClass().getResourceAsStream(path));
            headCount = headerStream.readUnsignedShort();
            headNames = new short[headCount];
            headTypes = new byte[headCount];
            headOffsets = new int[headCount];
            headPacks = new byte[headCount];
            headSizes = new int[headCount];
            // Each entry: name hash, type, 24-bit offset, flags, 24-bit size
            for (int entry = 0; entry < headCount; entry++) {
                headNames[entry] = (short) headerStream.readUnsignedShort();
                headTypes[entry] = headerStream.readByte();
                headOffsets[entry] = (headerStream.readUnsignedByte() << 16) | (headerStream.readUnsignedByte() << 8) | headerStream.readUnsignedByte();
                // This byte picks the pack file; selectResource opens /<number>.bfc for it.
                headPacks[entry] = (byte) headerStream.readUnsignedByte();
                headSizes[entry] = recordSize = (headerStream.readUnsignedByte() << 16) | (headerStream.readUnsignedByte() << 8) | headerStream.readUnsignedByte();
            }
        } catch (Exception e) {
        }
    }

    /**
     * CRC-16 with polynomial 0x1021 and start value 0xFFFF, computed over each character as two
     * bytes, high byte first; the result is compared with the name hashes in the header.
     */
    private static short crc16(String str) {
        int crc = 65535;
        for (int index = 0; index < str.length(); index++) {
            char ch = str.charAt(index);
            byte high = (byte) (ch >> 8);
            int partial = (crc16Table[(high ^ crc >> 8) & 0xff] ^ crc << 8) & 0xffff;
            crc = (crc16Table[((byte) ch ^ partial >> 8) & 0xff] ^ partial << 8) & 0xffff;
        }
        return (short) crc;
    }

    /** Reads up to 2048 bytes of an opened resource, shortened if the stream ends first. */
    private static byte[] readFileBytes(String name) {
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

    /**
     * Tries the packed record first, then a plain file of up to 2048 bytes.
     */
    public static byte[] loadResource(String name) {
        byte[] data;
        if ((data = readRecord(crc16(name))) == null) {
            return readFileBytes(name);
        }
        return data;
    }

    /**
     * Reads the whole record selectResource found: recordSize bytes from the stream position it
     * left.
     */
    private static byte[] readRecord(short nameHash) {
        if (!selectResource(nameHash)) {
            return null;
        }
        byte[] data = new byte[recordSize];
        readBytes(data, 0, recordSize);
        return data;
    }

    public static byte[] loadPacked(String name) {
        return readRecord(crc16(name));
    }

	private static int inputTimer;

	/**
	 * A packed record wins. Otherwise /fileName is opened as a plain stream, which replaces the
	 * shared one and marks no pack as open.
	 */
	private static boolean openResource(String fileName) {
		if (selectResource(crc16(fileName))) {
			return true;
		} else {
			try {
				InputStream resourceAsStream;
				if ((resourceAsStream =
					fileName.getClass()
					.getResourceAsStream(new StringBuffer().append("/").append(fileName).toString())) == null) {
					return false;
				}

				if (headerStream != null) {
					headerStream.close();
				}
				openPack = -1;
				headerStream = new DataInputStream(resourceAsStream);
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
	}

	// Positions the stream at the packed record with the given name hash, reusing the open pack file when possible
	private static boolean selectResource(short nameHash) {
		// Linear search of the header by name hash.
		int index = 0;
		int found;
		while (true) {
			if (index >= headCount) {
				found = -1;
				break;
			}
			if (headNames[index] == nameHash) {
				found = index;
				break;
			}
			++index;
		}
		if (found != -1) {
			recordSize = headSizes[found];
			// Streams only move forward, so the open pack is reused only when the record lies at
			// or after packPosition. skip may skip less than asked, hence the loop.
			if (openPack == headPacks[found] && packPosition <= headOffsets[found]) {
				int skip = headOffsets[found] - packPosition;
				packPosition += skip;
				try {
					for (; skip > 0; skip -= headerStream.skip(skip)) {
						;
					}
				} catch (Exception ex) {
				}

				return true;
			} else {
				try {
					if (headerStream != null) {
						try {
							headerStream.close();
							openPack = -1;
						} catch (Exception ex) {
						}

						headerStream = null;
					}

					// Otherwise the record's pack /<number>.bfc is opened and skipped forward to
					// the record's offset.
					headerStream = new DataInputStream(canvas.getClass().getResourceAsStream(new StringBuffer()
									.append("/").append(headPacks[found]).append(".bfc").toString()));
					for (int skip = headOffsets[found]; skip > 0; skip -= headerStream.skip(skip)) {
						;
					}
					openPack = headPacks[found];
					packPosition = headOffsets[found];
					return true;
				} catch (Exception ex) {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	private static byte[] readBytes(byte[] buffer, int offset, int length) {
		// packPosition advances before the read, whether or not the read succeeds.
		packPosition += length;

		try {
			while (length > 0) {
				int read = headerStream.read(buffer, offset, length);
				if (read < 0) {
					return null;
				}
				length -= read;
				offset += read;
			}

			return buffer;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * On failure the read helpers return -1 instead of throwing, so the incremental loaders keep
	 * going.
	 */
	public static short readShort() {
		packPosition += 2;

		try {
			return headerStream.readShort();
		} catch (Exception ex) {
			return (short) -1;
		}
	}

	public static int readUnsignedByte() {
		++packPosition;

		try {
			return headerStream.readUnsignedByte();
		} catch (Exception ex) {
			return -1;
		}
	}

	public static byte readByte() {
		++packPosition;

		try {
			return headerStream.readByte();
		} catch (Exception ex) {
			return (byte) -1;
		}
	}

	public static int readInt() {
		packPosition += 4;

		try {
			return headerStream.readInt();
		} catch (Exception ex) {
			return -1;
		}
	}

	private static void updateKeyState() {
		long sleepMillis = 5L;
		try {
			Thread.sleep(sleepMillis);
		} catch (Exception ex) {
		}

		// Called once per frame from showFrame; the order of these four steps is what lets a tap
		// shorter than a frame still register.
		keysPrevDown = keysDown;
		keysDown = keysHeld;
		keysHeld &= ~keysReleased;
		keysReleased = 0;
	}

	/**
	 * Finds the keyGroups row holding key and returns that row's bit. An unlisted key gives bit
	 * 20, beyond the 13 rows.
	 */
	private static int keyToBit(int key) {
		for (int groupIndex = 0; groupIndex < keyGroups.length; ++groupIndex) {
			for (int keyIndex = 0; keyIndex < keyGroups[groupIndex].length; ++keyIndex) {
				if (key == keyGroups[groupIndex][keyIndex]) {
					return 1 << groupIndex;
				}
			}
		}

		return 1048576;
	}

	/**
	 * While state 2 is active and unlocked, keys also go to moreGamesPanel, and panelReady is
	 * refreshed when the panel accepts the key.
	 */
	public static void keyPressed(int key) {
		if (moreGamesPanel != null && currentState == 2 && !locked && moreGamesPanel.getValue(key) == 1) {
			panelReady = moreGamesPanel.isReady();
		}

		keysHeld |= keyToBit(key);
	}

	public static void keyReleased(int key) {
		keysReleased |= keyToBit(key);
	}

	/**
	 * True if any of the bits in key is down in this frame's snapshot.
	 */
	private static boolean isKeyDown(int key) {
		if ((keysDown & key) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True if any bit of key is down now and none of them was down in the previous snapshot.
	 */
	public static boolean wasKeyPressed(int key) {
		if ((keysDown & key) > 0 && (keysPrevDown & key) == 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean wasKeyReleased(int key) {
		if ((keysPrevDown & key) > 0 && (keysDown & key) == 0) {
			return true;
		} else {
			return false;
		}
	}

	private static void clearKeys() {
		keysDown = 0;
		keysPrevDown = 0;
		keysHeld = 0;
		keysReleased = 0;
	}

	/**
	 * null restores the default painter; an image gets a painter of its own for off-screen
	 * drawing.
	 */
	public static void setImage(ImageHolder screen) {
		if (screen == null) {
			renderer = defaultRenderer;
		} else {
			renderer = screen.createPainter();
			screen.dispose();
			screen.flush();
		}
	}

	public static void setColor(int color) {
		renderer.setColor(color);
	}

	public static void fillRegion(int x, int y, int width, int height) {
		renderer.fillRect(x, y, width, height);
	}

	public static void drawRect(int x, int y, int width, int height) {
		renderer.drawRect(x, y, width, height);
	}

	public static void drawImage(ImageHolder image, int x, int y) {
		renderer.drawImage(image, x, y, 0);
	}

	public static void setClip(int x, int y, int width, int height) {
		renderer.setClipRect(x, y, width, height);
	}

	public static int getClipX() {
		return renderer.getClipX();
	}

	public static int getClipY() {
		return renderer.getClipY();
	}

	public static int getClipWidth() {
		return renderer.getClipWidth();
	}

	public static int getClipHeight() {
		return renderer.getClipHeight();
	}

	private static void drawRegion(ImageHolder image, int srcX, int srcY, int srcWidth, int srcHeight,
		int transform, int x, int y) {
		// Regions are placed by their top-left corner, with the transform applied.
		renderer.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Reads packed records only. After decoding, the garbage collector runs and the thread sleeps
	 * for 10 ms.
	 */
	private static ImageHolder loadImage(String fileName, String ignoredName) {
		short id = crc16(fileName);
		crc16(ignoredName);
		byte[] data;
		if ((data = readRecord(id)) == null) {
			return null;
		} else {
			ImageHolder image = Renderer.createImage(data, 0, data.length);
			System.gc();
			long sleepMillis = 10L;

			try {
				Thread.sleep(sleepMillis);
			} catch (Exception ex) {
			}

			return image;
		}
	}

	private static short[] wrapText(Sprite sprite, short[] values, int width) {
		return Renderer.wrapText(sprite, values, width, (short) 124);
	}

	private static void drawWrapped(Sprite sprite, short[] values, int first, int count, int x, int y, int anchor) {
		Renderer.drawWrapped(sprite, values, first, count, x, y, anchor);
	}
}
