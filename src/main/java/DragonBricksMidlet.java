import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the canvas once, makes it current and starts the game. */
public class DragonBricksMidlet extends MIDlet {
    public static DragonBricksMidlet instance;
    private GameCanvas canvas;

    public DragonBricksMidlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after each pause; the canvas is built and started only the first
        // time, and later calls only show it again.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startGame();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /** The canvas leaves its state as on hideNotify: play stops until the player comes back. */
    protected void pauseApp() {
        // Takes the same lock as GameLoop.tick, so leaving the state never cuts into a frame.
        synchronized (canvas) {
            canvas.leaveState();
        }
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
