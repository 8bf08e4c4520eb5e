/** The message and menu box of the menu screens. */
public class InputPoller {
    private final GameCanvas canvas;
    private final GameLoop loop;

    public InputPoller(GameCanvas canvas, GameLoop loop) {
        this.canvas = canvas;
        this.loop = loop;
    }

    public void show(String title, String text, int count, boolean confirm, boolean strong, boolean cancel, int idx, int labelIdx, boolean skip) {
        canvas.setRepaintNeeded(true);
    }
}
