import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements GameConstants, Runnable, PlayerListener {
   public static boolean soundEnabled;
   private AudioManager audio;
   private static Image backgroundImage;
   public Random random;
   private static int screenId = -1;
   public static short screenWidth = 176;
   private boolean gameOver = false;
   private boolean active2 = true;
   private static int gridSpanX = 0;
   private static int fontHeight = 0;
   private int messageIndex;
   public static String imageName = GameConstants.imageFiles[0];
   private GameUtil effects;
   private DeviceInfo controller;
   private Animator animator;
   private String aboutText;
   private String highScoreText;
   private String[] labels;
   private char[] letters;
   private int letterCount;
   private int[][] letterPositions;
   private String currentWord;
   private int[] columnWidths;
   private int columnsPerRow;
   private int rowCount;
   private int[] boxBounds;
   private boolean textReady;
   private int audioPlayer;
   private int borderWidth;
   private int currentStep = 0;
   private String[] labels2 = {"", ""};
   private String[] menuItems;
   private String[] menuItemsAlt;
   private int menuIndex = 0;
   private int[] menuOffsets;
   private boolean bossPending = false;
   private int[] itemData;
   private boolean levelFinished = false;
   public static int cameraY;
   private int bonusCount3 = 0;
   private int tickCount = 0;
   private int[][] objectData;
   private int activeCount;
   private int[][] cells;
   private int cellShift;
   private int[][][] cellItems;
   public static int cameraY2;
   private int[][] deadList;
   private int[] effectSlots;
   private int[] colorTable;
   private int entryCount;
   private int[] spawnZ;
   private int fastDelay = 2000;
   private int delay = fastDelay;
   private int[][] blockGrid;
   private int[] freeList;
   public int[] levelScores;
   private int actionPoints;
   private int bonusCount2;
   private boolean hasNextStep;
   private int lifeCount;
   private int maxLives;
   private int bonus;
   private int bonusTimer;
   private int[][] exitPoints;
   private boolean coinCollected;
   private boolean continueAllowed;
   private int[][] bullets;
   private int[][] bonusTimers;
   private String[] highScoreNames;
   private int[] highScores;
   private int[] highScoreRanks;
   private boolean hasSaveGame = true;
   private boolean debugDraw = false;
   private static long pauseBase;
   private static boolean exitRequested = false;
   private short[] chunkData;
   private int startupStage;
   private static Image backgroundImage2;
   private static Graphics g;
   private boolean firstFrame;
   private int highestLevel = 0;
   private int levelTotal;
   private int levelIndex;
   private int[][] objectPos;

   /**
    * Shows the screen for the given id. Some ids redirect to another screen by calling this method
    * again.
    */
   public final void showScreen(int id) {
      // Every screen clears gameOver. Only screens 1, 11 and 19 set it again.
      this.gameOver = false;
      screenId = id;
      if(screenId == 1001) {
         this.labels2[0] = GameUtil.getString(35);
         this.labels2[1] = "";
         this.initLayout();
         this.menuItems = this.menuItemsAlt;
         return;
      }

      if(screenId == 20240) {
         this.showMenuMessage("", this.layoutMenu(new short[]{41, 38}), true, GameUtil.getString(35), "", 0, false, false, true, 0, 0);
         return;
      }

      if(screenId == 16) {
         String menu = this.layoutMenu(new short[]{8, 9});
         this.showMenuMessage(GameUtil.getString(41) + "?", menu, true, GameUtil.getString(35), GameUtil.getString(6), 0, false, false, true, 0, 0);
         return;
      }

      if(screenId == 2025) {
         this.audio.stopAll();
         this.bossPending = false;
         if(!this.hasSaveGame) {
            this.showScreen(2026);
            return;
         }

         this.showMenuMessage("", "\n" + GameUtil.getString(81) + "\n\n", true, GameUtil.getString(30), "", 0, false, false, false, 0, 0);
         return;
      }

      if(screenId == 2028) {
         this.showMenuMessage("", GameUtil.getString(225), true, GameUtil.getString(30), "", 0, false, false, false, 0, 0);
         this.resetState();
         return;
      }

      if(screenId == 1032) {
         if(!this.hasSaveGame) {
            String menu = this.layoutMenu(new short[]{20, 26});
            this.showMenuMessage("{" + GameUtil.getString(70) + "}", menu, true, GameUtil.getString(35), GameUtil.getString(6), 0, false, false, true, 0, 0);
            return;
         }

         // The 2025 screen is shown while hasSaveGame is still true, so it shows its message
         // rather than falling through to 2026. Clearing the flag afterwards sends the next visit
         // straight to the menu.
         this.showScreen(2025);
         this.hasSaveGame = false;
         return;
      }

      if(screenId == 2024) {
         this.audio.stopAll();
         String menu = this.layoutMenu(new short[]{8, 9});
         this.showMenuMessage(GameUtil.getString(36), menu, true, GameUtil.getString(35), GameUtil.getString(6), 0, false, false, true, 0, 0);
         return;
      }

      if(screenId == 1034) {
         String menu = this.layoutMenu(new short[]{23, 33, 6});
         this.showMenuMessage("{" + GameUtil.getString(32) + "}", menu, true, GameUtil.getString(35), GameUtil.getString(6), 0, false, false, true, 0, 0);
         return;
      }

      if(screenId == 14) {
         String menu = this.layoutMenu(new short[]{20, 23, 41, 38});
         this.showMenuMessage("{" + GameUtil.getString(37) + "}", menu, true, GameUtil.getString(35), GameUtil.getString(6), 0, true, false, true, 0, 0);
         return;
      }

      if(screenId == 1) {
         this.active2 = true;
         this.gameOver = true;
         return;
      }

      if(screenId == 1035) {
         // exitRequested is set and a repaint is queued before the message is built.
         exitRequested = true;
         this.repaint();
         this.showMenuMessage("{" + GameUtil.getString(1) + "}", GameUtil.getString(50), false, "", GameUtil.getString(6), 0, false, true, true, 0, 0);
         return;
      }

      if(screenId == 1036) {
         this.showMenuMessage("{" + GameUtil.getString(2) + "}", this.aboutText, false, "", GameUtil.getString(6), 0, false, false, true, 0, 0);
         return;
      }

      if(screenId == 2088 || screenId == 200 || screenId == 15) {
         String menu = this.layoutMenu(new short[]{24, 25});
         String rightLabel = "";
         // Screen 200 gets no right-hand label, so it offers no back option. The other two screens
         // do.
         if(screenId != 200) {
            rightLabel = GameUtil.getString(6);
         }

         this.showMenuMessage("{" + GameUtil.getString(23) + "}", menu, true, GameUtil.getString(35), rightLabel, 0, false, false, true, 0, 0);
         // currentStep marks the option that matches the current sound state: 0 when sound is on,
         // 1 when it is off.
         if(this.audio.soundOn) {
            this.currentStep = 0;
            this.animator.setOption(false);
            return;
         }

         this.currentStep = 1;
         this.animator.setOption(true);
         return;
      }

      if(screenId == 2089) {
         String menu = this.layoutMenu(new short[]{8, 9});
         this.showMenuMessage(GameUtil.getString(34), menu, true, GameUtil.getString(35), GameUtil.getString(6), 0, false, false, true, 0, 0);
         return;
      }

      if(screenId == 1033) {
         this.showMenuMessage("{" + GameUtil.getString(11) + "}", this.highScoreText, false, "", GameUtil.getString(6), 0, false, true, false, 0, 0);
         this.animator.onHighScores();
         // The run statistics are reset only once continueAllowed has been set, which happens on
         // screen 4.
         if(this.continueAllowed) {
            this.actionPoints = 0;
            this.lifeCount = 7;
            this.maxLives = this.lifeCount;
            this.bonus = 0;
            this.bonusTimer = 0;
            this.bonusCount2 = 0;
            this.controller.progress = 0;
         }
         return;
      }

      if(screenId == 5) {
         this.resetLevelData();
         this.showMenuMessage("", " ", true, GameUtil.getString(30), GameUtil.getString(13), this.layoutWords(), false, false, true, 0, 0);
         return;
      }

      if(screenId == 6) {
         this.showMenuMessage("{" + GameUtil.getString(17) + "}", this.buildStatusText(), true, GameUtil.getString(30), "", 0, true, false, true, 0, 0);
         return;
      }

      if(screenId == 7) {
         exitRequested = true;
         this.repaint();
         this.bonusCount2 = 0;
         this.lifeCount = this.maxLives;
         this.bonus = this.bonusTimer;
         this.actionPoints = 0;

         // The score restarts from the total of the finished levels, so replaying a level discards
         // any points gained in the failed attempt.
         for(int i = 0; i < this.levelIndex; ++i) {
            this.actionPoints += this.levelScores[i];
         }

         this.controller.setBoss(false);
         // Each level uses 3 entries of itemData, and a 1 in the third entry marks a level that
         // has a boss. On such a level, other than level 0, the first start plays the normal stage
         // and sets hasNextStep, and the next start plays the boss. The last level goes straight
         // to the boss.
         if(this.itemData[3 * this.levelIndex + 2] == 1 && this.levelIndex != 0) {
            if(this.hasNextStep) {
               this.controller.setBoss(true);
               this.hasNextStep = false;
            } else if(this.levelIndex == this.levelTotal - 1) {
               this.controller.setBoss(true);
               this.hasNextStep = false;
            } else {
               this.hasNextStep = true;
            }
         }

         this.controller.progress = 0;
         this.levelFinished = false;
         this.animator.onLevelStart();
         if(this.controller.isBoss()) {
            this.showMenuMessage("", GameUtil.getString(5) + " BOSS", true, GameUtil.getString(20), "", 0, true, false, true, 3, 0);
         } else {
            // The level number is shown counting from 1.
            this.showMenuMessage("", GameUtil.getString(5) + " " + (this.levelIndex + 1), true, GameUtil.getString(20), "", 0, true, false, true, 3, 0);
         }

         this.firstFrame = true;
         return;
      }

      if(screenId == 9) {
         this.showDialog(GameUtil.getString(21), GameUtil.getString(22), true, false, true, 3);
         return;
      }

      if(screenId == 10) {
         this.showMenuMessage("", GameUtil.getString(this.messageIndex), true, GameUtil.getString(20), "", 0, true, false, true, 0, 0);
         this.setActive(true);
         return;
      }

      if(screenId == 2) {
         String menu = this.layoutMenu(new short[]{8, 9});
         this.showMenuMessage(GameUtil.getString(14), menu, true, GameUtil.getString(35), GameUtil.getString(6), 0, true, false, true, 0, 0);
         return;
      }

      if(screenId == 1037) {
         // The main menu is shown whether or not the request succeeds. A failed platform request
         // is only logged.
         String url = ((MIDlet)DragonBricksMidlet.instance).getAppProperty("MoreGames-URL");
         if(url != null) {
            try {
               ((MIDlet)DragonBricksMidlet.instance).platformRequest(url);
            } catch (Exception e) {
               System.out.println(e.getMessage());
            }
         }

         this.showScreen(1001);
         return;
      }

      if(screenId == 1038) {
         String menu = this.layoutMenu(new short[]{8, 9});
         this.showMenuMessage(GameUtil.getString(34), menu, true, GameUtil.getString(35), GameUtil.getString(6), 0, false, false, true, 0, 0);
         return;
      }

      if(screenId == 3) {
         this.setActive(true);
         this.coinCollected = true;
         this.audio.play(7);
         String text = GameUtil.getString(15);
         // On the final level's boss, the win text gets an extra line.
         if(this.levelIndex == this.effects.levelCount - 1 && this.controller.isBoss()) {
            text = text + '\n' + GameUtil.getString(69);
         }

         this.showMenuMessage("", text, true, GameUtil.getString(30), "", 0, true, false, true, 3, 0);
         return;
      }

      if(screenId == 4) {
         this.hasNextStep = false;
         this.debugDraw = true;
         this.setActive(true);
         this.continueAllowed = true;
         this.audio.play(8);
         this.showMenuMessage("", GameUtil.getString(16), true, GameUtil.getString(30), "", 0, true, false, true, 3, 0);
         // Clamps both the current level and the highest level to the second-to-last level.
         if(this.levelIndex >= this.effects.levelCount - 2) {
            this.levelIndex = this.effects.levelCount - 2;
         }

         if(this.highestLevel >= this.effects.levelCount - 2) {
            this.highestLevel = this.effects.levelCount - 2;
         }
         return;
      }

      if(screenId == 11) {
         // The packed images are loaded only at startup stage 0.
         if(this.startupStage == 0) {
            GameUtil.loadPackedImage("gfx.obj", "logo.png");
            GameUtil.loadPackedImage("gfx.obj", "ingame.png");
            GameUtil.loadPackedImage("gfx.obj", imageName);
            GameUtil.finishLoading();
            GameUtil.prepareGraphics();
         }

         try {
            backgroundImage = Image.createImage((String)null);
         } catch (IOException e) {
            e.printStackTrace();
         }

         // Resets the base time for pause timing once loading finishes.
         pauseBase = 0L;
         this.animator.onLoaded();
         this.gameOver = true;
         return;
      }

      if(screenId == 19) {
         try {
            backgroundImage = Image.createImage("/cover.png");
         } catch (IOException e) {
            e.printStackTrace();
         }

         this.gameOver = true;
      }
   }

   /**
    * The index wraps at both ends, so moving past either end of the menu lands on the other end.
    */
   public final void wrapMenuIndex() {
      if(this.menuIndex < 0) {
         this.menuIndex = this.menuItems.length - 1;
      } else if(this.menuIndex > this.menuItems.length - 1) {
         this.menuIndex = 0;
      }

      // Centres the selected item: half the screen width minus half the text width. On a 176-pixel
      // screen, a 40-pixel item gets 88 - 20 = 68.
      this.menuOffsets[0] = (screenWidth >> 1) - (GameUtil.stringWidth(this.menuItems[this.menuIndex], (byte)0) >> 1);
   }

   public final void dispatchCommand() {
      // command ids above 1000 pack the menu index into the low 5 bits and the screen into the rest
      screenId -= 1000;
      // The screen id minus 1000 packs two values: the menu index in the low 5 bits and the screen
      // number above them. For example, 1163 gives 163, which splits into menu index 3 and screen
      // 5, so screen 1005 is shown. This means a menu can have at most 32 entries.
      this.menuIndex = screenId - (screenId >> 5 << 5);
      screenId = screenId >> 5;
      screenId += 1000;
      this.showScreen(screenId);
   }

   private void loadAppInfo() {
      this.aboutText = new StringBuffer().append(((MIDlet)DragonBricksMidlet.instance).getAppProperty("MIDlet-Name")).append('\n').append(((MIDlet)DragonBricksMidlet.instance).getAppProperty("MIDlet-Version")).append('\n').append(GameUtil.getString(12)).append(' ').append("Clover Studio").append('\n').toString();
      this.labels = new String[17];

      for(int i = 0; i < 17; ++i) {
         this.labels[i] = GameUtil.getString(i + 52);
      }

      String url = ((MIDlet)DragonBricksMidlet.instance).getAppProperty("MoreGames-URL");
      // The extra entry from string 3 appears only when both the MoreGames-URL property and that
      // string are non-empty. This gives 7 items instead of 6 and moves the last item up one
      // position.
      if(url != null && url.length() > 0 && GameUtil.getString(3).length() > 0) {
         this.menuItemsAlt = new String[]{GameUtil.getString(0), GameUtil.getString(11), GameUtil.getString(32), GameUtil.getString(1), GameUtil.getString(2), GameUtil.getString(3), GameUtil.getString(4)};
      } else {
         this.menuItemsAlt = new String[]{GameUtil.getString(0), GameUtil.getString(11), GameUtil.getString(32), GameUtil.getString(1), GameUtil.getString(2), GameUtil.getString(4)};
      }

      this.menuItems = this.menuItemsAlt;
   }

   /**
    * Drops the level arrays, the images and the drawing context so that their memory can be
    * reclaimed before the next level is built.
    */
   private void resetLevelData() {
      this.objectPos = (int[][])null;
      this.objectData = (int[][])null;
      this.chunkData = (short[])null;
      backgroundImage = null;
      this.freeList = (int[])null;
      this.cellItems = (int[][][])null;
      this.deadList = (int[][])null;
      this.effectSlots = (int[])null;
      this.exitPoints = (int[][])null;
      this.bullets = (int[][])null;
      this.blockGrid = (int[][])null;
      this.bonusTimers = (int[][])null;
      this.cells = (int[][])null;
      backgroundImage2 = null;
      g = null;
      GameUtil.releaseImages();
   }

   private void initHighScores() {
      this.highScoreNames = new String[20];

      for(int i = 0; i < 20; ++i) {
         this.highScoreNames[i] = GameUtil.getString(42);
      }

      this.highScores = new int[20];
      this.highScoreRanks = new int[this.highScoreNames.length + 1];
      // The rank column is sized to the widest prefix, "20. ", so every name starts at the same x.
      this.highScoreRanks[0] = this.borderWidth + GameUtil.stringWidth("20. ", (byte)0);
      this.highScoreText = "";

      for(int i = 0; i < this.highScoreNames.length; ++i) {
         this.highScoreText = new StringBuffer().append(this.highScoreText).append(i + 1).append(".\n").toString();
      }
   }

   /**
    * Keeps the table sorted from highest to lowest. The new entry goes in front of the first
    * strictly lower score, so it ranks below any existing equal score. Shifting down drops the
    * last entry. A score that beats no entry leaves the table unchanged, so, given the zeroed
    * start, a score of 0 or less is never stored.
    */
   public final void addHighScore(String name, int score) {
      int length = this.highScoreNames.length;

      for(int i = 0; i < length; ++i) {
         if(score > this.highScores[i]) {
            if(i != length) {
               for(int j = length - 1; j > i; --j) {
                  this.highScoreNames[j] = this.highScoreNames[j - 1];
                  this.highScores[j] = this.highScores[j - 1];
               }
            }

            this.highScoreNames[i] = name;
            this.highScores[i] = score;
            return;
         }
      }
   }

   /**
    * Lays out the letter picker as a grid of 8 equal cells per row, and returns the dialog height
    * in text lines.
    */
   private int layoutWords() {
      int gap = 0;
      this.textReady = true;
      this.menuIndex = 0;
      this.currentStep = 0;
      this.currentWord = "";
      this.columnWidths = new int[6];
      this.boxBounds = new int[5];
      this.letters = GameUtil.getString(49).toCharArray();
      this.letterCount = this.letters.length;
      int maxCharWidth = 0;

      for(int i = 0; i < this.letterCount; ++i) {
         int width = GameUtil.stringWidth("" + this.letters[i], (byte)0);
         if(width > maxCharWidth) {
            maxCharWidth = width;
         }
      }

      // The grid box takes 7/8 of the screen width, which is 154 pixels on a 176-pixel screen.
      int available = 7 * (screenWidth >> 3);
      int border = GameUtil.getFrameWidth(GameUtil.fontSprite, 149, 0) << 1;
      int tile = GameUtil.getFrameWidth(GameUtil.fontSprite, 152, 0);
      // The box width is snapped down to a whole number of tiles between its two border frames, so
      // the frame art tiles without a partial piece.
      int tiles = (available - border) / tile;
      int boxWidth = tiles * tile + border;
      int innerWidth = boxWidth - (this.borderWidth << 1);
      int left = (screenWidth - innerWidth) >> 1;
      this.columnsPerRow = 8;

      do {
         // Widens the gap between cells, starting from 1, until no more than 8 cells fit across.
         // For example, with innerWidth 140 and a widest letter of 10, the loop stops at gap 6,
         // because (140 - 6) / 16 = 8.
         ++gap;
      } while((innerWidth - gap) / (maxCharWidth + gap) > 8);

      // Centres a row of 8 cells with 7 gaps between them. With the numbers above, (140 - 128 + 6)
      // >> 1 = 9.
      int margin = (innerWidth - 8 * (gap + maxCharWidth) + gap) >> 1;
      int startX = left + margin;
      this.audioPlayer = this.letterCount / 8;
      int stepX = gap + maxCharWidth;
      int stepY = margin + gridSpanX;
      int col = 0;
      int row = 0;
      this.letterPositions = new int[this.letterCount][2];

      for(int i = 0; i < this.letterCount; ++i) {
         // Every cell is as wide as the widest letter, and each narrower letter is centred inside
         // its cell.
         this.letterPositions[i][0] = startX + col * stepX + ((maxCharWidth - GameUtil.stringWidth("" + this.letters[i], (byte)0)) >> 1);
         this.letterPositions[i][1] = margin + row * stepY;
         // A new row starts after indices 7, 15, 23 and so on.
         if(i >= 8 * (row + 1) - 1) {
            ++row;
            col = 0;
         } else {
            ++col;
         }
      }

      // A partial last row also counts. With 26 letters, the loop ends at row 3 and this makes it
      // 4.
      if(this.letterCount - 8 * (this.letterCount / 8) != 0) {
         ++row;
      }

      this.rowCount = row;
      this.animator.setInputMode(true, false);
      // fontHeight must be above zero by now, or this division throws ArithmeticException.
      return row * stepY / fontHeight + 2;
   }
}
