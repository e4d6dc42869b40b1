/*
 * Boots the game once, then uses Phone to read, write and call game fields and methods by name and
 * to press keys, so every test works on one running game and its stored records. record(n) reads
 * store record n through Renderer.readRecord: record 1 is the game record and record 0 holds
 * settings. The first four tests save, reset and load those records directly. The rest walk the
 * new-game screens with keys: appearance (screen 10), district (11), traits (12), name (13) and
 * confirm (18). The last test starts the world, saves and quits, and checks that Continue restores
 * the game.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The settings and game records, then a new game played with keys: appearance, district,
 * traits, name and start, and Continue after saving from the world. Each test goes on from
 * where the last one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    /**
     * Empty argument list for the no-argument AnimationUtil methods called through call(String).
     */
    private static final Object[] NONE = new Object[0];

    @BeforeClass
    public static void boot() {
        // Runs only once for the class, so the record store and screen state carry over from test
        // to test.
        Phone.start();
        Phone.toMainMenu();
    }

    private static Object profile() {
        return Phone.get("GameLogic", "profile");
    }

    private static int number(Object object, String name) {
        return ((Number) Phone.get(object, name)).intValue();
    }

    /** Character-creation slot of the player (GameState.getCharacterStat(0, slot)). */
    private static int look(int slot) {
        // Row 0 of characterStats is the player; the array is live, so b_ can write slot 2 in
        // place and a load must overwrite it.
        return ((byte[][]) Phone.get(profile(), "characterStats"))[0][slot];
    }

    private static byte[] traits() {
        // The player's five trait slots, where -1 marks an empty slot (h_traits starts from {1,
        // -1, -1, -1, -1}).
        return ((byte[][]) Phone.get(profile(), "characterSchedules"))[0];
    }

    private static short[] homeSlots() {
        // The live slotKinds array of the save data; writes such as homeSlots()[5] = 42 change the
        // game directly.
        return (short[]) Phone.get(Phone.get("GameLogic", "saveData"), "slotKinds");
    }

    private static String text(Object sprite) {
        // Only the first length chars of the buffer form the text; anything after them is ignored.
        return new String((char[]) Phone.get(sprite, "chars"), 0, number(sprite, "length"));
    }

    private static byte[] record(int n) {
        // Returns null when the record does not exist, which a_ relies on for a first run.
        return (byte[]) Phone.call("Renderer", "readRecord", new Object[] {new Integer(n)});
    }

    private static void call(String name) {
        Phone.call("AnimationUtil", name, NONE);
    }

    private static void waitWorld(int state) {
        // Advances one frame at a time and fails with the expected state in the message after 100
        // frames.
        for (int i = 0; ((Number) Phone.get("MatchController", "state")).intValue() != state; i++) {
            assertTrue("world state " + state, i < 100);
            Phone.frames(1);
        }
    }

    /** Sets a field of a game object, or a static one when object is a class name. */
    private static void set(Object object, String name, Object value) throws Exception {
        // A String names a class resolved through Phone.type and its static field is set with a
        // null receiver; setAccessible allows private fields.
        Class type = object instanceof String ? Phone.type((String) object) : object.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(object instanceof String ? null : object, value);
    }

    @Test
    public void a_missingGameRecordIsResetAndWritten() throws Exception {
        // A first run: no game record, and the main menu has no Continue after New game.
        assertNull(record(1));
        // Menu entry 6 must not be text 334 yet; j_continue expects 334 there once a game has been
        // saved.
        assertFalse(((short[]) Phone.get("AnimationUtil", "mainMenu"))[6] == 334);
        set(profile(), "gold", new Integer(1));
        call("loadProgress");
        assertEquals(700, number(profile(), "gold"));
        // The freshly written record begins with the int 5, read big-endian by DataInputStream.
        assertEquals(5, new DataInputStream(new ByteArrayInputStream(record(1))).readInt());
    }

    @Test
    public void b_gameRecordReadsBackFieldForField() throws Exception {
        // Every field is given a non-default value so that each one tells a loaded value from a
        // reset one.
        Object p = profile();
        set(p, "gold", new Integer(4321));
        set(p, "totalMinutes", new Integer(1500));
        set(p, "cityIndex", new Integer(1));
        System.arraycopy(new byte[] {3, 5, 7, 9, 11}, 0, traits(), 0, 5);
        ((byte[][]) Phone.get(p, "characterStats"))[0][2] = 3;
        ((int[]) Phone.get(p, "skillXp"))[1] = 77;
        homeSlots()[5] = 42;
        set("AnimationUtil", "shownHints", new Integer(0x11));
        call("saveProgress");
        // Resetting between save and load (gold back to 700) shows the later values come from the
        // record, not from memory.
        call("resetProgress");
        assertEquals(700, number(p, "gold"));
        call("loadProgress");
        assertEquals(4321, number(p, "gold"));
        assertEquals(1500, number(p, "totalMinutes"));
        assertEquals(1, number(p, "cityIndex"));
        assertArrayEquals(new byte[] {3, 5, 7, 9, 11}, traits());
        assertEquals(3, look(2));
        assertEquals(77, ((int[]) Phone.get(p, "skillXp"))[1]);
        assertEquals(42, homeSlots()[5]);
        // shownHints is written on AnimationUtil and travels with the game record through save and
        // load.
        assertEquals(0x11, Phone.get("shownHints"));
    }

    @Test
    public void c_badOrShortGameRecordResets() throws Exception {
        // The valid record is kept only to compare the length of the record rewritten after each
        // reset.
        byte[] good = record(1);
        // A four-byte record holding just the int 4, while a fresh record begins with 5; loading
        // it falls back to the reset values.
        byte[] bad = {0, 0, 0, 4};
        Phone.call("Renderer", "writeRecord", new Object[] {new Integer(1), bad});
        call("loadProgress");
        assertEquals(700, number(profile(), "gold"));
        // After a reset the record is written again at its full length.
        assertEquals(good.length, record(1).length);
        // Cut after the gold: the read stops inside the record, and what it read is reset.
        byte[] cut = new byte[40];
        System.arraycopy(good, 0, cut, 0, 40);
        Phone.call("Renderer", "writeRecord", new Object[] {new Integer(1), cut});
        call("loadProgress");
        assertEquals(700, number(profile(), "gold"));
        // The trait written as 3 in b_ is back to -1, the empty slot, so fields read before the
        // cut are reset too.
        assertEquals(-1, traits()[0]);
        assertFalse(homeSlots()[5] == 42);
        assertEquals(good.length, record(1).length);
    }

    @Test
    public void d_settingsRecordReadsBackFieldForField() throws Exception {
        int page = Phone.get("currentPage");
        // A Sprite built by reflection is put in as player name 0; resetSettings then writes "A"
        // into this same object, which text(name) reads.
        Object name = Phone.type("Sprite").getConstructor(new Class[] {String.class})
                .newInstance(new Object[] {"ZED"});
        ((Object[]) Phone.get("AnimationUtil", "playerNames"))[0] = name;
        ((boolean[]) Phone.get("AnimationUtil", "gameSaved"))[0] = true;
        set("AnimationUtil", "savedFoundGoals", new Long(5));
        set("AnimationUtil", "savedDoneGoals", new Long(1L << 40));
        call("saveSettings");
        call("resetSettings");
        assertEquals("A", text(name));
        call("loadSettings");
        assertEquals("ZED", text(name));
        assertTrue(((boolean[]) Phone.get("AnimationUtil", "gameSaved"))[0]);
        assertEquals(5L, ((Long) Phone.get("AnimationUtil", "savedFoundGoals")).longValue());
        assertEquals(1L << 40, ((Long) Phone.get("AnimationUtil", "savedDoneGoals")).longValue());
        // The current page must come through save, reset and load with its value unchanged.
        assertEquals(page, Phone.get("currentPage"));
    }

    /** Appearance: rows, values and their images, the abandon dialog. */
    @Test
    public void e_appearance() {
        // FIRE on the main menu opens the appearance screen (10).
        Phone.press(Phone.FIRE);
        Phone.waitFor("currentScreen", 10, 5000);
        Phone.press(Phone.DOWN);
        // DOWN then RIGHT moves the cursor to the first row and steps slot 0 from 0 to 1.
        Phone.press(Phone.RIGHT);
        assertEquals(1, look(0));
        // frameCache columns 31 and 32 hold images 14 and 21, the female and male body sheets.
        Object[] frames = ((Object[][]) Phone.get("AnimationUtil", "frameCache"))[0];
        // With slot 0 at 1, only column 31 is loaded; column 32 is loaded once slot 0 returns to
        // 0.
        assertNotNull(frames[31]);
        assertNull(frames[32]);
        Phone.press(Phone.DOWN);
        // The buffer is cloned because the game changes the live array in place, so the later
        // comparison needs a copy taken beforehand.
        int[] colours = (int[]) ((int[]) Phone.get("AnimationUtil", "indexBuffer")).clone();
        Phone.press(Phone.LEFT);
        assertEquals(1, look(1));
        assertFalse(Arrays.equals(colours, (int[]) Phone.get("AnimationUtil", "indexBuffer")));
        // Two presses up return to the slot 0 row, and LEFT sets it back to 0.
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.LEFT);
        assertEquals(0, look(0));
        assertNotNull(frames[32]);
        // CLEAR opens the abandon dialog (screen 17); SOFT_LEFT stays on appearance (10), while
        // CLEAR then FIRE leaves for the main menu (7).
        Phone.press(Phone.CLEAR);
        assertEquals(17, Phone.get("currentScreen"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(10, Phone.get("currentScreen"));
        Phone.press(Phone.CLEAR);
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.get("currentScreen"));
    }

    /** Hidden rows are skipped; switching row 175 on offers row 174 with a colour of its table. */
    @Test
    public void f_optionalRows() {
        Phone.press(Phone.FIRE);
        Phone.waitFor("currentScreen", 10, 5000);
        // The starting row is the same one e_ began from; six DOWN presses reach item 7 (slot 6).
        Phone.press(Phone.DOWN, 6);
        assertEquals(7, Phone.get("selectedItem"));
        Phone.press(Phone.LEFT);
        // LEFT on item 7 sets slot 6 to one more than slot 5.
        assertEquals(look(5) + 1, look(6));
        Phone.press(Phone.DOWN);
        // Item 8 is reached in one step only once slot 6 has been set.
        assertEquals(8, Phone.get("selectedItem"));
    }

    /** District: Next only after a district is chosen. */
    @Test
    public void g_district() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("currentScreen", 11, 5000);
        // rightSoftKey 0 means Next is not offered until a district has been chosen.
        assertEquals(0, ((Number) Phone.get("GameLogic", "rightSoftKey")).intValue());
        Phone.press(Phone.DOWN);
        // DOWN and FIRE choose district 1.
        Phone.press(Phone.FIRE);
        assertEquals(1, number(profile(), "cityIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("currentScreen", 12, 5000);
    }

    /** Traits: opposite traits replace each other, a sixth is refused, Next only with five. */
    @Test
    public void h_traits() {
        // Trace: FIRE takes trait 0, DOWN and FIRE take trait 1, which replaces 0 and gives {1,
        // -1, -1, -1, -1}.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertArrayEquals(new byte[] {1, -1, -1, -1, -1}, traits());
        // FIRE on trait 1 again and UP put the cursor back on trait 0; the loop then takes traits
        // 0, 2, 4 and 6 and leaves the cursor on 8.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.FIRE);
            Phone.press(Phone.DOWN, 2);
        }
        Phone.press(Phone.SOFT_RIGHT);
        // With only four traits, SOFT_RIGHT stays on screen 12.
        assertEquals(12, Phone.get("currentScreen"));
        // FIRE takes trait 8 as the fifth; trait 10, two rows down, would be a sixth and is
        // refused, so the slots stay {0, 2, 4, 6, 8}.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertArrayEquals(new byte[] {0, 2, 4, 6, 8}, traits());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("currentScreen", 13, 5000);
    }

    /** Name: letters, at most 8, CLEAR deletes; confirming starts the world with the choices. */
    @Test
    public void i_nameAndStart() throws Exception {
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        assertEquals("CZ", text(Phone.get("AnimationUtil", "nameText")));
        Phone.press(Phone.RIGHT, 7);
        // Seven RIGHT presses add only six letters because a name holds at most 8 characters;
        // CLEAR then deletes the last, giving "CZAAAAA".
        assertEquals("CZAAAAAA", text(Phone.get("AnimationUtil", "nameText")));
        Phone.press(Phone.CLEAR);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("currentScreen", 18, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("currentState", 0, 10000);
        // Record 0 holds the 8-char name after 29 bytes, with the deleted place stored as a space,
        // followed by a boolean that is true once the game has been saved.
        DataInputStream settings = new DataInputStream(new ByteArrayInputStream(record(0)));
        settings.skipBytes(29);
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < 8; i++) {
            name.append(settings.readChar());
        }
        assertEquals("CZAAAAA ", name.toString());
        assertTrue(settings.readBoolean());
        // District 1 starts with skill 1 at level 1 and one of item 7.
        assertEquals(65536, ((int[]) Phone.get(profile(), "skillXp"))[1]);
        assertEquals(1, ((byte[]) Phone.get(profile(), "itemCounts"))[7]);
        assertArrayEquals(new byte[] {0, 2, 4, 6, 8}, traits());
        // The row choices from f_optionalRows come through into the started world.
        assertEquals(look(5) + 1, look(6));
    }

    /** Save and quit from the world, then Continue brings the game back. */
    @Test
    public void j_continue() throws Exception {
        // A new game opens with the district's card (state 19); FIRE closes it (state 5).
        waitWorld(19);
        Phone.press(Phone.FIRE);
        waitWorld(5);
        set(profile(), "gold", new Integer(2500));
        set(profile(), "totalMinutes", new Integer(3000));
        // SOFT_LEFT opens the pause menu; UP then FIRE saves and returns to the main menu, where
        // gold shows the reset value 700.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(((Boolean) Phone.get("MatchController", "pauseOpen")).booleanValue());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("currentScreen", 7, 10000);
        assertEquals(700, number(profile(), "gold"));
        short[] menu = (short[]) Phone.get("AnimationUtil", "mainMenu");
        assertEquals(334, menu[6]);
        // With entry 334 present, DOWN and FIRE select it and load the game.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("currentState", 0, 10000);
        assertEquals(2500, number(profile(), "gold"));
        int minutes = number(profile(), "totalMinutes");
        // A few frames pass after loading, so the clock may have moved up to 3 minutes past 3000.
        assertTrue(minutes + "", minutes >= 3000 && minutes < 3004);
        assertEquals(1, number(profile(), "cityIndex"));
        assertArrayEquals(new byte[] {0, 2, 4, 6, 8}, traits());
    }
}
