import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements GameConstants, Runnable, PlayerListener {
    public static boolean soundEnabled;
    private static Image backgroundImage;
    private volatile Thread gameThread = null;
   private boolean running;
   private static long animTime = 0L;
   private static long frameTime = 0L;
   private static long lastFrameTime = 0L;
   public static short screenWidth = 176;
   public static short screenHeight = 208;
   public static short scrollX = 0;
   private boolean gameOver = false;
   private static SpriteSheet spriteSheet = null;
   private static SpriteSheet blockSheet = null;
   private static SpriteSheet bonusImages = null;
    private static SpriteSheet blockImages = null;
    private static SpriteSheet coverMenuImage = null;
    public static String imageName = GameConstants.imageNames[0];
    private GameUtil effects;
    private GameLoop animator;
    private InputPoller dialogBox;
    private int[] cameraPos;
    private boolean facingRight;
    private boolean movingRight;
    private String[] labels2 = {"", ""};
    private String[] menuItems;
    private int menuIndex = 0;
    private int[] menuOffsets;
    private boolean confirmed = false;
    public static int cameraX;
    public static int cameraMaxX;
    public static int lives;
    private short[] sinTable;
    /**
     * Number of fractional bits in fixed-point positions. bounds, cell and camera values are
     * shifted right by this to get pixels, which at 10 is 1024 units per pixel.
     */
    private int fixedShift = 10;
    private int[][] frameSizes;
    private int[] bounds = {0, 0, 0, 0, 0, 0};
    private int[] speeds;
    private int baseSpeed;
    private int buttonHeight;
    private int currentVolume;
    private int maxVolume;
    private int comboCount = 0;
    private boolean[] cellFilled;
    private long lastTime;
    private long releaseTime;
    private long deltaTime;
    private int moveDir = 0;
    private int[][] objectData;
    private int activeCount;
    private int[][] cells;
    private boolean[] alive;
    private boolean[] objectVisible;
    private boolean[] active3;
    private int angle;
    private int cellShift;
    private int bonusScore = 0;
    private int chunkRows = 0;
    private int[][][] cellData;
    private int[][] cellCounts;
    private int cellCapacity;
    private int[][] deadList;
    private int entryCount;
    private int initialTimer = 10000;
    /**
     * initialTimer must stay declared above this line. Field initializers run in text order, and a
     * forward reference would not compile.
     */
    private int remainingTime = initialTimer;
    private int baseSpeed2 = 333;
    private int combo;
    private int[][] exitPoints;
    private int phase2;
    private boolean fireReady;
    private int[][] bullets;
    private int[][] bonusTimers;
    private int bonusCount;
    private int progressBarWidth;
    private int[][] blockSlots;
    private int cellMax;
    private static String statusText;
    private static long elapsedMillis;
    private boolean gameOver2;
    private int blinkTimer2 = 250;
    private int blinkPhase;
    private boolean blinkDirection;
    private int bestDistance;
    private int bestScore;
    private int powerTimer;
    private int jumpTimer;
    private int respawnTimer;
    private int deathTimer;
    private boolean flash;
    private int minY;
    private static int[][] projectiles;
    private static int projectileCount;
    public int activeSlots;
    public int[][] triggers;

    private void resetTimers() {
        this.lastTime = this.releaseTime = 0L;
        this.moveDir = this.comboCount = 0;
    }

    private void initPlayer() {
        this.cameraPos = new int[4];
        this.angle = 0;
        this.facingRight = true;
        this.movingRight = true;
        // Puts the frame's centre at the horizontal middle of bounds; width << (fixedShift - 1) is
        // half the width in fixed point. cellFilled must already be allocated.
        this.cameraPos[2] = this.bounds[0] + (this.bounds[4] >> 1) - (GameUtil.getFrameSize(spriteSheet, 261, 0) << this.fixedShift - 1);
        this.cameraPos[3] = this.bounds[1] - (this.bounds[5] >> 1);
        this.cellFilled[0] = true;
    }

    private void updatePlayerMotion() {
        int radius = GameUtil.getFrameSize(spriteSheet, 261, 0) << 1;
        // radius is twice the frame width, so radius << (fixedShift - 2) is half the frame width
        // in fixed point, the same offset initPlayer uses. A width of 20 gives 10240, which is 10
        // px.
        this.cameraPos[2] = this.bounds[0] + (this.bounds[4] >> 1) - (radius << this.fixedShift - 2);
        this.cameraPos[3] = this.bounds[1] - (this.bounds[5] >> 1);
        if (this.facingRight) {
            // Only angles 0..60 reach getCos and getSin from here, so only their first branch is
            // used.
            this.cameraPos[0] = radius * this.getCos(this.angle);
        } else {
            this.cameraPos[0] = -radius * this.getCos(this.angle);
        }

        this.cameraPos[1] = -radius * this.getSin(this.angle);
        if (this.movingRight) {
            // With fixedShift at 10 the angle grows by 150 * deltaTime / 1024 degrees, so a 50 ms
            // step adds 7. A step under 7 ms adds nothing because the shift drops the fraction.
            this.angle += 150 * (int)this.deltaTime >> this.fixedShift;
        } else {
            this.angle -= 150 * (int)this.deltaTime >> this.fixedShift;
        }

        // Dropping below 0 flips both facing and direction and toggles cellFilled[0]. Passing 60
        // only reverses direction. The angle therefore swings between 0 and 60, and the side
        // changes once per full swing.
        if (this.angle < 0) {
            this.facingRight = !this.facingRight;
            this.movingRight = !this.movingRight;
            this.angle = 0;
            this.cellFilled[0] = !this.cellFilled[0];
        }

        if (this.angle > 60) {
            this.movingRight = !this.movingRight;
            this.angle = 60;
        }

    }

    private void removeSlot(int index) {
        --this.activeSlots;
        // -1 in column 2 marks a slot as free. cellMax then steps back past every trailing free
        // slot and reaches -1 when no slot is in use.
        this.blockSlots[index][2] = -1;

        // shrink the used range past trailing free slots
        for(int slot = this.cellMax; slot > -1; --slot) {
            if (this.blockSlots[slot][2] != -1) {
                break;
            }

            --this.cellMax;
        }

    }

    public final void tick() {
        this.animator.step();

        // bonus objects switch between the 1010 and 10 states every 3000 ms
        for(int i = 0; i < this.bonusCount; ++i) {
            // The long cast matches deltaTime's type for the comparison; the subtraction itself is
            // done in int.
            if ((long)this.bonusTimers[i][1] - this.deltaTime > 0L) {
                this.bonusTimers[i][1] -= (int)this.deltaTime;
            } else {
                // The overshoot carries into the next period: 100 ms left with a 250 ms step
                // reloads to 2850.
                this.bonusTimers[i][1] = 3000 + this.bonusTimers[i][1] - (int)this.deltaTime;
                int index = this.bonusTimers[i][0];
                if (this.objectData[index][6] == 1010) {
                    this.objectData[index][6] = 10;
                    this.objectData[index][10] = 42;
                    this.drawUnit(index, true);
                } else {
                    this.objectData[index][6] = 1010;
                    this.objectData[index][10] = 2;
                    this.drawUnit(index, true);
                }
            }
        }

        this.setEnemyAlert(false);
        this.effects.update();
        if ((long)this.blinkTimer2 - this.deltaTime > 0L) {
            this.blinkTimer2 -= (int)this.deltaTime;
        } else {
            this.blinkTimer2 += 250 - (int)this.deltaTime;
            // blinkPhase runs -1, 0, 1, 1, 0, -1, -1, 0 and so on, holding each end value for one
            // extra 250 ms step while the direction turns.
            if (!this.blinkDirection) {
                if (this.blinkPhase < 1) {
                    ++this.blinkPhase;
                } else {
                    this.blinkDirection = true;
                }
            } else if (this.blinkPhase > -1) {
                --this.blinkPhase;
            } else {
                this.blinkDirection = false;
            }
        }

        int k;
        if (this.bestDistance > 0) {
            if ((long)this.bestDistance - this.deltaTime <= 0L) {
                this.bestDistance = 0;
                this.currentVolume = this.maxVolume;

                for(k = 0; k < this.activeCount; ++k) {
                    // The two expiries undo in opposite directions. This one raises speeds at or
                    // below baseSpeed by buttonHeight; the bestScore expiry lowers speeds at or
                    // above it. Both restore currentVolume.
                    if (this.speeds[k] <= this.baseSpeed) {
                        this.speeds[k] += this.buttonHeight;
                    }
                }
            } else {
                this.bestDistance -= (int)this.deltaTime;
            }
        }

        if (this.bestScore > 0) {
            if ((long)this.bestScore - this.deltaTime <= 0L) {
                this.bestScore = 0;
                this.currentVolume = this.maxVolume;

                for(k = 0; k < this.activeCount; ++k) {
                    if (this.speeds[k] >= this.baseSpeed) {
                        this.speeds[k] -= this.buttonHeight;
                    }
                }
            } else {
                this.bestScore -= (int)this.deltaTime;
            }
        }

        if (this.powerTimer > 0) {
            if ((long)this.powerTimer - this.deltaTime > 0L) {
                this.powerTimer -= (int)this.deltaTime;
            } else {
                this.powerTimer = 0;
                this.setMode(0);
            }
        }

        if (this.jumpTimer > 0) {
            if ((long)this.jumpTimer - this.deltaTime > 0L) {
                this.jumpTimer -= (int)this.deltaTime;
                if (this.flash) {
                    this.flash = false;
                    k = GameUtil.getFrameSize(spriteSheet, 184, 0) - GameUtil.getFrameSize(spriteSheet, 179, 0) >> 1;
                    // Checks whether minY - k .. minY + frame width overlaps bounds[0]..bounds[2]
                    // in pixels. Each shift binds tighter than the comparison beside it.
                    if (this.minY - k <= this.bounds[2] >> this.fixedShift && this.minY + GameUtil.getFrameSize(spriteSheet, 179, 0) >= this.bounds[0] >> this.fixedShift) {
                        this.showLabel(-1);
                        if (this.combo > 0) {
                            --this.combo;
                        }

                        this.layoutBounds(false);
                        this.scrollView(0);
                        // The 5000 ms timer starts only when idle, so repeated hits do not extend
                        // it. Volume drops to 35 % of maxVolume (80 becomes 28) until respawnTimer
                        // expiry restores it.
                        if (this.respawnTimer == 0) {
                            this.respawnTimer = 5000;
                            this.currentVolume = 35 * this.maxVolume / 100;
                        }

                        // -1000 moves the tested range far left of bounds, so later checks fail
                        // until minY is set again.
                        this.minY = -1000;
                    }

                    // The upper limit subtracts the width of frame 184, which keeps the effect
                    // inside the camera span.
                    k = GameUtil.randomInRange(cameraX >> this.fixedShift, (cameraMaxX >> this.fixedShift) - GameUtil.getFrameSize(spriteSheet, 184, 0));
                    this.spawnEffect(4, k, (this.bounds[1] >> this.fixedShift) - GameUtil.getFrameSize(spriteSheet, 179, 1), (int)frameTime, 2, 0, 0);
                }
            } else {
                this.jumpTimer = 0;
                this.flash = false;
            }
        }

        if (this.respawnTimer > 0) {
            if ((long)this.respawnTimer - this.deltaTime > 0L) {
                this.respawnTimer -= (int)this.deltaTime;
            } else {
                this.respawnTimer = 0;
                this.currentVolume = this.maxVolume;
            }
        }

        if (this.deathTimer > 0) {
            if ((long)this.deathTimer - this.deltaTime > 0L) {
                this.deathTimer -= (int)this.deltaTime;
            } else {
                this.deathTimer = 0;
                this.gameOver2 = true;
                this.resetTimers();
            }
        }

        if (projectileCount > 0) {
            for(k = 0; k < projectileCount; ++k) {
                int[] projectile = projectiles[k];
                if (projectile != null && projectile[6] > 0) {
                    if ((long)projectile[6] - this.deltaTime > 0L) {
                        projectile[6] -= (int)this.deltaTime;
                    } else if (projectile[1] == 19) {
                        projectile[6] = 0;
                        this.drawUnit(projectile[0], true);
                    } else if (projectile[1] == 35 || projectile[1] == 36 || projectile[1] == 37) {
                        // Types 35 to 37 repeat: the timer reloads from [7] and placeEntry runs
                        // until the count in [8] reaches 0. The entry is then removed, later
                        // entries shift down, and tickUnit still gets the local reference.
                        if (projectile[8] > 0) {
                            projectile[6] = projectile[7];
                            this.placeEntry(projectile[0], 17);
                            --projectile[8];
                        } else {
                            projectiles[k] = null;

                            for(int m = k; m < projectileCount - 1; ++m) {
                                projectiles[m] = projectiles[m + 1];
                            }

                            --projectileCount;
                            this.tickUnit(projectile[0]);
                        }
                    }
                }
            }
        }

    }

    // quarter-wave table lookup for an angle in whole degrees
    private int getSin(int angle) {
        // Folds an angle in 0..359 onto the first quadrant. sinTable needs index 90, which 90 and
        // 270 reach. A negative angle or one above 360 indexes outside the table.
        if (angle < 90) {
            return this.sinTable[angle];
        } else if (angle < 180) {
            return this.sinTable[180 - angle];
        } else {
            return angle < 270 ? -this.sinTable[angle - 180] : -this.sinTable[360 - angle];
        }
    }

    private int getCos(int angle) {
        // Folds over cosTable the same way, with the same range requirement.
        if (angle < 90) {
            return this.cosTable[angle];
        } else if (angle < 180) {
            return this.cosTable[180 - angle];
        } else {
            return angle < 270 ? -this.cosTable[angle - 180] : -this.cosTable[360 - angle];
        }
    }

    /**
     * Turns a box into inclusive grid indices by shifting out cellShift bits, then clamps columns
     * to 0..bonusScore-1 and rows to 0..chunkRows-1. The x1..y2 arguments are used only when kind
     * or layer matches no branch. result[4] stays 0.
     */
    private int[] computeTileRect(int x1, int y1, int x2, int y2, int kind, int index, int layer) {
        int[] result = new int[5];
        if (kind == 0) {
            if (this.objectData[index][0] == 0) {
                x1 = this.objectData[index][1] >> this.cellShift;
                y1 = this.objectData[index][2] >> this.cellShift;
                x2 = this.objectData[index][3] >> this.cellShift;
                y2 = this.objectData[index][4] >> this.cellShift;
            } else {
                // Square boxes start at [1],[2] and have side [5]. The low corner is widened by
                // one unit and the high corner is inclusive: with cellShift 4, x 32 and side 16,
                // the result covers cells 1..2.
                x1 = this.objectData[index][1] - 1 >> this.cellShift;
                y1 = this.objectData[index][2] - 1 >> this.cellShift;
                x2 = this.objectData[index][1] + this.objectData[index][5] - 1 >> this.cellShift;
                y2 = this.objectData[index][2] + this.objectData[index][5] - 1 >> this.cellShift;
            }
        } else if (kind == 1) {
            if (layer == 0) {
                x1 = this.cells[index][1] >> this.cellShift;
                y1 = this.cells[index][2] >> this.cellShift;
                x2 = this.cells[index][5] >> this.cellShift;
                y2 = this.cells[index][6] >> this.cellShift;
            } else if (layer == 1) {
                x1 = this.deadList[index][1] >> this.cellShift;
                y1 = this.deadList[index][2] >> this.cellShift;
                x2 = this.deadList[index][3] >> this.cellShift;
                y2 = this.deadList[index][4] >> this.cellShift;
            } else if (layer == 2) {
                x1 = this.bullets[index][1] >> this.cellShift;
                y1 = this.bullets[index][2] >> this.cellShift;
                x2 = this.bullets[index][3] >> this.cellShift;
                y2 = this.bullets[index][4] >> this.cellShift;
            }
        }

        // Shifting a negative coordinate rounds it down, so a box left of or above the grid ends
        // up clamped to 0 here.
        if (x1 < 0) {
            x1 = 0;
        }

        if (x2 < 0) {
            x2 = 0;
        }

        if (y1 < 0) {
            y1 = 0;
        }

        if (y2 < 0) {
            y2 = 0;
        }

        // If the grid's width or height is 0, these clamps give -1.
        if (x1 >= this.bonusScore) {
            x1 = this.bonusScore - 1;
        }

        if (x2 >= this.bonusScore) {
            x2 = this.bonusScore - 1;
        }

        if (y1 >= this.chunkRows) {
            y1 = this.chunkRows - 1;
        }

        if (y2 >= this.chunkRows) {
            y2 = this.chunkRows - 1;
        }

        result[0] = x1;
        result[1] = y1;
        result[2] = x2;
        result[3] = y2;
        return result;
    }

    /**
     * Slots store layer + 1 so that 0 can mark a free slot even for layer 0. When all cellCapacity
     * slots are taken, the entry is dropped and cellCounts is left unchanged.
     */
    private void pushStack(int cell, int value, int layer) {
        for(int slot = 0; slot < this.cellCapacity; ++slot) {
            if (this.cellData[cell][value][slot] == 0) {
                this.cellData[cell][value][slot] = layer + 1;
                this.cellCounts[cell][value]++;
                return;
            }
        }

    }

    /**
     * Acts only while fireReady. phase2 moves from 0 to 1 on true and from 1 to 2 on false, and
     * nothing here leaves 2. tick() calls this with false on every step, so phase 1 ends at the
     * next tick.
     */
    public final void setEnemyAlert(boolean flag) {
        if (this.fireReady) {
            if (this.phase2 == 0 && flag) {
                this.phase2 = 1;

                for(int i = 0; i < this.activeCount; ++i) {
                    if (this.alive[i] && this.cells[i][8] == 5 && this.cells[i][9] == 3) {
                        // Grows each matching cell by 1.5 * progressBarWidth on every side, so 10
                        // gives 15. The shrink below takes the same amount off the cells that pass
                        // the same test. progressBarWidth and those cell fields must stay
                        // unchanged in between for the sizes to come back.
                        int delta = 3 * this.progressBarWidth >> 1;
                        this.cells[i][1] -= delta;
                        this.cells[i][2] -= delta;
                        this.cells[i][5] += delta;
                        this.cells[i][6] += delta;
                        this.frameSizes[i][0] += delta;
                        this.cells[i][7] = 6;
                        this.spawnEffect(9, this.cells[i][3] >> this.fixedShift, this.cells[i][4] >> this.fixedShift, (int)frameTime, 0, 0, 0);
                    }
                }

                return;
            }

            if (this.phase2 == 1 && !flag) {
                this.phase2 = 2;

                for(int i = 0; i < this.activeCount; ++i) {
                    if (this.alive[i] && this.cells[i][8] == 5 && this.cells[i][9] == 3) {
                        int delta = 3 * this.progressBarWidth >> 1;
                        this.cells[i][1] += delta;
                        this.cells[i][2] += delta;
                        this.cells[i][5] -= delta;
                        this.cells[i][6] -= delta;
                        this.frameSizes[i][0] -= delta;
                        // [9] is zeroed before it indexes exitPoints, so row 0 is the one read.
                        this.cells[i][8] = 0;
                        this.cells[i][9] = 0;
                        this.cells[i][7] = this.exitPoints[this.cells[i][9]][this.frameSizes[i][1]];
                    }
                }

                this.setMode(0);
                this.fireReady = false;
                return;
            }
        }

    }

    public final void showDialog(String titleKey, String str, boolean skip, boolean confirm, boolean alert, int labelIdx) {
        this.dialogBox.show(titleKey, str, 0, true, false, true, labelIdx, 0, false);
    }

    public final void showMenuMessage(String titleKey, String str, boolean skip, String labelKey0, String labelKey1, int count, boolean confirm, boolean strong, boolean cancel, int idx, int labelIdx) {
        this.labels2[0] = labelKey0;
        this.labels2[1] = labelKey1;
        this.initLayout();
        this.dialogBox.show(titleKey, str, count, confirm, strong, cancel, idx, labelIdx, skip);
    }

    /**
     * Formats the time as m:ss, so 65 400 ms gives "1:05". Minutes are capped at 59 while seconds
     * are kept, so 3 725 000 ms gives "59:05".
     */
    public static void formatElapsedTime() {
        long totalSeconds = elapsedMillis / 1000L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds - minutes * 60L;
        if (minutes > 59L) {
            minutes = 59L;
        }

        if (seconds < 10L) {
            statusText = new StringBuffer().append(minutes).append(":0").append(seconds).toString();
        } else {
            statusText = new StringBuffer().append(minutes).append(":").append(seconds).toString();
        }

    }

    public final void loadCoverScreen() {
        this.gameOver = false;
        this.confirmed = false;
        this.resetLevelData();
        GameUtil.unloadImage("gfx.obj", "point.png");
        GameUtil.unloadImage("gfx.obj", "ingame.png");
        GameUtil.unloadImage("gfx.obj", "interface.png");
        GameUtil.unloadImage("gfx.obj", "block.png");
        GameUtil.unloadImage("gfx.obj", "bonus.png");
        GameUtil.unloadImage("gfx.obj", imageName);
        GameUtil.releaseImages();
        GameUtil.releaseSprites();
        spriteSheet = null;
        blockImages = null;
        coverMenuImage = null;
        blockSheet = null;
        bonusImages = null;
        DeviceInfo.cachedResource = null;

        // References are dropped and gc is requested before the cover images are created, so
        // memory from the released images can be reclaimed first. If a load fails, backgroundImage
        // stays null. cover_menu.png is registered only when its own load succeeds.
        try {
            backgroundImage = null;
            System.gc();
            GameUtil.resetLoader();
            GameUtil.putImage("gfx.obj", "cover_menu.png", Image.createImage("/cover_menu.png"));
            backgroundImage = Image.createImage("/cover.png");
        } catch (IOException e) {
        }

        coverMenuImage = GameUtil.getSheet("gfx.obj", "cover_menu.png");
        GameUtil.loadMovie("cover.mov2");
        GameUtil.prepareClip("1");
        animator.reset();
        GameUtil.startClip("1", animTime);
        GameUtil.loadAnimation("/cover.anm2");
        animator.reset();
        GameUtil.startAnimation("/cover.anm2", animTime);
        this.menuOffsets = new int[2];
        // Centres the selected menu label: screen width 176 and text width 60 give 58. menuItems
        // must be set and menuIndex must be in range.
        this.menuOffsets[0] = (screenWidth >> 1) - (GameUtil.stringWidth(this.menuItems[this.menuIndex], (byte)0) >> 1);
        // Measured up from the screen bottom: the heights of frame 159 of the UI sheet and frame 4
        // of the menu sheet, plus 2 px.
        this.menuOffsets[1] = screenHeight - GameUtil.getFrameSize(GameUtil.uiSheet, 159, 1) - GameUtil.getFrameSize(coverMenuImage, 4, 1) - 2;
        resetView();
    }

}
