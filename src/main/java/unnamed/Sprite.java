package unnamed;

/**
 * A growable text buffer of UTF-16 chars. Texts from the text pages carry the placeholders %0 to
 * %9, which format and formatAll fill in.
 */
public final class Sprite {

    private char[] chars;
    private int length;

    public Sprite() {
        this(16);
    }

    public Sprite(int capacity) {
        chars = new char[capacity > 0 ? capacity : 1];
    }

    public Sprite(String text) {
        this(text.length());
        length = text.length();
        text.getChars(0, length, chars, 0);
    }

    public final int length() {
        return length;
    }

    /**
     * Chars added by growing read as 0, as in StringBuffer.
     */
    public final void setLength(int n) {
        if (n > chars.length) {
            char[] grown = new char[Math.max(n, chars.length * 2)];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
        for (int i = length; i < n; i++) {
            chars[i] = 0;
        }
        length = n;
    }

    public final char charAt(int index) {
        return chars[index];
    }

    public final void setCharAt(int index, char c) {
        chars[index] = c;
    }

    public final void append(Sprite text) {
        int start = length;
        setLength(start + text.length);
        System.arraycopy(text.chars, 0, chars, start, text.length);
    }

    /**
     * A new buffer with placeholder %0 replaced by arg.
     */
    public final Sprite format(Sprite arg) {
        return formatAll(new Sprite[] {arg});
    }

    /**
     * A new buffer with each placeholder %i replaced by args[i]; placeholders past the end of
     * args, and any other %, stay as they are.
     */
    public final Sprite formatAll(Sprite[] args) {
        Sprite out = new Sprite(length + 16);
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            int arg = i + 1 < length ? chars[i + 1] - '0' : -1;
            if (c == '%' && arg >= 0 && arg <= 9 && arg < args.length) {
                out.append(args[arg]);
                i++;
            } else {
                out.setLength(out.length + 1);
                out.chars[out.length - 1] = c;
            }
        }
        return out;
    }

    public final Sprite copy() {
        Sprite out = new Sprite(length);
        out.append(this);
        return out;
    }

    /**
     * A new buffer holding this text followed by s.
     */
    public final Sprite concat(String s) {
        Sprite out = copy();
        out.append(new Sprite(s));
        return out;
    }
}
