/*
 * A thin wrapper that forwards drawing calls to a Graphics object supplied through setGraphics,
 * which must be called before any drawing. Image calls unwrap ImageHolder.image, and region
 * drawing is delegated to Renderer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter {

    Graphics graphics;

    public final void setGraphics(Object obj) {
        // Anything that is not a Graphics object fails here with ClassCastException.
        graphics = (Graphics) obj;
    }

    public final void drawEllipse(int x, int y, int w, int h, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, w, h, 0, 360);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public final void drawRegion(ImageHolder image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        Renderer.drawRegion(graphics, image.image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }

    public final void fillEllipse(int x, int y, int w, int h, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, w, h, 0, 360);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public final int getClipHeight() {
        return graphics.getClipHeight();
    }

    public final int getClipWidth() {
        return graphics.getClipWidth();
    }

    public final int getClipX() {
        return graphics.getClipX();
    }

    public final int getClipY() {
        return graphics.getClipY();
    }

    public final void setClipRect(int x, int y, int width, int height) {
        // Setting the clip and then intersecting it with the same rectangle leaves exactly that
        // rectangle as the clip.
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
    }

    public final void setColor(int rgb24) {
        graphics.setColor(rgb24);
    }
    
    public final void drawImage(ImageHolder image, int x, int y, int anchor) {
        graphics.drawImage(image.image, x, y, anchor);
    }

    Painter() {}
}
