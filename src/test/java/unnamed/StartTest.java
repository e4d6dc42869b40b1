/*
 * Starts the MIDlet on an empty in-memory record store, checks it opens on screen 4, then plays
 * through character creation until the game reaches state 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadsIntoTheLanguageListThenPlaysANewGame() {
        Phone.start();
        assertEquals(4, Phone.get("currentScreen"));
        Phone.toMainMenu();
        Phone.newGame();
        assertEquals(0, Phone.get("currentState"));
    }
}
