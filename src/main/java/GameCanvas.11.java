import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements GameConstants, Runnable, PlayerListener {
  public static boolean soundEnabled;

  /** Map image of the current level */
  private static Image backgroundImage;

  private static long animTime = 0L;

  /** Screen width */
  public static short screenWidth = 176;

  /** Screen height */
  public static short screenHeight = 208;

  public static short scrollX = 0;
  private boolean gameOver = false;

  private static SpriteSheet spriteSheet = null;

  private static SpriteSheet blockSheet = null;

  private static SpriteSheet bonusImages = null;

  private static SpriteSheet blockImages = null;

  private static SpriteSheet coverMenuImage = null;

  /** Filename of the level's extra graphics */
  public static String imageName = IMAGE_FILES[0];

  /** Layout-valid flag (set by {@link #initLayout()}) */
  private boolean layoutReady;

  private GameLoop animator;

  private int stepCount;

  private int totalSteps;

  private int currentStep = 0;

  /** Labels of the two bottom slots (0 - left, 1 - right) */
  private String[] labels2 = { "", "" };

  private int[] slotStates = { 0, 0, 0, 0, 0, 0 };

  private int selectedIndex;

  private short tileStep;

  private int pageIndex;

  private short scrollSpeed;

  /** Countdown timers of the two slots */
  private int[] countdowns = { 0, 0 };

  private boolean timerFired = false;

  private int phase;

  private int frameIndex;

  private int frameLength;

  private int frameStart;

  private boolean paused2;

  private int hoverIndex;

  private int animTick;

  private int[] frameBuffer;

  /** Item data of the level, three values per item */
  private int[] itemData;

  private int[] slotIndices;

  /** Number of players */
  public static int playerCount = 1;

  /** Time elapsed since the last timer update */
  private long elapsedTime;

  private int cellShift;

  private int chunkBits = 5;

  private int bonusScore = 0;

  private int chunkRows = 0;

  private boolean hasNextStep;

  /** Cell positions behind the left and right labels */
  private static int[][] layoutTable;

  /** Label layout: bottom y, cell counts and text offsets */
  private static int[] layoutOffsets;

  private static Image backgroundImage2;

  private static Graphics graphics;

  private boolean assetsLoaded;
  private boolean dirty3;
  private int levelIndex;

  /**
	 * Lays out the cells behind the left and right bottom labels.
	 */
  public final void initLayout() {
    this.layoutReady = true;
    this.dirty3 = true;
    this.selectedIndex = 1;
    this.pageIndex = 0;
    this.scrollSpeed = (short)(3 + Resources.frameSize(Resources.uiSprite, 159, 1));
    this.tileStep = this.scrollSpeed;
    layoutTable = new int[2][30];
    layoutOffsets = new int[5];
    int bottom = screenHeight - Resources.frameSize(Resources.uiSprite, 159, 1) - 3;
    int cellWidth = Resources.frameSize(Resources.uiSprite, 159, 0);
    layoutOffsets[0] = bottom;
    int count = 0;
    int rightCapWidth = Resources.frameSize(Resources.uiSprite, 158, 0);
    int leftCapWidth = Resources.frameSize(Resources.uiSprite, 157, 0);
    // An empty label gets no cells, and its entries in layoutOffsets stay 0.
    if (!this.labels2[0].equals("")) {
      int textWidth = Resources.textWidth(this.labels2[0], (byte)0);
      layoutTable[0][0] = 3;

      // Adds cells until they cover the text plus one spare cell. With cellWidth 8 and textWidth
      // 30 the loop stops at count 5, because 5*8 = 40 is not below 30 + 8.
      do {
        ++count;
        layoutTable[0][count] = leftCapWidth + (count - 1) * cellWidth + 3;
      } while(textWidth + cellWidth > count * cellWidth);

      // The index ++count is evaluated before the right side, so this end entry and the count
      // stored below both use the incremented value. count + 1 must stay under the 30 entries of a
      // row.
      layoutTable[0][++count] = leftCapWidth + (count - 1) * cellWidth + 3;
      // The shift halves the whole difference, so the label text sits centred over the cells after
      // the cap. Example: cellWidth 8, textWidth 30 gives count 6 and an offset of (5*8 - 30) / 2
      // = 5 past leftCapWidth.
      layoutOffsets[3] = leftCapWidth + ((count - 1) * cellWidth - textWidth >> 1);
      layoutOffsets[1] = count;
    }

    if (!this.labels2[1].equals("")) {
      count = 0;
      int textWidth = Resources.textWidth(this.labels2[1], (byte)0);

      // Right-hand cells are laid out leftwards from the right cap, so entry 1 is the cell nearest
      // the screen edge.
      do {
        ++count;
        layoutTable[1][count] = screenWidth - rightCapWidth - count * cellWidth - 3;
      } while(textWidth + cellWidth > count * cellWidth);

      // Entry 0 holds the x of the left cap, placed just left of the last cell.
      layoutTable[1][0] = screenWidth - rightCapWidth - count * cellWidth - Resources.frameSize(Resources.uiSprite, 157, 0) - 3;
      layoutTable[1][++count] = screenWidth - rightCapWidth - 3;
      layoutOffsets[4] = layoutTable[1][0] + leftCapWidth + ((count - 1) * cellWidth - textWidth >> 1);
      layoutOffsets[2] = count;
    }

  }

  /**
	 * Decrements active countdown timers by the elapsed time and flags the ones that ran out.
	 */
  public final void updateTimers() {
    for(int slot = 0; slot < 2; ++slot) {
      if (this.countdowns[slot] > 0) {
        long remaining = (long)this.countdowns[slot];
        // Only a countdown that stays positive is reduced, so the narrowing cast cannot wrap.
        if (remaining - this.elapsedTime > 0L) {
          int[] timers = this.countdowns;
          long current = (long)timers[slot];
          timers[slot] = (int)(current - this.elapsedTime);
        } else {
          // Setting -1 makes the timer inactive, so it fires only once.
          this.countdowns[slot] = -1;
          // Each slot owns three entries in slotStates; slot 0 flags index 0 and slot 1 flags
          // index 3.
          this.slotStates[slot * 3] = 1;
          if (this.currentStep == 0) {
            this.slotStates[0] = 0;
          } else {
            int step = this.currentStep;
            int total = this.totalSteps;
            if (step == total - this.stepCount) {
              this.slotStates[3] = 0;
            }
          }

          this.gameOver = true;
          this.timerFired = true;
        }
      }
    }

  }

  /**
	 * Resets the step counters for the current level.
	 */
  public final void resetAnimation() {
    this.phase = 1;
    if (this.hasNextStep) {
      this.frameIndex = (short)(LEVELS[this.levelIndex][1] + 1);
      // LEVELS rows are read in pairs, so the value for a step sits at index step * 2.
      short stepValue = LEVELS[this.levelIndex][this.frameIndex << 1];
      this.frameLength = (short)(stepValue + this.frameIndex);
    } else {
      this.frameIndex = 0;
      this.frameLength = LEVELS[this.levelIndex][1];
    }

    this.frameStart = this.frameIndex;
    this.hoverIndex = -1;
    this.animTick = 0;
    this.frameBuffer = null;
    this.frameBuffer = new int[2];
  }

  /**
	 * Releases menu graphics, loads the level map and item data, and shows the level intro message.
	 */
  public final void loadAssets() {
    this.gameOver = false;
    this.paused2 = false;
    this.assetsLoaded = true;
    Resources.releaseImage("gfx.obj", "cover_menu.png");
    Resources.releaseImage("gfx.obj", "ingame.png");
    Resources.releaseImage("gfx.obj", "interface.png");
    Resources.releaseImage("gfx.obj", "block.png");
    Resources.releaseImage("gfx.obj", "bonus.png");
    Resources.releaseImage("gfx.obj", imageName);
    Resources.releaseImages();
    Resources.clearCache();

    try {
      // Every static image reference is dropped before System.gc() so the menu graphics can be
      // freed before the map is loaded.
      backgroundImage = null;
      backgroundImage2 = null;
      graphics = null;
      spriteSheet = null;
      blockImages = null;
      coverMenuImage = null;
      blockSheet = null;
      bonusImages = null;
      DeviceInfo.cachedImage = null;
      System.gc();
      Resources.loadImages();
      backgroundImage = Image.createImage("/map.png");
    } catch (IOException e) {
      e.printStackTrace();
    }

    // A missing point.png is ignored and loading goes on.
    try {
      Resources.putImage("gfx.obj", "point.png", Image.createImage("/point.png"));
    } catch (IOException e) {
    }

    Resources.loadData("/map.geo");
    Hashtable section = Resources.getSection("1");
    // Item numbers must run from 1 to the section size, because item n fills entries 3n-3 to 3n-1.
    // Key "12", for example, fills 33 to 35.
    this.itemData = new int[3 * section.size()];
    int[] items = this.itemData;
    Enumeration keys = section.keys();

    while(keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      byte[] digits = key.getBytes();
      int itemNumber;
      // keys are one- or two-digit decimal item numbers starting at 1
      if (digits.length == 1) {
        itemNumber = digits[0] - 48;
      } else {
        itemNumber = digits[1] - 48 + 10 * (digits[0] - 48);
      }

      items[itemNumber * 3 - 3] = Resources.getValues("1", key)[1];
      items[itemNumber * 3 - 2] = Resources.getValues("1", key)[2];
      // The third value is 1 only for entries that have four values.
      if (Resources.getValues("1", key).length == 4) {
        items[itemNumber * 3 - 1] = 1;
      } else {
        items[itemNumber * 3 - 1] = 0;
      }
    }

    // Each player has two slot indices; -1 marks an empty slot.
    this.slotIndices = new int[playerCount << 1];

    for(int i = 0; i < playerCount << 1; i += 2) {
      this.slotIndices[i] = -1;
      this.slotIndices[i + 1] = -1;
    }

    StringBuffer title = new StringBuffer().append(Resources.getText(5)).append(" ");
    this.showMenuMessage("", title.append(this.levelIndex + 1).toString(), true, Resources.getText(35), Resources.getText(6), 0, false, false, true, 3, 1);
    this.animator.start();
    Resources.loadAnimation("/point.anm2");
    Resources.startAnimation("/point.anm2", animTime);
  }
}
