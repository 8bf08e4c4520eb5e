import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements GameConstants, Runnable, PlayerListener
{
    private static final String[] backgroundPaths = new String[]{"/bg4.png", "/bg1.png", "/bg3.png", "/bg5.png", "/bg3.png", "/bg4.png"};

    private static Image backgroundImage;
    private static long animTime = 0L;
    private static long frameTime = 0L;
    public static short screenWidth = 176;
    public static short screenHeight = 208;
    private boolean gameOver = false;
    private boolean active2 = true;
    private static int gridSpanX = 0;
    private boolean dirty;
    private static SpriteSheet spriteSheet = null;
    private static SpriteSheet blockSheet = null;
    private static SpriteSheet bonusImages = null;
    private static SpriteSheet blockImages = null;
    public static String imageName = GameConstants.imageFiles[0];
    private GameUtil effects;
    private DeviceInfo controller;
    private GameLoop animator;
    private boolean awaitingInput;
    public boolean[] flagEnabled;
    public int[][] animState;
    private int[] angleOffsets;
    private int[][][] offsetVectors;
    private int[] angles;
    private int activeTriggers;
    private int[] cooldowns;
    public static int cameraX;
    public static int cameraY;
    public static int cameraMaxX;
    private static int baseY;
    public static int mapPixelWidth;
    public static int lives;
    private int[] angles2;
    private short[] sinTable;
    private int fixedShift = 10;
    private int[][] frameTable;
    private int[][] frameSizes;
    private int hudRow;
    private int pathLength;
    private boolean dirty2;
    private int[] speeds;
    private int baseSpeed;
    private int buttonHeight;
    private int speedShift;
    private int currentVolume;
    private int maxVolume;
    private int accelStep;
    private int[] columnCounts;
    private int[] rowCounts;
    private boolean[] cellFilled;
    private boolean[] active4;
    private long deltaTime;
    private int[][] objectData;
    private int activeCount;
    private int activeSlots2;
    private int[][] cells;
    private boolean[] alive;
    private boolean[] objectVisible;
    private boolean[] active3;
    private int cellShift;
    private int chunkBits = 5;
    private int bonusScore = 0;
    private int chunkRows = 0;
    private int[] indices;
    private int[][][] cellItems;
    private int[][][] cellData;
    private int[][] cellCounts;
    private int cellCapacity;
    private int mapRows;
    private int[][] deadList;
    private int[] effectSlots;
    private int[] colorTable;
    private int entryCount;
    public int[][] buttons;
    private int[] spawnZ;
    private int initialTimer = 10000;
    private int remainingTime = initialTimer;
    private int currentState;
    private int[][] blockGrid;
    private int decorCount;
    private int[] freeList;
    private int depth;
    private int combo;
    private int menuState;
    private boolean pausedFlag;
    private boolean flagA;
    private boolean active5;
    private boolean dragging;
    private int focusIndex;
    private boolean flagD;
    private int actionPoints;
    private int[][] hudLayout;
    private boolean[] dirtyFlags;
    private int lifeCount;
    private int bonus;
    private boolean flagE;
    private boolean flagF;
    private boolean buttonHeld;
    private boolean hasTargets;
    private int[][] exitPoints;
    private int phase2;
    private boolean fireReady;
    private boolean coinCollected;
    private boolean continueAllowed;
    private int[][] bullets;
    private int bulletMax;
    private int bulletSpeed;
    private boolean effectActive;
    private int[][] bonusTimers;
    private int bonusCount;
    private int progressBarWidth;
    private int[][] blockSlots;
    private int cellMax;
    private int buttonSpan;
    private int timeLimit;
    private int lives2;
    public int[] counters;
    private static long elapsedMillis;
    private static long remainingMs;
    private static boolean skipRender;
    private static long pauseStart;
    private static long pauseBase;
    private static long pausedTotal;
    private static long pauseMark;
    private static boolean animating;
    private boolean gameOver2;
    private boolean found = false;
    private short[] chunkData;
    private boolean angleChanged = false;
    private int recordTime;
    private int gapBase;
    private int hpY;
    private int blinkPhase;
    private boolean blinkDirection;
    private boolean bossSpawned;
    private boolean bossActive;
    private int[] pointA;
    private int[] pointB;
    private static int[][] pathStack;
    private static int difficulty;
    private int bestDistance;
    private int bestScore;
    private int powerTimer;
    private int jumpTimer;
    private int respawnTimer;
    private int deathTimer;
    private boolean flash;
    private int minY;
    private boolean dying;
    private boolean autoFire;
    private int[] bounds2;
    private int fieldX;
    private int scaleY;
    private static int[][] projectiles;
    private static int projectileCount;
    private static int[][] activeItems;
    private static int activeCount2;
    private boolean inverted;
    private int[][] spanBuffer;
    private static Image backgroundImage2;
    private static Graphics graphics;
    private boolean firstFrame;
    private static Image[] frameImages;
    private int levelIndex;
    public int activeSlots;
    private int firstUnit;
    private int[][] objectPos;
    public int[][] groups;
    public int[][] triggers;

    public final void initGame()
    {
        gameOver = false;

        // clean up
        resetLevelData();

        // Images are released and static references cleared before System.gc, so the old level's
        // images can be reclaimed before the new ones are allocated.
        GameUtil.releaseImage("gfx.obj", "point.png");
        GameUtil.releaseImage("gfx.obj", imageName);
        GameUtil.flushImages();
        try
        {
            frameImages = null;
            backgroundImage = backgroundImage2 = null;
            graphics = null;
            System.gc();
            GameUtil.prepareImages();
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
            if (!controller.isSimple()) GameUtil.putImage("gfx.obj", "bonus.png", Image.createImage("/bonus.png"));
        }
        catch (IOException ioexception)
        {}
        // Sheets are fetched only after the images were stored under "gfx.obj" above. bonusImages
        // is not reassigned in simple mode.
        spriteSheet = GameUtil.getSheet("gfx.obj", "ingame.png");
        blockImages = GameUtil.getSheet("gfx.obj", "interface.png");
        blockSheet = GameUtil.getSheet("gfx.obj", "block.png");
        if (!controller.isSimple()) bonusImages = GameUtil.getSheet("gfx.obj", "bonus.png");

        animator.reset();
        // Each animation is loaded before it is started, and all start from frameTime.
        if (!controller.isSimple()) GameUtil.loadAnimation("/bonus.anm2");
        if (!controller.isSimple()) GameUtil.startAnimation("/bonus.anm2", frameTime);
        GameUtil.loadAnimation("/block.anm2");
        GameUtil.startAnimation("/block.anm2", frameTime);
        GameUtil.loadAnimation("/exterier.anm2");
        GameUtil.startAnimation("/exterier.anm2", frameTime);
        GameUtil.loadAnimation("/boll.anm2");
        GameUtil.startAnimation("/boll.anm2", frameTime);
        GameUtil.loadAnimation("/boom.anm2");
        GameUtil.startAnimation("/boom.anm2", frameTime);
        GameUtil.loadAnimation("/blox.anm2");
        GameUtil.startAnimation("/blox.anm2", frameTime);

        this.gameOver2 = true;

        this.resetTimers();

        this.inverted = true;
        GameUtil.setMode(-1);
        this.currentState = -1;
        this.dirty = false;

        this.gapBase = GameUtil.frameSize(spriteSheet, 108, 1);
        this.hpY = GameUtil.frameSize(spriteSheet, 109, 1);
        // 10 + 5 = 15, so a fixed-point coordinate shifted right by cellShift gives its grid cell,
        // and each cell is 32 pixels wide (1 << chunkBits).
        this.cellShift = this.fixedShift + this.chunkBits;
        // Subtraction binds tighter than the shift, so this is 2 << (5 - 1) = 32 slots per cell in
        // the temporary cell buffer.
        this.cellCapacity = 2 << this.chunkBits - 1;
        this.mapRows = 200;
        this.spanBuffer = new int[this.mapRows >> 1][2];
        this.lives2 = 4;
        this.timeLimit = 1000;
        this.coinCollected = false;
        this.continueAllowed = false;
        this.dirtyFlags = null;
        this.dirtyFlags = new boolean[4];
        for (int f = 0; f < 4; ++f)
            this.dirtyFlags[f] = false;
        this.pathLength = GameUtil.frameSize(blockImages, 104, 0) << this.fixedShift;
        resetView();
        this.menuState = 0;
        this.combo = 4;
        this.layoutBounds(true);
        this.speedShift = 3;
        // Values are scaled from a 208-pixel-high reference screen. Multiplying first keeps
        // precision. At height 208, baseSpeed = 76 << 3 = 608 and buttonHeight = 240, and at
        // height 320 baseSpeed = 935.
        this.baseSpeed = screenHeight * (76 << this.speedShift) / 208;
        this.buttonHeight = screenHeight * (30 << this.speedShift) / 208;
        this.maxVolume = this.currentVolume = screenHeight * 1650 / 208;
        this.accelStep = screenHeight * 200 / 208;
        this.fieldX = this.baseSpeed;
        // 200 >> 4 = 12 at the reference height.
        this.scaleY = this.accelStep >> 4;
        this.dirty2 = true;
        projectiles = new int[200][];
        projectileCount = 0;
        activeItems = new int[500][];
        activeCount2 = 0;

        pathStack = new int[200][];
        difficulty = 0;

        this.spawnZ = null;
        // Maps each object index to the group that lists it. Column 0 of a group holds its member
        // count and members start at column 4. An object listed in several groups keeps the last
        // one.
        this.spawnZ = new int[this.firstUnit];
        for (int i = 0; i < this.groups.length; ++i)
            for (int j = 4; j < this.groups[i][0] + 4; ++j)
                this.spawnZ[this.groups[i][j]] = i;

        // Number of objects set up here. Simple mode builds none, so every object loop below is
        // skipped.
        int firstNull = controller.isSimple() ? 0 : objectPos.length;
        boolean[] timeInverted = new boolean[firstNull];
        int bonusCount = 0;
        this.objectData = null;
        // Per object: [0] kind from buttons, [1]/[2] left/top and [3]/[4] right/bottom in fixed
        // point, [5] width (0 for kind 0), [6] type, [7] a count chosen by type, [8]-[10] further
        // values from buttons.
        this.objectData = new int[firstNull][11];
        for (int i = 0; i < firstNull; ++i)
        {
            int handsort = objectPos[i][2];
            this.objectData[i][0] = buttons[handsort][0];
            // Pixel positions are stored shifted by fixedShift (10 bits). Example: 5 pixels become
            // 5120.
            this.objectData[i][1] = objectPos[i][0] << fixedShift;
            this.objectData[i][2] = objectPos[i][1] << fixedShift;
            if (this.objectData[i][0] == 0)
            {
                this.objectData[i][3] = (objectPos[i][0] + buttons[handsort][1]) << this.fixedShift;
                this.objectData[i][4] = (objectPos[i][1] + buttons[handsort][6]) << this.fixedShift;
                this.objectData[i][5] = 0;
            }
            else
            {
                this.objectData[i][3] = (objectPos[i][0] + buttons[handsort][1]) << this.fixedShift;
                this.objectData[i][4] = (objectPos[i][1] + buttons[handsort][6]) << this.fixedShift;
                this.objectData[i][5] = buttons[handsort][1] << this.fixedShift;
            }
            this.objectData[i][6] = buttons[handsort][2];
            this.objectData[i][7] = 1;
            if (this.objectData[i][6] == 19)
            {
                this.objectData[i][7] = 4;
            }
            else if (this.objectData[i][6] == 3)
            {
                this.objectData[i][7] = 3;
            }
            else if (this.objectData[i][6] == 2)
            {
                this.objectData[i][7] = 2;
            }
            this.objectData[i][8] = buttons[handsort][4];
            this.objectData[i][9] = buttons[handsort][5];
            this.objectData[i][10] = buttons[handsort][3];
            // Value 52 is replaced by 105 and also registered as a projectile that holds the
            // object's pixel position and, in [5], its index. projectiles has 200 slots, so at
            // most 200 such objects fit.
            if (this.objectData[i][10] == 52)
            {
                this.objectData[i][10] = 105;
                int[] projectile = new int[6];
                projectile[0] = 5;
                projectile[1] = this.objectData[i][1] >> this.fixedShift;
                projectile[2] = this.objectData[i][2] >> this.fixedShift;
                projectile[3] = -1;
                projectile[4] = 4;
                projectile[5] = i;
                projectiles[projectileCount] = projectile;
                ++projectileCount;
            }
            if (this.objectData[i][6] == 10)
            {
                timeInverted[i] = true;
                ++bonusCount;
            }
            else timeInverted[i] = false;
            if (this.objectData[i][6] == 14)
            {
                this.objectData[i][10] = 105;
            }
            if (this.objectData[i][6] == 13)
            {
                this.objectData[i][10] = 105;
                // entry placed at the object's centre
                this.pushEntry(9, (this.objectData[i][1] + ((this.objectData[i][3] - this.objectData[i][1]) >> 1)) >> fixedShift, (this.objectData[i][2] + ((this.objectData[i][4] - this.objectData[i][2]) >> 1)) >> fixedShift, -1, 4, 0, 0);
            }
        }
        this.bonusTimers = null;
        // Second pass fills the timer table counted in the first pass. bonusCount runs as the last
        // used index, so + 1 gives the count, which is 0 when no object has type 10.
        this.bonusTimers = new int[bonusCount][2];
        bonusCount = -1;
        for (int i = 0; i < firstNull; ++i)
            if (timeInverted[i])
            {
                this.bonusTimers[++bonusCount][0] = i;
                this.bonusTimers[bonusCount][1] = 0;
            }
        this.bonusCount = bonusCount + 1;
        this.alive = null;
        this.active3 = null;
        this.objectVisible = null;
        this.alive = new boolean[10];
        this.active3 = new boolean[10];
        this.objectVisible = new boolean[10];
        for (int i = 0; i < this.objectVisible.length; ++i)
        {
            this.alive[i] = false;
            this.objectVisible[i] = false;
            this.active3[i] = true;
        }
        this.cells = null;
        this.cells = new int[10][12];
        this.activeCount = 0;
        this.activeSlots2 = 0;
        this.angles2 = null;
        this.speeds = null;
        this.angles2 = new int[10];
        this.speeds = new int[10];
        this.cellFilled = null;
        this.active4 = null;
        this.cellFilled = new boolean[10];
        this.active4 = new boolean[10];
        this.columnCounts = null;
        this.rowCounts = null;
        this.columnCounts = new int[10];
        this.rowCounts = new int[10];
        this.frameSizes = null;
        this.frameSizes = new int[10][2];
        // Play-area bounds in fixed point. The left margin pathLength is also taken off the right
        // edge, so the field is centred.
        cameraX = this.pathLength;
        cameraY = -4 + (GameUtil.frameSize(blockImages, 101, 1) << this.fixedShift);
        cameraMaxX = (screenWidth << this.fixedShift) - cameraX;
        baseY = screenHeight << this.fixedShift;
        mapPixelWidth = cameraMaxX - cameraX;
        lives = baseY - cameraY;
        // Grid size in cells, plus one to cover the partly filled last cell. Example: a 168-pixel
        // right bound is 172032 in fixed point; 172032 >> 15 = 5, giving 6 columns. With height
        // 208: 212992 >> 15 = 6, giving 7 rows.
        this.bonusScore = (cameraMaxX >> this.cellShift) + 1;
        this.chunkRows = (baseY >> this.cellShift) + 1;
        this.freeList = null;
        this.freeList = new int[this.mapRows];
        this.depth = 0;
        // Temporary per-cell buffers of cellCapacity entries. They are trimmed into cellItems
        // below and then dropped, so a cell cannot list more than 32 objects.
        this.cellData = new int[this.bonusScore][this.chunkRows][this.cellCapacity];
        this.cellCounts = new int[this.bonusScore][this.chunkRows];
        this.cellItems = null;
        this.cellItems = new int[this.bonusScore][][];
        for (int i = 0; i < this.bonusScore; ++i)
        {
            this.cellItems[i] = new int[this.chunkRows][];
        }
        int numButtons = this.firstUnit;
        this.indices = new int[this.firstUnit];
        for (int i = 0; i < numButtons; ++i)
        {
            this.indices[i] = i;
        }
        numButtons = this.firstUnit;
        if (!controller.isSimple())
        {
            // register every object in the grid cells it covers
            for (int m = numButtons; m < firstNull; ++m)
            {
                int[] colsTimed = this.computeTileRect(0, 0, 0, 0, 0, m, 0);
                if (colsTimed[4] != 1)
                {
                    int x1, y1, x2, y2;
                    x1 = colsTimed[0];
                    y1 = colsTimed[1];
                    x2 = colsTimed[2];
                    y2 = colsTimed[3];
                    if (x1 == x2)
                    {
                        this.pushStack(x1, y1, m);
                        if (y1 != y2)
                        {
                            for (int y = y1 + 1; y <= y2; ++y)
                                this.pushStack(x1, y, m);
                        }
                    }
                    else
                    {
                        for (int x = x1; x <= x2; ++x)
                        {
                            this.pushStack(x, y1, m);
                            if (y1 != y2)
                            {
                                for (int y = y1 + 1; y <= y2; ++y)
                                    this.pushStack(x, y, m);
                            }
                        }
                    }
                }
            }
            // Copies each cell's filled prefix into an exact-size array. An empty cell gets a
            // length-0 array.
            for (int x = 0; x < this.bonusScore; ++x)
            {
                for (int y = 0; y < this.chunkRows; ++y)
                {
                    int size = this.cellCounts[x][y];
                    this.cellItems[x][y] = new int[size];
                    for (int z = 0; z < size; ++z)
                        this.cellItems[x][y][z] = this.cellData[x][y][z];
                }
            }
        }
        // In simple mode nothing is registered, and the rows of cellItems keep null entries.
        this.cellData = null;
        this.cellCounts = null;

        this.angleOffsets = null;
        this.angleOffsets = new int[this.firstUnit];
        if (!controller.isSimple())
        {
            for (int i = 0; i < this.triggers.length; ++i)
            {
                if (this.triggers[i][2] == 1)
                {
                    int lenght = this.groups[this.triggers[i][4]][0];
                    for (int i2 = 0; i2 < lenght; ++i2)
                    {
                        int i3 = this.groups[this.triggers[i][4]][i2 + 4];
                        // Half the object's width and height in fixed point. Shifted back, they
                        // give the object's centre in pixels, and dx, dy below are the group point
                        // (columns 2 and 3 of the group) minus that centre.
                        int hypotF = this.objectData[i3][3] - this.objectData[i3][1] >> 1;
                        int hypoth = this.objectData[i3][4] - this.objectData[i3][2] >> 1;
                        int hypots;
                        int hypotYD = this.groups[this.triggers[i][4]][2] - (this.objectPos[i3][0] + (hypotF >> this.fixedShift));
                        int hypotYE = this.groups[this.triggers[i][4]][3] - (this.objectPos[i3][1] + (hypoth >> this.fixedShift));
                        // Gives a distance of 1 when the centre sits on the group point, so the
                        // divisions below never divide by zero.
                        if (hypotYD == 0 && hypotYE == 0)
                        {
                            hypots = 1;
                        }
                        else if (hypotYD == 0)
                        {
                            hypots = hypotYE;
                        }
                        else if (hypotYE == 0)
                        {
                            hypots = hypotYD;
                        }
                        else
                        {
                            hypots = this.integerSqrt((long)(hypotYD * hypotYD + hypotYE * hypotYE));
                        }
                        int d;
                        if (hypotYD <= hypotYE)
                        {
                            int hypotYEA = Math.abs(hypotYE);
                            // Ratio of one side to the distance in 10-bit fixed point. Example: dy
                            // = 3 and distance 5 give 3 * 1024 / 5 = 614.
                            hypotYEA = (hypotYEA << this.fixedShift) / hypots;
                            // binary search in the descending sine table
                            d = this.sinTable.length >> 1;
                            for (int i4 = d; i4 != 0; )
                            {
                                i4 >>= 1;
                                int i5 = i4 <= 1 ? 0 : 1;
                                if (this.sinTable[d] > hypotYEA)
                                {
                                    d += i4 + i5;
                                }
                                else if (this.sinTable[d] < hypotYEA)
                                {
                                    d -= i4 + i5;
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
                            int hypotXA = Math.abs(hypotYD);
                            hypotXA = (hypotXA << this.fixedShift) / hypots;
                            d = searchTable(hypotXA);
                        }
                        int j2;
                        // Maps the first-quadrant angle d to 0..359 from the signs of dx and dy.
                        // Example: d = 30 with dx > 0 and dy > 0 gives 330, and with both not
                        // positive it gives 150.
                        if (hypotYD > 0)
                        {
                            if (hypotYE > 0)
                            {
                                j2 = 360 - d;
                            }
                            else
                            {
                                j2 = 180 + d;
                            }
                        }
                        else
                        {
                            if (hypotYE > 0)
                            {
                                j2 = d;
                            }
                            else
                            {
                                j2 = 180 - d;
                            }
                        }
                        this.angleOffsets[i3] = j2;
                    }
                }
            }
        }

        // Clears every row using the length of row 0, so animState must be rectangular.
        if (!controller.isSimple()) for (int i = this.animState.length - 1; i >= 0; --i)
        {
            for (int j = this.animState[0].length - 1; j >= 0; --j)
            {
                this.animState[i][j] = 0;
            }
        }
        this.offsetVectors = null;
        this.offsetVectors = new int[this.firstUnit][3][2];
        // Indexes triggers with the flag index, so triggers must be at least as long as
        // flagEnabled. Value 2 enables, value 3 disables, and any other value keeps the previous
        // flag.
        for (int i = 0; i < this.flagEnabled.length; ++i)
        {
            if (this.triggers[i][3] == 2)
            {
                this.flagEnabled[i] = true;
            }
            else if (this.triggers[i][3] == 3)
            {
                this.flagEnabled[i] = false;
            }
        }
        this.angles = null;
        this.angles = new int[this.triggers.length];
        this.cooldowns = null;
        this.cooldowns = new int[this.triggers.length];
        this.activeTriggers = 0;
        this.deadList = null;
        this.effectSlots = null;
        this.exitPoints = null;
        this.deadList = new int[17][6];
        this.effectSlots = new int[17];
        this.effectSlots[0] = 156;
        this.effectSlots[1] = 157;
        this.effectSlots[2] = 158;
        this.effectSlots[3] = 159;
        this.effectSlots[4] = 160;
        this.effectSlots[5] = 161;
        this.effectSlots[6] = 162;
        this.effectSlots[7] = 163;
        this.effectSlots[8] = 164;
        this.effectSlots[9] = 37;
        this.effectSlots[10] = 165;
        this.effectSlots[11] = 166;
        this.effectSlots[12] = 167;
        this.effectSlots[13] = 168;
        this.effectSlots[14] = 189;
        this.effectSlots[15] = 36;
        this.effectSlots[16] = 125;
        // Each row is a pair of (frame, count) entries. Only the first four of frameTable's seven
        // rows are filled below, each with the two frames' heights in fixed point.
        this.exitPoints = new int[4][4];
        this.exitPoints[0][0] = 117;
        this.exitPoints[0][1] = 1;
        this.exitPoints[0][2] = 117;
        this.exitPoints[0][3] = 1;
        this.exitPoints[1][0] = 148;
        this.exitPoints[1][1] = 2;
        this.exitPoints[1][2] = 148;
        this.exitPoints[1][3] = 2;
        this.exitPoints[2][0] = 135;
        this.exitPoints[2][1] = 3;
        this.exitPoints[2][2] = 135;
        this.exitPoints[2][3] = 3;
        this.exitPoints[3][0] = 190;
        this.exitPoints[3][1] = 4;
        this.exitPoints[3][2] = 190;
        this.exitPoints[3][3] = 4;
        this.hudRow = 0;
        this.frameTable = null;
        this.frameTable = new int[7][2];
        for (int i = 0; i < this.exitPoints.length; ++i)
        {
            for (int i2 = 0; i2 < this.exitPoints[0].length; i2 += 2)
            {
                this.frameTable[i][i2 / 2] = GameUtil.frameSize(spriteSheet, this.exitPoints[i][i2], 1) << this.fixedShift;
            }
        }
        this.entryCount = 0;
        this.colorTable = null;
        this.colorTable = new int[20];
        this.flagD = false;
        this.flagE = true;
        this.flagF = true;
        this.buttonHeld = true;
        this.hasTargets = true;
        this.bullets = null;
        this.bullets = new int[20][5];
        for (int i = 0; i < 20; ++i)
        {
            // -1 in column 0 marks a free bullet slot.
            this.bullets[i][0] = -1; // disabled
        }
        this.bulletMax = -1;
        this.effectActive = false;
        // Half the screen height, 104 at height 208.
        this.bulletSpeed = screenHeight >> 1;
        this.progressBarWidth = GameUtil.frameSize(blockSheet, 1, 1) << fixedShift;
        this.phase2 = 2;
        this.fireReady = false;
        this.blockSlots = new int[20][3];
        this.cellMax = -1;
        this.buttonSpan = this.baseSpeed + this.buttonHeight;
        if (controller.isSimple())
        {
            activeSlots = 100;
            controller.setup();
        }
        this.hudLayout = null;
        this.hudLayout = new int[4][5];
        this.decorCount = 0;
        this.blockGrid = new int[100][3];
        // top border rows
        int count = 1 + screenWidth / GameUtil.frameSize(blockImages, 101, 0);
        for (int i = 0; i < count; ++i)
        {
            this.addDecor(101, i * GameUtil.frameSize(blockImages, 101, 0), 0);
        }
        count = 1 + screenWidth / GameUtil.frameSize(blockImages, 102, 0);
        for (int i = 0; i < count; ++i)
        {
            this.addDecor(102, i * GameUtil.frameSize(blockImages, 102, 0), 0);
        }
        // side borders
        int top = GameUtil.frameSize(blockImages, 102, 1) + GameUtil.frameSize(blockImages, 102, 1);
        // Number of side tiles between the top bar and the bottom corners, plus one for the
        // remainder. Frame index 0 is used as a width and 1 as a height throughout.
        int k2 = (screenHeight - GameUtil.frameSize(blockImages, 101, 1) - GameUtil.frameSize(blockImages, 106, 1)) / GameUtil.frameSize(blockImages, 104, 1) + 1;
        int i2 = screenWidth - GameUtil.frameSize(blockImages, 104, 0);
        for (int j2 = 1; j2 < k2 + 1; ++j2)
        {
            this.addDecor(104, 0, top + j2 * GameUtil.frameSize(blockImages, 104, 1));
            this.addDecor(103, i2, top + j2 * GameUtil.frameSize(blockImages, 103, 1));
        }
        // status icons spread evenly across the top bar
        i2 = 0;
        // The addition binds tighter than the shift, so this is the average of the two widths and
        // serves as the margin on each side.
        i2 += GameUtil.frameSize(blockImages, 106, 0) + GameUtil.frameSize(blockImages, 104, 0) >> 1;
        // The width left after both margins and the four icons is split into three equal gaps.
        // Example: 176 - 20 - 80 = 76 gives gaps of 25.
        int k = screenWidth - (i2 << 1)
                - GameUtil.frameSize(blockImages, 113, 0) - GameUtil.frameSize(blockImages, 114, 0)
                - GameUtil.frameSize(blockImages, 115, 0) - GameUtil.frameSize(blockImages, 116, 0);
        k /= 3;
        int screenX = i2;
        int screenY = GameUtil.frameSize(blockImages, 102, 1);
        this.addDecor(113, i2, screenY);
        // hudLayout rows: 0 lifeCount, 1 actionPoints, 2 bonus, 3 time. Columns: [1] y, [2] icon
        // centre x, [3] widest text width, [4] x at that width.
        this.hudLayout[1][2] = i2 + (GameUtil.frameSize(blockImages, 113, 0) >> 1);
        this.setHudValue(1, this.actionPoints);
        screenX = i2 + (GameUtil.frameSize(blockImages, 113, 0) + k);
        this.addDecor(114, screenX, screenY);
        this.hudLayout[3][2] = screenX + (GameUtil.frameSize(blockImages, 114, 0) >> 1);
        this.setHudValue(3, (int)elapsedMillis);
        screenX = screenX + (GameUtil.frameSize(blockImages, 114, 0) + k);
        this.addDecor(115, screenX, screenY);
        this.hudLayout[2][2] = screenX + (GameUtil.frameSize(blockImages, 115, 0) >> 1);
        this.setHudValue(2, this.bonus);
        screenX = screenX + (GameUtil.frameSize(blockImages, 115, 0) + k);
        this.addDecor(116, screenX, screenY);
        this.hudLayout[0][2] = screenX + (GameUtil.frameSize(blockImages, 116, 0) >> 1);
        this.setHudValue(0, this.lifeCount);
        // bottom and top corners
        i2 = GameUtil.frameSize(blockImages, 106, 1);
        // Half of how much wider the corner is than the side border. Corners are shifted outward
        // by it so they centre over the borders.
        k2 = GameUtil.frameSize(blockImages, 106, 0) - GameUtil.frameSize(blockImages, 104, 0) >> 1;
        this.addDecor(106, -k2, screenHeight - i2);
        this.addDecor(106, screenWidth - GameUtil.frameSize(blockImages, 106, 0) + k2, screenHeight - i2);
        i2 = GameUtil.frameSize(blockImages, 102, 1);
        k2 = GameUtil.frameSize(blockImages, 107, 0) - GameUtil.frameSize(blockImages, 104, 0) >> 1;
        this.addDecor(107, -k2, i2);
        this.addDecor(107, screenWidth - GameUtil.frameSize(blockImages, 107, 0) + k2, i2);
        this.hudLayout[0][1] = GameUtil.frameSize(blockImages, 102, 1) + (GameUtil.frameSize(blockImages, 113, 1) - gridSpanX >> 1);
        for (int j = 1; j < 3; ++j)
        {
            this.hudLayout[j][1] = this.hudLayout[0][1];
        }
        this.hudLayout[3][1] = this.hudLayout[0][1];
        // measure with the widest values
        this.setHudValue(0, 99);
        this.hudLayout[0][3] = GameUtil.textWidth("99", (byte)1);
        this.hudLayout[0][4] = this.hudLayout[0][0];
        this.setHudValue(1, 9999999);
        this.hudLayout[1][3] = GameUtil.textWidth("9999999", (byte)1);
        this.hudLayout[1][4] = this.hudLayout[1][0];
        this.setHudValue(2, 99);
        this.hudLayout[2][3] = GameUtil.textWidth("99", (byte)1);
        this.hudLayout[2][4] = this.hudLayout[2][0];
        // The time text is centred on its icon. The + 1 rounds the half width up.
        this.hudLayout[3][0] = this.hudLayout[3][2] - (GameUtil.textWidth("99:99", (byte)1) + 1 >> 1);
        this.hudLayout[3][3] = GameUtil.textWidth("99:99", (byte)1);
        this.hudLayout[3][4] = this.hudLayout[3][0];

        // Restores the real values after measuring.
        this.setHudValue(0, this.lifeCount);
        this.setHudValue(1, this.actionPoints);
        this.setHudValue(2, this.bonus);

        animating = true;
        this.pausedFlag = false;
        this.flagA = false;
        this.active5 = true;
        this.dragging = true;
        this.focusIndex = 0;
        this.spawnItems(1, true, false);
        this.found = false;
        this.chunkData = null;
        this.chunkData = new short[200];

        this.angleChanged = false;
        this.pointB = new int[7];
        this.bestDistance = 0;
        this.bestScore = 0;
        this.powerTimer = 0;
        this.jumpTimer = 0;
        this.respawnTimer = 0;
        this.deathTimer = 0;
        this.flash = false;
        this.minY = -1000;
        this.dying = false;
        this.autoFire = false;
        this.bounds2 = new int[3];
        this.firstFrame = true;
        skipRender = false;
        pauseStart = 333L;
        elapsedMillis = 0L;
        // levelIndex must be a valid index into counters.
        remainingMs = this.counters[levelIndex];
        pausedTotal = 0L;
        pauseMark = 0L;
        this.recordTime = (int)frameTime;
        this.blinkPhase = 0;
        this.blinkDirection = false;
        this.pointA = new int[2];
        this.bossSpawned = false;
        this.bossActive = false;
        this.awaitingInput = true;
        this.finishLevelSetup();
        pauseBase = (int)animTime;

        this.active2 = true;
    }
}
