package unnamed;

/**
 * The frame loop, on its own thread: queued keys, drawing, one state-machine step, then the frame
 * is shown (screens that read keys take the key snapshot in AnimationUtil.showFrame).
 * The first frame runs load phase 0, which enters the loading screen (Screen).
 */
final class GameLoop implements Runnable {

    /** Shortest frame, in milliseconds. */
    private static final int FRAME_MS = 50;

    private final GameScreen screen;
    /** Cleared to end the loop. */
    volatile boolean running = true;
    /** Set by GameApp.resume; the next frame locks the game and re-enters the scene. */
    volatile boolean resumed;
    private boolean started;

    GameLoop(GameScreen screen) {
        this.screen = screen;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            // Frames take at least FRAME_MS. A frame that ran longer still sleeps 1 ms, which lets
            // other threads run.
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame. */
    void frame() {
        screen.processEvents();
        screen.render();
        // The resume flag is only set once paused has been cleared, so the lock and the scene
        // re-entry happen on the first frame that runs again.
        if (resumed) {
            resumed = false;
            AnimationUtil.locked = true;
            GameLogic.enterScene();
        }
        // While paused, events are still drained and render is still called, but the state machine
        // does not step and nothing is flushed.
        if (GameApp.app.paused) {
            return;
        }
        // stopState runs exactly once, on the first unpaused frame.
        if (!started) {
            started = true;
            AnimationUtil.stopState();
        }
        AnimationUtil.updateState();
        // After shutdown the display is gone and a flush would wait for it forever.
        if (running) {
            screen.flushGraphics();
        }
    }
}
