import javax.microedition.lcdui.Image;

/** An image and its frame rectangles (x, y, width, height by frame id); GameUtil measures and draws it. */
public class SpriteSheet {
    final Image image;
    final int[][] frames;

    /**
     * Keeps both arrays by reference, so later changes to them change this sheet.
     */
    SpriteSheet(Image image, int[][] frames) {
        this.image = image;
        this.frames = frames;
    }
}
