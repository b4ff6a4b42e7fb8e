/*
 * Drives the main menu's lower rows by key presses and checks both the framework's state and the
 * game's fields through the phone harness. choose presses DOWN from wherever the cursor is, so
 * callers must know the current row. endlessRunWithScore chains it from the main menu through
 * screens 7 and 18 into a race, then forces a score and zero lives and waits for screen 20. Some
 * tests close the phone and boot again to check what survived the restart.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The publisher's pages reached from the main menu, and what the game decides from them. */
public class FrameworkTest extends PhoneTestCase {
    /**
     * The row is counted from the cursor's current row, not from the top: choose(2) on row 0
     * presses DOWN twice and then FIRE.
     */
    private void choose(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /**
     * Forcing lives to 0 with a set score ends the run without playing it. Each await keeps the
     * next key press from arriving before its screen is up.
     */
    private void endlessRunWithScore(int score) throws Exception {
        choose(0);
        phone.await("GameScreen.currentScreen", 7);
        choose(2);
        phone.await("GameScreen.currentScreen", 18);
        phone.press(Phone.FIRE);
        phone.startRace();
        phone.set("GameScreen.instance.player.score", score);
        phone.set("GameScreen.instance.player.lives", 0);
        phone.await("GameScreen.currentScreen", 20);
    }

    @Test
    public void theLeaderboardListsSubmittedScoresAlsoAfterARestart() throws Exception {
        boot().toMainMenu();
        endlessRunWithScore(120);
        phone.press(Phone.FIRE);
        phone.await("GameScreen.currentScreen", 7);
        phone.press(Phone.RIGHT_SOFT);
        phone.await("GameScreen.currentScreen", 0);
        choose(7);
        // Row 7 opens the board in framework state 4; the forced 120 is expected as the first
        // entry of scores[2].
        phone.await("DCRappel.state", 4);
        assertEquals(120, phone.getInt("DCRappel.board.scores[2][0]"));
        assertEquals(12, phone.getInt("DCRappel.board.scores[0][0]"));
        phone.press(Phone.RIGHT_SOFT);
        phone.await("DCRappel.state", 2);
        assertEquals(0, phone.getInt("GameScreen.currentScreen"));
        phone.close();
        // A fresh boot must still show one entry of 120, so the board has to have been stored, not
        // only held in memory.
        boot().await("DCRappel.state", 7);
        assertEquals(1, phone.getInt("DCRappel.board.counts[2]"));
        assertEquals(120, phone.getInt("DCRappel.board.scores[2][0]"));
    }

    @Test
    public void theMoreListShowsItsItemsAndReturnsOnBackOrChoice() throws Exception {
        boot().toMainMenu();
        choose(8);
        phone.await("DCRappel.state", 5);
        assertEquals(4, phone.getInt("ListMenu.labels.length"));
        phone.press(Phone.RIGHT_SOFT);
        phone.await("DCRappel.state", 2);
        assertEquals(0, phone.getInt("GameScreen.currentScreen"));
        phone.press(Phone.FIRE);
        phone.await("DCRappel.state", 5);
        phone.press(Phone.FIRE);
        phone.await("DCRappel.state", 2);
        assertEquals(0, phone.getInt("GameScreen.currentScreen"));
    }

    @Test
    public void theFrameworkMessageClosesWithASoftKey() throws Exception {
        boot().toMainMenu();
        choose(10);
        phone.await("DCRappel.state", 3);
        phone.press(Phone.LEFT_SOFT);
        phone.await("DCRappel.state", 2);
        assertEquals(0, phone.getInt("GameScreen.currentScreen"));
    }

    @Test
    public void playingOfflineFromTheHubStopsScoreSubmission() throws Exception {
        boot().toMainMenu();
        // Row 9 opens the hub in state 7; backing out with RIGHT_SOFT leaves playOffline false,
        // while its second row (DOWN, FIRE) sets it to true.
        choose(9);
        phone.await("DCRappel.state", 7);
        phone.press(Phone.RIGHT_SOFT);
        phone.await("DCRappel.state", 2);
        assertEquals("false", phone.get("GameScreen.gameMIDlet.playOffline"));
        phone.press(Phone.FIRE);
        phone.await("DCRappel.state", 7);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.await("DCRappel.state", 2);
        assertEquals("true", phone.get("GameScreen.gameMIDlet.playOffline"));
        // Row 9 was chosen above, so nine UP presses put the cursor back on row 0, where
        // endlessRunWithScore's choose(0) expects it.
        for (int i = 0; i < 9; i++) {
            phone.press(Phone.UP);
        }
        endlessRunWithScore(120);
        // With playOffline true, the run's score must not reach the board.
        assertEquals(0, phone.getInt("DCRappel.board.counts[0]"));
    }
}
