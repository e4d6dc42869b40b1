/*
 * Holds the map data read from three asset streams and the live state of the playfield built from
 * it. The constructor reads the tile, level-rule and palette tables through AnimationUtil's
 * sequential readers, then sizes the path-search buffers for a 32 by 32 window. buildLot,
 * buildDistrict and buildTownMap each clear and refill the shared 64 by 64 occupancy grid, set up
 * layer tiles and spawn entities through MatchController; canStep, isPassable and findPath later
 * read that grid. updateViewport draws the layers and entities each frame from scrollX and
 * scrollY. resetSlots must run before buildLot builds level 0 or readSlots and writeSlots touch
 * the slot table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Map data tables loaded from the asset sheets, plus the runtime map state:
 * viewport, occupancy grid, layer building and the grid path search.
 */
public final class Geometry {

    // ---- tile table (static data) ----
    public int    scrollX;
    /**
     * scrollX and scrollY are the camera center in 16.16 fixed point; viewportLeft, viewportTop
     * and updateViewport shift them right by 16 to get pixels, so scrollX = 0x500000 centers the
     * view on pixel 80.
     */
    public int    scrollY;
    public byte[]  tileTypes;
    public short[] baseAnims;
    /**
     * Read per tile id, but updateViewport also indexes it by entity type id: bit 0x80 keeps an
     * entity on screen wherever it is, and indexOfFlagged counts tiles with bit 0x20.
     */
    public int[]   tileFlags;
    public short[] titleIds;
    private short[] tileWidth;   // parsed, not read elsewhere
    private short[] tileHeight;  // parsed, not read elsewhere
    /**
     * Footprint sizes that slotDx and slotDy use to mirror slot offsets; a stored 0 is treated as
     * 1 there.
     */
    public byte[]  footprintWidths;
    public byte[]  footprintHeights;
    public short[] tileSprite;
    private short[][] tileLinks;     // per-tile link list
    private byte[]  slotOffsetX;   // per-tile slot offsets, 5 bytes per tile (count + 4 entries)
    private byte[]  slotOffsetY;
    private short[] linkTargets;   // flat link target entries
    private short[] linkStarts;    // tile i owns entries [linkStarts[i], linkStarts[i + 1])
    private short[] slotIds;         // 4 sprite ids per group
    private short[][] frameTable;      // frame value lists
    /**
     * Rows of tile ids, read by fixed row number in buildLot, buildDistrict and buildTownMap. A
     * tile's position within one row often selects its counterpart in another row, as when an
     * index found in row 12 picks the tile from row 16 or row 19.
     */
    private byte[][] pixelRows;       // tile id rows used while building the layers
    public short[] spriteX;
    public short[] spriteY;
    public int[]   spriteAnim;
    private short[] spriteSheet;
    public short[] spriteFrame;
    public byte[]  spriteFlagsA;
    /**
     * groupIndexOf finds a group by comparing spriteX at this index, not by the index itself.
     */
    public byte[]  groupIds;      // sprite index per group
    private byte[]  groupKinds;    // kind value per group
    public short[][] groupMembers;   // member ids per group

    // ---- level rule table ----
    public short[] paletteRefs;         // per level reference id
    private byte[][] levelBandX;
    private byte[][] levelBandY;
    private byte[][] levelBandWidth;
    private byte[][] levelBandHeight;
    private byte[][] levelBandFill;
    private byte[][] levelBandEdge;
    private byte[][] levelStripX;
    private byte[][] levelStripY;
    private byte[][] levelStripLength;
    private byte[][] levelSlotX;
    private byte[][] levelSlotY;
    private short[][] levelSlotKind;
    private byte[][] levelSlotParam;

    // ---- current level state (runtime) ----
    public int currentLayer;
    /**
     * The four slot arrays stay null until resetSlots first runs, and allocSlot, freeSlot,
     * readSlots and writeSlots all rely on them being allocated.
     */
    private byte[] slotX;   // 200 current slot x bytes
    private byte[] slotY;  // 200 current slot y bytes
    private short[] slotKinds;   // 200 current slot kind shorts (-1 = free)
    private byte[] slotParams;  // 200 current slot param bytes

    // ---- viewport / drawing ----
    public int viewX;
    private int viewY;
    public int viewWidth;
    public int viewHeight;

    /** Character the profile picks to visit on level 0 (pickRandomActiveCharacter), else -1. */
    public int visitorIndex = -1;

    // ---- collision grid ----
    private byte[] occupancyMap; // 64 x 64 occupancy bytes, indexed (x+32) + (y+32)*64

    // ---- layer images (owned here) ----
    public Layer mainLayer;
    private Layer overlayLayer;

    // ---- palette tables ----
    private int[][] intTables;    // color tables
    /**
     * applyPalette reads rows 0 to 7 here to turn one byte of a character's row into an intTables
     * index.
     */
    public byte[][] byteTables;   // table index lists
    private int   startCol;
    private int    startRow;
    private int   endCol;
    private int    endRow;
    /**
     * Holds up to ten x, y pairs back to back, so marker m sits at entries 2m and 2m + 1.
     */
    private int[] markers;      // marker points the path search avoids
    private int   markerCount;

    // ---- path search ----
    private int originCol;
    private int originRow;
    /**
     * Each window cell enters at most once, because pushOpen rejects duplicates and closed cells
     * are never pushed again, so 1024 entries cover the 32 by 32 window.
     */
    private short[] openList;    // open set entries packed as (x | y << 8)
    private int openCount;
    /**
     * Bit row of closedBits[col] marks window cell col, row as closed; only the low 32 bits are
     * used.
     */
    private long[] closedBits;       // closed-set bitmask per column
    /**
     * Each entry packs the parent's window column in the low byte and its row in the next byte,
     * the same packing pushOpen uses.
     */
    private short[][] parentGrid;     // predecessor cell of each search cell
    private int[][] totalCost;       // g + h for each search cell
    private int[][] gCost;           // path length so far for each search cell
    private int[][] hCost;           // heuristic estimate for each search cell
    private short[] pathBuffer;   // assembled reverse path while unwinding it
    /**
     * Bit 1 adds the marker penalty, bits 2 and 4 enable occupancy-based step costs, and bit 8
     * adds the turn cost.
     */
    private int    pathFlags;  // active search options

    private static final int[] SHIFT_BITS = { 256, 512, 1024, 2048 };

    /**
     * Reads the tables in the order tiles, rules, palette tables; the search arrays are sized for
     * the 32 by 32 window findPath uses, and markers holds ten pairs.
     */
    public Geometry() {
        loadTiles();
        loadRules();
        loadTables();

        openList = new short[1024];
        openCount = 0;
        closedBits = new long[32];
        parentGrid = new short[32][32];
        gCost = new int[32][32];
        totalCost = new int[32][32];
        hCost = new int[32][32];
        pathBuffer = new short[256];
        markerCount = 0;
        markers = new int[20];
    }

    // ---- tile tables ----
    private void loadTiles() {
        // Values come back in stream order, so each read below must keep its position in the asset
        // data; moving or dropping one read shifts every later field.
        AnimationUtil.isImageAvailable(47);
        short count = AnimationUtil.readShort();
        tileTypes = new byte[count];
        baseAnims  = new short[count];
        tileFlags = new int[count];
        titleIds   = new short[count];
        tileWidth = new short[count];
        tileHeight= new short[count];
        footprintWidths = new byte[count];
        footprintHeights = new byte[count];
        tileSprite= new short[count];
        tileLinks = new short[count][];
        // Room for five link targets per tile on average; linkStarts indexes into this flat array.
        linkTargets = new short[count * 5];
        linkStarts = new short[count + 1];
        slotOffsetX = new byte[count * 5];
        slotOffsetY = new byte[count * 5];
        for (int i = 0; i < count; i++) {
            tileTypes[i] = AnimationUtil.readByte();
            // The short read is an index into AnimationUtil.shortLookup and the stored value is
            // the looked-up entry; every shortLookup read below works the same way.
            baseAnims[i]  = AnimationUtil.shortLookup[AnimationUtil.readShort()];
            tileFlags[i] = AnimationUtil.readInt();
            titleIds[i]   = AnimationUtil.shortLookup[AnimationUtil.readShort()];
            // A -1 from the lookup is stored as 0, so titleIds never holds -1.
            if (titleIds[i] == -1) titleIds[i] = 0;
            tileWidth[i] = AnimationUtil.readShort();
            tileHeight[i]= AnimationUtil.readShort();
            footprintWidths[i] = AnimationUtil.readByte();
            footprintHeights[i] = AnimationUtil.readByte();
            tileSprite[i]= AnimationUtil.shortLookup[AnimationUtil.readShort()];
            // Counts read with readByte are signed bytes, so each list sized this way holds at
            // most 127 entries in this format.
            byte linkCount = AnimationUtil.readByte();
            tileLinks[i] = new short[linkCount];
            for (int j = 0; j < linkCount; j++) {
                tileLinks[i][j] = AnimationUtil.readShort();
            }
            byte offsetCount = AnimationUtil.readByte();
            // Byte 0 of each five-byte block holds the offset count, and entries 1..4 follow. A
            // count above 4 writes into the next tile's block.
            int base = i * 5;
            slotOffsetX[base] = offsetCount;
            slotOffsetY[base] = offsetCount;
            for (int k = 1; k <= offsetCount; k++) {
                slotOffsetX[base + k] = AnimationUtil.readByte();
                slotOffsetY[base + k] = AnimationUtil.readByte();
            }
            byte targetCount = AnimationUtil.readByte();
            short start = linkStarts[i];
            // linkStarts is a running sum: with 2 targets for tile 0 and 3 for tile 1 it becomes
            // 0, 2, 5, so tile 1 owns entries 2 to 4.
            linkStarts[i + 1] = (short) (start + targetCount);
            for (int k = 0; k < targetCount; k++) {
                linkTargets[start + k] = AnimationUtil
                        .shortLookup[AnimationUtil.readShort()];
            }
        }
        tileLinks = AnimationUtil.compact(tileLinks);

        // slot id table - 4 entries per group
        int slotCount = AnimationUtil.readShort() << 2;
        slotIds = new short[slotCount];
        for (int j = 0; j < slotCount; j++) {
            slotIds[j] = AnimationUtil.shortLookup[AnimationUtil.readShort()];
        }

        // frame value lists
        byte frameCount = AnimationUtil.readByte();
        frameTable = new short[frameCount][];
        for (int j = 0; j < frameCount; j++) {
            // The byte counts pairs, so a count of 3 reads 6 shorts, the pair layout frameValue
            // expects.
            int len = AnimationUtil.readByte() << 1;
            frameTable[j] = new short[len];
            for (int k = 0; k < len; k++) {
                frameTable[j][k] = AnimationUtil.readShort();
            }
        }
        frameTable = AnimationUtil.compact(frameTable);

        // tile id rows (two header bytes skipped)
        AnimationUtil.readByte();
        AnimationUtil.readByte();
        byte rowCount = AnimationUtil.readByte();
        pixelRows = new byte[rowCount][];
        for (int j = 0; j < rowCount; j++) {
            byte len = AnimationUtil.readByte();
            pixelRows[j] = new byte[len];
            for (int k = 0; k < len; k++) {
                pixelRows[j][k] = AnimationUtil.readByte();
            }
        }
        pixelRows = AnimationUtil.compact(pixelRows);

        // sprites & groups
        byte spriteCount = AnimationUtil.readByte();
        spriteX = new short[spriteCount];
        spriteY = new short[spriteCount];
        spriteAnim = new int[spriteCount];
        spriteSheet = new short[spriteCount];
        spriteFrame = new short[spriteCount];
        spriteFlagsA = new byte[spriteCount];
        for (int j = 0; j < spriteCount; j++) {
            spriteX[j] = AnimationUtil.shortLookup[AnimationUtil.readShort()];
            spriteY[j] = AnimationUtil.shortLookup[AnimationUtil.readShort()];
            spriteAnim[j] = AnimationUtil.readInt();
            spriteSheet[j] = AnimationUtil.readShort();
            spriteFrame[j] = AnimationUtil.readShort();
            spriteFlagsA[j] = AnimationUtil.readByte();
        }
        byte groupCount = AnimationUtil.readByte();
        groupIds = new byte[groupCount];
        groupKinds = new byte[groupCount];
        groupMembers = new short[groupCount][];
        for (int j = 0; j < groupCount; j++) {
            groupIds[j] = AnimationUtil.readByte();
            groupKinds[j] = AnimationUtil.readByte();
            byte memberCount = AnimationUtil.readByte();
            groupMembers[j] = new short[memberCount];
            for (int k = 0; k < memberCount; k++) {
                // Members are single bytes in the stream, widened into the short array here.
                groupMembers[j][k] = AnimationUtil.readByte();
            }
        }
        groupMembers = AnimationUtil.compact(groupMembers);
    }

    // ---- level rule table ----
    private void loadRules() {
        // Reads one record per level after isImageAvailable(45); buildLot and resetSlots index
        // these arrays by level number.
        AnimationUtil.isImageAvailable(45);
        byte setCount = AnimationUtil.readByte();
        paletteRefs = new short[setCount];
        levelBandX = new byte[setCount][];
        levelBandY = new byte[setCount][];
        levelBandWidth = new byte[setCount][];
        levelBandHeight = new byte[setCount][];
        levelBandFill = new byte[setCount][];
        levelBandEdge = new byte[setCount][];
        levelStripX = new byte[setCount][];
        levelStripY = new byte[setCount][];
        levelStripLength = new byte[setCount][];
        levelSlotX = new byte[setCount][];
        levelSlotY = new byte[setCount][];
        levelSlotKind = new short[setCount][];
        levelSlotParam = new byte[setCount][];

        for (int i = 0; i < setCount; i++) {
            // Each level record has a band list (x, y, width, height, interior style, edge style),
            // a strip list (x, y, signed length) and a slot list (x, y, kind, param).
            paletteRefs[i] = AnimationUtil.paletteLookup[AnimationUtil.readShort()];
            byte bandCount = AnimationUtil.readByte();
            levelBandX[i] = new byte[bandCount];
            levelBandY[i] = new byte[bandCount];
            levelBandWidth[i] = new byte[bandCount];
            levelBandHeight[i] = new byte[bandCount];
            levelBandFill[i] = new byte[bandCount];
            levelBandEdge[i] = new byte[bandCount];
            for (int j = 0; j < bandCount; j++) {
                levelBandX[i][j] = AnimationUtil.readByte();
                levelBandY[i][j] = AnimationUtil.readByte();
                levelBandWidth[i][j] = AnimationUtil.readByte();
                levelBandHeight[i][j] = AnimationUtil.readByte();
                levelBandFill[i][j] = (byte) AnimationUtil.paletteLookup[AnimationUtil.readShort()];
                levelBandEdge[i][j] = (byte) AnimationUtil.paletteLookup[AnimationUtil.readShort()];
            }
            byte stripCount = AnimationUtil.readByte();
            levelStripX[i] = new byte[stripCount];
            levelStripY[i] = new byte[stripCount];
            levelStripLength[i] = new byte[stripCount];
            for (int j = 0; j < stripCount; j++) {
                levelStripX[i][j] = AnimationUtil.readByte();
                levelStripY[i][j] = AnimationUtil.readByte();
                levelStripLength[i][j] = AnimationUtil.readByte();
            }
            // The slot count is read as a short, while band and strip counts are single bytes.
            short slotCount = AnimationUtil.readShort();
            levelSlotX[i] = new byte[slotCount];
            levelSlotY[i] = new byte[slotCount];
            levelSlotKind[i] = new short[slotCount];
            levelSlotParam[i] = new byte[slotCount];
            for (int j = 0; j < slotCount; j++) {
                levelSlotX[i][j] = AnimationUtil.readByte();
                levelSlotY[i][j] = AnimationUtil.readByte();
                levelSlotKind[i][j] = AnimationUtil.paletteLookup[AnimationUtil.readShort()];
                levelSlotParam[i][j] = (byte) AnimationUtil.paletteLookup[AnimationUtil.readShort()];
            }
        }
        levelBandX = AnimationUtil.compact(levelBandX);
        levelBandY = AnimationUtil.compact(levelBandY);
        levelBandWidth = AnimationUtil.compact(levelBandWidth);
        levelBandHeight = AnimationUtil.compact(levelBandHeight);
        levelBandFill = AnimationUtil.compact(levelBandFill);
        levelBandEdge = AnimationUtil.compact(levelBandEdge);
        levelStripX = AnimationUtil.compact(levelStripX);
        levelStripY = AnimationUtil.compact(levelStripY);
        levelStripLength = AnimationUtil.compact(levelStripLength);
        levelSlotX = AnimationUtil.compact(levelSlotX);
        levelSlotY = AnimationUtil.compact(levelSlotY);
        levelSlotKind = AnimationUtil.compact(levelSlotKind);
        levelSlotParam = AnimationUtil.compact(levelSlotParam);
    }

    // ---- allocate a free slot (the first argument is not used) ----

    public final int allocSlot(int type, int x, int y, int param) {
        // Takes the first slot whose kind is -1, marks it kind 7 and stores x and y as cells by
        // shifting out the 18 fraction bits; x = 0x140000 stores cell 5. Returns -1 with nothing
        // written when all 200 slots are taken.
        int slot = AnimationUtil.indexOfShort(-1, slotKinds);
        if (slot != -1) {
            slotKinds[slot] = 0x07;
            slotX[slot] = (byte) (x >> 18);
            slotY[slot] = (byte) (y >> 18);
            slotParams[slot] = (byte) param;
        }
        return slot;
    }

    // ---- free a slot ----

    public final void freeSlot(int slot) {
        // Kind -1 is what allocSlot and buildLot's spawn loop test for a free slot; the profile is
        // also told to drop event data for the slot. There is no range check, so slot must lie in
        // 0 to 199.
        slotKinds[slot] = -1;
        slotX[slot] = 0;
        slotY[slot] = 0;
        slotParams[slot] = -1;
        GameLogic.profile.forgetEvent(0, slot);
    }

    /** Reset the live slot table to the slots of level 0. */

    public final void resetSlots() {
        // The arrays are created once with 200 entries and reused on later calls.
        if (slotX == null) {
            slotX = new byte[200];
            slotY = new byte[200];
            slotKinds = new short[200];
            slotParams = new byte[200];
        }
        // Slots past level 0's list keep kind -1 and so count as free; their x, y and param bytes
        // keep older values.
        AnimationUtil.fill(slotKinds, -1);

        byte[] xs = levelSlotX[0];
        byte[] ys = levelSlotY[0];
        short[] kinds = levelSlotKind[0];
        byte[] params = levelSlotParam[0];
        // Level 0's lists must fit in the 200 entries, or System.arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(xs, 0, slotX, 0, xs.length);
        System.arraycopy(ys, 0, slotY, 0, ys.length);
        System.arraycopy(kinds, 0, slotKinds, 0, kinds.length);
        System.arraycopy(params, 0, slotParams, 0, params.length);
    }

    /** Restore saved slot state. */

    public final void readSlots(DataInputStream in) throws IOException {
        // Each slot is a short kind and three bytes, five bytes per slot and 1000 for the table;
        // the order must match writeSlots exactly.
        for (int i = 0; i < slotKinds.length; i++) {
            slotKinds[i] = in.readShort();
            slotX[i] = in.readByte();
            slotY[i] = in.readByte();
            slotParams[i] = in.readByte();
        }
    }

    /** Save slot state. */

    public final void writeSlots(DataOutputStream out) throws IOException {
        // Writes the layout readSlots expects: kind as a short, then x, y and param as single
        // bytes.
        for (int i = 0; i < slotKinds.length; i++) {
            out.writeShort(slotKinds[i]);
            out.writeByte(slotX[i]);
            out.writeByte(slotY[i]);
            out.writeByte(slotParams[i]);
        }
    }

    /** Set the viewport size; its origin is always reset to 0, 0. */

    public final void setViewport(int x, int y, int width, int height) {
        viewX = 0;
        viewY = 0;
        viewWidth = width;
        viewHeight = height;
    }

    // ---- clear the occupancy grid ----

    private void clearOccupancy() {
        // Creates the 4096-byte grid on first use and zeroes it, so each build starts from open
        // cells with no bits set.
        if (occupancyMap == null) {
            occupancyMap = new byte[64 * 64];
        }
        AnimationUtil.fill(occupancyMap, 0);
    }

    // ============================================================================
    // build the playfield for a level: layer tiles, occupancy and spawned objects.
    // ============================================================================

    public final void buildLot(int level) {
        // Stored before spawning, since the slot spawn and the player choice below branch on
        // currentLayer == 0.
        currentLayer = level;
        clearOccupancy();
        // The layers survive between builds and are created only when null, that is, on the first
        // build or after releaseLayers.
        if (mainLayer == null) {
            ImageHolder mapSheet = AnimationUtil.loadImage(31);
            Layer main = (new Layer(64, 64, mapSheet));
            main.setBounds(viewX, viewY, viewWidth, viewHeight);
            main.createBuffer();
            mainLayer = main;
        }
        if (overlayLayer == null) {
            ImageHolder shadowSheet = AnimationUtil.loadImage(32);
            Layer overlay = new Layer(64, 64, shadowSheet);
            overlayLayer = overlay;
            overlay.setBounds(viewX, viewY, viewWidth, viewHeight);
            // Linking lets updateViewport lay out the overlay tiles together with the main layer.
            mainLayer.linked = overlay;
        }

        byte[] bandX = levelBandX[level];
        byte[] bandY = levelBandY[level];
        byte[] bandW = levelBandWidth[level];
        byte[] bandH = levelBandHeight[level];
        byte[] bandFill = levelBandFill[level];
        byte[] bandEdge = levelBandEdge[level];
        byte[] stripX = levelStripX[level];
        byte[] stripY = levelStripY[level];
        byte[] stripLen = levelStripLength[level];
        int bandCount = bandX.length;
        int stripCount = stripX.length;

        for (int i = 0; i < bandCount; i++) {
            byte x = bandX[i];
            byte y = bandY[i];
            byte w = bandW[i];
            byte h = bandH[i];
            // Band cells keep their other bits and gain 0x10 plus the band index plus one in the
            // low nibble, which the strip drawing later decodes; band 2 marks its cells 0x13.
            setOccupancyRect(x, y, w, h, 0xFF, 0x10 | (i + 1));
            // The next four calls block a one-cell ring around the band: first the rows above and
            // below (width w + 2, starting at x - 1), then the left and right columns.
            setOccupancyRect(x - 1, y - 1, w + 2, 1, 0xFF, 0x80);
            setOccupancyRect(x - 1, y + h, w + 2, 1, 0xFF, 0x80);
            setOccupancyRect(x - 1, y, 1, h, 0xFF, 0x80);
            setOccupancyRect(x + w, y, 1, h, 0xFF, 0x80);
        }

        // Pass 2 opens each strip through the rings. When the cell left of its start is blocked,
        // the strip runs along x; otherwise it runs along y and its length is stored negated. That
        // write goes into the shared levelStripLength table, and the strip drawing below takes
        // the direction from the sign.
        for (int i = 0; i < stripCount; i++) {
            byte x = stripX[i];
            byte y = stripY[i];
            int len = Math.abs(stripLen[i]);
            // Only bit 0x80 of the cell left of the strip's start decides the direction, so this
            // relies on the rings drawn just above.
            if ((getOccupancy(x - 1, y) & 0x80) != 0) {
                // Mask -129 is every bit except 0x80, so strip cells lose the blocked bit and keep
                // the rest.
                setOccupancyRect(x, y, len, 1, -129, 0);
            } else {
                setOccupancyRect(x, y, 1, len, -129, 0);
                stripLen[i] = (byte) -len;
            }
        }

        // ---- rasterize the land + overlay tiles ----
        AnimationUtil.fill(mainLayer.tiles, 0x10);
        AnimationUtil.fill(overlayLayer.tiles, -1);

        for (int i = 0; i < bandCount; i++) {
            // Grid cell x, y maps to layer column 32 + x - y and row 32 + x + y; cell 3, 1 lands
            // in column 34, row 36, the same mapping the strip drawing uses.
            int left = 32 + bandX[i];   // band left
            int top = 0 + bandY[i];   // band top
            byte width = bandW[i];
            byte height = bandH[i];
            byte fillStyle = bandFill[i];      // interior style
            byte edgeStyle = bandEdge[i];      // edge style

            byte[] land = mainLayer.tiles;
            byte[] shadow = overlayLayer.tiles;
            int w = mainLayer.width;

            int cornerCol = left - top, cornerRow = left + top, columns = width + height;
            byte fill = pixelRows[3][fillStyle];
            byte edgeNear = pixelRows[10][edgeStyle];
            byte edgeFar = pixelRows[16][edgeStyle];
            byte rimNear = pixelRows[6][edgeStyle];
            byte rimFar = pixelRows[12][edgeStyle];
            // Example: a band at 0, 0 with width 2 and height 1 starts at column 31 with top edge
            // 33 and bottom edge 34, and the loop fills land rows 33 to 35, 33 to 36 and 34 to 36
            // in columns 31, 32 and 33.
            int col = cornerCol - height, topEdge = (cornerRow + height), bottomEdge = topEdge + 1;

            // Each step advances one layer column. The top edge rises for the first height columns
            // and then falls, while the bottom edge falls for the first width columns and then
            // rises. Each edge holds level for one step at its turn, which traces a width by height
            // band as an isometric diamond. Example: width 2 and height 1 take 3 columns.
            for (int n = 0; n < columns; n++) {
                boolean topRising = n < height;
                boolean bottomFalling = n < width;
                // Edge and rim tiles go on the overlay at the top edge and the row above it; the
                // bottom edge gets the literal tiles 56 or 48, which the continuation pass below
                // tests for.
                shadow[col + topEdge * w] = topRising ? edgeNear : edgeFar;
                shadow[col + (topEdge - 1) * w] = topRising ? rimNear : rimFar;
                shadow[col + bottomEdge * w] = bottomFalling ? (byte) 56 : (byte) 48;
                // The land fill runs from the top edge to one row past the bottom edge.
                int rows = (bottomEdge - topEdge) + 2;
                for (int v = 0; v < rows; v++) land[col + (topEdge + v) * w] = fill;
                // Rows 18 and 19 supply the caps placed one column before the first column and one
                // after the last.
                if (n == 0) shadow[col - 1 + topEdge * w] = pixelRows[18][edgeStyle];
                else if (n == columns - 1) shadow[col + 1 + topEdge * w] = pixelRows[19][edgeStyle];
                col++;
                if (n != width - 1) bottomEdge += bottomFalling ? 1 : -1;
                if (n != height - 1) topEdge += topRising ? -1 : 1;
            }
        }

        // render the connecting strips between bands
        for (int i = 0; i < stripCount; i++) {
            // A positive length marks a strip along x from the occupancy pass, so the cells beside
            // it lie at y - 1 and y + 1; a negative length looks at x - 1 and x + 1.
            byte x = stripX[i];
            byte y = stripY[i];
            byte len = stripLen[i];
            int cellBefore;
            int cellAfter;
            if (len > 0) {
                cellBefore = getOccupancy(x, y - 1);
                cellAfter = getOccupancy(x, y + 1);
            } else {
                cellBefore = getOccupancy(x - 1, y);
                cellAfter = getOccupancy(x + 1, y);
            }
            // The low nibble holds band index plus one, so a cell outside every band gives -1 and
            // falls back to style 3 or 0.
            int bandBefore = (cellBefore & 0xF) - 1;
            int bandAfter = (cellAfter & 0xF) - 1;
            byte styleBefore = bandBefore == -1 ? 3 : bandFill[bandBefore];
            byte styleAfter = bandAfter == -1 ? 0 : bandEdge[bandAfter];
            int dist = Math.abs(len);
            // A positive or zero length gives side 1 and the mirrored drawing; a negative length
            // gives side 2.
            int side = (len < 0) ? 2 : 1;

            boolean mirrored = (side & 1) != 0;
            byte accent = styleAfter;
            byte trim = styleBefore;
            int px = 32 + x - y;
            int py = 32 + x + y;
            int w = mainLayer.width;
            byte[] shadow = overlayLayer.tiles;

            // Along x each step moves one layer column right and one row down; the two upper
            // overlay cells become -1 to open the rim and the lowest takes the trim tile.
            if (mirrored) {
                px -= 1;
                byte corner = pixelRows[22][accent];
                byte tipA = pixelRows[23][accent];
                byte tipB = pixelRows[5][trim];
                int at = px + py * w;
                shadow[at] = corner;
                shadow[at + w] = tipA;
                shadow[at + w * 2] = tipB;
                for (int r = 0; r < dist; r++) {
                    px++;
                    py++;
                    at = px + py * w;
                    shadow[at] = -1;
                    shadow[at + w] = -1;
                    shadow[at + w * 2] = tipB;
                }
                px++;
                py++;
                at = px + py * w;
                // The end cap is the literal tile 52, and the two cells under it are filled only
                // while still empty, so tiles from an earlier band stay.
                shadow[at] = 52;
                if (shadow[at + w] == -1) {
                    shadow[at + w] = pixelRows[12][accent];
                    shadow[at + w * 2] = pixelRows[16][accent];
                }
            } else {
                // Along y the walk starts two columns left and two rows down of the strip's cell
                // and moves one column right and one row up per step, the layer direction of
                // decreasing y.
                px -= 2;
                py += 2;
                byte crown = pixelRows[20][accent];
                byte tipA = pixelRows[21][accent];
                byte tipB = pixelRows[4][trim];
                int at = px + py * w;
                shadow[at] = 52;
                if (shadow[at + w] == -1) {
                    shadow[at + w] = pixelRows[6][accent];
                    shadow[at + w * 2] = pixelRows[10][accent];
                }
                for (int r = 0; r < dist; r++) {
                    px++;
                    py--;
                    at = px + py * w;
                    shadow[at] = -1;
                    shadow[at + w] = -1;
                    shadow[at + w * 2] = tipB;
                }
                px++;
                py--;
                at = px + py * w;
                shadow[at] = crown;
                shadow[at + w] = tipA;
                shadow[at + w * 2] = tipB;
            }
        }

        // ---- resolve border continuations ----
        // a second pass over each column picks the overlay tiles that continue
        // the edges of neighbouring cells.
        byte[] shadow = overlayLayer.tiles;
        byte[] land = mainLayer.tiles;
        int mw = mainLayer.width;
        int mh = mainLayer.height;

        byte[] rGrass  = pixelRows[2];
        byte[] rWater  = pixelRows[3];
        byte[] rCurb   = pixelRows[24];
        byte[] rBorderA= pixelRows[6];
        byte[] rBorderB= pixelRows[12];
        byte[] rBorderC= pixelRows[18];
        byte[] rBorderD= pixelRows[19];

        // Columns skip the first and last so base - 1 and base + 1 stay in the same row, and rows
        // stop one short so the cell below always exists.
        for (int cx = 1; cx < mw - 1; cx++) {
            // Once a wall has been drawn in this column, later cells of the column only fill empty
            // overlay cells instead of drawing another wall.
            boolean inRow = false;
            for (int cy = 0; cy < mh - 1; cy++) {
                int base = cx + cy * mw;
                int below = base + mw;
                byte landHere = land[base];
                byte landBelow = land[below];
                byte shadowHere = shadow[base];
                byte shadowBelow = shadow[below];

                // These four checks carry a border into an empty cell below: 56 and tiles of rows
                // 25 and 18 continue with rBorderB[0], while 48 and tiles of rows 24 and 19
                // continue with rBorderA[0].
                if (shadowHere == 56 && shadowBelow == -1) {
                    shadowBelow = rBorderB[0];
                }
                if (shadowHere == 48 && shadowBelow == -1) {
                    shadowBelow = rBorderA[0];
                }
                if (shadowBelow == -1
                        && (AnimationUtil.indexOfByte(shadowHere, pixelRows[25]) != -1
                        || AnimationUtil.indexOfByte(shadowHere, rBorderC) != -1)) {
                    shadowBelow = rBorderB[0];
                    int off = base + mw;
                    if (shadow[off] == -1) shadow[off] = pixelRows[16][0];
                }
                if ((AnimationUtil.indexOfByte(shadowHere, rCurb) != -1 || AnimationUtil.indexOfByte(shadowHere, rBorderD) != -1)
                        && shadowBelow == -1) {
                    shadowBelow = rBorderA[0];
                    int off = base + mw;
                    if (shadow[off] == -1) shadow[off] = pixelRows[10][0];
                }

                // A row 12 tile whose lower neighbour is not from row 6 or row 18 places its row
                // 16 counterpart below, but only over an empty overlay cell on rWater land; when
                // the neighbour is from one of those rows, the tile itself becomes its row 19
                // counterpart.
                int idxB = AnimationUtil.indexOfByte(shadowHere, rBorderB);
                if (idxB != -1) {
                    if (AnimationUtil.indexOfByte(shadowBelow, rBorderA) == -1
                            && AnimationUtil.indexOfByte(shadowBelow, rBorderC) == -1) {
                        if (AnimationUtil.indexOfByte(landBelow, rWater) != -1 && shadowBelow == -1) {
                            shadowBelow = pixelRows[16][idxB];
                        }
                    } else {
                        shadowHere = rBorderD[idxB];
                    }
                }

                // The mirror of the check above: row 6 tiles pair with rows 12 and 19, place a row
                // 10 tile below, or turn into their row 18 counterpart.
                int idxA = AnimationUtil.indexOfByte(shadowHere, rBorderA);
                if (idxA != -1) {
                    if (AnimationUtil.indexOfByte(shadowBelow, rBorderB) == -1
                            && AnimationUtil.indexOfByte(shadowBelow, rBorderD) == -1) {
                        if (AnimationUtil.indexOfByte(landBelow, rWater) != -1 && shadowBelow == -1) {
                            shadowBelow = pixelRows[10][idxA];
                        }
                    } else {
                        shadowHere = rBorderC[idxA];
                    }
                }

                // Cells with rWater land get walls or steps depending on the overlay below them;
                // the index of the matching tile picks the counterpart in each target row.
                int idxW = AnimationUtil.indexOfByte(landHere, rWater);
                if (idxW != -1) {
                    int idxS;
                    // Through the short-circuit, idxS ends as the index in rBorderA when that
                    // matches, otherwise the index in rBorderC or -1; idxN in the next test works
                    // the same way with rBorderB and rBorderD.
                    if ((idxS = AnimationUtil.indexOfByte(shadowBelow, rBorderA)) == -1
                            && (idxS = AnimationUtil.indexOfByte(shadowBelow, rBorderC)) == -1) {
                        int idxN;
                        if ((idxN = AnimationUtil.indexOfByte(shadowBelow, rBorderB)) == -1
                                && (idxN = AnimationUtil.indexOfByte(shadowBelow, rBorderD)) == -1) {
                            byte[] curbSteps = pixelRows[22];
                            // Land tiles at positions 3 and 4 of rWater are swapped for a random
                            // tile from rGrass.
                            if (idxW == 3 || idxW == 4) {
                                landHere = rGrass[GameLogic.randomRange(0, rGrass.length - 1)];
                            }
                            // With a row 18 tile to the right, the first such cell of the column
                            // draws a wall in the five cells above, four row 27 tiles under a row
                            // 28 top, puts a row 20 tile in the sixth cell up and takes the row 26
                            // tile itself.
                            if (AnimationUtil.indexOfByte(shadow[base + 1], rBorderC) != -1) {
                                if (!inRow) {
                                    byte topTile = pixelRows[28][0];
                                    byte wallTile = pixelRows[27][0];
                                    for (int e = 0; e < 5; e++) {
                                        shadow[cx + (cy - e - 1) * mw] = e == 4 ? topTile : wallTile;
                                    }
                                    shadowHere = pixelRows[26][0];
                                    shadow[cx + (cy - 1 - 5) * mw] = pixelRows[20][0];
                                    inRow = true;
                                } else if (shadowHere == -1) {
                                    shadowHere = pixelRows[20][0];
                                }
                                if (shadowBelow == -1) {
                                    shadowBelow = pixelRows[21][0];
                                }
                            }
                            // A row 19 tile to the left continues as a step: the index of the row
                            // 6 tile below-left picks the row 22 and row 23 tiles for this cell
                            // and the one below, only when this cell is empty.
                            byte left = shadow[base - 1];
                            if (AnimationUtil.indexOfByte(left, rBorderD) != -1) {
                                if (shadowHere == -1) {
                                    int idxLeft = AnimationUtil.indexOfByte(shadow[base - 1 + mw], rBorderA);
                                    shadowHere = curbSteps[idxLeft];
                                    shadowBelow = pixelRows[23][idxLeft];
                                }
                            } else {
                                int idxLeft;
                                // A curb tile to the left draws the same five-cell wall from rows
                                // 30 and 31, with the row 29 tile in this cell and a row 22 step
                                // in the sixth cell up.
                                if ((idxLeft = AnimationUtil.indexOfByte(left, rCurb)) != -1) {
                                    if (!inRow) {
                                        idxLeft = 0;
                                        byte topTile = pixelRows[31][0];
                                        byte wallTile = pixelRows[30][0];
                                        for (int e = 0; e < 5; e++) {
                                            shadow[cx + (cy - e - 1) * mw] = e == 4 ? topTile : wallTile;
                                        }
                                        shadowHere = pixelRows[29][0];
                                        int at = cx + (cy - 1 - 5) * mw;
                                        shadow[at] = curbSteps[0];
                                        inRow = true;
                                        // corner is one row up and one column left of the step
                                        // just placed; a 52 there becomes 56.
                                        int corner = at - (mw + 1);
                                        if (shadow[corner] == 52) {
                                            shadow[corner] = 56;
                                        }
                                    } else if (shadowHere == -1) {
                                        shadowHere = curbSteps[idxLeft];
                                    }
                                    if (shadowBelow == -1) {
                                        shadowBelow = pixelRows[23][idxLeft];
                                    }
                                }
                            }
                        } else if (!inRow) {
                            // With a row 12 or row 19 tile below, the first wall of the column
                            // fills the five cells above from row 15 with the row 14 tile in the
                            // fourth; at cy = 10 rows 9 to 5 are written and row 6 holds the mark.
                            byte mark = pixelRows[14][idxN];
                            byte wall = pixelRows[15][idxN];
                            for (int e = 0; e < 5; e++) {
                                shadow[cx + (cy - e - 1) * mw] = e == 3 ? mark : wall;
                            }
                            shadowHere = wall;
                            // The sixth cell up becomes 52, or 56 when its left neighbour is 52 or
                            // a row 13 tile; the fifth cell up is then replaced by a row 13 tile.
                            int at = cx + (cy - 5 - 1) * mw;
                            byte prev = shadow[at - 1];
                            if (prev != 52 && AnimationUtil.indexOfByte(prev, pixelRows[13]) == -1) {
                                shadow[at] = 52;
                            } else {
                                shadow[at] = 56;
                            }
                            shadow[cx + (cy - 5) * mw] = pixelRows[13][idxN];
                            at--;
                            // A 52 left of that cap becomes 48.
                            if (shadow[at] == 52) {
                                shadow[at] = 48;
                            }
                            int idxR;
                            // The tile below turns into its row 17 counterpart when it is from row
                            // 12, or its rCurb counterpart when it is from row 19.
                            if ((idxR = AnimationUtil.indexOfByte(shadowBelow, rBorderB)) != -1) {
                                shadowBelow = pixelRows[17][idxR];
                            } else {
                                int idxC;
                                if ((idxC = AnimationUtil.indexOfByte(shadowBelow, rBorderD)) != -1) {
                                    shadowBelow = rCurb[idxC];
                                }
                            }
                            inRow = true;
                        } else if (shadowHere == -1) {
                            shadowHere = 56;
                        }
                    } else if (!inRow) {
                        // With a row 6 or row 18 tile below, the wall starts at the current cell:
                        // rows cy to cy - 3 get the row 9 tile and cy - 4 the row 8 tile, the
                        // sixth cell up gets 52 and the fifth the row 7 tile.
                        byte mark = pixelRows[8][idxS];
                        byte wall = pixelRows[9][idxS];
                        for (int e = 0; e < 5; e++) {
                            shadow[cx + (cy - e) * mw] = e == 4 ? mark : wall;
                        }
                        shadowHere = wall;
                        shadow[cx + (cy - 5 - 1) * mw] = 52;
                        int at = cx + (cy - 5) * mw;
                        shadow[at] = pixelRows[7][idxS];
                        at--;
                        if (shadow[at] == 52) {
                            shadow[at] = 48;
                        }
                        int idxR;
                        // The tile below maps to row 11 when from row 6, or to row 25 when from
                        // row 18.
                        if ((idxR = AnimationUtil.indexOfByte(shadowBelow, rBorderA)) != -1) {
                            shadowBelow = pixelRows[11][idxR];
                        } else {
                            int idxC;
                            if ((idxC = AnimationUtil.indexOfByte(shadowBelow, rBorderC)) != -1) {
                                shadowBelow = pixelRows[25][idxC];
                            }
                        }
                        inRow = true;
                    } else if (shadowHere == -1) {
                        shadowHere = 48;
                    }
                }

                land[base] = landHere;
                land[below] = landBelow;
                shadow[base] = shadowHere;
                shadow[below] = shadowBelow;
            }
        }

        // copy the blocked bit 0x80 into bit 0x40, then block the layer border and wall tiles
        {
            Layer overlay = overlayLayer;
            byte[] shd = overlay.tiles;
            int lw = overlay.width;
            int lh = overlay.height;
            byte[] occ = occupancyMap;
            // Bit 0x40 records the cells blocked by bands and rings before tile-based blocking;
            // canStep tests this bit, so the 0x80 marks added next do not reach it.
            for (int q = 0; q < occupancyMap.length; q++) {
                if ((occ[q] & 0x80) != 0) occ[q] |= 0x40;
            }
            for (int px = 0; px < lw; px++) {
                for (int py = 0; py < lh; py++) {
                    int idx = px + py * lw;
                    byte tile = shd[idx];
                    // Layer border cells and tiles from the listed wall and rim rows block the
                    // grid cell under them.
                    if (px == 0 || px == lw - 1 || py == 0 || py == lh - 1
                            || AnimationUtil.indexOfByte(tile, pixelRows[9]) != -1
                            || AnimationUtil.indexOfByte(tile, pixelRows[15]) != -1
                            || AnimationUtil.indexOfByte(tile, pixelRows[29]) != -1
                            || AnimationUtil.indexOfByte(tile, pixelRows[30]) != -1
                            || AnimationUtil.indexOfByte(tile, pixelRows[31]) != -1
                            || AnimationUtil.indexOfByte(tile, pixelRows[6]) != -1
                            || AnimationUtil.indexOfByte(tile, pixelRows[8]) != -1
                            || AnimationUtil.indexOfByte(tile, pixelRows[7]) != -1
                            || AnimationUtil.indexOfByte(tile, pixelRows[12]) != -1
                            || AnimationUtil.indexOfByte(tile, pixelRows[14]) != -1
                            || AnimationUtil.indexOfByte(tile, pixelRows[13]) != -1) {
                        // Layer column px and row py map to grid cell x = floor((px - 32 + py -
                        // 33) / 2) and y = floor((py - 33 - (px - 32)) / 2); column 33, row 33
                        // gives cell 0, -1.
                        int ex = worldX(px << 19, py << 18);
                        int ey = worldY(px << 19, py << 18);
                        updateOccupancy(ex >> 18, ey >> 18, 0xFF, 0x80);
                    }
                }
            }
        }

        // Forces a full re-layout of the tile buffer on the next updateViewport.
        mainLayer.dirty = true;

        // ---- spawn slot objects from the rule tables ----
        byte[] curSlotX = levelSlotX[level];
        byte[] curSlotY = levelSlotY[level];
        short[] curSlotKind = levelSlotKind[level];
        byte[] curSlotParam = levelSlotParam[level];
        // On level 0 the live table, which allocSlot and freeSlot change, replaces the static
        // record, so resetSlots or readSlots must have filled it.
        if (currentLayer == 0) { curSlotX = slotX; curSlotY = slotY; curSlotKind = slotKinds; curSlotParam = slotParams; }

        // Every slot with a kind other than -1 spawns, including the kind 2 and kind 3 slots used
        // below; the slot index goes along as the last argument.
        for (int j = 0; j < curSlotKind.length; j++) {
            if (curSlotKind[j] != -1 && curSlotKind[j] != -1) {
                MatchController.spawnAtCell(curSlotKind[j], curSlotX[j], curSlotY[j], curSlotParam[j], j);
            }
        }

        // spawn the player at the first slot of kind 2 (or 3)
        int playerKind = (currentLayer == 0 || MatchController.mode == 0)
                ? 2 : 3;
        // Each level's slot list must contain a slot of playerKind, since a -1 here would index
        // the slot arrays at -1.
        int playerSlot = AnimationUtil.indexOfShort(playerKind, curSlotKind);
        MatchController.spawnAtCell(0, (curSlotX[playerSlot]),
                (curSlotY[playerSlot]), curSlotParam[playerSlot], 0);
        // After the player spawns, every unit with a type id other than 0 is released before party
        // members are placed.
        Unit[] units = MatchController.getUnits();
        for (int i = 0; i < units.length; i++) {
            if (units[i].getTypeId() != 0) units[i].release();
        }

        // Party members go to further slots. With playerKind 3, each takes the next kind-2 slot
        // after the previous one; with playerKind 2, the next kind-3 slot after the player's or the
        // previous member's. A member is placed only when its side equals this level and its stop
        // status has bit 0x08, and placement stops once no entity slot is free.
        int scan = (playerKind == 2) ? playerSlot : -1;
        int partySize = GameLogic.profile.getCharacterCount();
        for (int member = 1; member < partySize; member++) {
            int status;
            if (GameLogic.profile.getCharacterSide(member) == level
                    && ((status = GameLogic.profile.getStopStatus(member)) & 0x08) != 0) {
                // Placement stops for the whole party once MatchController reports no free entity
                // slot.
                if (MatchController.findEmptySlot() == -1) break;

                if (playerKind == 2)
                    scan = AnimationUtil.indexOfShortFrom(3, curSlotKind, scan + 1);
                else
                    scan = AnimationUtil.indexOfShortFrom(2, curSlotKind, scan + 1);
                if (scan >= 0) {
                    Unit unit = (Unit) MatchController.spawnAtCell(1, (curSlotX[scan]), (curSlotY[scan]), (curSlotParam[scan]), member);
                    // Status bit 0x10 gives a placed member a chance to auto-target, taken when
                    // randomPercent() comes out below 30.
                    if ((status & 0x10) != 0 && GameLogic.randomPercent() < 30) {
                        MatchController.autoTarget(unit);
                    }
                }
            }
        }

        // visitorIndex is refreshed on every build: a visiting character on level 0 and -1 on
        // every other level.
        if (level == 0) {
            visitorIndex = GameLogic.profile.pickRandomActiveCharacter();
            return;
        }
        visitorIndex = -1;
    }

    // ---- movement test: is the neighbouring cell in direction dir marked with bit 0x40 ----

    public final boolean canStep(int x, int y, int dx, int dy, int dir) {
        // dir 0 and 2 test the cell at x - 1 and x + 1 in row y; dir 1 and 3 test row y - 1 and y
        // + 1 in column x. count is 1, so each loop checks one cell, and any other dir returns
        // true untested. Cells outside the grid read 0x80 without 0x40 and return false.
        boolean allClear = true;
        if (dir != 0 && dir != 2) {
            if (dir == 1 || dir == 3) {
                int step = 1;
                if (dir == 3) step = -1;
                int row = y - step;
                int count = 1;
                for (int i = 0; i < count && allClear; i++)
                    allClear = (getOccupancy(x - i * step, row) & 0x40) != 0;
            }
        } else {
            int step = 1;
            if (dir == 2) step = -1;
            int col = x - step;
            int count = 1;
            for (int i = 0; i < count && allClear; i++)
                allClear = (getOccupancy(col, y - i * step) & 0x40) != 0;
        }
        return allClear;
    }

    // ---- load a fixed map layer and place the player on it ----

    public final void buildDistrict(int levelIndex, boolean atStop) {
        // Starts a fresh main layer from map layer levelIndex with sheet 31; overlayLayer is not
        // touched here.
        clearOccupancy();
        ImageHolder moveSheet = AnimationUtil.loadImage(31);
        Layer main = new Layer(levelIndex, moveSheet);
        main.setBounds(viewX, viewY, viewWidth, viewHeight);
        main.createBuffer();
        mainLayer = main;

        byte[] mapCells = mainLayer.tiles;
        int gw = mainLayer.width;
        int gh = mainLayer.height;

        // ---- block the layer border and the tiles of row 33 ----
        for (int x = 0; x < gw; x++) {
            for (int y = 0; y < gh; y++) {
                byte tile = mapCells[x + y * gw];
                // Row 33 tiles block wherever they sit; other tiles block only on the layer
                // border.
                boolean alwaysBlocked = AnimationUtil.indexOfByte(tile, pixelRows[33]) != -1;
                if (x != 0 && x != gw - 1 && y != 0 && y != gh - 1 && !alwaysBlocked)
                    continue;
                int blockX = x;
                // A border cell in the last column whose tile is not in row 33 is converted as if
                // it sat one column further right.
                if (!alwaysBlocked && x == gw - 1) blockX = x + 1;
                int wx = worldX(blockX << 19, y << 18);
                int wy = worldY(blockX << 19, y << 18);
                updateOccupancy(wx >> 18, wy >> 18, 0xFF, 0x80);
            }
        }

        // Layer entries are snapped to cell centers here, unlike in buildTownMap.
        spawnLayerEntries(true);

        // ---- place the player ----
        Entity spawnPoint = MatchController.findEntityByType(3);
        // The layer must spawn an entity of type 3; its cell is the default player spawn and the
        // companion's reference point.
        int spawnCol = spawnPoint.getX() >> 18;
        int spawnRow = spawnPoint.getY() >> 18;
        if (atStop) {
            int line = GameLogic.profile
                    .getCurrentLine(0);
            int stopId = GameLogic.profile.getRouteEntityType(line);
            Entity stop = MatchController.findEntityByType(stopId);
            MatchController.spawnNear(0, stop, 0);
            MatchController.executeOrder(0x70, stop, 0, 0);
            MatchController.selectEntity(stop);
        } else {
            MatchController.spawnAtCell(0, spawnCol, spawnRow, 3, 0);
        }

        // Units other than type 0 are released before the companion or the intro units spawn.
        Unit[] slots = MatchController.getUnits();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].getTypeId() != 0) slots[i].release();
        }
        int companion = -1;
        // A pending companion spawns one row above the spawn point, and the intro units are
        // skipped.
        if ((companion = GameLogic.getCompanionSlot()) != -1) {
            Entity spawned = MatchController.spawnAtCell(1, spawnCol, spawnRow - 1, 1, companion);
            AnimationUtil.setSelected(spawned);
            MatchController.startAction(spawned);
            return;
        }

        drawUnitsIntro();
        AnimationUtil.setSelected(MatchController.getLeader());
    }

    // spawn up to two characters for states 39 and 40
    public static void drawUnitsIntro() {
        // Only states 0x27 and 0x28 spawn anything, seeking characters with attribute 0x08 or
        // 0x20.
        int attribute = -1;
        if (GameLogic.currentState == 0x27) {
            attribute = 0x08;
        }
        if (GameLogic.currentState == 0x28) {
            attribute = 0x20;
        }
        if (attribute == -1) return;

        int characterCount = GameLogic.profile.getCharacterCount();
        int chosen = 0;
        // used starts as 0, 0; both passes start from character 1, so those zeros never match a
        // candidate.
        int[] used = new int[2];
        // pass 1: characters with the sought attribute
        for (int character = 1; character < characterCount && MatchController.findEmptySlot() != -1 && chosen < 2; character++) {
            // The first pass walks the characters in order and takes those with the attribute,
            // stopping at two chosen or when no entity slot is free.
            if (AnimationUtil.indexOfInt(character, used) != -1) continue;
            if (!GameLogic.profile.hasCharacterAttribute(character, attribute)) continue;
            Entity anchor = MatchController.findPriorityEntity();
            Unit unit = (Unit) MatchController.spawnNear(1, anchor, character);
            // A character counts as chosen only when both the anchor and the spawned unit exist;
            // the anchor is fetched again afterwards, and the unit gets order 0x46 on it when
            // findNearestSlot finds a slot.
            if (anchor != null && unit != null) {
                used[chosen++] = character;
                anchor = MatchController.findPriorityEntity();
                if (anchor.findNearestSlot(unit.getX(), unit.getY(), true, null) != -1)
                    unit.issueOrder(0x46, anchor);
            }
        }
        // pass 2: random fill
        for (int i = 1; i < characterCount && MatchController.findEmptySlot() != -1 && chosen < 2; i++) {
            // The second pass makes at most characterCount - 1 random picks; repeats are skipped,
            // not retried, so fewer than two may end up chosen.
            int pick = GameLogic.randomRange(1, characterCount - 1);
            if (AnimationUtil.indexOfInt(pick, used) != -1) continue;
            Entity anchor = MatchController.findPriorityEntity();
            Unit unit = (Unit) MatchController.spawnNear(1, anchor, pick);
            if (anchor != null && unit != null) {
                used[chosen++] = pick;
                anchor = MatchController.findPriorityEntity();
                if (anchor.findNearestSlot(unit.getX(), unit.getY(), true, null) != -1)
                    unit.issueOrder(0x46, anchor);
            }
        }

    }

    /** Load map layer 41; only the tiles of row 32 and their neighbours are open. */

    public final void buildTownMap() {
        // Builds map layer 41 from sheet 30; unlike the other builds, every cell starts blocked
        // and only cells under row 32 tiles and their four neighbours open.
        clearOccupancy();
        ImageHolder gfxSheet = AnimationUtil.loadImage(30);
        Layer main = new Layer(41, gfxSheet);
        main.setBounds(viewX, viewY, viewWidth, viewHeight);
        main.createBuffer();
        mainLayer = main;

        byte[] matchCells = mainLayer.tiles;
        int gw = mainLayer.width;
        int gh = mainLayer.height;

        byte[] openTiles = pixelRows[32];
        // block every cell; open the marked ones below
        AnimationUtil.fill(occupancyMap, 0x80);

        // Each open tile clears the blocked bit of its own cell and marks it 0x20; its four
        // neighbours gain 0x10 but stay blocked until the pass below.
        for (int x = 0; x < gw; x++) {
            for (int y = 0; y < gh; y++) {
                if (AnimationUtil.indexOfByte(matchCells[x + y * gw],
                        openTiles) == -1) continue;

                int wx = worldX(x << 19, y << 18);
                int wy = worldY(x << 19, y << 18);
                int sx = wx >> 18, sy = wy >> 18;
                updateOccupancy(sx, sy, -129, 0x20);
                updateOccupancy(sx + 1, sy, 0xFF, 0x10);
                updateOccupancy(sx - 1, sy, 0xFF, 0x10);
                updateOccupancy(sx, sy + 1, 0xFF, 0x10);
                updateOccupancy(sx, sy - 1, 0xFF, 0x10);
            }
        }

        // 0x20 cells lose bit 0x10; 0x10 cells lose the blocked bit
        int n = 0;
        // Both tests read the original byte: 0x80 | 0x10 becomes 0x10, 0x20 | 0x10 becomes 0x20,
        // and 0x80 alone stays blocked. stepCost then charges 0x20 cells 5 or 50 and 0x10 cells
        // 10.
        while (n < occupancyMap.length) {
            int v = occupancyMap[n] & 0xFF;
            int mask = 0xFF;
            if ((v & 0x20) != 0) mask = 0xEF;
            if ((v & 0x10) != 0) mask &= 0x7F;
            occupancyMap[n++] = (byte) (v & mask);
        }

        // Entries keep their exact positions here, without snapping to cell centers.
        spawnLayerEntries(false);

        // ---- place the player ----
        int pendingState = GameLogic.getPendingState();
        int companion = -1;
        // In mode 1 the previous state picks the placement: 0x2A restores the saved player and
        // companion positions and calls loadLevel(null), 0x27 and 0x28 spawn near the entity of
        // type 29 or 30, and any other state places no player here.
        if (MatchController.mode == 1) {
            if (GameLogic.previousState == 0x2A) {
                MatchController.spawnEntity(0, GameLogic.getPlayerX(), GameLogic.getPlayerY(), 0, 0);
                if ((companion = GameLogic.getCompanionSlot()) != -1) {
                    MatchController.spawnEntity(1, GameLogic.getCompanionX(), GameLogic.getCompanionY(), 0, companion);
                }
                GameLogic.loadLevel(null);
                return;
            }
            if (GameLogic.previousState == 0x27) {
                Entity anchor = MatchController.findEntityByType(29);
                MatchController.spawnNear(0, anchor, 0);
                return;
            }
            if (GameLogic.previousState == 0x28) {
                Entity anchor = MatchController.findEntityByType(30);
                MatchController.spawnNear(0, anchor, 0);
                return;
            }
        } else if (pendingState != -1) {
            // Outside mode 1, a pending state picks the anchor type through paletteRefs; -1 places
            // no player.
            Entity anchor = MatchController.findEntityByType(paletteRefs[pendingState]);
            MatchController.spawnNear(0, anchor, 0);
        }
    }

    // ---- spawn the entities listed in the main layer, optionally snapped to cell centers ----
    private void spawnLayerEntries(boolean snapToCell) {
        // spriteEntries and fixedEntries are flat triples of kind, x and y; a null array counts as
        // no entries.
        int count = mainLayer.spriteEntries != null ? mainLayer.spriteEntries.length / 3 : 0;
        short[] data = mainLayer.spriteEntries;
        for (int i = 0; i < count; i++) {
            int idx = i * 3;
            short kind = data[idx];
            // x and y are shifted into 16.16 fixed point before worldX and worldY convert them to
            // grid coordinates.
            int wx = (data[idx + 1]) << 16;
            int wy = (data[idx + 2] << 16);
            int sx = worldX(wx, wy);
            int sy = worldY(wx, wy);
            // Snapping keeps the cell and moves to its center: sx = 0x5ABCD lies in cell 1 and
            // becomes 0x60000, the value cellCenter(1) gives.
            if (snapToCell) {
                sx = (sx >> 18 << 18) + 0x20000;
                sy = (sy >> 18 << 18) + 0x20000;
            }
            MatchController.spawnEntity(kind, sx, sy, 0, -1);
        }

        count = mainLayer.fixedEntries != null ? mainLayer.fixedEntries.length / 3 : 0;
        short[] fixedData = mainLayer.fixedEntries;
        for (int i = 0; i < count; i++) {
            int idx = i * 3;
            short typeId = fixedData[idx];
            int wx = (fixedData[idx + 1] << 16);
            int wy = (fixedData[idx + 2] << 16);
            int sx = worldX(wx, wy);
            int sy = worldY(wx, wy);

            if (snapToCell) {
                sx = (sx >> 18 << 18) + 0x20000;
                sy = (sy >> 18 << 18) + 0x20000;
            }
            // Fixed entries all spawn as type 24; the stored id becomes the spawned entity's part
            // frame.
            MatchController.spawnEntity(24, sx, sy, 0, -1).setPartFrame(typeId);
        }
    }

    // ---- release the owned layers ----

    public final void releaseLayers() {
        // The next buildLot builds both layers anew.
        mainLayer = null;
        overlayLayer = null;
        AnimationUtil.reclaimMemory();
    }

    // ---- per-frame scroll / draw ----

    public final void updateViewport() {
        // The caller's clip is saved first and restored at the end, so drawing here leaves it
        // unchanged.
        Layer layer = mainLayer;
        int clipX = AnimationUtil.getClipX(), clipY = AnimationUtil.getClipY();
        int clipW = AnimationUtil.getClipWidth(), clipH = AnimationUtil.getClipHeight();
        AnimationUtil.setClip(viewX, viewY, viewWidth, viewHeight);
        // posX and posY put the scroll position at the viewport center, still in 16.16 fixed
        // point; tileLx and tileTy are their pixel parts.
        layer.posX = (scrollX - ((viewWidth >> 1) << 16));
        layer.posY = (scrollY - ((viewHeight >> 1) << 16));
        int areaX = AnimationUtil.getClipX();
        int areaY = AnimationUtil.getClipY();
        int areaW = AnimationUtil.getClipWidth();
        int areaH = AnimationUtil.getClipHeight();
        int tileLx = layer.posX >> 16, tileTy = layer.posY >> 16;
        // Without a buffer the area is clamped to the layer bounds and both layers lay out
        // straight into it each frame.
        if (!layer.buffered) {
            int ex = areaX, ey = areaY, ew = areaW, eh = areaH;
            if (areaX < layer.boundX) ex = layer.boundX;
            if (areaY < layer.boundY) ey = layer.boundY;
            if (ex + areaW > layer.boundX + layer.areaWidth) ew = areaW - (ex + areaW - (layer.boundX + layer.areaWidth));
            if (ey + areaH > layer.boundY + layer.areaHeight) eh = areaH - (ey + areaH - (layer.boundY + layer.areaHeight));
            layer.layoutArea(false, tileLx, tileTy, ex, ey, ew, eh);
            if (layer.linked != null) layer.linked.layoutArea(false, tileLx, tileTy, ex, ey, ew, eh);
        } else {
            // dx and dy are the pixel movement since the anchor stored on the previous frame.
            int dx = tileLx - layer.anchorX, dy = tileTy - layer.anchorY;
            int bufferW = layer.areaWidth, bufferH = layer.areaHeight;
            // A dirty layer, or a move larger than the buffer, re-lays the whole buffer and resets
            // the wrap offsets.
            if (layer.dirty || Math.abs(dx) > bufferW || Math.abs(dy) > bufferH) {
                // full re-layout of the tile buffer
                layer.dirty = false;
                layer.layoutArea(true, tileLx, tileTy, 0, 0, bufferW, bufferH);
                if (layer.linked != null) {
                    // The overlay lays out into the main layer's image, so both sets of tiles end
                    // up in one buffer.
                    layer.linked.image = layer.image;
                    layer.linked.layoutArea(true, tileLx, tileTy, 0, 0, bufferW, bufferH);
                }
                layer.wrapX = 0;
                layer.wrapY = 0;
            } else {
                // Small moves only re-lay the parts that scrolled in; the wrap offsets mark where
                // the buffer's content starts.
                int sx = layer.wrapX, sy = layer.wrapY;
                int nx = layer.stepX(tileLx, sx, sy, dx, layer.anchorX, layer.anchorY);
                if (layer.linked != null) layer.linked.stepX(tileLx, sx, sy, dx, layer.anchorX, layer.anchorY);
                layer.wrapX = nx;
                int ny = layer.stepY(tileTy, sy, dy, layer.anchorY, tileLx, nx);
                if (layer.linked != null) layer.linked.stepY(tileTy, sy, dy, layer.anchorY, tileLx, nx);
                layer.wrapY = ny;
                // draw the wrapped buffer in four parts
                int firstW = bufferW - layer.wrapX, firstH = bufferH - layer.wrapY;
                // Example: a 100-pixel-wide buffer with wrapX 30 shows image columns 30 to 99 in
                // the first 70 pixels and columns 0 to 29 in the 30 pixels after them; rows split
                // the same way.
                AnimationUtil.setClip(layer.boundX, layer.boundY, firstW, firstH);
                AnimationUtil.drawImage(layer.image, layer.boundX - layer.wrapX, layer.boundY - layer.wrapY);
                AnimationUtil.setClip(layer.boundX + firstW, layer.boundY, layer.wrapX, firstH);
                AnimationUtil.drawImage(layer.image, layer.boundX + firstW, layer.boundY - layer.wrapY);
                AnimationUtil.setClip(layer.boundX, layer.boundY + firstH, firstW, layer.wrapY);
                AnimationUtil.drawImage(layer.image, layer.boundX - layer.wrapX, layer.boundY + firstH);
                AnimationUtil.setClip(layer.boundX + firstW, layer.boundY + firstH, layer.wrapX, layer.wrapY);
                AnimationUtil.drawImage(layer.image, layer.boundX + firstW, layer.boundY + firstH);
            }
            // The anchor records this frame's position so the next frame's dx and dy are relative
            // to it.
            layer.anchorX = tileLx;
            layer.anchorY = tileTy;
        }
        AnimationUtil.setClip(areaX, areaY, areaW, areaH);

        // ---- bubble-sort the entities by depth ----
        Entity[] slots = MatchController.getEntities();
        // Runs at most slots.length passes and ends early after a pass with no swaps; swaps
        // reorder the array returned by getEntities.
        boolean swapped = false;
        for (int pass = 0; pass < slots.length; pass++) {
            for (int i = 1; i < slots.length; i++) {
                Entity a = slots[i];
                Entity b = slots[i - 1];
                if (screenColumn(a.getX(), a.getY())
                        < screenColumn(b.getX(), b.getY())) {
                    if (a.getRenderY() < b.getRenderX()) {
                        slots[i - 1] = a;
                        slots[i] = b;
                        swapped = true;
                    }
                } else if (a.getRenderX() < b.getRenderY()) {
                    slots[i - 1] = a;
                    slots[i] = b;
                    swapped = true;
                }
            }
            if (!swapped) break;
            swapped = false;
        }

        // clip rectangle of the map viewport, padded for off-screen slack
        Entity[] ents = MatchController.getEntities();
        // The on-screen test rectangle extends 50 pixels left and right, 20 above and 60 below the
        // viewport.
        int clipL = viewX - 50;
        int clipT = viewY - 20;
        int clipR = viewX + viewWidth + 50;
        int clipBo = viewY + viewHeight + 60;
        int vix = viewportLeft();
        int viy = viewportTop();
        for (int i = 0; i < ents.length; i++) {
            Entity ent = ents[i];
            int sx = vix + screenColumn(ent.getX(), ent.getY());
            int sy = viy + screenRow(ent.getX(), ent.getY());
            // tileFlags bit 0x80 for the entity's type keeps it on screen regardless of position.
            boolean onScreen = (tileFlags[ents[i].getTypeId()] & 0x80) > 0
                    || (sx >= clipL && sx <= clipR && sy >= clipT && sy <= clipBo);
            ent.setOnScreen(onScreen);
        }

        // paint every flagged entity
        Entity[] es = MatchController.getEntities();
        int en = es.length;
        for (int i = 0; i < en; i++) {
            Entity e = es[i];
            // Painting stops at the first null entry; entities with flag 0x2000 are skipped.
            if (e == null) break;
            if (e.isOnScreen() && !e.hasFlag(0x2000)) e.render();
        }

        AnimationUtil.setClip(clipX, clipY, clipW, clipH);
    }

    // ---- map <-> screen helpers ----
    // screen offset of the map origin: viewport center minus the scroll position.
    public final int viewportLeft() {
        // Example: viewX 0, viewWidth 240 and scrollX 0x640000 give 0 + 120 - 100 = 20.
        return viewX + (viewWidth >> 1) - (scrollX >> 16);
    }
    public final int viewportTop() {
        return viewY + (viewHeight >> 1) - (scrollY >> 16);
    }

    /**
     * The << 1 applies to x - y, since subtraction binds tighter than a shift.
     */
    public static int isoX(int x, int y) {
        return (x - y << 1) + 0x1000000;
    }

    public static int isoY(int x, int y) {
        return x + y + 0x840000;
    }

    /**
     * One grid cell in x (1 << 18) moves 8 pixels right and 4 down: screenColumn(0, 0) is 256 and
     * screenColumn(0x40000, 0) is 264, while screenRow goes from 132 to 136.
     */
    public static int screenColumn(int x, int y) {
        return (x - y >> 0xF) + 0x100;
    }

    public static int screenRow(int x, int y) {
        return (x + y >> 0x10) + 0x84;
    }

    /**
     * Undoes isoX and isoY: with isoX = 2(a - b) + 0x1000000 and isoY = a + b + 0x840000, removing
     * the offsets gives a - b and a + b, whose sum halved is a; worldY takes their difference and
     * gives b.
     */
    public static int worldX(int x, int y) {
        return ((x - 0x1000000) >> 1) + (y - 0x840000) >> 1;
    }

    public static int worldY(int x, int y) {
        return (-(x - 0x1000000) >> 1) + (y - 0x840000) >> 1;
    }

    /** Cell coordinate -> center fixed-point coordinate. */

    public static int cellCenter(int cell) {
        // Example: cell 3 gives 0xC0000 + 0x20000 = 0xE0000, the middle of the cell's 0x40000
        // span.
        return (cell << 0x12) + 0x20000;
    }

    public static int cellCenterAlt(int cell) {
        return (cell << 0x12) + 0x20000;
    }

    /** Fixed-point coordinate -> cell coordinate. */

    public static int toCell(int value) {
        // The arithmetic shift rounds toward negative infinity, so -1 lands in cell -1, not 0.
        return value >> 0x12;
    }

    public static int toCellAlt(int value) {
        return value >> 0x12;
    }

    /**
     * Takes fixed-point coordinates, unlike isOpenCell, which takes cells.
     */
    public final boolean isPassable(int x, int y) {
        return isOpenCell(x >> 0x12, y >> 0x12);
    }

    /** True when the cell is not blocked (bit 0x80). */

    private boolean isOpenCell(int x, int y) {
        if ((getOccupancy(x, y) & 0x80) == 0) {
            return true;
        }
        return false;
    }

    /** Occupancy byte for a grid cell; cells outside the grid read as blocked. */

    public final int getOccupancy(int x, int y) {
        // The grid covers cells -32 to 31 on each axis.
        x += 0x20;
        y += 0x20;
        if (x < 0 || x >= 0x40 || y < 0 || y >= 0x40) {
            return 0x80;
        }
        // The stored byte is sign-extended, so 0x80 alone reads as -128 while out of range reads
        // +128; callers test bits with &, so both count as blocked.
        return occupancyMap[x + (y << 6)];
    }

    /** Rewrite the occupancy bits of one cell: (old & mask) | bits. */

    private void updateOccupancy(int x, int y, int mask, int bits) {
        // Cells outside the grid are skipped without effect, unlike in setOccupancyRect.
        x += 0x20;
        y += 0x20;
        if (x < 0 || x >= 0x40 || y < 0 || y >= 0x40) {
            return;
        }
        byte[] dst = occupancyMap;
        int idx = x + (y << 0x6);
        // Example: old 0x90 with mask -129 and bits 0x20 becomes 0x30.
        dst[idx] = (byte) (dst[idx] & mask | bits);
    }

    /**
     * Rewrite the occupancy bits of a rectangle: (old & mask) | bits.
     */

    public final void setOccupancyRect(int x, int y, int w, int h, int mask,
                              int bits) {
        // There is no range check: x + 32 and y + 32 must stay within 0 to 63 across the whole
        // rectangle, or the write lands in another row or throws.
        for (int col = x + 0x20; col < x + 0x20 + w; col++) {
            for (int row = y + 0x20; row < y + 0x20 + h; row++) {
                int kept = occupancyMap[col + (row << 6)] & mask;
                occupancyMap[col + (row << 6)] = (byte) (kept | bits);
            }
        }
    }

    // ---- tile link queries ----

    /** Link entry of a tile, or 0 past the end of its list. */

    public final int tileLink(int tile, int index) {
        if (index < tileLinks[tile].length) {
            return tileLinks[tile][index];
        }
        return 0;
    }

    public final int slotCount(int tile) {
        // Byte 0 of the tile's five-byte block holds the count loadTiles wrote.
        return slotOffsetX[tile * 5];
    }

    /** Slot x offset of a tile; the direction selects or mirrors the stored pair. */

    public final int slotDx(int tile, int slot, int direction) {
        // slot is the 0-based entry, and + 1 skips the count stored first. Direction 0 returns
        // the slotOffsetX value, direction 1 the slotOffsetY value, and directions 2 and 3
        // mirror it against the tile cost, floored at 1. Example: an x offset of 2 with
        // footprintHeights = 3 in direction 2 gives 1 - 2 - 3 = -4; with footprintHeights = 0, 1 - 2 - 1 = -2.
        int offset = slotOffsetX[tile * 5 + slot + 1];
        byte alt = slotOffsetY[tile * 5 + slot + 1];

        switch (direction) {
            case 1:
                offset = alt;
                break;

            case 2:
                offset = 1 - offset - Math.max(footprintHeights[tile], 1);
                break;

            case 3:
                offset = 1 - Math.max(footprintWidths[tile], 1) - alt;
                break;
        }
        return offset;
    }


    /** Counterpart of slotDx for the other coordinate of the pair. */
    public final int slotDy(int tile, int slot, int direction) {
        // The same as slotDx, with slotOffsetX/slotOffsetY and footprintWidths/footprintHeights
        // swapped.
        byte alt = slotOffsetX[tile * 5 + slot + 1];
        // Example for direction 3: an x offset of 1 with footprintHeights 2 gives 1 - 2 - 1 = -2.
        int offset = slotOffsetY[tile * 5 + slot + 1];
        switch (direction) {
            case 1:
                offset = alt;
                break;

            case 2:
                offset = 1 - offset - Math.max(footprintWidths[tile], 1);
                break;

            case 3:
                offset = 1 - Math.max(footprintHeights[tile], 1) - alt;
                break;
        }
        return offset;
    }


    /** First link target of a tile. */

    public final int firstLink(int tile) {
        // Reads the tile's first entry in linkTargets; callers should use it for tiles with at
        // least one target, as copyLinks's count shows.
        return linkTargets[linkStarts[tile]];
    }

    /** Copy a tile's link targets into the list; returns their count. */

    public final int copyLinks(int tile, short list[]) {
        // list must hold at least linkStarts[tile + 1] - linkStarts[tile] entries; starts 2 and 5
        // copy entries 2, 3 and 4 and return 3.
        short start = linkStarts[tile];
        int n = linkStarts[tile + 1] - start;
        for (int idx = 0; idx < n; idx++) list[idx] = linkTargets[start + idx];
        return n;
    }

    // ---- tile flag queries (return index/value, or a default) ----

    public final int indexOfFlagged(int tile) {
        // Returns the tile's rank among tiles with bit 0x20: with that bit on tiles 1, 4 and 6,
        // tile 6 gives 2 and tile 3 gives -1.
        if ((tileFlags[tile] & 0x20) == 0) return -1;
        int count = 0;
        for (int i = 0; i < tileFlags.length; i++) {
            if ((tileFlags[i] & 0x20) != 0) {
                if (i == tile) return count;
                count++;
            }
        }
        return -1;
    }

    /** Sprite-id table lookup (4 entries per group). */

    public final int groupSlot(int group, int slot) {
        // Example: group 2, slot 3 reads index 8 + 3 = 11.
        return slotIds[(group << 2) + slot];
    }

    /** Resolve the negative placeholder ids -2, -3 and -4 to a random pick. */

    public static int resolveSpecial(int input, boolean fullRange) {
        // Any other negative value, and every non-negative one, passes through unchanged. With
        // fullRange false, r becomes r * 75 / 100, so for r below 100 it stays under 75 and 9 is
        // never picked. Example: r = 99 becomes 74 and picks 8.
        if (input < 0) {
            int r = GameLogic.randomPercent();
            if (input == -2) {
                if (!fullRange) r = (r * 75) / 100;
                if (r < 25) return 6;
                if (r < 50) return 7;
                if (r < 75) return 8;
                else return 9;
            } else if (input == -3) {
                // -3 and -4 split at 50 whatever fullRange is.
                if (r < 50) return 10;
                else return 11;
            } else if (input == -4) {
                if (r < 50) return 13;
                else return 14;
            }
        }
        return input;
    }

    /** Read a frame value pair entry; past the end returns 0 or the first entry. */

    public final int frameValue(int listId, int index, boolean second) {
        short pairs[] = frameTable[listId];
        // Entries are pairs: index selects the pair and second selects its second value. Example:
        // with 4 shorts, index 2 gives idx 4 or 5, both past the end.
        int idx = index << 1;
        if (second) idx++;
        if (idx < pairs.length) return pairs[idx];
        if (second) {
            return 0;
        } else {
            return pairs[0];
        }
    }

    /** Sprite speed, reduced to 80% while the matching status flag is set. */

    public final int spriteSpeed(int id) {
        int dayMask = GameLogic.profile
                .getCurrentDayMask();
        int slowFlag = 0;
        // State bit 4 overrides bit 1 when both are set. With neither, slowFlag is 0 and the full
        // speed is returned. The integer math truncates: 7 * 80 / 100 = 5.
        if ((dayMask & 1) > 0) slowFlag = 16384;
        if ((dayMask & 4) > 0) slowFlag = 65536;
        // slowFlag 16384 is bit 0x4000 and 65536 is bit 0x10000 of ownedItemFlags, the same bits
        // flagFor gives for ids 37 and 39.
        if ((MatchController.ownedItemFlags & slowFlag) > 0)
            return spriteSheet[id] * 80 / 100;
        else
            return spriteSheet[id];
    }

    /** Sprite attribute flag for an id. */

    public static int flagFor(int id) {
        // Ids 31, 37 and 39 map to single bits; every other id gives 0, which spriteProp and
        // spriteBitValue pass on as the last argument.
        switch (id) {
            case 31:
                return 0x2000;
            case 37:
                return 0x4000;
            case 39:
                return 0x10000;
            default:
                return 0;
        }
    }

    public final int spriteProp(int id) {
        return AnimationUtil.indexOfNthMaskedInt(0, spriteAnim, flagFor(id));
    }

    public final int spriteBitValue(int id, int attr) {
        return AnimationUtil.indexOfNthMaskedInt(attr, spriteAnim, flagFor(id));
    }

    /** Fixed-point kind value of a group. */

    public final int spriteScore(int id) {
        // The kind byte is shifted into 16.16 fixed point; the second factor 65536 is 1.0 in that
        // format.
        return AnimationUtil.mulFixed((groupKinds[id]) << 16, 65536);
    }

    public final int groupIndexOf(int id) {
        // Returns the first group whose sprite has spriteX equal to id, or -1 when none does.
        for (int i = 0; i < groupIds.length; i++) {
            if (spriteX[groupIds[i]] == id)
                return i;
        }
        return -1;
    }

    /** True when a sprite with flag 0x400 has an item count of 0. */

    public final boolean hasAnimatedSprite() {
        for (int i = 0; i < spriteAnim.length; i++) {
            if ((spriteAnim[i] & 0x400) > 0 && GameLogic.profile.getItemCount(i) == 0)
                return true;
        }
        return false;
    }

    // ---- palette tables ----

    private void loadTables() {
        // Reads all int tables first, then all byte tables, each list sized by a signed byte
        // count.
        AnimationUtil.isImageAvailable(43);
        byte count = AnimationUtil.readByte();
        intTables = new int[count][];
        for (int i = 0; i < count; i++) {
            byte len = AnimationUtil.readByte();
            intTables[i] = new int[len];
            for (int j = 0; j < len; j++) intTables[i][j] = AnimationUtil.readInt();
        }
        count = AnimationUtil.readByte();
        byteTables = new byte[count][];
        for (int i = 0; i < count; i++) {
            byte len = AnimationUtil.readByte();
            byteTables[i] = new byte[len];
            for (int j = 0; j < len; j++) byteTables[i][j] = AnimationUtil.readByte();
        }
    }

    // copy two tables into the first 0xFF00FF placeholder position
    private void blendTables(int from[], int to[], int fromTable, int toTable) {
        // A negative table index skips the copy. The first 0xFF00FF in from marks where the next
        // table starts, and to is written at the same offset, so to must be at least as long.
        // If from holds no placeholder, at stays -1 and the copy fails. A copied table that itself
        // contains 0xFF00FF would make the next call start inside it.
        if (fromTable < 0 || toTable < 0) return;
        int fromColors[] = intTables[fromTable];
        int toColors[] = intTables[toTable];
        int at = -1;
        int len = from.length;
        for (int k = 0; k < len; k++) {
            if (from[k] != 0xFF00FF) continue;
            at = k;
            break;
        }
        System.arraycopy(fromColors, 0, from, at, fromColors.length);
        System.arraycopy(toColors, 0, to, at, toColors.length);
    }

    public final int[] intTable(int id) {
        return intTables[id];
    }

    public final byte[] byteTable(int i) {
        return byteTables[i];
    }

    public final void applyPalette(int id, int from[], int to[]) {
        // A negative id falls back to character 0's appearance row.
        byte[] table = GameLogic.profile.characterStats[id >= 0 ? id : 0];

        // Both arrays are filled with the placeholder first, so the blends below lay their tables
        // out one after another in call order. Moving one call shifts the offset of every table
        // after it. to must be at least as long as from.
        int i = from.length;
        while (--i >= 0) {
            to[i] = 0xff00ff;
            from[i] = 0xff00ff;
        }

        // Each call pairs a fixed source table (16, 39, 25, 35, 36, 37, 38, then 5) with a target
        // chosen by one byte of the character's row: table[3] to table[9] index byteTables[1] to
        // byteTables[7], and table[1] indexes byteTables[0]. A negative lookup result skips that
        // pair.
        blendTables(from, to, 16, byteTables[1][table[3]]);
        blendTables(from, to, 39, byteTables[2][table[4]]);
        blendTables(from, to, 25, byteTables[3][table[5]]);
        blendTables(from, to, 35, byteTables[4][table[6]]);
        blendTables(from, to, 36, byteTables[5][table[7]]);
        blendTables(from, to, 37, byteTables[6][table[8]]);
        blendTables(from, to, 38, byteTables[7][table[9]]);
        blendTables(from, to, 5, byteTables[0][table[1]]);
    }

    // ============================================================================
    // path search
    // ============================================================================

    /** Clear the marker points. */

    public final void resetMarkers() {
        // Only the count resets; old pairs are overwritten by later addMarker calls.
        markerCount = 0;
    }

    private static final int max_num_of_markers = 10;
    /** Add a marker point; with option bit 1 the search avoids these cells. */

    public final void addMarker(int x, int y) {
        // Markers past the tenth are dropped without notice.
        if (markerCount < max_num_of_markers) {
            markers[markerCount << 1] = x;
            markers[(markerCount << 1) + 1] = y;
            markerCount++;
        }
    }

    /**
     * A* search on a 32 x 32 window around start and end; writes the cell centers
     * (2 ints per cell) and returns their int count, 0 = no path.
     */

    public final int findPath(
            int startX, int startY, int endX, int endY,
            int flags, int outPath[]) {
        // All per-cell state is cleared on every call, so results never depend on an earlier
        // search.
        openCount = 0;
        for (int col = 0; col < 32; col++) {
            for (int row = 0; row < 32; row++) {
                parentGrid[col][row] = 0;
                gCost[col][row] = 0;
                totalCost[col][row] = 0;
                hCost[col][row] = 0;
            }
            closedBits[col] = 0;
        }
        pathFlags = flags;
        startCol = toCell(startX);
        startRow = toCell(startY);
        endCol = toCell(endX);
        endRow = toCell(endY);

        // Only the end cell is tested here; a blocked start cell is still expanded.
        if (!isOpenCell(endCol, endRow)) return 0;

        // The window is centered on the midpoint of start and end: columns 10 and 20 give origin
        // (30 - 32) >> 1 = -1, so start and end sit at window columns 11 and 21. Cells too far
        // apart to fit in the window make the search return 0.
        originCol = (startCol + endCol - 32) >> 1;
        originRow = (startRow + endRow - 32) >> 1;
        int winCol = startCol - originCol;
        int	winRow = startRow - originRow;
        if (winCol < 0 || winRow < 0 || winCol >= 32 || winRow >= 32) return 0;
        winCol = endCol - originCol;
        winRow = endRow - originRow;
        if (winCol < 0 || winRow < 0 || winCol >= 32 || winRow >= 32) return 0;

        pushOpen(startCol - originCol, startRow - originRow);
        boolean done = false;

        while (!done) {
            int best = -1;
            int bestCost = Integer.MAX_VALUE;
            // Linear scan for the lowest g + h; on a tie the earliest open entry wins.
            for (int idx = 0; idx < openCount; idx++) {
                int openCol = openList[idx] & 0xff;
                int openRow = (openList[idx] >> 8) & 0xff;
                if (bestCost > totalCost[openCol][openRow]) {
                    bestCost = totalCost[openCol][openRow];
                    best = idx;
                }
            }
            // An empty open set means the end cannot be reached inside the window.
            if (best == -1) return 0;

            int col = openList[best] & 0xff;
            int row = (openList[best] >> 8) & 0xff;
            // dir 0 and 1 step left and right in column, 2 and 3 up and down in row.
            for (int dir = 0; dir < 4; dir++) {
                int nextCol = col + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
                int nextRow = row + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
                boolean blocked;
                // Neighbours outside the window, blocked in the grid, or already closed are
                // skipped.
                if (nextCol >= 0 && nextRow >= 0 && nextCol < 32 && nextRow < 32) {
                    blocked = !isOpenCell(nextCol + originCol, nextRow + originRow)
                            || (closedBits[nextCol] & 1L << nextRow) > 0L;
                } else {
                    blocked = true;
                }
                if (blocked) {
                    continue;
                }
                // A newly opened cell takes the current cell as parent, then gets its path cost
                // and its heuristic.
                if (pushOpen(nextCol, nextRow)) {
                    setParent(nextCol, nextRow, col, row);
                    updateGCost(nextCol, nextRow);
                    int dc = endCol - originCol - nextCol;
                    int dr = endRow - originRow - nextRow;
                    if (dc < 0) dc = -dc;
                    if (dr < 0) dr = -dr;
                    int penalty = 0;
                    if ((pathFlags & 1) != 0) {
                        for (int m = 0; m < markerCount; m++) {
                            if (nextCol + originCol != markers[m << 1]
                                    || nextRow + originRow != markers[(m << 1) + 1])
                                continue;
                            penalty = 250;
                            break;
                        }
                    }
                    // The heuristic is 24 per cell of Manhattan distance, plus 250 on a marked
                    // cell under option bit 1; 3 columns and 2 rows from the end give 120.
                    hCost[nextCol][nextRow] = (dc * 24) + (dr * 24) + penalty;
                    updateTotal(nextCol, nextRow);
                    continue;
                }
                // An already open cell is re-parented when reaching it through the current cell is
                // cheaper; the comparison uses stepCost without the turn cost that updateGCost
                // then adds.
                if (gCost[col][row] + stepCost(nextCol, nextRow)
                        < gCost[nextCol][nextRow]) {
                    setParent(nextCol, nextRow, col, row);
                    updateGCost(nextCol, nextRow);
                    updateTotal(nextCol, nextRow);
                }
            }
            // The expanded cell is closed and removed by moving the last open entry into its
            // place.
            int acol = openList[best] & 0xff;
            int arow = (openList[best] >> 8) & 0xff;
            closedBits[acol] |= 1L << arow;
            openList[best] = openList[openCount - 1];
            openCount--;
            // The search ends only after the end cell itself has been expanded.
            if (col == endCol - originCol && row == endRow - originRow) done = true;
        }

        // pcol and prow start out of range and guard the unwind against a parent entry that points
        // to its own cell.
        int pcol = 0x7fffffff;
        int prow = 0x7fffffff;
        int col = endCol - originCol;
        int row = endRow - originRow;
        int tcol = startCol - originCol;
        int trow = startRow - originRow;
        int len = 0;
        while (col >= 0 && row >= 0 && col < 32 && row < 32 && (col != tcol || row != trow)
                && (pcol != col || prow != row)) {
            // Unwinds from the end cell along the parents and stops at the start, which is left
            // out. A start next to the end yields one cell; a start equal to the end yields 0, the
            // same as no path.
            short parent = parentGrid[col][row];
            if (parent == -1) break;
            pathBuffer[len++] = (short) (col | (row << 8));
            pcol = col;
            prow = row;
            col = parent & 0xff;
            row = (parent >> 8) & 0xff;
        }
        // The buffer holds the path end first, so it is read backwards to write cell centers from
        // start to end; outPath needs two ints per cell.
        for (int i = 0; i < len; i++) {
            col = (pathBuffer[len - i - 1] & 0xff) + originCol;
            row = ((pathBuffer[len - i - 1] >> 8) & 0xff) + originRow;
            outPath[i << 1] = cellCenter(col);
            outPath[(i << 1) + 1] = cellCenterAlt(row);
        }
        // Returns the int count, twice the cell count, so a three-cell path returns 6.
        return len << 1;
    }

    /** Add to the open set if not already present. */

    private boolean pushOpen(int col, int row) {
        // Example: column 5, row 3 packs to 0x0305. Returns false when the cell is already open.
        short packed = (short) (col | (row << 8));
        for (int k = 0; k < openCount; k++) if (openList[k] == packed) return false;
        openList[openCount] = packed;
        openCount++;
        return true;
    }

    private void setParent(int col, int row, int parentCol, int parentRow) {
        parentGrid[col & 0xff][row & 0xff] = (short) (parentCol | (parentRow << 8));
    }

    // cost of entering a cell under the active search options
    private int stepCost(int col, int row) {
        // Without option bit 2 or 4 every step costs 15. With either, a 0x20 cell costs 5 under
        // bit 2 and 50 under bit 4 alone, and a 0x10 cell costs 10. Window coordinates are shifted
        // by the origin to read the grid.
        if ((pathFlags & 6) == 0) return 15;
        int flags = getOccupancy(col + originCol, row + originRow);
        if ((flags & 0x20) != 0) {
            if ((pathFlags & 2) != 0) return 5;
            return 50;
        }
        if ((flags & 0x10) != 0) return 10;
        return 15;
    }

    /** Path cost of a cell from its parent; option bit 8 adds 20 for a turn. */

    private void updateGCost(int col, int row) {
        // The parent comes from parentGrid, so setParent must run before this.
        int parentCol = parentGrid[col & 0xff][row & 0xff] & 0xff;
        int parentRow = (parentGrid[col & 0xff][row & 0xff] >> 8) & 0xff;
        int parentCost = gCost[parentCol][parentRow];
        int turnCost = 0;
        if ((pathFlags & 8) != 0) {
            int grandCol = parentGrid[parentCol][parentRow] & 0xff;
            int grandRow = (parentGrid[parentCol][parentRow] >> 8) & 0xff;
            // A turn is charged when grandparent, parent and cell share neither a column nor a
            // row: 2,3 then 3,3 then 3,4 costs 20, while 1,3 then 2,3 then 3,3 stays on row 3 and
            // costs 0.
            if ((grandCol != parentCol || parentCol != col) && (grandRow != parentRow || parentRow != row)) turnCost = 20;
        }
        gCost[col][row] = parentCost + stepCost(col, row) + turnCost;
    }

    private void updateTotal(int col, int row) {
        // Stores f = g + h, which the selection loop in findPath compares.
        totalCost[col & 0xff][row & 0xff] =
                hCost[col & 0xff][row & 0xff] + gCost[col & 0xff][row & 0xff];
    }
}
