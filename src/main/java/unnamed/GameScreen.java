/*
 * A full-screen canvas fixed at 176x208 that turns device key callbacks into game key bit masks.
 * Each press or release is recorded as a mask and also queued in a 16-slot ring. processEvents,
 * run once per tick, folds the masks into pressedKeys and replays the queued events to
 * AnimationUtil. render swaps in this screen's Painter and draws the outro when needed, but does
 * nothing until init has created the loop and painter. Visibility changes pause and resume the
 * application.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {

    /**
     * Set by the constructor. resetInput reaches the queue through it, so a screen must exist
     * first.
     */
    private static GameScreen instance = null;
    private Painter painter;
    GameLoop loop;
    // ring buffer of queued key events (16 entries)
    private int[] eventTypes;
    private int[] keyCodes;
    private long[] eventTimes;
    private int queueTail;
    private int queueHead;
    private static int pressedKeys;
    private static int newlyPressed;
    private static int repeatedKeys;
    private static int releasedKeys;
    /**
     * While positive, all key callbacks are ignored. processEvents lowers it by one per tick.
     */
    private static int inputLockTicks;
    private Graphics graphics;
    private boolean initialized;

    public static long elapsedTime() {
        return System.currentTimeMillis() - GameApp.app.startTime;
    }

    public final int getWidth() {
        return 176;
    }

    public final int getHeight() {
        return 208;
    }

    GameScreen() {
        super(false);
        this.eventTypes = new int[16];
        this.keyCodes = new int[16];
        this.eventTimes = new long[16];
        this.queueTail = 0;
        this.queueHead = 0;
        this.initialized = false;
        this.setFullScreenMode(true);
        this.graphics = this.getGraphics();
        GameScreen.instance = this;
    }

    final void processEvents() {
        if (GameScreen.inputLockTicks > 0) {
            --GameScreen.inputLockTicks;
        }
        // Keys released last tick are removed before new presses are added, so a key pressed and
        // released within one tick still reads as down. With A pressed, released and newly
        // pressed: (A & ~A) | A = A. A also stays in releasedKeys, so it is dropped on the next
        // tick.
        GameScreen.pressedKeys = (GameScreen.pressedKeys &= ~GameScreen.releasedKeys) | GameScreen.newlyPressed;
        GameScreen.releasedKeys &= GameScreen.newlyPressed;
        GameScreen.newlyPressed = 0;
        GameScreen.repeatedKeys = 0;
        while (this.queueTail != this.queueHead) {
            final int eventType = this.eventTypes[this.queueHead];
            // Types 3 and 4 carry a ready mask in keyCodes. The other types carry device codes
            // that are converted here.
            final int keyMask = (this.eventTypes[this.queueHead] == 3 || this.eventTypes[this.queueHead] == 4) ? this.keyCodes[this.queueHead] : keyToMask(this.keyCodes[this.queueHead]);
            ++this.queueHead;
            if (this.queueHead == 16) {
                this.queueHead = 0;
            }
            // Only press (1) and release (2) events are forwarded.
            if (eventType == 1) {
                AnimationUtil.keyPressed(keyMask);
            }
            if (eventType == 2) {
                AnimationUtil.keyReleased(keyMask);
            }
        }
    }

    // maps a device key code to the game's key bit mask
    private static int keyToMask(final int keyCode) {
        if (keyCode == -1) {
            return 1;
        }
        if (keyCode == -2) {
            return 2;
        }
        if (keyCode == -3) {
            return 4;
        }
        if (keyCode == -4) {
            return 8;
        }
        if (keyCode == -5) {
            return 16;
        }
        if (keyCode == -6) {
            return 32;
        }
        if (keyCode == -8) {
            return 524288;
        }
        if (keyCode == -11) {
            return 8388608;
        }
        if (keyCode == -7) {
            return 64;
        }
        // Digit keys map to consecutive bits from 128, so KEY_NUM3 gives 128 << 3 = 1024. Unlisted
        // codes give 0.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 128 << keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 131072;
        }
        if (keyCode == KEY_POUND) {
            return 262144;
        }
        return 0;
    }

    public static void resetInput() {
        GameScreen.releasedKeys = 0;
        GameScreen.repeatedKeys = 0;
        GameScreen.newlyPressed = 0;
        GameScreen.pressedKeys = 0;
        GameScreen.inputLockTicks = 0;
        // Moving the tail to the head empties the queue.
        GameScreen.instance.queueTail = GameScreen.instance.queueHead;
    }

    protected final void keyPressed(final int keyCode) {
        if (GameScreen.inputLockTicks > 0) {
            return;
        }
        this.enqueueEvent(1, keyCode, System.currentTimeMillis() - GameApp.app.startTime);
        GameScreen.newlyPressed |= keyToMask(keyCode);
    }

    protected final void keyReleased(final int keyCode) {
        if (GameScreen.inputLockTicks > 0) {
            return;
        }
        GameScreen.releasedKeys |= keyToMask(keyCode);
        this.enqueueEvent(2, keyCode, System.currentTimeMillis() - GameApp.app.startTime);
    }

    /**
     * Repeats set only a mask and are not queued. processEvents clears the mask every tick.
     */
    protected final void keyRepeated(final int keyCode) {
        if (GameScreen.inputLockTicks > 0) {
            return;
        }
        GameScreen.repeatedKeys |= keyToMask(keyCode);
    }

    /**
     * Because one slot is sacrificed to tell full from empty, at most 15 events are held, and a
     * 16th push discards the oldest.
     */
    private void enqueueEvent(final int type, final int keyCode, final long time) {
        this.eventTypes[this.queueTail] = type;
        this.keyCodes[this.queueTail] = keyCode;
        this.eventTimes[this.queueTail] = time;
        ++this.queueTail;
        if (this.queueTail == 16) {
            this.queueTail = 0;
        }
        // when full, drop the oldest event
        if (this.queueTail == this.queueHead) {
            ++this.queueHead;
            if (this.queueHead == 16) {
                this.queueHead = 0;
            }
        }
    }

    protected final void render() {
        if (this.loop != null && this.painter != null) {
            // A canvas that is not shown forces a pause and resume cycle before the paused check.
            if (!isShown()) {
                GameApp.app.pause();
                GameApp.app.resume();
            }
            if (GameApp.app.paused) {
                return;
            }
            this.painter.setGraphics(this.graphics);
            this.painter.setClipRect(0, 0, this.getWidth(), this.getHeight());
            try {
                this.painter.fillRect(-4, -4, 2, 2);
                if (AnimationUtil.locked && !GameLogic.frameDrawn) {
                    GameLogic.drawOutro();
                }
                // Only when the renderer changes is the current image reset, so unrelated frames
                // keep it.
                if (AnimationUtil.defaultRenderer != this.painter) {
                    AnimationUtil.defaultRenderer = this.painter;
                    AnimationUtil.setImage(null);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Runs once. Repeat calls keep the first loop and painter.
     */
    final void init() {
        if (this.initialized) {
            return;
        }
        this.loop = new GameLoop(this);
        this.painter = Renderer.createPainter();
        this.initialized = true;
    }

    protected final void hideNotify() {
        // Sound is stopped before the application pauses.
        Sound.getInstance().stopAll();
        GameApp.app.pause();
    }

    protected final void showNotify() {
        GameApp.app.resume();
    }
}
