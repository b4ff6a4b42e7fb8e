/*
 * Plays whole races through a Phone that runs the game in its own JVM and reaches them by key
 * presses and by reading and writing game fields by path. Each test boots to the main menu as a
 * new user, follows menu screens to a race, then shortens the race by moving things: nearFinish
 * sets a racer just short of the finish line, runInto sets the player just before a course object
 * of a given side, and place sets an actor at a fixed spot. Each step awaits the screen, state or
 * flow value that the previous keys lead to before it presses more. Positions are fixed point with
 * 10 fraction bits, so x << 10 is x units and 2048 is two units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Races played through the phone: career, pause, two players, endless and the tutorial. */
public class RaceTest extends PhoneTestCase {
    @Test
    public void aWonCareerRaceIsScoredUnlocksTheNextLevelAndIsSaved() throws Exception {
        boot().toMainMenu();
        phone.toCareerRace(0);
        // Levels 2 to 11 done: this level's target completes the first ten, the eleventh aside.
        phone.set("GameScreen.instance.tokensFound", 2046);
        // Puts the player just before the next untouched side 7 object; the test then waits for
        // targetHit to turn true before sending the player to the finish.
        runInto(7);
        phone.await("GameScreen.instance.player.targetHit", true);
        phone.nearFinish("player");
        phone.await("GameScreen.currentScreen", 20);
        assertEquals(7, phone.getInt("GameScreen.instance.layoutMode"));
        // The number of boxes before the result box is not fixed, so FIRE is pressed up to eight
        // times, each after a 1.5 second wait for the title, and the loop stops once the title
        // shows.
        for (int i = 0; i < 8 && !phone.reaches("GameScreen.instance.boxTitle", "Congratulations!", 1500); i++) {
            phone.press(Phone.FIRE);
        }
        assertEquals("New character unlocked!", phone.get("GameScreen.instance.boxLines[0]"));
        for (int i = 0; i < 8 && !phone.reaches("GameScreen.currentScreen", 19, 1500); i++) {
            phone.press(Phone.FIRE);
        }
        // Fails with the path in its message if the eight presses above did not reach screen 19.
        phone.await("GameScreen.currentScreen", 19);
        assertEquals("true", phone.get("GameScreen.instance.tokensNoticeShown"));
        assertEquals(1, phone.getInt("GameScreen.instance.levelIndex"));
        // unlockedLevels works as bits: 3 means bits 0 and 1 are set, so the second level is now
        // open.
        assertEquals(3, phone.getInt("GameScreen.instance.unlockedLevels"));
        assertEquals(1, phone.getInt("DCRappel.board.counts[0]"));
        // The second boot shares this test's home, so the values below can only come from the
        // saved record stores.
        phone.close();
        boot().await("DCRappel.state", 7);
        assertEquals(3, phone.getInt("GameScreen.instance.unlockedLevels"));
        assertEquals(1, phone.getInt("GameScreen.instance.charactersDone"));
    }

    @Test
    public void aRaceTheRivalWinsOrWithNoLivesLeftIsRunAgain() throws Exception {
        boot().toMainMenu();
        phone.toCareerRace(0);
        // The rival, not the player, is moved near the finish. flowStep 41 is the tips screen
        // shown while a round loads, so reaching it again means the level is rerun.
        phone.nearFinish("player2");
        phone.await("GameScreen.flowStep", 41);
        assertEquals(0, phone.getInt("GameScreen.instance.tokensFound"));
        phone.startRace();
        // With no lives left, the race should also end in a rerun, and bit 1 of unlockedLevels
        // must still be clear.
        phone.set("GameScreen.instance.player.lives", 0);
        phone.await("GameScreen.flowStep", 41);
        assertEquals(0, phone.getInt("GameScreen.instance.unlockedLevels") & 2);
    }

    @Test
    public void thePauseMenuResumesAndQuitsAndAPhoneOrHubPauseComesBackPaused() throws Exception {
        boot().toMainMenu();
        phone.toCareerRace(0);
        // RIGHT_SOFT opens the pause screen (3); FIRE on it resumes, which returns m_state to 0
        // with flowStep still 42.
        phone.press(Phone.RIGHT_SOFT);
        phone.await("GameScreen.currentScreen", 3);
        phone.press(Phone.FIRE);
        phone.await("GameScreen.m_state", 0);
        assertEquals(42, phone.getInt("GameScreen.flowStep"));
        // Pauses the MIDlet as the phone would and starts it again; the race must come back on the
        // pause screen.
        assertEquals("ok", phone.ask("pause"));
        phone.await("GameScreen.currentScreen", 3);
        phone.press(Phone.FIRE);
        phone.await("GameScreen.m_state", 0);
        // The framework's menu key opens the hub menu mid-race; the race comes back paused.
        phone.press(Phone.STAR);
        phone.await("DCRappel.state", 7);
        phone.press(Phone.RIGHT_SOFT);
        phone.await("DCRappel.state", 2);
        phone.await("GameScreen.currentScreen", 3);
        // Four DOWN presses move to the fifth pause entry, which opens a box (m_state 2);
        // LEFT_SOFT on it goes back to the main menu with flowStep 40.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.await("GameScreen.m_state", 2);
        phone.press(Phone.LEFT_SOFT);
        phone.await("GameScreen.currentScreen", 0);
        assertEquals(40, phone.getInt("GameScreen.flowStep"));
    }

    @Test
    public void twoPlayersRaceOneTurnEachAndTheirTimesAreCompared() throws Exception {
        boot().toMainMenu();
        phone.press(Phone.FIRE);
        phone.await("GameScreen.currentScreen", 7);
        // The second play menu entry starts the two-player game.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.await("GameScreen.currentScreen", 18);
        phone.press(Phone.FIRE);
        phone.await("GameScreen.instance.firstCharacter", 0);
        phone.await("GameScreen.m_state", 1);
        // After RIGHT the test waits for labelSlideSpeed to reach 0 before pressing FIRE.
        phone.press(Phone.RIGHT);
        phone.await("GameScreen.instance.labelSlideSpeed", 0);
        phone.press(Phone.FIRE);
        phone.await("GameScreen.currentScreen", 19);
        phone.press(Phone.FIRE);
        phone.startRace();
        // First turn races character 0; after it finishes, firstResult must be set and the next
        // round loads with character 1.
        assertEquals(0, phone.getInt("GameScreen.instance.characterIndex"));
        phone.nearFinish("player");
        phone.await("GameScreen.flowStep", 41);
        assertTrue(phone.getInt("GameScreen.instance.firstResult") > 0);
        phone.startRace();
        assertEquals(1, phone.getInt("GameScreen.instance.characterIndex"));
        phone.nearFinish("player");
        phone.await("GameScreen.currentScreen", 20);
        assertEquals(10, phone.getInt("GameScreen.instance.layoutMode"));
        assertTrue(phone.getInt("GameScreen.instance.secondResult") > 0);
    }

    @Test
    public void anEndlessRunEndsWithNoLivesAndKeepsTheBestScore() throws Exception {
        boot().toMainMenu();
        phone.press(Phone.FIRE);
        phone.await("GameScreen.currentScreen", 7);
        // The third play menu entry starts the endless run.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.await("GameScreen.currentScreen", 18);
        phone.press(Phone.FIRE);
        phone.startRace();
        phone.set("GameScreen.instance.player.score", 120);
        // On its last life the player meets two hazards in one step, losing two lives.
        phone.set("GameScreen.instance.player.lives", 1);
        // Actor 28 is a side 8 object, the side that costs a life in the last test. Copying actor
        // 29's position and size onto it makes the two overlap.
        assertEquals(8, phone.getInt("Actor.actors[28].side"));
        for (String f : new String[] {"posX", "courseY", "hitWidth", "hitLength"}) {
            phone.set("Actor.actors[28]." + f, phone.getInt("Actor.actors[29]." + f));
        }
        runInto(10);
        phone.await("GameScreen.currentScreen", 20);
        assertEquals(11, phone.getInt("GameScreen.instance.layoutMode"));
        // Board index 2 holds the endless scores; one entry is stored, and its best is the score
        // set above.
        assertEquals(1, phone.getInt("DCRappel.board.counts[2]"));
        assertEquals(120, phone.getInt("DCRappel.board.scores[2][0]"));
        phone.await("GameScreen.instance.endlessBest", 120);
    }

    @Test
    public void theTutorialTalksTheUserThroughAndCanBeSkipped() throws Exception {
        boot().toMainMenu();
        phone.press(Phone.FIRE);
        phone.await("GameScreen.currentScreen", 7);
        // The fourth play menu entry starts the tutorial.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.startRace();
        assertEquals("true", phone.get("GameScreen.instance.tutorialMode"));
        phone.await("GameScreen.m_state", 2);
        assertEquals("Tutorial", phone.get("GameScreen.instance.boxTitle"));
        assertEquals("Welcome!", phone.get("GameScreen.instance.boxLines[0]"));
        // LEFT_SOFT closes the welcome box and the race runs on (m_state 0).
        phone.press(Phone.LEFT_SOFT);
        phone.await("GameScreen.m_state", 0);
        phone.press(Phone.LEFT);
        assertEquals("true", phone.get("GameScreen.instance.effectActive"));
        // At the finish the last message is shown over the paused race; closing it ends the
        // tutorial at the map the first time.
        runInto(19);
        phone.await("GameScreen.m_state", 2);
        assertEquals("Tutorial complete!", phone.get("GameScreen.instance.boxLines[0]"));
        assertEquals(42, phone.getInt("GameScreen.flowStep"));
        phone.press(Phone.LEFT_SOFT);
        phone.await("GameScreen.currentScreen", 19);
        assertEquals("true", phone.get("GameScreen.instance.tutorialDone"));
        // Skipped, a later tutorial ends at the play menu.
        phone.press(Phone.RIGHT_SOFT);
        phone.await("GameScreen.currentScreen", 7);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.startRace();
        // The same welcome box opens; the first LEFT_SOFT closes it and the second, pressed in the
        // race, skips the tutorial.
        phone.await("GameScreen.m_state", 2);
        phone.press(Phone.LEFT_SOFT);
        phone.await("GameScreen.m_state", 0);
        phone.press(Phone.LEFT_SOFT);
        phone.await("GameScreen.flowStep", 40);
        assertEquals(7, phone.getInt("GameScreen.currentScreen"));
        assertEquals("false", phone.get("GameScreen.instance.tutorialMode"));
    }
    /** Puts the player just before the next course object of the given kind. */
    private void runInto(int side) throws Exception {
        // Scanning starts at index 2, so actors 0 and 1 are never chosen.
        int count = phone.getInt("Actor.actors.length");
        int from = phone.getInt("GameScreen.instance.player.courseY");
        for (int i = 2; i < count; i++) {
            String actor = "Actor.actors[" + i + "]";
            // Takes the first actor in array order that has the side, is still in state 0 and lies
            // ahead of the player.
            if (phone.getInt(actor + ".side") == side && phone.getInt(actor + ".actorState") == 0 && phone.getInt(actor + ".courseY") > from) {
                phone.set("GameScreen.instance.player.posX", phone.getInt(actor + ".posX"));
                // Leaves a two-unit gap between the player's front and the object. Example: object
                // at 102400 (100 units), hitLength 8192 gives courseY 102400 - 8192 - 2048 =
                // 92160, 90 units.
                phone.set("GameScreen.instance.player.courseY", phone.getInt(actor + ".courseY") - phone.getInt("GameScreen.instance.player.hitLength") - 2048);
                return;
            }
        }
        // No matching object ahead of the player fails the test.
        throw new AssertionError("no object of kind " + side);
    }

    /** Puts an actor at x units across, on a line before the course's first object. */
    private void place(String actor, int x) throws Exception {
        // Example: x = 40 gives posX 40960.
        phone.set(actor + ".posX", x << 10);
        phone.set(actor + ".courseY", 8 << 10);
    }

    @Test
    public void theKeysSteerPickupsScoreAndHazardsCostALife() throws Exception {
        boot().toMainMenu();
        phone.toCareerRace(0);
        int x = phone.getInt("GameScreen.instance.player.posX");
        phone.press(Phone.RIGHT);
        assertTrue(phone.getInt("GameScreen.instance.player.posX") > x);
        // Paused, the player steers into the rival's side while a hazard it has taken still
        // overlaps it; the pushed rival touches two pickups that are not the player's.
        phone.press(Phone.RIGHT_SOFT);
        phone.await("GameScreen.currentScreen", 3);
        place("GameScreen.instance.player", 40);
        place("GameScreen.instance.player2", 51);
        // Actor 45 is placed at 50 minus its width in whole units. Example: hitWidth 4096 is 4
        // units, so it goes to 46, and 46 + 4 = 50.
        place("Actor.actors[45]", 50 - phone.getInt("Actor.actors[45].hitWidth") / 1024);
        // Marks actor 45 as the hazard the player has already taken.
        phone.set("GameScreen.instance.player.lastHitId", 45);
        // Two pickups at 53, just beyond the rival at 51.
        place("Actor.actors[44]", 53);
        place("Actor.actors[49]", 53);
        // Called after the direct position writes and before stepping; void methods reply "null".
        assertEquals("null", phone.ask("call Actor.relink"));
        int before = phone.getInt("GameScreen.instance.player.score");
        assertEquals("null", phone.ask("call GameScreen.instance.player.stepPhysics 2 55"));
        // The player stays at 40 units, its score does not change, and pickup 49 stays untaken, so
        // the rival's contacts give the player nothing.
        assertEquals(40 << 10, phone.getInt("GameScreen.instance.player.posX"));
        assertEquals(before, phone.getInt("GameScreen.instance.player.score"));
        assertEquals(0, phone.getInt("Actor.actors[49].actorState"));
        // FIRE leaves the pause screen so the race runs again.
        phone.press(Phone.FIRE);
        phone.await("GameScreen.m_state", 0);
        int lives = phone.getInt("GameScreen.instance.player.lives");
        runInto(8);
        // Running into a side 8 object costs one life and sets the player's actorState to 1.
        phone.await("GameScreen.instance.player.lives", lives - 1);
        phone.await("GameScreen.instance.player.actorState", 1);
        int score = phone.getInt("GameScreen.instance.player.score");
        runInto(6);
        // A side 6 object adds 50 to the score.
        phone.await("GameScreen.instance.player.score", score + 50);
    }
}
