/**
 * The program's driver: ticked by the canvas's game thread, it keeps the clocks, reads the latched
 * keys and moves between the screens; on the play screen it runs the canvas's frame methods.
 */
public class GameLoop {
    /**
     * Key bit flags. SOFT_RIGHT is -128 because the mask is a byte whose bit 7 reads back
     * negative. Keys are compared with ==, so a frame with two keys latched matches none of them.
     */
    private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, CENTER = 16, FIRE = 32, SOFT_LEFT = 64, SOFT_RIGHT = -128;
    /** The cover splash stays this long unless a key is pressed. */
    private static final long COVER_TIME = 1500L;
    /** The level-map marker blinks at this rate. */
    private static final long MARKER_TIME = 400L;

    private final GameCanvas canvas;
    private long lastTick = System.currentTimeMillis();
    private long animTime;
    private long playTime;
    private long screenStart;
    private int screen = -1;
    private boolean loaded;
    private boolean levelStarting;
    private boolean lettersEnabled;

    public GameLoop(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * One frame: the clocks, then the current screen. It holds the canvas's lock, as paint and
     * hideNotify do, so that the platform's calls never meet a screen half built.
     */
    public void tick() {
        synchronized (canvas) {
            long now = System.currentTimeMillis();
            // Clamped to 0..200 ms: a clock set back gives 0, and a stall moves the game at most
            // 200 ms in one frame.
            long dt = Math.min(Math.max(now - lastTick, 0L), 200L);
            // Set before lastTick moves on, so the canvas sees when the previous frame started.
            GameCanvas.setLastFrameTime(lastTick);
            lastTick = now;
            animTime += dt;
            GameCanvas.setAnimTime(animTime);
            canvas.setElapsed(dt);
            int id = GameCanvas.getScreenId();
            // enter runs once per change of screen id, before that screen's first frame.
            if (id != screen) {
                screen = id;
                screenStart = animTime;
                enter(id);
            }
            int keys = canvas.getKeyMask();
            // The latched keys are cleared once read, so each press acts in one frame only.
            if (keys != 0) canvas.setKeyMask((byte) 0);
            if (id == 1) {
                play(keys);
            } else {
                screen(id, keys);
            }
            // Text images are rebuilt after this frame's screen handling, so texts set just now
            // are ready for paint.
            if (canvas.isTextImagesDirty()) canvas.loadTextImages();
        }
    }

    /** First in the canvas's tick(): the aim of a ball held on the paddle swings. */
    public void updateAim() {
        if (canvas.isBallHeld() && canvas.isCatchEnabled() && !canvas.isCatchMode()) canvas.swingAim();
    }

    /** What a screen needs when it is first shown. */
    private void enter(int id) {
        AudioManager audio = canvas.getAudio();
        if (id == 12) {
            // the key that started the program does not skip the logo
            canvas.setKeyMask((byte) 0);
            canvas.setScreenReady(true);
        }
        if (id == 1001 && audio != null && audio.soundOn && !audio.isPlaying(0)) audio.play(0);
        if (id == 2026) {
            canvas.loadMapScreen();
            // 2026 is passed through: once the map is loaded the id becomes 2027. screen is set
            // too, so enter does not run again for 2027.
            GameCanvas.setScreenId(2027);
            screen = 2027;
        }
    }

    private void play(int keys) {
        if (keys == SOFT_LEFT || keys == SOFT_RIGHT) {
            canvas.showScreen(14);
            return;
        }
        if (keys == FIRE || keys == CENTER) {
            canvas.updateBlast(true);
            canvas.launchBall();
        }
        if (canvas.isMapDirty()) canvas.renderMap();
        if (canvas.isPaused()) return;
        int steps = canvas.countUpdateSteps();
        // Stops as soon as a step leaves screen 1, so no further steps run after a level has ended
        // or play was left.
        for (int i = 0; i < steps && GameCanvas.getScreenId() == 1; i++) {
            playTime += canvas.getElapsed();
            GameCanvas.setPlayTime(playTime);
            GameCanvas.setElapsedMillis(GameCanvas.getElapsedMillis() + canvas.getElapsed());
            canvas.update();
            canvas.updateMotion();
            canvas.tick();
            canvas.updateLevelEnd();
            canvas.updateTimers();
        }
    }

    private void screen(int id, int keys) {
        InputPoller box = canvas.getDialogBox();
        boolean select = keys == SOFT_LEFT || keys == FIRE || keys == CENTER;
        boolean back = keys == SOFT_RIGHT && canvas.getSoftKeyLabels()[1].length() > 0;
        int item = canvas.getMenuIndex();
        if (id == 12) {
            // The logo ends on any key, or once its non-looping sequence "1" has ended (-1).
            if (keys != 0 || GameUtil.animationFrame("1", "/logo.mov2", animTime, false) < 0) {
                GameUtil.initResources();
                canvas.initGame();
            }
            return;
        }
        if (id == 19) {
            if (keys != 0 || animTime - screenStart > COVER_TIME) canvas.showScreen(11);
            return;
        }
        if (id == 11) {
            // Waits for onLoaded before leaving the loading screen.
            if (loaded) {
                loaded = false;
                canvas.loadCoverScreen();
                canvas.showScreen(1001);
            }
            return;
        }
        if (id == 7 && levelStarting) {
            levelStarting = false;
            canvas.initLevel();
            playTime = 0L;
            GameCanvas.setLoadingShown(false);
            canvas.setScreenReady(true);
            return;
        }
        if (id == 1035) GameCanvas.setLoadingShown(false);
        if (id == 2027 || id == 2026) {
            map(keys, select, back);
            return;
        }
        if (id == 1001) {
            if (keys == UP || keys == LEFT) move(-1);
            if (keys == DOWN || keys == RIGHT) move(1);
            if (select) {
                // The last item opens 1038; every other item opens 1032 + its index.
                canvas.showScreen(item == canvas.getMenuItems().length - 1 ? 1038 : 1032 + item);
            }
            return;
        }
        if (id == 5 && lettersEnabled) {
            letters(keys, box);
            return;
        }
        if (box != null && (keys == UP || keys == DOWN)) {
            box.moveCursor(keys == UP ? -1 : 1);
            item = canvas.getMenuIndex();
        }
        if (back) {
            back(id);
        } else if (select) {
            choose(id, item);
        }
    }

    /** Left soft key, fire or 5 on a menu or message screen. */
    private void choose(int id, int item) {
        AudioManager audio = canvas.getAudio();
        switch (id) {
            case 200:
            case 15:
            case 2088:
                // Item 0 of the sound menus is "on".
                audio.soundOn = item == 0;
                if (!audio.soundOn) {
                    audio.stopAll();
                } else if (id != 15 && !audio.isPlaying(0)) {
                    audio.play(0);
                }
                // the menu behind opens on its first item, not on the sound box's cursor
                canvas.setMenuIndex(0);
                canvas.showScreen(id == 200 ? 19 : id == 15 ? 14 : returnTo(1034));
                if (GameCanvas.getScreenId() == 1001) canvas.wrapMenuIndex();
                break;
            case 1032:
            case 1034:
                if (id == 1034 && item == 2) {
                    back(id);
                } else {
                    canvas.setPreviousState(id);
                    // The child id packs the parent's offset above 5 bits with the item: 1032 item
                    // 1 gives ((32 << 5) | 1) + 1000 = 2025, and 1034 item 0 gives 2088.
                    canvas.showScreen(((id - 1000) << 5 | item) + 1000);
                }
                break;
            case 2024:
                if (item == 0) canvas.showScreen(2028);
                else back(id);
                break;
            case 2028:
                back(id);
                break;
            case 2025:
                canvas.showScreen(2026);
                break;
            case 2089:
                if (item == 0) canvas.resetState();
                back(id);
                break;
            case 1038:
                if (item == 0) canvas.shutdown();
                else back(id);
                break;
            case 7:
            case 10:
                canvas.showScreen(1);
                break;
            case 14:
                if (item == 0) {
                    canvas.showScreen(1);
                } else {
                    canvas.setPreviousState(14);
                    // Items 1 to 3 open 15, 16 and 2; item 0 was handled above.
                    canvas.showScreen(new int[]{1, 15, 16, 2}[item]);
                }
                break;
            case 16:
                if (item == 0) startLevel();
                else canvas.showScreen(14);
                break;
            case 2:
                if (item == 0) toMenu(1001);
                else canvas.showScreen(14);
                break;
            case 20240:
                if (item == 0) startLevel();
                else toMenu(1001);
                break;
            case 9:
                canvas.showScreen(1);
                break;
            case 3:
            case 4:
                canvas.showScreen(6);
                break;
            case 6:
                // A lost game, or the last level's boss part done, goes to name entry on screen 5;
                // otherwise play goes on from the map.
                if (canvas.isGameLost() || finished()) {
                    canvas.showScreen(5);
                } else {
                    toMap();
                }
                break;
            default:
                break;
        }
    }

    /** Right soft key: back to the screen that holds this one. */
    private void back(int id) {
        if (id == 14 || id == 15) {
            canvas.showScreen(id == 14 ? 1 : 14);
        } else if (id == 16 || id == 2) {
            canvas.showScreen(14);
        } else if (id == 2088) {
            canvas.showScreen(returnTo(1034));
        } else if (id > 1000) {
            if (id == 1033 || id == 1035 || id == 1036 || id == 1038 || id == 1032 || id == 1034) {
                canvas.loadCoverScreen();
            }
            canvas.showParentMenu();
            if (GameCanvas.getScreenId() == 1001) {
                canvas.setMenuIndex(Math.min(canvas.getMenuIndex(), canvas.getMenuItems().length - 1));
                canvas.wrapMenuIndex();
            }
        }
    }

    private int returnTo(int fallback) {
        int previous = GameCanvas.getPreviousState();
        canvas.setPreviousState(-1);
        // Used once: the previous state is cleared. Only a positive id other than 2088 itself
        // counts; otherwise fallback is returned.
        return previous > 0 && previous != 2088 ? previous : fallback;
    }

    /** The main menu: the cursor moves and wraps at both ends. */
    private void move(int by) {
        canvas.setMenuIndex(canvas.getMenuIndex() + by);
        canvas.wrapMenuIndex();
    }

    /** The level map: the marker moves between the levels reached; select starts the level. */
    private void map(int keys, boolean select, boolean back) {
        if (canvas.isLevelMapDirty()) canvas.renderLevelMap();
        int level = canvas.getLevelIndex();
        if ((keys == LEFT || keys == UP) && level > 0) level--;
        if ((keys == RIGHT || keys == DOWN) && level < canvas.getHighestLevel()) level++;
        if (level != canvas.getLevelIndex()) {
            canvas.setLevelIndex(level);
            canvas.showMapTitle();
            canvas.renderLevelMap();
        }
        // Even 400 ms phases show 2027 and odd ones 2026. When the phase and the id disagree, the
        // id flips. screen follows, so enter(2026) does not reload the map.
        if ((animTime - screenStart) / MARKER_TIME % 2 == 0 != (GameCanvas.getScreenId() == 2027)) {
            GameCanvas.setScreenId(GameCanvas.getScreenId() == 2027 ? 2026 : 2027);
            screen = GameCanvas.getScreenId();
            canvas.renderLevelMap();
        }
        if (select) {
            startLevel();
        } else if (back) {
            toMenu(1032);
        }
    }

    /** Screen 5: the cursor picks letters; the right soft key deletes, the left one ends. */
    private void letters(int keys, InputPoller box) {
        char[] grid = canvas.getLetters();
        int item = canvas.getMenuIndex();
        if (keys == LEFT) item--;
        if (keys == RIGHT) item++;
        if (keys == UP) item -= 8;
        if (keys == DOWN) item += 8;
        if (item != canvas.getMenuIndex()) {
            // Wraps round the grid: with 32 letters, up from 3 gives (-5 + 32) % 32 = 27.
            canvas.setMenuIndex((item + grid.length) % grid.length);
            canvas.setScreenReady(true);
        }
        String name = canvas.getInputText();
        // A name holds at most 8 letters.
        if ((keys == FIRE || keys == CENTER) && name.length() < 8) {
            canvas.setInputText(name + grid[canvas.getMenuIndex()]);
        } else if (keys == SOFT_RIGHT && name.length() > 0) {
            canvas.setInputText(name.substring(0, name.length() - 1));
        } else if (keys == SOFT_LEFT) {
            lettersEnabled = false;
            canvas.setMenuIndex(0);
            // An empty name is saved as string 42.
            canvas.addHighScore(name.length() > 0 ? name : GameUtil.getString(42), canvas.getScore());
            canvas.loadCoverScreen();
            canvas.showScreen(1033);
        }
        canvas.setScreenReady(true);
    }

    private boolean finished() {
        return canvas.getLevelIndex() == canvas.getUtil().levelCount - 1 && canvas.getDevice().isBoss();
    }

    private void startLevel() {
        canvas.showScreen(7);
    }

    /** After a level: the map opens on the highest level reached, or on the boss part to come. */
    private void toMap() {
        // When the boss part comes next, the current level index is kept.
        if (!canvas.isBossPartNext()) canvas.setLevelIndex(canvas.getHighestLevel());
        canvas.showScreen(2026);
    }

    private void toMenu(int id) {
        canvas.loadCoverScreen();
        canvas.showScreen(id);
    }

    /** The logo movie plays; displays of 240x320 or more use the large screen layout. */
    public void startIntro() {
        lastTick = System.currentTimeMillis();
        if (canvas.getWidth() >= 240 && canvas.getHeight() >= 320) canvas.setScreenSize();
    }

    public void onLoaded() {
        loaded = true;
    }

    public void onLevelStart() {
        levelStarting = true;
    }

    public void onHighScores() {
        lettersEnabled = false;
    }

    /** The sound menus put the cursor on "off" when the sound is off. */
    public void setOption(boolean soundOff) {
        canvas.setMenuIndex(soundOff ? 1 : 0);
    }

    /** Screen 5 picks letters from its grid. */
    public void setInputMode(boolean enabled, boolean other) {
        this.lettersEnabled = enabled;
    }

    /** Restarts the animation clock. */
    public void reset() {
        animTime = 0L;
        GameCanvas.setAnimTime(0L);
    }

    public void start() {
        reset();
    }
}
