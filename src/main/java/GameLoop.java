/** The program's driver: ticks the canvas, moves between screens on keys and keeps the clocks. */
public class GameLoop {
    private final GameCanvas canvas;
    private long start = System.currentTimeMillis();

    public GameLoop(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void tick() {
    }

    public void step() {
    }

    public void startIntro() {
    }

    public void onLoaded() {
    }

    public void onLevelStart() {
    }

    public void onHighScores() {
    }

    public void setOption(boolean soundOff) {
    }

    public void setInputMode(boolean letters, boolean other) {
    }

    public void reset() {
        start = System.currentTimeMillis();
    }

    public void start() {
        start = System.currentTimeMillis();
    }
}
