/*
 * Checks the game's menus end to end by pressing real keys in the emulated MIDlet, then reading
 * its static fields, saved records and drawn pixels. Before each test a fresh MIDlet starts, Yes
 * is answered to the sound question and the main menu is reached; after each test the game's own
 * exit path ends it. Record stores persist across restarts within this class, which the volume
 * test relies on when it starts the game a second time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenuTest {
    @Before
    public void start() throws Exception {
        Game.start();
        Game.toMainMenu(true);
    }

    @After
    public void stop() throws Exception {
        Game.stop();
    }

    @Test
    public void cursorMovesOverTheMainMenuFireOpensAndRightSoftGoesBack() throws Exception {
        // Down, down, up leaves the cursor on item 1; four more downs reach item 5, which opens
        // Help (screen 12).
        Game.keys(Game.DOWN, Game.DOWN, Game.UP);
        assertEquals(1, Game.getInt("selectedItem"));
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals("Help", 12, Game.menu());
        // Orange title pixels in rows 0 to 20 and white soft-key label pixels in rows 205 to 220
        // show that the font frames were drawn.
        assertTrue("title", Game.shows(0xFF9020, 0, 20, 20));
        assertTrue("soft-key labels", Game.shows(0xFFFFFF, 205, 220, 20));
        Game.key(Game.SOFT2);
        assertEquals(0, Game.menu());
        // Going back restores the cursor to item 5, not to item 0.
        assertEquals(5, Game.getInt("selectedItem"));
    }

    @Test
    public void helpPagesScrollLineByLineAndGoBack() throws Exception {
        // Five downs and FIRE open Help; the second FIRE opens its first entry, How to play.
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
        assertEquals("How to play", 5, Game.menu());
        assertTrue(Game.getInt("pageCount") > 5);
        Game.keys(Game.DOWN, Game.DOWN);
        assertEquals(2, Game.getInt("currentLine"));
        Game.key(Game.UP);
        assertEquals(1, Game.getInt("currentLine"));
        Game.keys(Game.SOFT2, Game.DOWN, Game.FIRE);
        assertEquals("About", 3, Game.menu());
        Game.key(Game.SOFT2);
        assertEquals(12, Game.menu());
    }

    @Test
    public void soundSwitchesAndVolumeIsSavedAcrossARestart() throws Exception {
        byte[] options = (byte[]) Game.get("settings");
        assertEquals("Enable sound? Yes", 1, options[0]);
        // The first FIRE on Options turns sound off and sets the volume to 0; the second turns it
        // back on at 64, and each LEFT lowers it by 8, giving 48.
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals("Options", 4, Game.menu());
        Game.key(Game.FIRE);
        assertEquals(0, options[0]);
        assertEquals(0, options[1]);
        Game.key(Game.FIRE);
        assertEquals(1, options[0]);
        assertEquals(64, options[1]);
        Game.keys(Game.LEFT, Game.LEFT);
        assertEquals(48, options[1]);
        // Two backs reach the main menu's exit question, and SOFT1 answers Yes, which ends the
        // MIDlet and saves the options to ropt.
        Game.keys(Game.SOFT2, Game.SOFT2, Game.SOFT1);
        assertTrue(Game.ended());
        assertEquals(48, Game.record("ropt")[1]);
        Game.start();
        Game.toMainMenu(true);
        assertEquals(48, ((byte[]) Game.get("settings"))[1]);
    }

    @Test
    public void resetAsksThenDeletesSavesTrophiesNamesAndHighScores() throws Exception {
        // Records are seeded through the game's own methods so the reset has something to delete;
        // the default high scores are captured before being overwritten with 99999.
        Game.call("writeRecord", "trophies", new byte[] {1, 1, 1, 0, 0, 0, 0, 0, 0, 0});
        Game.call("writeRecord", "savegame", new byte[] {1, 2, 3, 4});
        ((String[]) Game.get("playerNames"))[0] = "Zed";
        Game.call("saveNames");
        Game.call("resetHighScores", 1);
        byte[] defaults = Game.record("4201");
        Game.call("loadHighScores", 1);
        ((int[]) Game.get("highScores"))[0] = 99999;
        Game.call("saveHighScores");
        // From Options, the next item asks before resetting; No must keep everything, then FIRE
        // asks again and SOFT1 confirms.
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(true, Game.get("confirmActive"));
        Game.key(Game.SOFT2);
        assertNotNull("No keeps the trophies", Game.record("trophies"));
        Game.keys(Game.FIRE, Game.SOFT1);
        assertFalse((Boolean) Game.get("confirmActive"));
        assertNull(Game.record("trophies"));
        assertNull(Game.record("savegame"));
        assertNull(Game.record("names"));
        assertArrayEquals("default scores", java.util.Arrays.copyOf(defaults, 40),
                java.util.Arrays.copyOf(Game.record("4201"), 40));
    }

    @Test
    public void moreGamesHandsTheLinkOverAndStaysInTheMenu() throws Exception {
        final StringBuffer handed = new StringBuffer();
        // Collects the text of messages the emulator shows, where the game's hand-over of the link
        // appears.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                handed.append(text);
            }
        });
        Game.keys(Game.DOWN, Game.FIRE);
        assertTrue(handed.toString().endsWith("http://localhost:8080/games"));
        assertFalse("the host needs no exit for the link", Game.ended());
        assertEquals(0, Game.menu());
    }

    @Test
    public void moreGamesIsHiddenWithoutTheLink() throws Exception {
        // Restarting without the JAD properties leaves no link, so the item after Play becomes
        // High scores.
        Game.stop();
        Game.start(new String[0]);
        Game.toMainMenu(true);
        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals("High scores follows Play", 9, Game.menu());
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        // SOFT2 from the main menu asks before exiting; a second SOFT2 answers No and stays, and
        // then SOFT2 followed by SOFT1 answers Yes.
        Game.key(Game.SOFT2);
        assertEquals(true, Game.get("confirmActive"));
        Game.key(Game.SOFT2);
        assertEquals(0, Game.menu());
        assertFalse(Game.ended());
        Game.keys(Game.SOFT2, Game.SOFT1);
        assertTrue(Game.ended());
        assertNotNull("options saved", Game.record("ropt"));
    }
}
