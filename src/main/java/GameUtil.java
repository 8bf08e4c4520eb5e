import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Resource layer of the canvas: strings, text, image packages and sprite sheets, animations and
 * movies, level data, numbers; an instance holds the floating labels and particles of play.
 */
public class GameUtil {
    public static int[] fontSizes = new int[2];
    public static Image uiImage;
    public static SpriteSheet uiSprites;
    public static short frameDuration = 50;
    /** <= 0 idle, 1 shown, 2 queued. */
    public static int popupState;
    public static Stack popupQueue = new Stack();
    public static long emitTimer;
    public static long emitInterval = 250L;
    public static int[] emitKinds = {0, 1, 2};
    private static String[] strings;
    private static final Hashtable packages = new Hashtable();
    private static final Hashtable animations = new Hashtable();
    private static final Hashtable starts = new Hashtable();
    private static Hashtable data = new Hashtable();
    private static final Random rnd = new Random();
    private static MIDlet midlet;
    /** The .mov2 file loaded last: prepareMovie and startMovie act on its clips. */
    private static String movie;
    private static final int[] PARTICLE_COLOURS = {0xFFFFFF, 0xFFE080, 0x80E0FF};
    private static final Font[] FONTS = {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)};

    public int levelCount = GameConstants.LEVELS.length;
    private boolean active = true;
    /** Live labels and particles: kind (0 text, 1 particle), x, y, dx, dy, born, life ms, colour; text in texts. */
    private final Vector items = new Vector();
    private final Vector texts = new Vector();
    private long clock;
    /** The label shown for the popup queue, and the line it floats up from. */
    private int[] popup;
    private int popupY;

    // ---- text ----

    public static void initResources() {
        // Strings are loaded once; later calls return at once.
        if (strings != null) return;
        Vector lines = new Vector();
        String all = readText("/strings.txt");
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) end = all.length();
            String line = all.substring(start, end);
            start = end + 1;
            int eq = line.indexOf('=');
            // Lines with no '=', or with '=' first, are skipped.
            if (eq <= 0) continue;
            // Ids may come in any order with gaps: the list grows with empty strings up to the id,
            // and a repeated id replaces the earlier text.
            int id = Integer.parseInt(line.substring(0, eq).trim());
            while (lines.size() <= id) lines.addElement("");
            lines.setElementAt(unescape(line.substring(eq + 1)), id);
        }
        strings = new String[lines.size()];
        lines.copyInto(strings);
    }

    private static String unescape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only the two characters backslash and n become a newline; any other backslash is
            // kept as it is.
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                b.append('\n');
                i++;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    public static String getString(int id) {
        // An id out of range, or strings not yet loaded, gives "".
        return strings != null && id >= 0 && id < strings.length ? strings[id] : "";
    }

    /** The font sizes, and the UI sheet (txt.png) that the text boxes and soft-key labels are built from. */
    public static void initFont() {
        uiSprites = getSheet("gfx.obj", "txt.png");
        fontSizes[0] = FONTS[0].getHeight();
        fontSizes[1] = FONTS[1].getHeight();
    }

    public static int stringWidth(String s, byte font) {
        return FONTS[font].stringWidth(s);
    }

    public static void drawText(Graphics g, int x, int y, String s, int font) {
        g.setFont(FONTS[font]);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int uiFrameSize(Image img, int frame, int dim) {
        return frameSize(uiSprites, frame, dim);
    }

    // ---- images ----

    public static void setMidlet(MIDlet m) {
        midlet = m;
    }

    public static void setMode(int mode) {
    }

    public static void createPackage(String pkg) {
        if (packages.get(pkg) == null) packages.put(pkg, new Hashtable());
    }

    public static void putImage(String pkg, String name, Image img) {
        createPackage(pkg);
        ((Hashtable) packages.get(pkg)).put(name, new SpriteSheet(img, readFrames(name)));
    }

    public static void loadPackedImage(String pkg, String name) {
        try {
            putImage(pkg, name, Image.createImage("/" + name));
        } catch (IOException e) {
            throw new RuntimeException("missing image " + name);
        }
    }

    public static SpriteSheet getSheet(String pkg, String name) {
        Hashtable p = (Hashtable) packages.get(pkg);
        return p == null ? null : (SpriteSheet) p.get(name);
    }

    public static Image getImage(String pkg, String name) {
        SpriteSheet s = getSheet(pkg, name);
        return s == null ? null : s.image;
    }

    public static void releaseImage(String pkg, String name) {
        Hashtable p = (Hashtable) packages.get(pkg);
        if (p != null) p.remove(name);
    }

    /** The images released one by one are gone from their packages; their memory is reclaimed here. */
    public static void releaseImages() {
        System.gc();
    }

    public static void releaseSprites() {
        animations.clear();
        starts.clear();
    }

    public static void resetLoader() {
        System.gc();
    }

    public static void finishLoading() {
        uiSprites = getSheet("gfx.obj", "txt.png");
    }

    public static void prepareGraphics() {
        finishLoading();
    }

    /** Frame table "/name.frm": one line per frame, "id x y w h". */
    private static int[][] readFrames(String name) {
        Vector lines = new Vector();
        int max = -1;
        // The name needs a dot: "block.png" reads "/block.frm".
        String all = readText("/" + name.substring(0, name.lastIndexOf('.')) + ".frm");
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) end = all.length();
            int[] v = numbers(all.substring(start, end));
            start = end + 1;
            // Lines without exactly five numbers are skipped. Frame ids may have gaps; unlisted
            // frames stay null, and frameSize and drawFrame treat them as empty.
            if (v.length == 5) {
                lines.addElement(v);
                if (v[0] > max) max = v[0];
            }
        }
        // An empty or missing table gives max -1, hence a zero-length array.
        int[][] frames = new int[max + 1][];
        for (int i = 0; i < lines.size(); i++) {
            int[] v = (int[]) lines.elementAt(i);
            frames[v[0]] = new int[]{v[1], v[2], v[3], v[4]};
        }
        return frames;
    }

    public static int frameSize(SpriteSheet sheet, int frame, int dim) {
        if (sheet == null || frame < 0 || frame >= sheet.frames.length || sheet.frames[frame] == null) return 0;
        // dim 0 is the frame width, 1 its height.
        return sheet.frames[frame][2 + dim];
    }

    public static void drawFrame(Graphics g, SpriteSheet sheet, int frame, int x, int y) {
        if (sheet == null || frame < 0 || frame >= sheet.frames.length || sheet.frames[frame] == null) return;
        int[] f = sheet.frames[frame];
        g.drawRegion(sheet.image, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Paints the part of img that lies under the rectangle, at the same place. */
    public static void drawImageRegion(Graphics g, Image img, int x, int y, int w, int h) {
        // The caller's clip is saved and restored; clipRect only narrows it, so the caller's clip
        // still bounds the drawing.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    // ---- animations (.anm2) and movies (.mov2) ----

    /**
     * Text file: first line the image of its frames; then one line per sequence,
     * "name frame ms frame ms ...".
     */
    public static void loadAnimation(String file) {
        if (animations.get(file) != null) return;
        // The appended newline lets indexOf find the first line even in a one-line file. A missing
        // file reads as "\n", giving image "".
        String all = readText(file.startsWith("/") ? file : "/" + file) + "\n";
        int nl = all.indexOf('\n');
        String image = all.substring(0, nl).trim();
        if (image.length() > 0 && getSheet("gfx.obj", image) == null) loadPackedImage("gfx.obj", image);
        Hashtable seqs = new Hashtable();
        // Key "" holds the image name; sequence names are never empty, since sp must be above 0.
        seqs.put("", image);
        int start = nl + 1;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) end = all.length();
            String line = all.substring(start, end).trim();
            start = end + 1;
            int sp = line.indexOf(' ');
            if (sp > 0) seqs.put(line.substring(0, sp), numbers(line.substring(sp + 1)));
        }
        animations.put(file, seqs);
    }

    public static void startAnimation(String file, long t) {
        Hashtable seqs = (Hashtable) animations.get(file);
        if (seqs == null) return;
        for (java.util.Enumeration e = seqs.keys(); e.hasMoreElements(); ) {
            starts.put(file + ":" + e.nextElement(), new Long(t));
        }
    }

    public static void playAnimation(String seq, String file, long t) {
        starts.put(file + ":" + seq, new Long(t));
    }

    /** The frame of seq at time t, or -1 once a sequence that does not loop has ended. */
    public static int animationFrame(String seq, String file, long t, boolean loop) {
        Hashtable seqs = (Hashtable) animations.get(file);
        int[] s = seqs == null ? null : (int[]) seqs.get(seq);
        if (s == null || s.length < 2) return -1;
        Long startTime = (Long) starts.get(file + ":" + seq);
        // A sequence never started counts from time 0.
        long elapsed = t - (startTime == null ? 0L : startTime.longValue());
        int total = 0;
        for (int i = 1; i < s.length; i += 2) total += s[i];
        // Example "5 100 6 100": total 200; at 250 ms a looping sequence is at 50, frame 5, and a
        // non-looping one gives -1.
        if (elapsed >= total && !loop) return -1;
        // Guards a sequence whose durations sum to 0 against a division by zero.
        if (total > 0) elapsed %= total;
        for (int i = 0; i + 1 < s.length; i += 2) {
            if (elapsed < s[i + 1]) return s[i];
            elapsed -= s[i + 1];
        }
        return s[0];
    }

    /** Draws the frame of seq at time t with its top left at (x, y); nothing once a sequence that does not loop has ended. */
    public static void drawAnimation(Graphics g, String seq, String file, int x, int y, long t, long end, boolean loop) {
        int frame = animationFrame(seq, file, t, loop);
        if (frame >= 0) drawFrame(g, getSheet("gfx.obj", (String) ((Hashtable) animations.get(file)).get("")), frame, x, y);
    }

    /** A movie is an animation file whose sequences are its clips; it is kept as "/" + file. */
    public static void loadMovie(String file) {
        movie = "/" + file;
        loadAnimation(movie);
    }

    /** Puts the clip back to its start until startMovie runs it. */
    public static void prepareMovie(String clip) {
        starts.remove(movie + ":" + clip);
    }

    public static void startMovie(String clip, long t) {
        playAnimation(clip, movie, t);
    }

    // ---- data (.geo) ----

    /** Text file: "[section]" lines, then "key=v v v" lines. */
    public static void loadData(String path) {
        // Each load replaces all data loaded before.
        data = new Hashtable();
        Hashtable section = null;
        String all = readText(path);
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) end = all.length();
            String line = all.substring(start, end).trim();
            start = end + 1;
            if (line.startsWith("[")) {
                section = new Hashtable();
                // The section name runs up to ']', which the line must contain.
                data.put(line.substring(1, line.indexOf(']')), section);
            } else if (section != null && line.indexOf('=') > 0) {
                section.put(line.substring(0, line.indexOf('=')).trim(), numbers(line.substring(line.indexOf('=') + 1)));
            }
        }
    }

    public static Hashtable getSection(String name) {
        return (Hashtable) data.get(name);
    }

    public static int[] getValues(String section, String key) {
        Hashtable s = getSection(section);
        return s == null ? null : (int[]) s.get(key);
    }

    // ---- numbers ----

    /** A random number in [lo, hi). */
    public static int random(int lo, int hi) {
        // The mask keeps nextInt non-negative, so the remainder stays in 0 .. hi-lo-1; random(-3,
        // 4) gives -3 .. 3.
        return hi <= lo ? lo : lo + (rnd.nextInt() & 0x7FFFFFFF) % (hi - lo);
    }

    public static boolean intersects(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        // Strict comparisons: rectangles that only share an edge do not intersect.
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    /** A triangle wave from 0 up to amplitude and back, period ms long, started at start. */
    public static int wave(long start, int amplitude, long period, long t, long step) {
        // The double remainder keeps the phase non-negative for t before start. Example: period
        // 1000, amplitude 10, 750 ms in: v = 250, giving 250*10/500 = 5.
        long p = ((t - start) % period + period) % period;
        long half = period >> 1;
        long v = p < half ? p : period - p;
        return (int) (v * amplitude / half);
    }

    static int[] numbers(String s) {
        Vector v = new Vector();
        int i = 0;
        while (i < s.length()) {
            while (i < s.length() && s.charAt(i) == ' ') i++;
            int j = i;
            while (j < s.length() && s.charAt(j) != ' ') j++;
            if (j > i) v.addElement(new Integer(Integer.parseInt(s.substring(i, j).trim())));
            i = j;
        }
        int[] r = new int[v.size()];
        for (int k = 0; k < r.length; k++) r[k] = ((Integer) v.elementAt(k)).intValue();
        return r;
    }

    static String readText(String path) {
        InputStream in = GameUtil.class.getResourceAsStream(path);
        // A missing resource reads as "".
        if (in == null) return "";
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            // CR becomes a space, so CRLF lines end in a space that trim and numbers ignore.
            return new String(out.toByteArray(), "UTF-8").replace('\r', ' ');
        } catch (IOException e) {
            return "";
        }
    }

    // ---- floating labels and particles ----

    public void setActive(boolean on) {
        active = on;
    }

    /** Drops every label and particle and the popup queue. */
    public void reset() {
        items.removeAllElements();
        texts.removeAllElements();
        popupQueue.removeAllElements();
        popupState = 0;
        popup = null;
    }

    /** The popup label: text floats from (x, y) at speed px/s along dir degrees (270 up, 0 right) for life ms. */
    public void showText(String text, int x, int y, int a, int b, int speed, int dir, int c, int d, int life, int e) {
        // popupY is kept even while inactive, so queued popups still use this line.
        popupY = y;
        if (!active) return;
        // Velocity is px/s times 1024, the same 10 bits as x and y. Example: 20 px/s at 270
        // degrees gives dy = -20480, which is 1 px up per 50 ms frame.
        popup = new int[]{0, x << 10, y << 10, speed * cos(dir), speed * sin(dir), (int) clock, life, 0xFFFF00};
        items.addElement(popup);
        texts.addElement(text);
    }

    /** count particles of colour kind from random points of the span (x .. x + width) at y, dir +- spread / 2. */
    public void emit(int kind, int x, int y, int width, int count, int speed, int dir, int life, int spread, int a, int b) {
        if (!active) return;
        for (int i = 0; i < count; i++) {
            // The upper bound is exclusive, so +1 makes both ends of the spread reachable.
            int angle = dir + random(-spread / 2, spread / 2 + 1);
            int s = random(speed / 2, speed + 1);
            items.addElement(new int[]{1, (x + random(0, width + 1)) << 10, y << 10, s * cos(angle), s * sin(angle),
                    (int) clock, life, PARTICLE_COLOURS[kind % PARTICLE_COLOURS.length]});
            // A null text keeps texts aligned index for index with items; draw paints it as a
            // particle.
            texts.addElement(null);
        }
    }

    /** Sine of deg degrees (screen y grows downwards), scaled to 1024. */
    private static int sin(int deg) {
        deg = (deg % 360 + 360) % 360;
        short[] t = GameConstants.cosTable;
        // Quarter-wave folding: 100 degrees reads t[80], and 200 reads -t[20].
        return deg <= 90 ? t[deg] : deg <= 180 ? t[180 - deg] : deg <= 270 ? -t[deg - 180] : -t[360 - deg];
    }

    private static int cos(int deg) {
        return sin(deg + 90);
    }

    /** Moves the labels and particles on by the canvas's frame time and drops the expired ones; a popup label
     *  that has gone makes way for the next one of the queue. */
    public void update() {
        long dt = GameCanvas.instance.getElapsed();
        clock += dt;
        // Walks backwards, so removing an item skips none of the rest.
        for (int i = items.size() - 1; i >= 0; i--) {
            int[] it = (int[]) items.elementAt(i);
            if (clock - it[5] > it[6]) {
                items.removeElementAt(i);
                texts.removeElementAt(i);
                continue;
            }
            it[1] += it[3] * dt / 1000L;
            it[2] += it[4] * dt / 1000L;
        }
        // The shown popup has expired: the oldest queued entry, at the front, is shown next.
        if (popupState > 0 && (popup == null || !items.contains(popup))) {
            popup = null;
            if (popupQueue.isEmpty()) {
                popupState = 0;
            } else {
                String[] next = (String[]) popupQueue.elementAt(0);
                popupQueue.removeElementAt(0);
                showText(next[0], Integer.parseInt(next[1]), popupY, 1, 1, 20, Integer.parseInt(next[2]), 0, 0, 1000, 0);
                // 1 means the last queued popup is shown; 2 means more are waiting.
                popupState = popupQueue.isEmpty() ? 1 : 2;
            }
        }
    }

    /** Labels in the menu font, which the canvas centres them by. */
    public void draw(Graphics g) {
        g.setFont(FONTS[0]);
        for (int i = 0; i < items.size(); i++) {
            int[] it = (int[]) items.elementAt(i);
            String text = (String) texts.elementAt(i);
            g.setColor(it[7]);
            if (text != null) {
                g.drawString(text, it[1] >> 10, it[2] >> 10, Graphics.TOP | Graphics.LEFT);
            } else {
                g.fillRect(it[1] >> 10, it[2] >> 10, 2, 2);
            }
        }
    }
}
