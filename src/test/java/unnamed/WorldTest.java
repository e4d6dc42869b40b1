package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Entering a location, cursor and camera, walking, interactions and the action queue, and clock
 * and sleep on the home lot, played with keys, and the rules they
 * rest on: furniture blocks the floor, paths go around it, a blocked target is refused, the
 * clock rate, the wake-up minute. Each test goes on from where the last one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    /** Object types (tools/gen_data.py TYPES). */
    private static final int CAR = 4;
    private static final int BED = 8;
    private static final int DOOR = 9;
    private static final int TOILET = 11;
    private static final int FRIDGE = 12;
    private static final int SHOWER = 15;
    private static final int COOKER = 17;
    private static final int TV = 20;
    /** Menu texts: sleep (command 91), nap (92), travel (113). */
    private static final int SLEEP = 292;
    private static final int NAP = 293;
    private static final int TRAVEL = 199;
    /** Door state flag: open. */
    private static final int OPEN = 64;

    private static Object profile;
    private static Object geometry;
    /** Energy (16.16) when the sleep was chosen and the minute the player lay down. */
    private static int sleepEnergy;
    private static int sleepStart;

    /**
     * Runs once for the whole class. The fixed method order, together with this shared setup, lets
     * every test start from the state the previous one left.
     */
    @BeforeClass
    public static void toTheWorld() {
        Phone.toWorld();
        profile = Phone.get("GameLogic", "profile");
        geometry = Phone.get("GameLogic", "saveData");
        // The first goal offer comes a few seconds into play; it is declined.
        for (int i = 0; i < 150 && mc("noteCount") == 0; i++) {
            Phone.frames(1);
        }
        Phone.closeCards();
    }

    /** The home lot, its furniture on the floor it blocks, the one character living there. */
    @Test
    public void a_theHomeLotIsBuiltWithItsFurnitureAndResidents() {
        // Location 0 with game mode 0 is the home lot. The travel test later expects location 42
        // with mode 1.
        assertEquals(0, mc("location"));
        assertEquals(0, mc("gameMode"));
        int[] furniture = {CAR, BED, DOOR, TOILET, FRIDGE, SHOWER, COOKER, TV};
        for (int i = 0; i < furniture.length; i++) {
            assertNotNull("type " + furniture[i], Phone.entity(furniture[i]));
        }
        Object[] units = (Object[]) Phone.call("MatchController", "getUnits", new Object[0]);
        assertEquals(1, units.length);
        assertSame(leader(), units[0]);
        Object bed = Phone.entity(BED);
        assertFalse(passable(x(bed), y(bed)));
        // Positions shifted right by 18 give cells, so 3 << 18 is three cells below the bed's
        // anchor, on free floor.
        assertTrue(passable(x(bed), y(bed) + (3 << 18)));
    }

    /** An object for one user at a time (the fridge) has no free slot once taken. */
    @Test
    public void a2_aTakenObjectForOneUserHasNoFreeSlot() {
        // Under NAME_ASCENDING this test runs before a_…, since '2' sorts before '_'. Releasing
        // the slot leaves the fridge free for the later tests.
        Object fridge = Phone.entity(FRIDGE);
        assertTrue(((Boolean) Phone.call(fridge, "reserveSlot", new Object[] {new Integer(0)})).booleanValue());
        assertFalse(((Boolean) Phone.call(fridge, "hasFreeSlot", new Object[0])).booleanValue());
        Phone.call(fridge, "releaseSlot", new Object[] {new Integer(0)});
    }

    /** The clock runs one game minute per real second. */
    @Test
    public void b_oneRealSecondIsOneGameMinute() {
        long t0 = System.currentTimeMillis();
        int m0 = minutes();
        Phone.frames(70);
        // Real time is measured by the wall clock rather than counted in frames. The delta of 1
        // absorbs whole-second truncation and a minute edge.
        int seconds = (int) ((System.currentTimeMillis() - t0) / 1000);
        assertEquals(seconds, minutes() - m0, 1);
    }

    /**
     * A tap snaps the cursor to the nearest object in that direction and names it; holding
     * pans the view past it and drops the selection.
     */
    @Test
    public void c_directionKeysSnapTheCursorAndHoldingPans() {
        assertSame(leader(), selected());
        // Holding for one frame is a tap; holding for 17 frames further down pans the view.
        Phone.hold(Phone.UP, 1);
        Phone.frames(5);
        Object bed = Phone.entity(BED);
        assertSame(bed, selected());
        assertEquals(screenY(bed), Phone.get("cameraY"));
        assertEquals(439, ((Number) Phone.call(bed, "getNameId", new Object[0])).intValue());
        Phone.hold(Phone.UP, 17);
        assertNull(selected());
        int y = Phone.get("cameraY");
        // The camera has moved more than 40 pixels (16.16) past the bed. The following five frames
        // check that it does not drift back.
        assertTrue(y < screenY(bed) - (40 << 16));
        Phone.frames(5);
        assertEquals(y, Phone.get("cameraY"));
    }

    /** FIRE on free floor outside walks there around the walls; the door opens and closes. */
    @Test
    public void d_fireOnFreeFloorWalksThereThroughTheDoor() {
        int cx = Phone.get("cameraX");
        int cy = Phone.get("cameraY");
        // The camera centre is mapped to a world cell. The pan above must have left it more than
        // nine cells to the negative side of both axes, outside the house.
        int tx = ((Number) Phone.call("Geometry", "worldX", new Object[] {new Integer(cx), new Integer(cy)})).intValue() >> 18;
        int ty = ((Number) Phone.call("Geometry", "worldY", new Object[] {new Integer(cx), new Integer(cy)})).intValue() >> 18;
        assertTrue(tx < -9 && ty < -9);
        Object door = Phone.entity(DOOR);
        Phone.press(Phone.FIRE);
        // Command 70 is the walk order; the order queued in e_ uses the same code.
        assertEquals(70, num(leader(), "command"));
        boolean opened = false;
        for (int i = 0; i < 200 && num(leader(), "command") != 0; i++) {
            // Records whether the door was open on any frame of the walk, since it is shut again
            // by the time the walk ends.
            opened |= (num(door, "stateFlags") & OPEN) != 0;
            Phone.frames(1);
        }
        assertTrue(opened);
        assertEquals(0, num(door, "stateFlags") & OPEN);
        assertEquals(tx, x(leader()) >> 18);
        assertEquals(ty, y(leader()) >> 18);
    }

    /**
     * Rules of walking: a path goes round the bed; the bed's cell has no path, and "go here" onto it
     * is refused with the "can't get there" card.
     */
    @Test
    public void e_pathsGoAroundFurnitureAndABlockedTargetIsRefused() {
        Phone.closeCards();
        Object bed = Phone.entity(BED);
        int bx = x(bed);
        int by = y(bed);
        int[] path = new int[64];
        int n = findPath(bx + (1 << 18), by, bx - (1 << 18), by, path);
        // Eight ints are four x,y points from one side of the bed to the other. Every point must
        // lie on free floor.
        assertEquals(8, n);
        for (int i = 0; i < n; i += 2) {
            assertTrue(passable(path[i], path[i + 1]));
        }
        assertEquals(0, findPath(bx + (1 << 18), by, bx, by, path));
        int lx = x(leader());
        // This is "go here" straight onto the bed's cell. The order is refused, so the card is
        // text 121, the character stays idle and x is unchanged.
        Phone.call("MatchController", "queueOrder", new Object[] {new Integer(70), null, new Integer(bx), new Integer(by)});
        Phone.frames(3);
        assertEquals(121, ((int[]) Phone.get("MatchController", "noteText"))[0]);
        assertEquals(0, num(leader(), "command"));
        assertEquals(lx, x(leader()));
        Phone.closeCards();
    }

    /** A second action waits in the queue; the right soft key cancels both. */
    @Test
    public void f_theRightSoftKeyCancelsTheActionAndTheQueue() {
        Object bed = Phone.entity(BED);
        Phone.pointAt(bed);
        Phone.press(Phone.FIRE);
        Phone.choose("Game.activeMenu", SLEEP);
        assertEquals(91, num(leader(), "command"));
        // The character is already busy with the sleep, so the nap is queued rather than started.
        Phone.press(Phone.FIRE);
        Phone.choose("Game.activeMenu", NAP);
        assertEquals(1, mc("queueCount"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, mc("queueCount"));
        assertEquals(0, num(leader(), "command"));
        Phone.frames(5);
        assertEquals(1, num(leader(), "state"));
    }

    /** FIRE on the bed opens its menu; the chosen sleep walks there and lies down. */
    @Test
    public void g_theChosenActionIsWalkedToAndPerformed() {
        Object bed = Phone.entity(BED);
        Phone.pointAt(bed);
        Phone.press(Phone.FIRE);
        assertTrue(mc("menuDepth") > 0);
        // Energy is read here, when sleep is chosen, but the start minute is read only after lying
        // down. The delta of 3 in h_ allows for that gap.
        sleepEnergy = energy();
        Phone.choose("Game.activeMenu", SLEEP);
        assertEquals(91, num(leader(), "command"));
        for (int i = 0; i < 200 && num(leader(), "state") != 4; i++) {
            Phone.frames(1);
        }
        sleepStart = minutes();
        assertEquals(91, num(leader(), "command"));
        assertEquals(4, num(leader(), "state"));
        // The character only has to stand within one cell of the bed on x.
        assertTrue(Math.abs((x(leader()) >> 18) - (x(bed) >> 18)) <= 1);
    }

    /**
     * Sleep lasts six minutes per missing energy point; the clock skips to that minute and
     * energy is full again.
     */
    @Test
    public void h_sleepingSkipsTimeToTheWakeUpMinute() {
        int wake = num(leader(), "timeout");
        // For example, energy 60 << 16 leaves 40 points missing, giving a wake time 240 minutes
        // after lying down.
        assertEquals(sleepStart + (100 - sleepEnergy / 65536.0) * 6, wake, 3);
        // The wait is over 60 minutes, yet the loop allows only 250 frames, so the clock must skip
        // ahead rather than run at one minute per second.
        assertTrue(wake - minutes() > 60);
        for (int i = 0; i < 250 && minutes() < wake; i++) {
            Phone.frames(1);
        }
        assertEquals(wake, minutes(), 1);
        for (int i = 0; i < 100 && num(leader(), "command") != 0; i++) {
            Phone.frames(1);
        }
        assertEquals(0, num(leader(), "command"));
        // The check allows 99 rather than 100 so that the wake-up can round just below full.
        assertTrue(energy() >= 99 << 16);
    }

    /**
     * Travelling shows the loading screen with a new tip (never the last one again), then
     * the street is entered.
     */
    @Test
    public void i_travellingShowsATipWhileTheStreetIsBuilt() {
        int last = Phone.get("tipTextId");
        // Up to three attempts are made, each after the game goes idle. Cards that pop up are
        // closed every frame so the travel is not held up.
        for (int tries = 0; mc("location") != 42 && tries < 3; tries++) {
            Phone.waitIdle(15000);
            Phone.pointAt(Phone.entity(DOOR));
            Phone.press(Phone.FIRE);
            Phone.choose("Game.activeMenu", TRAVEL);
            for (int i = 0; i < 300 && mc("location") != 42; i++) {
                Phone.closeCards();
                Phone.frames(1);
            }
        }
        int shown = Phone.get("tipTextId");
        assertTrue(shown != last && isTip(shown));
        // A travelTo of -1 means no travel is pending any more.
        for (int i = 0; i < 50 && mc("travelTo") != -1; i++) {
            Phone.frames(1);
        }
        assertEquals(-1, mc("travelTo"));
        assertEquals(42, mc("location"));
        assertEquals(1, mc("gameMode"));
    }

    private static int mc(String field) {
        return ((Number) Phone.get("MatchController", field)).intValue();
    }

    private static int num(Object owner, String field) {
        return ((Number) Phone.get(owner, field)).intValue();
    }

    private static Object leader() {
        return Phone.get("MatchController", "leader");
    }

    private static Object selected() {
        return Phone.get("AnimationUtil", "selectedEntity");
    }

    private static int x(Object e) {
        return num(e, "posX");
    }

    private static int y(Object e) {
        return num(e, "posY");
    }

    private static int screenY(Object e) {
        int[] p = new int[10];
        Phone.call(e, "getScreenPos", new Object[] {p});
        return p[1];
    }

    private static boolean isTip(int text) {
        int[] tips = {336, 337, 338, 339, 344, 345, 346, 347};
        for (int i = 0; i < tips.length; i++) {
            if (tips[i] == text) {
                return true;
            }
        }
        return false;
    }

    /** The player's energy (need 1), 0..100 in 16.16. */
    private static int energy() {
        return ((Number) Phone.call(profile, "getItemStat", new Object[] {new Integer(1)})).intValue();
    }

    private static int minutes() {
        return num(profile, "totalMinutes");
    }

    private static boolean passable(int x, int y) {
        return ((Boolean) Phone.call(geometry, "isPassable", new Object[] {new Integer(x), new Integer(y)})).booleanValue();
    }

    /**
     * The return value counts the ints written to out, two per point. The zero argument is passed
     * as it stands.
     */
    private static int findPath(int x0, int y0, int x1, int y1, int[] out) {
        return ((Number) Phone.call(geometry, "findPath", new Object[] {new Integer(x0), new Integer(y0), new Integer(x1), new Integer(y1), new Integer(0), out})).intValue();
    }
}
