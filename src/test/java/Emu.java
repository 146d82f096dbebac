import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Runs the game's MIDlet in MicroEmulator without a window, as the README's command runs it, and
 * reaches the game's classes in the MIDlet's class loader.
 */
final class Emu {
    /**
     * Game classes live in the MIDlet's own class loader, so the tests reach them only by name
     * through this loader.
     */
    static ClassLoader loader;

    /** Starts GameMidlet from the classes and resources in appDir (target/classes by default). */
    static void boot(String appDir) throws Exception {
        // Set before the emulator starts, so AWT never looks for a display.
        System.setProperty("java.awt.headless", "true");
        Logger.setLocationEnabled(false);
        // Record stores are kept in memory, so every run starts with no saved games. The screen is
        // 240 by 320.
        Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
                "--appclasspath", appDir, "GameMidlet" });
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static void boot() throws Exception {
        boot("target/classes");
    }

    static Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // Walks up from the object's own class and stops before Object, so inherited private
        // fields are found too.
        for (; c.getSuperclass() != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field, or a field of an object when target is not a class name. */
    static Object get(Object target, String name) throws Exception {
        // A String target is always read as a class name, so the fields of a String object can't
        // be reached here.
        if (target instanceof String) {
            return field(cls((String) target), name).get(null);
        }
        return field(target.getClass(), name).get(target);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        if (target instanceof String) {
            field(cls((String) target), name).set(null, value);
        } else {
            field(target.getClass(), name).set(target, value);
        }
    }

    /**
     * Only methods declared on the class itself are searched, matched by name and argument count
     * alone. The first match wins, so overloads of the same arity aren't told apart. Primitive
     * arguments arrive boxed and invoke unboxes them.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object canvas() throws Exception {
        return get("GameScreen", "game");
    }

    /** Presses and releases a key on the canvas, as the device does, then lets a few frames pass. */
    static void key(int code) throws Exception {
        Object canvas = canvas();
        Method p = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        Method r = canvas.getClass().getDeclaredMethod("keyReleased", int.class);
        p.setAccessible(true);
        r.setAccessible(true);
        p.invoke(canvas, code);
        r.invoke(canvas, code);
        // The game runs its frames on its own thread, and the pause gives it time to act on the
        // key.
        Thread.sleep(150);
    }

    /** Starts the game and plays the title with sound on, up to the main menu. */
    static void toMenu() throws Exception {
        boot();
        if (!waitFor(get("LogoScreen", "instance"), "state", 1, 20000)) {
            throw new IllegalStateException("no title");
        }
        key(-6);
        if (!waitFor("GameScreen", "state", 21, 30000)) {
            throw new IllegalStateException("no menu");
        }
    }

    /** Starts a new game from the main menu and waits for the field. */
    static Object toField() throws Exception {
        toMenu();
        set(get("MenuScreen", "instance"), "selectedIndex", 0);
        key(-5);
        if (!waitFor("GameScreen", "state", 2, 20000)) {
            throw new IllegalStateException("no field");
        }
        Object game = get("GameScreen", "instance");
        // The village's opening scene plays first; 5 pages it and answers its key prompt.
        for (int i = 0; i < 100 && get(game, "runRow") != null; i++) {
            key(53);
        }
        return game;
    }

    /** Waits until the int field (static when target is a class name) holds value, at most ms. */
    static boolean waitFor(Object target, String name, int value, long ms) throws Exception {
        // Polls every 50 ms and treats a null field as not yet. A timeout returns false, so each
        // caller picks its own error.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Object v = get(target, name);
            if (v != null && ((Number) v).intValue() == value) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
