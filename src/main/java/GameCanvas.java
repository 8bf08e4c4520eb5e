import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen MIDP canvas that owns the game state and exposes it through plain accessors. Every
 * static field here belongs to the class rather than to one canvas. It outlives any single
 * instance, so a new GameCanvas sees whatever a previous one left in it.
 */
public final class GameCanvas extends Canvas implements GameConstants, Runnable, PlayerListener {
    /**
     * Six entries, so any lookup index must stay within 0 to 5. "/bg3.png" and "/bg4.png" each
     * appear twice, so two different indices can resolve to the same image.
     */
    private static final String[] backgroundPaths = {"/bg4.png", "/bg1.png", "/bg3.png", "/bg5.png", "/bg3.png", "/bg4.png"};
    public static boolean soundEnabled;
    /**
     * Starts null; code that reads it must run only after it has been assigned.
     */
    public static GameCanvas instance = null;
    private AudioManager audio;
    private static long startTime = 0L;
    /** Background image of the current screen: the cover, the level map or the level's background */
    private static Image backgroundImage;
    public Random random;
    /**
     * Declared volatile so a thread other than the one that wrote the reference sees its latest
     * value without locking.
     */
    private volatile Thread gameThread = null;
    private boolean running;
    private static long animTime = 0L;
    private static long playTime = 0L;
    private static long lastFrameTime = 0L;
    private static long startMillis;
    /**
     * -1 is the starting value, before any screen has been shown.
     */
    private static int screenId = -1;
    /**
     * Also starts at -1, matching screenId, until setPreviousState stores a real value.
     */
    private static int previousState = -1;
    private static long eventTime = 0L;
    private boolean active = true;
    /**
     * Stored as short, so any width assigned later must fit in 32767. 176 by 208 is only the
     * starting size.
     */
    /** Screen width */
    public static short screenWidth = 176;
    /** Screen height */
    public static short screenHeight = 208;
    /**
     * The last key pressed, stored only while this is 0 (the reader clears it): one bit (1 up,
     * 2 down, 4 left, 8 right, 16 select -5, 32 fire or 5, 64 left soft key or *, -128 right soft
     * key or #) or 96..102 for the digits 0, 1, 7, 3 and 9. Bit 7 reads as -128 because Java bytes
     * are signed.
     */
    private byte pressedKey = 0;
    public static short offsetX = 0;
    public static short offsetY = 0;
    private boolean screenReady = false;
    private boolean active2 = true;
    private static int textSpacing = 0;
    private static int halfTextSpacing = 0;
    private static int fontHeight = 0;
    private int messageIndex;
    private boolean markerOnPreviousLevel;
    private static SpriteSheet spriteSheet = null;
    private static SpriteSheet blockSheet = null;
    private static SpriteSheet bonusImages = null;
    private static SpriteSheet interfaceSheet = null;
    private static SpriteSheet coverMenuImage = null;
    /**
     * Read from GameConstants during class initialization. IMAGE_FILES must have at least one
     * element, or loading this class fails.
     */
    /** File name of the splash image ("splash.png"), kept in the "gfx.obj" package */
    public static String imageName = GameConstants.IMAGE_FILES[0];
    /**
     * Same requirement: an empty array would make class initialization throw.
     */
    public static String defaultImageName = GameConstants.IMAGE_FILES[0];
    /** Layout-valid flag (set by {@link #initLayout()}) */
    private boolean layoutReady;
    private GameUtil effects;
    private DeviceInfo controller;
    private long bonusStartTime = 0L;
    private long powerStartTime = 0L;
    private boolean frameDone;
    private GameLoop gameLoop;
    private ScreenRenderer renderer;
    private InputPoller dialogBox;
    private long lastFpsTime = 0L;
    private short fps;
    private short frameCount;
    private boolean effectsEnabled = true;
    private boolean paused = false;
    private String aboutText;
    private String highScoreText;
    private String[] bonusLabels;
    private char[] letters;
    private int letterCount;
    public int[][] letterPositions;
    private String currentWord;
    private int[] aimPosition;
    private int columnsPerRow;
    private int rowCount;
    private int[] boxBounds;
    private char lastChar;
    private boolean aimingRight;
    private long keyRepeatTime = 0L;
    private long keyDownTime = 0L;
    private int[] keyStates;
    private boolean aimAngleRising;
    private boolean textReady;
    private boolean refreshPending;
    public boolean[] triggerToggles;
    public int[][] animState;
    private int[] angleOffsets;
    private int[][][] offsetVectors;
    private int[] triggerAngles;
    private int fullLetterRows;
    private int[] scaleStarts;
    private int[] menuPositions;
    private int borderWidth;
    private int stepCount;
    private String[] menuItemList;
    private int totalSteps;
    private int menuTop;
    /**
     * Six slots, all zero at start. getSettings hands out this same array, so writes made through
     * it change the canvas state directly.
     */
    private int[] settings = {0, 0, 0, 0, 0, 0};
    private boolean vibrationOn = true;
    private int selectedOption = 0;
    private int optionPage = 0;
    private boolean optionChanged = false;
    /**
     * Both labels start as empty strings rather than null, so code drawing them never meets a null
     * element.
     */
    /** Soft-key labels (0 - left, 1 - right) */
    private String[] softKeyLabels = {"", ""};
    /**
     * Starts at 1, unlike the other counters here, which start at 0.
     */
    private int currentPage = 1;
    private int pageCount;
    /**
     * Three slots. getTopScores returns this array itself, not a copy.
     */
    private int[] topScores = {0, 0, 0};
    private int[] slotStates = { 0, 0, 0, 0, 0, 0 };
    private short dialogType;
    private boolean dialogEnabled = true;
    private String[] menuItems;
    private String[] mainMenuItems;
    private int menuIndex = 0;
    private int[] menuOffsets;
    private int selectedIndex;
    private short tileStep;
    private int pageIndex;
    private short softKeyBarHeight;
    /** Countdown timers of the two slots */
    private int[] countdowns = {0, 0};
    private boolean timerFired = false;
    private int phase;
    private int stepIndex;
    private int stepEnd;
    private int firstStep;
    private boolean paused2;
    private int hoverIndex;
    private int animTick;
    private int stageNumber;
    private int[] frameBuffer;
    private boolean bossPending = false;
    /** Map points from /map.geo, three values per level: x, y and 1 for a level with a boss part */
    private int[] mapPoints;
    private int[] slotIndices;
    /** Number of players */
    public static int playerCount = 1;
    /**
     * Three labels, so any index into this array must be 0, 1 or 2.
     */
    private String[] difficultyLabels = {"2", "3", "4"};
    private boolean levelFinished = false;
    private long deltaX;
    private long deltaY;
    public static int fieldLeft;
    public static int fieldTop;
    public static int fieldRight;
    private static int fieldBottom;
    public static int fieldWidth;
    public static int fieldHeight;
    private int[] ballAngles;
    // quarter-wave sine lookup, scaled to 1024
    private final short[] sineTable = {0, 17, 36, 53, 72, 89, 107, 125, 142, 160, 178, 195, 213, 230, 248, 265, 283, 299, 316, 334, 350, 367, 384, 400, 417, 433, 448, 465, 480, 497, 512, 527, 543, 558, 572, 588, 602, 616, 630, 644, 658, 672, 685, 698, 712, 724, 736, 748, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 877, 887, 896, 904, 912, 920, 928, 936, 943, 949, 956, 962, 969, 974, 979, 984, 989, 993, 997, 1001, 1004, 1008, 1012, 1014, 1017, 1019, 1020, 1022, 1023, 1023, 1024, 1024};
    /**
     * The sineTable above (read by nothing) has 91 entries, one per degree from 0 to 90. For
     * example, entry 30 is 512, exactly half of 1024, matching sin 30° = 0.5. To turn a product
     * back to normal scale, shift right by 10: (200 * 512) >> 10 = 100. Angles beyond 90 degrees
     * must be mapped into 0..90 first, or the lookup goes out of range. sinTable itself is
     * baseSinTable reversed (filled in initGame): entry 0 is 1024 and entry 90 is 0.
     */
    private short[] sinTable;
    // fixed-point shift for field coordinates
    /**
     * 10 fraction bits, so 1024 stands for one pixel.
     */
    // Fixed-point shift used for all positions.
    /**
     * Fixed-point values use 1 << 10, so 1.0 is 1024.
     */
    /**
     * Number of fractional bits in fixed-point positions. paddleBounds, balls and play-field values are
     * shifted right by this to get pixels, which at 10 is 1024 units per pixel.
     */
    /**
     * Positions in bricks, the play-field bounds and the field size are fixed-point with 10 fraction bits,
     * so 5120 >> 10 is 5 pixels.
     */
    private int fixedShift = 10;
    private int[][] ballFrameHeights;
    private int[][] ballSizes;
    private int ballMode;
    private int paddleWidth;
    private int paddleTopInset = 0;
    private int sideBorderWidth = 0;
    // [0] = x position, [4] = width (fixed point)
    /**
     * Left, top, right, bottom, width and height of the paddle, all in fixed point.
     */
    private int[] paddleBounds = {0, 0, 0, 0, 0, 0};
    private boolean paddleDirty;
    private int[] ballSpeeds;
    private int baseSpeed;
    private int speedStep;
    private int speedShift;
    private int paddleTopSpeed;
    private int basePaddleTopSpeed;
    private int paddleSpeed = 0;
    private int accelStep;
    private int[] ballDx;
    private int[] ballDy;
    private boolean[] ballMovingRight;
    private boolean[] ballMovingDown;
    private long keyPressTime;
    private long releaseTime;
    /** Time elapsed since the last timer update */
    private long deltaTime;
    private long lastUpdateTime;
    // Paddle move direction from the keys: -1 = left, 1 = right, 0 = none since the last reset.
    private int moveDir = 0;
    private int[][] bricks;
    private int ballSlotCount;
    private int ballCount;
    private int[][] balls;
    private boolean[] ballActive;
    private boolean[] ballVisible;
    private boolean[] ballReleased;
    private int aimAngle;
    private int cellShift;
    private int cellSizeBits = 5;
    private int gridColumns = 0;
    private int gridRows = 0;
    private int[] groupBricks;
    private int[][][] cellBricks;
    private int[][][] cellBuffer;
    private int[][] cellCounts;
    private int cellCapacity;
    private int scratchCapacity;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    private int[][] fallingBonuses;
    private int[] bonusTypeFrames;
    private int[] fallingBonusAges;
    private int fallingBonusCount;
    public int[][] brickTemplates;
    private int[] brickGroups;
    /**
     * Each timer below copies its reload value, so it starts full. Java runs field initializers in
     * textual order. The value must stay declared above its timer; a forward reference by simple
     * name does not compile.
     */
    private int levelWonDelay = 2000;
    /**
     * Starts at 2000, copied from levelWonDelay above.
     */
    private int levelWonTimer = levelWonDelay;
    private int lastBrickDelay = 10000;
    /**
     * Starts at 10000, copied from lastBrickDelay above.
     */
    /**
     * lastBrickDelay must stay declared above this line. Field initializers run in text order, and a
     * forward reference would not compile.
     */
    private int lastBrickTimer = lastBrickDelay;
    private int blinkInterval = 333;
    /**
     * Starts at 333, copied from blinkInterval above.
     */
    private int blinkTimer = blinkInterval;
    private boolean blinkOn;
    private int lastBrickIndex;
    private int[][] decorTiles;
    private int decorCount;
    private int[] visitedBricks;
    private int visitedCount;
    private int paddleSize;
    private int shieldHits;
    // swaps left and right keys
    private boolean keysSwapped;
    private boolean catchMode;
    private boolean catchEnabled;
    private boolean ballHeld;
    private int heldBall;
    private boolean shieldActive;
    public int[] levelScores;
    private int score;
    private int levelCoins;
    private boolean bossPartNext;
    private int[][] hudLayout;
    private boolean[] dirtyFlags;
    private int lifeCount;
    private int startLives;
    private int coins;
    private int startCoins;
    private boolean servePending;
    private boolean roundStarted;
    private boolean paddleLocked;
    private boolean paddleActive;
    private int[][] ballModeFrames;
    private int blastPhase;
    private boolean blastReady;
    private boolean levelWon;
    private boolean gameLost;
    private boolean ballLost;
    private int[][] bullets;
    private int bulletMax;
    private int bulletSpeed;
    private boolean laserEnabled;
    private int shootCooldown = 0;
    private int[][] toggleBricks;
    private int toggleBrickCount;
    private int brickHeight;
    private int[][] driftSlots;
    private int lastDriftSlot;
    private int fastBallSpeed;
    private int[][] objectTable;
    private int[][] hitResults;
    private int driftSpeed;
    private String[] highScoreNames;
    private int[] highScores;
    private int[] highScoreColumns;
    private int lives2;
    private int paddleMargin;
    public int[] levelTimeLimits;
    private boolean newGame = true;
    private boolean sfxOn = true;
    private boolean gameOverShown = false;
    public boolean[] hintsPending;
    private static String timeText;
    private static long elapsedMillis;
    private static long timeLimit;
    private static boolean skipRender;
    private static long resumeTime;
    private static long pauseBase;
    private static long pausedTotal;
    private static long pauseStart;
    private static boolean loadingShown = false;
    private static boolean ballsMoving;
    /** Cell positions behind the left and right labels */
    private static int[][] softKeyCells;
    /** Label layout: bottom y, cell counts and text offsets */
    private static int[] softKeyLayout;
    private boolean paddleMovable;
    private boolean explosionActive = false;
    private short[] pendingExplosions;
    private int pendingExplosionCount = 0;
    private int paddleBounce = 0;
    private int bounceTimer = 100;
    private boolean angleChanged = false;
    private int shieldBreakTime;
    private int shieldHeight;
    private int blinkPhaseTimer = 250;
    private int fadeMax = 100;
    private int shieldHitHeight;
    private int blinkPhase;
    private int centerOffsetX;
    private int scrollDelay = 250;
    private int centerOffsetY;
    private boolean blinkDirection;
    private boolean lifeLostShown;
    private boolean multiBallMode;
    private int lifeLostTime;
    private int startupStage;
    private int[] lifeLostPosition;
    private int[] shieldCracks;
    private static int[][] effectList;
    private static int effectCount;
    private int slowTimer;
    private int fastTimer;
    private int powerTimer;
    private int rockTimer;
    private int paddleSlowTimer;
    private int freezeTimer;
    private boolean rockPending;
    private int rockX;
    private boolean trackingEnabled;
    private boolean autoFire;
    private int[] trackerBounds;
    private int trackerMaxSpeed;
    private int trackerVelocity = 0;
    private int trackerAcceleration;
    private int comboTimer;
    private static int[][] brickOverlays;
    private static int brickOverlayCount;
    private static int[][] timedBricks;
    private static int timedBrickCount;
    private boolean inverted;
    private int fieldOffset;
    private int[][] spanBuffer;
    private static Image mapImage;
    private static Graphics bufferGraphics;
    private boolean mapDirty;
    private boolean levelMapDirty;
    private static Image levelMapImage;
    private static Graphics textGraphics;
    private boolean textImagesDirty;
    private static Image[] textImages;
    private int highestLevel = 0;
    private int levelTotal;
    private int levelIndex;
    private int transitionSpeed;
    private int transitionStep;
    public int bricksLeft;
    private int movingObjectCount;
    private int[][] objectPos;
    public int[][] groups;
    public int[][] frames;
    public int[][] triggers;


    /**
     * Field initializers have already run when this body starts, so levelTotal is 0 here and
     * levelIndex is also set to 0.
     */
    public GameCanvas() {
        levelIndex = levelTotal;
        transitionSpeed = 1;
        // In MIDP, switching to full-screen mode can change the reported canvas size. getWidth and
        // getHeight may no longer match the 176 by 208 starting values once this returns.
        setFullScreenMode(true);
        // effects (GameUtil) and controller (DeviceInfo) are created here, so getUtil and getDevice
        // return non-null values from construction onward.
        effects = new GameUtil();
        controller = new DeviceInfo();
    }

    /**
     * Static, so one map image (the play field that renderMap builds) is shared by every canvas instance.
     */
    public static void setMapImage(Image mapImage) {
        GameCanvas.mapImage = mapImage;
    }

    public static Image getMapImage() {
        return mapImage;
    }

    public final void setHoverIndex(int hoverIndex) {
        this.hoverIndex = hoverIndex;
    }

    public final int getHoverIndex() {
        return hoverIndex;
    }

    public final void setAnimTick(int animTick) {
        this.animTick = animTick;
    }

    public final int getAnimTick() {
        return animTick;
    }

    public final void setVibrationOn(boolean vibrationOn) {
        this.vibrationOn = vibrationOn;
    }

    public final boolean isVibrationOn() {
        return vibrationOn;
    }

    public final void setTimerFired(boolean timerFired) {
        this.timerFired = timerFired;
    }

    public final boolean isTimerFired() {
        return timerFired;
    }

    /**
     * Returns the live array; callers that change an element change the stored settings.
     */
    public final int[] getSettings() {
        return settings;
    }

    public final int[][] getHitResults() {
        return hitResults;
    }

    public final void setDialogType(short dialogType) {
        this.dialogType = dialogType;
    }

    public final short getDialogType() {
        return dialogType;
    }

    /**
     * Static like the map image, so both stay paired across instances only if they are set
     * together.
     */
    public static void setBufferGraphics(Graphics bufferGraphics) {
        GameCanvas.bufferGraphics = bufferGraphics;
    }

    public static Graphics getBufferGraphics() {
        return bufferGraphics;
    }

    public final boolean isMapDirty() {
        return mapDirty;
    }

    public final int getFixedShift() {
        return fixedShift;
    }

    public static void setBrickOverlays(int[][] brickOverlays) {
        GameCanvas.brickOverlays = brickOverlays;
    }

    public static int[][] getBrickOverlays() {
        return brickOverlays;
    }

    public static void setBrickOverlayCount(int brickOverlayCount) {
        GameCanvas.brickOverlayCount = brickOverlayCount;
    }

    public static int getBrickOverlayCount() {
        return brickOverlayCount;
    }

    public final void setActive2(boolean active2) {
        this.active2 = active2;
    }

    public final boolean isActive2() {
        return active2;
    }

    public final int getDecorCount() {
        return decorCount;
    }

    public final int[][] getHudLayout() {
        return hudLayout;
    }

    public final void setLifeCount(int lifeCount) {
        this.lifeCount = lifeCount;
    }

    public final int getLifeCount() {
        return lifeCount;
    }

    public final void setScore(int score) {
        this.score = score;
    }

    public final int getScore() {
        return score;
    }

    /**
     * Returns the value it stores, so a call can sit inside an expression, e.g. int left =
     * setCoins(0) gives left == 0.
     */
    public final int setCoins(int coins) {
        this.coins = coins;
        return coins;
    }

    public final int getCoins() {
        return coins;
    }

    public final DeviceInfo getDevice() {
        return controller;
    }

    public final void setMovingObjectCount(int movingObjectCount) {
        this.movingObjectCount = movingObjectCount;
    }

    public final int getMovingObjectCount() {
        return movingObjectCount;
    }

    /**
     * Keeps the caller's array rather than a copy. Later writes by the caller show up here, and
     * the reverse is also true.
     */
    public final void setBricks(int[][] bricks) {
        this.bricks = bricks;
    }

    public final int[][] getBricks() {
        return bricks;
    }

    public final int getLastBrickIndex() {
        return lastBrickIndex;
    }

    public final boolean isBlinkOn() {
        return blinkOn;
    }

    /**
     * Private and returns the stored value, so it can be used inside an expression within this
     * class.
     */
    private int setLastDriftSlot(int lastDriftSlot) {
        this.lastDriftSlot = lastDriftSlot;
        return lastDriftSlot;
    }

    public final int getLastDriftSlot() {
        return lastDriftSlot;
    }

    public static SpriteSheet getBlockSheet() {
        return blockSheet;
    }

    public final int[][] getDriftSlots() {
        return driftSlots;
    }

    public static SpriteSheet getInterfaceSheet() {
        return interfaceSheet;
    }

    /**
     * Stores the reference as given; the caller and this canvas share one array afterwards.
     */
    public final void setDecorTiles(int[][] decorTiles) {
        this.decorTiles = decorTiles;
    }

    public final int[][] getDecorTiles() {
        return decorTiles;
    }

    public final int getBulletMax() {
        return bulletMax;
    }

    public final void setBullets(int[][] bullets) {
        this.bullets = bullets;
    }

    public final int[][] getBullets() {
        return bullets;
    }

    public static void setPlayTime(long playTime) {
        GameCanvas.playTime = playTime;
    }

    public static long getPlayTime() {
        return playTime;
    }

    public static void setEffectList(int[][] effectList) {
        GameCanvas.effectList = effectList;
    }

    public static int[][] getEffectList() {
        return effectList;
    }

    public static void setEffectCount(int effectCount) {
        GameCanvas.effectCount = effectCount;
    }

    public static int getEffectCount() {
        return effectCount;
    }

    public final void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public final boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public final void setRockPending(boolean rockPending) {
        this.rockPending = rockPending;
    }

    public final void setRockX(int rockX) {
        this.rockX = rockX;
    }

    public final boolean[] getBallActive() {
        return ballActive;
    }

    public final int getFallingBonusCount() {
        return fallingBonusCount;
    }

    /**
     * Stores the caller's array itself; the caller and the canvas see the same rows.
     */
    public final void setFallingBonuses(int[][] fallingBonuses) {
        this.fallingBonuses = fallingBonuses;
    }

    public final int[][] getFallingBonuses() {
        return fallingBonuses;
    }

    public static SpriteSheet getBonusImages() {
        return bonusImages;
    }

    public final void setBonusTypeFrames(int[] bonusTypeFrames) {
        this.bonusTypeFrames = bonusTypeFrames;
    }

    public final int[] getBonusTypeFrames() {
        return bonusTypeFrames;
    }

    public final boolean isAutoFire() {
        return autoFire;
    }

    public final int[] getTrackerBounds() {
        return trackerBounds;
    }

    public final boolean[] getDirtyFlags() {
        return dirtyFlags;
    }

    public static int getTextSpacing() {
        return textSpacing;
    }

    public final void setScreenReady(boolean screenReady) {
        this.screenReady = screenReady;
    }

    /**
     * Returns the paddle bounds array itself, so values changed by a caller persist in the canvas.
     */
    public final int[] getPaddleBounds() {
        return paddleBounds;
    }

    public static void setTimeText(String timeText) {
        GameCanvas.timeText = timeText;
    }

    public static String getTimeText() {
        return timeText;
    }

    public final boolean isPaddleDirty() {
        return paddleDirty;
    }

    public final boolean isPaddleActive() {
        return paddleActive;
    }

    public final boolean isCatchMode() {
        return catchMode;
    }

    public final GameUtil getUtil() {
        return effects;
    }

    public final void setLayoutReady(boolean layoutReady) {
        this.layoutReady = layoutReady;
    }

    public final boolean isLayoutReady() {
        return layoutReady;
    }

    public static int getHalfTextSpacing() {
        return halfTextSpacing;
    }

    public final void setLevelMapDirty(boolean levelMapDirty) {
        this.levelMapDirty = levelMapDirty;
    }

    public final boolean isLevelMapDirty() {
        return levelMapDirty;
    }

    public static Image getLevelMapImage() {
        return levelMapImage;
    }

    public final int[] getMapPoints() {
        return mapPoints;
    }

    public final void setMarkerOnPreviousLevel(boolean markerOnPreviousLevel) {
        this.markerOnPreviousLevel = markerOnPreviousLevel;
    }

    public final boolean isMarkerOnPreviousLevel() {
        return markerOnPreviousLevel;
    }

    public final void setLevelTotal(int levelTotal) {
        this.levelTotal = levelTotal;
    }

    public final int getLevelTotal() {
        return levelTotal;
    }

    public static void setScreenId(int screenId) {
        GameCanvas.screenId = screenId;
    }

    public static int getScreenId() {
        return screenId;
    }

    public final void setTransitionStep(int transitionStep) {
        this.transitionStep = transitionStep;
    }

    public final int getTransitionStep() {
        return transitionStep;
    }

    public final void setTransitionSpeed(int transitionSpeed) {
        this.transitionSpeed = transitionSpeed;
    }

    public final int getTransitionSpeed() {
        return transitionSpeed;
    }

    public final int[] getSlotIndices() {
        return slotIndices;
    }

    /**
     * Returns the three-element label array itself; assigning into it changes the labels for every
     * later reader.
     */
    public final String[] getDifficultyLabels() {
        return difficultyLabels;
    }

    public static void setBackgroundImage(Image image) {
        backgroundImage = image;
    }

    public static Image getBackgroundImage() {
        return backgroundImage;
    }

    public final int[] getMenuOffsets() {
        return menuOffsets;
    }

    public final String[] getMenuItems() {
        return menuItems;
    }

    public final void setMenuIndex(int menuIndex) {
        this.menuIndex = menuIndex;
    }

    public final int getMenuIndex() {
        return menuIndex;
    }

    public final void setComboTimer(int comboTimer) {
        this.comboTimer = comboTimer;
    }

    public final int getComboTimer() {
        return comboTimer;
    }

    public static int getFontHeight() {
        return fontHeight;
    }

    public final int[] getBoxBounds() {
        return boxBounds;
    }

    public final int[] getTopScores() {
        return topScores;
    }

    public final void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public final int getPageCount() {
        return pageCount;
    }

    public final void setMenuPositions(int[] menuPositions) {
        this.menuPositions = menuPositions;
    }

    public final int[] getMenuPositions() {
        return menuPositions;
    }

    public final void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public final int getBorderWidth() {
        return borderWidth;
    }

    public final void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    public final int getTotalSteps() {
        return totalSteps;
    }

    public final void setSelectedOption(int selectedOption) {
        this.selectedOption = selectedOption;
    }

    public final int getSelectedOption() {
        return selectedOption;
    }

    public final int[] getSlotStates() {
        return slotStates;
    }

    public final void setMenuTop(int menuTop) {
        this.menuTop = menuTop;
    }

    public final int getMenuTop() {
        return menuTop;
    }

    public final int[][] getLetterPositions() {
        return letterPositions;
    }

    public final int[] getAimPosition() {
        return aimPosition;
    }

    public final void setInputText(String currentWord) {
        this.currentWord = currentWord;
    }

    public final String getInputText() {
        return currentWord;
    }

    /**
     * Returns the backing character array directly. Code reading it should use getLetterCount to
     * know how many letters the name-entry grid holds (all of the array).
     */
    public final char[] getLetters() {
        return letters;
    }

    public final int getLetterCount() {
        return letterCount;
    }

    public final int[] getHighScores() {
        return highScores;
    }

    public final String[] getHighScoreNames() {
        return highScoreNames;
    }

    public final boolean isTextImagesDirty() {
        return textImagesDirty;
    }

    public static int[][] getSoftKeyCells() {
        return softKeyCells;
    }

    public static int[] getSoftKeyLayout() {
        return softKeyLayout;
    }

    public final void setTileStep(short tileStep) {
        this.tileStep = tileStep;
    }

    public final short getTileStep() {
        return tileStep;
    }

    public static Image[] getTextImages() {
        return textImages;
    }

    /**
     * The two-element label array is returned as is, so writing a label through it replaces what
     * this canvas holds.
     */
    public final String[] getSoftKeyLabels() {
        return softKeyLabels;
    }

    public final void setMenuItemList(String[] menuItemList) {
        this.menuItemList = menuItemList;
    }

    public final String[] getMenuItemList() {
        return menuItemList;
    }

    public final int[] getHighScoreColumns() {
        return highScoreColumns;
    }

    public final void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    public final boolean isRefreshPending() {
        return refreshPending;
    }

    public static SpriteSheet getMainSprite() {
        return spriteSheet;
    }

    public final int[] getKeyStates() {
        return keyStates;
    }

    public final int getShieldHitsLeft() {
        return shieldHits;
    }

    public final int[] getShieldCracks() {
        return shieldCracks;
    }

    public final void setPaddleSize(int paddleSize) {
        this.paddleSize = paddleSize;
    }

    public final int getPaddleSize() {
        return paddleSize;
    }

    public final void setKeysSwapped(boolean keysSwapped) {
        this.keysSwapped = keysSwapped;
    }

    public final boolean isKeysSwapped() {
        return keysSwapped;
    }

    public final int getShieldHitHeight() {
        return shieldHitHeight;
    }

    public final int getVerticalCenterOffset() {
        return centerOffsetY;
    }

    public final int getBallSlotCount() {
        return ballSlotCount;
    }

    public final void setBalls(int[][] balls) {
        this.balls = balls;
    }

    public final int[][] getBalls() {
        return balls;
    }

    public final int getBlinkPhase() {
        return blinkPhase;
    }

    public final void setCatchEnabled(boolean catchEnabled) {
        this.catchEnabled = catchEnabled;
    }

    public final boolean isCatchEnabled() {
        return catchEnabled;
    }

    public final void setBallHeld(boolean ballHeld) {
        this.ballHeld = ballHeld;
    }

    public final boolean isBallHeld() {
        return ballHeld;
    }

    public final void setLifeLostShown(boolean lifeLostShown) {
        this.lifeLostShown = lifeLostShown;
    }

    public final boolean isLifeLostShown() {
        return lifeLostShown;
    }

    public final void setRoundStarted(boolean roundStarted) {
        this.roundStarted = roundStarted;
    }

    public final boolean isRoundStarted() {
        return roundStarted;
    }

    public final int getStartupStage() {
        return startupStage;
    }

    public final void setMultiBallMode(boolean multiBallMode) {
        this.multiBallMode = multiBallMode;
    }

    public final int[] getLifeLostPosition() {
        return lifeLostPosition;
    }

    public final AudioManager getAudio() {
        return audio;
    }

    public final void setDriftSpeed(int driftSpeed) {
        this.driftSpeed = driftSpeed;
    }

    public final int getDriftSpeed() {
        return driftSpeed;
    }

    public final long getKeyDownTime() {
        return keyDownTime;
    }

    public final void setShieldActive(boolean shieldActive) {
        this.shieldActive = shieldActive;
    }

    public final boolean isShieldActive() {
        return shieldActive;
    }

    public final void setLives2(int lives2) {
        this.lives2 = lives2;
    }

    public final int getLives2() {
        return lives2;
    }

    public final void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public final long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Like setCoins, returns the margin it just stored so it can be used inline.
     */
    public final int setPaddleMargin(int paddleMargin) {
        this.paddleMargin = paddleMargin;
        return paddleMargin;
    }

    public final int getPaddleMargin() {
        return paddleMargin;
    }

    public static void setElapsedMillis(long elapsedMillis) {
        GameCanvas.elapsedMillis = elapsedMillis;
    }

    public static long getElapsedMillis() {
        return elapsedMillis;
    }

    public static void setPauseBase(long pauseBase) {
        GameCanvas.pauseBase = pauseBase;
    }

    public static long getPauseBase() {
        return pauseBase;
    }

    public final void setPaused2(boolean paused2) {
        this.paused2 = paused2;
    }

    public final boolean isPaused2() {
        return paused2;
    }

    public final void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public final int getStepIndex() {
        return stepIndex;
    }

    public final void setFirstStep(int firstStep) {
        this.firstStep = firstStep;
    }

    public final int getFirstStep() {
        return firstStep;
    }

    public final void setPhase(int phase) {
        this.phase = phase;
    }

    public final int getPhase() {
        return phase;
    }

    public final int[] getFrameBuffer() {
        return frameBuffer;
    }

    public final int getStepEnd() {
        return stepEnd;
    }

    public final int getStepCount() {
        return stepCount;
    }

    public final void setStageNumber(int stageNumber) {
        this.stageNumber = stageNumber;
    }

    public final int getStageNumber() {
        return stageNumber;
    }

    public final void setLevelFinished(boolean levelFinished) {
        this.levelFinished = levelFinished;
    }

    public final boolean isLevelFinished() {
        return levelFinished;
    }

    public static void setLoadingShown(boolean loadingShown) {
        GameCanvas.loadingShown = loadingShown;
    }

    public final boolean[] getBallReleased() {
        return ballReleased;
    }

    public final boolean isBallLost() {
        return ballLost;
    }

    public static long getTimeLimit() {
        return timeLimit;
    }

    public static void setBallsMoving(boolean ballsMoving) {
        GameCanvas.ballsMoving = ballsMoving;
    }

    public final int getColumnsPerRow() {
        return columnsPerRow;
    }

    public final void setAimingRight(boolean aimingRight) {
        this.aimingRight = aimingRight;
    }

    public final boolean isAimingRight() {
        return aimingRight;
    }

    public final int getRowCount() {
        return rowCount;
    }

    public final void setLastChar(char lastChar) {
        this.lastChar = lastChar;
    }

    public final char getLastChar() {
        return lastChar;
    }

    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public final int getCurrentPage() {
        return currentPage;
    }

    public final void setDialogEnabled(boolean dialogEnabled) {
        this.dialogEnabled = dialogEnabled;
    }

    public final boolean isDialogEnabled() {
        return dialogEnabled;
    }

    public final void setSfxOn(boolean sfxOn) {
        this.sfxOn = sfxOn;
    }

    public final boolean isSfxOn() {
        return sfxOn;
    }

    public final void setGameOverShown(boolean gameOverShown) {
        this.gameOverShown = gameOverShown;
    }

    public final boolean isGameOverShown() {
        return gameOverShown;
    }

    public final void setBossPending(boolean bossPending) {
        this.bossPending = bossPending;
    }

    public final boolean isBossPending() {
        return bossPending;
    }

    /**
     * Package-private, so only classes in the same package can say that the level's boss part comes next.
     */
    final void setBossPartNext(boolean bossPartNext) {
        this.bossPartNext = bossPartNext;
    }

    /**
     * Package-private, matching setBossPartNext.
     */
    final boolean isBossPartNext() {
        return bossPartNext;
    }

    public final void setNewGame(boolean newGame) {
        this.newGame = newGame;
    }

    public final boolean isNewGame() {
        return newGame;
    }

    public static void setPreviousState(int previousState) {
        GameCanvas.previousState = previousState;
    }

    public static int getPreviousState() {
        return previousState;
    }

    public final boolean isGameLost() {
        return gameLost;
    }

    public final boolean isLevelWon() {
        return levelWon;
    }

    public final void setStartLives(int startLives) {
        this.startLives = startLives;
    }

    public final int getStartLives() {
        return startLives;
    }

    public final void setStartCoins(int startCoins) {
        this.startCoins = startCoins;
    }

    public final int getStartCoins() {
        return startCoins;
    }

    public final void setLevelCoins(int levelCoins) {
        this.levelCoins = levelCoins;
    }

    /**
     * Keeps the reference passed in; the object rows (x, y, template) are shared with the caller.
     */
    public final void setObjectPos(int[][] objectPos) {
        this.objectPos = objectPos;
    }

    public final int[][] getObjectPos() {
        return objectPos;
    }

    public final void setPendingExplosions(short[] pendingExplosions) {
        this.pendingExplosions = pendingExplosions;
    }

    /**
     * Private, so pendingExplosions can be set from outside but read only from inside this class.
     */
    private short[] getPendingExplosions() {
        return pendingExplosions;
    }

    public final void setVisitedBricks(int[] visitedBricks) {
        this.visitedBricks = visitedBricks;
    }

    public final void setBallModeFrames(int[][] ballModeFrames) {
        this.ballModeFrames = ballModeFrames;
    }

    public final void setToggleBricks(int[][] toggleBricks) {
        this.toggleBricks = toggleBricks;
    }

    public final void setKeyMask(byte pressedKey) {
        this.pressedKey = pressedKey;
    }

    public final byte getKeyMask() {
        return pressedKey;
    }

    /**
     * Stores the caller's per-cell brick lists ([column][row][] of brick index + 1) as given; edits
     * through either reference are visible to both.
     */
    public final void setCellBricks(int[][][] cellBricks) {
        this.cellBricks = cellBricks;
    }

    public final void setHighestLevel(int highestLevel) {
        this.highestLevel = highestLevel;
    }

    public final int getHighestLevel() {
        return highestLevel;
    }

    public final int getLevelIndex() {
        return levelIndex;
    }

    public final void setOptionPage(int optionPage) {
        this.optionPage = optionPage;
    }

    public final int getOptionPage() {
        return optionPage;
    }

    public final void setServePending(boolean servePending) {
        this.servePending = servePending;
    }


    public final boolean isNewRound() {
        return roundStarted;
    }

    public final void setFieldOffset(int fieldOffset) {
        this.fieldOffset = fieldOffset;
    }

    public final int[] getBallAngles() {
        return ballAngles;
    }

    public final int getBallCount() {
        return ballCount;
    }

    public final int getShieldHits() {
        return shieldHits;
    }

    public final void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public final boolean isInverted() {
        return inverted;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final boolean isPaddleLocked() {
        return paddleLocked;
    }

    public final int[] getCountdowns() {
        return countdowns;
    }

    public final void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public final int getPageIndex() {
        return pageIndex;
    }

    public final short getSoftKeyBarHeight() {
        return softKeyBarHeight;
    }

    public final void setElapsed(long elapsed) {
        this.deltaTime = elapsed;
    }

    public final long getElapsed() {
        return deltaTime;
    }

    public static void setStartTime(long tick) {
        startTime = tick;
    }

    public static long getStartTime() {
        return startTime;
    }

    public final boolean isActive() {
        return active;
    }

    public static void setLastFrameTime(long lastFrameTime) {
        GameCanvas.lastFrameTime = lastFrameTime;
    }

    public static long getLastFrameTime() {
        return lastFrameTime;
    }

    public static long getStartMillis() {
        return startMillis;
    }

    public static void setEventTime(long eventTime) {
        GameCanvas.eventTime = eventTime;
    }

    public static long getEventTime() {
        return eventTime;
    }

    public static void setResumeTime(long resumeTime) {
        GameCanvas.resumeTime = resumeTime;
    }

    public static long getResumeTime() {
        return resumeTime;
    }

    public static void setSkipRender(boolean skipRender) {
        GameCanvas.skipRender = skipRender;
    }

    public static boolean isSkipRender() {
        return skipRender;
    }

    public static long getPausedTotal() {
        return pausedTotal;
    }

    public final int getCenterOffsetX() {
        return centerOffsetX;
    }

    public final int getCenterOffsetY() {
        return centerOffsetY;
    }

    public static void setEffectEntries(int[][] effectList) {
        GameCanvas.effectList = effectList;
    }

    public static int[][] getEffectEntries() {
        return effectList;
    }

    /**
     * Returns its argument so it can be used inline.
     */
    public static int setEffectEntryCount(int effectCount) {
        GameCanvas.effectCount = effectCount;
        return effectCount;
    }

    private static int getEffectEntryCount() {
        return effectCount;
    }

    /**
     * Size changes are ignored, and setScreenSize fixes the layout at 240x320.
     */
    protected final void sizeChanged(int width, int height) {}

    public final void playerUpdate(Player player, String event, Object data) {}

    public final void initGame() {
        // loadingShown is set and repainted first so that paint shows the loading screen during the
        // setup below. It is cleared just before the first screen is shown.
        loadingShown = true;
        screenReady = false;
        repaint();
        instance = this;
        random = new Random();
        if (audio != null) {
            audio.stopAll();
        }
        audio = null;
        audio = new AudioManager();
        audio.allocate(GameConstants.SOUNDS.length);
        audio.load(GameConstants.SOUNDS[0], 0, -1);
        audio.load(GameConstants.SOUNDS[1], 0, 0);
        audio.load(GameConstants.SOUNDS[2], 0, 0);
        audio.load(GameConstants.SOUNDS[3], 0, 0);
        audio.load(GameConstants.SOUNDS[4], 0, 0);
        audio.load(GameConstants.SOUNDS[5], 0, 0);
        audio.load(GameConstants.SOUNDS[6], 0, 0);
        audio.load(GameConstants.SOUNDS[7], 0, 0);
        audio.load(GameConstants.SOUNDS[8], 0, 0);
        audio.load(GameConstants.SOUNDS[9], 0, 0);
        loadAppInfo();
        GameUtil.initResources();
        DeviceInfo.canvas = this;
        borderWidth = 17;
        initHighScores();
        effects.setActive(false);
        random = new Random();
        backgroundImage = null;
        // Lives carry over between calls and are refilled to 7 only when used up.
        if (lifeCount <= 0) {
            startLives = 7;
            lifeCount = 7;
        }
        paddleActive = false;
        ballLost = false;
        // Spacing comes from the first font size. With a size of 12, textSpacing = 5, halfTextSpacing = 3
        // and fontHeight = 8.
        textSpacing = (GameUtil.fontSizes[0] >> 1) - 1;
        halfTextSpacing = (textSpacing >> 1) + 1;
        fontHeight = textSpacing + halfTextSpacing;
        // + binds tighter than >>, so this is 25 + (w + h) / 4. That gives 121 rows at 176x208 and
        // 165 at 240x320.
        int tableSize = 25 + (screenWidth + screenHeight >> 2);
        objectTable = new int[tableSize][3];
        for (int i = 0; i < tableSize; i++) {
            objectTable[i] = new int[3];
        }
        // reversed copy of the base table
        sinTable = new short[baseSinTable.length];
        for (int i = 0; i < baseSinTable.length; i++) {
            sinTable[i] = baseSinTable[baseSinTable.length - i - 1];
        }
        resetState();
        loadingShown = false;
        showScreen(200);
    }

    public final void run() {
        while (running) {
            gameLoop.tick();
            // A repaint asked for during the tick (initGame, showScreen) is painted first: the
            // host's dispatcher throws when a new repaint meets one it is taking off its queue.
            serviceRepaints();
            frameDone = true;
            repaint();
            // wait until the frame has been painted
            synchronized (this) {
                try {
                    while (frameDone) {
                        wait();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        // Always true once the loop ends. After shutdown clears running, the MIDlet is destroyed.
        if (!running) {
            try {
                DragonBricksMidlet.instance.destroyApp(false);
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
    }

    public final void setActive(boolean active) {
        this.active = active;
        // Pause accounting uses animTime milliseconds cast to int. Timers are reset only when the
        // canvas becomes inactive.
        if (this.active) {
            pauseStart = (int) animTime - pauseBase;
        } else {
            pausedTotal = pausedTotal + ((int) animTime - pauseBase - pauseStart);
        }
        if (!this.active) {
            stopPaddle();
        }
    }

    /**
     * Synchronized so that notifyAll at the end holds the monitor the game thread waits on.
     * Unknown screen ids draw nothing but still count a frame.
     */
    public final synchronized void paint(Graphics g) {
        if (loadingShown) {
            renderer.drawLoading(g);
        } else if (screenReady) {
            switch (screenId) {
                case 1:
                    renderer.drawGame(g);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 14:
                case 15:
                case 16:
                case 200:
                case 1032:
                case 1033:
                case 1034:
                case 1035:
                case 1036:
                case 1038:
                case 2024:
                case 2025:
                case 2028:
                case 2088:
                case 2089:
                case 20240:
                    renderer.drawMenu(g);
                    break;
                case 11:
                case 12:
                case 19:
                    renderer.drawIntro(g);
                    break;
                case 1001:
                    renderer.drawMainMenu(g);
                    break;
                case 2026:
                case 2027:
                    renderer.drawMap(g);
                    break;
                default:
                    break;
            }
        }

        // frames per second, measured once a second
        if (animTime - lastFpsTime < 1000L) {
            frameCount++;
        } else {
            lastFpsTime = animTime;
            fps = frameCount;
            frameCount = 0;
            // Below 10 fps, effects are turned off and frameDuration keeps its old value. This
            // branch also keeps a count of 0 away from the division. At 25 fps, frameDuration
            // becomes 1000 / 25 = 40 ms.
            if (fps < 10) {
                effectsEnabled = false;
            } else {
                effectsEnabled = true;
                GameUtil.frameDuration = (short) (1000 / fps);
            }
        }

        // Clearing frameDone and notifying under the monitor releases the game thread waiting in
        // run. Without this, the loop stalls after one frame.
        frameDone = false;
        notifyAll();
    }

    final synchronized void startGame() {
        running = true;
        gameThread = new Thread(this);
        gameLoop = new GameLoop(this);
        renderer = new ScreenRenderer(this);
        dialogBox = new InputPoller(this, gameLoop);
        // The thread starts only after gameLoop, renderer and dialogBox exist, because run ticks
        // gameLoop and paint draws through renderer.
        gameThread.start();
        startMillis = System.currentTimeMillis();
        animTime = 0L;
        eventTime = 0L;
        instance = this;
        GameUtil.createPackage("gfx.obj");
        try {
            GameUtil.putImage("gfx.obj", "txt.png", Image.createImage("/txt.png"));
            GameUtil.putImage("gfx.obj", "ingame.png", Image.createImage("/ingame.png"));
            GameUtil.putImage("gfx.obj", imageName, Image.createImage("/" + imageName));
            GameUtil.putImage("gfx.obj", "logo.png", Image.createImage("/logo.png"));
        } catch (IOException e) {}
        GameUtil.uiImage = GameUtil.getImage("gfx.obj", "txt.png");
        GameUtil.initFont();
        GameUtil.setMidlet(DragonBricksMidlet.instance);
        textSpacing = (GameUtil.fontSizes[0] >> 1) - 1;
        hintsPending = new boolean[17];
        GameUtil.loadMovie("logo.mov2");
        GameUtil.prepareMovie("1");
        gameLoop.startIntro();
        GameUtil.startMovie("1", animTime);
        showScreen(12);
    }

    final void leaveState() {
        if (screenId == 1) {
            effects.reset();
        }
        // In-game screens fall back to screen 15 and menu or info screens to 2088. previousState
        // keeps the screen being left.
        if (screenId == 1 || screenId == 2 || screenId == 7 || screenId == 9 || screenId == 10 || screenId == 3
                || screenId == 4 || screenId == 5 || screenId == 6 || screenId == 14 || screenId == 8
                || screenId == 16) {
            previousState = screenId;
            setActive(true);
            showScreen(15);
            stopPaddle();
        }
        if (audio != null) {
            audio.stopAll();
        }
        if (screenId == 1032 || screenId == 2024 || screenId == 1034 || screenId == 2089 || screenId == 1035
                || screenId == 1036 || screenId == 1001 || screenId == 1038 || screenId == 1033
                || screenId == 20240) {
            previousState = screenId;
            showScreen(2088);
            stopPaddle();
        }
    }

    /**
     * The view is reset to the full screen. Drawing is enabled only once loading has finished,
     * since paint draws nothing else until screenReady is set.
     */
    protected final void showNotify() {
        resetView();
        if (!loadingShown) {
            screenReady = true;
            active2 = true;
        }
    }

    /**
     * Called by the platform when the canvas leaves the display. Leaving state also stops all
     * audio.
     */
    protected final synchronized void hideNotify() {
        leaveState();
    }

    public final synchronized void shutdown() {
        if (audio != null) {
            audio.stopAll();
        }
        effects.reset();
        // The run loop sees this only once its current frame has been painted.
        running = false;
    }

    final void setScreenSize() {
        screenWidth = 240;
        screenHeight = 320;
        // With both sizes fixed at 240x320, these centering offsets are always 0.
        centerOffsetX = screenWidth - 240 >> 1;
        centerOffsetY = screenHeight - 320 >> 1;
        offsetX = (short) (screenWidth - 240 >> 1);
        offsetY = (short) (screenHeight - 320 >> 1);
    }

    public final void keyReleased(int keyCode) {
        if (screenId == 1) {
            // While paused in game, the next key release resumes play and clears both timestamps
            // instead of ending a move.
            if (paused) {
                keyPressTime = 0L;
                releaseTime = 0L;
                paused = false;
                return;
            }
            // Only the first release during a move is stored, and 0 means none yet.
            if (releaseTime == 0L && moveDir != 0) {
                releaseTime = System.currentTimeMillis() - startMillis;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        int direction = 0;
        int swapped = 0;
        // Keypad 4 and 6 are swapped first. The swapped flag then stops the game-action swap below
        // from turning them back.
        if (keysSwapped) {
            if (keyCode == KEY_NUM4) {
                keyCode = KEY_NUM6;
                swapped = 1;
            } else if (keyCode == KEY_NUM6) {
                keyCode = KEY_NUM4;
                swapped = 1;
            }
        }
        int gameAction = 0;
        // getGameAction throws IllegalArgumentException for a code that is not a valid key. The
        // action then stays 0.
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {}
        // Only keys not already swapped get LEFT (2) and RIGHT (5) mirrored. keyCode is set to the
        // matching keypad digit so the checks below see the new side.
        if (keysSwapped && swapped == 0) {
            if (gameAction == LEFT) {
                gameAction = RIGHT;
                keyCode = KEY_NUM6;
            } else if (gameAction == RIGHT) {
                gameAction = LEFT;
                keyCode = KEY_NUM4;
            }
        }
        if (screenId == 1) {
            if (keyCode == KEY_NUM4) {
                direction = 4;
            } else if (keyCode == KEY_NUM6) {
                direction = 8;
            }
            if (direction == 0) {
                int action = 0;
                try {
                    action = getGameAction(keyCode);
                } catch (IllegalArgumentException e) {}
                if (action == LEFT) {
                    direction = 4;
                } else if (action == RIGHT) {
                    direction = 8;
                }
            }
            // 4 means left and 8 means right, the same values as the pressedKey bits. Movement
            // starts only while the paddle is inside the field and not locked (paddleLocked).
            // keyPressTime keeps the first press, and 0 means none yet.
            if (direction != 0) {
                if (direction == 4) {
                    if (paddleBounds[0] >= fieldLeft + fieldOffset) {
                        if (!paddleLocked) {
                            moveDir = -1;
                            if (keyPressTime == 0L) {
                                keyPressTime = System.currentTimeMillis() - startMillis;
                            }
                        }
                    }
                } else if (direction == 8) {
                    // Fixed-point right edge. At 240 pixels wide, the screen edge is 240 << 10 =
                    // 245760, less fieldLeft and the paddle width, so the paddle's right side stays
                    // inside.
                    int rightLimit = (screenWidth << fixedShift) - fieldLeft - paddleBounds[4];
                    if (paddleBounds[0] <= rightLimit - fieldOffset) {
                        if (!paddleLocked) {
                            moveDir = 1;
                            if (keyPressTime == 0L) {
                                keyPressTime = System.currentTimeMillis() - startMillis;
                            }
                        }
                    }
                }
            }
        }
        // A key is stored only while pressedKey is 0, so a later press is ignored until the value
        // is cleared. Game actions set a value first. A keypad digit or soft key below overrides
        // it and returns.
        if (pressedKey == 0) {
            if (gameAction == UP) {
                pressedKey = 1;
            } else if (gameAction == DOWN) {
                pressedKey = 2;
            } else if (gameAction == LEFT) {
                pressedKey = 4;
            } else if (gameAction == RIGHT) {
                pressedKey = 8;
            } else if (gameAction == FIRE) {
                pressedKey = 32;
            }
            if (keyCode == KEY_NUM2) {
                pressedKey = 1;
                return;
            }
            if (keyCode == KEY_NUM8) {
                pressedKey = 2;
                return;
            }
            if (keyCode == KEY_NUM4) {
                pressedKey = 4;
                return;
            }
            if (keyCode == KEY_NUM6) {
                pressedKey = 8;
                return;
            }
            // Matches key code 5 as well as -5. The same holds for 6 and 7 below.
            if (Math.abs(keyCode) == Math.abs(-5)) {
                pressedKey = 16;
                return;
            }
            if (keyCode == KEY_NUM5) {
                pressedKey = 32;
                return;
            }
            if (keyCode == KEY_STAR || Math.abs(keyCode) == Math.abs(-6)) {
                pressedKey = 64;
                return;
            }
            if (keyCode == KEY_POUND || Math.abs(keyCode) == Math.abs(-7)) {
                // -128 is bit 7 as a byte, completing the single-bit set 1 to 128. The digit keys
                // 0, 1, 7, 3 and 9 use the plain values 96 to 102, which are not single bits.
                pressedKey = -128;
                return;
            }
            if (keyCode == KEY_NUM0) {
                pressedKey = 96;
                return;
            }
            if (keyCode == KEY_NUM1) {
                pressedKey = 97;
                return;
            }
            if (keyCode == KEY_NUM7) {
                pressedKey = 99;
                return;
            }
            if (keyCode == KEY_NUM3) {
                pressedKey = 101;
                return;
            }
            if (keyCode == KEY_NUM9) {
                pressedKey = 102;
            }
        }
    }

    public static void setStatusBarView() {
        viewLeft = 0;
        // The view becomes the bottom strip of the soft-key bar: the height of UI frame 159 (the
        // soft-key cell) plus 3 pixels.
        viewTop = screenHeight - GameUtil.uiFrameSize(GameUtil.uiImage, 159, 1) - 3;
        viewRight = screenWidth;
        viewBottom = screenHeight;
    }

    public static void resetView() {
        viewLeft = 0;
        viewTop = 0;
        viewRight = screenWidth;
        viewBottom = screenHeight;
    }

    public final void updateViewBounds() {
        // Play-field values are fixed point, so shifting by 10 turns 5120 into 5 pixels.
        viewLeft = fieldLeft >> fixedShift;
        viewTop = fieldTop >> fixedShift;
        viewRight = fieldWidth >> fixedShift;
        viewBottom = fieldHeight >> fixedShift;
    }

    public final void resetState() {
        newGame = true;
        sfxOn = true;
        gameOverShown = false;
        levelIndex = 0;
        highestLevel = 0;
        bossPartNext = false;
        lifeCount = 7;
        startLives = 7;
        coins = 0;
        startCoins = 0;
        markerOnPreviousLevel = false;
        GameCanvas.instance.levelScores = null;
        // Lives go back to 7, and levelTotal is refilled from effects.levelCount before effects is
        // reset.
        GameCanvas.instance.levelTotal = effects.levelCount;
        effects.reset();
        // A new game: no level has a best score yet, and every first pickup shows its hint.
        levelScores = new int[levelTotal];
        for (int i = 0; i < hintsPending.length; i++) {
            hintsPending[i] = true;
        }
    }


   /**
    * Shows the screen for the given id. Some ids redirect to another screen by calling this method
    * again.
    */
   public final void showScreen(int id) {
      // Every screen clears screenReady. Screens 1, 11, 19 and the main menu set it again here;
      // the message and menu screens get it from the box (InputPoller.show).
      this.screenReady = false;
      screenId = id;
      if(screenId == 1001) {
         this.softKeyLabels[0] = GameUtil.getString(35);
         this.softKeyLabels[1] = "";
         this.initLayout();
         this.menuItems = this.mainMenuItems;
         this.screenReady = true;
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
         if(!this.newGame) {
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
         if(!this.newGame) {
            String menu = this.layoutMenu(new short[]{20, 26});
            this.showMenuMessage("{" + GameUtil.getString(70) + "}", menu, true, GameUtil.getString(35), GameUtil.getString(6), 0, false, false, true, 0, 0);
            return;
         }

         // The 2025 screen is shown while newGame is still true, so it shows its message
         // rather than falling through to 2026. Clearing the flag afterwards sends the next visit
         // straight to the menu.
         this.showScreen(2025);
         this.newGame = false;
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
         this.screenReady = true;
         return;
      }

      if(screenId == 1035) {
         // loadingShown is set and a repaint is queued before the message is built.
         loadingShown = true;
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
         // selectedOption marks the option that matches the current sound state: 0 when sound is on,
         // 1 when it is off.
         if(this.audio.soundOn) {
            this.selectedOption = 0;
            this.gameLoop.setOption(false);
            return;
         }

         this.selectedOption = 1;
         this.gameLoop.setOption(true);
         return;
      }

      if(screenId == 2089) {
         String menu = this.layoutMenu(new short[]{8, 9});
         this.showMenuMessage(GameUtil.getString(34), menu, true, GameUtil.getString(35), GameUtil.getString(6), 0, false, false, true, 0, 0);
         return;
      }

      if(screenId == 1033) {
         this.showMenuMessage("{" + GameUtil.getString(11) + "}", this.highScoreText, false, "", GameUtil.getString(6), 0, false, true, false, 0, 0);
         this.gameLoop.onHighScores();
         // The run statistics are reset only once gameLost has been set, which happens on
         // screen 4.
         if(this.gameLost) {
            this.score = 0;
            this.lifeCount = 7;
            this.startLives = this.lifeCount;
            this.coins = 0;
            this.startCoins = 0;
            this.levelCoins = 0;
            this.controller.hitsTaken = 0;
         }
         return;
      }

      if(screenId == 5) {
         this.resetLevelData();
         this.showMenuMessage("", " ", true, GameUtil.getString(30), GameUtil.getString(13), this.layoutLetterGrid(), false, false, true, 0, 0);
         return;
      }

      if(screenId == 6) {
         this.showMenuMessage("{" + GameUtil.getString(17) + "}", this.buildStatusText(), true, GameUtil.getString(30), "", 0, true, false, true, 0, 0);
         return;
      }

      if(screenId == 7) {
         loadingShown = true;
         this.repaint();
         this.levelCoins = 0;
         this.lifeCount = this.startLives;
         this.coins = this.startCoins;
         this.score = 0;

         // The score restarts from the total of the finished levels, so replaying a level discards
         // any points gained in the failed attempt.
         for(int i = 0; i < this.levelIndex; ++i) {
            this.score += this.levelScores[i];
         }

         this.controller.setBoss(false);
         // Each level uses 3 entries of mapPoints, and a 1 in the third entry marks a level that
         // has a boss. On such a level, other than level 0, the first start plays the normal stage
         // and sets bossPartNext, and the next start plays the boss. The last level goes straight
         // to the boss.
         if(this.mapPoints[3 * this.levelIndex + 2] == 1 && this.levelIndex != 0) {
            if(this.bossPartNext) {
               this.controller.setBoss(true);
               this.bossPartNext = false;
            } else if(this.levelIndex == this.levelTotal - 1) {
               this.controller.setBoss(true);
               this.bossPartNext = false;
            } else {
               this.bossPartNext = true;
            }
         }

         this.controller.hitsTaken = 0;
         this.levelFinished = false;
         this.gameLoop.onLevelStart();
         if(this.controller.isBoss()) {
            this.showMenuMessage("", GameUtil.getString(5) + " BOSS", true, GameUtil.getString(20), "", 0, true, false, true, 3, 0);
         } else {
            // The level number is shown counting from 1.
            this.showMenuMessage("", GameUtil.getString(5) + " " + (this.levelIndex + 1), true, GameUtil.getString(20), "", 0, true, false, true, 3, 0);
         }

         this.mapDirty = true;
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
         String url = DragonBricksMidlet.instance.getAppProperty("MoreGames-URL");
         if(url != null) {
            try {
               DragonBricksMidlet.instance.platformRequest(url);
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
         this.levelWon = true;
         this.audio.play(7);
         // A won level unlocks the next one; after the first part of a boss level its boss part
         // comes next instead (bossPartNext).
         if(!this.bossPartNext && this.highestLevel <= this.levelIndex && this.levelIndex < this.effects.levelCount - 1) {
            this.highestLevel = this.levelIndex + 1;
         }
         String text = GameUtil.getString(15);
         // On the final level's boss, the win text gets an extra line.
         if(this.levelIndex == this.effects.levelCount - 1 && this.controller.isBoss()) {
            text = text + '\n' + GameUtil.getString(69);
         }

         this.showMenuMessage("", text, true, GameUtil.getString(30), "", 0, true, false, true, 3, 0);
         return;
      }

      if(screenId == 4) {
         this.bossPartNext = false;
         this.gameOverShown = true;
         this.setActive(true);
         this.gameLost = true;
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
            backgroundImage = Image.createImage("/cover.png");
         } catch (IOException e) {
            e.printStackTrace();
         }

         // Resets the base time for pause timing once loading finishes.
         pauseBase = 0L;
         this.gameLoop.onLoaded();
         this.screenReady = true;
         return;
      }

      if(screenId == 19) {
         try {
            backgroundImage = Image.createImage("/cover.png");
         } catch (IOException e) {
            e.printStackTrace();
         }

         this.screenReady = true;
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

   public final void showParentMenu() {
      // Back: shows the menu that holds this screen, with the cursor on this screen's item.
      screenId -= 1000;
      // The screen id minus 1000 packs two values: the item index in the parent menu in the low 5
      // bits and the parent's id minus 1000 above them. For example, 2089 gives 1089 = 34 << 5 | 1,
      // so screen 1034 is shown with item 1 selected. This means a menu can have at most 32 entries.
      this.menuIndex = screenId - (screenId >> 5 << 5);
      screenId = screenId >> 5;
      screenId += 1000;
      this.showScreen(screenId);
   }

   private void loadAppInfo() {
      this.aboutText = new StringBuffer().append(DragonBricksMidlet.instance.getAppProperty("MIDlet-Name")).append('\n').append(DragonBricksMidlet.instance.getAppProperty("MIDlet-Version")).append('\n').append(GameUtil.getString(12)).append(' ').append("Clover Studio").append('\n').toString();
      this.bonusLabels = new String[17];

      for(int i = 0; i < 17; ++i) {
         this.bonusLabels[i] = GameUtil.getString(i + 52);
      }

      String url = DragonBricksMidlet.instance.getAppProperty("MoreGames-URL");
      // The extra entry from string 3 (more games) appears only when both the MoreGames-URL
      // property and that string are non-empty. This gives 7 items instead of 6 and moves the
      // last item (string 4, exit) from index 5 to index 6.
      if(url != null && url.length() > 0 && GameUtil.getString(3).length() > 0) {
         this.mainMenuItems = new String[]{GameUtil.getString(0), GameUtil.getString(11), GameUtil.getString(32), GameUtil.getString(1), GameUtil.getString(2), GameUtil.getString(3), GameUtil.getString(4)};
      } else {
         this.mainMenuItems = new String[]{GameUtil.getString(0), GameUtil.getString(11), GameUtil.getString(32), GameUtil.getString(1), GameUtil.getString(2), GameUtil.getString(4)};
      }

      this.menuItems = this.mainMenuItems;
   }

   /**
    * Drops the level arrays, the images and the drawing context so that their memory can be
    * reclaimed before the next level is built.
    */
   private void resetLevelData() {
      this.objectPos = null;
      this.bricks = null;
      this.pendingExplosions = null;
      backgroundImage = null;
      this.visitedBricks = null;
      this.cellBricks = null;
      this.fallingBonuses = null;
      this.bonusTypeFrames = null;
      this.ballModeFrames = null;
      this.bullets = null;
      this.decorTiles = null;
      this.toggleBricks = null;
      this.balls = null;
      mapImage = null;
      bufferGraphics = null;
      GameUtil.releaseImages();
   }

   private void initHighScores() {
      this.highScoreNames = new String[20];

      for(int i = 0; i < 20; ++i) {
         this.highScoreNames[i] = GameUtil.getString(42);
      }

      this.highScores = new int[20];
      this.highScoreColumns = new int[this.highScoreNames.length + 1];
      // The rank column is sized to the widest prefix, "20. ", so every name starts at the same x.
      this.highScoreColumns[0] = this.borderWidth + GameUtil.stringWidth("20. ", (byte)0);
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
    * Lays out the letter picker as a grid of 8 equal cells per row, and returns the number of blank
    * text lines the message box adds under its text to make room for the grid.
    */
   private int layoutLetterGrid() {
      int gap = 0;
      this.textReady = true;
      this.menuIndex = 0;
      this.selectedOption = 0;
      this.currentWord = "";
      this.aimPosition = new int[6];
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
      int border = GameUtil.frameSize(GameUtil.uiSprites, 149, 0) << 1;
      int tile = GameUtil.frameSize(GameUtil.uiSprites, 152, 0);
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
      this.fullLetterRows = this.letterCount / 8;
      int stepX = gap + maxCharWidth;
      int stepY = margin + textSpacing;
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
      this.gameLoop.setInputMode(true, false);
      // fontHeight must be above zero by now, or this division throws ArithmeticException.
      return row * stepY / fontHeight + 2;
   }


	/**
	 * Builds the end-of-level summary text, adds the earned bonuses to the
	 * points and stores the best result of the current level.
	 */
	private String buildStatusText() {
		long timeBonus = 0L;
		String s = GameUtil.getString(18) + ":\n"
				+ score + "\n";
		if (controller.bossBonus == 0) {
			formatElapsedTime();
			s += GameUtil.getString(28) + ":\n"
					+ timeText + "\n";
			if (levelWon) {
				// With a time limit this counts elapsed seconds, otherwise the seconds under 120; 90
				// s without a time limit gives 30, times 20 is 600.
				timeBonus = timeLimit > 0 ? elapsedMillis / 1000 : 120 - elapsedMillis / 1000;
			} else if (gameLost) {
				timeBonus = 0;
			}
			if (timeBonus < 0) {
				timeBonus = 0;
			} else {
				timeBonus = timeLimit > 0 ? 100 * timeBonus : 20 * timeBonus;
			}
			if (levelWon) {
				s += GameUtil.getString(31) + ":\n" + timeBonus + "\n";
			}
			if (levelCoins > 0) {
				s += GameUtil.getString(68) + ":\n" + levelCoins + "*25\n";
			}
		}

		if (controller.bossBonus > 0) {
			s += GameUtil.getString(27) + ":\n" + controller.bossBonus + "*1000\n";
		}
		score = score + ((int) timeBonus + 25 * levelCoins + 1000 * controller.bossBonus);

		// points already credited to the earlier levels
		int earlierLevelsScore = 0;
		// levelScores holds each level's share, so the sum of earlier levels is subtracted and the
		// stored best is only ever raised.
		for (int i = 0; i < levelIndex; i++) {
			earlierLevelsScore += levelScores[i];
		}
		if (levelScores[levelIndex] < (score - earlierLevelsScore)) {
			levelScores[levelIndex] = score - earlierLevelsScore;
		}

		s += "\n" + GameUtil.getString(19) + ":\n" + score;
		centerLabel(1, score);
		return s;
	}

	/**
	 * Joins the texts of the passed items into one string, sorts the items by
	 * text width (widest first) and computes the box that holds them.
	 * 
	 * @param items
	 * @return
	 */
	private String layoutMenu(short[] items) {
		int itemCount = items.length;
		String s = GameUtil.getString(items[0]);
		for (int i = 1; i < itemCount; i++) {
			s += '\n' + GameUtil.getString(items[i]);
		}
		for (int i = 0; i < itemCount; i++) {
			// Sorts the caller's array in place, widest text first; the returned string keeps the
			// original order.
			for (int j = i; j < itemCount; j++) {
				if (GameUtil.stringWidth(GameUtil.getString(items[i]), (byte) 0) < GameUtil.stringWidth(GameUtil.getString(items[j]), (byte) 0)) {
					short temp = items[i];
					items[i] = items[j];
					items[j] = temp;
				}
			}
		}

		// calculate bounds of box that should hold all items
		int width = GameUtil.stringWidth(GameUtil.getString(items[0]), (byte) 0);
		// A font height of 14 gives a border of 6; a widest text of 100 on a 176 wide screen gives
		// x 26 and width 124.
		int border = (-1 + (fontHeight >> 1));
		boxBounds = new int[] { ((screenWidth - width) >> 1) - (border << 1), 0, width + (border << 2),
				textSpacing + border };
		return s;
	}

	/**
	 * Calculates the bounds of the paddle from its frame (139 + paddleSize), either
	 * centered on the screen or kept around its current center.
	 * 
	 * @param centered
	 *            true to center the paddle on the screen
	 */
	private void updatePaddleBounds(boolean centered) {
		paddleWidth = GameUtil.frameSize(spriteSheet, 139 + paddleSize, 0) << fixedShift;
		int height = GameUtil.frameSize(spriteSheet, 139 + paddleSize, 1) << fixedShift;

		if (centered) {
			paddleBounds[0] = ((screenWidth << fixedShift) - paddleWidth) >> 1;
			// Fixed point with fixedShift fraction bits; the right edge rounds up for odd widths.
			paddleBounds[2] = (((screenWidth << fixedShift) + paddleWidth - 1) >> 1);
		} else {
			// Keeps the old center, so paddleBounds[4] must still hold the old width here; it is
			// overwritten last.
			paddleBounds[0] = paddleBounds[0] + (paddleBounds[4] >> 1) - (paddleWidth >> 1);
			paddleBounds[2] = paddleBounds[0] + paddleWidth;
		}
		paddleTopInset = height / 3;
		// The sprite bottom sits two thirds of shieldHeight above the screen bottom.
		paddleBounds[1] = ((screenHeight - (2 * shieldHeight) / 3) << fixedShift) - height;
		paddleBounds[3] = paddleBounds[1] + height;
		paddleBounds[4] = paddleWidth;
		paddleBounds[5] = height;
	}

	/**
	 * Adds a falling bonus to fallingBonuses: for mode 0 the bonus of a brick, placed
	 * on it; for mode 1 a bonus of the given type, placed on the boss (controller.bounds);
	 * for mode 17 a coin, placed randomly around the timed brick of types 35 to 37.
	 * 
	 * @param brickOrType
	 *            the brick index (modes 0 and 17) or the bonus type (mode 1)
	 * @param mode
	 *            0, 1 or 17, see above
	 */
	private void spawnBonus(int brickOrType, int mode) {
		int type = 0;
		int x = 0;
		int y = 0;

		if (mode == 0) {
			type = bricks[brickOrType][8];
			x = bricks[brickOrType][1];
			y = bricks[brickOrType][2];
		} else if (mode == 1) {
			type = brickOrType;
			x = controller.bounds[1] + (controller.bounds[3] >> 1);
			y = controller.bounds[2] + (controller.bounds[4] >> 1);
		}

		int w;
		int h;
		if (mode == 17) {
			type = mode;
			w = GameUtil.frameSize(spriteSheet, bonusTypeFrames[type - 1], 0) << fixedShift;
			h = GameUtil.frameSize(spriteSheet, bonusTypeFrames[type - 1], 1) << fixedShift;
		} else {
			w = GameUtil.frameSize(bonusImages, bonusTypeFrames[type - 1], 0) << fixedShift;
			h = GameUtil.frameSize(bonusImages, bonusTypeFrames[type - 1], 1) << fixedShift;
		}

		fallingBonuses[fallingBonusCount][0] = type;
		int offsetX = 0;
		int offsetY = 0;

		if (mode == 17) {
			if (timedBrickCount > 0) {
				for (int i = 0; i < timedBrickCount; i++) {
					int timedBrick[] = timedBricks[i];
					if (timedBrick != null && timedBrick[0] == brickOrType) {
						if ((timedBrick[1] == 35) || (timedBrick[1] == 36) || (timedBrick[1] == 37)) {
							int halfWidth = (timedBrick[4] - timedBrick[2]) >> 1;
							// Random x from half a brick width left of the brick to half a width
							// right of it, y from one brick height above down to its bottom.
							x = GameUtil.random(timedBrick[2] - halfWidth, timedBrick[2] + halfWidth * 3);
							y = GameUtil.random(timedBrick[3] - (timedBrick[5] - timedBrick[3]), timedBrick[5]);
						}
					}
				}
			}
		} else if (mode == 1) {
			offsetX = w >> 1;
			offsetY = h >> 1;
		} else {
			// Half the difference between the brick and frame width, in fixed point, centers the
			// frame on the brick.
			offsetX = (brickTemplates[objectPos[brickOrType][2]][1] - (w >> fixedShift)) << (fixedShift - 1);
			offsetY = (brickTemplates[objectPos[brickOrType][2]][6] - (h >> fixedShift)) << (fixedShift - 1);
		}

		// Entries of type 19 keep the bounds already in this slot.
		if (fallingBonuses[fallingBonusCount][0] != 19) {
			fallingBonuses[fallingBonusCount][1] = x + offsetX;
			fallingBonuses[fallingBonusCount][2] = y + offsetY;
			fallingBonuses[fallingBonusCount][3] = x + offsetX + w;
			fallingBonuses[fallingBonusCount][4] = y + offsetY + h;
			fallingBonuses[fallingBonusCount][5] = y + offsetY;
		}
		// No capacity check; callers keep fallingBonusCount below the length of fallingBonuses.
		fallingBonusCount++; // move to next slot
	}

	/**
	 * Removes a falling bonus from fallingBonuses, shifting the following
	 * entries down.
	 * 
	 * @param index
	 */
	private void removeBonus(int index) {
		for (int i = index + 1; i < fallingBonusCount; i++) {
			for (int j = 0; j < 6; j++) {
				fallingBonuses[i - 1][j] = fallingBonuses[i][j];
				fallingBonusAges[i - 1] = fallingBonusAges[i];
			}
		}
		fallingBonusCount--;
		// Only the age of the freed last slot is cleared; its fallingBonuses row keeps old values.
		fallingBonusAges[fallingBonusCount] = 0;
	}

	/**
	 * Puts the given number of balls on the paddle, while fewer than seven
	 * balls are in play. A single ball gets the aim angle, several ones are
	 * spread over the quarter circle.
	 * 
	 * @param count
	 * @param held
	 *            true to keep the balls on the paddle (not released) and unlock the paddle
	 * @param levelFailed
	 */
	public final void spawnBalls(int count, boolean held, boolean levelFailed) {
		for (int i = 0; i < count; i++) {
			if (ballCount < 7) {
				int slot = -1;
				// get 1st free pos
				while (ballActive[++slot]) {
				}
				ballSpeeds[slot] = baseSpeed;
				ballSizes[slot][1] = 1;
				ballSizes[slot][0] = ballFrameHeights[0][0] >> 1;
				ballMovingDown[slot] = false;
				if (count == 1) {
					ballAngles[slot] = aimAngle;
				} else {
					ballMovingRight[slot] = false;
					// Integer spread over the quarter circle; 3 balls get 90 / 5 = 18, so 18, 36
					// and 54.
					ballAngles[slot] = (i + 1) * (90 / (count + 2));
				}
				// ballSizes[][0] is half the frame, so [1],[2] is the top left, [3],[4] the
				// center and [5],[6] the bottom right.
				balls[slot][1] = paddleBounds[0] + (paddleWidth >> 1) - ballSizes[slot][0];
				balls[slot][2] = paddleBounds[1] - (ballSizes[slot][0] << 1);
				balls[slot][7] = ballModeFrames[0][1];
				balls[slot][8] = 0;

				balls[slot][3] = balls[slot][1] + ballSizes[slot][0];
				balls[slot][4] = balls[slot][2] + ballSizes[slot][0];
				balls[slot][5] = balls[slot][3] + ballSizes[slot][0];
				balls[slot][6] = balls[slot][4] + ballSizes[slot][0];
				balls[slot][9] = 0;
				// speed components from the angle tables
				ballDx[slot] = (ballSpeeds[slot] * cosTable[ballAngles[slot]]) >> speedShift;
				ballDy[slot] = (ballSpeeds[slot] * sinTable[ballAngles[slot]]) >> speedShift;
				ballActive[slot] = true;
				ballReleased[slot] = !held;
				ballVisible[slot] = true;
				ballCount++;
				// one past the last used slot
				int last = 7;
				while (!ballActive[--last]) {
				}
				ballSlotCount = last + 1;
				fieldOffset = (GameUtil.frameSize(spriteSheet, 261, 0) << (fixedShift + 1));
			}
		}

		this.ballLost = false;
		if (held) {
			paddleLocked = false;
		}
	}

	/**
	 * Removes a ball. When the last ball is gone, a life is taken (or the
	 * game-over screen 4 is shown) and the paddle is reset.
	 * 
	 * @param ball
	 * @param serveAgain
	 *            true to set ballLost, servePending and roundStarted for a new serve
	 */
	public final void loseBall(int ball, boolean serveAgain) {
		autoFire = false;
		multiBallMode = false;
		ballActive[ball] = false;
		ballReleased[ball] = true;
		// Only the last remaining ball costs a life; with no life left screen 4 is shown.
		if (--ballCount == 0) {
			paddleActive = true;
			shieldActive = false;
			if (lifeCount > 0) {
				lifeCount--;
			} else {
				showScreen(4);
			}
			if (serveAgain) {
				ballLost = true;
				servePending = true;
				roundStarted = true;
			}
			catchMode = false;
			catchEnabled = true;
			ballHeld = true;
			heldBall = 0;
			dirtyFlags[0] = true;
			centerLabel(0, lifeCount);
			stopPaddle();
			// Set before updatePaddleBounds, which reads frame 139 + paddleSize.
			paddleSize = 4;
			updatePaddleBounds(false);
			clampPaddle(0);
			laserEnabled = false;
			aimingRight = true;
			prepareRound();
			finishReset();
		}
	}

	/**
	 * Clears an entry and trims the free entries from the end of the list.
	 * 
	 * @param slot
	 */
	private void removeBullet(int slot) {
		bullets[slot][0] = -1;
		// bulletMax is the last used entry; trailing free entries are trimmed and it becomes -1
		// when none are left.
		if (slot == bulletMax) {
			do {
				if (--bulletMax == -1) {
					return;
				}
			} while (bullets[bulletMax][0] == -1);
		}
	}

	/**
	 * Integer square root; large values are scaled down by powers of four
	 * first and the result is scaled back.
	 * 
	 * @param l
	 * @return
	 */
	private static int integerSqrt(long l) {
		int shifts = 0;
		// Each quarter step halves the root, so the result is approximate for large input; 65536
		// becomes 16384, whose root 128 is scaled back to 256.
		while (l > 32768L) {
			l >>= 2;
			shifts++;
		}
		long value = l;
		// Newton iteration on a value of at most 32768; the char cast keeps each guess in 16 bits
		// and the loop stops once the guess no longer drops.
		long next = (char) (int) (l + 1L >> 1);
		for (; l > next; l = next, next = (char) (int) (value / next + next + 1L >> 1)) {
		}
		long scale = 1L;
		while (shifts-- > 0) {
			scale <<= 1;
		}
		return (int) (l * scale);
	}

	/**
	 * Returns how many movement steps the elapsed time covers and reduces the
	 * stored time accordingly.
	 */
	public final int countUpdateSteps() {
		// Needs baseSpeed of at least 24, or the divisor is zero; baseSpeed 240 gives 100 ms per
		// step.
		int stepMillis = 1000 / ((baseSpeed >> 3) / 3);
		int elapsed;
		int steps;
		// With 100 ms per step, 350 ms gives 3 steps and deltaTime becomes 116; the divisor is
		// never above 4.
		if ((elapsed = (int) deltaTime) > (stepMillis << 1)) {
			steps = elapsed / stepMillis;
			if (steps > 4) {
				deltaTime = elapsed / 4;
			} else {
				deltaTime = elapsed / steps;
			}
		} else {
			steps = 1; // one step covers the elapsed time
		}
		return steps;
	}

	/**
	 * Bounces a ball off a corner of the paddle; corner is the corner code:
	 * 3 top left, 0 top right, 2 bottom left, 1 bottom right.
	 * 
	 * @param ball
	 * @param corner
	 */
	private void bounceCorner(int ball, int corner) {
		boolean leftCorner = true;
		boolean topCorner = true;

		// Any corner code other than 0 to 2 acts like 3.
		if (corner == 3) {
			leftCorner = true;
			topCorner = true;
		} else if (corner == 2) {
			leftCorner = true;
			topCorner = false;
		} else if (corner == 0) {
			leftCorner = false;
			topCorner = true;
		} else if (corner == 1) {
			leftCorner = false;
			topCorner = false;
		}

		if (topCorner == ballMovingDown[ball]) {
			if (!leftCorner == ballMovingRight[ball]) {
				if (ballAngles[ball] >= 45) {
					ballMovingDown[ball] = !ballMovingDown[ball];
					return;
				}
				// 90 minus the angle swaps the two speed components; 30 becomes 60.
				ballAngles[ball] = 90 - ballAngles[ball];
				return;
			}
			ballMovingRight[ball] = !ballMovingRight[ball];
			ballMovingDown[ball] = !ballMovingDown[ball];
			ballAngles[ball] = 90 - ballAngles[ball];
			return;
		}
		if (leftCorner == ballMovingRight[ball]) {
			if (!topCorner == ballMovingDown[ball]) {
				if (ballAngles[ball] <= 45) {
					ballMovingRight[ball] = !ballMovingRight[ball];
					return;
				}
				ballAngles[ball] = 90 - ballAngles[ball];
				return;
			}
			ballMovingDown[ball] = !ballMovingDown[ball];
			ballMovingRight[ball] = !ballMovingRight[ball];
			ballAngles[ball] = 90 - ballAngles[ball];
		}
	}

	/**
	 * Binary search for the angle whose table value matches the given value,
	 * kept within 0..90.
	 * 
	 * @param value
	 * @return
	 */
	private int findAngle(int value) {
		int index;
		int step = index = cosTable.length >> 1;
		while (step != 0) {
			int extra;
			// Adds one while the step is above 1 to cover the odd half of the range.
			if ((step >>= 1) <= 1) {
				extra = 0;
			} else {
				extra = 1;
			}
			// Moves down when the table value is larger, so it expects values that grow with the
			// index.
			if (cosTable[index] > value) {
				index -= step + extra;
			} else {
				if (cosTable[index] >= value) {
					return index;
				}
				index += step + extra;
			}
			if (index < 0) {
				index = 0;
				continue;
			}
			if (index > 90) {
				index = 90;
			}
		}
		return index;
	}

	/**
	 * 
	 * @param ball
	 */
	private void clampAngle(int ball) {
		steerAngle(ball);
		// Caps the steered angle at 60.
		if (ballAngles[ball] > 60) {
			ballAngles[ball] = 60;
		}
	}

	/**
	 * Adds a decor tile (a frame of interfaceSheet drawn at x, y) to decorTiles.
	 * 
	 * @param frame
	 *            frame of interfaceSheet
	 * @param x
	 *            x coordinate of the frame
	 * @param y
	 *            y coordinate of the frame
	 * 
	 */
	private void addDecor(int frame, int x, int y) {
		decorTiles[decorCount][0] = frame;
		decorTiles[decorCount][1] = x;
		// No capacity check; decorCount is the next free row.
		decorTiles[decorCount++][2] = y;
	}

	/**
	 * Switches every ball slot to the given ball mode; -1 takes the mode of the
	 * first ball for the sizes.
	 * 
	 * @param mode
	 */
	private void applyBallMode(int mode) {
		ballMode = mode;
		int sizeMode = mode;

		for (int i = 0; i < ballSlotCount; i++) {
			// For -1 the mode of the first ball is taken once and used for all balls.
			if (sizeMode == -1) {
				sizeMode = balls[i][9];
			}
			ballSizes[i][0] = ballFrameHeights[sizeMode][ballSizes[i][1] >> 1] >> 1;
		}

		int flag = -1;
		// Modes 1 to 3 set flag 3 to 5; other modes leave balls[i][8] as it is.
		if (mode == 1) {
			flag = 3;
		} else if (mode == 2) {
			flag = 4;
		} else if (mode == 3) {
			flag = 5;
			blastPhase = 0;
		}
		for (int i = 0; i < ballSlotCount; i++) {
			if (flag != -1) {
				balls[i][8] = flag;
			}
			balls[i][7] = ballModeFrames[mode][ballSizes[i][1]];
			balls[i][9] = mode;
			resizeBall(i, true);
		}
	}

	/**
	 * Centers the label of the given slot on the width of the value's text.
	 * 
	 * @param slot
	 * @param value
	 */
	private void centerLabel(int slot, int value) {
		// hudLayout[slot][2] is the center; a text 21 wide starts 11 to its left.
		hudLayout[slot][0] = hudLayout[slot][2] - (GameUtil.stringWidth("" + value, (byte) 1) + 1 >> 1);
	}


	public final void update() {
		// A fresh table each frame, with one row per ball slot, so a hit from the last frame is
		// never applied again.
		hitResults = new int[10][3];
		for (int ball = 0; ball < ballSlotCount; ball++) {
			if (!ballActive[ball] || !ballReleased[ball])
				continue;
			explosionActive = false;
			// lowest position a ball may reach before it counts as fallen
			int bottomLine = fieldBottom - (ballSizes[ball][0] << 1)
					- (GameUtil.frameSize(spriteSheet, 109, 1) >> 1);
			// Balls whose [7] is 6 skip the wall and floor checks.
			if (balls[ball][7] != 6) {
				if (balls[ball][2] <= fieldTop) {
					ballAngles[ball] += 3;
					ballMovingDown[ball] = true;
					clampAngle(ball);
					// Positions use 10 fraction bits, so 1024 is one pixel. The ball is moved back
					// by its overshoot plus one pixel: a top of fieldTop - 3000 becomes fieldTop +
					// 1024. Only one wall is handled per frame, and the top wall goes first.
					balls[ball][2] += Math.abs(fieldTop - balls[ball][2]) + 1024;
					updateBounds(ball, true);
				} else if (balls[ball][1] <= fieldLeft) {
					ballMovingRight[ball] = true;
					clampAngle(ball);
					balls[ball][1] += Math.abs(fieldLeft - balls[ball][1]) + 1024;
					updateBounds(ball, true);
				} else if (balls[ball][5] >= fieldRight) {
					ballMovingRight[ball] = false;
					clampAngle(ball);
					balls[ball][1] -= Math.abs(fieldRight - balls[ball][5]) + 1024;
					updateBounds(ball, true);
				} else if (balls[ball][2] >= bottomLine) {
					// In multi-ball mode a fallen ball is removed even while a shield is up.
					// Otherwise a life is lost only with no shield left, and only once until
					// lifeLostShown is cleared.
					if (multiBallMode || ballCount > 1) {
						loseBall(ball, true);
					} else if (lifeLostShown && GameUtil.animationFrame("3", "/exterier.anm2", playTime, false) < 0) {
						// The life-lost animation has played: the last ball is gone.
						lifeLostShown = false;
						loseBall(ball, true);
					} else if (shieldHits == 0 && !lifeLostShown) {
						lifeLostShown = true;
						GameUtil.playAnimation("3", "/exterier.anm2", playTime);
						lifeLostTime = (int) playTime;
						lifeLostPosition[0] = balls[ball][3] >> fixedShift;
						lifeLostPosition[1] = balls[ball][4] >> fixedShift;
					}
				}
			}

			// the shield bounces the ball back up and records a hit effect
			if (shieldHits != 0 && balls[ball][2] >= bottomLine) {
				balls[ball][2] = bottomLine - 1;
				ballMovingDown[ball] = false;
				clampAngle(ball);
				shieldHits--;
				if (shieldHits == 0) {
					keysSwapped = true;
					GameUtil.playAnimation("6", "/exterier.anm2", playTime);
					GameUtil.playAnimation("2", "/exterier.anm2", playTime);
					shieldBreakTime = (int) playTime;
				}
				// shieldCracks[0] is the count of used entries. Each hit appends an x,y pair
				// after it, and [0] >> 1 is the effect's index into EFFECT_FRAMES.
				shieldCracks[shieldCracks[0] + 1] = (balls[ball][3] >> fixedShift)
						- (GameUtil.frameSize(spriteSheet, GameConstants.EFFECT_FRAMES[shieldCracks[0] >> 1], 0) >> 1);
				// This centres the frame in a strip shieldHeight tall at the screen bottom. With
				// screenHeight 208, shieldHeight 20 and a frame 10 high, y is 208 - 10 - 5 = 193.
				shieldCracks[shieldCracks[0] + 2] = screenHeight
						- GameUtil.frameSize(spriteSheet, GameConstants.EFFECT_FRAMES[shieldCracks[0] >> 1], 1)
						- ((shieldHeight - GameUtil.frameSize(spriteSheet, GameConstants.EFFECT_FRAMES[shieldCracks[0] >> 1], 1)) >> 1);
				shieldCracks[0] += 2;
			}

			if (blastPhase != 1 && paddleActive) {
				boolean hit = false;
				// paddle springs back after a bounce
				if (paddleBounce != 0) {
					// The dip lasts 100 units of deltaTime. Then the paddle rises 2048 (two
					// pixels) and a caught ball rises with it, so it stays seated on the paddle.
					if (bounceTimer - deltaTime > 0L) {
						bounceTimer = (int) (bounceTimer - deltaTime);
					} else {
						bounceTimer = 100;
						paddleBounds[1] -= 2048;
						paddleBounce = 0;
						if (catchEnabled && ballHeld) {
							balls[heldBall][2] -= 2048;
							updateBounds(heldBall, false);
						}
						paddleDirty = true;
					}
				}
				if (balls[ball][6] >= paddleBounds[5] + paddleTopInset) {
					if (ballMovingDown[ball]
							&& balls[ball][2] <= paddleBounds[1] + paddleTopInset
							&& balls[ball][6] >= paddleBounds[1] + paddleTopInset) {
						if (balls[ball][3] >= paddleBounds[0] && balls[ball][3] <= paddleBounds[2]) {
							if (canBounce(ball)) {
								bounceOffPaddle(ball);
							}
							// hit is set even when canBounce refuses, so the sound and the paddle
							// dip still happen.
							hit = true;
						} else if (balls[ball][5] >= paddleBounds[0] && balls[ball][3] <= paddleBounds[0]) {
							if (canBounce(ball)) {
								bounceCorner(ball, 3);
							}
							hit = true;
						} else if (balls[ball][3] >= paddleBounds[2] && balls[ball][1] <= paddleBounds[2]) {
							if (canBounce(ball)) {
								bounceCorner(ball, 0);
							}
							hit = true;
						}
					}

					if (ballMovingRight[ball]) {
						if (balls[ball][1] <= paddleBounds[0] && balls[ball][5] >= paddleBounds[0]) {
							if (balls[ball][4] >= paddleBounds[1] + paddleTopInset && balls[ball][4] <= paddleBounds[3]) {
								ballMovingRight[ball] = false;
								hit = true;
							} else if (balls[ball][4] >= paddleBounds[3] && balls[ball][2] <= paddleBounds[3]) {
								bounceCorner(ball, 2);
								hit = true;
							}
						}
					} else {
						if (balls[ball][1] <= paddleBounds[2] && balls[ball][5] >= paddleBounds[2]) {
							if (balls[ball][4] >= paddleBounds[1] + paddleTopInset && balls[ball][4] <= paddleBounds[3]) {
								ballMovingRight[ball] = true;
								hit = true;
							} else if (balls[ball][4] >= paddleBounds[3] && balls[ball][2] <= paddleBounds[3]) {
								bounceCorner(ball, 1);
								hit = true;
							}
						}
					}

					if (!paddleDirty) {
						if (balls[ball][6] >= paddleBounds[1] + paddleTopInset) {
							if (balls[ball][5] >= paddleBounds[0] && balls[ball][5] <= paddleBounds[2]) {
								paddleDirty = true;
							} else if (balls[ball][1] < paddleBounds[0]) {
								paddleDirty = false;
							} else if (balls[ball][1] > paddleBounds[2]) {
								paddleDirty = false;
							} else {
								paddleDirty = true;
							}
						} else {
							paddleDirty = false;
						}
					}

					if (hit) {
						// The paddle dips only while no dip is pending, which keeps the 2048 down
						// and up moves paired.
						if (paddleBounce == 0) {
							audio.play(2);
							paddleBounce = 1;
							paddleBounds[1] += 2048;
							if (catchEnabled && ballHeld) {
								balls[heldBall][2] += 2048;
								updateBounds(heldBall, false);
							}
							paddleDirty = true;
						}
						clampAngle(ball);
						if (balls[ball][8] == 5 && balls[ball][9] == 3) {
							explodeOnPaddle(ball);
						}
					}
				}
			}

			if (!controller.isBoss()) {
				if (pendingExplosionCount > 0) {
					collideWithBricks(ball, 0, 1, pendingExplosionCount);
					explosionActive = false;
				}
				// -1 means no brick was hit. Both passes record into this row, and the hit is
				// applied once after them.
				hitResults[ball][0] = -1;
				collideWithBricks(ball, 0, 0, 0);
				collideWithBricks(ball, 0, 1, 0);
				if (hitResults[ball][0] > -1) {
					applyHit(hitResults[ball][1], hitResults[ball][2], ball, hitResults[ball][0]);
				}
			}
		}

		if (trackingEnabled) {
			int lastBall = 0;
			// Only slots 0 to 6 hold balls, because slot 7 is scratch space for drifting bricks. If
			// none is active, lastBall stays 0.
			for (int n = 0; n < 7; n++) {
				if (ballActive[n]) {
					lastBall = n;
				}
			}
			int width = GameUtil.frameSize(blockSheet, 79, 0) << fixedShift;
			// The width is in fixed point, but the height covers only half the frame.
			int height = GameUtil.frameSize(blockSheet, 79, 1) << (fixedShift - 1);
			if (balls[lastBall][2] < trackerBounds[2]) {
				trackingEnabled = false;
				score += 100;
				dirtyFlags[1] = true;
				centerLabel(1, score);
			}
			if (GameUtil.intersects(balls[lastBall][1], balls[lastBall][2], balls[lastBall][5], balls[lastBall][6],
					trackerBounds[1], trackerBounds[2], trackerBounds[1] + width, trackerBounds[2] + height)) {
				ballMovingDown[lastBall] = true;
			}
		}
		if (playTime - bonusStartTime > 10000L) {
			trackingEnabled = false;
		}

		for (int bonusIndex = 0; bonusIndex < fallingBonusCount; bonusIndex++) {
			if (!paddleActive || fallingBonuses[bonusIndex][4] < paddleBounds[1] + paddleTopInset)
				continue;
			boolean overPaddle = (fallingBonuses[bonusIndex][3] >= paddleBounds[0] && fallingBonuses[bonusIndex][3] <= paddleBounds[2])
					|| (fallingBonuses[bonusIndex][1] >= paddleBounds[0] && fallingBonuses[bonusIndex][1] <= paddleBounds[2]);
			if (!overPaddle)
				continue;
			audio.play(1);
			// the first pickup of a bonus type only shows its explanation
			if (hintsPending[fallingBonuses[bonusIndex][0] - 1]) {
				hintsPending[fallingBonuses[bonusIndex][0] - 1] = false;
				messageIndex = 226 + fallingBonuses[bonusIndex][0] - 1;
				showScreen(10);
				// The bonus is neither collected nor removed, and the rest of the list waits. With
				// the flag now cleared, a later frame that still finds it over the paddle collects
				// it.
				break;
			}
			showLabel(bonusIndex);
			int type = fallingBonuses[bonusIndex][0];
			if (type == 1) {
				laserEnabled = true;
				catchMode = false;
				ballReleased[heldBall] = true;
				if (!catchMode) {
					catchEnabled = false;
				}
				keysSwapped = catchMode;
				ballHeld = false;
				aimingRight = false;
				servePending = false;
			} else if (type == 2) {
				applyBallMode(1);
			} else if (type == 3) {
				applyBallMode(3);
			} else if (type == 4) {
				applyBallMode(2);
				powerTimer = 30000;
			} else if (type == 5) {
				shieldHits = 3;
			} else if (type == 6) {
				if (!trackingEnabled) {
					spawnBalls(3, false, false);
					applyBallMode(ballMode);
					if (servePending) {
						ballReleased[heldBall] = true;
						if (!catchMode) {
							catchEnabled = false;
						}
						keysSwapped = catchMode;
						ballHeld = false;
						aimingRight = false;
						servePending = false;
					}
				}
			} else if (type == 7) {
				catchEnabled = true;
				catchMode = true;
				laserEnabled = false;
			} else if (type == 8) {
				slowTimer = 10000;
				// Multiplying before dividing keeps whole results: a basePaddleTopSpeed of 7 gives 3
				// here and 14 for type 12.
				paddleTopSpeed = 50 * basePaddleTopSpeed / 100;
				for (int n = 0; n < ballSlotCount; n++) {
					if (ballSpeeds[n] >= baseSpeed) {
						ballSpeeds[n] -= speedStep;
					}
				}
			} else if (type == 9) {
				// Lives never exceed 9, for every bonus that grants one.
				if (lifeCount < 9) {
					lifeCount++;
				}
				centerLabel(0, lifeCount);
				dirtyFlags[0] = true;
			} else if (type == 10) {
				if (paddleSize < 8) {
					paddleSize++;
				}
				resizePaddle(bonusIndex);
			} else if (type == 11) {
				trackerBounds[0] = 1;
				// The bonus is centred on ball 0's x. Its top sits three quarters of the way from
				// fieldTop to the paddle top, less one frame height: with fieldTop 0 and paddle
				// top 204800, that is 153600 minus the height.
				trackerBounds[1] = balls[0][3] - (GameUtil.frameSize(blockSheet, 79, 0) << (fixedShift - 1));
				trackerBounds[2] = fieldTop + 3 * (paddleBounds[1] - fieldTop) / 4
						- (GameUtil.frameSize(blockSheet, 79, 1) << fixedShift);
				// Every active ball is turned into a life. Only when it is the sole ball is it
				// lost with true.
				for (int n = 0; n < 7; n++) {
					if (ballActive[n]) {
						if (ballCount > 1) {
							if (lifeCount < 9) {
								lifeCount++;
							}
							loseBall(n, false);
						} else {
							if (lifeCount < 9) {
								lifeCount++;
							}
							loseBall(n, true);
						}
					}
				}
				trackingEnabled = true;
				bonusStartTime = playTime;
			} else if (type == 12) {
				fastTimer = 10000;
				paddleTopSpeed = 100 * basePaddleTopSpeed / 50;
				for (int n = 0; n < ballSlotCount; n++) {
					if (ballSpeeds[n] <= baseSpeed) {
						ballSpeeds[n] += speedStep;
					}
				}
			} else if (type == 13) {
				rockTimer = 10000;
				rockPending = true;
			} else if (type == 14) {
				freezeTimer = 2500;
				paddleMovable = false;
			} else if (type == 15) {
				shieldActive = true;
				powerStartTime = playTime;
			} else if (type == 16) {
				if (paddleSize > 0) {
					paddleSize--;
				}
				resizePaddle(bonusIndex);
			} else if (type == 17) {
				coins++;
				// Every 15th coin grants a life and resets the counter, while levelCoins keeps
				// counting.
				if (coins == 15) {
					coins = 0;
					if (lifeCount < 9) {
						lifeCount++;
					}
					centerLabel(0, lifeCount);
					dirtyFlags[0] = true;
				}
				dirtyFlags[2] = true;
				centerLabel(2, coins);
				levelCoins++;
			}
			removeBonus(bonusIndex);
		}

		if (!controller.isBoss()) {
			// bulletMax is inclusive, and freed slots hold -1.
			for (int shot = 0; shot < bulletMax + 1; shot++) {
				if (bullets[shot][0] != -1) {
					collideWithBricks(shot, 2, 1, 0);
					collideWithBricks(shot, 2, 0, 0);
				}
			}
		}

		if (!controller.isBoss()) {
			// slot 7 takes the bounds of a drifting brick to test it against the others
			for (int drift = 0; drift < lastDriftSlot + 1; drift++) {
				if (driftSlots[drift][2] != -1) {
					int brick = driftSlots[drift][2];
					// Row 7 of balls and of ballSizes is overwritten here, so both need at least
					// eight rows. The radius is half the brick height, and [8] = 11 marks the
					// entry as a brick.
					balls[7][1] = bricks[brick][1];
					balls[7][2] = bricks[brick][2];
					balls[7][3] = bricks[brick][1] + ((bricks[brick][3] - bricks[brick][1]) >> 1);
					balls[7][4] = bricks[brick][2] + ((bricks[brick][4] - bricks[brick][2]) >> 1);
					balls[7][5] = bricks[brick][3];
					balls[7][6] = bricks[brick][4];
					balls[7][8] = 11;
					ballSizes[7][0] = (bricks[brick][4] - bricks[brick][2]) >> 1;
					collideWithBricks(7, 0, 0, 0);
					collideWithBricks(7, 0, 1, 0);
				}
			}
		}

		if (controller.isBoss()) {
			hitResults[0][0] = -1;
			controller.step();
			// This result is always applied to slot 0.
			if (hitResults[0][0] > -1) {
				applyHit(hitResults[0][1], hitResults[0][2], 0, hitResults[0][0]);
			}
		}
	}


    // Tests the ball or shot hitter (hitterType 0 ball, 2 shot) against the bricks: pass 0 the moving
    // group bricks, pass 1 the bricks listed in the grid cells it covers. With pendingCount > 0 it
    // handles the bricks queued in pendingExplosions instead.
    private void collideWithBricks(int hitter, int hitterType, int pass, int pendingCount) {
        if (pendingCount <= 0) {
            if (pass == 0) {
                this.collideWithBrickList(0, 0, hitter, pass, hitterType);
                this.visitedCount = 0;
                return;
            }

            int bottomRow = 0;
            if (hitterType == 0) {
                // Only a ball (hitterType 0) takes bottomRow from its bottom edge; for a shot it stays 0.
                bottomRow = this.balls[hitter][6] >> this.cellShift;
            }
 
            if (bottomRow >= GameCanvas.screenHeight) {
                this.visitedCount = 0;
                return;
            }
 
            int[] cellRect;
            // A value of 1 in slot 4 would end the call with no brick tested; computeCellRange always
            // leaves it 0.
            if ((cellRect = this.computeCellRange(0, 0, 0, bottomRow, 1, hitter, hitterType))[4] == 1) {
                return;
            }
 
            int left = cellRect[0];
            int top = cellRect[1];
            int right = cellRect[2];
            int bottom = cellRect[3];
 
            for (int i = 0; i < this.spanBuffer.length; ++i) {
                this.spanBuffer[i][0] = 0;
                this.spanBuffer[i][1] = 0;
            }
 
            int idx = 0;
            int row;
            int column;
            // Grid cells are listed column by column, (right-left+1)*(bottom-top+1) in all. For
            // example, left=2, right=4, top=1, bottom=2 gives 6 entries, so spanBuffer must be at
            // least that long.
            if (left == right) {
                this.spanBuffer[0][0] = left;
                this.spanBuffer[idx++][1] = top;
                if (top != bottom) {
                    for (row = top + 1; row <= bottom; ++row) {
                        this.spanBuffer[idx][0] = left;
                        this.spanBuffer[idx++][1] = row;
                    }
                }
            } else {
                for (column = left; column <= right; ++column) {
                    this.spanBuffer[idx][0] = column;
                    this.spanBuffer[idx++][1] = top;
                    if (top != bottom) {
                        for (row = top + 1; row <= bottom; ++row) {
                            this.spanBuffer[idx][0] = column;
                            this.spanBuffer[idx++][1] = row;
                        }
                    }
                }
            }

            for (int j = 0; j < idx; ++j) {
                this.collideWithBrickList(this.spanBuffer[j][0], this.spanBuffer[j][1], hitter, pass, hitterType);
            }

        } else {
            // The pending bricks are copied and cleared before processing, so collideWithBrickList
            // can queue new pendingExplosions entries without them being handled in this pass.
            // pendingCount counts the entries and must not exceed pendingExplosions.length.
            int[] pendingBricks = new int[pendingCount];

            for (int i = 0; i < pendingCount; i++) {
                pendingBricks[i] = this.pendingExplosions[i];
                this.pendingExplosions[i] = 0;
            }

            this.pendingExplosionCount = 0;
            for (int i = 0; i < pendingCount; i++) {
                // explosionActive is cleared before each entry, so each queued brick can build its own
                // blast.
                this.explosionActive = false;
                this.collideWithBrickList(pendingBricks[i], -1, hitter, pass, hitterType);
            }
        }
        this.visitedCount = 0;
    }

    // Appends an effect entry to effectList: sequence effectId of boom.anm2 at pixel x, y, started at
    // startTime (-1 loops it), and kind, ball and partnerBrick (kind 1: ball went through a teleport to
    // partnerBrick, and endEffect makes it active again).
    public static void addEffect(int effectId, int x, int y, int startTime, int kind, int ball, int partnerBrick) {
        int[] entry = new int[7];
        entry[0] = effectId;
        entry[1] = x;
        entry[2] = y;
        entry[3] = startTime;
        entry[4] = kind;
        entry[5] = ball;
        entry[6] = partnerBrick;
        // effectList needs a free slot at effectCount.
        effectList[effectCount] = entry;
        ++effectCount;
    }


	private void collideWithBrickList(int columnOrBrick, int row, int hitter, int pass, int hitterType) {
		int brickCount;

        if (row == -1) {
            brickCount = 1;
		}
		else if (pass == 0) {
            brickCount = groupBricks.length;
		}
		else {
            brickCount = cellBricks[columnOrBrick][row].length;
		}

		for (int i = 0; i < brickCount; ++i) {
			int brick;

			if (row == -1) {
                brick = columnOrBrick;
			}
			else if (pass == 0) {
                brick = groupBricks[i];
                // Skips bricks with no hits left and bricks whose group has its [1] set to 1.
                if (bricks[brick][7] <= 0 || pass == 0 && groups[brickGroups[brick]][1] == 1) {
                    continue;
                }
			}
			else {
                brick = cellBricks[columnOrBrick][row][i];
                // Cell lists store brick index plus one, and a zero marks the end. Reaching it
                // returns from the whole method, not only this loop.
                if (--brick < 0) {
                    return;
				}
                if (bricks[brick][7] <= 0) {
                    continue;
                }

                int seen = 0;

                // visitedBricks[0..visitedCount) holds bricks already handled in this pass. visitedCount is
                // never reset here, so a brick listed in several cells is processed once until the
                // caller clears it.
                for (int k = 0; k < visitedCount; ++k) {
                    if (visitedBricks[k] == brick) {
                        seen = 1;
                        break;
                    }
                }

				if (seen != 0) {
                    continue;
                }

                visitedBricks[visitedCount++] = brick;
			}

            // A ball (not a queued blast brick) is tested against the brick's bounding box before any
            // per-type work.
            if (row != -1 && hitterType == 0) {
                if (!GameUtil.intersects(balls[hitter][1], balls[hitter][2], balls[hitter][5], balls[hitter][6],
						bricks[brick][1], bricks[brick][2], bricks[brick][3],
						bricks[brick][4])) {
					continue;
				}
            }

			if (hitterType == 0 || hitterType == 2) {
				boolean testHit = false;
				boolean noDamage = false;
                boolean passThrough = false;
                int insideOnly = 0;
                int immuneSide = 0;
                int hitSide = -1;

				// The brick type [6] sets the flags. testHit only requests a collision test. noDamage
				// also requests one but blocks the damage and scoring path below, so the brick
				// is touched without being consumed.
				if (bricks[brick][6] == 0 || bricks[brick][6] == 25) {
					noDamage = true;
				}
				else if (bricks[brick][6] == 1 || bricks[brick][6] == 5
                    || bricks[brick][6] == 4 || bricks[brick][6] == 2
                    || bricks[brick][6] == 3 || bricks[brick][6] == 30
                    || bricks[brick][6] == 33 || bricks[brick][6] == 34
                    || bricks[brick][6] == 38 || bricks[brick][6] == 39
                    || bricks[brick][6] == 41) {
                    testHit = true;
                }
                else if (bricks[brick][6] == 19 || bricks[brick][6] == 1019
                    || bricks[brick][6] == 2019 || bricks[brick][6] == 3019) {
                    testHit = true;
                    // A 19-family brick with a live kind-19 timedBricks entry ([6] > 0) is passed through
                    // and takes no damage until that entry runs out.
                    if (timedBrickCount > 0) {
                        for (int k = 0; k < timedBrickCount; ++k) {
                            int[] timedBrick;
                            if ((timedBrick = timedBricks[k]) != null && timedBrick[0] == brick
                                && timedBrick[1] == 19 && timedBrick[6] > 0) {
                                passThrough = true;
                                noDamage = true;
                            }
                        }
                    }
                }
                else if (bricks[brick][6] == 35 || bricks[brick][6] == 37
                    || bricks[brick][6] == 36) {
                    noDamage = true;
                }
                else if (bricks[brick][6] == 6) {
                    testHit = true;
                    immuneSide = 2;
                }
                else if (bricks[brick][6] == 7) {
                    testHit = true;
                    immuneSide = 1;
                }
                else if (bricks[brick][6] == 8) {
                    testHit = true;
                    immuneSide = 3;
                }
                else if (bricks[brick][6] == 9) {
                    testHit = true;
                    immuneSide = 4;
                }
                else if (bricks[brick][6] == 10) {
                    noDamage = true;
                }
                else if (bricks[brick][6] == 1010) {
                    testHit = true;
                }
                else if (bricks[brick][6] == 21 || bricks[brick][6] == 20
						|| bricks[brick][6] == 22	|| bricks[brick][6] == 23
						|| bricks[brick][6] == 24) {
					// [8] == -1 marks a brick queued in pendingExplosions by an earlier blast. It skips
					// geometry and counts as hit when reprocessed.
					if (bricks[brick][8] != -1) {
						testHit = true;
					}
					else {
						hitSide = 1;
						noDamage = false;
					}
                }
                else if (bricks[brick][6] == 14 || bricks[brick][6] == 1014) {
                    testHit = true;
                }
                else if (bricks[brick][6] == 17 || bricks[brick][6] == 16
                    || bricks[brick][6] == 26) {
                    noDamage = true;
                }
                else if (bricks[brick][6] == 13) {
                    passThrough = true;
                    insideOnly = 1;
                }

                if (hitterType == 0) {
					// Ball modes ([8]) 1 to 3 make every hit pass through and damage. Types 0, 25 and 35
					// to 37 keep their normal no-damage behaviour.
					if (balls[hitter][8] > 0 && balls[hitter][8] < 4) {
						passThrough = true;
						noDamage = false;
						if (bricks[brick][6] == 0 || bricks[brick][6] == 25
							|| bricks[brick][6] == 35
							|| bricks[brick][6] == 37
							|| bricks[brick][6] == 36) {
							passThrough = false;
							noDamage = true;
						}
					}
					else if (balls[hitter][8] == 4) {
						noDamage = false;
						testHit = true;
					}
					else if (balls[hitter][8] == 5 && blastPhase == 1) {
						passThrough = true;
						noDamage = false;
					}
				}

				if (testHit || noDamage || passThrough) {
                    if (hitterType == 0) {
						// Mode 10 is set on the blast slot 8 (below), so every brick handed to the
						// blast counts as hit without a geometry test.
						if (balls[hitter][8] == 10) {
							hitSide = 1;
						}
						else if (balls[hitter][8] > 0 && balls[hitter][8] < 4
							&& !(bricks[brick][6] == 0
							|| bricks[brick][6] == 25
							|| bricks[brick][6] == 35
							|| bricks[brick][6] == 37
							|| bricks[brick][6] == 36)) {
							hitSide = 1;
						}
						else {
							// Shape [0] is 0 for boxes and 1 for circles. Any other shape leaves
							// hitSide at -1.
							if (bricks[brick][0] == 0) {
								hitSide = checkBoxCollision(hitter, passThrough, immuneSide, bricks[brick][1],
									bricks[brick][2], bricks[brick][3], bricks[brick][4]);
							}
							else if (bricks[brick][0] == 1) {
								// round brick: push the ball out and reflect its angle
								int radius = bricks[brick][5] >> 1;
								// Positions are fixed point with 10 fraction bits. [5] is the
								// diameter, so radius is half of it. distX and distY run
								// from the circle centre to the ball centre ([3], [4]). reach is
								// radius plus the ball's half size: radius 8192 and half size 4096
								// give 12288.
								long distX = balls[hitter][3] - bricks[brick][1] - radius;
								long distY = balls[hitter][4] - bricks[brick][2] - radius;
								int reach = (bricks[brick][5] >> 1) + ballSizes[hitter][0];
								int distance = integerSqrt(distX * distX + distY * distY);

								if (distance >= reach) {
									hitSide = -1;
								}
								else if (insideOnly != 0) {
									// insideOnly is set only for type 13, which counts only
									// once the ball centre is inside the circle, not on first
									// touch.
									if (distance <= radius) {
										hitSide = 1;
									}
									else {
										hitSide = -1;
									}
								}
								else if (passThrough) {
									hitSide = 1;
								}
								else {
									int overlap = reach - distance;
									// The push is the overlap plus a quarter of it plus 256, a
									// quarter pixel at fixedShift 10. An overlap of 1024 (one
									// pixel) pushes 1024 + 256 + 256 = 1536, which leaves a gap so
									// the next frame does not hit again.
									int push = overlap + ((overlap >> 2) + 256);
									// distX divided by the distance with its fixed-point scale
									// dropped gives the cosine scaled by 1024, and findAngle
									// turns that into an index shared by cosTable and sinTable.
									int sinIndex = findAngle(Math.abs((int) distX / (distance >> fixedShift)));
									int pushX = push * cosTable[sinIndex] >> fixedShift;
									int pushY = push * sinTable[sinIndex] >> fixedShift;
									int circleRadius = bricks[brick][5] >> 1;
									int circleQuadrant;
									// The quadrant compares the ball centre with the brick's
									// centre ([3]/[4] minus the radius). 1 is left-above, 2
									// left-below, 3 right-above and 4 right-below, and the ball is
									// pushed away on both axes to match.
									if (balls[hitter][3] < bricks[brick][3] - circleRadius) {
										circleQuadrant = balls[hitter][4] < bricks[brick][4] - circleRadius ? 1 : 2;
									}
									else {
										circleQuadrant = balls[hitter][4] < bricks[brick][4] - circleRadius ? 3 : 4;
									}

									if (circleQuadrant == 1) {
										balls[hitter][1] -= pushX;
										balls[hitter][2] -= pushY;
									} else if (circleQuadrant == 2) {
										balls[hitter][1] -= pushX;
										balls[hitter][2] += pushY;
									} else if (circleQuadrant == 3) {
										balls[hitter][1] += pushX;
										balls[hitter][2] -= pushY;
									} else {
										balls[hitter][1] += pushX;
										balls[hitter][2] += pushY;
									}

									// [1] and [2] moved, so the derived bounds must be recomputed
									// before the angle step reads the ball again.
									updateBounds(hitter, true);
									int angleIndex = findAngle(Math.abs((int) distX / (reach >> fixedShift)));
									int currentAngle = ballAngles[hitter];
									int contactAngle = 90 - angleIndex;
									int relAngle;
									if (circleQuadrant != 1 && circleQuadrant != 4) {
										// ballAngles holds only a magnitude from 0 to 90. ballMovingRight
										// and ballMovingDown hold the horizontal and vertical sense. Equal
										// flags reverse how the contact angle combines with the current one.
										if (!ballMovingRight[hitter] && !ballMovingDown[hitter] || ballMovingRight[hitter] && ballMovingDown[hitter]) {
											relAngle = contactAngle - currentAngle;
										} else {
											relAngle = contactAngle + currentAngle;
										}
									} else if (!ballMovingRight[hitter] && !ballMovingDown[hitter] || ballMovingRight[hitter] && ballMovingDown[hitter]) {
										relAngle = contactAngle + currentAngle;
									} else {
										relAngle = contactAngle - currentAngle;
									}

									// Folds the relative angle into 0..90 so the band tests below
									// need not handle signs.
									int incidence = relAngle > 90 ? 180 - relAngle : Math.abs(relAngle);
									// Depending on which band the incidence falls in, one or both
									// direction flags flip. This is how the bounce reverses the
									// horizontal and/or vertical motion.
									if (contactAngle < 45) {
										if (incidence >= contactAngle && incidence <= 90 - contactAngle) {
											ballMovingRight[hitter] = !ballMovingRight[hitter];
										} else if (incidence > 90 - contactAngle && incidence <= 90) {
											ballMovingRight[hitter] = !ballMovingRight[hitter];
											ballMovingDown[hitter] = !ballMovingDown[hitter];
										}
									} else if (incidence >= 90 - contactAngle && incidence <= contactAngle) {
										ballMovingDown[hitter] = !ballMovingDown[hitter];
									} else if (incidence > contactAngle && incidence <= 90) {
										ballMovingRight[hitter] = !ballMovingRight[hitter];
										ballMovingDown[hitter] = !ballMovingDown[hitter];
									}

									int reflected;
									if (incidence <= 90 - contactAngle) {
										if (currentAngle < incidence) {
											reflected = contactAngle + incidence;
										} else if (currentAngle < contactAngle) {
											reflected = contactAngle + incidence;
										} else {
											reflected = contactAngle - incidence;
										}
									} else if (currentAngle < 90 - incidence || currentAngle < 90 - contactAngle) {
										reflected = 180 - contactAngle - incidence;
									} else {
										reflected = contactAngle - incidence;
									}
									// Folds the result back into 0..90, because direction lives in
									// the flags and not in the angle.
									reflected = reflected > 90 ? reflected - 90 : Math.abs(reflected);

									ballAngles[hitter] = reflected;
									hitSide = 1;
								}
							}

							if (balls[hitter][8] == 5) {
								blastReady = true;
							}
						}
                    }
					else if (hitterType == 2) {
						// A kind-1 shot sets [7] to 1 so the decrement below brings a
						// damageable brick straight to zero. noDamage bricks keep their count.
						if (GameUtil.intersects(bullets[hitter][1], bullets[hitter][2],
							bullets[hitter][3], bullets[hitter][4],
							bricks[brick][1], bricks[brick][2],
							bricks[brick][3], bricks[brick][4])) {
							if (bullets[hitter][0] == 1 && !noDamage) {
								bricks[brick][7] = 1;
							}

							removeBullet(hitter);
							hitSide = 1;
							addEffect(9, bullets[hitter][1] >> fixedShift, bullets[hitter][2] >> fixedShift, (int) playTime, 0, 0, 0);
						}
					}
                }

				if (bricks[brick][6] == 0 || bricks[brick][6] == 25) {
					if (hitSide >= 0) {
						addEffect(10, bricks[brick][1] >> fixedShift, bricks[brick][2] >> fixedShift, (int) playTime, 3, 0, 0);
					}
				}

				if (hitSide >= 0 && hitSide <= 4) {
					// The two speed passes run in this order. With baseSpeed 10 and speedStep
					// 3, 8 goes to 11 and back to 8, 6 ends at 9, 10 stays 10 and 12 ends at 9.
					if (bricks[brick][6] == 17 || bricks[brick][6] == 16) {
						if (hitterType == 0) {
							score += 15;
							if (Math.abs(random.nextInt() % 2) == 1) {
								if (hitSide == 1) {
									ballMovingRight[hitter] = !ballMovingRight[hitter];
								} else if (hitSide == 2) {
									ballMovingDown[hitter] = !ballMovingDown[hitter];
								} else if (hitSide == 3) {
									ballMovingRight[hitter] = !ballMovingRight[hitter];
								} else if (hitSide == 4) {
									ballMovingDown[hitter] = !ballMovingDown[hitter];
								}
							}

							ballAngles[hitter] = Math.abs(random.nextInt() % 90);
							fastTimer = 10000;

							for (int j = 0; j < ballSlotCount; ++j) {
								if (ballSpeeds[j] <= baseSpeed) {
									ballSpeeds[j] += speedStep;
								}
							}

							slowTimer = 10000;

							for (int k = 0; k < ballSlotCount; ++k) {
								if (ballSpeeds[k] >= baseSpeed) {
									ballSpeeds[k] -= speedStep;
								}
							}
						}
					}
					else if (bricks[brick][6] == 26) {
						++score;
						if (balls[hitter][3] <= bricks[brick][1] + (bricks[brick][3] - bricks[brick][1] >> 1)) {
							ballMovingRight[hitter] = false;
						}
						else {
							ballMovingRight[hitter] = true;
						}

						ballAngles[hitter] = 90;
					}
					else if (bricks[brick][6] == 35 && bricks[brick][10] != 91
						|| bricks[brick][6] == 36 && bricks[brick][10] != 93
						|| bricks[brick][6] == 37 && bricks[brick][10] != 95) {
						int[] newTimedBrick = new int[9];
						if (bricks[brick][6] == 35) {
							newTimedBrick[0] = brick;
							newTimedBrick[1] = 35;
							newTimedBrick[8] = 5;
							bricks[brick][10] = 91;
						}
						else if (bricks[brick][6] == 36) {
							newTimedBrick[0] = brick;
							newTimedBrick[1] = 36;
							newTimedBrick[8] = 7;
							bricks[brick][10] = 93;
						}
						else if (bricks[brick][6] == 37) {
							newTimedBrick[0] = brick;
							newTimedBrick[1] = 37;
							newTimedBrick[8] = 3;
							bricks[brick][10] = 95;
						}

						newTimedBrick[6] = 1;
						newTimedBrick[7] = 1000;
						newTimedBrick[2] = bricks[brick][1];
						newTimedBrick[3] = bricks[brick][2];
						newTimedBrick[4] = bricks[brick][3];
						newTimedBrick[5] = bricks[brick][4];
						timedBricks[timedBrickCount] = newTimedBrick;
						++timedBrickCount;
						redrawBrick(brick, true);
						score += 20;
					}
				}

				// In ball mode 4 every contact is reduced to code 0, so even a hit on an
				// immune side (12) counts and damages below.
				if (balls[hitter][8] == 4 && hitSide >= 0) {
					hitSide = 0;
				}

				// Slots 7 (a drifting brick) and 8 (the blast) always take the damage path even for
				// no-damage types.
				if (hitter >= 7) {
					noDamage = false;
				}

				if (hitSide >= 0 && hitSide <= 4 && !noDamage) {
					if (hitterType == 0) {
						audio.play(4);
					}

					// Type 13 never loses hit count. The type-13 branch below also resets it to 1, so it
					// can be used again.
					if (bricks[brick][6] != 13) {
						--bricks[brick][7];
					}

					// In ball modes 1 to 3 a hit destroys the brick outright and counts the mode
					// down. Reaching 1 returns the ball to mode 0 and ballMode to 0.
					if (hitterType == 0
						&& balls[hitter][8] > 0
						&& balls[hitter][8] < 4) {

						if (bricks[brick][6] != 13) {
							bricks[brick][7] = 0;
						}

						if (balls[hitter][8] <= 1) {
							ballMode = 0;
							balls[hitter][8] = 0;
							balls[hitter][9] = 0;
							applyBallMode(0);
							balls[hitter][7] = ballModeFrames[0][ballSizes[hitter][1]];
						}
						else {
							--balls[hitter][8];
						}
					}
					else if (hitterType == 0
						&& balls[hitter][8] == 5) {
						if (blastPhase == 1 && bricks[brick][6] != 13) {
							bricks[brick][7] = 0;
						}
					}
					else if (hitterType == 0
						&& bricks[brick][6] == 13) {
						bricks[brick][7] = 1;
						if (hitter < 7) {
							// Type 13 moves the ball to the edge of its paired brick [9], picking
							// the edge from the direction flags, and randomises the angle.
							int pairedBrick = bricks[brick][9];
							if (ballMovingRight[hitter]) {
								balls[hitter][1] = bricks[pairedBrick][3];
							}
							else {
								balls[hitter][1] = bricks[pairedBrick][1] - ballSizes[hitter][0];
							}

							if (ballMovingDown[hitter]) {
								balls[hitter][2] = bricks[pairedBrick][4];
							}
							else {
								balls[hitter][2] = bricks[pairedBrick][2] - ballSizes[hitter][0];
							}

							updateBounds(hitter, true);
							ballAngles[hitter] = Math.abs(random.nextInt() % 90);
							ballActive[hitter] = false;
							int centerX = bricks[brick][1] + (bricks[brick][3] - bricks[brick][1] >> 1);
							int centerY = bricks[brick][2] + (bricks[brick][4] - bricks[brick][2] >> 1);
							addEffect(8, centerX >> fixedShift, centerY >> fixedShift, (int) playTime, 1, hitter, pairedBrick);
						}
					}

					if (bricks[brick][6] == 4) {
						// paddleSize stays within 0..8: type 4 lowers it, type 5 raises it.
						if (paddleSize > 0) {
							--paddleSize;
						}

						resizePaddle(hitter);
						// hintsPending[15] and hintsPending[9] are cleared before showing their message, so each
						// message appears only once.
						if (hintsPending[15]) {
							hintsPending[15] = false;
							messageIndex = 241;
							showScreen(10);
						}

						showLabel(-3);
					}
					else if (bricks[brick][6] == 5) {
						if (paddleSize < 8) {
							++paddleSize;
						}

						resizePaddle(hitter);
						score += 50;

						if (hintsPending[9]) {
							hintsPending[9] = false;
							messageIndex = 235;
							showScreen(10);
						}

						showLabel(-2);
					}
					else if (bricks[brick][6] == 14) {
						// Type 14 becomes 1014 with one hit left, so the first hit changes its
						// look instead of removing it.
						bricks[brick][7] = 1;
						bricks[brick][6] = 1014;
						bricks[brick][10] = 51;
						redrawBrick(brick, true);
					}
					else if (bricks[brick][6] == 1010) {
						for (int i1 = 0; i1 < toggleBrickCount; ++i1) {
							if (toggleBricks[i1][0] == brick) {
								score += 5;

								// Removes the matching toggleBricks entry by shifting later entries down,
								// which keeps their order.
								for (int k = i1; k < toggleBrickCount - 1; ++k) {
									toggleBricks[k][0] = toggleBricks[k + 1][0];
									toggleBricks[k][1] = toggleBricks[k + 1][1];
								}

								--toggleBrickCount;
								break;
							}
						}
					} else if (bricks[brick][6] == 2) {
						score += 5;
						// [10] is the brick's frame: each hit moves it to the next one, up to 350.
						if (bricks[brick][10] < 350) {
							++bricks[brick][10];
						}

						if (bricks[brick][7] != 0) {
							if (brick < movingObjectCount) {
								redrawBrick(brick, false);
							} else {
								redrawBrick(brick, true);
							}
						}
					}
					else if (bricks[brick][6] == 3) {
						score += 5;
						if (bricks[brick][10] < 350) {
							++bricks[brick][10];
						}

						if (bricks[brick][7] != 0) {
							if (brick < movingObjectCount) {
								redrawBrick(brick, false);
							} else {
								redrawBrick(brick, false);
								redrawBrick(brick, true);
							}
						}
					}
					else if (bricks[brick][6] == 30) {
						score += 200;
						bricksLeft = 0;
					} else if (bricks[brick][6] == 33) {
						score += 20;
					}
					else if (bricks[brick][6] == 34) {
						score += 30;
					}
					else if (bricks[brick][6] == 38) {
						score += 50;
					}
					else if (bricks[brick][6] == 39) {
						score += 100;
					}
					else if (bricks[brick][6] == 1) {
						if (bricks[brick][10] == 1 || bricks[brick][10] == 2) {
							score += 7;
						}
						else if (bricks[brick][10] == BONUS_FRAMES[0] || bricks[brick][10] == BONUS_FRAMES[1]) {
							score += 15;
						}
						else if (bricks[brick][10] == BONUS_FRAMES[2]) {
							score += 10;
						} else {
							score += 5;
						}
					}
					else if (bricks[brick][6] == 41) {
						score += 10;
						int driftSlot = allocSlot(lastDriftSlot + 1);
						driftSlots[driftSlot][0] = bricks[brick][10];
						getDriftSlots()[getLastDriftSlot()][1] = getBricks()[brick][9];
						getDriftSlots()[getLastDriftSlot()][2] = brick;
						redrawBrick(brick, false);
						// continue skips the removal block below for type 41.
						continue;
					}
					else if (getBricks()[brick][6] != 21
						&& getBricks()[brick][6] != 20
						&& getBricks()[brick][6] != 22
						&& getBricks()[brick][6] != 23
						&& getBricks()[brick][6] != 24) {

						if (getBricks()[brick][6] != 19
							&& getBricks()[brick][6] != 1019
							&& getBricks()[brick][6] != 2019) {

							if (getBricks()[brick][6] == 0) {
								setScore(getScore() + 10);
							}
							else if (getBricks()[brick][6] == 7) {
								setScore(getScore() + 15);
							}
							else if (getBricks()[brick][6] == 6) {
								setScore(getScore() + 15);
							}
							else if (getBricks()[brick][6] == 8) {
								setScore(getScore() + 15);
							}
							else if (getBricks()[brick][6] == 9) {
								setScore(getScore() + 15);
							}  else if (getBricks()[brick][6] == 25
								|| getBricks()[brick][6] == 35
								|| getBricks()[brick][6] == 36
								|| getBricks()[brick][6] == 37) {
								getBricks()[brick][7] = 1;
							}
						}
						else {
							setScore(getScore() + 10);
							int stage = 0;
							if (getTimedBrickCount() > 0) {
								for (int k = 0; k < getTimedBrickCount(); ++k) {
									int[] timedBrick;
									if ((timedBrick = getTimedBricks()[k]) != null && timedBrick[0] == brick
										&& timedBrick[1] == 19) {
										stage = timedBrick[8];
									}
								}
							}

							// Each hit adds 1000 to the type, so 19 becomes 1019, then 2019, then
							// 3019. 3019 fails the 19/1019/2019 test above and scores nothing more. stage
							// comes from the last kind-19 timedBricks entry of this brick: stage 0 shows
							// STAGE_FRAMES[0] and stores 1.
							getBricks()[brick][6] += 1000;
							getBricks()[brick][10] = STAGE_FRAMES[stage++];
							redrawBrick(brick, false);
							int[] newTimedBrick = new int[9];
							newTimedBrick[0] = brick;
							newTimedBrick[1] = 19;
							newTimedBrick[6] = 3000;
							newTimedBrick[7] = 3000;
							newTimedBrick[8] = stage;
							getTimedBricks()[getTimedBrickCount()] = newTimedBrick;
							setTimedBrickCount(getTimedBrickCount() + 1);
							addEffect(EFFECT_TYPES[GameUtil.random(0, EFFECT_TYPES.length)],
								(getBricks()[brick][1] + (getBricks()[brick][3] - getBricks()[brick][1] >> 1)) >> getFixedShift(),
								(getBricks()[brick][2] + (getBricks()[brick][4] - getBricks()[brick][2] >> 1)) >> getFixedShift(),
								(int) getPlayTime(), 0, 0, 0);
						}
					}
					else {
						if (getBricks()[brick][6] != 21 && getBricks()[brick][6] != 20) {
							if (getBricks()[brick][6] == 24) {
								setScore(getScore() + 50);
							}
							else {
								setScore(getScore() + 35);
							}
						}
						else {
							setScore(getScore() + 2);
						}

						// explosionActive is a field, so only one blast is built until it is cleared. Later
						// blasts are queued in pendingExplosions with [8] = -1.
						if (!explosionActive) {
							// blast area around the brick, stored in ball slot 8
							int blastReach = 0;
							int bandWidth = 0;
							int bandHeight = 0;
							boolean horizontalBand = false;
							boolean verticalBand = false;
							// Type 21 reaches 1.5 × brickHeight and type 20 twice that. Types
							// 22 and 23 span a full screen width or height (for example 176 <<
							// 10), and type 24 spans both.
							int centerX = getBricks()[brick][1] + (getBricks()[brick][3] - getBricks()[brick][1] >> 1);
							int centerY = getBricks()[brick][2] + (getBricks()[brick][4] - getBricks()[brick][2] >> 1);
							if (getBricks()[brick][6] == 21) {
								blastReach = 3 * brickHeight >> 1;
							} else if (getBricks()[brick][6] == 20) {
								blastReach = 3 * brickHeight;
							} else if (getBricks()[brick][6] == 22) {
								bandWidth = screenWidth << getFixedShift();
								horizontalBand = true;
							} else if (getBricks()[brick][6] == 23) {
								bandHeight = screenHeight << getFixedShift();
								verticalBand = true;
							} else if (getBricks()[brick][6] == 24) {
								bandWidth = screenWidth << getFixedShift();
								bandHeight = screenHeight << getFixedShift();
								horizontalBand = true;
								verticalBand = true;
							}

							getBalls()[8][1] = centerX - blastReach - bandWidth;
							getBalls()[8][2] = centerY - blastReach - bandHeight;
							getBalls()[8][3] = centerX;
							getBalls()[8][4] = centerY;
							getBalls()[8][5] = centerX + blastReach + bandWidth;
							getBalls()[8][6] = centerY + blastReach + bandHeight;
							ballSizes[8][0] = blastReach + bandWidth + bandHeight;
							if (horizontalBand) {
								// A horizontal band is widened by half the brick's height, and a
								// vertical band by half its width.
								int halfHeight = getBricks()[brick][4] - getBricks()[brick][2] >> 1;
								getBalls()[8][2] -= halfHeight;
								getBalls()[8][6] += halfHeight;
							} else if (verticalBand) {
								int halfWidth = getBricks()[brick][3] - getBricks()[brick][1] >> 1;
								getBalls()[8][1] -= halfWidth;
								getBalls()[8][5] += halfWidth;
							}

							getBalls()[8][8] = 10;
							explosionActive = true;
							collideWithBricks(8, 0, 0, 0);
							collideWithBricks(8, 0, 1, 0);
						} else {
							getPendingExplosions()[pendingExplosionCount++] = (short) brick;
							getBricks()[brick][8] = -1;
						}
					}

					// Only at zero hits: triggers of the brick's brickGroups group count down (only
					// for bricks below movingObjectCount), and bricksLeft drops by one for scoring
					// types but never below zero.
					if (getBricks()[brick][7] == 0) {
						if (brick < getMovingObjectCount()) {
							for (int k = 0; k < triggers.length; ++k) {
								if (triggers[k][4] == brickGroups[brick]) {
									--triggers[k][0];
								}
							}
						}

						if (getBricks()[brick][6] != 0
							&& getBricks()[brick][6] != 25
							&& getBricks()[brick][6] != 17
							&& getBricks()[brick][6] != 26
							&& getBricks()[brick][6] != 16
							&& getBricks()[brick][6] != 13
							&& getBricks()[brick][6] != 5
							&& getBricks()[brick][6] != 4
							&& getBricks()[brick][6] != 35
							&& getBricks()[brick][6] != 37
							&& getBricks()[brick][6] != 36	&& bricksLeft > 0) {
							--bricksLeft;
						}

						getDirtyFlags()[1] = true;
						centerLabel(1, getScore());
						if (getBricks()[brick][8] > 0) {
							spawnBonus(brick, 0);
						}

						destroyBrick(brick);
					}
				}
				else {
					// Plays whenever no damaging contact was made: no contact, an immune side, a no-damage
					// brick, or no test at all (a shot that misses, a brick type that sets no flag).
					getAudio().play(5);
				}
			}
        }
    }


   public final void resizePaddle(int ball) {
      this.updatePaddleBounds(false);
      this.clampPaddle(0);
      if (this.catchEnabled && this.paddleActive) {
         // Centres the held ball on the paddle (paddleBounds[0] + paddleWidth/2) and rests its bottom
         // on paddleBounds[1].
         this.balls[this.heldBall][1] = this.paddleBounds[0] + (this.paddleWidth >> 1) - this.ballSizes[this.heldBall][0];
         this.balls[this.heldBall][2] = this.paddleBounds[1] - (this.ballSizes[this.heldBall][0] << 1);
         this.updateBounds(ball, true);
      }
   }

   /**
    * Drifts the angle toward 45. Values below 10 or above 80 step by 3; others step by a random
    * 0..4, because nextInt() % 5 lies in -4..4 before abs. Exactly 45 is left unchanged.
    */
   private void steerAngle(int ball) {
      if (this.ballAngles[ball] < 10) {
         this.ballAngles[ball] += 3;
      } else if (this.ballAngles[ball] > 80) {
         this.ballAngles[ball] -= 3;
      } else if (this.ballAngles[ball] < 45) {
         this.ballAngles[ball] = this.ballAngles[ball] + Math.abs(this.random.nextInt() % 5);
      } else if (this.ballAngles[ball] > 45) {
         this.ballAngles[ball] = this.ballAngles[ball] - Math.abs(this.random.nextInt() % 5);
      }
   }

   /**
    * Applies a hit (brick or boss) to ball: steers its angle, then moves it in direction, where 0
    * is -y, 2 is +x, 4 is +y and 6 is -x, with odd values being the diagonals between them, and
    * sets ballMovingRight/ballMovingDown to match. Each axis moves by its distance (dx, dy) plus
    * 1, so a zero distance still moves one fixed-point unit.
    */
   private void applyHit(int dx, int dy, int ball, int direction) {
      this.steerAngle(ball);
      if (direction == 4) {
         this.balls[ball][2] = this.balls[ball][2] + dy + 1;
         this.ballMovingDown[ball] = true;
      } else if (direction == 0) {
         this.balls[ball][2] = this.balls[ball][2] - dy - 1;
         this.ballMovingDown[ball] = false;
      } else if (direction == 6) {
         this.balls[ball][1] = this.balls[ball][1] - dx - 1;
         this.ballMovingRight[ball] = false;
      } else if (direction == 2) {
         this.balls[ball][1] = this.balls[ball][1] + dx + 1;
         this.ballMovingRight[ball] = true;
      } else {
         // Diagonals mirror the angle about 45, e.g. 30 becomes 60.
         this.ballAngles[ball] = 90 - this.ballAngles[ball];
         if (direction == 1) {
            this.balls[ball][1] = this.balls[ball][1] + dx + 1;
            this.balls[ball][2] = this.balls[ball][2] - dy - 1;
            this.ballMovingRight[ball] = true;
            this.ballMovingDown[ball] = false;
         } else if (direction == 3) {
            this.balls[ball][1] = this.balls[ball][1] + dx + 1;
            this.balls[ball][2] = this.balls[ball][2] + dy + 1;
            this.ballMovingRight[ball] = true;
            this.ballMovingDown[ball] = true;
         } else if (direction == 5) {
            this.balls[ball][1] = this.balls[ball][1] - dx - 1;
            this.balls[ball][2] = this.balls[ball][2] + dy + 1;
            this.ballMovingRight[ball] = false;
            this.ballMovingDown[ball] = true;
         } else if (direction == 7) {
            this.balls[ball][1] = this.balls[ball][1] - dx - 1;
            this.balls[ball][2] = this.balls[ball][2] - dy - 1;
            this.ballMovingRight[ball] = false;
            this.ballMovingDown[ball] = false;
         }
      }

      this.updateBounds(ball, true);
   }

   /**
    * Pushes ball out of the box left..right (x) by top..bottom (y), judged by the ball's centre
    * ([3],[4]). It returns 1 at once, without a push, when passThrough is set. Otherwise it
    * returns the side hit: 1 top, 2 right, 3 bottom, 4 left. It returns 12 when the side hit is
    * guardedSide (coded 1 top, 2 bottom, 3 left, 4 right), and 0 when the centre lies inside the
    * box.
    */
   public final int checkBoxCollision(int ball, boolean passThrough, int guardedSide, int left, int top, int right, int bottom) {
      if (passThrough) {
         return 1;
      } else {
         int side = -1;
         int pushDir;
         // Centre within the x span: only a vertical push is possible. A centre that is fully
         // inside leaves pushDir at -1 and hitResults[ball][0] at -2.
         if (this.balls[ball][3] >= left && this.balls[ball][3] <= right) {
            if (this.balls[ball][4] <= top) {
               pushDir = 0;
            } else if (this.balls[ball][4] >= bottom) {
               pushDir = 4;
            } else {
               pushDir = -1;
            }

            this.hitResults[ball][0] = -2;
         } else if (this.balls[ball][4] >= top && this.balls[ball][4] <= bottom) {
            if (this.balls[ball][3] <= left) {
               pushDir = 6;
            } else if (this.balls[ball][3] >= right) {
               pushDir = 2;
            } else {
               pushDir = -1;
            }

            this.hitResults[ball][0] = -2;
         } else if (this.balls[ball][3] < left && this.balls[ball][4] <= top) {
            // Corner cases. If the ball is already moving away along one axis (ballMovingRight marks
            // +x, ballMovingDown marks +y, as set by applyHit), the push uses the other axis.
            // Otherwise the push is diagonal.
            if (this.ballMovingRight[ball] && !this.ballMovingDown[ball]) {
               pushDir = 6;
            } else if (!this.ballMovingRight[ball] && this.ballMovingDown[ball]) {
               pushDir = 0;
            } else {
               // Diagonal results are only recorded in hitResults with their distances;
               // applyHit is not called for them here (update() applies them).
               pushDir = 7;
               this.hitResults[ball][0] = 7;
               this.hitResults[ball][1] = Math.abs(left - this.balls[ball][5]);
               this.hitResults[ball][2] = Math.abs(top - this.balls[ball][6]);
            }

            if (guardedSide == 1 || guardedSide == 3) {
               side = 12;
            }
         } else if (this.balls[ball][3] < left && this.balls[ball][4] >= bottom) {
            if (!this.ballMovingRight[ball] && !this.ballMovingDown[ball]) {
               pushDir = 4;
            } else if (this.ballMovingRight[ball] && this.ballMovingDown[ball]) {
               pushDir = 6;
            } else {
               pushDir = 5;
               this.hitResults[ball][0] = 5;
               this.hitResults[ball][1] = Math.abs(left - this.balls[ball][5]);
               this.hitResults[ball][2] = Math.abs(bottom - this.balls[ball][2]);
            }

            if (guardedSide == 2 || guardedSide == 3) {
               side = 12;
            }
         } else if (this.balls[ball][3] >= left && this.balls[ball][3] > right && this.balls[ball][4] <= top) {
            if (this.ballMovingRight[ball] && this.ballMovingDown[ball]) {
               pushDir = 0;
            } else if (!this.ballMovingRight[ball] && !this.ballMovingDown[ball]) {
               pushDir = 2;
            } else {
               pushDir = 1;
               this.hitResults[ball][0] = 1;
               this.hitResults[ball][1] = Math.abs(right - this.balls[ball][1]);
               this.hitResults[ball][2] = Math.abs(top - this.balls[ball][6]);
            }

            if (guardedSide == 1 || guardedSide == 4) {
               side = 12;
            }
         } else if (this.balls[ball][3] >= left && this.balls[ball][3] > right && this.balls[ball][4] >= bottom) {
            if (!this.ballMovingRight[ball] && this.ballMovingDown[ball]) {
               pushDir = 2;
            } else if (this.ballMovingRight[ball] && !this.ballMovingDown[ball]) {
               pushDir = 4;
            } else {
               pushDir = 3;
               this.hitResults[ball][0] = 3;
               this.hitResults[ball][1] = Math.abs(right - this.balls[ball][1]);
               this.hitResults[ball][2] = Math.abs(bottom - this.balls[ball][2]);
            }

            if (guardedSide == 2 || guardedSide == 4) {
               side = 12;
            }
         } else {
            pushDir = -1;
         }

         // Straight pushes are applied now. The distance is measured from the ball's far edge, so
         // with the extra +1 in applyHit the ball ends fully clear of the box.
         if (pushDir == 0) {
            this.hitResults[ball][0] = -1;
            this.hitResults[ball][1] = 0;
            this.hitResults[ball][2] = Math.abs(top - this.balls[ball][6]);
            this.applyHit(this.hitResults[ball][1], this.hitResults[ball][2], ball, pushDir);
            if (side == -1) {
               if (guardedSide == 1) {
                  side = 12;
               } else {
                  side = 1;
               }
            }
         } else if (pushDir == 4) {
            this.hitResults[ball][0] = -1;
            this.hitResults[ball][1] = 0;
            this.hitResults[ball][2] = Math.abs(bottom - this.balls[ball][2]);
            this.applyHit(this.hitResults[ball][1], this.hitResults[ball][2], ball, pushDir);
            if (side == -1) {
               if (guardedSide == 2) {
                  side = 12;
               } else {
                  side = 3;
               }
            }
         } else if (pushDir == 2) {
            this.hitResults[ball][0] = -1;
            this.hitResults[ball][1] = Math.abs(right - this.balls[ball][1]);
            this.hitResults[ball][2] = 0;
            this.applyHit(this.hitResults[ball][1], this.hitResults[ball][2], ball, pushDir);
            if (side == -1) {
               if (guardedSide == 4) {
                  side = 12;
               } else {
                  side = 2;
               }
            }
         } else if (pushDir == 6) {
            this.hitResults[ball][0] = -1;
            this.hitResults[ball][1] = Math.abs(left - this.balls[ball][5]);
            this.hitResults[ball][2] = 0;
            this.applyHit(this.hitResults[ball][1], this.hitResults[ball][2], ball, pushDir);
            if (side == -1) {
               if (guardedSide == 3) {
                  side = 12;
               } else {
                  side = 4;
               }
            }
         }

         // Fallback maps a diagonal to a side code: 1→1, 3→2, 5→3, 7→4. It maps -1 to 0.
         if (side == -1) {
            side = pushDir + 1 >> 1;
         }

         return side;
      }
   }

   /**
    * Bounces ball up off the paddle top. The angle is 0 (straight up) at the paddle's centre and
    * 60 at either edge, and the ball heads to the side of the centre it hit. Example: half width
    * 20480 and centre 10240 right of the left edge gives 60*10240/20480 = 30.
    */
   private void bounceOffPaddle(int ball) {
      this.ballMovingDown[ball] = false;
      int halfWidth = this.paddleBounds[4] >> 1;
      if (this.balls[ball][3] <= this.paddleBounds[0] + halfWidth) {
         this.ballMovingRight[ball] = false;
         this.ballAngles[ball] = 60 * (this.paddleBounds[0] + halfWidth - this.balls[ball][3]) / halfWidth;
      } else {
         this.ballMovingRight[ball] = true;
         this.ballAngles[ball] = 60 - 60 * (this.paddleBounds[0] + this.paddleBounds[4] - this.balls[ball][3]) / halfWidth;
      }

      // A centre beyond either paddle edge gives more than 60, so it is clamped.
      if (this.ballAngles[ball] > 60) {
         this.ballAngles[ball] = 60;
      }
   }

   /**
    * Catches ball on the paddle when catchEnabled, no ball is held yet and the paddle is active:
    * the ball stops, becomes heldBall, is resized for its mode and gets its paddle angle. Returns
    * false when it caught the ball and true when the ball should bounce.
    */
   private boolean canBounce(int ball) {
      if (this.catchEnabled && !this.ballHeld && this.paddleActive) {
         this.ballReleased[ball] = false;
         this.ballHeld = true;
         this.heldBall = ball;
         this.resizeBall(ball, false);
         this.bounceOffPaddle(ball);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Resizes ball to the frame height of its mode ([9]) and size ([1] of ballSizes):
    * ballSizes[ball][0] becomes half of it, while the ball's centre stays fixed.
    */
   private void resizeBall(int ball, boolean includeX) {
      int halfSize = this.ballFrameHeights[this.balls[ball][9]][this.ballSizes[ball][1] >> 1];
      halfSize >>= 1;
      // These must run before ballSizes[ball][0] is overwritten, since they shift by the old half
      // minus the new half.
      this.balls[ball][1] = this.balls[ball][1] + this.ballSizes[ball][0] - halfSize;
      this.balls[ball][2] = this.balls[ball][2] + this.ballSizes[ball][0] - halfSize;
      this.ballSizes[ball][0] = halfSize;
      // While a ball is held, the ball resized here (held or not) is re-seated so its bottom
      // touches paddleBounds[1].
      if (this.catchEnabled && this.ballHeld) {
         this.balls[ball][2] = this.paddleBounds[1] - (halfSize << 1);
      }

      this.updateBounds(ball, includeX);
   }

   /**
    * Floats a bonus label up from the paddle. bonusIndex is a fallingBonuses entry, whose type
    * (1-based) picks the bonusLabels text and whose x span centres it. -2 (paddle grows, the text
    * of type 10) and -1 or -3 (paddle shrinks, the text of type 16) centre it on the paddle.
    */
   private void showLabel(int bonusIndex) {
      int labelIndex;
      int left;
      int right;
      if (bonusIndex == -1) {
         labelIndex = 15;
         left = this.paddleBounds[0];
         right = this.paddleBounds[2];
      } else if (bonusIndex == -2) {
         labelIndex = 9;
         left = this.paddleBounds[0];
         right = this.paddleBounds[2];
      } else if (bonusIndex == -3) {
         labelIndex = 15;
         left = this.paddleBounds[0];
         right = this.paddleBounds[2];
      } else {
         labelIndex = this.fallingBonuses[bonusIndex][0] - 1;
         left = this.fallingBonuses[bonusIndex][1];
         right = this.fallingBonuses[bonusIndex][3];
      }

      String[] popup = new String[3];
      popup[0] = this.bonusLabels[labelIndex];
      int textWidth = GameUtil.stringWidth(popup[0], (byte)0);
      // Centres the text in pixels over the span. Example: a span of 100 px and text 40 px wide
      // give a start 30 px into the span. It is then clamped inside fieldLeft..fieldRight.
      int spare = (right - left >> this.fixedShift) - textWidth;
      int x = (left >> this.fixedShift) + (spare >> 1);
      if (x < fieldLeft >> this.fixedShift) {
         x = fieldLeft >> this.fixedShift;
      } else if (x + textWidth > fieldRight >> this.fixedShift) {
         x = (fieldRight >> this.fixedShift) - textWidth;
      }

      int driftAngle;
      if (x + (textWidth >> 1) < screenWidth >> 1) {
         driftAngle = 300;
      } else {
         driftAngle = 240;
      }

      // Show the label now if nothing is on screen, otherwise queue it.
      if (GameUtil.popupState <= 0) {
         this.effects.showText(popup[0], x, (this.paddleBounds[1] >> this.fixedShift) - textSpacing, 1, 1, 20, driftAngle, 0, 0, 1000, 0);
         GameUtil.popupState = 1;
      } else {
         // Queued entries carry the text, its x and driftAngle as strings.
         popup[1] = String.valueOf(x);
         popup[2] = String.valueOf(driftAngle);
         GameUtil.popupQueue.push(popup);
         GameUtil.popupState = 2;
      }
   }

   /**
    * A ball in blast mode ([8] == 5, mode 3) has hit the paddle: spawns effect 12 (an explosion)
    * at the paddle's pixel centre, stamped with playTime, locks and disables the paddle, turns the
    * laser and aimingRight off, stops the ball and sets its [7] to 6 (no wall or floor checks).
    */
   final void explodeOnPaddle(int ball) {
      int centerX = this.paddleBounds[0] + (this.paddleBounds[4] >> 1);
      int x = centerX >> this.fixedShift;
      int centerY = this.paddleBounds[1] + (this.paddleBounds[5] >> 1);
      int y = centerY >> this.fixedShift;
      this.addEffect(12, x, y, (int)playTime, 0, 0, 0);
      this.paddleLocked = true;
      this.paddleActive = false;
      this.laserEnabled = false;
      this.aimingRight = false;
      this.ballReleased[ball] = false;
      this.balls[ball][7] = 6;
   }

   /**
    * Clamps the paddle (paddleBounds[0]) between the field margins. Touching a margin also counts.
    * Returns true only when it clamped; a held ball is then moved along with the paddle.
    */
   private boolean clampPaddle(int paddleMove) {
      byte edge = 0;
      // Fixed point: 176 px becomes 176 << 10 = 180224.
      int maxWidth = screenWidth << this.fixedShift;
      // Example: width 40 px, fieldOffset 0, paddleMargin 8 gives limit (176-40-8) << 10 = 131072.
      int limit = maxWidth - this.paddleBounds[4] - this.fieldOffset - (this.paddleMargin << this.fixedShift);
      if (this.paddleBounds[0] >= limit) {
         edge = 1;
      } else if (this.paddleBounds[0] <= this.fieldOffset + (this.paddleMargin << this.fixedShift)) {
         edge = 2;
      }

      int offset;
      if (edge != 0) {
         // Any clamp stops the paddle: its speed, direction and key timers are reset.
         this.paddleSpeed = 0;
         if (edge == 1) {
            offset = limit - (this.paddleBounds[0] - paddleMove);
            this.paddleBounds[0] = limit;
         } else {
            offset = this.paddleMargin << this.fixedShift;
            offset += this.fieldOffset;
            offset -= this.paddleBounds[0] - paddleMove;
            this.paddleBounds[0] = this.fieldOffset + (this.paddleMargin << this.fixedShift);
         }

         this.stopPaddle();
         this.paddleBounds[2] = this.paddleBounds[0] + this.paddleBounds[4];
         // A held ball moves by the paddle's net move this frame: the clamped x minus the x it had
         // before paddleMove. Only x changes, so only [1], [3] and [5] are updated.
         if (this.catchEnabled && this.ballHeld) {
            this.balls[this.heldBall][1] += offset;
            this.balls[this.heldBall][3] = this.balls[this.heldBall][1] + this.ballSizes[this.heldBall][0];
            this.balls[this.heldBall][5] = this.balls[this.heldBall][3] + this.ballSizes[this.heldBall][0];
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Recomputes a ball's centre ([3],[4]) and far edge ([5],[6]) as position + half size and
    * position + twice half size. The x pair is recomputed only when includeX is set.
    */
   private void updateBounds(int ball, boolean includeX) {
      this.balls[ball][4] = this.balls[ball][2] + this.ballSizes[ball][0];
      this.balls[ball][6] = this.balls[ball][4] + this.ballSizes[ball][0];
      if (includeX) {
         this.balls[ball][3] = this.balls[ball][1] + this.ballSizes[ball][0];
         this.balls[ball][5] = this.balls[ball][3] + this.ballSizes[ball][0];
      }

   }


   /**
    * Per-frame motion: trigger-driven brick group animations, moving balls, paddle acceleration
    * and braking, falling bonuses, the laser and its bullets, the tracker and drifting bricks. The
    * trigger and drift parts are skipped while the controller (boss) has a pending flag.
    */
   public final void updateMotion() {
      // Trigger-driven animation of brick groups: channel 0 moves, 3 rotates, 6 scales.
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
                           if (mode != 0 && (mode != 2 || !this.triggerToggles[t]) && (mode != 3 || this.triggerToggles[t])) {
                              if (mode == 1 || mode == 2 && !this.triggerToggles[t] || mode == 3 && this.triggerToggles[t]) {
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
                              int brick = this.groups[group][m + 4];
                              if (this.bricks[brick][7] > 0) {
                                 this.offsetVectors[brick][0][0] = moveX;
                                 this.offsetVectors[brick][0][1] = moveY;
                                 // Past the first frame, the offset of the current frame from the
                                 // first one is added. Movement therefore stays relative to the
                                 // first frame's position.
                                 if (frameIndex != 0) {
                                    this.offsetVectors[brick][0][0] += (this.frames[frame][0] - this.frames[firstFrame][0]) << this.fixedShift;
                                    this.offsetVectors[brick][0][1] += (this.frames[frame][1] - this.frames[firstFrame][1]) << this.fixedShift;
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
                              angle = this.triggerAngles[t] + turn;
                           } else if (mode != 1) {
                              if (mode == 2) {
                                 if (this.triggerToggles[t]) {
                                    angle = this.triggerAngles[t] + turn;
                                 } else {
                                    angle = this.triggerAngles[t] - turn;
                                 }
                              } else if (mode == 3) {
                                 if (this.triggerToggles[t]) {
                                    angle = 360 - this.triggerAngles[t] + turn;
                                 } else {
                                    angle = 360 - this.triggerAngles[t] - turn;
                                 }
                              }
                           } else {
                              angle = 360 - this.triggerAngles[t] - turn;
                           }

                           for(int m = 0; m < this.groups[group][0]; ++m) {
                              int brick = this.groups[group][m + 4];
                              if (this.bricks[brick][7] > 0) {
                                 int halfW = this.bricks[brick][3] - this.bricks[brick][1] >> 1;
                                 int halfH = this.bricks[brick][4] - this.bricks[brick][2] >> 1;
                                 int centerX = this.objectPos[brick][0] + (halfW >> this.fixedShift);
                                 int distX = Math.abs(this.groups[group][2] - centerX);
                                 int centerY = this.objectPos[brick][1] + (halfH >> this.fixedShift);
                                 int distY = Math.abs(this.groups[group][3] - centerY);
                                 int brickAngle = angle + this.angleOffsets[brick];
                                 // One subtraction brings only sums of 360 to 719 back into range.
                                 if (brickAngle >= 360) {
                                    brickAngle -= 360;
                                 }

                                 int radius = integerSqrt(distY * distY + distX * distX);
                                 int rotX;
                                 int rotY;
                                 // The sine term is added for 90 to 179 and 270 to 359, and
                                 // subtracted for 0 to 89 and 180 to 269. All terms are in
                                 // fixed-point units relative to the brick's unrotated centre.
                                 if (brickAngle >= 90 && (brickAngle < 180 || brickAngle >= 270)) {
                                    rotX = (this.groups[group][2] << this.fixedShift) + radius * this.getCos(brickAngle) - (centerX << this.fixedShift);
                                    rotY = (this.groups[group][3] << this.fixedShift) + radius * this.getSin(brickAngle) - (centerY << this.fixedShift);
                                 } else {
                                    rotX = (this.groups[group][2] << this.fixedShift) + radius * this.getCos(brickAngle) - (centerX << this.fixedShift);
                                    rotY = (this.groups[group][3] << this.fixedShift) - radius * this.getSin(brickAngle) - (centerY << this.fixedShift);
                                 }

                                 this.offsetVectors[brick][1][0] = rotX;
                                 this.offsetVectors[brick][1][1] = rotY;
                              }
                           }

                           // Tells the scale channel to scale the rotated offset instead of the
                           // raw distance from the pivot.
                           this.angleChanged = true;
                        } else if (channel == 6) {
                           for(int m = 0; m < this.groups[group][0]; ++m) {
                              int brick = this.groups[group][m + 4];
                              if (this.bricks[brick][7] > 0) {
                                 int scale;
                                 if (this.frames[frame][3] != 0) {
                                    // frames[frame][1] minus 10 is the total scale change.
                                    // scaleStarts[t] flips between 0 and that full change at each
                                    // run end, so alternate runs go up and back down. With a value
                                    // of 20, duration 1000 and elapsed 500 the step is 10 * 500 =
                                    // 5000; a base of 10240 gives 5240.
                                    scale = Math.abs(this.scaleStarts[t] - ((this.frames[frame][1] - 10) << this.fixedShift) / this.frames[frame][3] * this.animState[group][8]);
                                 } else {
                                    scale = 0;
                                 }

                                 if (this.angleChanged) {
                                    this.offsetVectors[brick][2][0] = (scale * this.offsetVectors[brick][1][0] >> 10) / 10;
                                    this.offsetVectors[brick][2][1] = (scale * this.offsetVectors[brick][1][1] >> 10) / 10;
                                 } else {
                                    // The brickTemplates row picked by objectPos[brick][2] gives
                                    // width at [1] and height at [6], as in the bounds written below.
                                    int fromX = this.objectPos[brick][0] + (this.brickTemplates[this.objectPos[brick][2]][1] >> 1) - this.groups[group][2];
                                    int fromY = this.objectPos[brick][1] + (this.brickTemplates[this.objectPos[brick][2]][6] >> 1) - this.groups[group][3];
                                    this.offsetVectors[brick][2][0] = scale * fromX / 10;
                                    this.offsetVectors[brick][2][1] = scale * fromY / 10;
                                 }
                              }
                           }
                        }
                     } else {
                        this.animState[group][channel + 2] = 0;
                        if (channel == 0) {
                           if (mode != 0 && (mode != 2 || !this.triggerToggles[t]) && (mode != 3 || this.triggerToggles[t])) {
                              if (mode == 1 || mode == 2 && !this.triggerToggles[t] || mode == 3 && this.triggerToggles[t]) {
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
                              this.triggerToggles[t] = !this.triggerToggles[t];
                           }
                        } else if (channel == 3) {
                           this.angleChanged = true;
                           // Modes 0 and 1 accumulate the angle modulo 360. For example, 300 plus
                           // a step of 90 becomes 300 - 270 = 30. Modes 2 and up toggle between 0
                           // and frames[frame][1].
                           if (mode <= 1) {
                              int stepAngle = this.frames[frame][1];
                              if (this.triggerAngles[t] < 360 - stepAngle) {
                                 this.triggerAngles[t] += this.frames[frame][1];
                              } else {
                                 this.triggerAngles[t] -= 360 - stepAngle;
                              }
                           } else if (mode >= 2) {
                              if (this.triggerAngles[t] < this.frames[frame][1]) {
                                 this.triggerAngles[t] = this.frames[frame][1];
                              } else {
                                 this.triggerAngles[t] = 0;
                              }
                           }

                           if (mode >= 2) {
                              this.triggerToggles[t] = !this.triggerToggles[t];
                           }
                        } else if (this.scaleStarts[t] == 0) {
                           this.scaleStarts[t] = (this.frames[this.triggers[t][5]][1] - 10) << this.fixedShift;
                        } else {
                           this.scaleStarts[t] = 0;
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

                  // Apply the summed move, rotate and scale offsets to the group's bricks.
                  if (t + 1 >= this.triggers.length || group != this.triggers[t + 1][4]) {
                     for(int m = 0; m < this.groups[group][0]; ++m) {
                        int brick = this.groups[group][m + 4];
                        if (this.bricks[brick][7] != 0) {
                           // bricks [1] to [4] are left, top, right and bottom in fixed point:
                           // the base position plus the move, rotate and scale offsets.
                           this.bricks[brick][1] = (this.objectPos[brick][0] << this.fixedShift) + this.offsetVectors[brick][0][0] + this.offsetVectors[brick][1][0] + this.offsetVectors[brick][2][0];
                           this.bricks[brick][2] = (this.objectPos[brick][1] << this.fixedShift) + this.offsetVectors[brick][0][1] + this.offsetVectors[brick][1][1] + this.offsetVectors[brick][2][1];
                           this.bricks[brick][3] = (this.objectPos[brick][0] + this.brickTemplates[this.objectPos[brick][2]][1] << this.fixedShift) + this.offsetVectors[brick][0][0] + this.offsetVectors[brick][1][0] + this.offsetVectors[brick][2][0];
                           this.bricks[brick][4] = (this.objectPos[brick][1] + this.brickTemplates[this.objectPos[brick][2]][6] << this.fixedShift) + this.offsetVectors[brick][0][1] + this.offsetVectors[brick][1][1] + this.offsetVectors[brick][2][1];
                        }
                     }
                  }
               }
            }
         }
      }

      if (ballsMoving) {
         for(int i = 0; i < this.ballSlotCount; ++i) {
            if (this.ballActive[i] && this.ballReleased[i]) {
               this.ballDx[i] = this.ballSpeeds[i] * this.cosTable[this.ballAngles[i]] >> this.speedShift;
               this.ballDy[i] = this.ballSpeeds[i] * this.sinTable[this.ballAngles[i]] >> this.speedShift;
               this.deltaX = this.ballDx[i] * this.deltaTime >> this.fixedShift;
               this.deltaY = this.ballDy[i] * this.deltaTime >> this.fixedShift;
               if (this.ballMovingRight[i]) {
                  this.balls[i][1] = (int)(this.balls[i][1] + this.deltaX);
               } else {
                  this.balls[i][1] = (int)(this.balls[i][1] - this.deltaX);
               }

               if (this.ballMovingDown[i]) {
                  this.balls[i][2] = (int)(this.balls[i][2] + this.deltaY);
               } else {
                  this.balls[i][2] = (int)(this.balls[i][2] - this.deltaY);
               }

               this.updateBounds(i, true);
            }
         }
      }

      // Paddle movement: it accelerates while a key is held and brakes after release.
      if (this.paddleMovable) {
         long distance = 0L;
         long release = this.releaseTime;
         long now = System.currentTimeMillis() - startMillis;
         int dir = this.moveDir;
         if (dir != 0) {
            if (this.keyPressTime > 0L && release == 0L) {
               // keyPressTime is reused. It turns from the press timestamp into the held duration,
               // then the time left after accelerating. At the end it is set to now so the next
               // frame measures from here.
               this.keyPressTime = now - this.keyPressTime;
               // paddleSpeed is the current speed, paddleTopSpeed the top speed and accelStep the
               // gain per time unit, which must be nonzero. With 100, 40 and 2, top speed is
               // reached after 30 units and gained is 60.
               long accelTime = (this.paddleTopSpeed - Math.abs(this.paddleSpeed)) / this.accelStep;
               if (this.keyPressTime > accelTime) {
                  this.keyPressTime -= accelTime;
               }

               long gained = this.accelStep * accelTime;
               if (dir == 1) {
                  // Both branches add gained, so paddleSpeed grows in magnitude either way and
                  // direction comes only from dir.
                  this.paddleSpeed = (int)(this.paddleSpeed + dir * gained);
               } else if (dir == -1) {
                  this.paddleSpeed = (int)(this.paddleSpeed - dir * gained);
               }

               // Distance is top speed times remaining time plus gained * accelTime / 2. With 100,
               // 20, 60 and 30 that is 2000 + 900 = 2900, a shift of 290.
               distance = dir * (this.paddleTopSpeed * (int)this.keyPressTime + gained * accelTime / 2L);
               this.keyPressTime = now;
            } else if (release >= this.keyPressTime && this.keyPressTime > 0L && release > 0L) {
               this.keyPressTime = release - this.keyPressTime;
               long sinceRelease = now - release;
               long accelTime = (this.paddleTopSpeed - Math.abs(this.paddleSpeed)) / this.accelStep;
               if (this.keyPressTime > accelTime) {
                  this.keyPressTime -= accelTime;
               }

               long gained = this.accelStep * accelTime;
               if (dir == 1) {
                  this.paddleSpeed = (int)(this.paddleSpeed + dir * gained);
               } else if (dir == -1) {
                  this.paddleSpeed = (int)(this.paddleSpeed - dir * gained);
               }

               long accelDistance = dir * (this.paddleTopSpeed * (int)this.keyPressTime + gained * accelTime / 2L);
               // brakeTime is the time needed to stop, capped at the time since release. release
               // is reused to hold the braking time still left. It is written back to releaseTime
               // below, and reaching 0 ends braking.
               long brakeTime = Math.abs(this.paddleSpeed) / this.accelStep;
               if (brakeTime > sinceRelease) {
                  release = brakeTime - sinceRelease;
                  brakeTime -= release;
               } else {
                  release = 0L;
               }

               long lost = this.accelStep * brakeTime;
               if (dir == 1) {
                  this.paddleSpeed = (int)(this.paddleSpeed - dir * lost);
               } else if (dir == -1) {
                  this.paddleSpeed = (int)(this.paddleSpeed + dir * lost);
               }

               distance = accelDistance + dir * (lost * brakeTime / 2L);
               this.keyPressTime = 0L;
            } else if (this.keyPressTime > release && this.keyPressTime > 0L && release > 0L) {
               this.keyPressTime = now - this.keyPressTime;
               long sinceRelease = now - release;
               long brakeTime = Math.abs(this.paddleSpeed) / this.accelStep;
               if (brakeTime > sinceRelease) {
                  release = brakeTime - sinceRelease;
                  brakeTime -= release;
               } else {
                  release = 0L;
               }

               long lost = this.accelStep * brakeTime;
               if (dir == 1) {
                  this.paddleSpeed = (int)(this.paddleSpeed - dir * lost);
               } else if (dir == -1) {
                  this.paddleSpeed = (int)(this.paddleSpeed + dir * lost);
               }

               long brakeDistance = dir * (lost * brakeTime / 2L);
               long accelTime = (this.paddleTopSpeed - Math.abs(this.paddleSpeed)) / this.accelStep;
               if (this.keyPressTime > accelTime) {
                  this.keyPressTime -= accelTime;
               }

               long gained = this.accelStep * accelTime;
               if (dir == 1) {
                  this.paddleSpeed = (int)(this.paddleSpeed + dir * gained);
               } else if (dir == -1) {
                  this.paddleSpeed = (int)(this.paddleSpeed - dir * gained);
               }

               distance = brakeDistance + dir * (this.paddleTopSpeed * (int)this.keyPressTime + gained * accelTime / 2L);
               this.keyPressTime = 0L;
            } else if (this.keyPressTime == 0L && release > 0L) {
               long sinceRelease = now - release;
               long brakeTime = Math.abs(this.paddleSpeed) / this.accelStep;
               if (brakeTime > sinceRelease) {
                  release = brakeTime - sinceRelease;
                  brakeTime -= release;
               } else {
                  release = 0L;
               }

               long lost = this.accelStep * brakeTime;
               if (dir == 1) {
                  this.paddleSpeed = (int)(this.paddleSpeed - dir * lost);
               } else if (dir == -1) {
                  this.paddleSpeed = (int)(this.paddleSpeed + dir * lost);
               }

               distance = dir * (lost * brakeTime / 2L);
            }

            long shift = distance / 10L;
            this.paddleBounds[0] = (int)(this.paddleBounds[0] + shift);
            // paddleBounds[4] is the paddle width, so [2] stays the right edge.
            this.paddleBounds[2] = this.paddleBounds[0] + this.paddleBounds[4];
            this.paddleDirty = true;
            // When the paddle was not clamped, a held ball is kept inside the field or carried
            // along with the paddle. A ball is two ballSizes wide, with [3] its centre and [5] its
            // right edge.
            if (!this.clampPaddle((int)shift) && this.catchEnabled && this.ballHeld) {
               if (this.balls[this.heldBall][1] < fieldLeft + this.fieldOffset) {
                  this.balls[this.heldBall][1] = fieldLeft + 1 + this.fieldOffset;
                  this.balls[this.heldBall][2] = this.paddleBounds[1] - (this.ballSizes[this.heldBall][0] << 1);
                  this.updateBounds(this.heldBall, true);
               } else if (this.balls[this.heldBall][5] > fieldRight - this.fieldOffset) {
                  this.balls[this.heldBall][1] = fieldRight - (this.ballSizes[this.heldBall][0] << 1) - 1 - this.fieldOffset;
                  this.balls[this.heldBall][2] = this.paddleBounds[1] - (this.ballSizes[this.heldBall][0] << 1);
                  this.updateBounds(this.heldBall, true);
               } else {
                  this.balls[this.heldBall][1] = (int)(this.balls[this.heldBall][1] + shift);
                  this.balls[this.heldBall][3] = this.balls[this.heldBall][1] + this.ballSizes[this.heldBall][0];
                  this.balls[this.heldBall][5] = this.balls[this.heldBall][3] + this.ballSizes[this.heldBall][0];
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

      for(int i = 0; i < this.fallingBonusCount; ++i) {
         this.fallingBonusAges[i] = (int)(this.fallingBonusAges[i] + this.deltaTime);
         int waveOffset = GameUtil.wave(0L, screenHeight << 1, 8192L, this.fallingBonusAges[i], 20L) << this.fixedShift;
         this.fallingBonuses[i][2] = this.fallingBonuses[i][5] + waveOffset;
         // Type 17 sizes from spriteSheet and other types from bonusImages. bonusTypeFrames is indexed
         // by type - 1, so types start at 1.
         if (this.fallingBonuses[i][0] == 17) {
            this.fallingBonuses[i][4] = this.fallingBonuses[i][5] + (GameUtil.frameSize(spriteSheet, this.bonusTypeFrames[this.fallingBonuses[i][0] - 1], 1) << this.fixedShift) + waveOffset;
         } else {
            this.fallingBonuses[i][4] = this.fallingBonuses[i][5] + (GameUtil.frameSize(bonusImages, this.bonusTypeFrames[this.fallingBonuses[i][0] - 1], 1) << this.fixedShift) + waveOffset;
         }

         if (this.fallingBonuses[i][2] > fieldBottom) {
            this.removeBonus(i);
         }

         if (GameUtil.emitTimer > GameUtil.emitInterval && this.effectsEnabled) {
            int pick = GameUtil.random(0, GameUtil.emitKinds.length);
            this.effects.emit(GameUtil.emitKinds[pick], this.fallingBonuses[i][1] >> this.fixedShift, this.fallingBonuses[i][2] >> this.fixedShift, this.fallingBonuses[i][3] - this.fallingBonuses[i][1] >> this.fixedShift, 1, 100, 270, 300, 90, 300, 70);
         }
      }

      if (GameUtil.emitTimer > GameUtil.emitInterval) {
         GameUtil.emitTimer = 0L;
      }

      if (this.laserEnabled && !this.servePending && !this.catchMode) {
         if (this.shootCooldown > 0) {
            this.shootCooldown = (int)(this.shootCooldown - this.deltaTime);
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
            // Centres the bullet on the paddle: left edge plus half of (paddle width - bullet width).
            this.bullets[slot][1] = this.paddleBounds[0] + (this.paddleBounds[4] - bulletW >> 1);
            this.bullets[slot][2] = this.paddleBounds[1];
            this.bullets[slot][3] = this.bullets[slot][1] + bulletW;
            this.bullets[slot][4] = this.bullets[slot][2] + bulletH;
            addEffect(6, (this.paddleBounds[0] + (this.paddleBounds[4] >> 1)) >> this.fixedShift, this.paddleBounds[1] >> this.fixedShift, (int)playTime, 1, 0, 0);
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
               this.bullets[i][2] = (int)(this.bullets[i][2] - this.deltaTime * this.bulletSpeed);
               // A bullet is dropped once its middle rises to or above the top of the field (fieldTop).
               if (this.bullets[i][2] + halfH <= fieldTop) {
                  this.removeBullet(i);
               }
            }
         }
      }

      if (this.trackingEnabled) {
         int last = 0;

         // The highest active ball slot among slots 0 to 6, or 0 if none is active.
         for(int i = 0; i < 7; ++i) {
            if (this.ballActive[i]) {
               last = i;
            }
         }

         int trackerWidth = GameUtil.frameSize(blockSheet, 79, 0) << this.fixedShift;
         // catchEnabled centres the tracker on the ball. Otherwise it accelerates toward the ball's
         // centre once it leaves the tracker span, and trackerBounds[0] records the side, 1 or 2.
         if (this.catchEnabled) {
            this.trackerBounds[1] = this.balls[last][3] - (trackerWidth >> 1);
         } else {
            int dir = 0;
            if (this.balls[last][3] < this.trackerBounds[1]) {
               this.trackerBounds[0] = 1;
               dir = -1;
            } else if (this.balls[last][3] > this.trackerBounds[1] + trackerWidth) {
               this.trackerBounds[0] = 2;
               dir = 1;
            }

            int travel = 0;
            int elapsed = (int)this.deltaTime;
            if (dir != 0) {
               // Same kinematics as the paddle, with trackerMaxSpeed as top speed and
               // trackerAcceleration, which must be nonzero, as acceleration. Here trackerVelocity
               // is signed and time is capped to this frame.
               int accelTime = (this.trackerMaxSpeed - Math.abs(this.trackerVelocity)) / this.trackerAcceleration;
               int coastTime;
               if (accelTime > elapsed) {
                  accelTime = elapsed;
                  coastTime = 0;
               } else {
                  coastTime = elapsed - accelTime;
               }

               int gained = this.trackerAcceleration * accelTime;
               this.trackerVelocity += dir * gained;
               travel = dir * (this.trackerMaxSpeed * coastTime + gained * accelTime / 2);
            } else if (this.trackerVelocity != 0) {
               int sign = this.trackerVelocity / Math.abs(this.trackerVelocity);
               int brakeTime = Math.abs(this.trackerVelocity) / this.trackerAcceleration;
               if (brakeTime > elapsed) {
                  brakeTime = elapsed;
               }

               int lost = this.trackerAcceleration * brakeTime;
               this.trackerVelocity += -sign * lost;
               travel = sign * (lost * brakeTime) / 2;
            }

            if (this.trackerVelocity != 0) {
               this.trackerBounds[1] += travel / 10;
            }

            // Clamps the tracker to the field span (fieldLeft..fieldRight) and resets trackerVelocity.
            if (this.trackerBounds[1] < fieldLeft) {
               this.trackerBounds[1] = fieldLeft;
               this.trackerVelocity = 0;
            } else if (this.trackerBounds[1] + trackerWidth > fieldRight) {
               this.trackerBounds[1] = fieldRight - trackerWidth;
               this.trackerVelocity = 0;
            }
         }
      }

      // Bricks of type 41 drift in one of eight directions until they leave the field.
      if (!this.controller.hasPending()) {
         for(int i = 0; i < this.lastDriftSlot + 1; ++i) {
            if (this.driftSlots[i][2] != -1) {
               int direction = -1;
               // deltaTime is truncated to int before scaling by driftSpeed and speedShift.
               long shift = this.driftSpeed * (int)this.deltaTime >> this.speedShift;
               int brick = this.driftSlots[i][2];
               if (this.bricks[brick][6] == 41) {
                  direction = this.driftSlots[i][1];
               }

               if (direction == 0 || direction == 4 || direction == 7) {
                  this.bricks[brick][2] = (int)(this.bricks[brick][2] - shift);
                  this.bricks[brick][4] = (int)(this.bricks[brick][4] - shift);
                  // A slot is removed once the brick lies wholly past an edge of the field.
                  if (this.bricks[brick][4] < fieldTop) {
                     this.removeDriftSlot(i);
                  }
               }

               if (direction == 1 || direction == 4 || direction == 5) {
                  this.bricks[brick][1] = (int)(this.bricks[brick][1] + shift);
                  this.bricks[brick][3] = (int)(this.bricks[brick][3] + shift);
                  if (this.bricks[brick][1] > fieldRight) {
                     this.removeDriftSlot(i);
                  }
               }

               if (direction == 2 || direction == 5 || direction == 6) {
                  this.bricks[brick][2] = (int)(this.bricks[brick][2] + shift);
                  this.bricks[brick][4] = (int)(this.bricks[brick][4] + shift);
                  if (this.bricks[brick][2] > fieldBottom) {
                     this.removeDriftSlot(i);
                  }
               }

               if (direction == 3 || direction == 6 || direction == 7) {
                  this.bricks[brick][1] = (int)(this.bricks[brick][1] - shift);
                  this.bricks[brick][3] = (int)(this.bricks[brick][3] - shift);
                  if (this.bricks[brick][3] < fieldLeft) {
                     this.removeDriftSlot(i);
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


    private void stopPaddle() {
        this.keyPressTime = this.releaseTime = 0L;
        this.moveDir = this.paddleSpeed = 0;
    }

    private void initAim() {
        this.aimPosition = new int[4];
        this.aimAngle = 0;
        this.aimingRight = true;
        this.aimAngleRising = true;
        // Puts the frame's centre at the horizontal middle of the paddle; width << (fixedShift - 1)
        // is half the width in fixed point. ballMovingRight must already be allocated.
        this.aimPosition[2] = this.paddleBounds[0] + (this.paddleBounds[4] >> 1) - (GameUtil.frameSize(spriteSheet, 261, 0) << this.fixedShift - 1);
        this.aimPosition[3] = this.paddleBounds[1] - (this.paddleBounds[5] >> 1);
        this.ballMovingRight[0] = true;
    }

    final void swingAim() {
        int radius = GameUtil.frameSize(spriteSheet, 261, 0) << 1;
        // radius is twice the frame width, so radius << (fixedShift - 2) is half the frame width
        // in fixed point, the same offset initAim uses. A width of 20 gives 10240, which is 10
        // px.
        this.aimPosition[2] = this.paddleBounds[0] + (this.paddleBounds[4] >> 1) - (radius << this.fixedShift - 2);
        this.aimPosition[3] = this.paddleBounds[1] - (this.paddleBounds[5] >> 1);
        if (this.aimingRight) {
            // Only angles 0..60 reach getCos and getSin from here, so only their first branch is
            // used.
            this.aimPosition[0] = radius * this.getCos(this.aimAngle);
        } else {
            this.aimPosition[0] = -radius * this.getCos(this.aimAngle);
        }

        this.aimPosition[1] = -radius * this.getSin(this.aimAngle);
        if (this.aimAngleRising) {
            // With fixedShift at 10 the angle grows by 150 * deltaTime / 1024 degrees, so a 50 ms
            // step adds 7. A step under 7 ms adds nothing because the shift drops the fraction.
            this.aimAngle += 150 * (int)this.deltaTime >> this.fixedShift;
        } else {
            this.aimAngle -= 150 * (int)this.deltaTime >> this.fixedShift;
        }

        // Dropping below 0 flips both facing and direction and toggles ballMovingRight[0]. Passing 60
        // only reverses direction. The angle therefore swings between 0 and 60, and the side
        // changes once per full swing.
        if (this.aimAngle < 0) {
            this.aimingRight = !this.aimingRight;
            this.aimAngleRising = !this.aimAngleRising;
            this.aimAngle = 0;
            this.ballMovingRight[0] = !this.ballMovingRight[0];
        }

        if (this.aimAngle > 60) {
            this.aimAngleRising = !this.aimAngleRising;
            this.aimAngle = 60;
        }

    }

    private void removeDriftSlot(int index) {
        --this.bricksLeft;
        // -1 in column 2 marks a slot as free. lastDriftSlot then steps back past every trailing free
        // slot and reaches -1 when no slot is in use.
        this.driftSlots[index][2] = -1;

        // shrink the used range past trailing free slots
        for(int slot = this.lastDriftSlot; slot > -1; --slot) {
            if (this.driftSlots[slot][2] != -1) {
                break;
            }

            --this.lastDriftSlot;
        }

    }

    public final void tick() {
        this.gameLoop.updateAim();

        // toggle bricks switch between types 1010 and 10 every 3000 ms
        for(int i = 0; i < this.toggleBrickCount; ++i) {
            if (this.toggleBricks[i][1] - this.deltaTime > 0L) {
                this.toggleBricks[i][1] -= (int)this.deltaTime;
            } else {
                // The overshoot carries into the next period: 100 ms left with a 250 ms step
                // reloads to 2850.
                this.toggleBricks[i][1] = 3000 + this.toggleBricks[i][1] - (int)this.deltaTime;
                int index = this.toggleBricks[i][0];
                if (this.bricks[index][6] == 1010) {
                    this.bricks[index][6] = 10;
                    this.bricks[index][10] = 42;
                    this.redrawBrick(index, true);
                } else {
                    this.bricks[index][6] = 1010;
                    this.bricks[index][10] = 2;
                    this.redrawBrick(index, true);
                }
            }
        }

        this.updateBlast(false);
        this.effects.update();
        if (this.blinkPhaseTimer - this.deltaTime > 0L) {
            this.blinkPhaseTimer -= (int)this.deltaTime;
        } else {
            this.blinkPhaseTimer += 250 - (int)this.deltaTime;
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
        if (this.slowTimer > 0) {
            if (this.slowTimer - this.deltaTime <= 0L) {
                this.slowTimer = 0;
                this.paddleTopSpeed = this.basePaddleTopSpeed;

                for(k = 0; k < this.ballSlotCount; ++k) {
                    // The two expiries undo in opposite directions. This one raises speeds at or
                    // below baseSpeed by speedStep; the fastTimer expiry lowers speeds at or
                    // above it. Both restore paddleTopSpeed.
                    if (this.ballSpeeds[k] <= this.baseSpeed) {
                        this.ballSpeeds[k] += this.speedStep;
                    }
                }
            } else {
                this.slowTimer -= (int)this.deltaTime;
            }
        }

        if (this.fastTimer > 0) {
            if (this.fastTimer - this.deltaTime <= 0L) {
                this.fastTimer = 0;
                this.paddleTopSpeed = this.basePaddleTopSpeed;

                for(k = 0; k < this.ballSlotCount; ++k) {
                    if (this.ballSpeeds[k] >= this.baseSpeed) {
                        this.ballSpeeds[k] -= this.speedStep;
                    }
                }
            } else {
                this.fastTimer -= (int)this.deltaTime;
            }
        }

        if (this.powerTimer > 0) {
            if (this.powerTimer - this.deltaTime > 0L) {
                this.powerTimer -= (int)this.deltaTime;
            } else {
                this.powerTimer = 0;
                this.applyBallMode(0);
            }
        }

        if (this.rockTimer > 0) {
            if (this.rockTimer - this.deltaTime > 0L) {
                this.rockTimer -= (int)this.deltaTime;
                if (this.rockPending) {
                    this.rockPending = false;
                    k = GameUtil.frameSize(spriteSheet, 184, 0) - GameUtil.frameSize(spriteSheet, 179, 0) >> 1;
                    // Checks whether rockX - k .. rockX + frame width overlaps the paddle's
                    // paddleBounds[0]..paddleBounds[2] in pixels. Each shift binds tighter than the
                    // comparison beside it.
                    if (this.rockX - k <= this.paddleBounds[2] >> this.fixedShift && this.rockX + GameUtil.frameSize(spriteSheet, 179, 0) >= this.paddleBounds[0] >> this.fixedShift) {
                        this.showLabel(-1);
                        if (this.paddleSize > 0) {
                            --this.paddleSize;
                        }

                        this.updatePaddleBounds(false);
                        this.clampPaddle(0);
                        // The 5000 ms timer starts only when idle, so repeated hits do not extend
                        // it. paddleTopSpeed drops to 35 % of basePaddleTopSpeed (80 becomes 28)
                        // until the paddleSlowTimer expiry restores it.
                        if (this.paddleSlowTimer == 0) {
                            this.paddleSlowTimer = 5000;
                            this.paddleTopSpeed = 35 * this.basePaddleTopSpeed / 100;
                        }

                        // -1000 moves the tested range far left of the paddle, so later checks fail
                        // until rockX is set again.
                        this.rockX = -1000;
                    }

                    // The upper limit subtracts the width of frame 184, which keeps the effect
                    // inside the field (fieldLeft..fieldRight).
                    k = GameUtil.random(fieldLeft >> this.fixedShift, (fieldRight >> this.fixedShift) - GameUtil.frameSize(spriteSheet, 184, 0));
                    this.addEffect(4, k, (this.paddleBounds[1] >> this.fixedShift) - GameUtil.frameSize(spriteSheet, 179, 1), (int)playTime, 2, 0, 0);
                }
            } else {
                this.rockTimer = 0;
                this.rockPending = false;
            }
        }

        if (this.paddleSlowTimer > 0) {
            if (this.paddleSlowTimer - this.deltaTime > 0L) {
                this.paddleSlowTimer -= (int)this.deltaTime;
            } else {
                this.paddleSlowTimer = 0;
                this.paddleTopSpeed = this.basePaddleTopSpeed;
            }
        }

        if (this.freezeTimer > 0) {
            if (this.freezeTimer - this.deltaTime > 0L) {
                this.freezeTimer -= (int)this.deltaTime;
            } else {
                this.freezeTimer = 0;
                this.paddleMovable = true;
                this.stopPaddle();
            }
        }

        if (timedBrickCount > 0) {
            for(k = 0; k < timedBrickCount; ++k) {
                int[] timedBrick = timedBricks[k];
                if (timedBrick != null && timedBrick[6] > 0) {
                    if (timedBrick[6] - this.deltaTime > 0L) {
                        timedBrick[6] -= (int)this.deltaTime;
                    } else if (timedBrick[1] == 19) {
                        timedBrick[6] = 0;
                        this.redrawBrick(timedBrick[0], true);
                    } else if (timedBrick[1] == 35 || timedBrick[1] == 36 || timedBrick[1] == 37) {
                        // Types 35 to 37 repeat: the timer reloads from [7] and spawnBonus runs
                        // until the count in [8] reaches 0. The entry is then removed, later
                        // entries shift down, and destroyBrick still gets the brick from the local
                        // reference.
                        if (timedBrick[8] > 0) {
                            timedBrick[6] = timedBrick[7];
                            this.spawnBonus(timedBrick[0], 17);
                            --timedBrick[8];
                        } else {
                            timedBricks[k] = null;

                            for(int m = k; m < timedBrickCount - 1; ++m) {
                                timedBricks[m] = timedBricks[m + 1];
                            }

                            --timedBrickCount;
                            --k;
                            this.destroyBrick(timedBrick[0]);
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
     * to 0..gridColumns-1 and rows to 0..gridRows-1. The x1..y2 arguments are used only when kind
     * or layer matches no branch. result[4] stays 0.
     */
    private int[] computeCellRange(int x1, int y1, int x2, int y2, int kind, int index, int layer) {
        int[] result = new int[5];
        if (kind == 0) {
            if (this.bricks[index][0] == 0) {
                x1 = this.bricks[index][1] >> this.cellShift;
                y1 = this.bricks[index][2] >> this.cellShift;
                x2 = this.bricks[index][3] >> this.cellShift;
                y2 = this.bricks[index][4] >> this.cellShift;
            } else {
                // Square boxes start at [1],[2] and have side [5]. The low corner is widened by
                // one unit and the high corner is inclusive: with cellShift 4, x 32 and side 16,
                // the result covers cells 1..2.
                x1 = this.bricks[index][1] - 1 >> this.cellShift;
                y1 = this.bricks[index][2] - 1 >> this.cellShift;
                x2 = this.bricks[index][1] + this.bricks[index][5] - 1 >> this.cellShift;
                y2 = this.bricks[index][2] + this.bricks[index][5] - 1 >> this.cellShift;
            }
        } else if (kind == 1) {
            if (layer == 0) {
                x1 = this.balls[index][1] >> this.cellShift;
                y1 = this.balls[index][2] >> this.cellShift;
                x2 = this.balls[index][5] >> this.cellShift;
                y2 = this.balls[index][6] >> this.cellShift;
            } else if (layer == 1) {
                x1 = this.fallingBonuses[index][1] >> this.cellShift;
                y1 = this.fallingBonuses[index][2] >> this.cellShift;
                x2 = this.fallingBonuses[index][3] >> this.cellShift;
                y2 = this.fallingBonuses[index][4] >> this.cellShift;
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
        if (x1 >= this.gridColumns) {
            x1 = this.gridColumns - 1;
        }

        if (x2 >= this.gridColumns) {
            x2 = this.gridColumns - 1;
        }

        if (y1 >= this.gridRows) {
            y1 = this.gridRows - 1;
        }

        if (y2 >= this.gridRows) {
            y2 = this.gridRows - 1;
        }

        result[0] = x1;
        result[1] = y1;
        result[2] = x2;
        result[3] = y2;
        return result;
    }

    /**
     * Adds a brick to the list of grid cell (column, row). Slots store brick + 1 so that 0 can mark
     * a free slot even for brick 0. When all cellCapacity slots are taken, the brick is dropped and
     * cellCounts is left unchanged.
     */
    private void addBrickToCell(int column, int row, int brick) {
        for(int slot = 0; slot < this.cellCapacity; ++slot) {
            if (this.cellBuffer[column][row][slot] == 0) {
                this.cellBuffer[column][row][slot] = brick + 1;
                this.cellCounts[column][row]++;
                return;
            }
        }

    }

    /**
     * Acts only while blastReady. blastPhase moves from 0 to 1 on true and from 1 to 2 on false, and
     * nothing here leaves 2. tick() calls this with false on every step, so phase 1 ends at the
     * next tick.
     */
    public final void updateBlast(boolean fired) {
        if (this.blastReady) {
            if (this.blastPhase == 0 && fired) {
                this.blastPhase = 1;

                for(int i = 0; i < this.ballSlotCount; ++i) {
                    if (this.ballActive[i] && this.balls[i][8] == 5 && this.balls[i][9] == 3) {
                        // Grows each matching ball by 1.5 * brickHeight on every side, so 10
                        // gives 15. The shrink below takes the same amount off the balls that pass
                        // the same test. brickHeight and those ball fields must stay
                        // unchanged in between for the sizes to come back.
                        int delta = 3 * this.brickHeight >> 1;
                        this.balls[i][1] -= delta;
                        this.balls[i][2] -= delta;
                        this.balls[i][5] += delta;
                        this.balls[i][6] += delta;
                        this.ballSizes[i][0] += delta;
                        this.balls[i][7] = 6;
                        this.addEffect(9, this.balls[i][3] >> this.fixedShift, this.balls[i][4] >> this.fixedShift, (int)playTime, 0, 0, 0);
                    }
                }

                return;
            }

            if (this.blastPhase == 1 && !fired) {
                this.blastPhase = 2;

                for(int i = 0; i < this.ballSlotCount; ++i) {
                    if (this.ballActive[i] && this.balls[i][8] == 5 && this.balls[i][9] == 3) {
                        int delta = 3 * this.brickHeight >> 1;
                        this.balls[i][1] += delta;
                        this.balls[i][2] += delta;
                        this.balls[i][5] -= delta;
                        this.balls[i][6] -= delta;
                        this.ballSizes[i][0] -= delta;
                        // [9] is zeroed before it indexes ballModeFrames, so row 0 is the one read.
                        this.balls[i][8] = 0;
                        this.balls[i][9] = 0;
                        this.balls[i][7] = this.ballModeFrames[this.balls[i][9]][this.ballSizes[i][1]];
                    }
                }

                this.applyBallMode(0);
                this.blastReady = false;
                return;
            }
        }

    }

    public final void showDialog(String title, String text, boolean skip, boolean confirm, boolean alert, int widthMode) {
        this.dialogBox.show(title, text, 0, true, false, true, widthMode, 0, false);
    }

    public final void showMenuMessage(String title, String text, boolean fitHeight, String leftLabel, String rightLabel, int blankLines, boolean overPlayField, boolean alignLeft, boolean withBox, int widthMode, int placement) {
        this.softKeyLabels[0] = leftLabel;
        this.softKeyLabels[1] = rightLabel;
        this.initLayout();
        this.dialogBox.show(title, text, blankLines, overPlayField, alignLeft, withBox, widthMode, placement, fitHeight);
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
            timeText = new StringBuffer().append(minutes).append(":0").append(seconds).toString();
        } else {
            timeText = new StringBuffer().append(minutes).append(":").append(seconds).toString();
        }

    }

    public final void loadCoverScreen() {
        this.screenReady = false;
        this.timerFired = false;
        this.resetLevelData();
        GameUtil.releaseImage("gfx.obj", "point.png");
        GameUtil.releaseImage("gfx.obj", "ingame.png");
        GameUtil.releaseImage("gfx.obj", "interface.png");
        GameUtil.releaseImage("gfx.obj", "block.png");
        GameUtil.releaseImage("gfx.obj", "bonus.png");
        GameUtil.releaseImage("gfx.obj", imageName);
        GameUtil.releaseImages();
        GameUtil.releaseSprites();
        spriteSheet = null;
        interfaceSheet = null;
        coverMenuImage = null;
        blockSheet = null;
        bonusImages = null;
        DeviceInfo.bossImage = null;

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
        GameUtil.prepareMovie("1");
        gameLoop.reset();
        GameUtil.startMovie("1", animTime);
        GameUtil.loadAnimation("/cover.anm2");
        gameLoop.reset();
        GameUtil.startAnimation("/cover.anm2", animTime);
        this.menuOffsets = new int[2];
        // Centres the selected menu label: screen width 176 and text width 60 give 58. menuItems
        // must be set and menuIndex must be in range.
        this.menuOffsets[0] = (screenWidth >> 1) - (GameUtil.stringWidth(this.menuItems[this.menuIndex], (byte)0) >> 1);
        // Measured up from the screen bottom: the heights of frame 159 of the UI sheet and frame 4
        // of the menu sheet, plus 2 px.
        this.menuOffsets[1] = screenHeight - GameUtil.frameSize(GameUtil.uiSprites, 159, 1) - GameUtil.frameSize(coverMenuImage, 4, 1) - 2;
        resetView();
    }


  /**
	 * Lays out the cells behind the left and right bottom labels.
	 */
  public final void initLayout() {
    this.layoutReady = true;
    this.textImagesDirty = true;
    this.selectedIndex = 1;
    this.pageIndex = 0;
    this.softKeyBarHeight = (short)(3 + GameUtil.frameSize(GameUtil.uiSprites, 159, 1));
    this.tileStep = this.softKeyBarHeight;
    softKeyCells = new int[2][30];
    softKeyLayout = new int[5];
    int barY = screenHeight - GameUtil.frameSize(GameUtil.uiSprites, 159, 1) - 3;
    int cellWidth = GameUtil.frameSize(GameUtil.uiSprites, 159, 0);
    softKeyLayout[0] = barY;
    int count = 0;
    int rightCapWidth = GameUtil.frameSize(GameUtil.uiSprites, 158, 0);
    int leftCapWidth = GameUtil.frameSize(GameUtil.uiSprites, 157, 0);
    // An empty label gets no cells, and its entries in softKeyLayout stay 0.
    if (!this.softKeyLabels[0].equals("")) {
      int textWidth = GameUtil.stringWidth(this.softKeyLabels[0], (byte)0);
      softKeyCells[0][0] = 3;

      // Adds cells until they cover the text plus one spare cell. With cellWidth 8 and textWidth
      // 30 the loop stops at count 5, because 5*8 = 40 is not below 30 + 8.
      do {
        ++count;
        softKeyCells[0][count] = leftCapWidth + (count - 1) * cellWidth + 3;
      } while(textWidth + cellWidth > count * cellWidth);

      // The index ++count is evaluated before the right side, so this end entry and the count
      // stored below both use the incremented value. count + 1 must stay under the 30 entries of a
      // row.
      softKeyCells[0][++count] = leftCapWidth + (count - 1) * cellWidth + 3;
      // The shift halves the whole difference, so the label text sits centred over the cells after
      // the cap. Example: cellWidth 8, textWidth 30 gives count 6 and an offset of (5*8 - 30) / 2
      // = 5 past leftCapWidth.
      softKeyLayout[3] = leftCapWidth + ((count - 1) * cellWidth - textWidth >> 1);
      softKeyLayout[1] = count;
    }

    if (!this.softKeyLabels[1].equals("")) {
      count = 0;
      int textWidth = GameUtil.stringWidth(this.softKeyLabels[1], (byte)0);

      // Right-hand cells are laid out leftwards from the right cap, so entry 1 is the cell nearest
      // the screen edge.
      do {
        ++count;
        softKeyCells[1][count] = screenWidth - rightCapWidth - count * cellWidth - 3;
      } while(textWidth + cellWidth > count * cellWidth);

      // Entry 0 holds the x of the left cap, placed just left of the last cell.
      softKeyCells[1][0] = screenWidth - rightCapWidth - count * cellWidth - GameUtil.frameSize(GameUtil.uiSprites, 157, 0) - 3;
      softKeyCells[1][++count] = screenWidth - rightCapWidth - 3;
      softKeyLayout[4] = softKeyCells[1][0] + leftCapWidth + ((count - 1) * cellWidth - textWidth >> 1);
      softKeyLayout[2] = count;
    }

  }

  /**
	 * Decrements active countdown timers by the elapsed time and flags the ones that ran out.
	 */
  public final void updateTimers() {
    for(int slot = 0; slot < 2; ++slot) {
      if (this.countdowns[slot] > 0) {
        // Only a countdown that stays positive is reduced, so the narrowing cast cannot wrap.
        if (this.countdowns[slot] - this.deltaTime > 0L) {
          this.countdowns[slot] = (int)(this.countdowns[slot] - this.deltaTime);
        } else {
          // Setting -1 makes the timer inactive, so it fires only once.
          this.countdowns[slot] = -1;
          // Each slot owns three entries in slotStates; slot 0 flags index 0 and slot 1 flags
          // index 3.
          this.slotStates[slot * 3] = 1;
          if (this.selectedOption == 0) {
            this.slotStates[0] = 0;
          } else {
            if (this.selectedOption == this.totalSteps - this.stepCount) {
              this.slotStates[3] = 0;
            }
          }

          this.screenReady = true;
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
    if (this.bossPartNext) {
      this.stepIndex = (short)(LEVELS[this.levelIndex][1] + 1);
      // LEVELS rows are read in pairs, so the value for a step sits at index step * 2.
      short stepValue = LEVELS[this.levelIndex][this.stepIndex << 1];
      this.stepEnd = (short)(stepValue + this.stepIndex);
    } else {
      this.stepIndex = 0;
      this.stepEnd = LEVELS[this.levelIndex][1];
    }

    this.firstStep = this.stepIndex;
    this.hoverIndex = -1;
    this.animTick = 0;
    this.frameBuffer = null;
    this.frameBuffer = new int[2];
  }

  /**
	 * Releases the menu and play graphics, loads the level map image and its points (mapPoints, from
	 * map.geo), and shows the map's title.
	 */
  public final void loadMapScreen() {
    this.screenReady = false;
    this.paused2 = false;
    this.levelMapDirty = true;
    GameUtil.releaseImage("gfx.obj", "cover_menu.png");
    GameUtil.releaseImage("gfx.obj", "ingame.png");
    GameUtil.releaseImage("gfx.obj", "interface.png");
    GameUtil.releaseImage("gfx.obj", "block.png");
    GameUtil.releaseImage("gfx.obj", "bonus.png");
    GameUtil.releaseImage("gfx.obj", imageName);
    GameUtil.releaseImages();
    GameUtil.releaseSprites();

    try {
      // Every static image reference is dropped before System.gc() so the menu graphics can be
      // freed before the map is loaded.
      backgroundImage = null;
      mapImage = null;
      bufferGraphics = null;
      spriteSheet = null;
      interfaceSheet = null;
      coverMenuImage = null;
      blockSheet = null;
      bonusImages = null;
      DeviceInfo.bossImage = null;
      System.gc();
      GameUtil.resetLoader();
      backgroundImage = Image.createImage("/map.png");
    } catch (IOException e) {
      e.printStackTrace();
    }

    // A missing point.png is ignored and loading goes on.
    try {
      GameUtil.putImage("gfx.obj", "point.png", Image.createImage("/point.png"));
    } catch (IOException e) {
    }

    GameUtil.loadData("/map.geo");
    Hashtable section = GameUtil.getSection("1");
    // Level numbers must run from 1 to the section size, because level n fills entries 3n-3 to
    // 3n-1. Key "12", for example, fills 33 to 35.
    this.mapPoints = new int[3 * section.size()];
    int[] points = this.mapPoints;
    Enumeration keys = section.keys();

    while(keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      byte[] digits = key.getBytes();
      int levelNumber;
      // keys are one- or two-digit decimal level numbers starting at 1
      if (digits.length == 1) {
        levelNumber = digits[0] - 48;
      } else {
        levelNumber = digits[1] - 48 + 10 * (digits[0] - 48);
      }

      points[levelNumber * 3 - 3] = GameUtil.getValues("1", key)[1];
      points[levelNumber * 3 - 2] = GameUtil.getValues("1", key)[2];
      // The third value is 1 only for entries that have four values.
      if (GameUtil.getValues("1", key).length == 4) {
        points[levelNumber * 3 - 1] = 1;
      } else {
        points[levelNumber * 3 - 1] = 0;
      }
    }

    // Each player has two slot indices; -1 marks an empty slot.
    this.slotIndices = new int[playerCount << 1];

    for(int i = 0; i < playerCount << 1; i += 2) {
      this.slotIndices[i] = -1;
      this.slotIndices[i + 1] = -1;
    }

    this.showMapTitle();
    this.gameLoop.start();
    GameUtil.loadAnimation("/point.anm2");
    GameUtil.startAnimation("/point.anm2", animTime);
  }

  /** The map's title: the level under the marker. */
  final void showMapTitle() {
    StringBuffer title = new StringBuffer().append(GameUtil.getString(5)).append(" ");
    this.showMenuMessage("", title.append(this.levelIndex + 1).toString(), true, GameUtil.getString(35), GameUtil.getString(6), 0, false, false, true, 3, 1);
  }


    public final void initLevel()
    {
        screenReady = false;

        // clean up
        resetLevelData();
        // the level's data (objectPos, movingObjectCount, groups, ...) for its part, boss or not
        LevelLoader.load(this, levelIndex);

        // Images are released and static references cleared before System.gc, so the old level's
        // images can be reclaimed before the new ones are allocated.
        GameUtil.releaseImage("gfx.obj", "point.png");
        GameUtil.releaseImage("gfx.obj", imageName);
        GameUtil.releaseImages();
        try
        {
            textImages = null;
            backgroundImage = mapImage = null;
            bufferGraphics = null;
            System.gc();
            GameUtil.resetLoader();
            effects.setActive(true);
            // background depends on the level range
            backgroundImage = Image.createImage(backgroundPaths[levelIndex <= 9 ? 0 : levelIndex <= 19 ? 1 : levelIndex <= 30 ? 2 : levelIndex <= 40 ? 3 : levelIndex <= 52 ? 4 : levelIndex <= 59 ? 5 : 0]);
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        try
        {
            GameUtil.putImage("gfx.obj", "ingame.png", Image.createImage("/ingame.png"));
            GameUtil.putImage("gfx.obj", "interface.png", Image.createImage("/interface.png"));
            GameUtil.putImage("gfx.obj", "block.png", Image.createImage("/block.png"));
            if (!controller.isBoss()) GameUtil.putImage("gfx.obj", "bonus.png", Image.createImage("/bonus.png"));
        }
        catch (IOException ioexception)
        {}
        // Sheets are fetched only after the images were stored under "gfx.obj" above. bonusImages
        // is not reassigned on a boss part.
        spriteSheet = GameUtil.getSheet("gfx.obj", "ingame.png");
        interfaceSheet = GameUtil.getSheet("gfx.obj", "interface.png");
        blockSheet = GameUtil.getSheet("gfx.obj", "block.png");
        if (!controller.isBoss()) bonusImages = GameUtil.getSheet("gfx.obj", "bonus.png");

        gameLoop.reset();
        // Each animation is loaded before it is started, and all start from playTime.
        if (!controller.isBoss()) GameUtil.loadAnimation("/bonus.anm2");
        if (!controller.isBoss()) GameUtil.startAnimation("/bonus.anm2", playTime);
        GameUtil.loadAnimation("/block.anm2");
        GameUtil.startAnimation("/block.anm2", playTime);
        GameUtil.loadAnimation("/exterier.anm2");
        GameUtil.startAnimation("/exterier.anm2", playTime);
        GameUtil.loadAnimation("/boll.anm2");
        GameUtil.startAnimation("/boll.anm2", playTime);
        GameUtil.loadAnimation("/boom.anm2");
        GameUtil.startAnimation("/boom.anm2", playTime);
        GameUtil.loadAnimation("/blox.anm2");
        GameUtil.startAnimation("/blox.anm2", playTime);

        this.paddleMovable = true;

        this.stopPaddle();

        this.inverted = true;
        GameUtil.setMode(-1);
        this.lastBrickIndex = -1;
        this.markerOnPreviousLevel = false;

        this.shieldHeight = GameUtil.frameSize(spriteSheet, 108, 1);
        this.shieldHitHeight = GameUtil.frameSize(spriteSheet, 109, 1);
        // 10 + 5 = 15, so a fixed-point coordinate shifted right by cellShift gives its grid cell,
        // and each cell is 32 pixels wide (1 << cellSizeBits).
        this.cellShift = this.fixedShift + this.cellSizeBits;
        // Subtraction binds tighter than the shift, so this is 2 << (5 - 1) = 32 slots per cell in
        // the temporary cell buffer.
        this.cellCapacity = 2 << this.cellSizeBits - 1;
        this.scratchCapacity = 200;
        this.spanBuffer = new int[this.scratchCapacity >> 1][2];
        this.lives2 = 4;
        this.driftSpeed = 1000;
        this.levelWon = false;
        this.gameLost = false;
        this.dirtyFlags = null;
        this.dirtyFlags = new boolean[4];
        for (int f = 0; f < 4; ++f)
            this.dirtyFlags[f] = false;
        this.sideBorderWidth = GameUtil.frameSize(interfaceSheet, 104, 0) << this.fixedShift;
        resetView();
        this.shieldHits = 0;
        this.paddleSize = 4;
        this.updatePaddleBounds(true);
        this.speedShift = 3;
        // Values are scaled from a 208-pixel-high reference screen. Multiplying first keeps
        // precision. At height 208, baseSpeed = 76 << 3 = 608 and speedStep = 240, and at
        // height 320 baseSpeed = 935.
        this.baseSpeed = screenHeight * (76 << this.speedShift) / 208;
        this.speedStep = screenHeight * (30 << this.speedShift) / 208;
        this.basePaddleTopSpeed = this.paddleTopSpeed = screenHeight * 1650 / 208;
        this.accelStep = screenHeight * 200 / 208;
        this.trackerMaxSpeed = this.baseSpeed;
        // 200 >> 4 = 12 at the reference height.
        this.trackerAcceleration = this.accelStep >> 4;
        this.paddleDirty = true;
        brickOverlays = new int[200][];
        brickOverlayCount = 0;
        timedBricks = new int[500][];
        timedBrickCount = 0;

        effectList = new int[200][];
        effectCount = 0;

        this.brickGroups = null;
        // Maps each brick index to the group that lists it. Column 0 of a group holds its member
        // count and members start at column 4. A brick listed in several groups keeps the last
        // one.
        this.brickGroups = new int[this.movingObjectCount];
        for (int i = 0; i < this.groups.length; ++i)
            for (int j = 4; j < this.groups[i][0] + 4; ++j)
                this.brickGroups[this.groups[i][j]] = i;

        // Number of bricks built here. A boss part builds none, so every brick loop below is
        // skipped.
        int brickCount = controller.isBoss() ? 0 : objectPos.length;
        boolean[] isToggleBrick = new boolean[brickCount];
        int toggleCount = 0;
        this.bricks = null;
        // Per brick: [0] kind from brickTemplates, [1]/[2] left/top and [3]/[4] right/bottom in fixed
        // point, [5] width (0 for kind 0), [6] type, [7] a count chosen by type, [8]-[10] further
        // values from brickTemplates.
        this.bricks = new int[brickCount][11];
        for (int i = 0; i < brickCount; ++i)
        {
            int templateIndex = objectPos[i][2];
            this.bricks[i][0] = brickTemplates[templateIndex][0];
            // Pixel positions are stored shifted by fixedShift (10 bits). Example: 5 pixels become
            // 5120.
            this.bricks[i][1] = objectPos[i][0] << fixedShift;
            this.bricks[i][2] = objectPos[i][1] << fixedShift;
            if (this.bricks[i][0] == 0)
            {
                this.bricks[i][3] = (objectPos[i][0] + brickTemplates[templateIndex][1]) << this.fixedShift;
                this.bricks[i][4] = (objectPos[i][1] + brickTemplates[templateIndex][6]) << this.fixedShift;
                this.bricks[i][5] = 0;
            }
            else
            {
                this.bricks[i][3] = (objectPos[i][0] + brickTemplates[templateIndex][1]) << this.fixedShift;
                this.bricks[i][4] = (objectPos[i][1] + brickTemplates[templateIndex][6]) << this.fixedShift;
                this.bricks[i][5] = brickTemplates[templateIndex][1] << this.fixedShift;
            }
            this.bricks[i][6] = brickTemplates[templateIndex][2];
            this.bricks[i][7] = 1;
            if (this.bricks[i][6] == 19)
            {
                this.bricks[i][7] = 4;
            }
            else if (this.bricks[i][6] == 3)
            {
                this.bricks[i][7] = 3;
            }
            else if (this.bricks[i][6] == 2)
            {
                this.bricks[i][7] = 2;
            }
            this.bricks[i][8] = brickTemplates[templateIndex][4];
            this.bricks[i][9] = brickTemplates[templateIndex][5];
            this.bricks[i][10] = brickTemplates[templateIndex][3];
            // Value 52 is replaced by 105 and the brick also gets an overlay in brickOverlays that
            // holds the brick's pixel position and, in [5], its index. brickOverlays has 200 slots,
            // so at most 200 such bricks fit.
            if (this.bricks[i][10] == 52)
            {
                this.bricks[i][10] = 105;
                int[] overlay = new int[6];
                overlay[0] = 5;
                overlay[1] = this.bricks[i][1] >> this.fixedShift;
                overlay[2] = this.bricks[i][2] >> this.fixedShift;
                overlay[3] = -1;
                overlay[4] = 4;
                overlay[5] = i;
                brickOverlays[brickOverlayCount] = overlay;
                ++brickOverlayCount;
            }
            if (this.bricks[i][6] == 10)
            {
                isToggleBrick[i] = true;
                ++toggleCount;
            }
            else isToggleBrick[i] = false;
            if (this.bricks[i][6] == 14)
            {
                this.bricks[i][10] = 105;
            }
            if (this.bricks[i][6] == 13)
            {
                this.bricks[i][10] = 105;
                // entry placed at the brick's centre
                this.addEffect(9, (this.bricks[i][1] + ((this.bricks[i][3] - this.bricks[i][1]) >> 1)) >> fixedShift, (this.bricks[i][2] + ((this.bricks[i][4] - this.bricks[i][2]) >> 1)) >> fixedShift, -1, 4, 0, 0);
            }
        }
        this.toggleBricks = null;
        // Second pass fills the timer table counted in the first pass. toggleCount runs as the last
        // used index, so + 1 gives the count, which is 0 when no brick has type 10.
        this.toggleBricks = new int[toggleCount][2];
        toggleCount = -1;
        for (int i = 0; i < brickCount; ++i)
            if (isToggleBrick[i])
            {
                this.toggleBricks[++toggleCount][0] = i;
                this.toggleBricks[toggleCount][1] = 0;
            }
        this.toggleBrickCount = toggleCount + 1;
        this.ballActive = null;
        this.ballReleased = null;
        this.ballVisible = null;
        this.ballActive = new boolean[10];
        this.ballReleased = new boolean[10];
        this.ballVisible = new boolean[10];
        for (int i = 0; i < this.ballVisible.length; ++i)
        {
            this.ballActive[i] = false;
            this.ballVisible[i] = false;
            this.ballReleased[i] = true;
        }
        this.balls = null;
        this.balls = new int[10][12];
        this.ballSlotCount = 0;
        this.ballCount = 0;
        this.ballAngles = null;
        this.ballSpeeds = null;
        this.ballAngles = new int[10];
        this.ballSpeeds = new int[10];
        this.ballMovingRight = null;
        this.ballMovingDown = null;
        this.ballMovingRight = new boolean[10];
        this.ballMovingDown = new boolean[10];
        this.ballDx = null;
        this.ballDy = null;
        this.ballDx = new int[10];
        this.ballDy = new int[10];
        this.ballSizes = null;
        this.ballSizes = new int[10][2];
        // Play-area bounds in fixed point. The left margin sideBorderWidth is also taken off the right
        // edge, so the field is centred.
        fieldLeft = this.sideBorderWidth;
        fieldTop = -4 + (GameUtil.frameSize(interfaceSheet, 101, 1) << this.fixedShift);
        fieldRight = (screenWidth << this.fixedShift) - fieldLeft;
        fieldBottom = screenHeight << this.fixedShift;
        fieldWidth = fieldRight - fieldLeft;
        fieldHeight = fieldBottom - fieldTop;
        // Grid size in cells, plus one to cover the partly filled last cell. Example: a 168-pixel
        // right bound is 172032 in fixed point; 172032 >> 15 = 5, giving 6 columns. With height
        // 208: 212992 >> 15 = 6, giving 7 rows.
        this.gridColumns = (fieldRight >> this.cellShift) + 1;
        this.gridRows = (fieldBottom >> this.cellShift) + 1;
        this.visitedBricks = null;
        this.visitedBricks = new int[this.scratchCapacity];
        this.visitedCount = 0;
        // Temporary per-cell buffers of cellCapacity entries. They are trimmed into cellBricks
        // below and then dropped, so a cell cannot list more than 32 bricks.
        this.cellBuffer = new int[this.gridColumns][this.gridRows][this.cellCapacity];
        this.cellCounts = new int[this.gridColumns][this.gridRows];
        this.cellBricks = null;
        this.cellBricks = new int[this.gridColumns][][];
        for (int i = 0; i < this.gridColumns; ++i)
        {
            this.cellBricks[i] = new int[this.gridRows][];
        }
        int movingCount = this.movingObjectCount;
        this.groupBricks = new int[this.movingObjectCount];
        for (int i = 0; i < movingCount; ++i)
        {
            this.groupBricks[i] = i;
        }
        movingCount = this.movingObjectCount;
        if (!controller.isBoss())
        {
            // register every brick in the grid cells it covers
            for (int m = movingCount; m < brickCount; ++m)
            {
                int[] cellRect = this.computeCellRange(0, 0, 0, 0, 0, m, 0);
                if (cellRect[4] != 1)
                {
                    int x1, y1, x2, y2;
                    x1 = cellRect[0];
                    y1 = cellRect[1];
                    x2 = cellRect[2];
                    y2 = cellRect[3];
                    if (x1 == x2)
                    {
                        this.addBrickToCell(x1, y1, m);
                        if (y1 != y2)
                        {
                            for (int y = y1 + 1; y <= y2; ++y)
                                this.addBrickToCell(x1, y, m);
                        }
                    }
                    else
                    {
                        for (int x = x1; x <= x2; ++x)
                        {
                            this.addBrickToCell(x, y1, m);
                            if (y1 != y2)
                            {
                                for (int y = y1 + 1; y <= y2; ++y)
                                    this.addBrickToCell(x, y, m);
                            }
                        }
                    }
                }
            }
            // Copies each cell's filled prefix into an exact-size array. An empty cell gets a
            // length-0 array.
            for (int x = 0; x < this.gridColumns; ++x)
            {
                for (int y = 0; y < this.gridRows; ++y)
                {
                    int size = this.cellCounts[x][y];
                    this.cellBricks[x][y] = new int[size];
                    for (int z = 0; z < size; ++z)
                        this.cellBricks[x][y][z] = this.cellBuffer[x][y][z];
                }
            }
        }
        // On a boss part nothing is registered, and the rows of cellBricks keep null entries.
        this.cellBuffer = null;
        this.cellCounts = null;

        this.angleOffsets = null;
        this.angleOffsets = new int[this.movingObjectCount];
        if (!controller.isBoss())
        {
            for (int i = 0; i < this.triggers.length; ++i)
            {
                if (this.triggers[i][2] == 1)
                {
                    int memberCount = this.groups[this.triggers[i][4]][0];
                    for (int i2 = 0; i2 < memberCount; ++i2)
                    {
                        int member = this.groups[this.triggers[i][4]][i2 + 4];
                        // Half the brick's width and height in fixed point. Shifted back, they
                        // give the brick's centre in pixels, and dx, dy below are the group point
                        // (columns 2 and 3 of the group) minus that centre.
                        int halfWidth = this.bricks[member][3] - this.bricks[member][1] >> 1;
                        int halfHeight = this.bricks[member][4] - this.bricks[member][2] >> 1;
                        int distance;
                        int dx = this.groups[this.triggers[i][4]][2] - (this.objectPos[member][0] + (halfWidth >> this.fixedShift));
                        int dy = this.groups[this.triggers[i][4]][3] - (this.objectPos[member][1] + (halfHeight >> this.fixedShift));
                        // Gives a distance of 1 when the centre sits on the group point, so the
                        // divisions below never divide by zero.
                        if (dx == 0 && dy == 0)
                        {
                            distance = 1;
                        }
                        else if (dx == 0)
                        {
                            distance = dy;
                        }
                        else if (dy == 0)
                        {
                            distance = dx;
                        }
                        else
                        {
                            distance = this.integerSqrt(dx * dx + dy * dy);
                        }
                        int d;
                        if (dx <= dy)
                        {
                            int ratioY = Math.abs(dy);
                            // Ratio of one side to the distance in 10-bit fixed point. Example: dy
                            // = 3 and distance 5 give 3 * 1024 / 5 = 614.
                            ratioY = (ratioY << this.fixedShift) / distance;
                            // binary search in the descending sine table
                            d = this.sinTable.length >> 1;
                            for (int step = d; step != 0; )
                            {
                                step >>= 1;
                                int extra = step <= 1 ? 0 : 1;
                                if (this.sinTable[d] > ratioY)
                                {
                                    d += step + extra;
                                }
                                else if (this.sinTable[d] < ratioY)
                                {
                                    d -= step + extra;
                                }
                                else
                                {
                                    break;
                                }
                                // Keeps d within 0..90, so the table needs at least 91 entries.
                                if (d < 0) d = 0;
                                else if (d > 90) d = 90;
                            }
                        }
                        else
                        {
                            int ratioX = Math.abs(dx);
                            ratioX = (ratioX << this.fixedShift) / distance;
                            d = findAngle(ratioX);
                        }
                        int angle;
                        // Maps the first-quadrant angle d to 0..359 from the signs of dx and dy.
                        // Example: d = 30 with dx > 0 and dy > 0 gives 330, and with both not
                        // positive it gives 150.
                        if (dx > 0)
                        {
                            if (dy > 0)
                            {
                                angle = 360 - d;
                            }
                            else
                            {
                                angle = 180 + d;
                            }
                        }
                        else
                        {
                            if (dy > 0)
                            {
                                angle = d;
                            }
                            else
                            {
                                angle = 180 - d;
                            }
                        }
                        this.angleOffsets[member] = angle;
                    }
                }
            }
        }

        // Clears every row using the length of row 0, so animState must be rectangular.
        if (!controller.isBoss()) for (int i = this.animState.length - 1; i >= 0; --i)
        {
            for (int j = this.animState[0].length - 1; j >= 0; --j)
            {
                this.animState[i][j] = 0;
            }
        }
        this.offsetVectors = null;
        this.offsetVectors = new int[this.movingObjectCount][3][2];
        // Indexes triggers with the flag index, so triggers must be at least as long as
        // triggerToggles. Value 2 enables, value 3 disables, and any other value keeps the previous
        // flag.
        for (int i = 0; i < this.triggerToggles.length; ++i)
        {
            if (this.triggers[i][3] == 2)
            {
                this.triggerToggles[i] = true;
            }
            else if (this.triggers[i][3] == 3)
            {
                this.triggerToggles[i] = false;
            }
        }
        this.triggerAngles = null;
        this.triggerAngles = new int[this.triggers.length];
        this.scaleStarts = null;
        this.scaleStarts = new int[this.triggers.length];
        this.fullLetterRows = 0;
        this.fallingBonuses = null;
        this.bonusTypeFrames = null;
        this.ballModeFrames = null;
        this.fallingBonuses = new int[17][6];
        this.bonusTypeFrames = new int[17];
        this.bonusTypeFrames[0] = 156;
        this.bonusTypeFrames[1] = 157;
        this.bonusTypeFrames[2] = 158;
        this.bonusTypeFrames[3] = 159;
        this.bonusTypeFrames[4] = 160;
        this.bonusTypeFrames[5] = 161;
        this.bonusTypeFrames[6] = 162;
        this.bonusTypeFrames[7] = 163;
        this.bonusTypeFrames[8] = 164;
        this.bonusTypeFrames[9] = 37;
        this.bonusTypeFrames[10] = 165;
        this.bonusTypeFrames[11] = 166;
        this.bonusTypeFrames[12] = 167;
        this.bonusTypeFrames[13] = 168;
        this.bonusTypeFrames[14] = 189;
        this.bonusTypeFrames[15] = 36;
        this.bonusTypeFrames[16] = 125;
        // Each row is a pair of (frame, count) entries. Only the first four of ballFrameHeights's seven
        // rows are filled below, each with the two frames' heights in fixed point.
        this.ballModeFrames = new int[4][4];
        this.ballModeFrames[0][0] = 117;
        this.ballModeFrames[0][1] = 1;
        this.ballModeFrames[0][2] = 117;
        this.ballModeFrames[0][3] = 1;
        this.ballModeFrames[1][0] = 148;
        this.ballModeFrames[1][1] = 2;
        this.ballModeFrames[1][2] = 148;
        this.ballModeFrames[1][3] = 2;
        this.ballModeFrames[2][0] = 135;
        this.ballModeFrames[2][1] = 3;
        this.ballModeFrames[2][2] = 135;
        this.ballModeFrames[2][3] = 3;
        this.ballModeFrames[3][0] = 190;
        this.ballModeFrames[3][1] = 4;
        this.ballModeFrames[3][2] = 190;
        this.ballModeFrames[3][3] = 4;
        this.ballMode = 0;
        this.ballFrameHeights = null;
        this.ballFrameHeights = new int[7][2];
        for (int i = 0; i < this.ballModeFrames.length; ++i)
        {
            for (int i2 = 0; i2 < this.ballModeFrames[0].length; i2 += 2)
            {
                this.ballFrameHeights[i][i2 / 2] = GameUtil.frameSize(spriteSheet, this.ballModeFrames[i][i2], 1) << this.fixedShift;
            }
        }
        this.fallingBonusCount = 0;
        this.fallingBonusAges = null;
        this.fallingBonusAges = new int[20];
        this.shieldActive = false;
        this.servePending = true;
        this.roundStarted = true;
        this.paddleLocked = true;
        this.paddleActive = true;
        this.bullets = null;
        this.bullets = new int[20][5];
        for (int i = 0; i < 20; ++i)
        {
            // -1 in column 0 marks a free bullet slot.
            this.bullets[i][0] = -1; // disabled
        }
        this.bulletMax = -1;
        this.laserEnabled = false;
        // Half the screen height, 104 at height 208.
        this.bulletSpeed = screenHeight >> 1;
        this.brickHeight = GameUtil.frameSize(blockSheet, 1, 1) << fixedShift;
        this.blastPhase = 2;
        this.blastReady = false;
        this.driftSlots = new int[20][3];
        this.lastDriftSlot = -1;
        this.fastBallSpeed = this.baseSpeed + this.speedStep;
        if (controller.isBoss())
        {
            bricksLeft = 100;
            controller.setup();
        }
        this.hudLayout = null;
        this.hudLayout = new int[4][5];
        this.decorCount = 0;
        this.decorTiles = new int[100][3];
        // top border rows
        int count = 1 + screenWidth / GameUtil.frameSize(interfaceSheet, 101, 0);
        for (int i = 0; i < count; ++i)
        {
            this.addDecor(101, i * GameUtil.frameSize(interfaceSheet, 101, 0), 0);
        }
        count = 1 + screenWidth / GameUtil.frameSize(interfaceSheet, 102, 0);
        for (int i = 0; i < count; ++i)
        {
            this.addDecor(102, i * GameUtil.frameSize(interfaceSheet, 102, 0), 0);
        }
        // side borders
        int top = GameUtil.frameSize(interfaceSheet, 102, 1) + GameUtil.frameSize(interfaceSheet, 102, 1);
        // Number of side tiles between the top bar and the bottom corners, plus one for the
        // remainder. Frame index 0 is used as a width and 1 as a height throughout.
        int k2 = (screenHeight - GameUtil.frameSize(interfaceSheet, 101, 1) - GameUtil.frameSize(interfaceSheet, 106, 1)) / GameUtil.frameSize(interfaceSheet, 104, 1) + 1;
        int i2 = screenWidth - GameUtil.frameSize(interfaceSheet, 104, 0);
        for (int j2 = 1; j2 < k2 + 1; ++j2)
        {
            this.addDecor(104, 0, top + j2 * GameUtil.frameSize(interfaceSheet, 104, 1));
            this.addDecor(103, i2, top + j2 * GameUtil.frameSize(interfaceSheet, 103, 1));
        }
        // status icons spread evenly across the top bar
        i2 = 0;
        // The addition binds tighter than the shift, so this is the average of the two widths and
        // serves as the margin on each side.
        i2 += GameUtil.frameSize(interfaceSheet, 106, 0) + GameUtil.frameSize(interfaceSheet, 104, 0) >> 1;
        // The width left after both margins and the four icons is split into three equal gaps.
        // Example: 176 - 20 - 80 = 76 gives gaps of 25.
        int gap = screenWidth - (i2 << 1)
                - GameUtil.frameSize(interfaceSheet, 113, 0) - GameUtil.frameSize(interfaceSheet, 114, 0)
                - GameUtil.frameSize(interfaceSheet, 115, 0) - GameUtil.frameSize(interfaceSheet, 116, 0);
        gap /= 3;
        int screenX = i2;
        int screenY = GameUtil.frameSize(interfaceSheet, 102, 1);
        this.addDecor(113, i2, screenY);
        // hudLayout rows: 0 lifeCount, 1 score, 2 coins, 3 time. Columns: [1] y, [2] icon
        // centre x, [3] widest text width, [4] x at that width.
        this.hudLayout[1][2] = i2 + (GameUtil.frameSize(interfaceSheet, 113, 0) >> 1);
        this.centerLabel(1, this.score);
        screenX = i2 + (GameUtil.frameSize(interfaceSheet, 113, 0) + gap);
        this.addDecor(114, screenX, screenY);
        this.hudLayout[3][2] = screenX + (GameUtil.frameSize(interfaceSheet, 114, 0) >> 1);
        this.centerLabel(3, (int)elapsedMillis);
        screenX = screenX + (GameUtil.frameSize(interfaceSheet, 114, 0) + gap);
        this.addDecor(115, screenX, screenY);
        this.hudLayout[2][2] = screenX + (GameUtil.frameSize(interfaceSheet, 115, 0) >> 1);
        this.centerLabel(2, this.coins);
        screenX = screenX + (GameUtil.frameSize(interfaceSheet, 115, 0) + gap);
        this.addDecor(116, screenX, screenY);
        this.hudLayout[0][2] = screenX + (GameUtil.frameSize(interfaceSheet, 116, 0) >> 1);
        this.centerLabel(0, this.lifeCount);
        // bottom and top corners
        i2 = GameUtil.frameSize(interfaceSheet, 106, 1);
        // Half of how much wider the corner is than the side border. Corners are shifted outward
        // by it so they centre over the borders.
        k2 = GameUtil.frameSize(interfaceSheet, 106, 0) - GameUtil.frameSize(interfaceSheet, 104, 0) >> 1;
        this.addDecor(106, -k2, screenHeight - i2);
        this.addDecor(106, screenWidth - GameUtil.frameSize(interfaceSheet, 106, 0) + k2, screenHeight - i2);
        i2 = GameUtil.frameSize(interfaceSheet, 102, 1);
        k2 = GameUtil.frameSize(interfaceSheet, 107, 0) - GameUtil.frameSize(interfaceSheet, 104, 0) >> 1;
        this.addDecor(107, -k2, i2);
        this.addDecor(107, screenWidth - GameUtil.frameSize(interfaceSheet, 107, 0) + k2, i2);
        this.hudLayout[0][1] = GameUtil.frameSize(interfaceSheet, 102, 1) + (GameUtil.frameSize(interfaceSheet, 113, 1) - textSpacing >> 1);
        for (int j = 1; j < 3; ++j)
        {
            this.hudLayout[j][1] = this.hudLayout[0][1];
        }
        this.hudLayout[3][1] = this.hudLayout[0][1];
        // measure with the widest values
        this.centerLabel(0, 99);
        this.hudLayout[0][3] = GameUtil.stringWidth("99", (byte)1);
        this.hudLayout[0][4] = this.hudLayout[0][0];
        this.centerLabel(1, 9999999);
        this.hudLayout[1][3] = GameUtil.stringWidth("9999999", (byte)1);
        this.hudLayout[1][4] = this.hudLayout[1][0];
        this.centerLabel(2, 99);
        this.hudLayout[2][3] = GameUtil.stringWidth("99", (byte)1);
        this.hudLayout[2][4] = this.hudLayout[2][0];
        // The time text is centred on its icon. The + 1 rounds the half width up.
        this.hudLayout[3][0] = this.hudLayout[3][2] - (GameUtil.stringWidth("99:99", (byte)1) + 1 >> 1);
        this.hudLayout[3][3] = GameUtil.stringWidth("99:99", (byte)1);
        this.hudLayout[3][4] = this.hudLayout[3][0];

        // Restores the real values after measuring.
        this.centerLabel(0, this.lifeCount);
        this.centerLabel(1, this.score);
        this.centerLabel(2, this.coins);

        ballsMoving = true;
        this.keysSwapped = false;
        this.catchMode = false;
        this.catchEnabled = true;
        this.ballHeld = true;
        this.heldBall = 0;
        this.spawnBalls(1, true, false);
        this.explosionActive = false;
        this.pendingExplosions = null;
        this.pendingExplosions = new short[200];

        this.angleChanged = false;
        this.shieldCracks = new int[7];
        this.slowTimer = 0;
        this.fastTimer = 0;
        this.powerTimer = 0;
        this.rockTimer = 0;
        this.paddleSlowTimer = 0;
        this.freezeTimer = 0;
        this.rockPending = false;
        this.rockX = -1000;
        this.trackingEnabled = false;
        this.autoFire = false;
        this.trackerBounds = new int[3];
        this.mapDirty = true;
        skipRender = false;
        resumeTime = 333L;
        elapsedMillis = 0L;
        // levelIndex must be a valid index into levelTimeLimits.
        timeLimit = this.levelTimeLimits[levelIndex];
        pausedTotal = 0L;
        pauseStart = 0L;
        this.shieldBreakTime = (int)playTime;
        this.blinkPhase = 0;
        this.blinkDirection = false;
        this.lifeLostPosition = new int[2];
        this.lifeLostShown = false;
        this.multiBallMode = false;
        this.aimingRight = true;
        this.finishLevelSetup();
        pauseBase = (int)animTime;

        this.active2 = true;
    }


	private void destroyBrick(int index) {
		bricks[index][7] = 0;
		// Only bricks from movingObjectCount on are drawn into the map image, so only those need their
		// area painted over with background.
		if (index >= movingObjectCount)
			redrawBrick(index, false);
		short[] effectSet = EFFECTS_DEFAULT;
		int limit;
		// Faster frame rates allow more effects: at 20 fps or more the limit is 5, at 10 or more
		// it is 2, at 7 or more it is 1, and below that it is 0.
		if (fps >= 20)
			limit = 5;
		else if (fps >= 10)
			limit = 2;
		else if (fps >= 7)
			limit = 1;
		else
			limit = 0;
		// choose the effect set from the brick's kind
		for (;;) {
			if (effectCount > limit || limit == 0)
				break;
			if (bricks[index][6] == 0) {
				effectSet = EFFECTS_KIND_ZERO;
				break;
			}
			if (bricks[index][0] == 1) {
				effectSet = EFFECTS_MARKED;
				break;
			}
			if ((objectPos[index][2] >= 4 && objectPos[index][2] <= 14)
					|| (objectPos[index][2] >= 18 && objectPos[index][2] <= 21)) {
				effectSet = EFFECTS_DEFAULT;
				break;
			}
			if (bricks[index][6] == 21
					|| bricks[index][6] == 20
					|| bricks[index][6] == 22
					|| bricks[index][6] == 23
					|| bricks[index][6] == 24) {
				effectSet = EFFECTS_KIND_20_24;
				break;
			}
			effectSet = EFFECTS_OTHER;
			break;
		}
		// Effects spawn while effectCount is at most four times the limit, e.g. effectCount 8 or
		// less when the limit is 2.
		if (effectCount <= limit << 2) {
			addEffect(
					effectSet[GameUtil.random(0, effectSet.length)],
					(bricks[index][1] + (bricks[index][3] - bricks[index][1] >> 1)) >> fixedShift,
					(bricks[index][2] + (bricks[index][4] - bricks[index][2] >> 1)) >> fixedShift,
					(int) playTime, 0, 0, 0);
		}
		if (bricks[index][6] == 1) {
			if (bricks[index][10] == 105 && brickOverlayCount > 0) {
				// The 40 points are added once whenever any brick overlay exists, whether or not one
				// belongs to this brick.
				score += 40;
				// drop the overlays attached to this brick
				for (int i = 0; i < brickOverlayCount; ++i) {
					int[] overlay = brickOverlays[i];
					if (overlay != null)
						if (overlay[5] == index) {
							brickOverlays[i] = null;
							for (int j = i; j < brickOverlayCount - 1; ++j)
								brickOverlays[j] = brickOverlays[j + 1];
							--brickOverlayCount;
						}
				}
			}
		}
	}
	public final void updateLevelEnd() {
		if (bricksLeft <= 0) {
			ballsMoving = false;
			// The subtraction is checked first so the timer never goes negative, and it fires on
			// the frame where it would reach zero or below.
			if (levelWonTimer - deltaTime > 0)
				levelWonTimer -= deltaTime;
			else {
				levelWonTimer = levelWonDelay;
				showScreen(3);
			}
		} else {
			// Nothing advances while the controller is busy, so the blink and countdown timers
			// pause too.
			if (bricksLeft == 1)
				if (!controller.isBusy()) {
					// pick the last living brick of a blinkable kind
					if (lastBrickIndex == -1)
						for (int i = 0; i < bricks.length; ++i)
							if (bricks[i][7] > 0
									&& bricks[i][6] != 0
									&& bricks[i][6] != 25
									&& bricks[i][6] != 17
									&& bricks[i][6] != 26
									&& bricks[i][6] != 16
									&& bricks[i][6] != 13
									&& bricks[i][6] != 5
									&& bricks[i][6] != 4
									&& bricks[i][6] != 35
									&& bricks[i][6] != 37
									&& bricks[i][6] != 36) {
								// There is no break, so a later qualifying index replaces an
								// earlier one and the last one wins.
								lastBrickIndex = i;
							}
					if (blinkTimer - deltaTime > 0)
						blinkTimer -= deltaTime;
					else if (lastBrickIndex != -1) {
						blinkTimer = blinkInterval;
						// The brick is drawn only in the on half of the blink, and bricks before
						// movingObjectCount are always erased.
						if (blinkOn)
							if (lastBrickIndex >= movingObjectCount)
								redrawBrick(lastBrickIndex, true);
							else
								redrawBrick(lastBrickIndex, false);
						else
							redrawBrick(lastBrickIndex, false);
						blinkOn = !blinkOn;
					}
					if (lastBrickTimer - deltaTime > 0)
						lastBrickTimer -= deltaTime;
					else {
						// After lastBrickDelay ms, e.g. 10000, the blinking brick is destroyed and
						// bricksLeft drops to 0.
						lastBrickTimer = lastBrickDelay;
						bricksLeft = 0;
						destroyBrick(lastBrickIndex);
					}
				}
		}
	}
	public final void renderMap() {
		mapDirty = false;
		mapImage = Image.createImage(fieldWidth >> fixedShift, fieldHeight >> fixedShift);
		bufferGraphics = mapImage.getGraphics();
		// The view bounds are widened to the whole map while drawing, and resetView restores them
		// afterwards.
		viewLeft = 0;
		viewTop = 0;
		viewRight = fieldWidth >> fixedShift;
		viewBottom = fieldHeight >> fixedShift;
		if (backgroundImage != null)
			bufferGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		int j;
		// The last two entries of decorTiles are not drawn.
		for (j = 0; j < decorCount - 2; j++)
			// the border tiles and status icons (decorTiles) onto the map image
			GameUtil.drawFrame(bufferGraphics, interfaceSheet,
				decorTiles[j][0], decorTiles[j][1] - (fieldLeft >> fixedShift),
				decorTiles[j][2] - (fieldTop >> fixedShift));
		for (j = movingObjectCount; j < bricks.length; ++j)
			if (bricks[j][7] > 0)
				GameUtil.drawFrame(bufferGraphics, blockSheet,
					bricks[j][10],
					(bricks[j][1] - fieldLeft) >> fixedShift,
					(bricks[j][2] - fieldTop) >> fixedShift);
		resetView();
	}
	public final void renderLevelMap() {
		levelMapDirty = false;
		levelMapImage = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = levelMapImage.getGraphics();
		if (backgroundImage != null)
			bufferGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (screenId == 2027) {
			int j = 0;
			// The do-while draws at least one tile of sprite 165, repeating it across the bottom
			// edge until it reaches screenWidth.
			do {
				GameUtil.drawFrame(bufferGraphics, GameUtil.uiSprites, 165, j, screenHeight
						- GameUtil.frameSize(GameUtil.uiSprites, 165, 1));
			} while ((j += GameUtil.frameSize(GameUtil.uiSprites, 165, 0)) < screenWidth);
		}
		// points are stored as (x, y, flag) triples
		for (int i = 0; i < mapPoints.length - 3; i += 3)
			if (i / 3 <= highestLevel) {
				if (mapPoints[i + 2] == 1)
					GameUtil.drawAnimation(bufferGraphics, "04", "/point.anm2",
							mapPoints[i] + offsetX,
							mapPoints[i + 1] + offsetY, animTime, -1L, true);
				else
					GameUtil.drawAnimation(bufferGraphics, "03", "/point.anm2",
							mapPoints[i] + offsetX,
							mapPoints[i + 1] + offsetY, animTime, -1L, true);
			} else if (mapPoints[i + 2] == 1)
				GameUtil.drawAnimation(bufferGraphics, "01", "/point.anm2",
						mapPoints[i] + offsetX,
						mapPoints[i + 1] + offsetY, animTime, -1L, true);
			else
				GameUtil.drawAnimation(bufferGraphics, "00", "/point.anm2",
						mapPoints[i] + offsetX,
						mapPoints[i + 1] + offsetY, animTime, -1L, true);
		// The last triple is drawn separately, because the loop above stops before it.
		GameUtil.drawAnimation(bufferGraphics, "02", "/point.anm2", mapPoints[mapPoints.length - 3]
						+ offsetX, mapPoints[mapPoints.length - 2] + offsetY,
				animTime, -1L, true);
		if (screenId == 2027) {
			int markerOffset = 0;
			if (markerOnPreviousLevel)
				markerOffset = -3;
			if (levelIndex < levelTotal)
				if (mapPoints[3 * levelIndex + 2] == 1)
					if (markerOnPreviousLevel)
						GameUtil.drawAnimation(bufferGraphics, "7", "/point.anm2",
								mapPoints[3 * levelIndex + markerOffset] + offsetX,
								mapPoints[3 * levelIndex + 1 + markerOffset] + offsetY, animTime, -1L, true);
					else
						GameUtil.drawAnimation(bufferGraphics, "6", "/point.anm2",
								mapPoints[3 * levelIndex + markerOffset] + offsetX,
								mapPoints[3 * levelIndex + 1 + markerOffset] + offsetY, animTime, -1L, true);
				else
					GameUtil.drawAnimation(bufferGraphics, "7", "/point.anm2",
							mapPoints[3 * levelIndex + markerOffset] + offsetX,
							mapPoints[3 * levelIndex + 1 + markerOffset] + offsetY, animTime, -1L, true);
		}
		renderer.drawBox(bufferGraphics);
		resetView();
	}
	public final void loadTextImages() {
		textImagesDirty = false;
		resetView();
		textImages = null;
		textImages = new Image[2];
		short cellWidth = (short) GameUtil.frameSize(GameUtil.uiSprites, 159, 0);
		for (int i = 0; i < 2; i++)
			if (!softKeyLabels[i].equals("")) {
				// The width is one tile width for each layout entry after the first, so with
				// softKeyLayout[i + 1] of 4 the width is three tiles.
				textImages[i] = Image
						.createImage(
								cellWidth * (softKeyLayout[i + 1] - 1),
								GameUtil.frameSize(GameUtil.uiSprites, 159, 1));
				textGraphics = textImages[i].getGraphics();
				short originCell;
				short textX;
				if (i == 0) {
					originCell = 1;
					textX = (short) (softKeyLayout[i + 3] - GameUtil.frameSize(
							GameUtil.uiSprites, 157, 0));
				} else {
					originCell = (short) (softKeyLayout[i + 1] - 1);
					textX = (short) (softKeyLayout[i + 3]
							- GameUtil.frameSize(GameUtil.uiSprites, 158, 0) - softKeyCells[i][0]);
				}
				for (int j = 1; j < softKeyLayout[i + 1]; j++) {
					// Tiles are placed relative to the first layout entry for label 0, and
					// relative to the last entry for label 1.
					GameUtil.drawFrame(textGraphics, GameUtil.uiSprites, 159,
							softKeyCells[i][j] - softKeyCells[i][originCell], 0);
				}
				GameUtil.drawText(textGraphics, textX, 3, softKeyLabels[i], 0);
			}
		textGraphics = null;
	}
	private void redrawBrick(int index, boolean visible) {
		// When the whole map is going to be redrawn anyway, drawing into the map image here would
		// be wasted.
		if (mapDirty)
			return;
		resetView();
		if (visible)
			GameUtil.drawFrame(bufferGraphics, blockSheet,
					bricks[index][10],
					(bricks[index][1] - fieldLeft) >> fixedShift,
					(bricks[index][2] - fieldTop) >> fixedShift);
		else if (backgroundImage != null)
			// paint the background over the brick's area
			GameUtil.drawImageRegion(bufferGraphics, backgroundImage,
					(bricks[index][1] - fieldLeft) >> fixedShift,
					(bricks[index][2] - fieldTop) >> fixedShift,
					(bricks[index][3] - bricks[index][1]) >> fixedShift,
					(bricks[index][4] - bricks[index][2]) >> fixedShift);
		updateViewBounds();
	}
	public final void clearPaused(boolean ignored) {
		// The argument is ignored, so pausing is always cleared.
		paused = false;
	}

	public final boolean isPaused() {
		return paused;
	}

    /** Takes the next type-41 drift slot; lastDriftSlot follows it. */
    private int allocSlot(int slot) {
        lastDriftSlot = slot;
        return slot;
    }

    public static long getAnimTime() {
        return animTime;
    }

    /** After a lost ball: a new ball waits on the paddle. */
    private void prepareRound() {
        spawnBalls(1, true, false);
    }

    private void finishReset() {
        initAim();
    }

    /**
     * Called when an effect of the list (getEffectList) has played and leaves it: a ball that went
     * into a teleport (effect kind [4] 1) comes out at its partner.
     */
    public final void endEffect(int[] effect) {
        if (effect[4] == 1) {
            ballActive[effect[5]] = true;
        }
    }

    /** Counts the bricks that must be destroyed; the map image is drawn again. */
    private void finishLevelSetup() {
        if (!controller.isBoss()) {
            bricksLeft = 0;
            for (int i = 0; i < bricks.length; i++) {
                switch (bricks[i][6]) {
                    case 0: case 4: case 5: case 13: case 16: case 17: case 25: case 26: case 35: case 36: case 37:
                        break;
                    default:
                        bricksLeft++;
                }
            }
        }
        // The last brick blinks for the full time, and the held ball is aimed from the start.
        lastBrickTimer = lastBrickDelay;
        initAim();
        mapDirty = true;
    }

    /** Fire in play: the ball held on the paddle leaves it, along the aim when it was just served. */
    final void launchBall() {
        if (!catchEnabled || !ballHeld) {
            return;
        }
        if (!catchMode) {
            ballAngles[heldBall] = aimAngle;
            ballMovingRight[heldBall] = aimingRight;
        }
        ballReleased[heldBall] = true;
        if (!catchMode) {
            catchEnabled = false;
        }
        keysSwapped = catchMode;
        ballHeld = false;
        servePending = false;
    }

    public final InputPoller getDialogBox() {
        return dialogBox;
    }

    public static void setAnimTime(long time) {
        animTime = time;
    }

    public final void setLevelIndex(int levelIndex) {
        this.levelIndex = levelIndex;
    }

    /** updateMotion calls it while refreshPending is set: the whole map image is rebuilt on the next frame. */
    private void refresh() {
        refreshPending = false;
        mapDirty = true;
    }

    private static int[][] getTimedBricks() {
        return timedBricks;
    }

    private static int getTimedBrickCount() {
        return timedBrickCount;
    }

    private static void setTimedBrickCount(int count) {
        timedBrickCount = count;
    }
}
