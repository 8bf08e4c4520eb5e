/*
 * Tests GameUtil against the real resource files, used the way the canvas uses them. It covers
 * string ids, font measuring, sprite frames, the level map data, timed animations and movies, the
 * queued label popup, and what loading the map and cover screens leaves in the image cache. Each
 * test first calls started(), which waits for the canvas's own start-up before calling
 * GameUtil.initResources. Sheets a test needs are put into GameUtil's cache under the same names
 * the canvas looks them up by.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The resource layer against the real files, used as the canvas uses it. */
public class GameUtilTest {
    /** The canvas once its start (logo, then initGame: the bonus labels) is over. */
    private static GameCanvas started() throws Exception {
        // initGame fills bonusLabels, so polling it for up to 10 s waits until the canvas has
        // finished starting.
        GameCanvas c = Emulator.canvas();
        Field labels = GameCanvas.class.getDeclaredField("bonusLabels");
        labels.setAccessible(true);
        for (int i = 0; i < 100 && labels.get(c) == null; i++) {
            Thread.sleep(100);
        }
        GameUtil.initResources();
        return c;
    }

    @Test
    public void everyStringIdTheCodeUsesHasAText() throws Exception {
        started();
        int[] used = {0, 1, 2, 3, 4, 5, 6, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
                30, 31, 32, 33, 34, 35, 36, 37, 38, 41, 42, 49, 50, 69, 70, 81, 225};
        // Every listed id must map to a text of at least one character.
        for (int i = 0; i < used.length; i++) {
            assertTrue("string " + used[i], GameUtil.getString(used[i]).length() > 0);
        }
        // Ids 52 to 68 are bonus labels, and each has a first-pickup hint 174 ids later, so 52
        // pairs with 226 and 68 with 242.
        for (int i = 52; i <= 68; i++) {
            assertTrue("bonus label " + i, GameUtil.getString(i).length() > 0);
            assertTrue("first-pickup hint " + (i + 174), GameUtil.getString(i + 174).length() > 0);
        }
        assertEquals("Play", GameUtil.getString(0));
        assertTrue(GameUtil.getString(50).indexOf('\n') > 0);
        // Id 243, one past the last hint id, must give back an empty text instead of failing.
        assertEquals("", GameUtil.getString(243));
    }

    @Test
    public void textIsMeasuredInTheFontOfItsUseAndFitsTheSoftKeyCell() throws Exception {
        started();
        assertTrue(GameUtil.fontSizes[0] > 0 && GameUtil.fontSizes[1] > 0);
        int one = GameUtil.stringWidth("Select", (byte) 0);
        assertTrue(one > 0);
        // Two words with a space between must measure more than twice one word, so the space has a
        // width of its own.
        assertTrue(GameUtil.stringWidth("Select Select", (byte) 0) > 2 * one);
        // loadTextImages draws the label 3 px down in an image as tall as frame 159 of the UI sheet.
        assertTrue(GameUtil.frameSize(GameUtil.uiSprites, 159, 1) >= GameUtil.fontSizes[0] + 3);
    }

    @Test
    public void framesAreMeasuredAndDrawnFromTheFrameTable() throws Exception {
        started();
        // The ingame sheet is put into the cache by hand, so getSheet finds it without a level
        // being loaded.
        GameUtil.putImage("gfx.obj", "ingame.png", Image.createImage("/ingame.png"));
        SpriteSheet sheet = GameUtil.getSheet("gfx.obj", "ingame.png");
        for (int combo = 1; combo <= 8; combo++) {
            // Each pass compares frames 139+combo and 138+combo, so across combo 1 to 8, frames
            // 139 to 147 must each be larger in dimension 0 than the frame before.
            assertTrue(GameUtil.frameSize(sheet, 139 + combo, 0) > GameUtil.frameSize(sheet, 138 + combo, 0));
        }
        assertEquals(6, GameUtil.frameSize(sheet, 117, 0));
        // A frame id with no entry measures 0.
        assertEquals(0, GameUtil.frameSize(sheet, 299, 0));

        Image img = Image.createImage(30, 30);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 30, 30);
        // Frame 117 is 6 px wide, so drawn at (10, 10) it covers x 10 to 15. Pixel (12, 12) takes
        // its colour, while (16, 16) keeps the black fill. The mask drops the alpha byte before
        // comparing.
        GameUtil.drawFrame(g, sheet, 117, 10, 10);
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 12, 12, 1, 1);
        assertEquals(0xF0F0E0, px[0] & 0xFFFFFF);
        img.getRGB(px, 0, 1, 16, 16, 1, 1);
        assertEquals(0, px[0] & 0xFFFFFF);
    }

    @Test
    public void mapDataHasOnePointPerLevelAndTheBossFlag() throws Exception {
        GameCanvas c = started();
        GameUtil.loadData("/map.geo");
        // Section "1" of the map has one entry per level, and the entry for level 1 has three
        // values, the last two positive.
        assertEquals(c.getUtil().levelCount, GameUtil.getSection("1").size());
        int[] first = GameUtil.getValues("1", "1");
        assertEquals(3, first.length);
        assertTrue(first[1] > 0 && first[2] > 0);
        // The entry for level 2 carries a fourth value, and the file has no section "2".
        assertEquals(4, GameUtil.getValues("1", "2").length);
        assertEquals(null, GameUtil.getSection("2"));
    }

    @Test
    public void aSequenceRunsByTimeAndEndsUnlessItLoops() throws Exception {
        started();
        GameUtil.putImage("gfx.obj", "ingame.png", Image.createImage("/ingame.png"));
        GameUtil.loadAnimation("/exterier.anm2");
        // Sequence 3 starts at 1000 and frames are asked for by absolute time: 50 ms in gives 191,
        // 150 ms gives 192, and 299 ms gives 193. At 300 ms the sequence has ended, which gives -1
        // without the loop flag and wraps back to 191 with it.
        GameUtil.playAnimation("3", "/exterier.anm2", 1000L);
        assertEquals(191, GameUtil.animationFrame("3", "/exterier.anm2", 1050L, false));
        assertEquals(192, GameUtil.animationFrame("3", "/exterier.anm2", 1150L, false));
        assertEquals(193, GameUtil.animationFrame("3", "/exterier.anm2", 1299L, false));
        assertEquals(-1, GameUtil.animationFrame("3", "/exterier.anm2", 1300L, false));
        assertEquals(191, GameUtil.animationFrame("3", "/exterier.anm2", 1300L, true));

        // The logo movie of the start ends, so the driver can go on.
        GameUtil.loadMovie("logo.mov2");
        // Movie 1 starts at 500, so a frame shows 100 ms in, and by 4500 ms in it has ended.
        GameUtil.prepareMovie("1");
        GameUtil.startMovie("1", 500L);
        assertTrue(GameUtil.animationFrame("1", "/logo.mov2", 600L, false) >= 0);
        assertEquals(-1, GameUtil.animationFrame("1", "/logo.mov2", 5000L, false));
    }

    @Test
    public void aLabelShownWhileAnotherIsUpWaitsInTheQueueForItsTurn() throws Exception {
        GameCanvas c = started();
        GameUtil effects = c.getUtil();
        // The effects object is reset and made active so that update advances the popup.
        effects.reset();
        effects.setActive(true);
        Class[] types = {int.class};
        // A first label sets popupState to 1. A second label while it is up sets the state to 2
        // and waits in popupQueue.
        Emulator.call(c, "showLabel", types, new Object[]{Integer.valueOf(-1)});
        assertEquals(1, GameUtil.popupState);
        Emulator.call(c, "showLabel", types, new Object[]{Integer.valueOf(-2)});
        assertEquals(2, GameUtil.popupState);
        assertEquals(1, GameUtil.popupQueue.size());
        // The first label lasts 1000 ms, then the queued one shows; 1000 ms later all is idle.
        boolean sawNext = false;
        // Each pass adds 100 ms, and 30 passes (3 s) cover both 1000 ms labels. sawNext records
        // the frame where the queued label has left the queue and is showing.
        for (int frames = 0; GameUtil.popupState > 0 && frames < 30; frames++) {
            c.setElapsed(100L);
            effects.update();
            if (GameUtil.popupState == 1 && GameUtil.popupQueue.isEmpty()) sawNext = true;
        }
        assertTrue(sawNext);
        assertEquals(0, GameUtil.popupState);
        effects.setActive(false);
    }

    @Test
    public void theStartTheCoverAndTheLevelMapLoadFromTheRealFiles() throws Exception {
        GameCanvas c = started();
        assertNotNull(GameUtil.uiSprites);
        assertNotNull(GameUtil.getSheet("gfx.obj", "logo.png"));
        // Map points come three ints per level; the third is 0 for level 1 (index 2) and 1 for
        // level 2 (index 5).
        c.loadMapScreen();
        int[] points = c.getMapPoints();
        assertEquals(3 * c.getUtil().levelCount, points.length);
        assertEquals(0, points[2]);
        assertEquals(1, points[5]);
        assertNotNull(GameUtil.getSheet("gfx.obj", "point.png"));
        // Loading the cover screen adds the cover menu sheet and drops the map's point sheet, but
        // frame 165 of the UI sheet still measures.
        c.loadCoverScreen();
        assertNotNull(GameUtil.getSheet("gfx.obj", "cover_menu.png"));
        assertNull(GameUtil.getSheet("gfx.obj", "point.png"));
        assertTrue(GameUtil.frameSize(GameUtil.uiSprites, 165, 0) > 0);
    }
}
