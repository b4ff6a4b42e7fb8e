/*
 * Walks each main menu screen with the same key presses a user would make, then reads GameScreen's
 * fields and the framework state back through the phone harness. Screens are identified by
 * currentScreen numbers and dialog boxes by m_state, where 2 means a box is open and 1 means it is
 * closed. Several tests rely on the main menu keeping its cursor row after a visit. Saved settings
 * are checked by closing the phone and waiting for state 7 after a fresh boot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu screens, pressed through as a user would on the phone. */
public class MenuTest extends PhoneTestCase {
    @Test
    public void theMainMenuMovesEntersAndGoesBackToTheSameRow() throws Exception {
        boot().toMainMenu();
        // The cursor sits on row 1 before the visit to screen 2, and after RIGHT_SOFT it must
        // still be on row 1; UP then FIRE reaches row 0, which opens screen 7.
        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt("GameScreen.instance.cursorIndex"));
        phone.press(Phone.LEFT_SOFT);
        phone.await("GameScreen.currentScreen", 2);
        phone.press(Phone.RIGHT_SOFT);
        phone.await("GameScreen.currentScreen", 0);
        assertEquals(1, phone.getInt("GameScreen.instance.cursorIndex"));
        phone.press(Phone.UP, Phone.FIRE);
        phone.await("GameScreen.currentScreen", 7);
    }

    @Test
    public void optionsAreSavedAndStillSetAfterARestart() throws Exception {
        boot().toMainMenu();
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.await("GameScreen.currentScreen", 2);
        // FIRE on the first options row leaves soundOn true; DOWN and then two RIGHT presses raise
        // soundLevel to 2.
        phone.press(Phone.FIRE);
        assertEquals("true", phone.get("GameScreen.instance.soundOn"));
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, phone.getInt("GameScreen.instance.soundLevel"));
        phone.press(Phone.RIGHT_SOFT);
        phone.await("GameScreen.currentScreen", 0);
        phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        phone.await("GameMidlet.instance.quitRequested", true);
        phone.close();
        // These values are read after a fresh boot, so they must come from what the options screen
        // saved.
        boot().await("DCRappel.state", 7);
        assertEquals(2, phone.getInt("GameScreen.instance.soundLevel"));
        assertEquals("true", phone.get("GameScreen.instance.soundOn"));
        assertEquals(0, phone.getInt("GameScreen.instance.language"));
    }

    @Test
    public void exitQuitsOnlyAfterTheConfirmation() throws Exception {
        boot().toMainMenu();
        // The first RIGHT_SOFT only opens the confirmation box. RIGHT_SOFT inside the box cancels
        // it and leaves quitRequested false; only LEFT_SOFT confirms.
        phone.press(Phone.RIGHT_SOFT);
        phone.await("GameScreen.m_state", 2);
        phone.press(Phone.RIGHT_SOFT);
        phone.await("GameScreen.m_state", 1);
        assertEquals(0, phone.getInt("GameScreen.currentScreen"));
        assertEquals("false", phone.get("GameMidlet.instance.quitRequested"));
        phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        phone.await("GameMidlet.instance.quitRequested", true);
    }

    @Test
    public void helpAndAboutPagesOpenAndScroll() throws Exception {
        boot().toMainMenu();
        // Five DOWN presses reach row 5, which opens screen 1; its third row opens the Items page
        // on screen 4.
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.await("GameScreen.currentScreen", 1);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.await("GameScreen.currentScreen", 4);
        assertEquals("Items", phone.get("GameScreen.instance.captionText"));
        // The page needs more labels than visibleRows, so a single DOWN scrolls cursorTop from 0
        // to 1.
        int rows = phone.getInt("GameScreen.instance.visibleRows");
        assertTrue(phone.getInt("GameScreen.instance.menuLabels.length") > rows);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt("GameScreen.instance.cursorTop"));
        phone.press(Phone.RIGHT_SOFT);
        phone.await("GameScreen.currentScreen", 1);
        phone.press(Phone.RIGHT_SOFT);
        phone.await("GameScreen.currentScreen", 0);
        // Back keeps the main menu on row 5, so one DOWN reaches row 6, which is the About page.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.await("GameScreen.currentScreen", 4);
        assertEquals("About", phone.get("GameScreen.instance.captionText"));
    }
    @Test
    public void recordsShowTheSavedProgress() throws Exception {
        boot().toMainMenu();
        phone.set("GameScreen.instance.levelScores[0]", 5000);
        // Row 2 opens screen 21, where the forced 5000 is ranked against the fixed scores.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.await("GameScreen.currentScreen", 21);
        // 14000, 12500, 10000, 8000 and 6000 stay ahead of 5000.
        assertEquals(5, phone.getInt("GameScreen.instance.careerRank"));
        // careerRank 5 and the row index match: row 5 comes after the five higher entries.
        assertEquals("5000", phone.get("GameScreen.instance.menuLabels[5][1]"));
        phone.press(Phone.RIGHT_SOFT);
        phone.await("GameScreen.currentScreen", 0);
        // Row 3 opens screen 23, drawn in layout mode 12.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.await("GameScreen.currentScreen", 23);
        assertEquals(12, phone.getInt("GameScreen.instance.layoutMode"));
        // Only fire leaves this page (to the map), so the back key has no label.
        assertEquals(0, phone.getInt("GameScreen.instance.leftLabel"));
    }

    @Test
    public void theOptionsLanguageListReturnsToTheOptionsAndKeepsTheChoice() throws Exception {
        boot().toMainMenu();
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.await("GameScreen.currentScreen", 2);
        // As if another language had been chosen before.
        phone.set("GameScreen.instance.language", 3);
        // The third options row opens the language list on screen 16, in layout mode 1 with
        // English first.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.await("GameScreen.currentScreen", 16);
        assertEquals(1, phone.getInt("GameScreen.instance.layoutMode"));
        assertEquals("English", phone.get("GameScreen.instance.menuLabels[0][0]"));
        // Leaving the list with RIGHT_SOFT keeps the language 3 set above.
        phone.press(Phone.RIGHT_SOFT);
        phone.await("GameScreen.currentScreen", 2);
        assertEquals(3, phone.getInt("GameScreen.instance.language"));
        // The options cursor stays on the language row, so FIRE reopens the list, and FIRE on its
        // first row picks English (language 0) and sets flowStep 40.
        phone.press(Phone.FIRE);
        phone.await("GameScreen.currentScreen", 16);
        phone.press(Phone.FIRE);
        phone.await("GameScreen.currentScreen", 2);
        assertEquals(0, phone.getInt("GameScreen.instance.language"));
        assertEquals(40, phone.getInt("GameScreen.flowStep"));
        // The choice was saved when it was made: the next start uses it.
        phone.close();
        boot().await("DCRappel.state", 7);
        assertEquals(0, phone.getInt("GameScreen.instance.language"));
    }

    @Test
    public void theLevelItemsScreenShowsEachLevelWrapsAroundAndGoesBack() throws Exception {
        boot().toMainMenu();
        // Marking level 2's item as found lets its label read Compass.
        phone.set("GameScreen.instance.itemsFound[1]", true);
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.await("GameScreen.currentScreen", 22);
        assertEquals(3, phone.getInt("GameScreen.instance.layoutMode"));
        assertEquals(10, phone.getInt("GameScreen.instance.menuLabels.length"));
        assertEquals("Level 2", phone.get("GameScreen.instance.menuLabels[1][0]"));
        assertEquals("Compass", phone.get("GameScreen.instance.menuLabels[1][1]"));
        // LEFT on the first of the 10 entries wraps to index 9; two RIGHT presses then wrap 9 to 0
        // to 1. Each wait on labelSlideSpeed lets the slide end, because keys are ignored while
        // the carousel is sliding.
        phone.press(Phone.LEFT);
        phone.await("GameScreen.instance.labelSlideSpeed", 0);
        assertEquals(9, phone.getInt("GameScreen.instance.cursorIndex"));
        phone.press(Phone.RIGHT);
        phone.await("GameScreen.instance.labelSlideSpeed", 0);
        phone.press(Phone.RIGHT);
        phone.await("GameScreen.instance.labelSlideSpeed", 0);
        assertEquals(1, phone.getInt("GameScreen.instance.cursorIndex"));
        // The box above the name shows the found item, and frame 13 once it is not found.
        String found = phone.ask("pixels 88 0 64 40");
        phone.set("GameScreen.instance.itemsFound[1]", false);
        // The pause gives the screen time to redraw the box before its pixels are read again.
        Thread.sleep(500);
        assertNotEquals(found, phone.ask("pixels 88 0 64 40"));
        phone.press(Phone.RIGHT_SOFT);
        phone.await("GameScreen.currentScreen", 0);
        // Back returns to row 4 and clears panelImage.
        assertEquals(4, phone.getInt("GameScreen.instance.cursorIndex"));
        assertEquals("null", phone.get("GameScreen.instance.panelImage"));
    }

    @Test
    public void resetProgressClearsOnlyAfterTheConfirmation() throws Exception {
        boot().toMainMenu();
        phone.set("GameScreen.instance.levelScores[0]", 5000);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.await("GameScreen.currentScreen", 2);
        // The fourth options row asks for confirmation first. RIGHT_SOFT cancels and keeps the
        // 5000, and FIRE asks again.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.await("GameScreen.m_state", 2);
        phone.press(Phone.RIGHT_SOFT);
        phone.await("GameScreen.m_state", 1);
        assertEquals(5000, phone.getInt("GameScreen.instance.levelScores[0]"));
        phone.press(Phone.FIRE);
        phone.await("GameScreen.m_state", 2);
        // LEFT_SOFT confirms: the score drops to 0, and a box titled Progress reset stays open.
        phone.press(Phone.LEFT_SOFT);
        phone.await("GameScreen.instance.levelScores[0]", 0);
        assertEquals(2, phone.getInt("GameScreen.m_state"));
        assertEquals("Progress reset", phone.get("GameScreen.instance.boxTitle"));
    }

    @Test
    public void lockedCharactersAndLevelsOnlyExplainWhy() throws Exception {
        boot().toMainMenu();
        phone.press(Phone.FIRE);
        phone.await("GameScreen.currentScreen", 7);
        phone.press(Phone.FIRE);
        phone.await("GameScreen.currentScreen", 18);
        // The carousel takes no key while it slides.
        phone.press(Phone.RIGHT);
        phone.await("GameScreen.instance.labelSlideSpeed", 0);
        // Two RIGHT presses move to the third character. FIRE there only opens a box, and closing
        // it leaves the carousel on screen 18.
        phone.press(Phone.RIGHT);
        phone.await("GameScreen.instance.labelSlideSpeed", 0);
        phone.press(Phone.FIRE);
        phone.await("GameScreen.m_state", 2);
        phone.press(Phone.RIGHT_SOFT);
        phone.await("GameScreen.m_state", 1);
        assertEquals(18, phone.getInt("GameScreen.currentScreen"));
        phone.press(Phone.LEFT);
        phone.await("GameScreen.instance.labelSlideSpeed", 0);
        // Back on the first character, FIRE reaches screen 5; its second row opens screen 19,
        // whose second entry only opens a box with flowStep 40.
        phone.press(Phone.LEFT);
        phone.await("GameScreen.instance.labelSlideSpeed", 0);
        phone.press(Phone.FIRE);
        phone.await("GameScreen.currentScreen", 5);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.await("GameScreen.currentScreen", 19);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.await("GameScreen.m_state", 2);
        assertEquals(40, phone.getInt("GameScreen.flowStep"));
        assertEquals(19, phone.getInt("GameScreen.currentScreen"));
    }
}
