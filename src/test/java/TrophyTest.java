/*
 * Earns the first trophy with three right answers in a row in Survival. Then restarts the game to
 * check that the trophy was saved and is shown in gold on the Trophies screen, while a trophy not
 * yet earned shows grey.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TrophyTest {
    static final int GOLD = 0xFFB300, GREY = 0x616161;

    @After
    public void stop() throws Exception {
        Game.stop();
    }

    @Test
    public void threeRightInARowEarnTheFirstTrophyShownThenKeptAndListed() throws Exception {
        Game.start();
        Game.toMainMenu(false);
        Game.newGame(3, 1);
        for (int i = 0; i < 3; i++) {
            Game.toTheAnswers();
            Game.answer(true);
        }
        assertEquals(8, Game.getInt("gameState"));
        // FIRE after the third turn ends brings up the pop-up for trophy 0.
        Game.key(Game.FIRE);
        assertEquals("the pop-up", true, Game.get("trophyShown"));
        assertEquals(0, Game.getInt("trophyIndex"));
        assertTrue("trophy icon", Game.shows(GOLD, 40, 120, 200));
        assertEquals(1, Game.record("trophies")[0]);
        // Byte 2 stays 0 because trophy 2 needs round 10 in Survival, which this game never
        // reaches.
        assertEquals("not yet: round 10 in Survival", 0, Game.record("trophies")[2]);
        Game.playToTheEnd(new boolean[] {false});
        // A full stop and restart proves the trophy was read back from storage.
        Game.stop();

        Game.start();
        Game.toMainMenu(false);
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals("Trophies", 10, Game.menu());
        assertTrue("earned", ((boolean[]) Game.get("trophyEarned"))[0]);
        assertTrue("earned trophy icon", Game.shows(GOLD, 40, 120, 200));
        Game.keys(Game.RIGHT, Game.RIGHT);
        assertEquals(2, Game.getInt("trophyIndex"));
        assertTrue("locked trophy icon", Game.shows(GREY, 40, 120, 200));
        // Left three times from index 2 wraps to 9, so the list cycles through ten trophies.
        Game.keys(Game.LEFT, Game.LEFT, Game.LEFT);
        assertEquals(9, Game.getInt("trophyIndex"));
    }
}
