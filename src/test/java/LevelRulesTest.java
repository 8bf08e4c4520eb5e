/*
 * Plays levels frame by frame with the game thread shut out. play() holds the canvas monitor, runs
 * the body, and finally shows the screen it found. frames() advances a private clock and calls the
 * canvas's frame steps in the driver's order. aim() puts a ball at a pixel position in the fixed
 * point the ball arrays use, aimed straight up or down, so a body can choose what the ball hits.
 * Bodies then check counts and state through the canvas's fields, the private ones by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Levels loaded from their files by LevelLoader and built by initLevel, then played frame by frame
 * through the canvas's frame methods in the driver's order. The game thread is held off the canvas
 * (its monitor) meanwhile, and the screen it was on is shown again afterwards.
 */
public class LevelRulesTest {
    /**
     * A frame is 40 ms, so 1000 / FRAME is 25 frames and 2000 / FRAME is 50.
     */
    private static final int FRAME = 40;
    private GameCanvas c;
    /**
     * Play time in ms, passed to setPlayTime. It only grows, across every frames call of one test.
     */
    private long time;

    private interface Body {
        void run() throws Exception;
    }

    private void play(Body body) throws Exception {
        c = Emulator.canvas();
        // Waits up to 10 s while screen 12 is shown or sinTable is still null, so no body runs
        // before start-up has built the canvas's tables.
        for (int i = 0; i < 100 && (GameCanvas.getScreenId() == 12 || field("sinTable") == null); i++) {
            Thread.sleep(100);
        }
        synchronized (c) {
            Thread.sleep(200);
            int screen = GameCanvas.getScreenId();
            try {
                body.run();
            } finally {
                // The saved screen is shown again even when an assertion fails, so the game thread
                // goes back to where it was.
                c.showScreen(screen);
            }
        }
    }

    private void start(int level, boolean boss) throws Exception {
        // The level index and boss flag are set after resetState and before initLevel, which
        // builds the level from them; start(1, true) and start(1, false) give different levels.
        c.resetState();
        c.setLevelIndex(level);
        c.getDevice().setBoss(boss);
        // initLevel reads the level's file through LevelLoader.
        c.initLevel();
    }

    /** n frames of FRAME ms, as the driver runs them on the play screen. */
    private void frames(int n) {
        // Each frame adds 40 ms both to the play time and to the canvas's elapsed time before the
        // steps run.
        for (int i = 0; i < n; i++) {
            time += FRAME;
            GameCanvas.setPlayTime(time);
            c.setElapsed(FRAME);
            c.update();
            c.updateMotion();
            c.tick();
            c.updateLevelEnd();
            c.updateTimers();
        }
    }

    private Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(c);
    }

    /** Ball i flies straight up (or down) from its centre at (x, y) px. */
    private void aim(int i, int x, int y, boolean down) throws Exception {
        // Positions carry 10 fractional bits, and r is the offset from centre to edge. For x = 50
        // the centre ball[3] is 51200, the left edge ball[1] is 51200 - r, and the right edge
        // ball[5] is 51200 + r.
        int r = ((int[][]) field("ballSizes"))[i][0];
        int[] ball = c.getBalls()[i];
        ball[1] = (x << 10) - r;
        ball[2] = (y << 10) - r;
        ball[3] = x << 10;
        ball[4] = y << 10;
        ball[5] = ball[3] + r;
        ball[6] = ball[4] + r;
        ((int[]) field("ballAngles"))[i] = 0;
        ((boolean[]) field("ballMovingDown"))[i] = down;
        // Active, released and not held puts the ball in flight from the next frame.
        c.getBallActive()[i] = true;
        c.getBallReleased()[i] = true;
        c.setBallHeld(false);
    }

    @Test
    public void bricksLeftCountOnlyTheTypesThatMustBeDestroyed() throws Exception {
        play(new Body() {
            public void run() throws Exception {
                start(0, false);
                // 27 objects; not counted: two indestructible (25) and two coin fountains (35).
                assertEquals(27, c.getBricks().length);
                assertEquals(23, c.bricksLeft);
                // A two-hit brick: the first hit leaves it, the second removes it from the count.
                int[] o = c.getBricks()[22];
                for (int hit = 1; hit <= 2; hit++) {
                    aim(0, 50, 106, false);
                    for (int i = 0; i < 30 && o[7] > 2 - hit; i++) {
                        frames(1);
                    }
                    assertEquals(2 - hit, o[7]);
                }
                // Only the destroyed brick leaves the count, so 23 becomes 22.
                assertEquals(22, c.bricksLeft);
                start(1, false);
                assertEquals(22, c.bricksLeft);
                // With the boss flag, level 1 has no bricks, and bricksLeft stays 100 until the
                // boss is beaten.
                start(1, true);
                assertEquals(0, c.getBricks().length);
                assertEquals(100, c.bricksLeft);
            }
        });
    }

    @Test
    public void theLastBrickBlinksThenGoesAndTheLevelIsWon() throws Exception {
        play(new Body() {
            public void run() throws Exception {
                start(0, false);
                int[][] objects = c.getBricks();
                // Every brick but 24 and the type 25 ones gets o[7] = 0, and the count is set to
                // 1, so brick 24 is the last.
                int last = 24;
                for (int i = 0; i < objects.length; i++) {
                    if (i != last && objects[i][6] != 25) {
                        objects[i][7] = 0;
                    }
                }
                c.bricksLeft = 1;
                boolean blinked = false;
                // Over 25 frames, 1 s, the blink must be on at least once.
                for (int i = 0; i < 1000 / FRAME; i++) {
                    frames(1);
                    blinked |= c.isBlinkOn();
                }
                assertTrue(blinked);
                assertEquals(last, c.getLastBrickIndex());
                assertTrue(objects[last][7] > 0);
                // 226 frames (9000 / 40 + 1) later, the last brick has gone without a hit and
                // bricksLeft is 0. 51 frames (2000 / 40 + 1) after that, screen 3 shows and the
                // highest level reaches 1.
                frames(9000 / FRAME + 1);
                assertEquals(0, objects[last][7]);
                assertEquals(0, c.bricksLeft);
                frames(2000 / FRAME + 1);
                assertEquals(3, GameCanvas.getScreenId());
                assertEquals(1, c.getHighestLevel());
            }
        });
    }

    @Test
    public void aLostBallCostsALifeAndANewBallWaitsOnThePaddle() throws Exception {
        play(new Body() {
            public void run() throws Exception {
                start(0, false);
                int lives = c.getLifeCount();
                // A ball at (20, 208) falling straight down shows the life-lost notice after one
                // frame, with the lives unchanged.
                aim(0, 20, 208, true);
                frames(1);
                assertTrue(c.isLifeLostShown());
                assertEquals(lives, c.getLifeCount());
                // After 10 frames (400 ms), one life is gone and a single new ball sits on the
                // paddle, held, with catch on.
                frames(400 / FRAME);
                assertEquals(lives - 1, c.getLifeCount());
                assertEquals(1, c.getBallCount());
                assertTrue(c.getBallActive()[0]);
                assertFalse(c.getBallReleased()[0]);
                assertTrue(c.isBallHeld() && c.isCatchEnabled());
            }
        });
    }

    @Test
    public void caughtBonusesApplyAfterTheFirstPickupHint() throws Exception {
        play(new Body() {
            public void run() throws Exception {
                start(0, false);
                int[] paddle = c.getPaddleBounds();
                // paddle[0] is the left edge and paddle[2] the right, both fixed point, and
                // paddle[4] is the width, so moving the paddle sets both edges.
                int width = paddle[4];
                // Brick 9 drops a paddle-grow bonus (10): the paddle waits under it.
                paddle[0] = 12 << 10;
                paddle[2] = paddle[0] + width;
                // spawnBonus is private. The frames run, at most 200, until the bonus is caught
                // and screen 10 shows; hint index 9 belongs to bonus 10 and is cleared by then.
                Emulator.call(c, "spawnBonus", new Class[]{int.class, int.class}, new Object[]{Integer.valueOf(9), Integer.valueOf(0)});
                for (int i = 0; i < 200 && GameCanvas.getScreenId() != 10; i++) {
                    frames(1);
                }
                assertEquals(10, GameCanvas.getScreenId());
                assertFalse(c.hintsPending[9]);
                assertEquals(4, c.getPaddleSize());
                // The grow applies one frame after the hint screen: size goes from 4 to 5 and the
                // paddle widens.
                frames(1);
                assertEquals(5, c.getPaddleSize());
                assertTrue(paddle[4] > width);
                assertEquals(0, c.getFallingBonusCount());
                // Brick 16 drops multi-ball (6), its hint already seen: three more balls.
                c.hintsPending[5] = false;
                paddle[0] = 38 << 10;
                paddle[2] = paddle[0] + paddle[4];
                Emulator.call(c, "spawnBonus", new Class[]{int.class, int.class}, new Object[]{Integer.valueOf(16), Integer.valueOf(0)});
                for (int i = 0; i < 200 && c.getFallingBonusCount() > 0; i++) {
                    frames(1);
                }
                assertEquals(4, c.getBallCount());
                // With other balls in play a lost ball costs no life.
                int lives = c.getLifeCount();
                // Ball 1 of four is sent down out of play: three remain and no life is lost.
                aim(1, 150, 208, true);
                frames(1);
                assertEquals(3, c.getBallCount());
                assertEquals(lives, c.getLifeCount());
            }
        });
    }

    @Test
    public void theBossTakesItsHitsAndIsBeaten() throws Exception {
        play(new Body() {
            public void run() throws Exception {
                start(1, true);
                DeviceInfo boss = c.getDevice();
                assertEquals(8, boss.hits);
                for (int hit = 1; hit <= 8; hit++) {
                    assertEquals(100, c.bricksLeft);
                    // The shift binds after the additions, so this is the boss's centre x in px.
                    // With bounds[1] = 40960 and bounds[3] = 20480, it gives (40960 + 10240) >> 10
                    // = 50.
                    int x = boss.bounds[1] + (boss.bounds[3] >> 1) >> 10;
                    // The ball starts 2 px below the boss's bottom edge, bounds[2] + bounds[4],
                    // and flies up into it.
                    aim(0, x, (boss.bounds[2] + boss.bounds[4] >> 10) + 2, false);
                    frames(1);
                    assertEquals(hit, boss.hitsTaken);
                    // The ball was pushed back down.
                    assertTrue(((boolean[]) field("ballMovingDown"))[0]);
                    frames(1);
                }
                assertEquals(0, c.bricksLeft);
                assertEquals(8, boss.bossBonus);
                // 51 frames after the eighth hit, screen 3 shows and the highest level reaches 2.
                frames(2000 / FRAME + 1);
                assertEquals(3, GameCanvas.getScreenId());
                assertEquals(2, c.getHighestLevel());
                // The status screen adds the boss bonus, 8*1000, to the level's best score.
                c.showScreen(6);
                assertTrue(c.levelScores[1] >= 8000);
            }
        });
    }

    @Test
    public void aSecondPressWhileThePaddleStillBrakesMovesItTheWayPressed() throws Exception {
        play(new Body() {
            public void run() throws Exception {
                start(0, false);
                // released (1 ms of braking left) and pressed again 100 ms ago
                long start = ((Long) Emulator.get(null, "startMillis")).longValue();
                int x = c.getPaddleBounds()[0];
                Emulator.set(c, "moveDir", Integer.valueOf(1));
                Emulator.set(c, "releaseTime", Long.valueOf(1L));
                Emulator.set(c, "keyPressTime", Long.valueOf(System.currentTimeMillis() - start - 100));
                frames(1);
                assertTrue(c.getPaddleBounds()[0] > x);
            }
        });
    }

    @Test
    public void aBallAtABricksTopRightCornerGoingDownRightIsPushedUp() throws Exception {
        play(new Body() {
            public void run() throws Exception {
                start(0, false);
                aim(0, 100, 100, true);
                ((boolean[]) field("ballMovingRight"))[0] = true;
                int top = c.getBalls()[0][2];
                // checkBoxCollision is given ball 0 and a box whose four corners are in fixed
                // point. It must report 1, turn the ball upward and lift its top edge.
                assertEquals(1, c.checkBoxCollision(0, false, 0, 70 << 10, 104 << 10, 90 << 10, 120 << 10));
                assertFalse(((boolean[]) field("ballMovingDown"))[0]);
                assertTrue(c.getBalls()[0][2] < top);
            }
        });
    }

    @Test
    public void eachMovingGroupMovesByItsOwnTrigger() throws Exception {
        play(new Body() {
            public void run() throws Exception {
                start(0, false);
                // level 1's group of objects 0, 1 and 2 split in two; the trigger of group 1 comes first
                int[] g = c.groups[0];
                // Level 0's single group becomes two. The first value of each entry matches the
                // number of object ids after the fourth: objects 0 and 1 form the first group,
                // object 2 the second. Both keep the old fields 2 and 3.
                c.groups = new int[][]{{2, 0, g[2], g[3], 0, 1}, {1, 0, g[2], g[3], 2}};
                int[] t = c.triggers[0];
                // The new first trigger copies trigger 0 but carries 1 in field 4; the original
                // follows it.
                c.triggers = new int[][]{{t[0], t[1], t[2], t[3], 1, t[5], t[6]}, t};
                // The per-group state arrays are resized to two entries, one for each group.
                c.animState = new int[2][9];
                c.triggerToggles = new boolean[2];
                Emulator.set(c, "triggerAngles", new int[2]);
                Emulator.set(c, "scaleStarts", new int[2]);
                int[][] objects = c.getBricks();
                int x0 = objects[0][1];
                int x2 = objects[2][1];
                // After 50 frames (2 s), object 0 has moved right, and object 2, in the other
                // group, has moved by the same amount.
                frames(2000 / FRAME);
                assertTrue(objects[0][1] > x0);
                assertEquals(objects[0][1] - x0, objects[2][1] - x2);
            }
        });
    }

    @Test
    public void aDestroyedBrickTakesOnlyItsOwnOverlay() throws Exception {
        play(new Body() {
            public void run() throws Exception {
                start(0, false);
                int[] o = c.getBricks()[0];
                // Brick 0 gets type 1 and field 10 = 105. Three overlays end in 5, 0 and 7, and
                // the one ending in 0 is brick 0's own.
                o[6] = 1;
                o[10] = 105;
                int[][] list = new int[200][];
                list[0] = new int[]{5, 0, 0, -1, 4, 5};
                list[1] = new int[]{5, 0, 0, -1, 4, 0};
                list[2] = new int[]{5, 0, 0, -1, 4, 7};
                GameCanvas.setBrickOverlays(list);
                GameCanvas.setBrickOverlayCount(3);
                // destroyBrick is private. Only the middle overlay is removed: the one ending in 7
                // moves up to slot 1 and the count drops from 3 to 2.
                Emulator.call(c, "destroyBrick", new Class[]{int.class}, new Object[]{Integer.valueOf(0)});
                assertEquals(2, GameCanvas.getBrickOverlayCount());
                assertEquals(5, list[0][5]);
                assertEquals(7, list[1][5]);
            }
        });
    }

    @Test
    public void theTrackerStopsAtTheFieldEdgeAndLeavesThePaddlesSpeed() throws Exception {
        play(new Body() {
            public void run() throws Exception {
                start(0, false);
                // the ball, still, left of the tracker at the left edge: the tracker speeds left into it
                aim(0, GameCanvas.fieldLeft >> 10, 150, false);
                c.getBallReleased()[0] = false;
                c.setCatchEnabled(false);
                c.setTrackingEnabled(true);
                // The tracker's x (index 1) starts 1 unit right of fieldLeft, with the paddle
                // speed set to 7.
                Emulator.set(c, "trackerBounds", new int[]{0, GameCanvas.fieldLeft + 1, 0});
                Emulator.set(c, "paddleSpeed", Integer.valueOf(7));
                // One frame moves the tracker to fieldLeft exactly, stops it (velocity 0) and
                // leaves paddleSpeed at 7.
                frames(1);
                assertEquals(GameCanvas.fieldLeft, ((int[]) field("trackerBounds"))[1]);
                assertEquals(Integer.valueOf(0), field("trackerVelocity"));
                assertEquals(Integer.valueOf(7), field("paddleSpeed"));
            }
        });
    }
}
