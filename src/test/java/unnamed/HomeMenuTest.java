package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Home upkeep (objects break or get dirty, a hint tells of it, repair and clean fix
 * them, the state is kept), and the in-game menu (options, help, save and quit).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeMenuTest {

    /** Object types (tools/gen_data.py TYPES). */
    private static final int DOOR = 9;
    private static final int TOILET = 11;
    private static final int FRIDGE = 12;
    private static final int TV = 20;
    private static final int FRONT_DOOR = 22;
    /** Menu texts: TV on (command 93), off (94), clean (73), repair (74). */
    private static final int TV_ON = 294;
    private static final int TV_OFF = 141;
    private static final int CLEAN = 252;
    private static final int REPAIR = 253;
    /** State flags of an object: on, broken, dirty. */
    private static final int ON = 64;
    private static final int BROKEN = 256;
    private static final int DIRTY = 512;
    /** In-game menu texts, the hints option, the first help topic. */
    private static final int RESUME = 467;
    private static final int OPTIONS = 470;
    private static final int HELP = 296;
    private static final int SAVE_QUIT = 518;
    private static final int HINTS = 546;
    private static final int HELP_TOPIC = 653;

    @BeforeClass
    public static void toTheWorld() {
        Phone.toWorld();
    }

    /** The TV breaks with use, the hint tells of it, it stays broken after a trip, repair fixes it. */
    @Test
    public void a_theTvBreaksWithUseAndIsRepaired() {
        Object tv = Phone.entity(TV);
        // Switches the TV on and off until wear breaks it, for at most 40 tries.
        for (int i = 0; i < 40 && !has(tv, BROKEN); i++) {
            // Waits for the player to stand idle so the next order is taken.
            Phone.waitIdle(10000);
            Phone.pointAt(tv);
            Phone.press(Phone.FIRE);
            Phone.choose("Game.activeMenu", has(tv, ON) ? TV_OFF : TV_ON);
        }
        assertTrue(has(tv, BROKEN));
        assertTrue(hintShown(9));
        // Leaving the home and coming back must keep the broken flag.
        Phone.travel(DOOR, 42);
        Phone.travel(FRONT_DOOR, 0);
        // Looked up again after the trip, so the flag is read from the home as it was entered
        // again.
        tv = Phone.entity(TV);
        assertTrue(has(tv, BROKEN));
        Phone.waitIdle(10000);
        Phone.pointAt(tv);
        Phone.press(Phone.FIRE);
        Phone.choose("Game.activeMenu", REPAIR);
        Phone.waitIdle(15000);
        assertFalse(has(tv, BROKEN));
    }

    /** Objects that get dirty (toilet, shower) do so after long wear, with their own hint; cleaning fixes them. */
    @Test
    public void b_aWornToiletGetsDirtyAndIsCleaned() {
        Object toilet = Phone.entity(TOILET);
        // Adding 301 of wear in one call makes the toilet dirty but not broken.
        Phone.call(toilet, "accumulateCooldown", new Object[] {new Integer(301)});
        assertTrue(has(toilet, DIRTY));
        assertFalse(has(toilet, BROKEN));
        assertTrue(hintShown(10));
        Phone.waitIdle(10000);
        Phone.pointAt(toilet);
        Phone.press(Phone.FIRE);
        Phone.choose("Game.activeMenu", CLEAN);
        Phone.waitIdle(15000);
        assertFalse(has(toilet, DIRTY));
    }

    /**
     * The in-game menu opens the in-game options (a change is saved in the settings
     * record) and help, and saves and quits to the main menu; Continue brings the game back,
     * with the home's object state.
     */
    @Test
    public void c_theInGameMenuOpensOptionsAndHelpAndSavesAndQuits() throws IOException {
        Phone.waitIdle(10000);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(((Boolean) Phone.get("MatchController", "pauseOpen")).booleanValue());
        Phone.choose("MatchController.pauseMenu", OPTIONS);
        assertEquals(1, Phone.get("activeIndex"));
        Phone.choose("AnimationUtil.menuLinks", HINTS);
        // Index 11 of record 0 is the hints setting; FIRE toggles it and the record is written at
        // once.
        assertEquals(0, Phone.record(0)[11]);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.record(0)[11]);
        Phone.press(Phone.CLEAR);
        assertEquals(-1, Phone.get("activeIndex"));
        Phone.choose("MatchController.pauseMenu", HELP);
        assertEquals(3, Phone.get("activeIndex"));
        // A help topic opens as activeIndex 4; two CLEARs go back through help to the in-game
        // menu.
        Phone.choose("AnimationUtil.lineTable", HELP_TOPIC);
        assertEquals(4, Phone.get("activeIndex"));
        Phone.press(Phone.CLEAR);
        Phone.press(Phone.CLEAR);
        assertEquals(-1, Phone.get("activeIndex"));
        assertTrue(((Boolean) Phone.get("MatchController", "pauseOpen")).booleanValue());
        // The fridge is broken just before saving, so the test can check that object state is in
        // the saved game.
        Phone.call(Phone.entity(FRIDGE), "accumulateCooldown", new Object[] {new Integer(301)});
        int minutes = minutes();
        Phone.choose("MatchController.pauseMenu", SAVE_QUIT);
        Phone.waitFor("currentScreen", 7, 10000);
        assertEquals(1, Phone.get("currentState"));
        byte[] game = Phone.record(1);
        assertNotNull(game);
        // The game record starts with the int 5.
        assertEquals(5, new DataInputStream(new ByteArrayInputStream(game)).readInt());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // State 0 is the world running again from the save.
        Phone.waitFor("currentState", 0, 10000);
        Phone.frames(10);
        // The clock goes on from the saved time, at most a few minutes later.
        assertTrue(minutes() >= minutes && minutes() < minutes + 5);
        assertTrue(has(Phone.entity(FRIDGE), BROKEN));
    }

    /** While the in-game menu is open the world waits; Resume closes the menu. */
    @Test
    public void d_theWorldWaitsWhileTheInGameMenuIsOpen() {
        Phone.waitIdle(10000);
        Phone.press(Phone.SOFT_LEFT);
        int minutes = minutes();
        // With the menu open, 40 frames must leave the clock where it was.
        Phone.frames(40);
        assertEquals(minutes, minutes());
        Phone.choose("MatchController.pauseMenu", RESUME);
        assertFalse(((Boolean) Phone.get("MatchController", "pauseOpen")).booleanValue());
        Phone.frames(40);
        assertTrue(minutes() > minutes);
    }

    private static boolean has(Object entity, int flag) {
        return (((Number) Phone.get(entity, "stateFlags")).intValue() & flag) != 0;
    }

    /** Whether the one-time hint has been shown (AnimationUtil.isHintShown). */
    private static boolean hintShown(int hint) {
        return ((Boolean) Phone.call("AnimationUtil", "isHintShown", new Object[] {new Integer(hint)})).booleanValue();
    }

    private static int minutes() {
        return ((Number) Phone.call(Phone.get("GameLogic", "profile"), "getTotalMinutes", new Object[0])).intValue();
    }
}
