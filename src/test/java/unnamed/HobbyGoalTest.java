/*
 * Starts one new game and plays hobbies, goals, hints and messages in the world, reading and
 * setting fields of the player profile and of MatchController by name. Tests run in name order on
 * the shared profile: b levels painting and c finishes it, d to f fill and empty the goal slots, i
 * travels elsewhere. Waiting is counted in frames, capped at 200 by each helper, rather than in
 * time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Hobbies, goals and wishes, announcements and hints, played in the world. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HobbyGoalTest {

    /**
     * One skill level in skillXp units. Painting at level 1 adds a quarter level, so four paints
     * go from 65536 to 65536 + 4 * 16384 = 131072, level 2.
     */
    private static final int LEVEL = 65536;
    /**
     * Looked up once in newGame; later tests change its arrays in place.
     */
    private static Object profile;

    @BeforeClass
    public static void newGame() {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();
        profile = Phone.get("GameLogic", "profile");
    }

    private static int mc(String name) {
        return ((Number) Phone.get("MatchController", name)).intValue();
    }

    private static int p(String name) {
        return ((Number) Phone.get(profile, name)).intValue();
    }

    private static int[] xp() {
        return (int[]) Phone.get(profile, "skillXp");
    }

    private static int note(String array) {
        // Element 0 of a MatchController array, the value of the card in front.
        return ((int[]) Phone.get("MatchController", array))[0];
    }

    private static boolean held(int goal) {
        return ((Boolean) Phone.call("AnimationUtil", "isGoalDone", new Object[] {new Integer(goal)})).booleanValue();
    }

    private static void call(String name, int arg) {
        Phone.call(profile, name, new Object[] {new Integer(arg)});
    }

    /** Waits until the MatchController int field has the value. */
    private static void await(String name, int value) {
        // At most 200 frames; the final assertion names the field, so a timeout shows which one
        // stuck.
        for (int i = 0; i < 200 && mc(name) != value; i++) {
            Phone.frames(1);
        }
        assertEquals(name, value, mc(name));
    }

    /**
     * Waits until the card in front has the value in the MatchController array, closing the
     * cards that other events (a moodlet ending, a hint) put before it.
     */
    private static void front(String array, int value) {
        // Each pass either drops the front card with CLEAR or waits one frame, 200 passes in all;
        // a wanted card behind two others costs two presses.
        for (int i = 0; i < 200 && (mc("noteCount") == 0 || note(array) != value); i++) {
            if (mc("noteCount") > 0) {
                Phone.press(Phone.CLEAR);
            } else {
                Phone.frames(1);
            }
        }
        assertEquals(array, value, note(array));
    }

    /** Paints at the easel: cursor on it, FIRE, "paint"; waits until the order has ended. */
    private static void paint() {
        use(21, 149);
    }

    /** Picks the menu text on the first object of the type; waits until the order has ended. */
    private static void use(int type, int text) {
        Phone.closeCards();
        Phone.pointAt(Phone.entity(type));
        Phone.press(Phone.FIRE);
        Phone.choose("Game.activeMenu", text);
        Object u = Phone.get("MatchController", "leader");
        // Waits until the leader's command is 0 or a state-19 card interrupts it, as c's mastery
        // card does, then 3 more frames.
        for (int i = 0; i < 200 && ((Number) Phone.get(u, "command")).intValue() != 0 && mc("state") != 19; i++) {
            Phone.frames(1);
        }
        Phone.frames(3);
    }

    @Test
    public void a_openingCardClosesWithFire() {
        // The opening card is kind 0 in state 19 and takes FIRE only at cardState 2; FIRE returns
        // to state 5.
        await("state", 19);
        assertEquals(0, Phone.get("cardKind"));
        Phone.waitFor("cardState", 2, 5000);
        Phone.press(Phone.FIRE);
        assertEquals(5, mc("state"));
        // A far negative queueTimer keeps goal offers away until d sets the timer.
        Phone.set(profile, "queueTimer", new Integer(-1000000000));
    }

    @Test
    public void b_paintingOpensThePanelAndLevelsTheSkillUp() {
        assertEquals(LEVEL, xp()[0]);
        for (int i = 1; i <= 4; i++) {
            paint();
            // Each paint opens info row 18 and adds a quarter level; CLEAR closes the row to -1.
            assertEquals(18, mc("infoRow"));
            assertEquals(LEVEL + i * LEVEL / 4, xp()[0]);
            Phone.press(Phone.CLEAR);
            assertEquals(-1, mc("infoRow"));
        }
        // Text 413 is the card after the level-up.
        assertEquals(413, note("noteText"));
        Phone.closeCards();
        // Level 2 needs paint and canvas: without them the easel refuses and no experience comes.
        paint();
        assertEquals(356, note("noteText"));
        assertEquals(2 * LEVEL, xp()[0]);
    }

    @Test
    public void c_masteryShowsTheCelebrationCardAndCompletesItsGoal() {
        // 5 * 65536 - 16384 = 311296, one paint short of 327680, the level 5 mastery. Items 3 and
        // 4 (paint and canvas) are stocked so the easel does not refuse.
        xp()[0] = 5 * LEVEL - LEVEL / 4;
        byte[] items = (byte[]) Phone.get(profile, "itemCounts");
        items[3] = 5;
        items[4] = 5;
        paint();
        // Mastery shows card kind 4 at once and completes goal 16.
        assertEquals(19, mc("state"));
        assertEquals(4, Phone.get("cardKind"));
        assertTrue(held(16));
        Phone.waitFor("cardState", 2, 5000);
        Phone.press(Phone.FIRE);
        assertEquals(5, mc("state"));
        assertEquals(5 * LEVEL, xp()[0]);
        Phone.press(Phone.CLEAR);
        Phone.closeCards();
    }

    @Test
    public void d_goalIsOfferedAndTakenIntoASlot() {
        // With queueTimer at 119500 the offer comes soon. front waits for the offer card (kind 3)
        // with goal 0 queued; FIRE puts it in slot 0, clearing queuedGoal, and title 510 follows.
        Phone.set(profile, "queueTimer", new Integer(119500));
        front("noteKind", 3);
        assertEquals(0, p("queuedGoal"));
        Phone.press(Phone.FIRE);
        byte[] slots = (byte[]) Phone.get(profile, "queueSlots");
        assertEquals(0, slots[0]);
        assertEquals(-1, p("queuedGoal"));
        front("noteTitle", 510);
        Phone.closeCards();
    }

    @Test
    public void e_fullSlotsRefuseAnOfferWhichThenExpires() {
        byte[] slots = (byte[]) Phone.get(profile, "queueSlots");
        // With goal 0 in slot 0, slots 0 to 3 are all held.
        slots[1] = 7;
        slots[2] = 10;
        slots[3] = 2;
        Phone.set(profile, "queueTimer", new Integer(119500));
        front("noteKind", 3);
        int offered = p("queuedGoal");
        Phone.press(Phone.FIRE);
        // FIRE is refused with text 504 and the offer stays queued; at 239500 it expires with
        // title 511 and queuedGoal -1.
        front("noteText", 504);
        assertEquals(offered, p("queuedGoal"));
        Phone.closeCards();
        Phone.set(profile, "queueTimer", new Integer(239500));
        front("noteTitle", 511);
        assertEquals(-1, p("queuedGoal"));
        Phone.closeCards();
    }

    @Test
    public void f_completingGoalsFreesSlotsAndPaysTheRewards() {
        byte[] slots = (byte[]) Phone.get(profile, "queueSlots");
        // Event 0 completes the goal in slot 0, freeing it to -1 and showing title 513.
        call("triggerEvent", 0);
        assertEquals(-1, slots[0]);
        assertTrue(held(0));
        front("noteTitle", 513);
        int gold = p("gold");
        call("triggerEvent", 20);
        assertEquals(gold + 600, p("gold"));
        // Events 0 to 25 add 5600 in all on top of event 20's first 600, and repeating event 3
        // adds nothing.
        for (int k = 0; k < 26; k++) {
            call("triggerEvent", k);
        }
        assertEquals(gold + 600 + 600 + 5000, p("gold"));
        call("triggerEvent", 3);
        assertEquals(gold + 600 + 600 + 5000, p("gold"));
        Phone.closeCards();
    }

    @Test
    public void g_hintIsShownOnceAndOnlyWithHintsOn() {
        Object[] hint = new Object[] {new Byte((byte) 20), new Integer(133), new Integer(652)};
        // The same hint id twice gives one card; with hintsOn off, the new id 21 shows none.
        // hintsOn is restored before the assertion so it is on even if the test fails.
        Phone.call("MatchController", "showHint", hint);
        Phone.call("MatchController", "showHint", hint);
        assertEquals(1, mc("noteCount"));
        Phone.closeCards();
        Phone.set("AnimationUtil", "hintsOn", Boolean.FALSE);
        hint[0] = new Byte((byte) 21);
        Phone.call("MatchController", "showHint", hint);
        Phone.set("AnimationUtil", "hintsOn", Boolean.TRUE);
        assertEquals(0, mc("noteCount"));
    }

    @Test
    public void h_speechLineClosesByItselfAMessageWaitsForAKey() {
        // A speech line with -1 closes itself within 50 frames, whether its text id is 239 or
        // temporary slot -2 holding that text.
        Phone.call("MatchController", "showSpeech", new Object[] {new Integer(239), new Integer(-1)});
        Phone.frames(50);
        assertEquals(0, mc("noteCount"));
        // -2 is the last of the temporary text slots -12..-2.
        Object line = Phone.call("AnimationUtil", "getBuffer", new Object[] {new Integer(239)});
        Phone.call("AnimationUtil", "storeResult", new Object[] {new Integer(-2), line});
        Phone.call("MatchController", "showSpeech", new Object[] {new Integer(-2), new Integer(-1)});
        Phone.frames(50);
        assertEquals(0, mc("noteCount"));
        // A message stays after 70 frames and closes only on FIRE.
        Phone.call("MatchController", "showMessage", new Object[] {new Integer(572)});
        Phone.frames(70);
        assertEquals(1, mc("noteCount"));
        Phone.press(Phone.FIRE);
        assertEquals(0, mc("noteCount"));
    }

    /**
     * The festival district's public instrument is the player's to play, while the district's
     * residents stand about: it gives experience and completes goal 1, held in a slot.
     */
    @Test
    public void i_playingInTheFestivalDistrictCompletesItsGoal() {
        // Three trips reach the district, where unit 2 must be present. Goal 1 goes straight into
        // slot 0, and playing (type 18, text 150) gives half a level, 32768, then frees the slot.
        Phone.travel(9, 42);
        Phone.travel(23, 41);
        Phone.travel(30, 40);
        assertTrue(Phone.call("MatchController", "findUnitById", new Object[] {new Integer(2)}) != null);
        byte[] slots = (byte[]) Phone.get(profile, "queueSlots");
        slots[0] = 1;
        use(18, 150);
        assertEquals(18, mc("infoRow"));
        assertEquals(LEVEL / 2, xp()[1]);
        assertEquals(-1, slots[0]);
        front("noteTitle", 513);
    }
}
