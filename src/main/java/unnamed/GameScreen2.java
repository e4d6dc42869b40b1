/*
 * Wraps a single Panel built at 176 by 208 and hands each method call straight to it, so state
 * such as items, data and the shown status lives in that panel.
 */
package unnamed;

public class GameScreen2 {
    /**
     * Created with the object and never replaced, so every forwarded call acts on this same
     * instance.
     */
    private Panel panel = new Panel(176, 208);
    private static final byte MARGIN = 6;
    private static final byte GAP = 8;


    public GameScreen2(int width, int height) {
    }

    public final void showMessage(String message) {
        panel.showMessage(message);
    }

    public final void refresh() {
        panel.refresh();
    }

    public final boolean isShown() {
        return this.panel.isShown();
    }

    public final void addComponent(Painter painter) {
        this.panel.addComponent(painter);
    }

    public final void setItems(Object[] items) {
        this.panel.setItems(items);
    }

    public final byte getValue(int index) {
        return this.panel.getValue(index);
    }

    public final void setData(byte[] data) {
        this.panel.setData(data);
    }

    public final boolean isReady() {
        return this.panel.isReady();
    }
}
