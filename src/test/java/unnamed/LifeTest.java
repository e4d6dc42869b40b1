package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Needs, moodlets and mood, social life and career, and the rules of
 * GameState they rest on: need clamping, moodlets that leave or end in an accident,
 * relationship thresholds, shifts, promotion requirements, three missed shifts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifeTest {

    /**
     * Needs and relationship timers hold whole units times 65536; a full need is 100 * U.
     */
    private static final int U = 65536;
    /** Object types (tools/gen_data.py TYPES): fridge, workplace of career 0. */
    private static final int FRIDGE = 12;
    private static final int WORKPLACE = 19;
    /** Menu texts: snack, greet, compliment, ask for promotion, apply, go to work. */
    private static final int SNACK = 256;
    private static final int GREET = 246;
    private static final int COMPLIMENT = 249;
    private static final int PROMOTION = 250;
    private static final int APPLY = 152;
    private static final int WORK = 153;
    /** Needs: hunger, bladder, hygiene, social. Moodlets: full, smelly, bursting. Faces. */
    private static final int HUNGER = 0;
    private static final int BLADDER = 2;
    private static final int HYGIENE = 3;
    private static final int SOCIAL = 4;
    private static final int FULL = 3;
    private static final int SMELLY = 9;
    private static final int BURSTING = 10;
    private static final int NEUTRAL = 374;
    private static final int CONTENT = 376;
    /** Characters: the neighbour (trait 5, art district), the boss of career 0 (festival). */
    private static final int NEIGHBOUR = 1;
    private static final int BOSS = 2;
    /**
     * Minutes per day. DAY + 520 is day 1, 08:40, and a shift ends at minute 1020 of its day
     * (17:00).
     */
    private static final int DAY = 1440;

    private static Object profile;

    @BeforeClass
    public static void toTheWorld() {
        Phone.toWorld();
        profile = Phone.get("GameLogic", "profile");
    }

    /** A snack fills hunger; the moodlet "full" comes and the mood face follows it. */
    @Test
    public void a_aSnackFillsHungerAndTheMoodFollows() {
        // Relies on a fresh world, where the face is neutral.
        assertEquals(NEUTRAL, num(profile, "currentFace"));
        use(Phone.entity(FRIDGE), SNACK);
        Phone.waitIdle(20000);
        assertTrue(stat(HUNGER) > 95 * U);
        assertTrue(moodlet(FULL));
        assertEquals(CONTENT, num(profile, "currentFace"));
    }

    /** Needs stay within 0..100 (addItemStat; resetBusyTicks holds the needs' drift). */
    @Test
    public void b_needsStayWithin0To100() {
        // Without this, drift could move the needs between addStat and the asserts.
        Phone.call(profile, "resetBusyTicks", new Object[0]);
        addStat(SOCIAL, 500);
        // 500 added stops at 100; 500 taken stops at 0.
        assertEquals(100 * U, stat(SOCIAL));
        addStat(SOCIAL, -500);
        assertEquals(0, stat(SOCIAL));
        addStat(SOCIAL, 60);
    }

    /**
     * A moodlet leaves once its need is no longer met; "bursting" that runs out of time ends in
     * an accident: the bladder is relieved and the player wets the floor (command 4) and is
     * smelly.
     */
    @Test
    public void c_moodletsLeaveOrEndInAnAccident() {
        // From above 95 to above 65, so "full" no longer holds.
        addStat(HUNGER, -30);
        for (int i = 0; i < 100 && moodlet(FULL); i++) {
            play();
        }
        assertFalse(moodlet(FULL));
        assertEquals(NEUTRAL, num(profile, "currentFace"));
        // Stops at 0, which brings on "bursting".
        addStat(BLADDER, -100);
        for (int i = 0; i < 100 && !moodlet(BURSTING); i++) {
            play();
        }
        short[] ids = (short[]) Phone.get(profile, "equippedIds");
        int[] timers = (int[]) Phone.get(profile, "equippedTimers");
        for (int k = 0; k < ids.length; k++) {
            if (ids[k] == BURSTING) {
                // Forces the bursting moodlet's timer so that it runs out during the loop below.
                timers[k] = 19900;
            }
        }
        for (int i = 0; i < 100 && moodlet(BURSTING); i++) {
            play();
        }
        // The accident relieves the bladder to at least 45.
        assertTrue(stat(BLADDER) >= 45 * U);
        assertEquals(4, num(Phone.get("MatchController", "leader"), "command"));
        Phone.waitIdle(20000);
        for (int i = 0; i < 100 && !moodlet(SMELLY); i++) {
            play();
        }
        assertTrue(moodlet(SMELLY));
        // Hygiene is refilled and the loop waits for "smelly" to leave, so the later tests start
        // without it.
        addStat(HYGIENE, 100);
        for (int i = 0; i < 100 && moodlet(SMELLY); i++) {
            play();
        }
    }

    /**
     * In the art district, greeting the neighbour makes an acquaintance (+15 social);
     * three compliments make a friend and reveal the neighbour's trait 5.
     */
    @Test
    public void d_talkingMakesAFriendAndRevealsATrait() {
        // 39 is the art district, where the neighbour lives.
        travel(39);
        Object neighbour = unit(NEIGHBOUR);
        assertNotNull(neighbour);
        int social = stat(SOCIAL);
        talk(neighbour, GREET);
        // 1 is acquaintance; 290 checks 3, friend.
        assertEquals(1, state(NEIGHBOUR));
        // Greeting gives +15; the check allows for drift.
        assertTrue(stat(SOCIAL) > social + 10 * U);
        for (int i = 0; i < 3; i++) {
            talk(neighbour, COMPLIMENT);
        }
        assertEquals(3, state(NEIGHBOUR));
        // Trait 5 of the neighbour is now revealed.
        assertTrue(((Boolean) Phone.call(profile, "isScheduleCompleted", new Object[] {new Integer(NEIGHBOUR), new Integer(5)})).booleanValue());
    }

    /**
     * Other characters act by themselves: with the cursor off them, a character met afresh who
     * has taken to the player (MatchController.autoTarget) comes over and talks; the player,
     * who acts on its own only with option 546 on (AnimationUtil.hintsOn), listens.
     */
    @Test
    public void e_othersTalkToThePlayerByThemselves() {
        travel(39);
        Object neighbour = unit(NEIGHBOUR);
        Object player = Phone.get("MatchController", "leader");
        // Others come over only while the cursor is off them.
        select(null);
        // With hintsOn false the player does not act on its own, so only the neighbour can start
        // the talk.
        Phone.set("AnimationUtil", "hintsOn", Boolean.FALSE);
        Phone.call("MatchController", "autoTarget", new Object[] {neighbour});
        addStat(SOCIAL, -50);
        int social = stat(SOCIAL);
        // Command 2 is the player listening.
        for (int i = 0; i < 100 && num(player, "command") != 2; i++) {
            play();
        }
        // Turned back on before the assert.
        Phone.set("AnimationUtil", "hintsOn", Boolean.TRUE);
        assertEquals(2, num(player, "command"));
        // The player's listening may end before the neighbour's talk, whose end brings the reply.
        for (int i = 0; i < 100 && num(neighbour, "command") != 0; i++) {
            play();
        }
        Phone.waitIdle(20000);
        assertTrue(stat(SOCIAL) > social + 10 * U);
    }

    /**
     * Relationship timers stay within -30..30 (friendship) and -5..30 (romance); a friend whose
     * friendship falls to -6 is disliked, not an acquaintance; +6 makes an acquaintance again.
     */
    @Test
    public void f_relationshipThresholds() {
        byte[] states = (byte[]) Phone.get(profile, "characterStates");
        int[] boss = ((int[][]) Phone.get(profile, "characterTimers"))[BOSS];
        byte was = states[BOSS];
        // Cleared while the timers are pushed past their limits, and put back after.
        states[BOSS] = 0;
        adjust(BOSS, 100, -100);
        // +100 and -100 stop at 30 and -5, so the next adjust leaves both timers at exactly 0.
        assertEquals(30 * U, boss[0]);
        assertEquals(-5 * U, boss[1]);
        adjust(BOSS, -30, 5);
        states[BOSS] = was;
        assertEquals(3, state(NEIGHBOUR));
        int[] neighbour = ((int[][]) Phone.get(profile, "characterTimers"))[NEIGHBOUR];
        // neighbour[0] >> 16 is the whole friendship; adding -6 minus it lands on -6. For example,
        // 20 needs -26.
        adjust(NEIGHBOUR, -6 - (neighbour[0] >> 16), 0);
        // The state follows the timers over frames, not at once.
        waitState(NEIGHBOUR, 2);
        adjust(NEIGHBOUR, 6, 0);
        waitState(NEIGHBOUR, 1);
    }

    /**
     * Applying at the workplace offers the job; the next workday the player is reminded,
     * goes to work from the own menu, works the shift and is paid.
     */
    @Test
    public void g_joinACareerGoToWorkAndGetPaid() {
        travel(42);
        use(Phone.entity(WORKPLACE), APPLY);
        acceptJob();
        // currentLines[0] is the career held: 0 here, -1 once fired.
        assertEquals(0, line());
        sleepUntil(DAY + 520);
        // Card 501 is the workday reminder.
        assertTrue(noted(501));
        int gold = gold();
        int end = work();
        assertEquals(gold + 50, gold());
        assertEquals(1, num(profile, "actionCount"));
        // Day 1 at 17:00, 1440 + 1020 = 2460.
        assertEquals(DAY + 1020, end);
    }

    /**
     * Level 1 needs two worked shifts and a boss who is not disliked; then asking the boss gets
     * the promotion.
     */
    @Test
    public void h_aPromotionNeedsTwoShiftsAndAGoodBoss() {
        // Only one shift has been worked so far.
        assertFalse(canPromote());
        sleepUntil(2 * DAY + 520);
        work();
        assertTrue(canPromote());
        byte[] states = (byte[]) Phone.get(profile, "characterStates");
        byte was = states[BOSS];
        // 2 is disliked, which blocks the promotion.
        states[BOSS] = 2;
        assertFalse(canPromote());
        states[BOSS] = was;
        travel(40);
        use(unit(BOSS), PROMOTION);
        acceptJob();
        // Level 1 of career 0.
        assertEquals(1, ((byte[]) Phone.get(profile, "currentStops"))[0]);
    }

    /** Each shift missed counts a failure; the third one fires the player. */
    @Test
    public void i_threeMissedShiftsFire() {
        // Days 3, 4 and 7; the count reaches 3 on day 7.
        missShift(3);
        assertEquals(1, num(profile, "failureCount"));
        missShift(4);
        assertEquals(2, num(profile, "failureCount"));
        assertEquals(0, line());
        missShift(7);
        assertEquals(-1, line());
        // Card 503 comes with the firing.
        assertTrue(noted(503));
    }

    // ------------------------------------------------------------------ helpers

    /** A few frames of play, closing the cards that pause it. */
    private static void play() {
        // Cards pause play, so frames would not advance the game while one is up.
        Phone.closeCards();
        Phone.frames(3);
    }

    /** Opens the entity's menu with FIRE and chooses the entry. */
    private static void use(Object entity, int text) {
        Phone.closeCards();
        select(entity);
        Phone.press(Phone.FIRE);
        Phone.choose("Game.activeMenu", text);
    }

    /** Puts the cursor on an entity (or off every entity) and waits for the camera. */
    private static void select(Object entity) {
        Phone.call("AnimationUtil", "setSelected", new Object[] {entity});
        // A few frames first, then up to 100 more until the camera reports it has arrived.
        Phone.frames(3);
        for (int i = 0; i < 100 && !((Boolean) Phone.get("AnimationUtil", "arrived")).booleanValue(); i++) {
            Phone.frames(1);
        }
    }

    /** Whether a card with the text is shown or waiting. */
    private static boolean noted(int text) {
        int[] texts = (int[]) Phone.get("MatchController", "noteText");
        // Looks through every queued card, not only the one shown.
        for (int i = 0; i < num("MatchController", "noteCount"); i++) {
            if (texts[i] == text) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the job offer card (closing the cards before it) and says yes. */
    private static void acceptJob() {
        for (int i = 0; i < 300; i++) {
            if (num("MatchController", "noteCount") > 0) {
                // Kind 4 is the job offer; other cards are dismissed with CLEAR. The loop gives up
                // after 300 tries of 2 frames each.
                if (((int[]) Phone.get("MatchController", "noteKind"))[0] == 4) {
                    Phone.press(Phone.FIRE);
                    return;
                }
                Phone.press(Phone.CLEAR);
            }
            Phone.frames(2);
        }
        throw new AssertionError("no job offer");
    }

    private static void talk(Object character, int text) {
        use(character, text);
        Phone.waitIdle(20000);
        for (int i = 0; i < 50 && num(character, "state") != 1; i++) {
            play();
        }
    }

    /**
     * The player's own menu: go to work (the workplace is built, the shift is worked); returns
     * the minute at which the shift ended.
     */
    private static int work() {
        use(Phone.get("MatchController", "leader"), WORK);
        // Up to 400 frames for the clock to reach 17:00 of any day.
        for (int i = 0; i < 200 && minutes() % DAY != 1020; i++) {
            Phone.frames(2);
        }
        int end = minutes();
        Phone.waitIdle(10000);
        return end;
    }

    private static void travel(int location) {
        Phone.closeCards();
        Phone.call("MatchController", "travel", new Object[] {new Integer(location), Boolean.FALSE});
        for (int i = 0; i < 100 && num("MatchController", "location") != location; i++) {
            Phone.frames(2);
        }
        // Cards raised on arrival are closed after these frames.
        Phone.frames(20);
        Phone.closeCards();
    }

    /** Sleeps to 08:55 of the day, then past the first hour of its shift (10:05). */
    private static void missShift(int day) {
        sleepUntil(day * DAY + 535);
        sleepUntil(day * DAY + 605);
    }

    private static void sleepUntil(int minute) {
        Phone.closeCards();
        Phone.call(profile, "sleepUntil", new Object[] {new Integer(minute)});
    }

    private static void waitState(int character, int state) {
        for (int i = 0; i < 100 && state(character) != state; i++) {
            play();
        }
        assertEquals(state, state(character));
    }

    private static void addStat(int need, int units) {
        // need is an index into statValues; units are whole units.
        Phone.call(profile, "addItemStat", new Object[] {new Integer(need), new Integer(units * U)});
    }

    private static void adjust(int character, int friendship, int romance) {
        // Whole units, as in -30..30 and -5..30.
        Phone.call(profile, "adjustCharacterTimers", new Object[] {new Integer(character), new Integer(friendship), new Integer(romance)});
    }

    private static boolean canPromote() {
        return ((Boolean) Phone.call(profile, "canPerformAction", new Object[] {new Integer(0), new Integer(1)})).booleanValue();
    }

    private static int stat(int need) {
        return ((int[]) Phone.get(profile, "statValues"))[need];
    }

    private static boolean moodlet(int id) {
        short[] ids = (short[]) Phone.get(profile, "equippedIds");
        for (int k = 0; k < ids.length; k++) {
            if (ids[k] == id) {
                return true;
            }
        }
        return false;
    }

    private static int state(int character) {
        return ((byte[]) Phone.get(profile, "characterStates"))[character];
    }

    private static int line() {
        return ((byte[]) Phone.get(profile, "currentLines"))[0];
    }

    private static int gold() {
        return num(profile, "gold");
    }

    private static int minutes() {
        return num(profile, "totalMinutes");
    }

    private static Object unit(int id) {
        return Phone.call("MatchController", "findUnitById", new Object[] {new Integer(id)});
    }

    private static int num(Object object, String field) {
        // A String means a static field of that class.
        Object v = object instanceof String ? Phone.get((String) object, field) : Phone.get(object, field);
        return ((Number) v).intValue();
    }
}
