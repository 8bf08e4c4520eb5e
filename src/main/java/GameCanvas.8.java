import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements GameConstants, Runnable, PlayerListener {
   private static final String[] BACKGROUND_PATHS = {"/bg4.png", "/bg1.png", "/bg3.png", "/bg5.png", "/bg3.png", "/bg4.png"};
   private AudioManager audio;
   private static long startTime = 0L;
   private static Image backgroundImage;
   public Random random;
   private volatile Thread gameThread = null;
   private static long frameTime = 0L;
   public static short screenWidth = 176;
   public static short scrollX = 0;
   private static int gridSpanX = 0;
   public static String defaultLabel;
   private GameUtil effects;
   private String[] labels;
   private boolean awaitingInput;
   public static int cameraX;
   public static int cameraMaxX;
   public static int lives;
   private int[] angles2;
   // Fixed-point shift used for all positions.
   private int fixedShift = 10;
   private int[][] frameTable;
   private int[][] frameSizes;
   private int cellWidth;
   private int[] bounds = new int[]{0, 0, 0, 0, 0, 0};
   private int comboCount = 0;
   private boolean[] cellFilled;
   private boolean[] active4;
   private int[][] cells;
   private boolean[] active3;
   private int[][] deadList;
   public int[][] buttons;
   private int initialTimer = 10000;
   private boolean active5;
   private boolean dragging;
   private int focusIndex;
   public int[] animTable;
   private boolean buttonHeld;
   private boolean hasTargets;
   private boolean effectActive;
   private int[][] moveDirections;
   private int levelTiles;
   private int fieldOffset;

   public final void updateSelection(int var1) {
      this.layoutBounds(false);
      this.scrollView(0);
      if (this.active5 && this.hasTargets) {
         // Centres the focused cell at bounds[0] + cellWidth/2 and rests its bottom on bounds[1].
         this.cells[this.focusIndex][1] = this.bounds[0] + (this.cellWidth >> 1) - this.frameSizes[this.focusIndex][0];
         this.cells[this.focusIndex][2] = this.bounds[1] - (this.frameSizes[this.focusIndex][0] << 1);
         this.updateBounds(var1, true);
      }
   }

   /**
    * Drifts the angle toward 45. Values below 10 or above 80 step by 3; others step by a random
    * 0..4, because nextInt() % 5 lies in -4..4 before abs. Exactly 45 is left unchanged.
    */
   private void adjustAngle(int var1) {
      if (this.angles2[var1] < 10) {
         this.angles2[var1] += 3;
      } else if (this.angles2[var1] > 80) {
         this.angles2[var1] -= 3;
      } else if (this.angles2[var1] < 45) {
         this.angles2[var1] = this.angles2[var1] + Math.abs(this.random.nextInt() % 5);
      } else if (this.angles2[var1] > 45) {
         this.angles2[var1] = this.angles2[var1] - Math.abs(this.random.nextInt() % 5);
      }
   }

   /**
    * Moves cell var3 in direction var4, where 0 is -y, 2 is +x, 4 is +y and 6 is -x, with odd
    * values being the diagonals between them. Each axis moves by its distance plus 1, so a zero
    * distance still moves one fixed-point unit.
    */
   private void setDirection(int var1, int var2, int var3, int var4) {
      this.adjustAngle(var3);
      if (var4 == 4) {
         this.cells[var3][2] = this.cells[var3][2] + var2 + 1;
         this.active4[var3] = true;
      } else if (var4 == 0) {
         this.cells[var3][2] = this.cells[var3][2] - var2 - 1;
         this.active4[var3] = false;
      } else if (var4 == 6) {
         this.cells[var3][1] = this.cells[var3][1] - var1 - 1;
         this.cellFilled[var3] = false;
      } else if (var4 == 2) {
         this.cells[var3][1] = this.cells[var3][1] + var1 + 1;
         this.cellFilled[var3] = true;
      } else {
         // Diagonals mirror the angle about 45, e.g. 30 becomes 60.
         this.angles2[var3] = 90 - this.angles2[var3];
         if (var4 == 1) {
            this.cells[var3][1] = this.cells[var3][1] + var1 + 1;
            this.cells[var3][2] = this.cells[var3][2] - var2 - 1;
            this.cellFilled[var3] = true;
            this.active4[var3] = false;
         } else if (var4 == 3) {
            this.cells[var3][1] = this.cells[var3][1] + var1 + 1;
            this.cells[var3][2] = this.cells[var3][2] + var2 + 1;
            this.cellFilled[var3] = true;
            this.active4[var3] = true;
         } else if (var4 == 5) {
            this.cells[var3][1] = this.cells[var3][1] - var1 - 1;
            this.cells[var3][2] = this.cells[var3][2] + var2 + 1;
            this.cellFilled[var3] = false;
            this.active4[var3] = true;
         } else if (var4 == 7) {
            this.cells[var3][1] = this.cells[var3][1] - var1 - 1;
            this.cells[var3][2] = this.cells[var3][2] - var2 - 1;
            this.cellFilled[var3] = false;
            this.active4[var3] = false;
         }
      }

      this.updateBounds(var3, true);
   }

   /**
    * Pushes cell var1 out of the rectangle var4..var6 (x) by var5..var7 (y), judged by the cell's
    * centre ([3],[4]). It returns 1 at once when var2 is set. Otherwise it returns a side code: 1
    * top, 2 right, 3 bottom, 4 left. It returns 12 when var3 equals the side being left, and 0
    * when the centre lies inside the rectangle.
    */
   public final int chooseStep(int var1, boolean var2, int var3, int var4, int var5, int var6, int var7) {
      if (var2) {
         return 1;
      } else {
         int var8 = -1;
         int var9;
         // Centre within the x span: only a vertical push is possible. A centre that is fully
         // inside leaves var9 at -1 and moveDirections[var1][0] at -2.
         if (this.cells[var1][3] >= var4 && this.cells[var1][3] <= var6) {
            if (this.cells[var1][4] <= var5) {
               var9 = 0;
            } else if (this.cells[var1][4] >= var7) {
               var9 = 4;
            } else {
               var9 = -1;
            }

            this.moveDirections[var1][0] = -2;
         } else if (this.cells[var1][4] >= var5 && this.cells[var1][4] <= var7) {
            if (this.cells[var1][3] <= var4) {
               var9 = 6;
            } else if (this.cells[var1][3] >= var6) {
               var9 = 2;
            } else {
               var9 = -1;
            }

            this.moveDirections[var1][0] = -2;
         } else if (this.cells[var1][3] < var4 && this.cells[var1][4] <= var5) {
            // Corner cases. If the cell is already moving away along one axis (cellFilled marks
            // +x, active4 marks +y, as set by setDirection), the push uses the other axis.
            // Otherwise the push is diagonal.
            if (this.cellFilled[var1] && !this.active4[var1]) {
               var9 = 6;
            } else if (!this.cellFilled[var1] && this.active4[var1]) {
               var9 = 0;
            } else {
               // Diagonal results are only recorded in moveDirections with their distances;
               // setDirection is not called for them here.
               var9 = 7;
               this.moveDirections[var1][0] = 7;
               this.moveDirections[var1][1] = Math.abs(var4 - this.cells[var1][5]);
               this.moveDirections[var1][2] = Math.abs(var5 - this.cells[var1][6]);
            }

            if (var3 == 1 || var3 == 3) {
               var8 = 12;
            }
         } else if (this.cells[var1][3] < var4 && this.cells[var1][4] >= var7) {
            if (!this.cellFilled[var1] && !this.active4[var1]) {
               var9 = 4;
            } else if (this.cellFilled[var1] && this.active4[var1]) {
               var9 = 6;
            } else {
               var9 = 5;
               this.moveDirections[var1][0] = 5;
               this.moveDirections[var1][1] = Math.abs(var4 - this.cells[var1][5]);
               this.moveDirections[var1][2] = Math.abs(var7 - this.cells[var1][2]);
            }

            if (var3 == 2 || var3 == 3) {
               var8 = 12;
            }
         } else if (this.cells[var1][3] >= var4 && this.cells[var1][3] > var6 && this.cells[var1][4] <= var5) {
            if (this.cellFilled[var1] && !this.active4[var1]) {
               var9 = 0;
            } else if (!this.cellFilled[var1] && !this.active4[var1]) {
               var9 = 2;
            } else {
               var9 = 1;
               this.moveDirections[var1][0] = 1;
               this.moveDirections[var1][1] = Math.abs(var6 - this.cells[var1][1]);
               this.moveDirections[var1][2] = Math.abs(var5 - this.cells[var1][6]);
            }

            if (var3 == 1 || var3 == 4) {
               var8 = 12;
            }
         } else if (this.cells[var1][3] >= var4 && this.cells[var1][3] > var6 && this.cells[var1][4] >= var7) {
            if (!this.cellFilled[var1] && this.active4[var1]) {
               var9 = 2;
            } else if (this.cellFilled[var1] && !this.active4[var1]) {
               var9 = 4;
            } else {
               var9 = 3;
               this.moveDirections[var1][0] = 3;
               this.moveDirections[var1][1] = Math.abs(var6 - this.cells[var1][1]);
               this.moveDirections[var1][2] = Math.abs(var7 - this.cells[var1][2]);
            }

            if (var3 == 2 || var3 == 4) {
               var8 = 12;
            }
         } else {
            var9 = -1;
         }

         // Straight pushes are applied now. The distance is measured from the cell's far edge, so
         // with the extra +1 in setDirection the cell ends fully clear of the rectangle.
         if (var9 == 0) {
            this.moveDirections[var1][0] = -1;
            this.moveDirections[var1][1] = 0;
            this.moveDirections[var1][2] = Math.abs(var5 - this.cells[var1][6]);
            this.setDirection(this.moveDirections[var1][1], this.moveDirections[var1][2], var1, var9);
            if (var8 == -1) {
               if (var3 == 1) {
                  var8 = 12;
               } else {
                  var8 = 1;
               }
            }
         } else if (var9 == 4) {
            this.moveDirections[var1][0] = -1;
            this.moveDirections[var1][1] = 0;
            this.moveDirections[var1][2] = Math.abs(var7 - this.cells[var1][2]);
            this.setDirection(this.moveDirections[var1][1], this.moveDirections[var1][2], var1, var9);
            if (var8 == -1) {
               if (var3 == 2) {
                  var8 = 12;
               } else {
                  var8 = 3;
               }
            }
         } else if (var9 == 2) {
            this.moveDirections[var1][0] = -1;
            this.moveDirections[var1][1] = Math.abs(var6 - this.cells[var1][1]);
            this.moveDirections[var1][2] = 0;
            this.setDirection(this.moveDirections[var1][1], this.moveDirections[var1][2], var1, var9);
            if (var8 == -1) {
               if (var3 == 4) {
                  var8 = 12;
               } else {
                  var8 = 2;
               }
            }
         } else if (var9 == 6) {
            this.moveDirections[var1][0] = -1;
            this.moveDirections[var1][1] = Math.abs(var4 - this.cells[var1][5]);
            this.moveDirections[var1][2] = 0;
            this.setDirection(this.moveDirections[var1][1], this.moveDirections[var1][2], var1, var9);
            if (var8 == -1) {
               if (var3 == 3) {
                  var8 = 12;
               } else {
                  var8 = 4;
               }
            }
         }

         // Fallback maps a diagonal to a side code: 1→1, 3→2, 5→3, 7→4. It maps -1 to 0.
         if (var8 == -1) {
            var8 = var9 + 1 >> 1;
         }

         return var8;
      }
   }

   /**
    * Angle is 0 at the bounds' centre and 60 at either edge. Example: half width 20480 and centre
    * 10240 right of the left edge gives 60*10240/20480 = 30.
    */
   private void updateFacing(int var1) {
      this.active4[var1] = false;
      int var2 = this.bounds[4] >> 1;
      if (this.cells[var1][3] <= this.bounds[0] + var2) {
         this.cellFilled[var1] = false;
         this.angles2[var1] = 60 * (this.bounds[0] + var2 - this.cells[var1][3]) / var2;
      } else {
         this.cellFilled[var1] = true;
         this.angles2[var1] = 60 - 60 * (this.bounds[0] + this.bounds[4] - this.cells[var1][3]) / var2;
      }

      // A centre beyond the right edge gives more than 60, so it is clamped.
      if (this.angles2[var1] > 60) {
         this.angles2[var1] = 60;
      }
   }

   /**
    * Returns false when the drag starts and true when it is refused.
    */
   private boolean startDrag(int var1) {
      if (this.active5 && !this.dragging && this.hasTargets) {
         this.active3[var1] = false;
         this.dragging = true;
         this.focusIndex = var1;
         this.applyFrameOffset(var1, false);
         this.updateFacing(var1);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Resizes cell var1 to half the frameTable size while keeping its centre fixed.
    */
   private void applyFrameOffset(int var1, boolean var2) {
      int var3 = this.frameTable[this.cells[var1][9]][this.frameSizes[var1][1] >> 1];
      var3 >>= 1;
      // These must run before frameSizes[var1][0] is overwritten, since they shift by the old half
      // minus the new half.
      this.cells[var1][1] = this.cells[var1][1] + this.frameSizes[var1][0] - var3;
      this.cells[var1][2] = this.cells[var1][2] + this.frameSizes[var1][0] - var3;
      this.frameSizes[var1][0] = var3;
      // While dragging, the cell is re-seated so its bottom touches bounds[1].
      if (this.active5 && this.dragging) {
         this.cells[var1][2] = this.bounds[1] - (var3 << 1);
      }

      this.updateBounds(var1, var2);
   }

   /**
    * var1 of -1, -2 or -3 labels the whole bounds span. Any other value picks a deadList entry
    * whose label index is 1-based.
    */
   private void showLabel(int var1) {
      int var2;
      int var3;
      int var4;
      if (var1 == -1) {
         var2 = 15;
         var3 = this.bounds[0];
         var4 = this.bounds[2];
      } else if (var1 == -2) {
         var2 = 9;
         var3 = this.bounds[0];
         var4 = this.bounds[2];
      } else if (var1 == -3) {
         var2 = 15;
         var3 = this.bounds[0];
         var4 = this.bounds[2];
      } else {
         var2 = this.deadList[var1][0] - 1;
         var3 = this.deadList[var1][1];
         var4 = this.deadList[var1][3];
      }

      String[] var5 = new String[3];
      var5[0] = this.labels[var2];
      int var6 = GameUtil.textWidth(var5[0], (byte)0);
      // Centres the text in pixels over the span. Example: a span of 100 px and text 40 px wide
      // give a start 30 px into the span. It is then clamped inside cameraX..cameraMaxX.
      int var7 = (var4 - var3 >> this.fixedShift) - var6;
      int var8 = (var3 >> this.fixedShift) + (var7 >> 1);
      if (var8 < cameraX >> this.fixedShift) {
         var8 = cameraX >> this.fixedShift;
      } else if (var8 + var6 > cameraMaxX >> this.fixedShift) {
         var8 = (cameraMaxX >> this.fixedShift) - var6;
      }

      int var9;
      if (var8 + (var6 >> 1) < screenWidth >> 1) {
         var9 = 300;
      } else {
         var9 = 240;
      }

      // Show the label now if nothing is on screen, otherwise queue it.
      if (GameUtil.popupState <= 0) {
         this.effects.showText(var5[0], var8, (this.bounds[1] >> this.fixedShift) - gridSpanX, 1, 1, 20, var9, 0, 0, 1000, 0);
         GameUtil.popupState = 1;
      } else {
         // Queued entries carry the text, its x and the var9 value as strings.
         var5[1] = String.valueOf(var8);
         var5[2] = String.valueOf(var9);
         GameUtil.popupQueue.push(var5);
         GameUtil.popupState = 2;
      }
   }

   /**
    * Spawns entry 12 at the pixel centre of bounds, stamped with frameTime, clears the play flags
    * and sets the cell's state slot [7] to 6.
    */
   final void initSprite(int var1) {
      int var2 = this.bounds[0] + (this.bounds[4] >> 1);
      int var3 = var2 >> this.fixedShift;
      int var4 = this.bounds[1] + (this.bounds[5] >> 1);
      int var5 = var4 >> this.fixedShift;
      this.pushEntry(12, var3, var5, (int)frameTime, 0, 0, 0);
      this.buttonHeld = true;
      this.hasTargets = false;
      this.effectActive = false;
      this.awaitingInput = false;
      this.active3[var1] = false;
      this.cells[var1][7] = 6;
   }

   /**
    * Clamps bounds[0] between the field margins. Touching a margin also counts. Returns true only
    * when it clamped.
    */
   private boolean scrollView(int scrollViewX) {
      byte scroll = 0;
      // Fixed point: 176 px becomes 176 << 10 = 180224.
      int maxWidth = screenWidth << this.fixedShift;
      // Example: width 40 px, fieldOffset 0, levelTiles 8 gives limit (176-40-8) << 10 = 131072.
      int limit = maxWidth - this.bounds[4] - this.fieldOffset - (this.levelTiles << this.fixedShift);
      if (this.bounds[0] >= limit) {
         scroll = 1;
      } else if (this.bounds[0] <= this.fieldOffset + (this.levelTiles << this.fixedShift)) {
         scroll = 2;
      }

      int offset;
      if (scroll != 0) {
         // Any clamp resets the combo and timers.
         this.comboCount = 0;
         if (scroll == 1) {
            offset = limit - (this.bounds[0] - scrollViewX);
            this.bounds[0] = limit;
         } else {
            offset = this.levelTiles << this.fixedShift;
            offset += this.fieldOffset;
            offset -= this.bounds[0] - scrollViewX;
            this.bounds[0] = this.fieldOffset + (this.levelTiles << this.fixedShift);
         }

         this.resetTimers();
         this.bounds[2] = this.bounds[0] + this.bounds[4];
         // The dragged cell follows by the clamp distance plus scrollViewX. Only x changes, so
         // only [1], [3] and [5] are updated.
         if (this.active5 && this.dragging) {
            this.cells[this.focusIndex][1] += offset;
            this.cells[this.focusIndex][3] = this.cells[this.focusIndex][1] + this.frameSizes[this.focusIndex][0];
            this.cells[this.focusIndex][5] = this.cells[this.focusIndex][3] + this.frameSizes[this.focusIndex][0];
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Recomputes centre ([3],[4]) and far edge ([5],[6]) as position + half size and position +
    * twice half size. The x pair is recomputed only when var2 is set.
    */
   private void updateBounds(int var1, boolean var2) {
      this.cells[var1][4] = this.cells[var1][2] + this.frameSizes[var1][0];
      this.cells[var1][6] = this.cells[var1][4] + this.frameSizes[var1][0];
      if (var2) {
         this.cells[var1][3] = this.cells[var1][1] + this.frameSizes[var1][0];
         this.cells[var1][5] = this.cells[var1][3] + this.frameSizes[var1][0];
      }

   }

   static {
      defaultLabel = GameConstants.TEXTS[0];
   }
}
