/*
 * Drives one running MIDlet, started once in boot, by reading and setting game statics by name and
 * by sending keys, all through Phone. NAME_ASCENDING makes the letter and digit prefixes the run
 * order, and state carries from each test to the next: b1 saves page 1, which b2 reads back, and
 * g1 leaves row 1 highlighted for g2 and h1. i2 ends the MIDlet and its loop thread, so it must
 * stay last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The front end on a first run, played with keys: loading, language, sound prompt, title, main
 * menu, more games, pause and resume, and exit. Each test goes on from where the last one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

    /**
     * Runs once for the class, so every test shares the one started app.
     */
    @BeforeClass
    public static void boot() {
        Phone.start();
    }

    /**
     * The emulator's DisplayAccess for the running MIDlet, used to send raw key presses and
     * releases and to swap the current Displayable.
     */
    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The language byte of the settings record (record 0). */
    private static int savedPage() {
        // Record 0 comes back as bytes and index 28 is read as a signed byte, so a stored 0xFF
        // reads as -1, which b2 expects after a reset.
        return ((byte[]) Phone.call("Renderer", "readRecord", new Object[] {new Integer(0)}))[28];
    }

    private static boolean flag(String type, String name) {
        // The static must hold a Boolean; any other type fails with ClassCastException.
        return ((Boolean) Phone.get(type, name)).booleanValue();
    }

    /** Waits until a static boolean of a game class has the value. */
    private static void waitFlag(String type, String name, boolean on) {
        // Checks before each frame, so at most 80 frames pass before the assertion fails with a
        // message such as "locked stays false".
        for (int i = 0; flag(type, name) != on; i++) {
            assertTrue(name + " stays " + !on, i < 80);
            Phone.frames(1);
        }
    }

    private static int menuRow() {
        // Element 2 of mainMenu is the highlighted row; in e1, UP from row 0 gives 6, the last of
        // 7 entries.
        return ((short[]) Phone.get("AnimationUtil", "mainMenu"))[2];
    }

    @Test
    public void a1_loadingStepsThroughAllPhasesIntoTheFrontEnd() {
        // Once boot has returned, loading is over: state 1 with 3 (loading) before it, load phase
        // 12, and at least 11 bar steps drawn.
        assertEquals(1, Phone.get("currentState"));
        assertEquals(3, Phone.get("previousState"));
        assertEquals(12, ((Number) Phone.get("GameLogic", "phase")).intValue());
        assertTrue(Phone.get("barSteps") >= 11);
    }

    @Test
    public void b1_firstRunLanguageListSwitchesLiveAndFireSavesIt() {
        // On a first run the language list (screen 4) shows with currentPage -1. DOWN changes
        // Renderer.page at once, but currentPage changes only on FIRE, which also writes 1 to the
        // record and moves to screen 5.
        assertEquals(4, Phone.get("currentScreen"));
        assertEquals(-1, Phone.get("currentPage"));
        Phone.press(Phone.DOWN);
        assertEquals(1, ((Number) Phone.get("Renderer", "page")).intValue());
        assertEquals(-1, Phone.get("currentPage"));
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.get("currentScreen"));
        assertEquals(1, Phone.get("currentPage"));
        assertEquals(1, savedPage());
    }

    @Test
    public void b2_settingsRecordIsReadBackAndAnInvalidOneIsReset() throws Exception {
        // Setting currentPage to 0 first shows that loadSettings really overwrites it with the
        // saved 1.
        Field page = Phone.type("AnimationUtil").getDeclaredField("currentPage");
        page.setInt(null, 0);
        Phone.call("AnimationUtil", "loadSettings", new Object[0]);
        assertEquals(1, Phone.get("currentPage"));
        // An 8-byte record, too short to hold byte 28, is taken as invalid: loadSettings sets
        // currentPage to -1 and writes a record whose byte 28 is -1.
        Phone.call("Renderer", "writeRecord", new Object[] {new Integer(0), new byte[] {0, 0, 0, 5, 0, 0, 0, 9}});
        Phone.call("AnimationUtil", "loadSettings", new Object[0]);
        assertEquals(-1, Phone.get("currentPage"));
        assertEquals(-1, savedPage());
        // Puts page 1 back for the later tests; the record itself still holds -1 until h1 saves 0.
        page.setInt(null, 1);
    }

    @Test
    public void c1_soundPromptYesTurnsSoundOn() {
        // FIRE on the sound prompt (screen 5) is the yes answer.
        Phone.press(Phone.FIRE);
        assertTrue(flag("Sound", "enabled"));
        Phone.waitFor("currentScreen", 6, 10000);
    }

    @Test
    public void d1_titleTakesFireOnlyAfterThreeSeconds() {
        // FIRE before frameTime passes 3000 is ignored and the screen stays 6; the loop then waits
        // at most 200 frames.
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.get("currentScreen"));
        for (int i = 0; Phone.get("frameTime") <= 3000; i++) {
            assertTrue(i < 200);
            Phone.frames(1);
        }
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.get("currentScreen"));
    }

    @Test
    public void e1_mainMenuHasNoContinueWithoutASaveAndWraps() {
        // menu[0] is the entry count and the text ids start at index 5; seven entries, none of
        // them a continue entry, since no game has been saved.
        short[] menu = (short[]) Phone.get("AnimationUtil", "mainMenu");
        short[] entries = {419, 383, 283, 470, 296, 7, 276};
        assertEquals(entries.length, menu[0]);
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu[5 + i]);
        }
        Phone.press(Phone.UP);
        assertEquals(6, menuRow());
        Phone.press(Phone.DOWN);
        assertEquals(0, menuRow());
    }

    @Test
    public void f1_moreGamesShowsThePanelTakesKeysAndBackReturns() {
        // Row 1 (text 383) enters state 2, whose panel reports shown; CLEAR goes back to state 1
        // and screen 7.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.get("currentState"));
        Object panel = Phone.get(Phone.get("AnimationUtil", "moreGamesPanel"), "panel");
        assertTrue(((Boolean) Phone.get(panel, "shown")).booleanValue());
        Phone.press(Phone.CLEAR);
        Phone.waitFor("currentState", 1, 3000);
        Phone.waitFor("currentScreen", 7, 5000);
    }

    @Test
    public void g1_hidingTheCanvasLocksTheGameUntilFireIsReleasedAfterShowing() {
        // Row 1 is now highlighted, and the end of the test checks it survived. Making a Form
        // current hides the canvas, which locks the game.
        Phone.press(Phone.DOWN);
        Displayable canvas = display().getCurrent();
        display().setCurrent(new Form("call"));
        waitFlag("AnimationUtil", "locked", true);
        display().setCurrent(canvas);
        Phone.frames(40);
        waitFlag("GameLogic", "frameDrawn", true);
        // A press alone leaves the game locked 5 frames later; only the release of FIRE unlocks
        // it, and it changes neither screen nor row.
        display().keyPressed(Phone.FIRE);
        Phone.frames(5);
        assertTrue(flag("AnimationUtil", "locked"));
        display().keyReleased(Phone.FIRE);
        waitFlag("AnimationUtil", "locked", false);
        assertEquals(7, Phone.get("currentScreen"));
        assertEquals(1, menuRow());
    }

    @Test
    public void g2_pauseAppPausesAndStartAppResumesBehindTheContinueScreen() throws Exception {
        Object app = Phone.get("GameApp", "app");
        // pauseApp and startApp are called through the emulator's MIDlet access; after the resume
        // the game locks again until FIRE.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(((Boolean) Phone.get(app, "paused")).booleanValue());
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(((Boolean) Phone.get(app, "paused")).booleanValue());
        waitFlag("AnimationUtil", "locked", true);
        Phone.frames(45);
        Phone.press(Phone.FIRE);
        waitFlag("AnimationUtil", "locked", false);
        assertEquals(1, menuRow());
    }

    @Test
    public void h1_languageFromOptionsBackRestoresFireKeeps() {
        // From row 1, two DOWNs reach text 470 (row 3). Its FIRE opens index 0; from there UP
        // twice and FIRE opens the language list (index 6).
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.get("activeIndex"));
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.get("activeIndex"));
        // DOWN switches Renderer.page to 0 at once, and SOFT_LEFT backs out to index 0 with page 1
        // restored. FIRE reopens the list, DOWN and FIRE then keep page 0, saving it to the
        // record.
        Phone.press(Phone.DOWN);
        assertEquals(0, ((Number) Phone.get("Renderer", "page")).intValue());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.get("activeIndex"));
        assertEquals(1, ((Number) Phone.get("Renderer", "page")).intValue());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.get("activeIndex"));
        assertEquals(0, Phone.get("currentPage"));
        assertEquals(0, savedPage());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(-1, Phone.get("activeIndex"));
    }

    @Test
    public void i1_exitConfirmNoReturnsToTheMenu() {
        // CLEAR on the main menu opens the exit prompt (screen 19); SOFT_LEFT is no.
        Phone.press(Phone.CLEAR);
        assertEquals(19, Phone.get("currentScreen"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, Phone.get("currentScreen"));
        assertEquals(1, Phone.get("currentState"));
    }

    @Test
    public void i2_exitYesDestroysTheMIDletAndEndsTheLoop() throws Exception {
        // Finds the game loop thread by a GameLoop frame in a thread's stack. The array has 8
        // spare places, since enumerate drops threads that do not fit; if no thread matches, loop
        // stays null and join throws.
        Thread loop = null;
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++) {
            StackTraceElement[] stack = threads[i].getStackTrace();
            for (int j = 0; j < stack.length; j++) {
                if (stack[j].getClassName().equals("unnamed.GameLoop")) {
                    loop = threads[i];
                }
            }
        }
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // CLEAR reopens the exit prompt, and a raw FIRE press answers yes, leading to state -1.
        Phone.press(Phone.CLEAR);
        display().keyPressed(Phone.FIRE);
        Phone.waitFor("currentState", -1, 5000);
        // Sooner than the emulator ends leftover threads (700 ms after notifyDestroyed).
        loop.join(500);
        // Sound.release leaves player null, and the emulator no longer holds a context for the
        // MIDlet.
        assertFalse(loop.isAlive());
        assertNull(Phone.get("Sound", "player"));
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
