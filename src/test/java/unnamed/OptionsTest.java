/*
 * Starts the MIDlet with a descriptor line carrying MIDlet-Version 9.8.7, then replaces the
 * emulator's static Device with a proxy that logs every vibrate argument and passes all calls on
 * to the real device. Each test presses keys through Phone and checks activeIndex (the open page,
 * -1 for none), scroll offsets, flags on AnimationUtil and Sound, and bytes of settings record 0.
 * Tests share one game session in name order. Bytes of record 0 used here: 8 to 11 hold the four
 * toggles, 12 and 20 start two 8-byte goal masks, 28 holds the language page and 45 a saved-game
 * flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The main menu's Help, About, Options (toggles, language, reset game) and Goals pages, and
 * sound and vibration, played with keys. Each test goes on from where the last one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    /** Durations of the phone's vibrate calls, as the emulated device receives them. */
    private static final Vector vibrations = new Vector();

    @BeforeClass
    public static void boot() throws Exception {
        // The version given here is the one the About text must end with in b1.
        Phone.start("MIDlet-Version: 9.8.7\n");
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        final Object device = field.get(null);
        // Only the device field changes; vibrate is logged first and then forwarded like every
        // other method.
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("vibrate")) {
                    vibrations.addElement(args[0]);
                }
                return method.invoke(device, args);
            }
        }));
        // The proxy is installed before any menu is shown, so every vibrate from then on is
        // logged.
        Phone.toMainMenu();
    }

    private static String text(Object sprite) {
        return new String((char[]) Phone.get(sprite, "chars"), 0, ((Number) Phone.get(sprite, "length")).intValue());
    }

    private static boolean flag(String name) {
        return ((Boolean) Phone.get("AnimationUtil", name)).booleanValue();
    }

    private static int playing() {
        // currentId of the sound player is the playing slot, -1 when nothing plays.
        return ((Number) Phone.get(Phone.get("Sound", "player"), "currentId")).intValue();
    }

    private static Player mediaPlayer() {
        return (Player) Phone.get(Phone.get("Sound", "player"), "mediaPlayer");
    }

    /**
     * Presses key and returns the slot of the sound it starts (-1: none), caught as it starts:
     * a one-note sound may end before the key is released.
     */
    private static int pressCatchingSound(int key) {
        // Keys go straight to the display instead of through Phone.press, so that the player can
        // be polled while the key is still held.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        int id = -1;
        // Polls every 5 ms, at most 300 times, and stops at the first id that is not -1.
        for (int i = 0; i < 300 && id == -1; i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
            id = playing();
        }
        display.keyReleased(key);
        Phone.frames(3);
        return id;
    }

    private static long mask(byte[] record, int at) {
        long m = 0;
        for (int i = 0; i < 8; i++) {
            // Big-endian: the byte at at ends up highest, and & 0xFF keeps negative bytes from
            // spreading sign bits; seven zero bytes and 0x05 give 5.
            m = m << 8 | record[at + i] & 0xFF;
        }
        return m;
    }

    private static boolean menuHas(int id) {
        short[] menu = (short[]) Phone.get("AnimationUtil", "mainMenu");
        // menu[0] is the entry count, entries start at index 5, and menu[2] is the selected index,
        // as used by 922 and 988.
        for (int i = 0; i < menu[0]; i++) {
            if (menu[5 + i] == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a1_helpOpensATopicScrollsItsTextAndBacksOutToTopicsAndMenu() {
        // Text 296 opens Help (page 3); DOWN and FIRE open a topic (page 4).
        Phone.choose("mainMenu", 296);
        assertEquals(3, Phone.get("activeIndex"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.get("activeIndex"));
        assertTrue(text(Phone.get("AnimationUtil", "activeDialog")).startsWith("T703 "));
        Phone.press(Phone.UP);
        // UP at the top keeps offset 0; DOWN twice then UP leaves offset 1.
        assertEquals(0, Phone.get("scrollOffset"));
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.UP);
        assertEquals(1, Phone.get("scrollOffset"));
    }

    @Test
    public void a2_holdingDownScrollsToTheLastPageAndStops() {
        // The last reachable offset is the line count minus the visible lines.
        int last = ((short[]) Phone.get("AnimationUtil", "dialogLines"))[0] - Phone.get("visibleLines");
        assertTrue(last > 2);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(Phone.DOWN);
        // Frame budget for last = 5: 750/60 + 5*375/60 + 10 = 12 + 31 + 10 = 53; holding on must
        // still stop at last.
        Phone.frames(750 / 60 + last * 375 / 60 + 10);
        display.keyReleased(Phone.DOWN);
        Phone.frames(3);
        assertEquals(last, Phone.get("scrollOffset"));
        // Each CLEAR backs out one level: topic to topic list (3), then to the menu (-1, screen
        // 7).
        Phone.press(Phone.CLEAR);
        assertEquals(3, Phone.get("activeIndex"));
        Phone.press(Phone.CLEAR);
        assertEquals(-1, Phone.get("activeIndex"));
        assertEquals(7, Phone.get("currentScreen"));
    }

    @Test
    public void b1_aboutTextEndsWithTheMidletVersionFromTheJad() {
        Phone.choose("mainMenu", 7);
        assertEquals(5, Phone.get("activeIndex"));
        String about = text(Phone.get("AnimationUtil", "activeDialog"));
        assertTrue(about, about.startsWith("T8") && about.endsWith("9.8.7"));
        Phone.press(Phone.CLEAR);
        assertEquals(-1, Phone.get("activeIndex"));
    }

    @Test
    public void c1_optionTogglesAreSavedInRecordZeroAndReadBack() {
        Phone.choose("mainMenu", 470);
        assertEquals(0, Phone.get("activeIndex"));
        // Three toggles are switched off, so record 0 keeps vibration at 1 and the other three at
        // 0.
        Phone.choose("menuTable", 665);
        Phone.choose("menuTable", 125);
        Phone.choose("menuTable", 546);
        byte[] settings = Phone.record(0);
        assertEquals(1, settings[8]);
        assertEquals(0, settings[9]);
        assertEquals(0, settings[10]);
        assertEquals(0, settings[11]);
        // resetSettings turns hints on; loadSettings must bring back the stored off values.
        Phone.call("AnimationUtil", "resetSettings", new Object[0]);
        assertTrue(flag("hintsOn"));
        Phone.call("AnimationUtil", "loadSettings", new Object[0]);
        assertFalse(flag("musicOn") || flag("soundOn") || flag("hintsOn"));
        assertTrue(flag("vibrationOn"));
    }

    @Test
    public void d1_vibrationOptionOffDoesNotVibrateOnVibratesAndBothAreSaved() {
        vibrations.clear();
        Phone.choose("menuTable", 666);
        assertFalse(flag("vibrationOn"));
        assertEquals(0, Phone.record(0)[8]);
        Phone.press(Phone.FIRE);
        assertTrue(flag("vibrationOn"));
        assertEquals(1, Phone.record(0)[8]);
        // Switching vibration off logs no vibration and switching it on logs exactly one, of 420.
        assertEquals(Arrays.asList(new Object[] {new Integer(420)}), vibrations);
    }

    @Test
    public void e1_soundOptionOffStopsOnPlaysUiToggleAndIsNotSaved() {
        byte[] settings = Phone.record(0);
        Phone.choose("menuTable", 589);
        assertFalse(((Boolean) Phone.get("Sound", "enabled")).booleanValue());
        assertEquals(-1, playing());
        assertNull(mediaPlayer());
        // FIRE turns sound back on and plays slot 0; record 0 stays as it was, so the sound
        // setting is not stored.
        assertEquals(0, pressCatchingSound(Phone.FIRE));
        assertTrue(Arrays.equals(settings, Phone.record(0)));
    }

    @Test
    public void e2_hidingTheCanvasStopsTheSound() {
        // FIRE turns sound off, and the next FIRE turns it on and plays slot 0.
        Phone.press(Phone.FIRE);
        assertEquals(0, pressCatchingSound(Phone.FIRE));
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the canvas; sound must stop and the media player be
        // released.
        display.setCurrent(new Form("call"));
        Phone.frames(10);
        assertEquals(-1, playing());
        assertNull(mediaPlayer());
        display.setCurrent(canvas);
        Phone.frames(30);
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        // After the canvas returns, a key press must still work and leave locked false.
        assertFalse(flag("locked"));
    }

    @Test
    public void f1_languageSwitchesLiveBackRestoresItFireSavesIt() {
        Phone.choose("menuTable", 3);
        assertEquals(6, Phone.get("activeIndex"));
        // DOWN switches the page at once; SOFT_LEFT undoes it and returns to Options (page 0).
        Phone.press(Phone.DOWN);
        assertEquals(1, ((Number) Phone.get("Renderer", "page")).intValue());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, ((Number) Phone.get("Renderer", "page")).intValue());
        assertEquals(0, Phone.get("activeIndex"));
        Phone.choose("menuTable", 3);
        Phone.press(Phone.DOWN);
        // FIRE keeps the new page and stores 1 at byte 28; choosing the first entry again stores
        // 0.
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.get("activeIndex"));
        assertEquals(1, Phone.record(0)[28]);
        Phone.choose("menuTable", 3);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.record(0)[28]);
        Phone.press(Phone.CLEAR);
        assertEquals(-1, Phone.get("activeIndex"));
    }

    @Test
    public void g1_goalCompletePlaysWithSoundOnAndNothingPlaysWithSoundOff() {
        // DOWN is pressed until the selection index is 0, so the next action runs on the first
        // entry.
        while (((short[]) Phone.get("AnimationUtil", "mainMenu"))[2] != 0) {
            Phone.press(Phone.DOWN);
        }
        Phone.newGame();
        for (int i = 0; ((Number) Phone.get("MatchController", "state")).intValue() != 5; i++) {
            assertTrue(i < 100);
            Phone.press(Phone.FIRE);
        }
        long discovered = ((Number) Phone.get("AnimationUtil", "foundGoals")).longValue();
        // Lowest set bit of the found mask; for 0b1010 the goal is 1 and next at 945 is 3.
        int goal = Long.numberOfTrailingZeros(discovered);
        Object profile = Phone.get("GameLogic", "profile");
        Phone.call(profile, "triggerEvent", new Object[] {new Integer(goal)});
        // With sound on, the goal plays slot 1 as MIDI.
        assertEquals(1, playing());
        assertEquals("audio/midi", mediaPlayer().getContentType());
        for (int i = 0; !((Boolean) Phone.get("MatchController", "pauseOpen")).booleanValue(); i++) {
            assertTrue(i < 20);
            Phone.press(Phone.CLEAR);
        }
        Phone.choose("MatchController.pauseMenu", 470);
        assertEquals(1, Phone.get("activeIndex"));
        // Options in the pause menu is page 1; FIRE on it switches sound off.
        Phone.press(Phone.FIRE);
        assertEquals(-1, playing());
        Phone.press(Phone.CLEAR);
        int next = Long.numberOfTrailingZeros(discovered & ~(1L << goal));
        Phone.call(profile, "triggerEvent", new Object[] {new Integer(next)});
        assertEquals(-1, playing());
        assertNull(mediaPlayer());
    }

    @Test
    public void g2_goalsOverviewCountsTheMasksSavedInRecordZero() {
        // Text 518 leaves the world for the main menu, and text 283 opens the goals overview
        // (screen 8).
        Phone.choose("MatchController.pauseMenu", 518);
        Phone.waitFor("currentScreen", 7, 10000);
        Phone.choose("mainMenu", 283);
        assertEquals(8, Phone.get("currentScreen"));
        Phone.frames(5);
        byte[] settings = Phone.record(0);
        int total = ((Number) Phone.call(Phone.get("GameLogic", "profile"), "getEventCount", new Object[0])).intValue();
        Object[] texts = (Object[]) Phone.get("AnimationUtil", "exprTemps");
        // Bits at byte 20 count the two goals triggered in g1, shown in text 3 against the total
        // event count; text 4 counts the mask at byte 12.
        assertEquals(2, Long.bitCount(mask(settings, 20)));
        assertEquals("T284" + 2 + "T280" + total, text(texts[3]));
        assertEquals("T285" + Long.bitCount(mask(settings, 12)) + "T280" + total, text(texts[4]));
        Phone.press(Phone.CLEAR);
        assertEquals(7, Phone.get("currentScreen"));
    }

    @Test
    public void h1_resetGameNoKeepsTheSaveYesClearsIt() {
        assertTrue(menuHas(334));
        byte[] game = Phone.record(1);
        Phone.choose("mainMenu", 470);
        // Text 543 opens the reset dialog (page 2); SOFT_LEFT backs out and leaves byte 45 and
        // record 1 unchanged.
        Phone.choose("menuTable", 543);
        assertEquals(2, Phone.get("activeIndex"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.get("activeIndex"));
        assertEquals(1, Phone.record(0)[45]);
        assertTrue(Arrays.equals(game, Phone.record(1)));
        // FIRE reopens the dialog and SOFT_RIGHT confirms: byte 45 and both masks are cleared,
        // record 1 is rewritten and entry 334 disappears.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(-1, Phone.get("activeIndex"));
        byte[] settings = Phone.record(0);
        assertEquals(0, settings[45]);
        assertEquals(0L, mask(settings, 12) | mask(settings, 20));
        assertFalse(Arrays.equals(game, Phone.record(1)));
        assertFalse(menuHas(334));
        short[] menu = (short[]) Phone.get("AnimationUtil", "mainMenu");
        // After the reset the selection rests on entry 470.
        assertEquals(470, menu[5 + menu[2]]);
    }
}
