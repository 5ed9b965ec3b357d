/*
 * Starts the game up to the main menu and checks that the screen stack is empty and that the
 * title, the selected item and the other items are drawn in their own colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsPastLoadingSplashAndSoundQuestionToAReadableMainMenu() throws Exception {
        Game.start();
        Game.toMainMenu(false);
        assertEquals(0, Game.getInt("screenDepth"));
        assertTrue("title in orange", Game.shows(0xFF9020, 0, 20, 20));
        assertTrue("selected item in yellow", Game.shows(0xFFD800, 40, 200, 20));
        assertTrue("other items in white", Game.shows(0xFFFFFF, 40, 200, 100));
    }
}
