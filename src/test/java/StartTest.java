/*
 * Runs the game twice on one temporary folder through Phone. The first run presses fire at each
 * awaited step of the start-up screens and checks language 0. The second run, on the same folder,
 * must reach state 7 without showing screen 15 and still with language 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void firstStartAsksTheLanguageAndASecondStartSkipsIt() throws Exception {
        Phone phone = new Phone(home.getRoot());
        try {
            phone.await("DCRappel.state", 2);
            phone.await("GameScreen.currentScreen", 15);
            phone.press(Phone.FIRE);
            phone.await("DCRappel.state", 7);
            assertEquals("0", phone.get("GameScreen.instance.language"));
            phone.press(Phone.FIRE);
            phone.await("GameScreen.currentScreen", 27);
            phone.press(Phone.FIRE);
            phone.await("GameScreen.currentScreen", 17);
            phone.await("GameScreen.flowStep", 15);
            phone.await("GameScreen.m_state", 0);
            phone.press(Phone.FIRE);
            phone.await("DCRappel.state", 7);
            phone.press(Phone.FIRE);
            phone.await("GameScreen.currentScreen", 0);
        } finally {
            // Closed in finally, so a failed await or assertion still ends the first run before
            // the second one starts.
            phone.close();
        }
        Phone again = new Phone(home.getRoot());
        try {
            again.await("DCRappel.state", 7);
            assertNotEquals("15", again.get("GameScreen.currentScreen"));
            assertEquals("0", again.get("GameScreen.instance.language"));
        } finally {
            again.close();
        }
    }
}
