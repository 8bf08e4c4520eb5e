/*
 * Paints each kind of game screen into an off-screen image and checks chosen pixels against known
 * colours or against bright text. hold waits for the game to finish starting, then takes the
 * canvas monitor, so the test owns the canvas while it switches screens, changes menu state and
 * paints. paint, rgb and text turn a painted frame into checks on single pixels or rectangles.
 * Each test puts back the screen that was showing before it, even when an assertion fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Each kind of screen painted by the real canvas into an image. The test holds the canvas's monitor,
 * so the game thread stops at the end of its tick while the screen is set up and painted.
 */
public class ScreenRendererTest {
    /**
     * Plain 24-bit colours, compared with rgb's results, which have their alpha removed.
     */
    private static final int CURSOR = 0x5070D0, BOX = 0x10184A, WHITE = 0xFFFFFF;

    /**
     * Lets a lambda throw checked exceptions such as Thread.sleep's, which Runnable would not
     * allow.
     */
    private interface Body {
        void run(GameCanvas c) throws Exception;
    }

    /** Runs body once the start is over, holding the game thread off; the screen it was on is shown again after. */
    private static void hold(Body body) throws Exception {
        GameCanvas c = Emulator.canvas();
        Field labels = GameCanvas.class.getDeclaredField("bonusLabels");
        labels.setAccessible(true);
        // Polls at most 100 times at 100 ms, about ten seconds, until bonusLabels is set and the
        // screen id is no longer 12.
        for (int i = 0; i < 100 && (labels.get(c) == null || GameCanvas.getScreenId() == 12); i++) {
            Thread.sleep(100);
        }
        synchronized (c) {
            // This pause inside the lock gives a tick that was already running time to reach its
            // end and block, before the body changes anything.
            Thread.sleep(100);
            GameCanvas.setLoadingShown(false);
            int screen = GameCanvas.getScreenId();
            try {
                body.run(c);
            } finally {
                // Runs in finally, so a failed assertion still leaves the game on the screen it
                // had before.
                c.showScreen(screen);
            }
        }
    }

    private static Image paint(GameCanvas c) {
        Image img = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Calls paint directly with the image's Graphics, so the frame does not depend on the
        // display's repaint timing.
        c.paint(img.getGraphics());
        return img;
    }

    private static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so an opaque 0xFF5070D0 compares equal to CURSOR.
        return p[0] & 0xFFFFFF;
    }

    /** The colour of a placeholder image. */
    private static int colour(String file) throws Exception {
        // Reads only the top-left pixel, so the image must be a single colour.
        return rgb(Image.createImage(file), 0, 0);
    }

    /** Whether white text shows in the rectangle (its brightest pixels; the font is smoothed). */
    private static boolean text(Image img, int x, int y, int w, int h) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                // Each channel must be at least 0xE0: 0xF0E8E0 passes, but 0xD0FFFF fails because
                // 0xD0 & 0xE0 is 0xC0.
                if ((rgb(img, i, j) & 0xE0E0E0) == 0xE0E0E0) return true;
            }
        }
        return false;
    }

    @Test
    public void menuShowsItsCursorBoxWhichMovesAndWraps() throws Exception {
        hold(c -> {
            c.showScreen(1034);
            InputPoller box = c.getDialogBox();
            int[] cursor = c.getBoxBounds();
            assertEquals(0, c.getMenuIndex());
            assertEquals(3, box.itemCount);
            Image img = paint(c);
            // One pixel inside the cursor's top-left corner is the cursor colour, and the same
            // spot one line lower is plain box colour.
            assertEquals(CURSOR, rgb(img, cursor[0] + 1, cursor[1] + 1));
            assertEquals(BOX, rgb(img, cursor[0] + 1, cursor[1] + 1 + box.lineHeight));
            int first = cursor[1];
            box.moveCursor(1);
            assertEquals(1, c.getMenuIndex());
            // cursor is the array fetched before the move, so this passes only if the canvas
            // updates that array in place.
            assertEquals(first + box.lineHeight, cursor[1]);
            img = paint(c);
            assertEquals(BOX, rgb(img, cursor[0] + 1, first + 1));
            assertEquals(CURSOR, rgb(img, cursor[0] + 1, cursor[1] + 1));
            box.moveCursor(-1);
            box.moveCursor(-1);
            // With three items, two moves up from index 1 go to 0 and then wrap round to 2.
            assertEquals(2, c.getMenuIndex());
            // The framed title "{Options}" sits in the title bar above the items.
            assertEquals("Options", box.title);
            assertTrue(text(paint(c), box.x, box.y, box.width, box.bar));
        });
    }

    @Test
    public void longTextScrollsBetweenItsFirstAndLastLines() throws Exception {
        hold(c -> {
            c.loadCoverScreen();
            c.showScreen(1033);
            InputPoller box = c.getDialogBox();
            assertEquals(20, box.lines.length);
            // The text must need scrolling, and the last visible line must end above the soft-key
            // bar.
            assertTrue(box.visibleLines < 20 && box.lineY(box.visibleLines) + box.lineHeight <= GameCanvas.screenHeight - c.getSoftKeyBarHeight());
            // Half a border width in from the right edge falls in the middle of the right border,
            // where the scroll arrow is checked.
            int right = box.x + box.width - (c.getBorderWidth() >> 1);
            // At top 0, no up arrow shows yet.
            assertNotEquals(WHITE, rgb(paint(c), right, box.textY + 5));
            box.moveCursor(1);
            assertEquals(1, box.top);
            // The up arrow shows once the text is scrolled.
            assertEquals(WHITE, rgb(paint(c), right, box.textY + 5));
            box.scroll(100);
            // Scrolling clamps at the last page: with 12 visible lines, top stops at 8.
            assertEquals(20 - box.visibleLines, box.top);
            box.scroll(-100);
            assertEquals(0, box.top);
        });
    }

    @Test
    public void nameEntryShowsTheLetterGridWithTheCursorOnALetter() throws Exception {
        hold(c -> {
            c.showScreen(5);
            InputPoller box = c.getDialogBox();
            int[][] at = c.getLetterPositions();
            // Rows of 8 letters, a text line apart, in the lines reserved under the name.
            int[] y = new int[at.length];
            // Letter i is on row i / 8, so letter 9 sits one line below letter 0. Every row takes
            // letter 0's vertical offset.
            for (int i = 0; i < at.length; i++) y[i] = box.lineY(box.gridLine + i / 8) + at[0][1];
            int last = at.length - 1;
            assertTrue(y[last] + box.lineHeight <= box.y + box.height);
            Image img = paint(c);
            // The cursor is checked two pixels left of its letter.
            assertEquals(CURSOR, rgb(img, at[0][0] - 2, y[0] + 1));
            assertTrue(text(img, at[last][0], y[last], 6, box.lineHeight));
            c.setMenuIndex(9);
            c.setInputText("AB");
            img = paint(c);
            assertEquals(BOX, rgb(img, at[0][0] - 2, y[0] + 1));
            // Index 9 puts the cursor on the second letter of the second row, and letter 0 goes
            // back to box colour.
            assertEquals(CURSOR, rgb(img, at[9][0] - 2, y[9] + 1));
            assertTrue(text(img, box.x, box.lineY(0), box.width, box.lineHeight));
            // Put back so the shared menu index does not carry over into other tests.
            c.setMenuIndex(0);
        });
    }

    @Test
    public void mainMenuShowsTheSelectedItemOnItsPlate() throws Exception {
        hold(c -> {
            c.loadCoverScreen();
            c.showScreen(1001);
            c.setMenuIndex(1);
            c.wrapMenuIndex();
            c.setScreenReady(true);
            Image img = paint(c);
            int[] at = c.getMenuOffsets();
            // The plate for item 1 is checked at the screen's centre, one pixel below that item's
            // offset.
            assertEquals(colour("/cover_menu.png"), rgb(img, GameCanvas.screenWidth >> 1, at[1] + 1));
            // The rectangle is as wide as the item's text in font 0 and 20 pixels high.
            assertTrue(text(img, at[0], at[1], GameUtil.stringWidth(c.getMenuItems()[1], (byte) 0), 20));
            assertEquals(colour("/cover.png"), rgb(img, 2, 2));
        });
    }

    @Test
    public void playShowsTheFieldItsBricksThePaddleAndTheHud() throws Exception {
        hold(c -> {
            c.resetState();
            c.setLevelIndex(0);
            c.getDevice().setBoss(false);
            c.initLevel();
            c.showScreen(1);
            Image img = paint(c);
            int[] paddle = c.getPaddleBounds();
            // Paddle values are shifted right by 10, so a stored 102400 becomes pixel 100. Index 4
            // is the width and index 5 the height.
            int x = paddle[0] >> 10, y = paddle[1] >> 10, w = paddle[4] >> 10;
            int ingame = colour("/ingame.png");
            assertEquals(ingame, rgb(img, x + 1, y + 1));
            assertEquals(ingame, rgb(img, x + w - 1, y + (paddle[5] >> 10) - 1));
            // One pixel left of the paddle is not the paddle colour, so the paddle starts at x.
            assertNotEquals(ingame, rgb(img, x - 1, y + 1));
            // A brick of the map image (objects from movingObjectCount on).
            int[] brick = c.getObjectPos()[c.getMovingObjectCount()];
            assertEquals(colour("/block.png"), rgb(img, brick[0] + 1, brick[1] + 1));
            int[][] hud = c.getHudLayout();
            // Each of the four HUD fields must show text within its own width and the height of
            // font size 1.
            for (int i = 0; i < 4; i++) assertTrue("HUD value " + i, text(img, hud[i][0], hud[i][1], hud[i][3], GameUtil.fontSizes[1]));
        });
    }

    @Test
    public void levelMapShowsItsPointsTheLevelLabelAndOn2027TheMarkerStrip() throws Exception {
        hold(c -> {
            c.showScreen(2026);
            c.loadMapScreen();
            int[] points = c.getMapPoints();
            InputPoller box = c.getDialogBox();
            Image img = paint(c);
            // The point image is checked two pixels inside the spot given by points[3] and
            // points[4].
            assertEquals(colour("/point.png"), rgb(img, points[3] + 2, points[4] + 2));
            assertEquals(BOX, rgb(img, box.x + 2, box.y + box.height - 2));
            assertTrue(text(img, box.x, box.textY, box.width, box.lineHeight));
            assertEquals(colour("/map.png"), rgb(img, 1, GameCanvas.screenHeight - 1));
            // The id is set directly and the map painted again, without the loading that
            // showScreen does.
            GameCanvas.setScreenId(2027);
            c.renderLevelMap();
            assertEquals(colour("/txt.png"), rgb(paint(c), 1, GameCanvas.screenHeight - 1));
        });
    }

    @Test
    public void logoMovieIsCentredThenTheCoverShows() throws Exception {
        hold(c -> {
            // As startGame: the logo image and its movie.
            GameUtil.loadPackedImage("gfx.obj", "logo.png");
            GameUtil.loadMovie("logo.mov2");
            c.showScreen(12);
            // The movie starts at the canvas's current animation time.
            GameUtil.startMovie("1", GameCanvas.getAnimTime());
            c.setScreenReady(true);
            Image img = paint(c);
            assertEquals(colour("/logo.png"), rgb(img, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1));
            // The corner outside the centred logo is painted black.
            assertEquals(0, rgb(img, 1, 1));
            c.showScreen(19);
            assertEquals(colour("/cover.png"), rgb(paint(c), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1));
        });
    }
}
