/*
 * Checks GameScreen.splitLines against the Assets lookups. Text 49 gives at least 21 lines that
 * rejoin to the raw text, an unknown text id gives one single-space line, and unknown data is
 * null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The text and resource rules every screen rests on. */
public class TextTest {
    @Test
    public void linesAreSplitAtTheTwoCharacterMarkerAndBlankLinesBecomeASpace() {
        String[] labels = GameScreen.splitLines(49);
        assertTrue(labels.length >= 21);
        assertEquals(Assets.getText(49), joined(labels));
    }

    @Test
    public void aMissingTextIsOneBlankLineAndMissingDataIsNull() {
        assertArrayEquals(new String[] {" "}, GameScreen.splitLines(100000));
        assertNull(Assets.getData(4242));
        assertTrue(Assets.getData(65576).length >= 66 * 6);
    }

    private static String joined(String[] lines) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // The separator is the two characters backslash and n, not a newline, so the rejoined
            // lines must match the raw text exactly.
            sb.append(i > 0 ? "\\n" : "").append(lines[i]);
        }
        return sb.toString();
    }
}
