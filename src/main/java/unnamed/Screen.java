package unnamed;

/**
 * State group 3, the loading screen: each frame runs the next load phase, which draws its step
 * of the progress bar, until the last phase hands over to the front end (group 1).
 */
public final class Screen {

    private Screen() {
    }

    /** arg is unused (the load phase requests the group with 0). */
    public static void open(int arg) {
        // Empties the bar so the load phases that follow each draw their step from the start.
        AnimationUtil.resetLoadingBar();
    }

    /**
     * Runs once a frame while the loading screen is the current state group.
     */
    public static void update() {
        AnimationUtil.stopState();
    }
}
