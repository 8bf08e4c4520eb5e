import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements GameConstants, Runnable, PlayerListener {
   private volatile Thread gameThread = null;
   private boolean running;
   private static long frameTime = 0L;
   private static long animTime = 0L;
   private static long startMillis;
   public static short screenWidth = 176;
   public static short screenHeight = 208;
   public static short offsetX = 0;
   public static short scrollX = 0;
   private static SpriteSheet spriteSheet = null;
   private static SpriteSheet blockSheet = null;
   private static SpriteSheet bonusImages = null;
   private GameUtil effects;
   private DeviceInfo controller;
   private boolean effectsEnabled = true;
   private boolean refreshPending;
   public boolean[] flagEnabled;
   public int[][] animState;
   private int[] angleOffsets;
   private int[][][] offsetVectors;
   private int[] angles;
   private int[] cooldowns;
   private long deltaX;
   private long deltaY;
   public static int cameraX;
   public static int cameraY;
   public static int cameraMaxX;
   private static int baseY;
   private int[] angles2;
   private short[] sinTable;
   /**
    * Fixed-point values use 1 << 10, so 1.0 is 1024.
    */
   private int fixedShift = 10;
   private int[][] frameSizes;
   private int[] bounds = new int[]{0, 0, 0, 0, 0, 0};
   private boolean dirty2;
   private int[] speeds;
   private int speedShift;
   private int currentVolume;
   private int comboCount = 0;
   private int accelStep;
   private int[] columnCounts;
   private int[] rowCounts;
   private boolean[] cellFilled;
   private boolean[] active4;
   private long pressTime;
   private long releaseTime;
   private long deltaTime;
   private int moveDir = 0;
   private int[][] objectData;
   private int activeCount;
   private int[][] cells;
   private boolean[] alive;
   private boolean[] active3;
   private int[][] deadList;
   private int[] effectSlots;
   private int[] colorTable;
   private int entryCount;
   public int[][] buttons;
   private int baseSpeed2 = 333;
   private boolean flagA;
   private boolean active5;
   private boolean dragging;
   private int focusIndex;
   private boolean flagE;
   private int[][] bullets;
   private int bulletMax;
   private int bulletSpeed;
   private boolean effectActive;
   private int shootCooldown = 0;
   private int[][] blockSlots;
   private int slotMax;
   private int slotSpeed;
   public boolean[] blockFlags;
   private static boolean animating;
   private boolean gameOver2;
   private boolean angleChanged = false;
   private boolean trackingEnabled;
   private int[] bounds2;
   private int fieldX;
   private int scrollVelocity = 0;
   private int scaleY;
   private int fieldOffset;
   public int status;
   private int[][] objectPos;
   public int[][] groups;
   public int[][] frames;
   public int[][] triggers;

   /**
    * Per-frame update covering trigger animations, moving cells, bar scrolling, floating entries,
    * bullets, the tracker and drifting slots. The trigger and drift parts are skipped while the
    * controller has a pending flag.
    */
   public final void update2() {
      // Trigger-driven animation of object groups: channel 0 moves, 3 rotates, 6 scales.
      if (!this.controller.hasPending()) {
         int step = (int)this.deltaTime;

         for(int t = 0; t < this.triggers.length; ++t) {
            if (this.triggers[t][0] > 0) {
               int group = this.triggers[t][4];
               if (this.groups[group][1] != 1) {
                  // Each channel owns three animState slots: channel is the frame index, channel +
                  // 1 is the phase and channel + 2 is the elapsed time. That is why the moving,
                  // rotating and scaling branches read elapsed from [2], [5] and [8].
                  int channel = 0;
                  if (this.triggers[t][2] == 0) {
                     channel = 0;
                  } else if (this.triggers[t][2] == 1) {
                     channel = 3;
                  } else if (this.triggers[t][2] == 2) {
                     channel = 6;
                  }

                  int mode = this.triggers[t][3];
                  int frameIndex = this.animState[group][channel];
                  int frame = this.triggers[t][frameIndex + 5];
                  int phase = this.animState[group][channel + 1];
                  // Phase values alternate between hold and run, and shown code only ever sets 0
                  // or 1. An even phase waits frames[frame][2] in the branch below, and an odd
                  // phase runs the frame for frames[frame][3].
                  if (phase != 0 && phase != 2 && phase != 4 && phase != 6 && phase != 8 && phase != 10 && phase != 12 && phase != 14 && phase != 16) {
                     if (this.animState[group][channel + 2] < this.frames[frame][3]) {
                        // Elapsed is clamped to the frame duration so progress never passes 1 <<
                        // fixedShift.
                        if (this.animState[group][channel + 2] + step >= this.frames[frame][3]) {
                           this.animState[group][channel + 2] = this.frames[frame][3];
                        } else {
                           this.animState[group][channel + 2] += step;
                        }

                        if (channel == 0) {
                           int nextIndex = 0;
                           // Forward for mode 0, mode 2 with the flag set, and mode 3 with it
                           // clear. Backward for mode 1, mode 2 with it clear, and mode 3 with it
                           // set. Modes above 3 get nextIndex 0. Forward wraps from the last frame
                           // to 0, backward wraps from 0 to triggers[t][1] - 1.
                           if (mode != 0 && (mode != 2 || !this.flagEnabled[t]) && (mode != 3 || this.flagEnabled[t])) {
                              if (mode == 1 || mode == 2 && !this.flagEnabled[t] || mode == 3 && this.flagEnabled[t]) {
                                 if (frameIndex > 0) {
                                    nextIndex = frameIndex - 1;
                                 } else {
                                    nextIndex = this.triggers[t][1] - 1;
                                 }
                              }
                           } else if (frameIndex < this.triggers[t][1] - 1) {
                              nextIndex = frameIndex + 1;
                           } else {
                              nextIndex = 0;
                           }

                           int nextFrame = this.triggers[t][nextIndex + 5];
                           int dx = this.frames[nextFrame][0] - this.frames[frame][0];
                           int dy = this.frames[nextFrame][1] - this.frames[frame][1];
                           int progress;
                           if (this.frames[frame][3] != 0) {
                              // Progress is a fixed-point fraction of the run. With elapsed 250 of
                              // 1000 and fixedShift 10 it is 256, so a dx of 40 px gives moveX
                              // 10240, which is 10 px in fixed point.
                              progress = (this.animState[group][2] << this.fixedShift) / this.frames[frame][3];
                           } else {
                              progress = 0;
                           }

                           int moveX = progress * dx;
                           int moveY = progress * dy;
                           int firstFrame = this.triggers[t][5];

                           for(int m = 0; m < this.groups[group][0]; ++m) {
                              int obj = this.groups[group][m + 4];
                              if (this.objectData[obj][7] > 0) {
                                 this.offsetVectors[obj][0][0] = moveX;
                                 this.offsetVectors[obj][0][1] = moveY;
                                 // Past the first frame, the offset of the current frame from the
                                 // first one is added. Movement therefore stays relative to the
                                 // first frame's position.
                                 if (frameIndex != 0) {
                                    this.offsetVectors[obj][0][0] += (this.frames[frame][0] - this.frames[firstFrame][0]) << this.fixedShift;
                                    this.offsetVectors[obj][0][1] += (this.frames[frame][1] - this.frames[firstFrame][1]) << this.fixedShift;
                                 }
                              }
                           }
                        } else if (channel == 3) {
                           int angle = 0;
                           int turn;
                           if (this.frames[frame][3] != 0) {
                              // This is the degrees covered so far plus one. With span 90,
                              // duration 1000 and elapsed 500: (90 << 10) / 1000 = 92, times 500
                              // is 46000, shifted back gives 44, so turn is 45.
                              int scaled = (this.frames[frame][1] << this.fixedShift) / this.frames[frame][3] * this.animState[group][5];
                              turn = 1 + (scaled >> this.fixedShift);
                           } else {
                              turn = 1;
                           }

                           // Mode 0 adds turn and mode 1 mirrors it as 360 - angle - turn. Mode 2
                           // picks add or subtract by the flag, and mode 3 does the same on the
                           // mirrored angle.
                           if (mode == 0) {
                              angle = this.angles[t] + turn;
                           } else if (mode != 1) {
                              if (mode == 2) {
                                 if (this.flagEnabled[t]) {
                                    angle = this.angles[t] + turn;
                                 } else {
                                    angle = this.angles[t] - turn;
                                 }
                              } else if (mode == 3) {
                                 if (this.flagEnabled[t]) {
                                    angle = 360 - this.angles[t] + turn;
                                 } else {
                                    angle = 360 - this.angles[t] - turn;
                                 }
                              }
                           } else {
                              angle = 360 - this.angles[t] - turn;
                           }

                           for(int m = 0; m < this.groups[group][0]; ++m) {
                              int obj = this.groups[group][m + 4];
                              if (this.objectData[obj][7] > 0) {
                                 int halfW = this.objectData[obj][3] - this.objectData[obj][1] >> 1;
                                 int halfH = this.objectData[obj][4] - this.objectData[obj][2] >> 1;
                                 int centerX = this.objectPos[obj][0] + (halfW >> this.fixedShift);
                                 int distX = Math.abs(this.groups[group][2] - centerX);
                                 int centerY = this.objectPos[obj][1] + (halfH >> this.fixedShift);
                                 int distY = Math.abs(this.groups[group][3] - centerY);
                                 int objAngle = angle + this.angleOffsets[obj];
                                 // One subtraction brings only sums of 360 to 719 back into range.
                                 if (objAngle >= 360) {
                                    objAngle -= 360;
                                 }

                                 int radius = integerSqrt((long)(distY * distY + distX * distX));
                                 int rotX;
                                 int rotY;
                                 // The sine term is added for 90 to 179 and 270 to 359, and
                                 // subtracted for 0 to 89 and 180 to 269. All terms are in
                                 // fixed-point units relative to the object's unrotated centre.
                                 if (objAngle >= 90 && (objAngle < 180 || objAngle >= 270)) {
                                    rotX = (this.groups[group][2] << this.fixedShift) + radius * this.getCos(objAngle) - (centerX << this.fixedShift);
                                    rotY = (this.groups[group][3] << this.fixedShift) + radius * this.getSin(objAngle) - (centerY << this.fixedShift);
                                 } else {
                                    rotX = (this.groups[group][2] << this.fixedShift) + radius * this.getCos(objAngle) - (centerX << this.fixedShift);
                                    rotY = (this.groups[group][3] << this.fixedShift) - radius * this.getSin(objAngle) - (centerY << this.fixedShift);
                                 }

                                 this.offsetVectors[obj][1][0] = rotX;
                                 this.offsetVectors[obj][1][1] = rotY;
                              }
                           }

                           // Tells the scale channel to scale the rotated offset instead of the
                           // raw distance from the pivot.
                           this.angleChanged = true;
                        } else if (channel == 6) {
                           for(int m = 0; m < this.groups[group][0]; ++m) {
                              int obj = this.groups[group][m + 4];
                              if (this.objectData[obj][7] > 0) {
                                 int scale;
                                 if (this.frames[frame][3] != 0) {
                                    // frames[frame][1] minus 10 is the total scale change.
                                    // cooldowns[t] flips between 0 and that full change at each
                                    // run end, so alternate runs go up and back down. With a value
                                    // of 20, duration 1000 and elapsed 500 the step is 10 * 500 =
                                    // 5000; a base of 10240 gives 5240.
                                    scale = Math.abs(this.cooldowns[t] - ((this.frames[frame][1] - 10) << this.fixedShift) / this.frames[frame][3] * this.animState[group][8]);
                                 } else {
                                    scale = 0;
                                 }

                                 if (this.angleChanged) {
                                    this.offsetVectors[obj][2][0] = (scale * this.offsetVectors[obj][1][0] >> 10) / 10;
                                    this.offsetVectors[obj][2][1] = (scale * this.offsetVectors[obj][1][1] >> 10) / 10;
                                 } else {
                                    // The buttons row picked by objectPos[obj][2] gives width at
                                    // [1] and height at [6], as in the bounds written below.
                                    int fromX = this.objectPos[obj][0] + (this.buttons[this.objectPos[obj][2]][1] >> 1) - this.groups[group][2];
                                    int fromY = this.objectPos[obj][1] + (this.buttons[this.objectPos[obj][2]][6] >> 1) - this.groups[group][3];
                                    this.offsetVectors[obj][2][0] = scale * fromX / 10;
                                    this.offsetVectors[obj][2][1] = scale * fromY / 10;
                                 }
                              }
                           }
                        }
                     } else {
                        this.animState[group][channel + 2] = 0;
                        if (channel == 0) {
                           if (mode != 0 && (mode != 2 || !this.flagEnabled[t]) && (mode != 3 || this.flagEnabled[t])) {
                              if (mode == 1 || mode == 2 && !this.flagEnabled[t] || mode == 3 && this.flagEnabled[t]) {
                                 if (this.animState[group][0] > 0) {
                                    --this.animState[group][0];
                                 } else {
                                    this.animState[group][0] = this.triggers[t][1] - 1;
                                 }
                              }
                           } else if (this.triggers[t][1] - 1 > this.animState[group][0]) {
                              ++this.animState[group][0];
                           } else {
                              this.animState[group][0] = 0;
                           }

                           // Modes 2 and 3 ping-pong: the flag flips whenever the index lands on
                           // either end, which reverses direction. With 4 frames forward, 0, 1, 2,
                           // 3 flips on reaching 3.
                           if (mode >= 2 && (this.animState[group][0] == 0 || this.animState[group][0] == this.triggers[t][1] - 1)) {
                              this.flagEnabled[t] = !this.flagEnabled[t];
                           }
                        } else if (channel == 3) {
                           this.angleChanged = true;
                           // Modes 0 and 1 accumulate the angle modulo 360. For example, 300 plus
                           // a step of 90 becomes 300 - 270 = 30. Modes 2 and up toggle between 0
                           // and frames[frame][1].
                           if (mode <= 1) {
                              int stepAngle = this.frames[frame][1];
                              if (this.angles[t] < 360 - stepAngle) {
                                 this.angles[t] += this.frames[frame][1];
                              } else {
                                 this.angles[t] -= 360 - stepAngle;
                              }
                           } else if (mode >= 2) {
                              if (this.angles[t] < this.frames[frame][1]) {
                                 this.angles[t] = this.frames[frame][1];
                              } else {
                                 this.angles[t] = 0;
                              }
                           }

                           if (mode >= 2) {
                              this.flagEnabled[t] = !this.flagEnabled[t];
                           }
                        } else if (this.cooldowns[t] == 0) {
                           this.cooldowns[t] = (this.frames[this.triggers[t][5]][1] - 10) << this.fixedShift;
                        } else {
                           this.cooldowns[t] = 0;
                        }

                        if (this.animState[group][channel + 1] == 0) {
                           this.animState[group][channel + 1] = 1;
                        } else {
                           this.animState[group][channel + 1] = 0;
                        }
                     }
                  } else if (this.animState[group][channel + 2] < this.frames[frame][2]) {
                     this.animState[group][channel + 2] += step;
                  } else {
                     this.animState[group][channel + 2] = 0;
                     if (this.animState[group][channel + 1] == 0) {
                        this.animState[group][channel + 1] = 1;
                     } else {
                        this.animState[group][channel + 1] = 0;
                     }
                  }

                  // Apply the summed move, rotate and scale offsets to the group's objects.
                  if (t + 1 >= this.triggers.length || 0 != this.triggers[t + 1][4]) {
                     for(int m = 0; m < this.groups[group][0]; ++m) {
                        int obj = this.groups[group][m + 4];
                        if (this.objectData[obj][7] != 0) {
                           // objectData [1] to [4] are left, top, right and bottom in fixed point:
                           // the base position plus the move, rotate and scale offsets.
                           this.objectData[obj][1] = (this.objectPos[obj][0] << this.fixedShift) + this.offsetVectors[obj][0][0] + this.offsetVectors[obj][1][0] + this.offsetVectors[obj][2][0];
                           this.objectData[obj][2] = (this.objectPos[obj][1] << this.fixedShift) + this.offsetVectors[obj][0][1] + this.offsetVectors[obj][1][1] + this.offsetVectors[obj][2][1];
                           this.objectData[obj][3] = (this.objectPos[obj][0] + this.buttons[this.objectPos[obj][2]][1] << this.fixedShift) + this.offsetVectors[obj][0][0] + this.offsetVectors[obj][1][0] + this.offsetVectors[obj][2][0];
                           this.objectData[obj][4] = (this.objectPos[obj][1] + this.buttons[this.objectPos[obj][2]][6] << this.fixedShift) + this.offsetVectors[obj][0][1] + this.offsetVectors[obj][1][1] + this.offsetVectors[obj][2][1];
                        }
                     }
                  }
               }
            }
         }
      }

      if (animating) {
         for(int i = 0; i < this.activeCount; ++i) {
            if (this.alive[i] && this.active3[i]) {
               this.columnCounts[i] = this.speeds[i] * this.cosTable[this.angles2[i]] >> this.speedShift;
               this.rowCounts[i] = this.speeds[i] * this.sinTable[this.angles2[i]] >> this.speedShift;
               this.deltaX = this.columnCounts[i] * this.deltaTime >> this.fixedShift;
               this.deltaY = this.rowCounts[i] * this.deltaTime >> this.fixedShift;
               if (this.cellFilled[i]) {
                  this.cells[i][1] = (int)((long)this.cells[i][1] + this.deltaX);
               } else {
                  this.cells[i][1] = (int)((long)this.cells[i][1] - this.deltaX);
               }

               if (this.active4[i]) {
                  this.cells[i][2] = (int)((long)this.cells[i][2] + this.deltaY);
               } else {
                  this.cells[i][2] = (int)((long)this.cells[i][2] - this.deltaY);
               }

               this.updateBounds(i, true);
            }
         }
      }

      // Accelerated scrolling while pressed, braking after release.
      if (this.gameOver2) {
         long distance = 0L;
         long release = this.releaseTime;
         long now = System.currentTimeMillis() - startMillis;
         int dir = this.moveDir;
         if (dir != 0) {
            if (this.pressTime > 0L && release == 0L) {
               // pressTime is reused. It turns from the press timestamp into the held duration,
               // then the time left after accelerating. At the end it is set to now so the next
               // frame measures from here.
               this.pressTime = now - this.pressTime;
               // comboCount is the current speed, currentVolume the top speed and accelStep the
               // gain per time unit, which must be nonzero. With 100, 40 and 2, top speed is
               // reached after 30 units and gained is 60.
               long accelTime = (this.currentVolume - Math.abs(this.comboCount)) / this.accelStep;
               if (this.pressTime > accelTime) {
                  this.pressTime -= accelTime;
               }

               long gained = this.accelStep * accelTime;
               if (dir == 1) {
                  // Both branches add gained, so comboCount grows in magnitude either way and
                  // direction comes only from dir.
                  this.comboCount = (int)(this.comboCount + dir * gained);
               } else if (dir == -1) {
                  this.comboCount = (int)(this.comboCount - dir * gained);
               }

               // Distance is top speed times remaining time plus gained * accelTime / 2. With 100,
               // 20, 60 and 30 that is 2000 + 900 = 2900, a shift of 290.
               distance = dir * (this.currentVolume * (int)this.pressTime + gained * accelTime / 2L);
               this.pressTime = now;
            } else if (release >= this.pressTime && this.pressTime > 0L && release > 0L) {
               this.pressTime = release - this.pressTime;
               long sinceRelease = now - release;
               long accelTime = (this.currentVolume - Math.abs(this.comboCount)) / this.accelStep;
               if (this.pressTime > accelTime) {
                  this.pressTime -= accelTime;
               }

               long gained = this.accelStep * accelTime;
               if (dir == 1) {
                  this.comboCount = (int)(this.comboCount + dir * gained);
               } else if (dir == -1) {
                  this.comboCount = (int)(this.comboCount - dir * gained);
               }

               long accelDistance = dir * (this.currentVolume * (int)this.pressTime + gained * accelTime / 2L);
               // brakeTime is the time needed to stop, capped at the time since release. release
               // is reused to hold the braking time still left. It is written back to releaseTime
               // below, and reaching 0 ends braking.
               long brakeTime = Math.abs(this.comboCount) / this.accelStep;
               if (brakeTime > sinceRelease) {
                  release = brakeTime - sinceRelease;
                  brakeTime -= release;
               } else {
                  release = 0L;
               }

               long lost = this.accelStep * brakeTime;
               if (dir == 1) {
                  this.comboCount = (int)(this.comboCount - dir * lost);
               } else if (dir == -1) {
                  this.comboCount = (int)(this.comboCount + dir * lost);
               }

               distance = accelDistance + dir * (lost * brakeTime / 2L);
               this.pressTime = 0L;
            } else if (this.pressTime > release && this.pressTime > 0L && release > 0L) {
               this.pressTime = release - this.pressTime;
               long sinceRelease = now - release;
               long brakeTime = Math.abs(this.comboCount) / this.accelStep;
               if (brakeTime > sinceRelease) {
                  release = brakeTime - sinceRelease;
                  brakeTime -= release;
               } else {
                  release = 0L;
               }

               long lost = this.accelStep * brakeTime;
               if (dir == 1) {
                  this.comboCount = (int)(this.comboCount - dir * lost);
               } else if (dir == -1) {
                  this.comboCount = (int)(this.comboCount + dir * lost);
               }

               long brakeDistance = dir * (lost * brakeTime / 2L);
               long accelTime = (this.currentVolume - Math.abs(this.comboCount)) / this.accelStep;
               if (this.pressTime > accelTime) {
                  this.pressTime -= accelTime;
               }

               long gained = this.accelStep * accelTime;
               if (dir == 1) {
                  this.comboCount = (int)(this.comboCount + dir * gained);
               } else if (dir == -1) {
                  this.comboCount = (int)(this.comboCount - dir * gained);
               }

               distance = brakeDistance + dir * (this.currentVolume * (int)this.pressTime + gained * accelTime / 2L);
               this.pressTime = 0L;
            } else if (this.pressTime == 0L && release > 0L) {
               long sinceRelease = now - release;
               long brakeTime = Math.abs(this.comboCount) / this.accelStep;
               if (brakeTime > sinceRelease) {
                  release = brakeTime - sinceRelease;
                  brakeTime -= release;
               } else {
                  release = 0L;
               }

               long lost = this.accelStep * brakeTime;
               if (dir == 1) {
                  this.comboCount = (int)(this.comboCount - dir * lost);
               } else if (dir == -1) {
                  this.comboCount = (int)(this.comboCount + dir * lost);
               }

               distance = dir * (lost * brakeTime / 2L);
            }

            long shift = distance / 10L;
            this.bounds[0] = (int)((long)this.bounds[0] + shift);
            // bounds[4] is the bar width, so [2] stays the right edge.
            this.bounds[2] = this.bounds[0] + this.bounds[4];
            this.dirty2 = true;
            // When the view does not scroll, a dragged focus cell is kept inside the field or
            // carried along with the bar. A cell is two frameSizes wide, with [3] its centre and
            // [5] its right edge.
            if (!this.scrollView((int)shift) && this.active5 && this.dragging) {
               if (this.cells[this.focusIndex][1] < cameraX + this.fieldOffset) {
                  this.cells[this.focusIndex][1] = cameraX + 1 + this.fieldOffset;
                  this.cells[this.focusIndex][2] = this.bounds[1] - (this.frameSizes[this.focusIndex][0] << 1);
                  this.updateBounds(this.focusIndex, true);
               } else if (this.cells[this.focusIndex][5] > cameraMaxX - this.fieldOffset) {
                  this.cells[this.focusIndex][1] = cameraMaxX - (this.frameSizes[this.focusIndex][0] << 1) - 1 - this.fieldOffset;
                  this.cells[this.focusIndex][2] = this.bounds[1] - (this.frameSizes[this.focusIndex][0] << 1);
                  this.updateBounds(this.focusIndex, true);
               } else {
                  this.cells[this.focusIndex][1] = (int)((long)this.cells[this.focusIndex][1] + shift);
                  this.cells[this.focusIndex][3] = this.cells[this.focusIndex][1] + this.frameSizes[this.focusIndex][0];
                  this.cells[this.focusIndex][5] = this.cells[this.focusIndex][3] + this.frameSizes[this.focusIndex][0];
               }
            }
         }

         if (this.releaseTime != 0L) {
            this.releaseTime = release;
         }
      }

      // Every entry emits in the frame the timer passes emitInterval. The reset comes after the
      // loop so one entry does not stop the rest.
      GameUtil.emitTimer += this.deltaTime;

      for(int i = 0; i < this.entryCount; ++i) {
         this.colorTable[i] = (int)((long)this.colorTable[i] + this.deltaTime);
         int waveOffset = GameUtil.wave(0L, screenHeight << 1, 8192L, this.colorTable[i], 20L) << this.fixedShift;
         this.deadList[i][2] = this.deadList[i][5] + waveOffset;
         // Type 17 sizes from spriteSheet and other types from bonusImages. effectSlots is indexed
         // by type - 1, so types start at 1.
         if (this.deadList[i][0] == 17) {
            this.deadList[i][4] = this.deadList[i][5] + (GameUtil.frameSize(spriteSheet, this.effectSlots[this.deadList[i][0] - 1], 1) << this.fixedShift) + waveOffset;
         } else {
            this.deadList[i][4] = this.deadList[i][5] + (GameUtil.frameSize(bonusImages, this.effectSlots[this.deadList[i][0] - 1], 1) << this.fixedShift) + waveOffset;
         }

         if (this.deadList[i][2] > baseY) {
            this.removeEntry(i);
         }

         if (GameUtil.emitTimer > GameUtil.emitInterval && this.effectsEnabled) {
            int pick = GameUtil.random(0, GameUtil.emitPoints.length);
            this.effects.emit(GameUtil.emitPoints[pick], this.deadList[i][1] >> this.fixedShift, this.deadList[i][2] >> this.fixedShift, this.deadList[i][3] - this.deadList[i][1] >> this.fixedShift, 1, 100, 270, 300, 90, 300, 70);
         }
      }

      if (GameUtil.emitTimer > GameUtil.emitInterval) {
         GameUtil.emitTimer = 0L;
      }

      if (this.effectActive && !this.flagE && !this.flagA) {
         if (this.shootCooldown > 0) {
            this.shootCooldown = (int)((long)this.shootCooldown - this.deltaTime);
         } else {
            this.shootCooldown = 3000;
            // First free bullet slot.
            int slot = 0;
            // The scan has no upper bound, so bullets must hold a row whose [0] is -1.
            while(this.bullets[slot][0] != -1) {
               ++slot;
            }

            int bulletW = GameUtil.frameSize(spriteSheet, 171, 0) << this.fixedShift;
            int bulletH = GameUtil.frameSize(spriteSheet, 171, 1) << this.fixedShift;
            this.bullets[slot][0] = 0;
            // Centres the bullet on the bar: left edge plus half of (bar width - bullet width).
            this.bullets[slot][1] = this.bounds[0] + (this.bounds[4] - bulletW >> 1);
            this.bullets[slot][2] = this.bounds[1];
            this.bullets[slot][3] = this.bullets[slot][1] + bulletW;
            this.bullets[slot][4] = this.bullets[slot][2] + bulletH;
            addEffect(6, (this.bounds[0] + (this.bounds[4] >> 1)) >> this.fixedShift, this.bounds[1] >> this.fixedShift, (int)animTime, 1, 0, 0);
            // bulletMax is the highest slot ever used and bounds the update loop. -1 means none.
            if (slot > this.bulletMax) {
               this.bulletMax = slot;
            }
         }
      }

      if (this.bulletMax > -1) {
         // Half the bullet height in fixed point. A height of 8 gives 8 << 9 = 4096, which is 4.0.
         int halfH = GameUtil.frameSize(spriteSheet, 171, 1) << (this.fixedShift - 1);

         for(int i = 0; i < this.bulletMax + 1; ++i) {
            if (this.bullets[i][0] != -1) {
               this.bullets[i][2] = (int)((long)this.bullets[i][2] - this.deltaTime * this.bulletSpeed);
               // A bullet is dropped once its middle rises to or above the top of the camera.
               if (this.bullets[i][2] + halfH <= cameraY) {
                  this.removeBullet(i);
               }
            }
         }
      }

      if (this.trackingEnabled) {
         int last = 0;

         // The highest alive index among the first 7 cells, or 0 if none is alive.
         for(int i = 0; i < 7; ++i) {
            if (this.alive[i]) {
               last = i;
            }
         }

         int trackH = GameUtil.frameSize(blockSheet, 79, 0) << this.fixedShift;
         // active5 centres the tracker on the cell. Otherwise it accelerates toward the cell's
         // centre once it leaves the tracker span, and bounds2[0] records the side, 1 or 2.
         if (this.active5) {
            this.bounds2[1] = this.cells[last][3] - (trackH >> 1);
         } else {
            int dir = 0;
            if (this.cells[last][3] < this.bounds2[1]) {
               this.bounds2[0] = 1;
               dir = -1;
            } else if (this.cells[last][3] > this.bounds2[1] + trackH) {
               this.bounds2[0] = 2;
               dir = 1;
            }

            int travel = 0;
            int elapsed = (int)this.deltaTime;
            if (dir != 0) {
               // Same kinematics as the bar, with fieldX as top speed and scaleY, which must be
               // nonzero, as acceleration. Here scrollVelocity is signed and time is capped to
               // this frame.
               int accelTime = (this.fieldX - Math.abs(this.scrollVelocity)) / this.scaleY;
               int coastTime;
               if (accelTime > elapsed) {
                  accelTime = elapsed;
                  coastTime = 0;
               } else {
                  coastTime = elapsed - accelTime;
               }

               int gained = this.scaleY * accelTime;
               this.scrollVelocity += dir * gained;
               travel = dir * (this.fieldX * coastTime + gained * accelTime / 2);
            } else if (this.scrollVelocity != 0) {
               int sign = this.scrollVelocity / Math.abs(this.scrollVelocity);
               int brakeTime = Math.abs(this.scrollVelocity) / this.scaleY;
               if (brakeTime > elapsed) {
                  brakeTime = elapsed;
               }

               int lost = this.scaleY * brakeTime;
               this.scrollVelocity += -sign * lost;
               travel = sign * (lost * brakeTime) / 2;
            }

            if (this.scrollVelocity != 0) {
               this.bounds2[1] += travel / 10;
            }

            // Clamps the tracker to the camera span and resets comboCount.
            if (this.bounds2[1] < cameraX) {
               this.bounds2[1] = cameraX;
               this.comboCount = 0;
            } else if (this.bounds2[1] + trackH > cameraMaxX) {
               this.bounds2[1] = cameraMaxX - trackH;
               this.comboCount = 0;
            }
         }
      }

      // Objects of type 41 drift in one of eight directions until they leave the field.
      if (!this.controller.hasPending()) {
         for(int i = 0; i < this.slotMax + 1; ++i) {
            if (this.blockSlots[i][2] != -1) {
               int direction = -1;
               // deltaTime is truncated to int before scaling by slotSpeed and speedShift.
               long shift = this.slotSpeed * (int)this.deltaTime >> this.speedShift;
               int obj = this.blockSlots[i][2];
               if (this.objectData[obj][6] == 41) {
                  direction = this.blockSlots[i][1];
               }

               if (direction == 0 || direction == 4 || direction == 7) {
                  this.objectData[obj][2] = (int)((long)this.objectData[obj][2] - shift);
                  this.objectData[obj][4] = (int)((long)this.objectData[obj][4] - shift);
                  // A slot is removed once the object lies wholly past an edge of the field.
                  if (this.objectData[obj][4] < cameraY) {
                     this.removeSlot(i);
                  }
               }

               if (direction == 1 || direction == 4 || direction == 5) {
                  this.objectData[obj][1] = (int)((long)this.objectData[obj][1] + shift);
                  this.objectData[obj][3] = (int)((long)this.objectData[obj][3] + shift);
                  if (this.objectData[obj][1] > cameraMaxX) {
                     this.removeSlot(i);
                  }
               }

               if (direction == 2 || direction == 5 || direction == 6) {
                  this.objectData[obj][2] = (int)((long)this.objectData[obj][2] + shift);
                  this.objectData[obj][4] = (int)((long)this.objectData[obj][4] + shift);
                  if (this.objectData[obj][2] > baseY) {
                     this.removeSlot(i);
                  }
               }

               if (direction == 3 || direction == 6 || direction == 7) {
                  this.objectData[obj][1] = (int)((long)this.objectData[obj][1] - shift);
                  this.objectData[obj][3] = (int)((long)this.objectData[obj][3] - shift);
                  if (this.objectData[obj][3] < cameraX) {
                     this.removeSlot(i);
                  }
               }
            }
         }
      }

      // Pending is cleared only after both checks, so both parts skip in the same frame.
      if (this.controller.hasPending()) {
         this.controller.clearPending();
      }

      if (this.refreshPending) {
         this.refresh();
      }
   }
}
