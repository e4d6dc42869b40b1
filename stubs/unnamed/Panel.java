package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the maker's "more games" promotional panel, which GameScreen2 wraps and which
 * can't be had. It only shows the entries of the moregames data (UTF-8, one per line) as a list:
 * UP/DOWN move the selection, the left soft key or CLEAR closes it. It draws with the phone's
 * own font through the painter; the fonts handed to setItems are not used.
 */
public class Panel {

    /** Key masks as GameScreen.keyToMask gives them. */
    private static final int UP = 1;
    private static final int DOWN = 2;
    private static final int LEFT_SOFT = 32;
    private static final int CLEAR = 524288;

    private final int width;
    private final int height;
    private String[] entries;
    private int selected;
    private int top;
    private boolean shown;

    public Panel(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Opens the panel on its list (the real panel's "MAIN_MENU" page). */
    public void showMessage(String page) {
        shown = true;
        selected = 0;
        top = 0;
    }

    /** Keeps the selected entry inside the visible rows. */
    public void refresh() {
        int rows = height / rowHeight() - 1;
        if (selected < top) {
            top = selected;
        } else if (selected >= top + rows) {
            top = selected - rows + 1;
        }
    }

    public boolean isShown() {
        return shown;
    }

    /** Draws the panel into the painter's graphics. */
    public void addComponent(Painter painter) {
        Graphics g = painter.graphics;
        int row = rowHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setFont(Font.getDefaultFont());
        int y = row;
        for (int i = top; i < entries.length && y + row <= height; i++) {
            if (i == selected) {
                g.setColor(0x404080);
                g.fillRect(0, y, width, row);
            }
            g.setColor(0xFFFFFF);
            g.drawString(entries[i], width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += row;
        }
    }

    /** The fonts the real panel draws with; the stand-in draws with the phone's font. */
    public void setItems(Object[] fonts) {
    }

    /**
     * Takes a key mask; 1 when the panel used the key.
     */
    public byte getValue(int key) {
        if (!shown) {
            return 0;
        }
        if (key == UP || key == DOWN) {
            int n = entries.length;
            selected = (selected + (key == UP ? n - 1 : 1)) % n;
            return 1;
        }
        if (key == LEFT_SOFT || key == CLEAR) {
            shown = false;
            return 1;
        }
        return 0;
    }

    /** The moregames data: UTF-8 text, one entry per line; without data the panel stays unready. */
    public void setData(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            return;
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() > 0) {
                lines.addElement(line);
            }
            start = end + 1;
        }
        if (lines.size() > 0) {
            entries = new String[lines.size()];
            lines.copyInto(entries);
        }
    }

    /** True once moregames data with at least one entry is set. */
    public boolean isReady() {
        return entries != null;
    }

    private static int rowHeight() {
        return Font.getDefaultFont().getHeight() + 2;
    }
}
