package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.GameMIDlet on MicroEmulator's headless host in this JVM (one MIDlet a test class:
 * surefire forks a JVM per class), presses its keys as a player would and reads what the game
 * computed. MicroEmulator loads the game's classes through its own class loader, so they are
 * reached by name and reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    private static ClassLoader loader;

    static void start() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                        "--propertiesjad", "src/main/jad/game.jad", "game.GameMIDlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null;
            }
        });
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the canvas", new Condition() {
            public boolean holds() throws Exception {
                return canvas() != null;
            }
        });
    }

    /** Answers the sound prompt (sound off), skips the intro and waits for the main menu. */
    static void startToMenu() throws Exception {
        start();
        waitForState(8);
        press(SOFT_RIGHT);
        waitForState(0);
        press(FIRE);
        waitForState(3);
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    /** A static field of a game class, e.g. get("game.GameUtil", "menu"). */
    static Object get(String className, String field) throws Exception {
        return field(type(className), field).get(null);
    }

    /** A field of a game object, declared in its class or a superclass. */
    static Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    static void set(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    static void set(String className, String field, Object value) throws Exception {
        field(type(className), field).set(null, value);
    }

    static Object call(Object target, String method, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object canvas() throws Exception {
        return get("game.GameUtil", "dialog");
    }

    static Object menu() throws Exception {
        return get("game.GameUtil", "menu");
    }

    static Object screen() throws Exception {
        return get("game.GameUtil", "screen");
    }

    static int state() throws Exception {
        return ((Number) get(canvas(), "state")).intValue();
    }

    static int ticks() throws Exception {
        return ((Number) get("game.GameCanvas", "tickCount")).intValue();
    }

    static void waitForState(final int state) throws Exception {
        waitFor("canvas state " + state, new Condition() {
            public boolean holds() throws Exception {
                return state() == state;
            }
        });
    }

    /** Holds the key for a few frames, so the game loop sees it go down once. */
    static void press(int key) throws Exception {
        call(canvas(), "keyPressed", key);
        frames(3);
        call(canvas(), "keyReleased", key);
        frames(2);
    }

    static void frames(int n) throws Exception {
        int end = ticks() + n;
        long deadline = System.currentTimeMillis() + 10000L;
        while (ticks() < end && System.currentTimeMillis() < deadline) {
            Thread.sleep(5L);
        }
    }

    static void waitFor(String what, Condition c) throws Exception {
        long deadline = System.currentTimeMillis() + 30000L;
        while (!c.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10L);
        }
    }
}
