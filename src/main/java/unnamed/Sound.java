package unnamed;

/**
 * The sound facade: static calls that play the sounds loaded into slots, through one player (a
 * SoundPlayer, which implements the media side). Nothing plays while enabled is false.
 */
public abstract class Sound {

    /** Sound on or off, chosen on the sound prompt and in the options. */
    public static boolean enabled;
    /** The player; also the path for vibration (vibrate). */
    public static Sound player;
    /** Sound bytes per slot. */
    private static byte[][] sounds = new byte[2][];

    boolean wavSupported;
    /** Loop count for the next play. */
    int loopCount;
    /** Slot of the sound started last, -1 for none. */
    int currentId = -1;
    /** The media player prepared for the current slot. */
    Object mediaPlayer;

    public static void init() {
        player = new SoundPlayer();
    }

    /**
     * Reads the bytes of resource name into slot.
     */
    public static void load(int slot, String name) {
        sounds[slot] = AnimationUtil.loadResource(name);
    }

    /**
     * Stops the sound in progress and starts the one in slot, loops times.
     */
    public static void play(int slot, int loops) {
        if (!enabled) {
            return;
        }
        // Only one sound plays at a time, so the one in progress is stopped before the next is
        // prepared.
        stopAll();
        // Set before play so the new sound starts with this loop count.
        player.loopCount = loops;
        player.prepare(slot);
        player.play(slot);
    }

    /**
     * After sound is switched on: creates the player if it is gone.
     */
    public static void start() {
        // release leaves player null; this rebuilds the player but not the sound bytes.
        if (player == null) {
            init();
        }
    }

    /**
     * Once a frame: releases the player of a sound that has ended.
     */
    public static void update() {
        // A currentId of -1 means nothing was started, so only a sound that was started and has
        // ended is released.
        if (player != null && player.currentId != -1 && !player.isPlaying()) {
            player.stop(player.currentId);
        }
    }

    /**
     * Ends the sound in progress, before sound is switched off or after an interruption.
     */
    public static void flush() {
        stopAll();
    }

    public static void stopAll() {
        // After release the player is null, so stopping then does nothing.
        if (player != null) {
            player.stop(player.currentId);
        }
    }

    /** On exit: stops sound and drops the player and the loaded bytes. */
    public static void release() {
        stopAll();
        player = null;
        // A fresh array, so no slot holds bytes until load runs again.
        sounds = new byte[2][];
    }

    public static Sound getInstance() {
        return player;
    }

    /** Full volume; the game has no volume setting. */
    int getVolume() {
        return 100;
    }

    Object getPlayer() {
        return mediaPlayer;
    }

    /**
     * Creates the media player for the sound in slot; none when the slot holds no sound.
     */
    public void prepare(int slot) {
        // An empty slot leaves mediaPlayer null rather than keeping the player of the previous
        // slot.
        mediaPlayer = sounds[slot] == null ? null : createPlayer(sounds[slot]);
    }

    protected abstract Object createPlayer(byte[] data);

    /** Starts the prepared player; id becomes currentId. */
    protected abstract void play(int id);

    /** Stops and closes the player of sound id. */
    protected abstract void stop(int id);

    protected abstract boolean isPlaying();

    public abstract void vibrate(int millis);
}
