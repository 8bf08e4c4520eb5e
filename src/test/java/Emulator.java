import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Starts the MIDlet once in MicroEmulator's Headless mode and reaches into the canvas it made. */
final class Emulator {
    private Emulator() {
    }

    static synchronized GameCanvas canvas() throws InterruptedException {
        if (GameCanvas.instance == null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "DragonBricksMidlet"});
                }
            });
            t.setDaemon(true);
            t.start();
            for (int i = 0; i < 100 && GameCanvas.instance == null; i++) {
                Thread.sleep(100);
            }
        }
        return GameCanvas.instance;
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
