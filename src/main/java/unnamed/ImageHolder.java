package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Wraps an lcdui Image: a decoded (immutable) picture, or a mutable one that a painter draws
 * into, such as a layer's buffer.
 */
public final class ImageHolder {

    Image image;

    ImageHolder(Image image) {
        this.image = image;
    }

    /** A blank mutable image. */
    ImageHolder(int width, int height) {
        // MIDP creates a mutable image whose pixels all start white.
        this(Image.createImage(width, height));
    }

    /**
     * A painter that draws into this image; the image must be mutable.
     */
    public Painter createPainter() {
        // lcdui throws IllegalStateException from getGraphics on an immutable image, so only the
        // blank-image constructor suits this method.
        Painter painter = Renderer.createPainter();
        painter.setGraphics(image.getGraphics());
        return painter;
    }

    /**
     * Nothing to release: an lcdui Image keeps no resource besides itself.
     */
    public void dispose() {
    }

    /**
     * Nothing to flush: drawing into an lcdui Image shows at once.
     */
    public void flush() {
    }
}
