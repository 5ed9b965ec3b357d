/*
 * Plays single-player Survival games, which @Before starts with mode 3 and one player. Checks that
 * wrong answers and running out of time each cost a life and earn nothing, and that a finished
 * game's score reaches the Survival high-score table.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SurvivalTest {
    @Before
    public void start() throws Exception {
        Game.start();
        Game.toMainMenu(false);
        Game.newGame(3, 1);
    }

    @After
    public void stop() throws Exception {
        Game.stop();
    }

    @Test
    public void threeWrongAnswersCostThreeLivesAndTheScoreGoesIntoTheSurvivalTable() throws Exception {
        assertEquals(1, Game.getInt("playerCount"));
        Object player = ((Object[]) Game.get("players"))[0];
        assertEquals(3, Game.member(player, "lives"));
        int lives = 3;
        for (boolean right : new boolean[] {false, true, true, false, false}) {
            Game.toTheAnswers();
            Game.answer(right);
            // Only a wrong answer costs a life, so for false, true, true, false, false the count
            // goes from 3 to 2, 2, 2, 1 and 0.
            lives -= right ? 0 : 1;
            assertEquals(lives, Game.member(player, "lives"));
        }
        // Byte 3 of the settings record counts the right answers in Survival, two here.
        assertEquals("right answers in Survival", 2, ((byte[]) Game.get("settings"))[3]);
        // FIRE is pressed until gameState reaches 9, where Game over is shown.
        while (Game.getInt("gameState") != 9) {
            Game.key(Game.FIRE);
        }
        assertEquals("Game over", true, Game.get("gameOverShown"));
        assertEquals(true, Game.shows(0xFF9020, 100, 120, 30));
        Game.playToTheEnd(new boolean[] {false});
        assertEquals(0, Game.menu());
        int score = Game.score(0);
        assertEquals("two right answers beat the lowest default score, 4000", true, score > 4000);
        DataInputStream table = new DataInputStream(new java.io.ByteArrayInputStream(Game.record("4203")));
        boolean found = false;
        // The score may sit at any of the ten places, so every int in the table is read.
        for (int i = 0; i < 10; i++) {
            found |= table.readInt() == score;
        }
        assertEquals("the Survival table holds " + score, true, found);
    }

    @Test
    public void runningOutOfTimeCostsALifeAndEarnsNothing() throws Exception {
        Game.toTheAnswers();
        // Cutting timeLeft to 300 lets the clock run out within the test instead of after a full
        // turn.
        Game.set("timeLeft", 300);
        Game.waitFor("the end of the turn", "gameState", 8);
        assertEquals("Time's up!", true, Game.get("timeRanOut"));
        assertEquals(2, Game.member(((Object[]) Game.get("players"))[0], "lives"));
        assertEquals(0, Game.score(0));
    }
}
