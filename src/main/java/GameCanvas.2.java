import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements GameConstants, Runnable, PlayerListener {
    public static boolean soundEnabled;
    public static GameCanvas instance = null;
    private AudioManager audio;
    private static long lastTick = 0L;
    private static Image backgroundImage;
    public Random random;
    private volatile Thread gameThread = null;
    private boolean running;
    private static long animTime = 0L;
    private static long lastFrameTime = 0L;
    private static long startMillis;
    private static int screenId = -1;
    private static int previousState = -1;
    private static long timeMark;
    private boolean active = true;
    public static short screenWidth = 176;
    public static short screenHeight = 208;
    private byte pressedKey = 0;
    public static short offsetX = 0;
    public static short offsetY = 0;
    private boolean ready = false;
    private boolean active2 = true;
    private static int gridSpanX = 0;
    private static int gridSpanY = 0;
    private static int fontHeight = 0;
    private boolean dirty;
    public static String imageName = GameConstants.STRINGS[0];
    private GameUtil effects;
    private boolean frameDone;
    private GameLoop animator;
    private ScreenRenderer hud;
    private InputPoller dialogBox;
    private long lastFpsTime = 0L;
    private short fps;
    private short frameCount;
    private boolean effectsEnabled = true;
    private boolean paused = false;
    public int[][] layout;
    private int borderWidth;
    private int pageIndex;
    private short scrollSpeed;
    private int[] countdowns = {0, 0};
    public static int gameMode = 1;
    public static int cameraX;
    public static int cameraY;
    private static int stageIndex;
    public static int cameraWidth;
    public static int cameraHeight;
    private int[] heights;
    private short[] sinTable;
    // fixed-point shift for field coordinates
    private int fixedShift = 10;
    private int[][] trackTable;
    private int[][] pathTable;
    private int posX;
    private int posY;
    private int targetX;
    private int targetY;
    // [0] = x position, [4] = width (fixed point)
    private int[] paddle = {0, 0, 0, 0, 0, 0};
    private boolean paddleLocked;
    private int[] ballState;
    private int ballX;
    private int ballY;
    private int ballDx;
    private int ballDy;
    private int ballSpeed;
    private int score = 0;
    private int hiScore;
    private int[] itemX;
    private int[] itemY;
    private boolean[] itemActive;
    private boolean[] itemVisible;
    private long keyPressTime;
    private long keyReleaseTime;
    private long deltaTime;
    private long lastUpdateTime;
    private int moveDir = 0; // -1 = left, 1 = right
    private int sliceCount;
    public static int viewLeft;
    public static int viewTop;
    public static int cameraX2;
    public static int cameraY2;
    private int[] scoreTable;
    private int[] bonusTable;
    private int[] timeTable;
    private int initialTimer = 10000;
    private int waitCount;
    // swaps left and right keys
    private boolean mirrored;
    public int[] animTable;
    private boolean hasNextStep;
    private int lifeCount;
    private int maxLives;
    private int bonus;
    private int bonusTimer;
    private boolean gameOver;
    private boolean buttonHeld;
    private boolean levelLoaded;
    private boolean levelFailed;
    private int[][] objectTable;
    private boolean hasSaveGame = true;
    private boolean sfxOn = true;
    private boolean debugDraw = false;
    public boolean[] keyStates;
    private static boolean skipRender;
    private static long resumeTime;
    private static long pausingTimeStart;
    private static long pausedTotal;
    private static long pauseStart;
    private static boolean loading = false;
    private int centerOffsetX;
    private int centerOffsetY;
    private static int[][] levelTable;
    private static int selectedLevel;
    private boolean inverted;
    private int fieldOffset;
    private int bonusCount = 0;
    private int levelTotal;
    private int levelIndex;

    public final boolean isGameOver() {
        return gameOver;
    }

    public final void setFieldOffset(int fieldOffset) {
        this.fieldOffset = fieldOffset;
    }

    public final int[] getHeights() {
        return heights;
    }

    public final int getSliceCount() {
        return sliceCount;
    }

    public final int getWaitCount() {
        return waitCount;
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

    public final boolean isButtonHeld() {
        return buttonHeld;
    }

    public final int[] getTouchPosition() {
        return countdowns;
    }

    public final void setScrollOffset(int scrollOffset) {
        this.pageIndex = scrollOffset;
    }

    public final int getScrollOffset() {
        return pageIndex;
    }

    public final short getScrollSpeed() {
        return scrollSpeed;
    }

    public final void setElapsed(long elapsed) {
        this.deltaTime = elapsed;
    }

    public final long getElapsed() {
        return deltaTime;
    }

    public static void setLastTick(long tick) {
        lastTick = tick;
    }

    public static long getLastTick() {
        return lastTick;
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

    public static void setTimeMark(long timeMark) {
        GameCanvas.timeMark = timeMark;
    }

    public static long getTimeMark() {
        return timeMark;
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

    public static void setLevelTable(int[][] levelTable) {
        GameCanvas.levelTable = levelTable;
    }

    public static int[][] getLevelTable() {
        return levelTable;
    }

    /**
     * Returns its argument so it can be used inline.
     */
    public static int setSelectedLevel(int selectedLevel) {
        GameCanvas.selectedLevel = selectedLevel;
        return selectedLevel;
    }

    private static int getSelectedLevel() {
        return selectedLevel;
    }

    /**
     * Size changes are ignored, and setScreenSize fixes the layout at 240x320.
     */
    protected final void sizeChanged(int width, int height) {}

    public final void playerUpdate(Player player, String event, Object data) {}

    public final void initGame() {
        // loading is set and repainted first so that paint shows the loading screen during the
        // setup below. It is cleared just before the first screen is shown.
        loading = true;
        ready = false;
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
        initHighScores();
        effects.setEnabled(false);
        random = new Random();
        backgroundImage = null;
        borderWidth = 17;
        // Lives carry over between calls and are refilled to 7 only when used up.
        if (lifeCount <= 0) {
            maxLives = 7;
            lifeCount = 7;
        }
        levelLoaded = false;
        levelFailed = false;
        // Spacing comes from the first font size. With a size of 12, gridSpanX = 5, gridSpanY = 3
        // and fontHeight = 8.
        gridSpanX = (GameUtil.fontSizes[0] >> 1) - 1;
        gridSpanY = (gridSpanX >> 1) + 1;
        fontHeight = gridSpanX + gridSpanY;
        // + binds tighter than >>, so this is 25 + (w + h) / 4. That gives 121 rows at 176x208 and
        // 165 at 240x320.
        int tableSize = 25 + (screenWidth + screenHeight >> 2);
        objectTable = new int[tableSize][3];
        for (int i = 0; i < tableSize; i++) {
            objectTable[i] = new int[3];
        }
        // reversed copy of the base table
        sinTable = new short[baseSinTable.length];
        for (int i = 0; i < baseSinTable.length - 1; i++) {
            sinTable[i] = baseSinTable[baseSinTable.length - i - 1];
        }
        loading = false;
        showScreen(200);
    }

    public final void run() {
        while (running) {
            animator.tick();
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
            pauseStart = (int) animTime - pausingTimeStart;
        } else {
            pausedTotal = pausedTotal + ((int) animTime - pausingTimeStart - pauseStart);
        }
        if (!this.active) {
            resetTimers();
        }
    }

    /**
     * Synchronized so that notifyAll at the end holds the monitor the game thread waits on.
     * Unknown screen ids draw nothing but still count a frame.
     */
    public final synchronized void paint(Graphics g) {
        if (loading) {
            hud.drawLoading(g);
        } else if (ready) {
            switch (screenId) {
                case 1:
                    hud.drawGame(g);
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
                    hud.drawMenu(g);
                    break;
                case 11:
                case 12:
                case 19:
                    hud.drawOverlay(g);
                    break;
                case 1001:
                    hud.drawInfo(g);
                    break;
                case 2026:
                case 2027:
                    hud.drawSettings(g);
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
        animator = new GameLoop(this);
        hud = new ScreenRenderer(this);
        dialogBox = new InputPoller(this, animator);
        // The thread starts only after animator, hud and dialogBox exist, because run ticks the
        // animator and paint draws through hud.
        gameThread.start();
        startMillis = System.currentTimeMillis();
        animTime = 0L;
        timeMark = 0L;
        instance = this;
        GameUtil.createPackage("gfx.obj");
        try {
            GameUtil.putImage("gfx.obj", "txt.png", Image.createImage("/txt.png"));
            GameUtil.putImage("gfx.obj", "ingame.png", Image.createImage("/ingame.png"));
            GameUtil.putImage("gfx.obj", imageName, Image.createImage("/" + imageName));
            GameUtil.putImage("gfx.obj", "logo.png", Image.createImage("/logo.png"));
        } catch (IOException e) {}
        GameUtil.fontImage = GameUtil.getImage("gfx.obj", "txt.png");
        GameUtil.initFont();
        GameUtil.setMidlet(DragonBricksMidlet.instance);
        gridSpanX = (GameUtil.fontSizes[0] >> 1) - 1;
        keyStates = new boolean[17];
        GameUtil.loadMovie("logo.mov2");
        GameUtil.prepareMovie("1");
        animator.startIntro();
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
            resetTimers();
        }
        if (audio != null) {
            audio.stopAll();
        }
        if (screenId == 1032 || screenId == 2024 || screenId == 1034 || screenId == 2089 || screenId == 1035
                || screenId == 1036 || screenId == 1001 || screenId == 1038 || screenId == 1033
                || screenId == 20240) {
            previousState = screenId;
            showScreen(2088);
            resetTimers();
        }
    }

    /**
     * The view is reset to the full screen. Drawing is enabled only once loading has finished,
     * since paint draws nothing else until ready is set.
     */
    protected final void showNotify() {
        resetView();
        if (!loading) {
            ready = true;
            active2 = true;
        }
    }

    /**
     * Called by the platform when the canvas leaves the display. Leaving state also stops all
     * audio.
     */
    protected final void hideNotify() {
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
                keyReleaseTime = 0L;
                paused = false;
                return;
            }
            // Only the first release during a move is stored, and 0 means none yet.
            if (keyReleaseTime == 0L && moveDir != 0) {
                keyReleaseTime = System.currentTimeMillis() - startMillis;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        int direction = 0;
        int swapped = 0;
        // Keypad 4 and 6 are swapped first. The swapped flag then stops the game-action swap below
        // from turning them back.
        if (mirrored) {
            if (keyCode == 52) {
                keyCode = 54;
                swapped = 1;
            } else if (keyCode == 54) {
                keyCode = 52;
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
        if (mirrored && swapped == 0) {
            if (gameAction == 2) {
                gameAction = 5;
                keyCode = 54;
            } else if (gameAction == 5) {
                gameAction = 2;
                keyCode = 52;
            }
        }
        if (screenId == 1) {
            if (keyCode == 52) {
                direction = 4;
            } else if (keyCode == 54) {
                direction = 8;
            }
            if (direction == 0) {
                int action = 0;
                try {
                    action = getGameAction(keyCode);
                } catch (IllegalArgumentException e) {}
                if (action == 2) {
                    direction = 4;
                } else if (action == 5) {
                    direction = 8;
                }
            }
            // 4 means left and 8 means right, the same values as the pressedKey bits. Movement
            // starts only while the paddle is inside the field and the button is not held.
            // keyPressTime keeps the first press, and 0 means none yet.
            if (direction != 0) {
                if (direction == 4) {
                    if (paddle[0] >= cameraX + fieldOffset) {
                        if (!buttonHeld) {
                            moveDir = -1;
                            if (keyPressTime == 0L) {
                                keyPressTime = System.currentTimeMillis() - startMillis;
                            }
                        }
                    }
                } else if (direction == 8) {
                    // Fixed-point right edge. At 240 pixels wide, the screen edge is 240 << 10 =
                    // 245760, less cameraX and the paddle width, so the paddle's right side stays
                    // inside.
                    int rightLimit = (screenWidth << fixedShift) - cameraX - paddle[4];
                    if (paddle[0] <= rightLimit - fieldOffset) {
                        if (!buttonHeld) {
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
            if (gameAction == 1) {
                pressedKey = (byte) 1;
            } else if (gameAction == 6) {
                pressedKey = (byte) 2;
            } else if (gameAction == 2) {
                pressedKey = (byte) 4;
            } else if (gameAction == 5) {
                pressedKey = (byte) 8;
            } else if (gameAction == 8) {
                pressedKey = (byte) 32;
            }
            if (keyCode == 50) {
                pressedKey = (byte) 1;
                return;
            }
            if (keyCode == 56) {
                pressedKey = (byte) 2;
                return;
            }
            if (keyCode == 52) {
                pressedKey = (byte) 4;
                return;
            }
            if (keyCode == 54) {
                pressedKey = (byte) 8;
                return;
            }
            // Matches key code 5 as well as -5. The same holds for 6 and 7 below.
            if (Math.abs(keyCode) == Math.abs(-5)) {
                pressedKey = (byte) 16;
                return;
            }
            if (keyCode == 53) {
                pressedKey = (byte) 32;
                return;
            }
            if (keyCode == 42 || Math.abs(keyCode) == Math.abs(-6)) {
                pressedKey = (byte) 64;
                return;
            }
            if (keyCode == 35 || Math.abs(keyCode) == Math.abs(-7)) {
                // -128 is bit 7 as a byte, completing the single-bit set 1 to 128. The digit keys
                // 0, 1, 7, 3 and 9 use the plain values 96 to 102, which are not single bits.
                pressedKey = (byte) -128;
                return;
            }
            if (keyCode == 48) {
                pressedKey = (byte) 96;
                return;
            }
            if (keyCode == 49) {
                pressedKey = (byte) 97;
                return;
            }
            if (keyCode == 55) {
                pressedKey = (byte) 99;
                return;
            }
            if (keyCode == 51) {
                pressedKey = (byte) 101;
                return;
            }
            if (keyCode == 57) {
                pressedKey = (byte) 102;
            }
        }
    }

    public static void setStatusBarView() {
        viewLeft = 0;
        // Leaves a bottom strip for the status bar: the font metric plus 3 pixels.
        viewTop = screenHeight - GameUtil.fontMetric(GameUtil.fontImage, 159, 1) - 3;
        cameraX2 = screenWidth;
        cameraY2 = screenHeight;
    }

    public static void resetView() {
        viewLeft = 0;
        viewTop = 0;
        cameraX2 = screenWidth;
        cameraY2 = screenHeight;
    }

    public final void updateViewBounds() {
        // Camera values are fixed point, so shifting by 10 turns 5120 into 5 pixels.
        viewLeft = cameraX >> fixedShift;
        viewTop = cameraY >> fixedShift;
        cameraX2 = cameraWidth >> fixedShift;
        cameraY2 = cameraHeight >> fixedShift;
    }

    public final void resetState() {
        hasSaveGame = true;
        sfxOn = true;
        debugDraw = false;
        levelIndex = 0;
        bonusCount = 0;
        hasNextStep = false;
        lifeCount = 7;
        maxLives = 7;
        bonus = 0;
        bonusTimer = 0;
        dirty = false;
        GameCanvas.instance.animTable = null;
        // Lives go back to 7, and levelTotal is refilled from effects.levelCount before effects is
        // reset.
        GameCanvas.instance.levelTotal = effects.levelCount;
        effects.reset();
    }
}
