package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Travel: from the home lot to the street, the town map, a district and another house,
 * with a companion, and back (MatchController.build, Geometry's location builders).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TravelTest {

    /** Object types (tools/gen_data.py TYPES). */
    private static final int DOOR = 9;
    /**
     * Type ids of world objects, looked up with Phone.entity.
     */
    private static final int CAR = 4;
    private static final int FRIDGE = 12;
    private static final int FRONT_DOOR = 22;
    private static final int TOWN_SIGN = 23;
    private static final int HOME = 25;
    private static final int NEIGHBOUR_HOUSE = 26;
    private static final int STREET_ENTRY = 27;
    private static final int ART = 29;
    /** Menu text of the compliment (command 54). */
    private static final int COMPLIMENT = 249;
    /** The neighbour (character 1) lives in house 1 and is met in the art district. */
    private static final int NEIGHBOUR = 1;

    @BeforeClass
    public static void toTheWorld() {
        Phone.toWorld();
    }

    @Test
    public void a_goesToTheArtDistrictAndComesHomeWithACompanion() {
        // The door leads to the street (42, mode 1), the town sign to the town map (41, mode 2),
        // and ART to district 39.
        Phone.travel(DOOR, 42);
        assertEquals(1, Phone.world("gameMode"));
        Phone.travel(TOWN_SIGN, 41);
        assertEquals(2, Phone.world("gameMode"));
        Phone.travel(ART, 39);
        Object neighbour = unit(NEIGHBOUR);
        assertNotNull(neighbour);
        Phone.pointAt(neighbour);
        Phone.press(Phone.FIRE);
        // Complimenting the neighbour makes them the companion.
        Phone.choose("Game.activeMenu", COMPLIMENT);
        Phone.waitIdle(15000);
        assertEquals(NEIGHBOUR, Phone.world("companionId"));
        Phone.travel(TOWN_SIGN, 41);
        assertNotNull(unit(NEIGHBOUR));
        // Home is lot 0 in mode 0, and the companion comes along.
        Phone.travel(HOME, 0);
        assertEquals(0, Phone.world("gameMode"));
        assertNotNull(unit(NEIGHBOUR));
    }

    /** The home's car leads to the street and the street's front door home; the companion too. */
    @Test
    public void b_theCarLeadsToTheStreetAndTheFrontDoorHome() {
        Phone.travel(CAR, 42);
        assertNotNull(unit(NEIGHBOUR));
        Phone.travel(FRONT_DOOR, 0);
        assertNotNull(unit(NEIGHBOUR));
    }

    /**
     * Leaving the town map keeps the player's place and the companion's (GameLogic.loadLevel);
     * coming back from the street puts both there again.
     */
    @Test
    public void c_theTownMapIsEnteredFromTheStreetWhereItWasLeft() {
        Phone.travel(DOOR, 42);
        Phone.travel(TOWN_SIGN, 41);
        Phone.travel(STREET_ENTRY, 42);
        assertNotNull(unit(NEIGHBOUR));
        Phone.travel(TOWN_SIGN, 41);
        assertTrue(cellDistance(Phone.get("MatchController", "leader"), Phone.entity(STREET_ENTRY)) <= 1);
        assertNotNull(unit(NEIGHBOUR));
    }

    /** Another house is its own lot; objects wear only on the home lot. */
    @Test
    public void d_anotherHouseIsVisitedAndItsObjectsDoNotWear() {
        // House 1 is a lot in the same mode as home.
        Phone.travel(NEIGHBOUR_HOUSE, 1);
        assertEquals(0, Phone.world("gameMode"));
        Object fridge = Phone.entity(FRIDGE);
        // After 400 units of cooldown, bit 256 of stateFlags stays clear on this lot.
        Phone.call(fridge, "accumulateCooldown", new Object[] {new Integer(400)});
        assertEquals(0, ((Number) Phone.get(fridge, "stateFlags")).intValue() & 256);
    }

    private static Object unit(int id) {
        return Phone.call("MatchController", "findUnitById", new Object[] {new Integer(id)});
    }

    private static int cellDistance(Object a, Object b) {
        // Positions have 18 fraction bits, so shifting right by 18 gives the cell: 786432 is cell
        // 3.
        int ax = ((Number) Phone.call(a, "getX", new Object[0])).intValue() >> 18;
        int ay = ((Number) Phone.call(a, "getY", new Object[0])).intValue() >> 18;
        int bx = ((Number) Phone.call(b, "getX", new Object[0])).intValue() >> 18;
        int by = ((Number) Phone.call(b, "getY", new Object[0])).intValue() >> 18;
        // This is Chebyshev distance, so a diagonal neighbour counts as 1.
        return Math.max(Math.abs(ax - bx), Math.abs(ay - by));
    }
}
