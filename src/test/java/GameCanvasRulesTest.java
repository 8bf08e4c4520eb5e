/*
 * Checks canvas rules that need no images or level files, on the one canvas Emulator.canvas starts
 * for every test class. Private members are reached by reflection through Emulator.call and
 * Emulator.set. The rules covered are the high score order, the elapsed-time text, the integer
 * square root, the angle lookup and the menu cursor wrap. The canvas is shared, so anything set
 * here, such as menu items or scores, is still there for later tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Canvas rules that need no resources, run on the canvas the MIDlet creates. */
public class GameCanvasRulesTest {
    @Test
    public void highScoresStayInOrderAndEqualScoresRankBelow() throws Exception {
        GameCanvas c = Emulator.canvas();
        // initHighScores is private and runs first, so the ranking checked below does not depend
        // on scores added by other tests, such as the name entry in JobsTest.
        Emulator.call(c, "initHighScores", new Class[0], new Object[0]);
        c.addHighScore("B", 50);
        c.addHighScore("A", 80);
        // C ties B at 50 but is added after it, so it ranks below: index 1 is B and index 2 is C,
        // while the 0 score stays last.
        c.addHighScore("C", 50);
        c.addHighScore("Z", 0);
        assertEquals("A", c.getHighScoreNames()[0]);
        assertEquals("B", c.getHighScoreNames()[1]);
        assertEquals("C", c.getHighScoreNames()[2]);
        assertArrayEquals(new int[]{80, 50, 50, 0}, new int[]{c.getHighScores()[0], c.getHighScores()[1],
                c.getHighScores()[2], c.getHighScores()[3]});
    }

    @Test
    public void timeIsShownAsMinutesAndSecondsCappedAt59Minutes() {
        GameCanvas.setElapsedMillis(65400L);
        // 65400 ms is 65 whole seconds, which is 1 minute 5 seconds, with the seconds padded to
        // two digits.
        GameCanvas.formatElapsedTime();
        assertEquals("1:05", GameCanvas.getTimeText());
        // 3725000 ms is 62 minutes 5 seconds; the minutes are capped at 59 while the seconds stay
        // 5.
        GameCanvas.setElapsedMillis(3725000L);
        GameCanvas.formatElapsedTime();
        assertEquals("59:05", GameCanvas.getTimeText());
    }

    @Test
    public void integerSquareRootScalesLargeValues() throws Exception {
        Class[] types = {long.class};
        // integerSqrt is static, so null is the target; exact squares must give their roots, up to
        // 65536 giving 256.
        assertEquals(Integer.valueOf(100), Emulator.call(null, "integerSqrt", types, new Object[]{Long.valueOf(10000L)}));
        assertEquals(Integer.valueOf(256), Emulator.call(null, "integerSqrt", types, new Object[]{Long.valueOf(65536L)}));
    }

    @Test
    public void angleSearchFindsTheDegreeOfATableValue() throws Exception {
        GameCanvas c = Emulator.canvas();
        Class[] types = {int.class};
        // The table value 512 must give 30 and 72 must give 4.
        assertEquals(Integer.valueOf(30), Emulator.call(c, "findAngle", types, new Object[]{Integer.valueOf(512)}));
        assertEquals(Integer.valueOf(4), Emulator.call(c, "findAngle", types, new Object[]{Integer.valueOf(72)}));
    }

    @Test
    public void mainMenuCursorWrapsAtBothEnds() throws Exception {
        GameCanvas c = Emulator.canvas();
        // Three items make the valid indexes 0 to 2, and menuOffsets is sized to match.
        Emulator.set(c, "menuItems", new String[]{"Play", "Help", "Exit"});
        Emulator.set(c, "menuOffsets", new int[3]);
        // One before the first index wraps to the last (2), and one past the last (3) wraps back
        // to 0.
        c.setMenuIndex(-1);
        c.wrapMenuIndex();
        assertEquals(2, c.getMenuIndex());
        c.setMenuIndex(3);
        c.wrapMenuIndex();
        assertEquals(0, c.getMenuIndex());
    }
}
