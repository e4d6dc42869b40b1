/*
 * Starts one new game, closes its opening card and keeps goal offers away, then buys, uses, cooks
 * and pays in the world through the shop and object menus. Tests run in name order on the shared
 * gold and item counts: gold starts at 700, b leaves 670 and d leaves 660 before cutting it to 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Inventory and items, and money, played in the world. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsMoneyTest {

    private static final int PAINT = 3;
    private static final int MEDICINE = 5;
    private static final int VEGETABLES = 14;
    private static Object profile;
    /**
     * The profile's count array, indexed by the item constants above and read directly.
     */
    private static byte[] items;

    @BeforeClass
    public static void newGame() {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();
        profile = Phone.get("GameLogic", "profile");
        items = (byte[]) Phone.get(profile, "itemCounts");
        // Waits for the opening card (state 19) and closes it with FIRE at cardState 2.
        for (int i = 0; i < 200 && mc("state") != 19; i++) {
            Phone.frames(1);
        }
        Phone.waitFor("cardState", 2, 5000);
        Phone.press(Phone.FIRE);
        // A far negative queueTimer keeps goal offer cards from coming in front of the cards the
        // tests read.
        Phone.set(profile, "queueTimer", new Integer(-1000000000));
    }

    private static int mc(String name) {
        return ((Number) Phone.get("MatchController", name)).intValue();
    }

    private static int gold() {
        return ((Number) Phone.get(profile, "gold")).intValue();
    }

    private static int noteText() {
        return ((int[]) Phone.get("MatchController", "noteText"))[0];
    }

    private static Object call(String name, int a, int b) {
        return Phone.call(profile, name, new Object[] {new Integer(a), new Integer(b)});
    }

    /** FIRE on an object (type) or on the player (0), then the menu entry with that text. */
    private static void use(int type, int text) {
        Phone.closeCards();
        Phone.pointAt(Phone.entity(type));
        Phone.press(Phone.FIRE);
        Phone.choose("Game.activeMenu", text);
    }

    /**
     * Buys an item (its name text) in the shop of the player's own menu, times times; returns the
     * text of the card it shows (0 for none).
     */
    private static int buy(int name, int times) {
        // Text 234 on the player opens the shop, and each choice buys one item; a card's text is
        // read before closeCards drops it, and CLEAR leaves the shop.
        use(0, 234);
        for (int i = 0; i < times; i++) {
            Phone.choose("Game.activeMenu", name);
        }
        int text = mc("noteCount") > 0 ? noteText() : 0;
        Phone.closeCards();
        Phone.press(Phone.CLEAR);
        return text;
    }

    @Test
    public void a_shopRefusesWhenGoldIsShort() {
        // 700 - 695 leaves 5 gold, too little for item 692: text 508, no paint and no gold taken.
        // The 695 is added back afterwards.
        Phone.call(profile, "addGold", new Object[] {new Integer(-695)});
        assertEquals(508, buy(692, 1));
        assertEquals(0, items[PAINT]);
        assertEquals(5, gold());
        Phone.call(profile, "addGold", new Object[] {new Integer(695)});
    }

    @Test
    public void b_boughtItemsAreCountedAndUsedFromTheUseItemMenu() {
        // Two of 718 and one of 694 together cost 30, from 700 to 670.
        buy(718, 2);
        buy(694, 1);
        assertEquals(2, items[VEGETABLES]);
        assertEquals(1, items[MEDICINE]);
        assertEquals(670, gold());
        // The use-item menu (235) lists a single entry here; using 694 takes the medicine count to
        // 0. The pause menu entry 515 then shows info row 5 with 2 counted.
        use(0, 235);
        short[] menu = (short[]) Phone.get("Game", "activeMenu");
        assertEquals(1, menu[0]);
        Phone.choose("Game.activeMenu", 694);
        assertEquals(0, items[MEDICINE]);
        Phone.waitIdle(10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose("MatchController.pauseMenu", 515);
        assertEquals(5, mc("infoRow"));
        assertEquals(2, Phone.get("itemCount"));
        Phone.press(Phone.CLEAR);
        Phone.press(Phone.CLEAR);
    }

    @Test
    public void c_cookingASaladUsesItsIngredient() {
        // Cooking the salad (type 17, text 257, then 676) takes one of the two vegetables and
        // completes goal 11.
        use(17, 257);
        Phone.choose("Game.activeMenu", 676);
        Phone.waitIdle(30000);
        assertEquals(1, items[VEGETABLES]);
        assertTrue(((Boolean) Phone.call("AnimationUtil", "isGoalDone", new Object[] {new Integer(11)})).booleanValue());
    }

    @Test
    public void d_snackIsPaidWithAFloatingAmountUnlessGoldIsShort() {
        int spent = ((Number) Phone.get(profile, "totalSpent")).intValue();
        // A snack from type 12 costs 10 (670 to 660), is added to totalSpent and brings a type 6
        // object. With gold cut to 5 the next one is refused with text 116 and gold stays 5.
        use(12, 256);
        for (int i = 0; i < 200 && gold() == 670; i++) {
            Phone.frames(1);
        }
        assertEquals(660, gold());
        assertNotNull(Phone.entity(6));
        assertEquals(spent + 10, ((Number) Phone.get(profile, "totalSpent")).intValue());
        Phone.waitIdle(10000);
        Phone.call(profile, "addGold", new Object[] {new Integer(-655)});
        use(12, 256);
        for (int i = 0; i < 200 && mc("noteCount") == 0; i++) {
            Phone.frames(1);
        }
        assertEquals(116, noteText());
        assertEquals(5, gold());
        Phone.waitIdle(10000);
    }

    @Test
    public void e_countsAreCappedAndRecipesNeedEveryIngredient() {
        // Medicine is 0 after b, so adding 9 is capped to 3 and the call returns the 3 it added;
        // -1 returns -1.
        assertEquals(new Integer(3), call("addItemCount", MEDICINE, 9));
        assertEquals(3, items[MEDICINE]);
        assertEquals(new Integer(-1), call("addItemCount", MEDICINE, -1));
        assertEquals(2, items[MEDICINE]);
        short[][] recipes = (short[][]) Phone.get(Phone.get("GameLogic", "saveData"), "groupMembers");
        short[] salad = recipes[0];
        // Recipe 0 briefly needs vegetables and paint. With paint at 0 it fails and takes nothing;
        // with one paint both are consumed. The salad recipe is put back at the end.
        recipes[0] = new short[] {VEGETABLES, PAINT};
        Object[] first = new Object[] {new Integer(0)};
        assertFalse(((Boolean) Phone.call(profile, "consumeRecipe", first)).booleanValue());
        assertEquals(1, items[VEGETABLES]);
        items[PAINT] = 1;
        assertTrue(((Boolean) Phone.call(profile, "consumeRecipe", first)).booleanValue());
        assertEquals(0, items[VEGETABLES]);
        assertEquals(0, items[PAINT]);
        recipes[0] = salad;
    }
}
