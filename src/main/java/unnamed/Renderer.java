package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The engine's platform side: painters and images, the record store, the text pages and the
 * bitmap fonts. Texts are drawn with the current font through AnimationUtil.renderer.
 */
public final class Renderer {

    /** The running MIDlet, for Display calls. */
    public static MIDlet midlet;

    /** Every record lives in this one store; record index i is RMS record id i + 1. */
    private static final String STORE = "save";

    /** Language-neutral texts from hdr (ids 0..3). */
    private static String[] bank;
    private static int pageCount;
    /** pages[page][id], from the text resource. */
    private static String[][] pages;
    private static int page;
    private static Font font;

    /** A bitmap font: glyph rectangles of one image, all of the font's height. */
    private static final class Font {
        ImageHolder image;
        int height;
        int baseline;
        char[] chars;
        /** x, y, width per glyph. */
        short[] rects;
    }

    private Renderer() {
    }

    public static Painter createPainter() {
        return new Painter();
    }

    public static void drawRegion(Graphics g, Image img, int xs, int ys, int w, int h, int transform, int xd, int yd, int anchor) {
        g.drawRegion(img, xs, ys, w, h, transform, xd, yd, anchor);
    }

    /**
     * Decodes a PNG; null when the data is not an image.
     */
    public static ImageHolder createImage(byte[] data, int offset, int length) {
        try {
            return new ImageHolder(Image.createImage(data, offset, length));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Record 0 holds the settings, record 1 the game. Null when the record was never written.
     */
    public static byte[] readRecord(int index) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            // RMS ids start at 1, so index i exists only while index + 1 <= the record count.
            if (index < store.getNumRecords()) {
                data = store.getRecord(index + 1);
            }
        } catch (Exception e) {
        }
        close(store);
        return data;
    }

    /**
     * Records below index are created empty first, so record ids stay index + 1.
     */
    public static void writeRecord(int index, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        try {
            // Filling the gap with empty records keeps index i at record id i + 1. Writing record
            // 1 into an empty store first adds ids 1 and 2.
            while (store.getNumRecords() <= index) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(index + 1, data, 0, data.length);
        } finally {
            // The store is closed even when a write throws; the exception still reaches the
            // caller.
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads hdr: the page (language) count and the language-neutral text bank. Returns the page
     * count.
     */
    public static int parseHeader(byte[] hdr) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(hdr));
        try {
            pageCount = in.readUnsignedByte();
            // Header layout: unsigned byte page count, unsigned short text count, then that many
            // UTF strings.
            bank = readTexts(in, in.readUnsignedShort());
        } catch (IOException e) {
        }
        return pageCount;
    }

    /**
     * Reads the text resource: every page's texts, indexed by text id.
     */
    public static void prepare(byte[] texts) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(texts));
        try {
            int count = in.readUnsignedByte();
            // One text count serves every page, so a text id means the same text on each page.
            int size = in.readUnsignedShort();
            pages = new String[count][];
            for (int i = 0; i < count; i++) {
                pages[i] = readTexts(in, size);
            }
        } catch (IOException e) {
        }
    }

    private static String[] readTexts(DataInputStream in, int count) throws IOException {
        String[] texts = new String[count];
        for (int i = 0; i < count; i++) {
            texts[i] = in.readUTF();
        }
        return texts;
    }

    /**
     * A saved page that exists is kept; -1 (none saved) or an unknown page gives -1.
     */
    public static int resolvePage(int saved) {
        return saved >= 0 && saved < pageCount ? saved : -1;
    }

    public static void setPage(int index) {
        page = index;
    }

    /**
     * The current page; the language list seeds its selected row with it.
     */
    public static int getPage() {
        return page;
    }

    /**
     * Text mode: 1 once a page is applied, 2 while the more-games panel owns the screen. Both use
     * the same pages and fonts here (the panel stand-in draws its own text), so nothing switches.
     */
    public static void setMode(int mode) {
    }

    /** Back from the more-games panel to mode 1; see setMode. */
    public static void reset() {
    }

    public static Sprite loadText(int id, Sprite reuse) {
        return fill(pages[page], id, reuse);
    }

    public static Object getTextBank() {
        return bank;
    }

    public static Sprite loadTextFromBank(Object texts, int id, Sprite reuse) {
        return fill((String[]) texts, id, reuse);
    }

    /**
     * Text id of any page; text 0 of a page is its language's name.
     */
    public static Sprite loadPageText(int index, int id, Sprite reuse) {
        return fill(pages[index], id, reuse);
    }

    /** An id with no text gives an empty text. */
    private static Sprite fill(String[] texts, int id, Sprite reuse) {
        String s = id >= 0 && id < texts.length ? texts[id] : "";
        if (reuse == null) {
            return new Sprite(s);
        }
        // The reused sprite is resized before its chars are overwritten.
        reuse.setLength(s.length());
        for (int i = 0; i < s.length(); i++) {
            reuse.setCharAt(i, s.charAt(i));
        }
        return reuse;
    }

    /**
     * Builds a font from its glyph image and its .rff metrics.
     */
    public static Object createFont(ImageHolder image, byte[] metrics) {
        Font f = new Font();
        f.image = image;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(metrics));
        try {
            // Metrics layout: height and baseline bytes, unsigned short glyph count, then per
            // glyph a char, x and y shorts and a width byte, so widths run 0..255.
            f.height = in.readUnsignedByte();
            f.baseline = in.readUnsignedByte();
            int count = in.readUnsignedShort();
            f.chars = new char[count];
            f.rects = new short[count * 3];
            for (int i = 0; i < count; i++) {
                f.chars[i] = in.readChar();
                f.rects[i * 3] = in.readShort();
                f.rects[i * 3 + 1] = in.readShort();
                f.rects[i * 3 + 2] = (short) in.readUnsignedByte();
            }
        } catch (IOException e) {
        }
        return f;
    }

    public static void setFont(Object f) {
        font = (Font) f;
    }

    public static int getFontHeight() {
        return font.height;
    }

    public static int getBaseline() {
        return font.baseline;
    }

    public static int getDescent() {
        return font.height - font.baseline;
    }

    /** Glyph index of c in the current font, -1 if it has none. */
    private static int glyph(char c) {
        char[] chars = font.chars;
        // Linear search; when a char is listed twice the first entry wins.
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    private static int charWidth(char c) {
        int g = glyph(c);
        // A char with no glyph measures 0, matching drawChars, which skips it.
        return g < 0 ? 0 : font.rects[g * 3 + 2];
    }

    public static int stringWidth(Sprite text) {
        return substringWidth(text, 0, text.length());
    }

    public static int substringWidth(Sprite text, int start, int length) {
        int w = 0;
        for (int i = start; i < start + length; i++) {
            w += charWidth(text.charAt(i));
        }
        return w;
    }

    public static void drawString(Sprite text, int x, int y, int anchor) {
        drawChars(text, 0, text.length(), x, y, anchor);
    }

    /** Draws chars start..end-1 with the current font, placed by a Graphics anchor. */
    private static void drawChars(Sprite text, int start, int end, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centring shifts by half the width rounded down: width 25 moves x left 12.
            x -= substringWidth(text, start, end - start) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= substringWidth(text, start, end - start);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            // Without a vertical flag y is the top. BOTTOM and BASELINE lift it by the font height
            // or the baseline.
            y -= font.height;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.baseline;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.height >> 1;
        }
        Painter painter = AnimationUtil.renderer;
        short[] rects = font.rects;
        for (int i = start; i < end; i++) {
            int g = glyph(text.charAt(i));
            if (g >= 0) {
                // Every glyph is drawn from its top-left corner, after the anchor shift above.
                painter.drawRegion(font.image, rects[g * 3], rects[g * 3 + 1], rects[g * 3 + 2], font.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
                x += rects[g * 3 + 2];
            }
        }
    }

    /**
     * Word-wraps text to width with the current font. The table holds the line count at [0], then
     * start and end (exclusive) of line n at [2n - 1] and [2n]; lines is reused when big enough.
     * The separator (124, '|') forces a break; other breaks fall at the last space that fits, or
     * inside a word that does not fit alone.
     */
    public static short[] wrapText(Sprite text, short[] lines, int width, short separator) {
        int count = 0;
        int lineStart = 0;
        int space = -1;
        int w = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == separator) {
                lines = putLine(lines, ++count, lineStart, i);
                lineStart = i + 1;
                space = -1;
                w = 0;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            w += charWidth(c);
            // Breaking only when i > lineStart keeps at least one char per line, so a glyph wider
            // than width still gets its own line instead of an endless run of empty ones.
            if (w > width && i > lineStart) {
                // Breaks at the last space of this line when there is one; otherwise char i starts
                // the next line.
                int end = space > lineStart ? space : i;
                lines = putLine(lines, ++count, lineStart, end);
                // The space at a break belongs to neither line.
                lineStart = end == space ? end + 1 : end;
                space = -1;
                w = substringWidth(text, lineStart, i + 1 - lineStart);
            }
        }
        // Empty text still gives one empty line. Text ending with the separator gets no trailing
        // empty line.
        if (lineStart < length || count == 0) {
            lines = putLine(lines, ++count, lineStart, length);
        }
        lines[0] = (short) count;
        return lines;
    }

    private static short[] putLine(short[] lines, int n, int start, int end) {
        // Line n writes index 2n, so the table needs 2n + 1 entries.
        if (lines == null || lines.length < 2 * n + 1) {
            // Grows with 20 spare entries (ten more lines), keeping what is already stored. For n
            // = 1 that is 23 entries.
            short[] grown = new short[2 * n + 21];
            if (lines != null) {
                System.arraycopy(lines, 0, grown, 0, lines.length);
            }
            lines = grown;
        }
        lines[2 * n - 1] = (short) start;
        lines[2 * n] = (short) end;
        return lines;
    }

    /**
     * Draws count lines of a wrapText table, from line first (1-based), one font height apart.
     */
    public static void drawWrapped(Sprite text, short[] lines, int first, int count, int x, int y, int anchor) {
        for (int n = first; n < first + count; n++) {
            // Line n spans lines[2n - 1] up to, but not including, lines[2n].
            drawChars(text, lines[2 * n - 1], lines[2 * n], x, y, anchor);
            y += font.height;
        }
    }
}
