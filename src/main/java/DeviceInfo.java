import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The boss stage controller: whether the current level is its boss part, and the boss itself. The
 * boss sweeps from wall to wall near the top of the field; ball 0 bounces off it, every hit counts,
 * and once it has taken all its hits the level has no bricks left.
 */
public class DeviceInfo {
    public static GameCanvas canvas;
    /** The boss image: a plain placeholder of the boss's size. */
    public static Image bossImage;
    private static final int COLOUR = 0xA03030, BAR = 0xF0D040;
    /** [0] hits left, [1] x, [2] y, [3] width, [4] height; fixed point (10 bits). */
    public int[] bounds = new int[5];
    /** Boss bonus, shown as bossBonus*1000 on the status screen: the hits it took, once beaten. */
    public int bossBonus;
    /** Hits landed on the boss in this fight. */
    public int hitsTaken;
    /** Size in pixels at the 176 px wide screen, hits to beat it, speed in px/s: set by the level loader. */
    public int width = 48, height = 24, hits = 8, speed = 30;
    private boolean boss;
    private boolean pending;
    /** +1 moving right, -1 left. */
    private int dir = 1;

    /** The current level is its boss part; a new level starts with no boss bonus. */
    public void setBoss(boolean b) {
        boss = b;
        bossBonus = 0;
    }

    public boolean isBoss() {
        return boss;
    }

    /** Builds the boss at the top of the field, centred, at full strength. */
    public void setup() {
        bounds[0] = hits;
        // Sizes scale with screen width against 176 px, then become fixed point: width 48 on a 240
        // px screen is 48*240/176 = 65 px, stored as 65 << 10.
        bounds[3] = (width * GameCanvas.screenWidth / 176) << 10;
        bounds[4] = (height * GameCanvas.screenWidth / 176) << 10;
        // screenWidth << 9 is half the screen width in fixed point; subtracting half the boss
        // width centres it.
        bounds[1] = (GameCanvas.screenWidth << 9) - (bounds[3] >> 1);
        // fieldTop is added unshifted, so it is already in the same fixed point; the boss sits 16
        // px below it.
        bounds[2] = GameCanvas.fieldTop + (16 << 10);
        bossBonus = 0;
        hitsTaken = 0;
        pending = false;
        dir = 1;
        int w = bounds[3] >> 10;
        int h = bounds[4] >> 10;
        // The placeholder is rebuilt only when the size changes, so later setups on the same
        // screen reuse it.
        if (bossImage == null || bossImage.getWidth() != w || bossImage.getHeight() != h) {
            bossImage = Image.createImage(w, h);
            Graphics g = bossImage.getGraphics();
            g.setColor(COLOUR);
            g.fillRect(0, 0, w, h);
        }
    }

    /**
     * One frame of the fight: the boss moves, and ball 0 is tested against it. A touch goes through
     * the canvas's checkBoxCollision, which pushes the ball out (a corner hit waits in hitResults[0] for
     * update() to apply); each touch costs the boss one hit and freezes the field for a frame.
     */
    public void step() {
        if (!boss || bounds[0] <= 0) {
            return;
        }
        // Speed rises 4 px/s per hit taken. Example: (30 << 10) * 40 ms / 1000 = 1228, about 1.2
        // px in one frame.
        int move = (int) (((speed + 4 * hitsTaken) << 10) * canvas.getElapsed() / 1000L);
        bounds[1] += dir * move;
        // At either wall the boss is clamped inside the field and turns round.
        if (bounds[1] + bounds[3] >= GameCanvas.fieldRight) {
            bounds[1] = GameCanvas.fieldRight - bounds[3];
            dir = -1;
        } else if (bounds[1] <= GameCanvas.fieldLeft) {
            bounds[1] = GameCanvas.fieldLeft;
            dir = 1;
        }
        int[] ball = canvas.getBalls()[0];
        // The boss keeps moving while ball 0 is inactive or still held on the paddle.
        if (!canvas.getBallActive()[0] || !canvas.getBallReleased()[0]) {
            return;
        }
        int left = bounds[1], top = bounds[2], right = left + bounds[3], bottom = top + bounds[4];
        if (!GameUtil.intersects(ball[1], ball[2], ball[5], ball[6], left, top, right, bottom)) {
            return;
        }
        if (ball[3] > left && ball[3] < right && ball[4] > top && ball[4] < bottom) {
            // The boss moved over the ball's centre: it is pushed out below.
            int dy = bottom - ball[4];
            ball[2] += dy;
            ball[4] += dy;
            ball[6] += dy;
        }
        canvas.checkBoxCollision(0, false, 0, left, top, right, bottom);
        hitsTaken++;
        bounds[0]--;
        pending = true;
        canvas.getAudio().play(4);
        // Beaten: the bonus is the full hit count, and zero bricks left lets the level end.
        if (bounds[0] <= 0) {
            bossBonus = hits;
            canvas.bricksLeft = 0;
            canvas.getAudio().play(6);
        }
    }

    public boolean hasPending() {
        return pending;
    }

    public void clearPending() {
        pending = false;
    }

    /** The boss has just been hit. */
    public boolean isBusy() {
        return pending;
    }

    /** The boss at its place, blinking once beaten, with a bar of the hits it has left below it. */
    public void draw(Graphics g) {
        if (!boss || bossImage == null) {
            return;
        }
        int x = bounds[1] >> 10, y = bounds[2] >> 10, w = bounds[3] >> 10;
        // Once beaten, the boss shows only in every other 150 ms span of play time.
        if (bounds[0] > 0 || (GameCanvas.getPlayTime() / 150L) % 2L == 0L) {
            g.drawImage(bossImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(BAR);
        // The bar shrinks with the hits left: 65 px wide with 3 of 8 hits left gives 65*3/8 = 24
        // px.
        g.fillRect(x, y + (bounds[4] >> 10) + 2, w * bounds[0] / hits, 2);
    }
}
