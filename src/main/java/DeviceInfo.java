import javax.microedition.lcdui.Image;

/** The boss stage controller: whether the current level is its boss part, and the boss itself. */
public class DeviceInfo {
    public static GameCanvas canvas;
    public static Image cachedImage;
    /** [1] x, [2] y, [3] width, [4] height, fixed point. */
    public int[] bounds = new int[5];
    public int bonusCount;
    public int progress;
    private boolean boss;
    private boolean pending;

    public void setBoss(boolean b) {
        boss = b;
    }

    public boolean isBoss() {
        return boss;
    }

    public void setup() {
        bounds[3] = 48 << 10;
        bounds[4] = 24 << 10;
        bounds[1] = (GameCanvas.screenWidth << 9) - (bounds[3] >> 1);
        bounds[2] = 40 << 10;
        bonusCount = 0;
        progress = 0;
    }

    public void step() {
    }

    public boolean hasPending() {
        return pending;
    }

    public void clearPending() {
        pending = false;
    }

    public boolean isBusy() {
        return pending;
    }
}
