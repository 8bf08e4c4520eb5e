import javax.microedition.lcdui.Graphics;

/** Draws each screen for the canvas's paint. */
public class ScreenRenderer {
    private final GameCanvas canvas;

    public ScreenRenderer(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public void drawGame(Graphics g) {
    }

    public void drawMenu(Graphics g) {
    }

    public void drawOverlay(Graphics g) {
    }

    public void drawInfo(Graphics g) {
    }

    public void drawSettings(Graphics g) {
    }

    public void draw(Graphics g) {
    }
}
