import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Starts the MIDlet once in MicroEmulator's Headless mode and reaches into the canvas it made. */
final class Emulator {
    private Emulator() {
    }

    /**
     * Synchronized so parallel callers start only one MIDlet. It waits at most 10 s (100 × 100 ms)
     * and can still return null if no canvas appeared.
     */
    static synchronized GameCanvas canvas() throws InterruptedException {
        if (GameCanvas.instance == null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    String jad = Emulator.class.getResource("/bricks.jad").getPath();
                    org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", jad, "DragonBricksMidlet"});
                }
            });
            // A daemon thread, so the test JVM can exit while the emulator still runs.
            t.setDaemon(true);
            t.start();
            for (int i = 0; i < 100 && GameCanvas.instance == null; i++) {
                Thread.sleep(100);
            }
        }
        return GameCanvas.instance;
    }

    /** Presses and releases a key once the driver has taken the previous one. */
    static void press(int key) throws InterruptedException {
        GameCanvas c = canvas();
        idle(c);
        c.keyPressed(key);
        c.keyReleased(key);
        idle(c);
        // Gives the game thread time to act on the key before the caller reads state.
        Thread.sleep(80);
    }

    /**
     * Waits up to 2 s (200 × 10 ms) for the canvas to clear its key mask.
     */
    private static void idle(GameCanvas c) throws InterruptedException {
        for (int i = 0; i < 200 && c.getKeyMask() != 0; i++) {
            Thread.sleep(10);
        }
    }

    /** Waits up to ms for the screen id to be shown; returns the screen shown then. */
    static int waitFor(int screen, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (GameCanvas.getScreenId() != screen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Lets the screen settle; on timeout the result differs from screen, and the caller's
        // assert shows it.
        Thread.sleep(80);
        return GameCanvas.getScreenId();
    }

    /** The main menu on the cover, once the program has started. */
    static GameCanvas mainMenu() throws InterruptedException {
        GameCanvas c = canvas();
        for (int i = 0; i < 100 && c.getMenuItems() == null; i++) {
            Thread.sleep(100);
        }
        // Holding the canvas monitor keeps the game thread from running between these steps.
        synchronized (c) {
            c.loadCoverScreen();
            c.showScreen(1001);
            c.setMenuIndex(0);
            c.wrapMenuIndex();
        }
        waitFor(1001, 500);
        return c;
    }

    static Object get(Object target, String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
