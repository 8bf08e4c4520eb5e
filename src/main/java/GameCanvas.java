import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
    private static final String[] BACKGROUND_PATHS = {"/bg4.png", "/bg1.png", "/bg3.png", "/bg5.png", "/bg3.png", "/bg4.png"};
    public static boolean started;
    /**
     * Starts null; code that reads it must run only after it has been assigned.
     */
    public static GameCanvas instance = null;
    private AudioManager audio;
    private static long startTime = 0L;
    private static Image splashImage;
    public Random random;
    /**
     * Declared volatile so a thread other than the one that wrote the reference sees its latest
     * value without locking.
     */
    private volatile Thread thread = null;
    private boolean threadRunning;
    private static long lastFrameTime = 0L;
    private static long frameDuration = 0L;
    private static long pauseTime = 0L;
    private static long frameStart;
    /**
     * -1 is the starting value, before any track has been recorded.
     */
    private static int currentTrack = -1;
    /**
     * Also starts at -1, matching currentTrack, until setPendingTrack stores a real value.
     */
    private static int pendingTrack = -1;
    private static long tickCount;
    private boolean firstFrame = true;
    /**
     * Stored as short, so any width assigned later must fit in 32767. 176 by 208 is only the
     * starting size.
     */
    public static short screenWidth = 176;
    public static short screenHeight = 208;
    /**
     * A byte holds eight bit flags. If the top bit is set, the value reads as negative because
     * Java bytes are signed; mask with 0xFF before comparing it as a number.
     */
    private byte keyMask = 0;
    public static short viewOffsetX = 0;
    public static short viewOffsetY = 0;
    private boolean repaintNeeded = false;
    private boolean soundOn = true;
    private static int gameMode = 0;
    private static int subMode = 0;
    private static int levelIndex = 0;
    private int loadStep;
    private boolean loading;
    private static Sprite mainSprite = null;
    private static Sprite hudSprite = null;
    private static Sprite iconSprite = null;
    private static Sprite effectSprite = null;
    private static Sprite extraSprite = null;
    /**
     * Read from GameConstants during class initialization. PRIMARY_TEXTS must have at least one
     * element, or loading this class fails.
     */
    public static String primaryText = GameConstants.PRIMARY_TEXTS[0];
    /**
     * Same requirement for SECONDARY_TEXTS: an empty array would make class initialization throw.
     */
    public static String secondaryText = GameConstants.SECONDARY_TEXTS[0];
    private boolean menuVisible;
    private GameUtil util;
    private DeviceInfo device;
    private boolean initialized;
    private GameLogic logic;
    private GameRenderer renderer;
    private GameMenu menu;
    private long lastKeyTime = 0L;
    private short cursorX;
    private short cursorY;
    private boolean showCursor = true;
    private boolean keyLocked = false;
    private String titleText;
    private String messageText;
    private String[] messageLines;
    private char[] inputChars;
    private int inputLength;
    private int[][] charGrid;
    private String inputText;
    private int[] charWidths;
    private int inputCursor;
    private int inputLimit;
    private int[] inputKeys;
    private char lastChar;
    private boolean charPending;
    private long keyRepeatTime = 0L;
    private long keyPressTime = 0L;
    private int[] keyStates;
    private boolean keyHeld;
    private boolean keyReleased;
    private boolean softKeyPressed;
    public boolean[] unlockedLevels;
    public int[][] levelScores;
    private int[] scoreDigits;
    private int[][][] animFrames;
    private int[] animIndices;
    private int animTimer;
    private int[] tileRow;
    private int[] menuPositions;
    private int menuSelection;
    private int menuScroll;
    private String[] menuItems;
    private int menuCount;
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
    private String[] softKeyLabels = {"", ""};
    /**
     * Starts at 1, unlike the other counters here, which start at 0.
     */
    private int currentPage = 1;
    private int pageCount;
    /**
     * Three slots. getHighScores returns this array itself, not a copy.
     */
    private int[] highScores = {0, 0, 0};
    private int[] statistics = {0, 0, 0, 0, 0, 0};
    private short dialogType;
    private boolean dialogEnabled = true;
    private String[] dialogLines;
    private String[] helpLines;
    private int dialogResult = 0;
    private int[] dialogButtons;
    private int dialogScroll;
    private short dialogTimer;
    private int dialogWidth;
    private short dialogHeight;
    private int[] dialogOrigin = {0, 0};
    private boolean dialogOpen = false;
    private int scoreValue;
    private int bonusValue;
    private int bestScore;
    private int comboValue;
    private boolean newRecord;
    private int livesLeft;
    private int levelNumber;
    private int stageNumber;
    private int[] stageScores;
    private boolean stageCleared = false;
    private int[] unlockedStages;
    private int[] stageStars;
    public static int difficulty = 1;
    /**
     * Three labels, so any index into this array must be 0, 1 or 2.
     */
    private String[] difficultyLabels = {"2", "3", "4"};
    private boolean continueAvailable = false;
    private long gameStartTime;
    private long gameElapsed;
    public static int playerX;
    public static int playerY;
    public static int playerDir;
    private static int playerSpeed;
    public static int cameraX;
    public static int cameraY;
    private int[] cameraBounds;
    // quarter-wave sine lookup, scaled to 1024
    private final short[] sineTable = {0, 17, 36, 53, 72, 89, 107, 125, 142, 160, 178, 195, 213, 230, 248, 265, 283, 299, 316,
            334, 350, 367, 384, 400, 417, 433, 448, 465, 480, 497, 512, 527, 543, 558, 572, 588, 602, 616, 630, 644,
            658, 672, 685, 698, 712, 724, 736, 748, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 877, 887,
            896, 904, 912, 920, 928, 936, 943, 949, 956, 962, 969, 974, 979, 984, 989, 993, 997, 1001, 1004, 1008, 1012,
            1014, 1017, 1019, 1020, 1022, 1023, 1023, 1024, 1024};
    /**
     * The sineTable above has 91 entries, one per degree from 0 to 90. For example, entry 30 is
     * 512, exactly half of 1024, matching sin 30° = 0.5. To turn a product back to normal scale,
     * shift right by 10: (200 * 512) >> 10 = 100. Angles beyond 90 degrees must be mapped into
     * 0..90 first, or the lookup goes out of range.
     */
    private short[] angleTable;
    private int maxEnemies = 10;
    private int[][] enemyData;
    private int[][] enemyPaths;
    private int enemyCount;
    private int enemyTimer;
    private int spawnTimer;
    private int spawnIndex;
    private int[] enemyKills = {0, 0, 0, 0, 0, 0};
    private boolean bossActive;
    private int[] bossState;
    private int bossX;
    private int bossY;
    private int bossHealth;
    private int bossPhase;
    private int bossTimer;
    private int bossAttack = 0;
    private int bossPattern;
    private int[] bulletX;
    private int[] bulletY;
    private boolean[] bulletActive;
    private boolean[] bulletFromEnemy;
    private long fireTime;
    private long hitTime;
    private long deathTime;
    private long respawnTime;
    private int bulletCount = 0;
    private int[][] itemData;
    private int itemCount;
    private int itemTimer;
    private int[][] obstacleData;
    private boolean[] obstacleActive;
    private boolean[] obstacleHit;
    private boolean[] pickupActive;
    private int pickupCount;
    private int pickupTimer;
    private int maxPickups = 5;
    private int explosionCount = 0;
    private int explosionTimer = 0;
    private int[] explosionFrames;
    private int[][][] tileLayers;
    private int[][][] collisionLayers;
    private int[][] tileMap;
    private int mapWidth;
    private int mapHeight;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int mapTileWidth;
    public static int mapTileHeight;
    private int[][] particleData;
    private int[] particleColors;
    private int[] particleLife;
    private int particleCount;
    public int[][] effectData;
    private int[] effectTimers;
    /**
     * Each timer below copies its delay field, so it starts full. Java runs field initializers in
     * textual order. The delay must stay declared above its timer; a forward reference by simple
     * name does not compile.
     */
    private int hintDelay = 2000;
    /**
     * Starts at 2000, copied from hintDelay above.
     */
    private int hintTimer = hintDelay;
    private int idleDelay = 10000;
    /**
     * Starts at 10000, copied from idleDelay above.
     */
    private int idleTimer = idleDelay;
    private int blinkDelay = 333;
    /**
     * Starts at 333, copied from blinkDelay above.
     */
    private int blinkTimer = blinkDelay;
    private boolean timeUp;
    private int timeLeft;
    private int[][] waveData;
    private int waveIndex;
    private int[] waveEnemies;
    private int waveTimer;
    private int waveCount;
    private int waveTotal;
    private boolean waveStarted;
    private boolean waveCleared;
    private boolean warningShown;
    private boolean shakeActive;
    private int shakeTimer;
    private boolean shieldActive;
    public int[] shieldValues;
    private int shieldTime;
    private int shieldLevel;
    private boolean invincible;
    private int[][] weaponData;
    private boolean[] weaponUnlocked;
    private int weaponIndex;
    private int weaponLevel;
    private int ammo;
    private int reloadTime;
    private boolean autoFire;
    private boolean rapidFire;
    private boolean laserActive;
    private boolean doubleShot;
    private int[][] trailData;
    private int trailLength;
    private boolean trailVisible;
    private boolean hudVisible;
    private boolean mapVisible;
    private boolean debugMode = false;
    private int[][] routeData;
    private int routeIndex;
    private int routeLength;
    private boolean routeLoop;
    private int routeStep = 0;
    private int[][] pathNodes;
    private int pathStart;
    private int pathEnd;
    private int[][] spawnPoints;
    private int spawnPointCount;
    private int spawnPointIndex;
    private int[][] bonusData;
    private int[][] bonusPositions;
    private int bonusTimer;
    private String[] achievementNames;
    private int[] achievementValues;
    private int[] achievementTargets;
    private int achievementIndex;
    private int achievementCount;
    public int[] achievementFlags;
    private boolean showAchievements = true;
    private boolean showHints = true;
    private boolean tutorialDone = false;
    public boolean[] tutorialSteps;
    private static String recordStoreName;
    private static long sessionTime;
    private static long totalPlayTime;
    private static boolean clockPaused;
    private static long clockStart;
    private static long lastSaveTime;
    private static long clockPauseStart;
    private static long clockOffset;
    private static boolean soundSuspended = false;
    private static boolean musicPending;
    private static int[][] soundQueue;
    private static int[] soundVolumes;
    private boolean fading;
    private boolean fadeOut = false;
    private short[] fadePalette;
    private int fadeStep = 0;
    private boolean flashActive = false;
    private int flashColor;
    private int flashTimer;
    private int fadeLevel = 0;
    private int fadeMax = 100;
    private int scrollX;
    private int scrollY;
    private int scrollSpeed;
    private int scrollDelay = 250;
    private int scrollLimit;
    private boolean scrollLocked;
    private boolean scrollPaused;
    private boolean scrollWrap;
    private int scrollTarget;
    private int[] scrollLayers;
    private int[] layerSpeeds;
    private static int[][] layerOffsets;
    private static int layerCount;
    private int gaugeValue;
    private int gaugeMax;
    private int gaugeTarget;
    private int gaugeStep;
    private int gaugeX;
    private int gaugeY;
    private boolean gaugeVisible;
    private int gaugeColor;
    private boolean gaugeBlink;
    private boolean gaugeFull;
    private int[] gaugeSegments;
    private int gaugeSegmentCount;
    private int gaugeAnimFrame = 0;
    private int gaugeAnimTimer;
    private int comboTimer;
    private static int[][] textBoxes;
    private static int textBoxCount;
    private static int[][] textLines;
    private static int textLineCount;
    private boolean textScrolling;
    private int textScroll;
    private int[][] textColors;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private boolean bufferReady;
    private boolean overlayVisible;
    private static Image overlayImage;
    private static Graphics overlayGraphics;
    private boolean overlayDirty;
    private static Image[] iconImages;
    private int transitionType = 0;
    private int transitionTarget = 0;
    private int transitionFrom;
    private int transitionSpeed;
    private int transitionStep;
    public int frameCounter;
    private int frameSkip;
    private int[][] hitBoxes;
    public int[][] enemyHitBoxes;
    public int[][] playerHitBoxes;
    public int[][] itemHitBoxes;

    /**
     * Field initializers have already run when this body starts, so transitionTarget is 0 here and
     * transitionFrom is also set to 0.
     */
    public GameCanvas() {
        transitionFrom = transitionTarget;
        transitionSpeed = 1;
        // In MIDP, switching to full-screen mode can change the reported canvas size. getWidth and
        // getHeight may no longer match the 176 by 208 starting values once this returns.
        setFullScreenMode(true);
        // util and device are created here, so getUtil and getDevice return non-null values from
        // construction onward.
        util = new GameUtil();
        device = new DeviceInfo();
    }

    /**
     * Static, so one buffer image is shared by every canvas instance.
     */
    public static void setBufferImage(Image bufferImage) {
        GameCanvas.bufferImage = bufferImage;
    }

    public static Image getBufferImage() {
        return bufferImage;
    }

    public final void setLivesLeft(int livesLeft) {
        this.livesLeft = livesLeft;
    }

    public final int getLivesLeft() {
        return livesLeft;
    }

    public final void setLevelNumber(int levelNumber) {
        this.levelNumber = levelNumber;
    }

    public final int getLevelNumber() {
        return levelNumber;
    }

    public final void setVibrationOn(boolean vibrationOn) {
        this.vibrationOn = vibrationOn;
    }

    public final boolean isVibrationOn() {
        return vibrationOn;
    }

    public final void setDialogOpen(boolean dialogOpen) {
        this.dialogOpen = dialogOpen;
    }

    public final boolean isDialogOpen() {
        return dialogOpen;
    }

    /**
     * Returns the live array; callers that change an element change the stored settings.
     */
    public final int[] getSettings() {
        return settings;
    }

    public final int[][] getBonusPositions() {
        return bonusPositions;
    }

    public final void setDialogType(short dialogType) {
        this.dialogType = dialogType;
    }

    public final short getDialogType() {
        return dialogType;
    }

    /**
     * Static like the buffer image, so both stay paired across instances only if they are set
     * together.
     */
    public static void setBufferGraphics(Graphics bufferGraphics) {
        GameCanvas.bufferGraphics = bufferGraphics;
    }

    public static Graphics getBufferGraphics() {
        return bufferGraphics;
    }

    public final boolean isBufferReady() {
        return bufferReady;
    }

    public final int getMaxEnemies() {
        return maxEnemies;
    }

    public static void setTextBoxes(int[][] textBoxes) {
        GameCanvas.textBoxes = textBoxes;
    }

    public static int[][] getTextBoxes() {
        return textBoxes;
    }

    public static void setTextBoxCount(int textBoxCount) {
        GameCanvas.textBoxCount = textBoxCount;
    }

    public static int getTextBoxCount() {
        return textBoxCount;
    }

    public final void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }

    public final boolean isSoundOn() {
        return soundOn;
    }

    public final int getWaveIndex() {
        return waveIndex;
    }

    public final int[][] getWeaponData() {
        return weaponData;
    }

    public final void setWeaponIndex(int weaponIndex) {
        this.weaponIndex = weaponIndex;
    }

    public final int getWeaponIndex() {
        return weaponIndex;
    }

    public final void setShieldTime(int shieldTime) {
        this.shieldTime = shieldTime;
    }

    public final int getShieldTime() {
        return shieldTime;
    }

    /**
     * Returns the value it stores, so a call can sit inside an expression, e.g. int left =
     * setAmmo(0) gives left == 0.
     */
    public final int setAmmo(int ammo) {
        this.ammo = ammo;
        return ammo;
    }

    public final int getAmmo() {
        return ammo;
    }

    public final DeviceInfo getDevice() {
        return device;
    }

    public final void setFrameSkip(int frameSkip) {
        this.frameSkip = frameSkip;
    }

    public final int getFrameSkip() {
        return frameSkip;
    }

    /**
     * Keeps the caller's array rather than a copy. Later writes by the caller show up here, and
     * the reverse is also true.
     */
    public final void setItemData(int[][] itemData) {
        this.itemData = itemData;
    }

    public final int[][] getItemData() {
        return itemData;
    }

    public final int getTimeLeft() {
        return timeLeft;
    }

    public final boolean isTimeUp() {
        return timeUp;
    }

    /**
     * Private and returns the stored value, so it can be used inside an expression within this
     * class.
     */
    private int setSpawnPointCount(int spawnPointCount) {
        this.spawnPointCount = spawnPointCount;
        return spawnPointCount;
    }

    public final int getSpawnPointCount() {
        return spawnPointCount;
    }

    public static Sprite getHudSprite() {
        return hudSprite;
    }

    public final int[][] getSpawnPoints() {
        return spawnPoints;
    }

    public static Sprite getEffectSprite() {
        return effectSprite;
    }

    /**
     * Stores the reference as given; the caller and this canvas share one array afterwards.
     */
    public final void setWaveData(int[][] waveData) {
        this.waveData = waveData;
    }

    public final int[][] getWaveData() {
        return waveData;
    }

    public final int getRouteIndex() {
        return routeIndex;
    }

    public final void setRouteData(int[][] routeData) {
        this.routeData = routeData;
    }

    public final int[][] getRouteData() {
        return routeData;
    }

    public static void setFrameDuration(long frameDuration) {
        GameCanvas.frameDuration = frameDuration;
    }

    public static long getFrameDuration() {
        return frameDuration;
    }

    public static void setLayerOffsets(int[][] layerOffsets) {
        GameCanvas.layerOffsets = layerOffsets;
    }

    public static int[][] getLayerOffsets() {
        return layerOffsets;
    }

    public static void setLayerCount(int layerCount) {
        GameCanvas.layerCount = layerCount;
    }

    public static int getLayerCount() {
        return layerCount;
    }

    public final void setGaugeBlink(boolean gaugeBlink) {
        this.gaugeBlink = gaugeBlink;
    }

    public final boolean isGaugeBlink() {
        return gaugeBlink;
    }

    public final void setGaugeVisible(boolean gaugeVisible) {
        this.gaugeVisible = gaugeVisible;
    }

    public final void setGaugeColor(int gaugeColor) {
        this.gaugeColor = gaugeColor;
    }

    public final boolean[] getObstacleActive() {
        return obstacleActive;
    }

    public final int getParticleCount() {
        return particleCount;
    }

    /**
     * Stores the caller's array itself; the caller and the canvas see the same rows.
     */
    public final void setParticleData(int[][] particleData) {
        this.particleData = particleData;
    }

    public final int[][] getParticleData() {
        return particleData;
    }

    public static Sprite getIconSprite() {
        return iconSprite;
    }

    public final void setParticleColors(int[] particleColors) {
        this.particleColors = particleColors;
    }

    public final int[] getParticleColors() {
        return particleColors;
    }

    public final boolean isGaugeFull() {
        return gaugeFull;
    }

    public final int[] getGaugeSegments() {
        return gaugeSegments;
    }

    public final boolean[] getWeaponUnlocked() {
        return weaponUnlocked;
    }

    public static int getGameMode() {
        return gameMode;
    }

    public final void setRepaintNeeded(boolean repaintNeeded) {
        this.repaintNeeded = repaintNeeded;
    }

    /**
     * Returns the six-slot array itself, so counts changed by a caller persist in the canvas.
     */
    public final int[] getEnemyKills() {
        return enemyKills;
    }

    public static void setRecordStoreName(String recordStoreName) {
        GameCanvas.recordStoreName = recordStoreName;
    }

    public static String getRecordStoreName() {
        return recordStoreName;
    }

    public final boolean isBossActive() {
        return bossActive;
    }

    public final boolean isDoubleShot() {
        return doubleShot;
    }

    public final boolean isWaveCleared() {
        return waveCleared;
    }

    public final GameUtil getUtil() {
        return util;
    }

    public final void setMenuVisible(boolean menuVisible) {
        this.menuVisible = menuVisible;
    }

    public final boolean isMenuVisible() {
        return menuVisible;
    }

    public static int getSubMode() {
        return subMode;
    }

    public final void setOverlayVisible(boolean overlayVisible) {
        this.overlayVisible = overlayVisible;
    }

    public final boolean isOverlayVisible() {
        return overlayVisible;
    }

    public static Image getOverlayImage() {
        return overlayImage;
    }

    public final int[] getUnlockedStages() {
        return unlockedStages;
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    public final boolean isLoading() {
        return loading;
    }

    public final void setTransitionTarget(int transitionTarget) {
        this.transitionTarget = transitionTarget;
    }

    public final int getTransitionTarget() {
        return transitionTarget;
    }

    public static void setLastFrameTime(long lastFrameTime) {
        GameCanvas.lastFrameTime = lastFrameTime;
    }

    public static long getLastFrameTime() {
        return lastFrameTime;
    }

    public static void setCurrentTrack(int currentTrack) {
        GameCanvas.currentTrack = currentTrack;
    }

    public static int getCurrentTrack() {
        return currentTrack;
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

    public final int[] getStageStars() {
        return stageStars;
    }

    /**
     * Returns the three-element label array itself; assigning into it changes the labels for every
     * later reader.
     */
    public final String[] getDifficultyLabels() {
        return difficultyLabels;
    }

    public static void setSplashImage(Image image) {
        splashImage = image;
    }

    public static Image getSplashImage() {
        return splashImage;
    }

    public final int[] getDialogButtons() {
        return dialogButtons;
    }

    public final String[] getDialogLines() {
        return dialogLines;
    }

    public final void setDialogResult(int dialogResult) {
        this.dialogResult = dialogResult;
    }

    public final int getDialogResult() {
        return dialogResult;
    }

    public final void setComboTimer(int comboTimer) {
        this.comboTimer = comboTimer;
    }

    public final int getComboTimer() {
        return comboTimer;
    }

    public static int getLevelIndex() {
        return levelIndex;
    }

    public final int[] getInputKeys() {
        return inputKeys;
    }

    public final int[] getHighScores() {
        return highScores;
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

    public final void setMenuSelection(int menuSelection) {
        this.menuSelection = menuSelection;
    }

    public final int getMenuSelection() {
        return menuSelection;
    }

    public final void setMenuCount(int menuCount) {
        this.menuCount = menuCount;
    }

    public final int getMenuCount() {
        return menuCount;
    }

    public final void setSelectedOption(int selectedOption) {
        this.selectedOption = selectedOption;
    }

    public final int getSelectedOption() {
        return selectedOption;
    }

    public final int[] getStatistics() {
        return statistics;
    }

    public final void setMenuTop(int menuTop) {
        this.menuTop = menuTop;
    }

    public final int getMenuTop() {
        return menuTop;
    }

    public final int[][] getCharGrid() {
        return charGrid;
    }

    public final int[] getCharWidths() {
        return charWidths;
    }

    public final void setInputText(String inputText) {
        this.inputText = inputText;
    }

    public final String getInputText() {
        return inputText;
    }

    /**
     * Returns the backing character array directly. Code reading it should use getInputLength to
     * know how many characters are meaningful.
     */
    public final char[] getInputChars() {
        return inputChars;
    }

    public final int getInputLength() {
        return inputLength;
    }

    public final int[] getAchievementValues() {
        return achievementValues;
    }

    public final String[] getAchievementNames() {
        return achievementNames;
    }

    public final boolean isOverlayDirty() {
        return overlayDirty;
    }

    public static int[][] getSoundQueue() {
        return soundQueue;
    }

    public static int[] getSoundVolumes() {
        return soundVolumes;
    }

    public final void setDialogTimer(short dialogTimer) {
        this.dialogTimer = dialogTimer;
    }

    public final short getDialogTimer() {
        return dialogTimer;
    }

    public static Image[] getIconImages() {
        return iconImages;
    }

    /**
     * The two-element label array is returned as is, so writing a label through it replaces what
     * this canvas holds.
     */
    public final String[] getSoftKeyLabels() {
        return softKeyLabels;
    }

    public final void setMenuItems(String[] menuItems) {
        this.menuItems = menuItems;
    }

    public final String[] getMenuItems() {
        return menuItems;
    }

    public final int[] getAchievementTargets() {
        return achievementTargets;
    }

    public final void setSoftKeyPressed(boolean softKeyPressed) {
        this.softKeyPressed = softKeyPressed;
    }

    public final boolean isSoftKeyPressed() {
        return softKeyPressed;
    }

    public static Sprite getMainSprite() {
        return mainSprite;
    }

    public final int[] getKeyStates() {
        return keyStates;
    }

    public final int getWaveTotal() {
        return waveTotal;
    }

    public final int getScrollSpeed() {
        return scrollSpeed;
    }

    public final int[] getLayerSpeeds() {
        return layerSpeeds;
    }

    public final void setWaveCount(int waveCount) {
        this.waveCount = waveCount;
    }

    public final int getWaveCount() {
        return waveCount;
    }

    public final void setWaveStarted(boolean waveStarted) {
        this.waveStarted = waveStarted;
    }

    public final boolean isWaveStarted() {
        return waveStarted;
    }

    public final int getScrollX() {
        return scrollX;
    }

    public final int getScrollLimit() {
        return scrollLimit;
    }

    public final int getItemCount() {
        return itemCount;
    }

    public final void setObstacleData(int[][] obstacleData) {
        this.obstacleData = obstacleData;
    }

    public final int[][] getObstacleData() {
        return obstacleData;
    }

    public final int getScrollY() {
        return scrollY;
    }

    public final void setWarningShown(boolean warningShown) {
        this.warningShown = warningShown;
    }

    public final boolean isWarningShown() {
        return warningShown;
    }

    public final void setShakeActive(boolean shakeActive) {
        this.shakeActive = shakeActive;
    }

    public final boolean isShakeActive() {
        return shakeActive;
    }

    public final void setScrollPaused(boolean scrollPaused) {
        this.scrollPaused = scrollPaused;
    }

    public final boolean isScrollPaused() {
        return scrollPaused;
    }

    public final void setRapidFire(boolean rapidFire) {
        this.rapidFire = rapidFire;
    }

    public final boolean isRapidFire() {
        return rapidFire;
    }

    public final int getScrollTarget() {
        return scrollTarget;
    }

    public final void setScrollWrap(boolean scrollWrap) {
        this.scrollWrap = scrollWrap;
    }

    public final int[] getScrollLayers() {
        return scrollLayers;
    }

    public final AudioManager getAudio() {
        return audio;
    }

    public final void setBonusTimer(int bonusTimer) {
        this.bonusTimer = bonusTimer;
    }

    public final int getBonusTimer() {
        return bonusTimer;
    }

    public final long getKeyPressTime() {
        return keyPressTime;
    }

    public final void setShieldActive(boolean shieldActive) {
        this.shieldActive = shieldActive;
    }

    public final boolean isShieldActive() {
        return shieldActive;
    }

    public final void setAchievementIndex(int achievementIndex) {
        this.achievementIndex = achievementIndex;
    }

    public final int getAchievementIndex() {
        return achievementIndex;
    }

    public final void setRespawnTime(long respawnTime) {
        this.respawnTime = respawnTime;
    }

    public final long getRespawnTime() {
        return respawnTime;
    }

    /**
     * Like setAmmo, returns the count it just stored so it can be used inline.
     */
    public final int setAchievementCount(int achievementCount) {
        this.achievementCount = achievementCount;
        return achievementCount;
    }

    public final int getAchievementCount() {
        return achievementCount;
    }

    public static void setSessionTime(long sessionTime) {
        GameCanvas.sessionTime = sessionTime;
    }

    public static long getSessionTime() {
        return sessionTime;
    }

    public static void setLastSaveTime(long lastSaveTime) {
        GameCanvas.lastSaveTime = lastSaveTime;
    }

    public static long getLastSaveTime() {
        return lastSaveTime;
    }

    public final void setNewRecord(boolean newRecord) {
        this.newRecord = newRecord;
    }

    public final boolean isNewRecord() {
        return newRecord;
    }

    public final void setBonusValue(int bonusValue) {
        this.bonusValue = bonusValue;
    }

    public final int getBonusValue() {
        return bonusValue;
    }

    public final void setComboValue(int comboValue) {
        this.comboValue = comboValue;
    }

    public final int getComboValue() {
        return comboValue;
    }

    public final void setScoreValue(int scoreValue) {
        this.scoreValue = scoreValue;
    }

    public final int getScoreValue() {
        return scoreValue;
    }

    public final int[] getStageScores() {
        return stageScores;
    }

    public final int getBestScore() {
        return bestScore;
    }

    public final int getMenuScroll() {
        return menuScroll;
    }

    public final void setStageNumber(int stageNumber) {
        this.stageNumber = stageNumber;
    }

    public final int getStageNumber() {
        return stageNumber;
    }

    public final void setContinueAvailable(boolean continueAvailable) {
        this.continueAvailable = continueAvailable;
    }

    public final boolean isContinueAvailable() {
        return continueAvailable;
    }

    public static void setSoundSuspended(boolean soundSuspended) {
        GameCanvas.soundSuspended = soundSuspended;
    }

    public final boolean[] getPickupActive() {
        return pickupActive;
    }

    public final boolean isDebugMode() {
        return debugMode;
    }

    public static long getTotalPlayTime() {
        return totalPlayTime;
    }

    public static void setMusicPending(boolean musicPending) {
        GameCanvas.musicPending = musicPending;
    }

    public final int getInputCursor() {
        return inputCursor;
    }

    public final void setCharPending(boolean charPending) {
        this.charPending = charPending;
    }

    public final boolean isCharPending() {
        return charPending;
    }

    public final int getInputLimit() {
        return inputLimit;
    }

    public final void setLastChar(char lastChar) {
        this.lastChar = lastChar;
    }

    public final char getLastChar() {
        return lastChar;
    }

    public final void setDialogScroll(int dialogScroll) {
        this.dialogScroll = dialogScroll;
    }

    public final int getDialogScroll() {
        return dialogScroll;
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

    public final void setShowHints(boolean showHints) {
        this.showHints = showHints;
    }

    public final boolean isShowHints() {
        return showHints;
    }

    public final void setTutorialDone(boolean tutorialDone) {
        this.tutorialDone = tutorialDone;
    }

    public final boolean isTutorialDone() {
        return tutorialDone;
    }

    public final void setStageCleared(boolean stageCleared) {
        this.stageCleared = stageCleared;
    }

    public final boolean isStageCleared() {
        return stageCleared;
    }

    /**
     * Package-private, so only classes in the same package can switch invincibility.
     */
    final void setInvincible(boolean invincible) {
        this.invincible = invincible;
    }

    /**
     * Package-private, matching setInvincible.
     */
    final boolean isInvincible() {
        return invincible;
    }

    public final void setShowAchievements(boolean showAchievements) {
        this.showAchievements = showAchievements;
    }

    public final boolean isShowAchievements() {
        return showAchievements;
    }

    public static void setPendingTrack(int pendingTrack) {
        GameCanvas.pendingTrack = pendingTrack;
    }

    public static int getPendingTrack() {
        return pendingTrack;
    }

    public final boolean isMapVisible() {
        return mapVisible;
    }

    public final boolean isHudVisible() {
        return hudVisible;
    }

    public final void setWeaponLevel(int weaponLevel) {
        this.weaponLevel = weaponLevel;
    }

    public final int getWeaponLevel() {
        return weaponLevel;
    }

    public final void setReloadTime(int reloadTime) {
        this.reloadTime = reloadTime;
    }

    public final int getReloadTime() {
        return reloadTime;
    }

    public final void setShieldLevel(int shieldLevel) {
        this.shieldLevel = shieldLevel;
    }

    /**
     * Keeps the reference passed in; the hit-box rows are shared with the caller.
     */
    public final void setHitBoxes(int[][] hitBoxes) {
        this.hitBoxes = hitBoxes;
    }

    public final int[][] getHitBoxes() {
        return hitBoxes;
    }

    public final void setFadePalette(short[] fadePalette) {
        this.fadePalette = fadePalette;
    }

    /**
     * Private, so fadePalette can be set from outside but read only from inside this class.
     */
    private short[] getFadePalette() {
        return fadePalette;
    }

    public final void setWaveEnemies(int[] waveEnemies) {
        this.waveEnemies = waveEnemies;
    }

    public final void setTrailData(int[][] trailData) {
        this.trailData = trailData;
    }

    public final void setPathNodes(int[][] pathNodes) {
        this.pathNodes = pathNodes;
    }

    public final void setKeyMask(byte keyMask) {
        this.keyMask = keyMask;
    }

    public final byte getKeyMask() {
        return keyMask;
    }

    /**
     * Stores the caller's three-level array as given; edits to any layer through either reference
     * are visible to both.
     */
    public final void setTileLayers(int[][][] tileLayers) {
        this.tileLayers = tileLayers;
    }

    public final void setTransitionType(int transitionType) {
        this.transitionType = transitionType;
    }

    public final int getTransitionType() {
        return transitionType;
    }

    public final int getTransitionFrom() {
        return transitionFrom;
    }

    public final void setOptionPage(int optionPage) {
        this.optionPage = optionPage;
    }

    public final int getOptionPage() {
        return optionPage;
    }

    public final void setAutoFire(boolean autoFire) {
        this.autoFire = autoFire;
    }
}
