/*
 * Tests pausing and resuming a running game: the soft-key pause menu, hiding and showing the
 * screen, and a saved turn that Continue or a plain restart brings back. Each test starts at the
 * main menu. quitToTheMainMenu holds the key sequence that both the tests and the @After hook use.
 * The hook calls it only while a game is still running, and then stops the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PauseTest {
    @Before
    public void start() throws Exception {
        Game.start();
        Game.toMainMenu(false);
    }

    @After
    public void stop() throws Exception {
        // a game left running would continue by itself at the next test's start
        if (Boolean.TRUE.equals(Game.get("inGame"))) {
            quitToTheMainMenu();
        }
        Game.stop();
    }

    // Menu, then Quit game (the pause menu's fourth item), then Yes
    static void quitToTheMainMenu() throws Exception {
        Game.keys(Game.SOFT2, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.SOFT1);
    }

    @Test
    public void menuPausesResumeReturnsToTheSameTurnAndQuitEndsTheGame() throws Exception {
        Game.newGame(0, 2);
        Game.toTheAnswers();
        Game.key(Game.SOFT2);
        assertEquals("pause menu", 2, Game.menu());
        assertEquals(false, Game.get("inGame"));
        // Sampling timeLeft, sleeping a second and sampling again shows the turn's countdown is
        // frozen while the pause menu is open.
        int timeLeft = Game.getInt("timeLeft");
        Thread.sleep(1000);
        assertEquals("the time stands still", timeLeft, Game.getInt("timeLeft"));
        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals("Options", 4, Game.menu());
        assertEquals("no Reset here", 1, Game.getInt("menuItemCount"));
        // Back leaves Options for the pause menu, and Up from its second item reaches the first
        // item, which resumes the game.
        Game.keys(Game.SOFT2, Game.UP, Game.FIRE);
        assertEquals(true, Game.get("inGame"));
        assertEquals(7, Game.getInt("gameState"));
        assertEquals(0, Game.getInt("activePlayer"));
        // The clock must not have gained time and must still be above 20000, so resuming neither
        // refilled the turn nor let it run down during the pause.
        assertTrue(Game.getInt("timeLeft") <= timeLeft && Game.getInt("timeLeft") > 20000);
        quitToTheMainMenu();
        assertEquals(0, Game.menu());
        assertEquals(false, Game.get("inGame"));
    }

    @Test
    public void hidingTheGamePausesItAndShowingBringsItBack() throws Exception {
        Game.newGame(0, 2);
        Game.toTheAnswers();
        Game.call("hideNotify");
        // The sleep gives the game time to react to hideNotify before the menu is checked.
        Thread.sleep(500);
        assertEquals(2, Game.menu());
        assertEquals(false, Game.get("inGame"));
        Game.call("showNotify");
        Game.key(Game.FIRE);
        assertEquals(true, Game.get("inGame"));
        assertEquals(7, Game.getInt("gameState"));
    }

    @Test
    public void continueRestoresTheSavedTurnAndNewGameDiscardsIt() throws Exception {
        Game.newGame(0, 2);
        Game.toTheAnswers();
        Game.answer(true);
        int score = Game.score(0);
        Game.key(Game.FIRE);
        // Byte 5 of the settings record reads 1 once the answered turn is saved, and 0 again after
        // New game further down.
        assertEquals(1, ((byte[]) Game.get("settings"))[5]);
        quitToTheMainMenu();
        // Stopping and restarting the MIDlet shows the saved turn survives across runs and is not
        // only held in memory.
        Game.stop();
        Game.start();
        Game.toMainMenu(false);
        Game.key(Game.FIRE);
        assertEquals("Continue or New game", 7, Game.menu());
        Game.key(Game.FIRE);
        Game.waitFor("the saved game", "inGame", true);
        assertEquals(2, Game.getInt("playerCount"));
        assertEquals(1, Game.getInt("activePlayer"));
        assertEquals(score, Game.score(0));
        assertEquals("Max", Game.member(((Object[]) Game.get("players"))[0], "name"));
        quitToTheMainMenu();
        // After quitting the restored game, the keys pick New game, the second item, which opens
        // the mode list. The next keys step through that list to start a fresh game.
        Game.key(Game.FIRE);
        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals("New game: the modes", 8, Game.menu());
        Game.keys(Game.FIRE, Game.FIRE, Game.UP, Game.FIRE);
        Game.waitFor("the new game", "inGame", true);
        assertEquals(0, Game.score(0));
        assertEquals(0, ((byte[]) Game.get("settings"))[5]);
        // The saved turn must be gone from storage, not merely flagged as unused.
        assertNull(Game.record("savegame"));
    }

    @Test
    public void aGameRunningWhenTheMidletWasKilledContinuesAtTheNextStart() throws Exception {
        Game.newGame(0, 2);
        Game.toTheAnswers();
        Game.answer(true);
        Game.key(Game.FIRE);
        int score = Game.score(0);
        // Stop is called while the game is still running, without quitting through the menu first.
        Game.stop();
        Game.start();
        Game.waitFor("the sound question", "confirmActive", true);
        // SOFT2 answers the sound question; after that the saved game resumes with no menu choice.
        Game.key(Game.SOFT2);
        Game.waitFor("the game, by itself", "inGame", true);
        assertEquals(score, Game.score(0));
        assertEquals(1, Game.getInt("activePlayer"));
    }
}
