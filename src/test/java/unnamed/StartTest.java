package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadsIntoTheLanguageList() {
        Phone.start();
        assertEquals(1, Phone.get("currentState"));
        assertEquals(4, Phone.get("currentScreen"));
    }
}
