/*
 * Exercises the set-up screen reached through Play, Short game and 2 players: choosing a
 * character, typing a name with multi-tap digit keys, and saving the names. The @Before hook waits
 * until screenStack reads 14, so each test begins on that screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SetupTest {
    /**
     * These are the key codes of the digit keys 2 and 5, equal to the character codes of '2' and
     * '5'.
     */
    static final int KEY_2 = 50, KEY_5 = 53;

    @Before
    public void start() throws Exception {
        Game.start();
        Game.toMainMenu(false);
        Game.keys(Game.FIRE, Game.FIRE, Game.FIRE);
        Game.waitFor("Play, Short game, 2 players: set-up", "screenStack", 14);
    }

    @After
    public void stop() throws Exception {
        Game.stop();
    }

    @Test
    public void twoPlayersWithATypedNameAndACharacterStartTheGame() throws Exception {
        Game.keys(Game.DOWN, Game.RIGHT);
        assertEquals(1, ((int[]) Game.get("characterIds"))[0]);
        Game.key(Game.FIRE);
        assertEquals(true, Game.get("inTextEntry"));
        // Eight SOFT2 presses erase the existing name, which the second test shows is never longer
        // than eight letters.
        for (int i = 0; i < 8; i++) {
            Game.key(Game.SOFT2);
        }
        // Pressing 5 twice gives 'k', RIGHT ends that letter, and 2 three times gives 'c'. After
        // the one-second pause, the next 2 starts a new letter, 'a'.
        Game.keys(KEY_5, KEY_5, Game.RIGHT, KEY_2, KEY_2, KEY_2);
        Thread.sleep(1000);
        Game.key(KEY_2);
        assertEquals("kca", Game.get("message"));
        Game.keys(Game.FIRE, Game.UP, Game.FIRE);
        Game.waitFor("the game", "inGame", true);
        assertEquals("the set-up items are gone", 0, Game.getInt("listItemCount"));
        Object first = ((Object[]) Game.get("players"))[0];
        // The stored name gets a capital first letter, although it was typed as "kca".
        assertEquals("Kca", Game.member(first, "name"));
        assertEquals(1, Game.member(first, "characterId"));
        assertEquals(2, Game.getInt("playerCount"));
        byte[] names = Game.record("names");
        // Only the first nine bytes are compared. The last five are a two-byte length of 3
        // followed by the letters, the length-prefixed form that DataOutputStream.writeUTF
        // produces.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 3, 'K', 'c', 'a'}, java.util.Arrays.copyOf(names, 9));
    }

    @Test
    public void nameEntryStopsAtEightLettersAndBackSavesTheNames() throws Exception {
        Game.keys(Game.DOWN, Game.FIRE);
        for (int i = 0; i < 7; i++) {
            Game.keys(KEY_2, Game.RIGHT);
        }
        assertEquals("Maxaaaaa", Game.get("message"));
        Game.keys(Game.FIRE, Game.SOFT2);
        assertEquals(13, Game.menu());
        assertTrue(new String(Game.record("names"), "UTF-8").contains("axaaaaa"));
    }
}
