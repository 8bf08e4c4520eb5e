/*
 * Drives the running MIDlet with key presses through Emulator.press, then checks the screen id and
 * canvas state after each step. The steps cover start-up, the menu, options, help and about, level
 * choice, play, pause, name entry and exit. Methods run in name order, job01 to job16, because
 * they share one canvas and one MIDlet; job16 ends the MIDlet, so it has to come last. Most jobs
 * start from Emulator.mainMenu, which forces the cover menu with the cursor on its first item, so
 * a job does not depend on where the previous one stopped. Several jobs turn sound back on for
 * those after them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the program, done with the phone's keys on the MIDlet running in MicroEmulator.
 * Bonuses, losing a ball, winning a level and the boss are in LevelRulesTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Keys 2, 8, 4, 6 and 5 give the directions and fire; -6 and -7 are the soft key codes used
     * throughout.
     */
    private static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
            FIRE = Canvas.KEY_NUM5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static void press(int... keys) throws InterruptedException {
        // Each key is pressed and released, and the driver takes it before the next one is sent.
        for (int k : keys) Emulator.press(k);
    }

    /** From the main menu, the item at index (counting down from Play). */
    private static GameCanvas open(int index) throws Exception {
        GameCanvas c = Emulator.mainMenu();
        // The cursor starts on the first item, so index presses of DOWN reach the item and the
        // left soft key opens it.
        for (int i = 0; i < index; i++) press(DOWN);
        press(SOFT_LEFT);
        return c;
    }

    @Test
    public void job01StartRunsLogoSoundQuestionCoverThenMenuThatWraps() throws Exception {
        GameCanvas c = Emulator.mainMenu();
        // The logo movie is restarted and screen 12 shown while holding the canvas lock, so the
        // game thread sees both changes at once.
        synchronized (c) {
            GameUtil.loadMovie("logo.mov2");
            GameUtil.startMovie("1", GameCanvas.getAnimTime());
            c.showScreen(12);
        }
        // Screen 200 must follow within 4 s. DOWN and select there lead to the menu 1001 with
        // sound left off.
        assertEquals(200, Emulator.waitFor(200, 4000));
        press(DOWN, SOFT_LEFT);
        assertEquals(1001, Emulator.waitFor(1001, 5000));
        assertFalse(c.getAudio().soundOn);
        // Sound is switched back on for the jobs that follow.
        c.getAudio().soundOn = true;
        assertEquals(0, c.getMenuIndex());
        // UP from the first item wraps to the last, and DOWN from the last wraps back to 0.
        press(UP);
        assertEquals(c.getMenuItems().length - 1, c.getMenuIndex());
        press(DOWN);
        assertEquals(0, c.getMenuIndex());
        press(SOFT_LEFT);
        // Either screen may follow Play, depending on the progress earlier jobs left behind.
        assertTrue(GameCanvas.getScreenId() == 1032 || GameCanvas.getScreenId() == 2025);
    }

    @Test
    public void job02SoundOffStopsTheMusicAndOnStartsIt() throws Exception {
        // Item 2 opens, and select reaches 2088. DOWN and select there turn sound off and return
        // to 1034. While sound is off, play(0) must not start the clip.
        GameCanvas c = open(2);
        press(SOFT_LEFT);
        assertEquals(2088, GameCanvas.getScreenId());
        press(DOWN, SOFT_LEFT);
        assertEquals(1034, GameCanvas.getScreenId());
        assertFalse(c.getAudio().soundOn);
        assertFalse(c.getAudio().isPlaying(0));
        c.getAudio().play(0);
        assertFalse(c.getAudio().isPlaying(0));
        // Select, UP and select turn sound on again, which starts clip 0. A request for clip 1
        // then leaves clip 1 not playing.
        press(SOFT_LEFT, UP, SOFT_LEFT);
        assertTrue(c.getAudio().soundOn);
        assertTrue(c.getAudio().isPlaying(0));
        c.getAudio().play(1);
        assertFalse(c.getAudio().isPlaying(1));
    }

    @Test
    public void job03NewGameAfterYesResetsProgressThenIntroText() throws Exception {
        GameCanvas c = Emulator.mainMenu();
        // Saved progress is set by hand: not a new game, and highest level 2. Play then shows
        // 1032, and selects step through 2024 and 2028, where progress drops to 0. They go on to
        // 2025 and then 2027.
        c.setNewGame(false);
        c.setHighestLevel(2);
        press(SOFT_LEFT);
        assertEquals(1032, GameCanvas.getScreenId());
        press(SOFT_LEFT);
        assertEquals(2024, GameCanvas.getScreenId());
        press(SOFT_LEFT);
        assertEquals(2028, GameCanvas.getScreenId());
        assertEquals(0, c.getHighestLevel());
        press(SOFT_LEFT);
        assertEquals(2025, GameCanvas.getScreenId());
        press(SOFT_LEFT);
        assertEquals(2027, Emulator.waitFor(2027, 1000));
    }

    @Test
    public void job04MapMarkerMovesBetweenLevelsReachedAndSelectStartsOne() throws Exception {
        GameCanvas c = Emulator.mainMenu();
        // Only levels 0 and 1 are reached. The first RIGHT moves the marker to level 1, titled
        // with string 5 plus " 2"; the second RIGHT cannot go further.
        c.setHighestLevel(1);
        c.setLevelIndex(0);
        synchronized (c) {
            c.showScreen(2026);
        }
        Emulator.waitFor(2027, 1000);
        press(RIGHT);
        assertEquals(1, c.getLevelIndex());
        assertEquals(GameUtil.getString(5) + " 2", c.getDialogBox().lines[0]);
        press(RIGHT);
        assertEquals(1, c.getLevelIndex());
        // LEFT returns to level 0, and select starts it on screen 7.
        press(LEFT, SOFT_LEFT);
        assertEquals(0, c.getLevelIndex());
        assertEquals(7, GameCanvas.getScreenId());
    }

    @Test
    public void job05LevelStartShowsLevelThenPlay() throws Exception {
        GameCanvas c = startLevel(0);
        // bricksLeft is private and boxed as an Integer by reflection; the level must start with
        // bricks to clear.
        assertTrue(((Integer) Emulator.get(c, "bricksLeft")).intValue() > 0);
        press(SOFT_LEFT);
        assertEquals(1, GameCanvas.getScreenId());
    }

    @Test
    public void job06PaddleMovesAndFireLaunchesTheHeldBall() throws Exception {
        GameCanvas c = startLevel(0);
        press(SOFT_LEFT);
        // The field holds the live array, so paddle[0] read after holding RIGHT for 300 ms shows
        // the move.
        int[] paddle = (int[]) Emulator.get(c, "paddleBounds");
        int x = paddle[0];
        c.keyPressed(RIGHT);
        Thread.sleep(300);
        c.keyReleased(RIGHT);
        Thread.sleep(300);
        assertTrue(paddle[0] > x);
        // ballReleased is also the live array: ball 0 stays held until FIRE releases it.
        boolean[] moving = (boolean[]) Emulator.get(c, "ballReleased");
        assertFalse(moving[0]);
        press(FIRE);
        assertTrue(moving[0]);
        // a sound started again while it sounds, then stopped: about 2 s a call if its clip is cut
        AudioManager audio = c.getAudio();
        audio.soundOn = true;
        // Ten play(2) calls 25 ms apart, each under the canvas lock, followed by stopAll, must
        // take under 1.5 s in total.
        long start = System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            synchronized (c) {
                audio.play(2);
            }
            Thread.sleep(25);
        }
        synchronized (c) {
            audio.stopAll();
        }
        assertTrue(System.currentTimeMillis() - start < 1500);
    }

    @Test
    public void job11PauseMenuContinueRestartQuitAndPausingTheMidlet() throws Exception {
        GameCanvas c = startLevel(0);
        // From the level start, two selects give 14 and a third returns to 1. The right soft key,
        // DOWN, DOWN and select reach 16, and select there leads back to 7.
        press(SOFT_LEFT, SOFT_LEFT);
        assertEquals(14, GameCanvas.getScreenId());
        press(SOFT_LEFT);
        assertEquals(1, GameCanvas.getScreenId());
        press(SOFT_RIGHT, DOWN, DOWN, SOFT_LEFT);
        assertEquals(16, GameCanvas.getScreenId());
        press(SOFT_LEFT);
        assertEquals(7, Emulator.waitFor(7, 500));
        press(SOFT_LEFT);
        // Pausing the MIDlet during play must bring up 15.
        DragonBricksMidlet.instance.pauseApp();
        assertEquals(15, Emulator.waitFor(15, 500));
        // Elapsed time is read once paused, so the equality below shows that hideNotify and 300 ms
        // do not advance it.
        long time = GameCanvas.getElapsedMillis();
        c.hideNotify();
        Thread.sleep(300);
        assertEquals(15, GameCanvas.getScreenId());
        assertEquals(time, GameCanvas.getElapsedMillis());
        press(SOFT_LEFT);
        // From 14, UP and select give 2, and select there returns to the menu 1001.
        assertEquals(14, GameCanvas.getScreenId());
        press(UP, SOFT_LEFT);
        assertEquals(2, GameCanvas.getScreenId());
        press(SOFT_LEFT);
        assertEquals(1001, GameCanvas.getScreenId());
    }

    @Test
    public void job12NameEntryPicksAndDeletesLettersThenTheTableShowsIt() throws Exception {
        GameCanvas c = Emulator.mainMenu();
        // A score of 999999 puts the entry first in the table. FIRE takes the letter under the
        // cursor and RIGHT moves on, so three picks take letters 0, 1 and 2. The right soft key
        // deletes the last, leaving letters 0 and 1.
        c.setScore(999999);
        synchronized (c) {
            c.showScreen(5);
        }
        Thread.sleep(200);
        press(FIRE, RIGHT, FIRE, RIGHT, FIRE, SOFT_RIGHT);
        char[] grid = c.getLetters();
        assertEquals("" + grid[0] + grid[1], c.getInputText());
        press(SOFT_LEFT);
        // Select saves the name, and 1033 shows the table with it first.
        assertEquals(1033, GameCanvas.getScreenId());
        assertEquals("" + grid[0] + grid[1], c.getHighScoreNames()[0]);
        assertEquals(999999, c.getHighScores()[0]);
    }

    @Test
    public void job13OptionsResetProgressAfterYes() throws Exception {
        // Options open at 2088 with the highest level set to 2. DOWN and select reach 2089; DOWN
        // and select there leave the level at 2. DOWN, select and select then reset it to 0 and
        // return to 1034.
        GameCanvas c = open(2);
        c.setHighestLevel(2);
        press(DOWN, SOFT_LEFT);
        assertEquals(2089, GameCanvas.getScreenId());
        press(DOWN, SOFT_LEFT);
        assertEquals(2, c.getHighestLevel());
        press(DOWN, SOFT_LEFT, SOFT_LEFT);
        assertEquals(0, c.getHighestLevel());
        assertEquals(1034, GameCanvas.getScreenId());
    }

    @Test
    public void job14HelpAndAboutWithNameAndVersion() throws Exception {
        // Item 3 opens 1035. The right soft key returns to the menu with the cursor still on 3,
        // and DOWN and select open 1036.
        GameCanvas c = open(3);
        assertEquals(1035, GameCanvas.getScreenId());
        press(SOFT_RIGHT);
        assertEquals(1001, GameCanvas.getScreenId());
        assertEquals(3, c.getMenuIndex());
        press(DOWN, SOFT_LEFT);
        assertEquals(1036, GameCanvas.getScreenId());
        String about = (String) Emulator.get(c, "aboutText");
        // aboutText starts with a line for the name and a line for the version.
        assertTrue(about.startsWith("Bricks\n1.0.0\n"));
    }

    @Test
    public void job15MoreGamesAndLosingTheScreenReturnToTheDrawnMenu() throws Exception {
        // Opening item 5 leaves a menu of seven items and comes back to 1001 within 500 ms, drawn
        // again (screenReady).
        GameCanvas c = open(5);
        assertEquals(7, c.getMenuItems().length);
        assertEquals(1001, Emulator.waitFor(1001, 500));
        assertTrue(((Boolean) Emulator.get(c, "screenReady")).booleanValue());
        // Pausing the MIDlet on the menu shows 2088. DOWN and select there return to 1001,
        // redrawn, with the cursor reset to 0.
        DragonBricksMidlet.instance.pauseApp();
        assertEquals(2088, GameCanvas.getScreenId());
        press(DOWN, SOFT_LEFT);
        c.getAudio().soundOn = true;
        assertEquals(1001, GameCanvas.getScreenId());
        assertTrue(((Boolean) Emulator.get(c, "screenReady")).booleanValue());
        assertEquals(0, c.getMenuIndex());
    }

    @Test
    public void job16ExitAfterYesEndsTheMidlet() throws Exception {
        // Item 6 opens 1038. DOWN and select return to the menu. Two more selects end the MIDlet,
        // whose private running flag is false 300 ms later.
        GameCanvas c = open(6);
        assertEquals(1038, GameCanvas.getScreenId());
        press(DOWN, SOFT_LEFT);
        assertEquals(1001, GameCanvas.getScreenId());
        press(SOFT_LEFT, SOFT_LEFT);
        Thread.sleep(300);
        assertFalse(((Boolean) Emulator.get(c, "running")).booleanValue());
    }

    private static GameCanvas startLevel(int level) throws Exception {
        // Screen 2026 is shown under the lock, and the job waits for 2027. Select there must start
        // the level on 7 within 500 ms, and 200 ms more pass before the caller goes on.
        GameCanvas c = Emulator.mainMenu();
        c.setLevelIndex(level);
        synchronized (c) {
            c.showScreen(2026);
        }
        Emulator.waitFor(2027, 1000);
        press(SOFT_LEFT);
        assertEquals(7, Emulator.waitFor(7, 500));
        Thread.sleep(200);
        return c;
    }
}
