/*
 * Drives a full Short game for two players through the emulated MIDlet, then checks the final
 * scores, the high-score record the game wrote and how the High scores screen steps through the
 * game modes. The @After stop runs even when an assertion fails, so each test begins from a
 * stopped game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

public class PartyTest {
    @After
    public void stop() throws Exception {
        Game.stop();
    }

    @Test
    public void aShortGameForTwoIsPlayedToTheFinalResultsAndTheWinnerGoesIntoTheShortTable() throws Exception {
        Game.start();
        Game.toMainMenu(false);
        Game.newGame(0, 2);
        // Going by the assertions below, player 0 answers every turn right and player 1 every turn
        // wrong.
        Game.playToTheEnd(new boolean[] {true, false});
        assertEquals("back at the main menu", 0, Game.menu());
        assertEquals(5, Game.getInt("roundNumber"));
        int winner = Game.score(0);
        assertTrue("five right answers, 1000 to 3000 each: " + winner, winner >= 5000 && winner <= 15000);
        assertEquals(0, Game.score(1));
        DataInputStream table = new DataInputStream(new java.io.ByteArrayInputStream(Game.record("4200")));
        assertEquals(winner, table.readInt());
        // The record starts with the top score as an int; past that int and 49 more four-byte
        // values it holds a UTF string, expected here to be "Max".
        table.skipBytes(49 * 4);
        assertEquals("Max", table.readUTF());
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals("High scores", 9, Game.menu());
        assertEquals("the table of the game just played", 0, Game.getInt("gameMode"));
        // Right twice from mode 0 lands on 2, and left three times from 2 wraps past 0 to 3, so
        // the mode selector cycles through four modes.
        Game.keys(Game.RIGHT, Game.RIGHT);
        assertEquals("Long game", 2, Game.getInt("gameMode"));
        Game.keys(Game.LEFT, Game.LEFT, Game.LEFT);
        assertEquals("Survival", 3, Game.getInt("gameMode"));
    }
}
