package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first start creates the canvas and its frame loop, later starts resume.
 * Pausing (hidden canvas, or the phone pausing the MIDlet) stops drawing; on resuming the loop
 * shows the "press to continue" screen.
 */
public class GameApp extends MIDlet {

    public static GameApp app;
    /** Base of GameScreen.elapsedTime. */
    public long startTime;
    /** While set, nothing is drawn and the state machine does not run. */
    public boolean paused;
    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after a pause, so the canvas, the header and the loop thread are
        // created only on the first call.
        if (app == this) {
            resume();
            return;
        }
        app = this;
        startTime = System.currentTimeMillis();
        // These links are set before screen.init and before the loop thread starts.
        Renderer.midlet = this;
        screen = new GameScreen();
        AnimationUtil.canvas = screen;
        AnimationUtil.loadHeader();
        screen.init();
        Display.getDisplay(this).setCurrent(screen);
        // The loop thread starts last, after the canvas is current.
        new Thread(screen.loop).start();
    }

    protected void pauseApp() {
        pause();
    }

    /** Ends the frame loop. */
    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.loop.running = false;
        }
    }

    public void pause() {
        paused = true;
    }

    /**
     * Asks the loop to lock the game behind the "press to continue" screen.
     */
    public void resume() {
        // Only a real pause leads to the lock, so an extra startApp without pauseApp does nothing.
        if (paused) {
            paused = false;
            screen.loop.resumed = true;
        }
    }

    /** Leaves the game (state -1). */
    public static void shutdown() {
        // The loop is stopped first; notifyDestroyed then tells the platform the MIDlet has ended
        // itself.
        app.destroyApp(true);
        app.notifyDestroyed();
    }

    /** A JAD or manifest attribute, e.g. MIDlet-Version. */
    public static String getProperty(String name) {
        return app.getAppProperty(name);
    }
}
