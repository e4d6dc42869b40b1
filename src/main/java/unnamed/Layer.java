package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A tile map of 8 x 4 pixel cells drawn from a tileset image. A layer with a buffer (createBuffer)
 * keeps the visible area in a wrapped off-screen image and lays out only the strips a scroll
 * exposes; a linked layer (the overlay) is laid out into the same buffer after it.
 */
public final class Layer {

    /**
     * One cell is 8 x 4 pixels; draw and floorDiv use these sizes to convert pixels to cells.
     */
    private static final int TILE_W = 8;
    private static final int TILE_H = 4;

    /** Tile per cell, row-major; -1 is empty. */
    byte[] tiles;
    /** Size in cells. */
    int width;
    int height;
    Layer linked;
    /** Set when the whole buffer must be laid out again. */
    boolean dirty;
    /** True once the layer draws through its buffer. */
    boolean buffered;
    /** Top-left of the view in layer pixels, 16.16. */
    int posX;
    int posY;
    /** The on-screen area. */
    int boundX;
    int boundY;
    int areaWidth;
    int areaHeight;
    /** Layer pixel shown at the buffer's logical top-left. */
    int anchorX;
    int anchorY;
    /** Buffer position of that pixel (the wrap offset). */
    int wrapX;
    int wrapY;
    ImageHolder image;
    /** (kind, x, y) triples to spawn, x and y in layer pixels. */
    short[] spriteEntries;
    /** (id, x, y) triples to spawn as kind 24. */
    short[] fixedEntries;
    private ImageHolder sheet;

    Layer(int cols, int rows, ImageHolder sheet) {
        this.sheet = sheet;
        width = cols;
        height = rows;
        tiles = new byte[cols * rows];
    }

    /**
     * Reads a fixed map: resource levelIndex of AnimationUtil's image list (map_*.bin).
     */
    Layer(int levelIndex, ImageHolder sheet) {
        this.sheet = sheet;
        // Positions the resource reader. The reads below must follow the file's order: width,
        // height, one byte per cell, then the two entry lists.
        AnimationUtil.isImageAvailable(levelIndex);
        width = AnimationUtil.readShort();
        height = AnimationUtil.readShort();
        tiles = new byte[width * height];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = AnimationUtil.readByte();
        }
        spriteEntries = readEntries();
        fixedEntries = readEntries();
    }

    private static short[] readEntries() {
        // The stored count is of triples, so the array holds three shorts per entry.
        short[] entries = new short[AnimationUtil.readShort() * 3];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = AnimationUtil.readShort();
        }
        return entries;
    }

    void setBounds(int x, int y, int w, int h) {
        boundX = x;
        boundY = y;
        areaWidth = w;
        areaHeight = h;
    }

    /**
     * Creates the buffer for the bounds; the next view update lays it out whole.
     */
    void createBuffer() {
        image = new ImageHolder(areaWidth, areaHeight);
        buffered = true;
        dirty = true;
    }

    /**
     * Lays out the rectangle x, y, w, h: full draws into the buffer, where (0, 0) shows layer
     * pixel (tileX, tileY); otherwise it draws on screen, where (boundX, boundY) shows it.
     */
    void layoutArea(boolean full, int tileX, int tileY, int x, int y, int w, int h) {
        if (full) {
            // In the buffer, x and y are both the target and the offset from the top-left pixel
            // (tileX, tileY).
            draw(image.createPainter(), tileX + x, tileY + y, w, h, x, y);
        } else {
            // On screen, the bounds offset is subtracted so that (boundX, boundY) shows layer
            // pixel (tileX, tileY).
            draw(AnimationUtil.renderer, tileX + x - boundX, tileY + y - boundY, w, h, x, y);
        }
    }

    /**
     * The view moved dx pixels across from anchor (ax, ay) with wrap offsets (sx, sy): lays out
     * the exposed columns over the old rows and returns the new x wrap offset.
     */
    int stepX(int tileLx, int sx, int sy, int dx, int ax, int ay) {
        if (dx != 0) {
            // Moving right exposes the strip just past the old right edge; moving left exposes the
            // strip starting at the new left column.
            int lx = dx > 0 ? ax + areaWidth : tileLx;
            // With an area of 176, a moving-right strip lands at wrap(sx + 176) = sx, which is the
            // buffer column the old left edge used.
            drawWrapped(lx, ay, Math.abs(dx), areaHeight, wrap(sx + lx - ax, areaWidth), sy);
        }
        // For example, sx 170 plus dx 10 gives a new wrap offset of 4.
        return wrap(sx + dx, areaWidth);
    }

    /**
     * The view moved dy pixels down from row ay with y wrap offset sy: lays out the exposed rows
     * across the new columns (left tileLx, x wrap offset nx) and returns the new y wrap offset.
     */
    int stepY(int tileTy, int sy, int dy, int ay, int tileLx, int nx) {
        if (dy != 0) {
            int ly = dy > 0 ? ay + areaHeight : tileTy;
            drawWrapped(tileLx, ly, areaWidth, Math.abs(dy), nx, wrap(sy + ly - ay, areaHeight));
        }
        return wrap(sy + dy, areaHeight);
    }

    private static int wrap(int v, int size) {
        // Java's % keeps the sign of v, so -3 % 176 is -3; adding the size turns it into 173.
        v %= size;
        return v < 0 ? v + size : v;
    }

    /** Lays out layer pixels (lx, ly, w, h) into the buffer at (bx, by), split at its edges. */
    private void drawWrapped(int lx, int ly, int w, int h, int bx, int by) {
        Painter painter = image.createPainter();
        // The part that fits before the buffer's right or bottom edge is drawn in place; the rest
        // wraps around to 0.
        int w1 = Math.min(w, areaWidth - bx);
        int h1 = Math.min(h, areaHeight - by);
        draw(painter, lx, ly, w1, h1, bx, by);
        if (w1 < w) {
            draw(painter, lx + w1, ly, w - w1, h1, 0, by);
        }
        if (h1 < h) {
            draw(painter, lx, ly + h1, w1, h - h1, bx, 0);
            if (w1 < w) {
                draw(painter, lx + w1, ly + h1, w - w1, h - h1, 0, 0);
            }
        }
    }

    /**
     * Draws the tiles of layer pixels (lx, ly, w, h) at (tx, ty). The layer that owns the buffer
     * clears the rectangle first, so cells outside the map show black.
     */
    private void draw(Painter painter, int lx, int ly, int w, int h, int tx, int ty) {
        painter.setClipRect(tx, ty, w, h);
        // Only the buffer owner clears the area; a linked layer drawn afterwards keeps what lies
        // beneath it.
        if (buffered) {
            painter.setColor(0);
            painter.fillRect(tx, ty, w, h);
        }
        // The number of tiles in one row of the tileset.
        int cols = sheet.image.getWidth() / TILE_W;
        int col0 = floorDiv(lx, TILE_W);
        int col1 = floorDiv(lx + w - 1, TILE_W);
        int row1 = floorDiv(ly + h - 1, TILE_H);
        for (int row = floorDiv(ly, TILE_H); row <= row1; row++) {
            // Rows outside the map are skipped; the earlier clear leaves them black.
            if (row < 0 || row >= height) {
                continue;
            }
            for (int col = col0; col <= col1; col++) {
                // The tile byte is read unsigned, so 255 (a byte of -1) is empty. Columns outside
                // the map are treated as empty too.
                int tile = col < 0 || col >= width ? 255 : tiles[col + row * width] & 0xFF;
                if (tile != 255) {
                    // With 16 tiles per sheet row, tile 35 is read from (3 * 8, 2 * 4) = (24, 8).
                    painter.drawRegion(sheet, tile % cols * TILE_W, tile / cols * TILE_H, TILE_W, TILE_H, 0,
                            tx + col * TILE_W - lx, ty + row * TILE_H - ly, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private static int floorDiv(int v, int d) {
        // Java division rounds toward zero, so negatives are shifted: floorDiv(-1, 8) = (-1 - 8 +
        // 1) / 8 = -1, not 0.
        return v >= 0 ? v / d : (v - d + 1) / d;
    }
}
