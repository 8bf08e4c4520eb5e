/**
 * Constant tables shared by the canvas: resource names, the quarter-wave table and the level
 * rows.
 */
public interface GameConstants {
    /** [0] is the music (loops); the rest play once: 1 bonus, 2 paddle, 4 hit, 5 no damage, 7 won, 8 lost. */
    String[] SOUNDS = {"/music.wav", "/bonus.wav", "/paddle.wav", "/wall.wav", "/hit.wav", "/nohit.wav", "/explode.wav",
            "/win.wav", "/lose.wav", "/life.wav"};
    /** [0] is the splash image loaded at start into the "gfx.obj" package. */
    String[] IMAGE_FILES = {"splash.png"};
    /** Sine of 0..90 degrees scaled to 1024, increasing with the index. */
    short[] cosTable = {0, 17, 36, 53, 72, 89, 107, 125, 142, 160, 178, 195, 213, 230, 248, 265, 283, 299, 316,
            334, 350, 367, 384, 400, 417, 433, 448, 465, 480, 497, 512, 527, 543, 558, 572, 588, 602, 616, 630, 644,
            658, 672, 685, 698, 712, 724, 736, 748, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 877, 887,
            896, 904, 912, 920, 928, 936, 943, 949, 956, 962, 969, 974, 979, 984, 989, 993, 997, 1001, 1004, 1008, 1012,
            1014, 1017, 1019, 1020, 1022, 1023, 1023, 1024, 1024};
    /**
     * This is the same array as cosTable, not a copy: a write through either name shows in both.
     */
    short[] baseSinTable = cosTable;
    /** One row per level: [1] steps of part 1; a boss part keeps its steps at [2 * ([1] + 1)]. */
    short[][] LEVELS = {{0, 1, 0, 0}, {0, 1, 0, 0, 1}, {0, 1, 0, 0, 1}};
    /** block.png frames of the coin bricks (two small, one large) and of the two-stage bricks. */
    short[] BONUS_FRAMES = {91, 93, 95};
    /**
     * Ids used as frame numbers into their sheets. They must stay within each sheet's frame table,
     * or drawFrame draws nothing.
     */
    short[] STAGE_FRAMES = {42, 51, 79};
    /** ingame.png frames of the shield hits. */
    short[] EFFECT_FRAMES = {108, 109, 125};
    /** Effect ids handed to addEffect. */
    short[] EFFECT_TYPES = {9, 10};
    short[] EFFECTS_DEFAULT = {9};
    short[] EFFECTS_KIND_ZERO = {10};
    short[] EFFECTS_MARKED = {12};
    short[] EFFECTS_KIND_20_24 = {8};
    short[] EFFECTS_OTHER = {9, 12};
}
