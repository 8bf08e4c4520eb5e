import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws each screen for the canvas's paint. */
public class ScreenRenderer {
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    /** Box fill and edge, title bar, menu cursor. */
    private static final int BOX = 0x10184A, EDGE = 0x8090D0, BAR = 0x30509A, CURSOR = 0x5070D0;
    /** The play effects (effectList entries, type-52 overlays): sequence = entry[0]. */
    private static final String EFFECTS = "/boom.anm2";
    private final GameCanvas canvas;

    public ScreenRenderer(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Play: the level's frame and field (the map image), moving and drifting bricks, the boss, bonuses,
     * shots, shield, paddle, aim, balls, effects, floating labels and particles, the HUD values.
     */
    public void drawGame(Graphics g) {
        if (canvas.isMapDirty()) canvas.renderMap();
        // Positions are fixed point; >> shift turns them into pixels. Example: shift 8, 2560
        // becomes 10.
        int shift = canvas.getFixedShift();
        long t = GameCanvas.getPlayTime();
        SpriteSheet main = GameCanvas.getMainSprite();
        SpriteSheet blocks = GameCanvas.getBlockSheet();
        background(g);
        int[][] decor = canvas.getDecorTiles();
        // The last two decor tiles are not drawn here.
        for (int i = 0; i < canvas.getDecorCount() - 2; i++) {
            GameUtil.drawFrame(g, GameCanvas.getInterfaceSheet(), decor[i][0], decor[i][1], decor[i][2]);
        }
        g.drawImage(GameCanvas.getMapImage(), GameCanvas.fieldLeft >> shift, GameCanvas.fieldTop >> shift, TOP_LEFT);
        // Members of moving groups and drifting bricks are not in the map image.
        int[][] objects = canvas.getBricks();
        for (int i = 0; i < canvas.groups.length; i++) {
            // Members start at column 4 and column 0 counts them. A group whose column 1 is 1
            // draws none.
            for (int j = 4; j < canvas.groups[i][0] + 4 && canvas.groups[i][1] != 1; j++) {
                brick(g, blocks, objects[canvas.groups[i][j]], shift);
            }
        }
        int[][] drifting = canvas.getDriftSlots();
        // The bound is inclusive; a slot whose [2] is -1 is empty.
        for (int i = 0; i <= canvas.getLastDriftSlot(); i++) {
            if (drifting[i][2] != -1) brick(g, blocks, objects[drifting[i][2]], shift);
        }
        canvas.getDevice().draw(g);
        for (int i = 0; i < GameCanvas.getBrickOverlayCount(); i++) {
            if (GameCanvas.getBrickOverlays()[i] != null) effect(g, GameCanvas.getBrickOverlays()[i], t);
        }
        int[][] bonuses = canvas.getFallingBonuses();
        for (int i = 0; i < canvas.getFallingBonusCount(); i++) {
            int type = bonuses[i][0];
            // Type 17 is drawn from the main sheet and the rest from the bonus images. Frames are
            // indexed type - 1, so types start at 1.
            GameUtil.drawFrame(g, type == 17 ? main : GameCanvas.getBonusImages(), canvas.getBonusTypeFrames()[type - 1],
                    bonuses[i][1] >> shift, bonuses[i][2] >> shift);
        }
        int[][] shots = canvas.getBullets();
        // Inclusive bound; a shot whose [0] is -1 is an empty slot.
        for (int i = 0; i <= canvas.getBulletMax(); i++) {
            if (shots[i][0] != -1) GameUtil.drawFrame(g, main, 171, shots[i][1] >> shift, shots[i][2] >> shift);
        }
        // The shield along the bottom and its cracks.
        if (canvas.getShieldHits() > 0) {
            int w = GameUtil.frameSize(main, 108, 0);
            // The w > 0 test stops an endless loop on a zero-width frame.
            for (int x = 0; x < GameCanvas.screenWidth && w > 0; x += w) {
                GameUtil.drawFrame(g, main, 108, x, GameCanvas.screenHeight - GameUtil.frameSize(main, 108, 1));
            }
            int[] cracks = canvas.getShieldCracks();
            // cracks[0] counts coordinates, two per crack. Example: cracks[0] = 4 draws cracks at
            // (c[1], c[2]) and (c[3], c[4]). These are already pixels.
            for (int k = 0; k < cracks[0]; k += 2) {
                GameUtil.drawFrame(g, main, GameConstants.EFFECT_FRAMES[k >> 1], cracks[k + 1], cracks[k + 2]);
            }
        }
        int[] paddle = canvas.getPaddleBounds();
        GameUtil.drawFrame(g, main, 139 + canvas.getPaddleSize(), paddle[0] >> shift, paddle[1] >> shift);
        // The aim of a ball held on the paddle.
        if (canvas.isBallHeld() && canvas.isCatchEnabled() && !canvas.isCatchMode()) {
            int[] aim = canvas.getAimPosition();
            // + binds before >>, so position plus offset is shifted as one fixed-point value.
            GameUtil.drawFrame(g, main, 261, aim[2] + aim[0] >> shift, aim[3] + aim[1] >> shift);
        }
        int[][] balls = canvas.getBalls();
        for (int i = 0; i < canvas.getBallSlotCount(); i++) {
            // [7] is the ball's sequence: its mode's (ballModeFrames) or 6.
            if (canvas.getBallActive()[i]) {
                GameUtil.drawAnimation(g, "" + balls[i][7], "/boll.anm2", balls[i][1] >> shift, balls[i][2] >> shift, t, -1L, true);
            }
        }
        if (canvas.isLifeLostShown()) {
            GameUtil.drawAnimation(g, "3", "/exterier.anm2", canvas.getLifeLostPosition()[0], canvas.getLifeLostPosition()[1], t, -1L, false);
        }
        // Effects are drawn until their sequence ends, then leave the list.
        int[][] effects = GameCanvas.getEffectList();
        // Walking backwards means the entries that arraycopy moves down were already drawn this
        // frame, so none is skipped or drawn twice.
        for (int i = GameCanvas.getEffectCount() - 1; i >= 0; i--) {
            if (!effect(g, effects[i], t)) {
                canvas.endEffect(effects[i]);
                System.arraycopy(effects, i + 1, effects, i, GameCanvas.getEffectCount() - i - 1);
                GameCanvas.setEffectCount(GameCanvas.getEffectCount() - 1);
            }
        }
        canvas.getUtil().draw(g);
        int[][] hud = canvas.getHudLayout();
        // Refreshes the time text that getTimeText returns below.
        GameCanvas.formatElapsedTime();
        String[] values = {"" + canvas.getLifeCount(), "" + canvas.getScore(), "" + canvas.getCoins(),
                GameCanvas.getTimeText()};
        // HUD rows 0 to 3 hold lives, score, coins and time, in that order.
        for (int i = 0; i < 4; i++) GameUtil.drawText(g, hud[i][0], hud[i][1], values[i], 1);
    }

    private static void brick(Graphics g, SpriteSheet blocks, int[] o, int shift) {
        // A brick whose [7] is 0 or less is not drawn.
        if (o[7] > 0) GameUtil.drawFrame(g, blocks, o[10], o[1] >> shift, o[2] >> shift);
    }

    /**
     * An effect entry (sequence of boom.anm2, x, y, start ms or -1 to loop, ...) centred on x, y (its
     * frames are on ingame.png); false once its sequence has ended.
     */
    private static boolean effect(Graphics g, int[] entry, long t) {
        String seq = "" + entry[0];
        // A looping entry (-1) starts its sequence at 0.
        GameUtil.playAnimation(seq, EFFECTS, Math.max(entry[3], 0));
        int frame = GameUtil.animationFrame(seq, EFFECTS, t, entry[3] < 0);
        SpriteSheet main = GameCanvas.getMainSprite();
        GameUtil.drawAnimation(g, seq, EFFECTS, entry[1] - (GameUtil.frameSize(main, frame, 0) >> 1),
                entry[2] - (GameUtil.frameSize(main, frame, 1) >> 1), t, -1L, entry[3] < 0);
        return frame >= 0;
    }

    /** A menu or message screen: the frozen play field or the screen's image, the box, the soft keys. */
    public void drawMenu(Graphics g) {
        InputPoller box = canvas.getDialogBox();
        // The play field is drawn only when it can be: the map image exists, or is dirty and is
        // rendered by drawGame.
        if (box.overGame && (canvas.isMapDirty() || GameCanvas.getMapImage() != null)) {
            drawGame(g);
        } else {
            background(g);
        }
        drawBox(g);
        int id = GameCanvas.getScreenId();
        int end = Math.min(box.lines.length, box.top + box.visibleLines);
        if (id == 5) {
            // The name so far on the text line, the letter grid under it with the cursor on a letter. The
            // rows stand a text line apart (layoutLetterGrid's row step suits a smaller font); the lines that
            // layoutLetterGrid counted for them leave that room.
            String name = canvas.getInputText();
            GameUtil.drawText(g, (GameCanvas.screenWidth - GameUtil.stringWidth(name, (byte) 0)) >> 1, box.lineY(0), name, 0);
            int[][] at = canvas.getLetterPositions();
            char[] letters = canvas.getLetters();
            int cursor = canvas.getMenuIndex();
            g.setColor(CURSOR);
            // The highlight reaches 2 px past each side of the letter.
            g.fillRect(at[cursor][0] - 2, letterY(box, cursor), GameUtil.stringWidth("" + letters[cursor], (byte) 0) + 4,
                    box.lineHeight);
            for (int i = 0; i < canvas.getLetterCount(); i++) {
                GameUtil.drawText(g, at[i][0], letterY(box, i), "" + letters[i], 0);
            }
        } else if (id == 1033) {
            // The names and scores beside the ranks of the high-score table.
            int margin = canvas.getBorderWidth();
            for (int i = box.top; i < end && i < canvas.getHighScoreNames().length; i++) {
                String score = "" + canvas.getHighScores()[i];
                GameUtil.drawText(g, box.x + canvas.getHighScoreColumns()[0], box.lineY(i), canvas.getHighScoreNames()[i], 0);
                // Scores are aligned right, at the box's inner margin.
                GameUtil.drawText(g, box.x + box.width - margin - GameUtil.stringWidth(score, (byte) 0), box.lineY(i), score, 0);
            }
        }
        softKeys(g);
    }

    /** y of letter i of the name-entry grid. */
    private int letterY(InputPoller box, int i) {
        // Example: 10 letters per row, letter 23: row 2, at gridLine + 2 plus the first letter's y
        // offset.
        return box.lineY(box.gridLine + i / canvas.getColumnsPerRow()) + canvas.getLetterPositions()[0][1];
    }

    /** The logo movie (12), the cover (19, 11). */
    public void drawIntro(Graphics g) {
        // The cover screens show only their background image.
        if (GameCanvas.getScreenId() != 12) {
            background(g);
            return;
        }
        drawLoading(g);
        long t = GameCanvas.getAnimTime();
        int frame = GameUtil.animationFrame("1", "/logo.mov2", t, false);
        SpriteSheet logo = GameUtil.getSheet("gfx.obj", "logo.png");
        GameUtil.drawAnimation(g, "1", "/logo.mov2", (GameCanvas.screenWidth - GameUtil.frameSize(logo, frame, 0)) >> 1,
                (GameCanvas.screenHeight - GameUtil.frameSize(logo, frame, 1)) >> 1, t, -1L, false);
    }

    /** The main menu on the cover: its movie, the selected item on its plate (4) between arrows (2, 3), the soft key. */
    public void drawMainMenu(Graphics g) {
        background(g);
        SpriteSheet sheet = GameUtil.getSheet("gfx.obj", "cover_menu.png");
        long t = GameCanvas.getAnimTime();
        int frame = GameUtil.animationFrame("1", "/cover.mov2", t, false);
        GameUtil.drawAnimation(g, "1", "/cover.mov2", (GameCanvas.screenWidth - GameUtil.frameSize(sheet, frame, 0)) >> 1,
                GameUtil.fontSizes[0], t, -1L, false);
        int[] at = canvas.getMenuOffsets();
        int w = GameUtil.frameSize(sheet, 4, 0);
        int x = (GameCanvas.screenWidth - w) >> 1;
        // mid is the plate's vertical centre; the arrows stand 2 px outside the plate, centred on
        // mid.
        int mid = at[1] + (GameUtil.frameSize(sheet, 4, 1) >> 1);
        GameUtil.drawFrame(g, sheet, 4, x, at[1]);
        GameUtil.drawFrame(g, sheet, 2, x - GameUtil.frameSize(sheet, 2, 0) - 2, mid - (GameUtil.frameSize(sheet, 2, 1) >> 1));
        GameUtil.drawFrame(g, sheet, 3, x + w + 2, mid - (GameUtil.frameSize(sheet, 3, 1) >> 1));
        GameUtil.drawText(g, at[0], mid - (GameUtil.fontSizes[0] >> 1), canvas.getMenuItems()[canvas.getMenuIndex()], 0);
        softKeys(g);
    }

    /** The level map that renderLevelMap draws (with the marker on 2027), the soft keys. */
    public void drawMap(Graphics g) {
        if (canvas.isLevelMapDirty() || GameCanvas.getLevelMapImage() == null) canvas.renderLevelMap();
        g.drawImage(GameCanvas.getLevelMapImage(), 0, 0, TOP_LEFT);
        softKeys(g);
    }

    /** The box of InputPoller: frame, title bar, menu cursor, the lines shown, scroll arrows. */
    public void drawBox(Graphics g) {
        InputPoller box = canvas.getDialogBox();
        if (box.boxed) {
            g.setColor(BOX);
            g.fillRect(box.x, box.y, box.width, box.height);
            g.setColor(EDGE);
            // width - 1 and height - 1 keep the edge inside the filled area.
            g.drawRect(box.x, box.y, box.width - 1, box.height - 1);
        }
        if (box.bar > 0) {
            // The title bar: a cap (149) at each end, tiles (152) between.
            g.setColor(BAR);
            g.fillRect(box.x, box.y, box.width, box.bar);
            int cap = GameUtil.frameSize(GameUtil.uiSprites, 149, 0);
            int tile = GameUtil.frameSize(GameUtil.uiSprites, 152, 0);
            // With a width from widthMode, the tiles may not fit exactly. The right cap is drawn
            // after them and covers any overrun.
            for (int x = box.x + cap; x < box.x + box.width - cap && tile > 0; x += tile) {
                GameUtil.drawFrame(g, GameUtil.uiSprites, 152, x, box.y);
            }
            GameUtil.drawFrame(g, GameUtil.uiSprites, 149, box.x, box.y);
            GameUtil.drawFrame(g, GameUtil.uiSprites, 149, box.x + box.width - cap, box.y);
            // Centred on the screen, which is also the box's centre, since show centres the box.
            GameUtil.drawText(g, (GameCanvas.screenWidth - GameUtil.stringWidth(box.title, (byte) 0)) >> 1,
                    box.y + ((box.bar - GameUtil.fontSizes[0]) >> 1), box.title, 0);
        }
        int end = Math.min(box.lines.length, box.top + box.visibleLines);
        int cursor = box.menuLine + canvas.getMenuIndex();
        // The cursor is filled only while its line is scrolled into view.
        if (box.menuLine >= 0 && cursor >= box.top && cursor < end) {
            int[] at = canvas.getBoxBounds();
            g.setColor(CURSOR);
            // x and width come from boxBounds; y matches what placeCursor wrote.
            g.fillRect(at[0], box.lineY(cursor), at[2], box.lineHeight);
        }
        int margin = canvas.getBorderWidth();
        for (int i = box.top; i < end; i++) {
            String s = box.lines[i];
            int x = box.leftAligned ? box.x + margin : (GameCanvas.screenWidth - GameUtil.stringWidth(s, (byte) 0)) >> 1;
            GameUtil.drawText(g, x, box.lineY(i), s, 0);
        }
        g.setColor(0xFFFFFF);
        // The arrows sit halfway into the right margin: up while lines are scrolled off the top,
        // down while lines remain below.
        int right = box.x + box.width - (margin >> 1);
        if (box.top > 0) g.fillTriangle(right, box.textY, right - 4, box.textY + 6, right + 4, box.textY + 6);
        if (end < box.lines.length) {
            int y = box.lineY(end) - 1;
            g.fillTriangle(right, y, right - 4, y - 6, right + 4, y - 6);
        }
    }

    /** The screen's image (cover, level background) on black. */
    private void background(Graphics g) {
        drawLoading(g);
        if (GameCanvas.getBackgroundImage() != null) g.drawImage(GameCanvas.getBackgroundImage(), 0, 0, TOP_LEFT);
    }

    /** The soft-key labels that loadTextImages rendered, between their caps (157, 158). */
    private void softKeys(Graphics g) {
        if (canvas.isTextImagesDirty()) canvas.loadTextImages();
        int[][] cells = GameCanvas.getSoftKeyCells();
        int[] at = GameCanvas.getSoftKeyLayout();
        Image[] labels = GameCanvas.getTextImages();
        for (int i = 0; i < 2; i++) {
            if (labels == null || labels[i] == null || canvas.getSoftKeyLabels()[i].length() == 0) continue;
            // n is this key's last cell. The left key's label starts at cell 1, after its cap; the
            // right key's at cell n - 1, next to its closing cap.
            int n = at[i + 1];
            GameUtil.drawFrame(g, GameUtil.uiSprites, 157, cells[i][0], at[0]);
            g.drawImage(labels[i], cells[i][i == 0 ? 1 : n - 1], at[0], TOP_LEFT);
            GameUtil.drawFrame(g, GameUtil.uiSprites, 158, cells[i][n], at[0]);
        }
    }
}
