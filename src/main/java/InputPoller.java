import java.util.Vector;

/**
 * The message and menu box of the menu screens: lays out its title, text, letter-grid lines and menu,
 * moves the menu cursor (the canvas's menuIndex) and scrolls texts longer than the screen.
 * ScreenRenderer draws it from the fields below.
 */
public class InputPoller {
    private final GameCanvas canvas;
    private final GameLoop loop;
    /** The box's lines: an unframed title, then the text (a menu's items), then the letter grid's blank lines. */
    String[] lines = new String[0];
    /** The text of a "{...}" title, drawn in the box's title bar; "" without one. */
    String title = "";
    /** First menu line (-1 without a menu), the menu's item count, first letter-grid line, first line shown. */
    int menuLine = -1, itemCount, gridLine, top;
    /** The box: x, y, width, height; title bar height, y of the first line shown, line height, lines that fit. */
    int x, y, width, height, bar, textY, lineHeight, visibleLines;
    /** Over the frozen play field; text aligned left; box drawn (else the text stands on the background). */
    boolean overGame, leftAligned, boxed;
    private int[] menuBox;

    public InputPoller(GameCanvas canvas, GameLoop loop) {
        this.canvas = canvas;
        this.loop = loop;
    }

    /**
     * Builds the box of the current screen and makes it visible. title: "{...}" is framed, else it
     * leads the text; blankLines: blank lines under the text (screen 5's letter grid);
     * overPlayField: shown over the play field; alignLeft: text aligned left; withBox: the box is
     * drawn; widthMode != 0: the box is only as wide as its text; placement 1: the box sits at the
     * top; fitHeight false: a page that fills the screen and scrolls. A text made by layoutMenu (a
     * new boxBounds) is the menu; the cursor starts on its first item.
     */
    public void show(String title, String text, int blankLines, boolean overPlayField, boolean alignLeft, boolean withBox, int widthMode, int placement, boolean fitHeight) {
        // A menu is recognised by a new four-value boxBounds array. The same array seen again (a
        // message shown after a menu) is not taken for a menu, so its cursor stays hidden.
        int[] cursorBox = canvas.getBoxBounds();
        boolean menu = cursorBox != null && cursorBox != menuBox && cursorBox.length == 4;
        // Kept so placeCursor writes the cursor's y and height straight into the canvas's
        // boxBounds array.
        menuBox = cursorBox;
        overGame = overPlayField;
        leftAligned = alignLeft;
        boxed = withBox;
        lineHeight = GameUtil.fontSizes[0] + 1;
        int margin = canvas.getBorderWidth();
        // As layoutLetterGrid: 7/8 of the screen, snapped to whole title-bar tiles between the two caps.
        width = 7 * (GameCanvas.screenWidth >> 3);
        int caps = GameUtil.frameSize(GameUtil.uiSprites, 149, 0) << 1;
        int tile = GameUtil.frameSize(GameUtil.uiSprites, 152, 0);
        if (tile > 0) width = (width - caps) / tile * tile + caps;
        Vector v = new Vector();
        boolean framed = title.startsWith("{") && title.endsWith("}");
        this.title = framed ? title.substring(1, title.length() - 1) : "";
        // An unframed title is wrapped like text and leads the lines, so the menu starts after it.
        if (!framed) wrap(title, width - (margin << 1), v);
        menuLine = menu ? v.size() : -1;
        // Menu items are never wrapped, so each item stays one line and item i is line menuLine +
        // i.
        wrap(text, menu ? Integer.MAX_VALUE : width - (margin << 1), v);
        itemCount = menu ? v.size() - menuLine : 0;
        gridLine = v.size();
        for (int i = 0; i < blankLines; i++) v.addElement("");
        lines = new String[v.size()];
        v.copyInto(lines);
        // Shrinks the box to its widest line plus both margins. It never grows past the snapped
        // width, so long lines are not rewrapped.
        if (widthMode != 0) {
            int widest = GameUtil.stringWidth(this.title, (byte) 0);
            for (int i = 0; i < lines.length; i++) widest = Math.max(widest, GameUtil.stringWidth(lines[i], (byte) 0));
            width = Math.min(width, widest + (margin << 1));
        }
        x = (GameCanvas.screenWidth - width) >> 1;
        // The title bar is at least one text line high.
        bar = framed ? Math.max(lineHeight, GameUtil.frameSize(GameUtil.uiSprites, 152, 1)) : 0;
        int pad = lineHeight >> 1;
        // The room between the soft-key bar and a half-line pad at the top.
        int space = GameCanvas.screenHeight - canvas.getSoftKeyBarHeight() - pad;
        // A fitted box is as tall as its lines, up to the room there is. Otherwise it takes all
        // the room and its text scrolls.
        height = fitHeight ? Math.min(space, bar + (pad << 1) + lines.length * lineHeight) : space;
        // Example: height 100, no bar, lineHeight 12, pad 6: (100 - 12) / 12 = 7 lines.
        visibleLines = (height - bar - (pad << 1)) / lineHeight;
        // Any other placement centres the box in the room.
        y = placement == 1 ? pad : pad + ((space - height) >> 1);
        textY = y + bar + pad;
        top = 0;
        if (menu) canvas.setMenuIndex(0);
        placeCursor();
    }

    /** Up (-1) or down (1): the menu cursor moves and wraps; a box without a menu scrolls instead. */
    public void moveCursor(int dir) {
        if (menuLine < 0) {
            scroll(dir);
            return;
        }
        // Adding itemCount keeps the sum non-negative before %. Example: index 0, up, 4 items: (0
        // - 1 + 4) % 4 = 3, the last item.
        canvas.setMenuIndex((canvas.getMenuIndex() + dir + itemCount) % itemCount);
        placeCursor();
    }

    /** Scrolls the text by dir lines, as far as its first and last lines. */
    public void scroll(int dir) {
        // When all lines fit, lines.length - visibleLines is negative and top stays 0.
        top = Math.max(0, Math.min(top + dir, lines.length - visibleLines));
        placeCursor();
    }

    /** y of a line of the box, as it is scrolled. */
    int lineY(int line) {
        // Lines above top get a y above textY. Callers draw only top to top + visibleLines - 1.
        return textY + (line - top) * lineHeight;
    }

    /** The cursor box (boxBounds) follows the menu cursor; the screen is drawn again. */
    private void placeCursor() {
        if (menuLine >= 0) {
            // menuBox is the canvas's boxBounds array, so this moves the cursor box that drawBox
            // fills.
            menuBox[1] = lineY(menuLine + canvas.getMenuIndex());
            menuBox[3] = lineHeight;
        }
        // Every cursor move or scroll asks for a repaint.
        canvas.setScreenReady(true);
    }

    /** Splits text at its line breaks and between words so that each line fits width. */
    private static void wrap(String text, int width, Vector out) {
        int start = 0;
        // Uses <= so an empty segment between two line breaks still counts. An empty text, or the
        // empty rest after a trailing '\n', adds no line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = "";
            int pos = start;
            while (pos < end) {
                // Each word after the first is taken with its leading space; the search starts at
                // pos + 1 to skip the space pos stands on.
                int space = text.indexOf(' ', pos + 1);
                int next = space < 0 || space > end ? end : space;
                String longer = line + text.substring(pos, next);
                // An empty line always takes the next word, so a word wider than width stands
                // alone, unbroken.
                if (line.length() > 0 && GameUtil.stringWidth(longer, (byte) 0) > width) {
                    out.addElement(line);
                    // pos + 1 drops the space the word started with, so a wrapped line does not
                    // begin with a blank.
                    line = text.substring(pos + 1, next);
                } else {
                    line = longer;
                }
                pos = next;
            }
            // A blank line between two line breaks is kept.
            if (line.length() > 0 || end < text.length()) out.addElement(line);
            start = end + 1;
        }
    }
}
