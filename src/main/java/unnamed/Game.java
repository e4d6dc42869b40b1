package unnamed;

/**
 * In-play state that the list drawing reads: the last picked action and the height of the
 * in-game bottom bar.
 */
public final class Game {

    /** Label text id of the last frame laid out while measuring (layout type 11). */
    public static int pendingInput;
    /** Milliseconds of the current match frame. */
    public static int frameDelta;
    /** While set, the next list drawn selects the entry equal to lastAction once. */
    public static boolean reselectLastAction;
    /** [0] is the length of the list that reselectLastAction searches. */
    public static short[] activeMenu;
    /**
     * The text ID of the entry last picked in an interaction menu; set by
     * MatchController.handleMenu.
     */
    public static int lastAction;
    /** Top of the in-game bottom bar; 0 when there is none. */
    public static int menuY;

    /**
     * Only static state; never instantiated.
     */
    private Game() {
    }
}
