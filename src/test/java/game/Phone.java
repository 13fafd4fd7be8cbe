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
    /**
     * Negative codes, as the canvas's keyPressed gets them from the emulator's soft and game keys.
     */
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Set by attach, and set again after each restart. While it is null, shopShown() answers false
     * and never looks up a class.
     */
    private static ClassLoader loader;

    static void start() throws Exception {
        // Headless.main runs on its own thread, so start() can go on and poll for the MIDlet it
        // brings up.
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                        "--propertiesjad", "src/main/jad/game.jad", "game.GameMIDlet"});
            }
        });
        // A daemon thread, so the running emulator does not keep the JVM alive once the tests end.
        host.setDaemon(true);
        host.start();
        // With null, any game MIDlet counts as the new one.
        attach(null);
    }

    /** Waits for a MIDlet other than the old one, and its canvas. */
    private static void attach(final Object old) throws Exception {
        waitFor("the MIDlet", new Condition() {
            public boolean holds() {
                Object m = MIDletBridge.getCurrentMIDlet();
                // The class is compared by name because it comes from the emulator's class loader.
                // A class literal from the test's loader would never be equal to it.
                return m != null && m != old && m.getClass().getName().equals("game.GameMIDlet");
            }
        });
        // Later type() lookups go through this loader. It is read again on each attach so that
        // they follow the current MIDlet.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the canvas", new Condition() {
            public boolean holds() throws Exception {
                // The static canvas field can still be null for a while after the MIDlet is
                // current.
                return canvas() != null;
            }
        });
    }

    /** After an exit, starts the MIDlet again on the same emulator, as a phone does: same record stores. */
    static void restart() throws Exception {
        final Object old = MIDletBridge.getCurrentMIDlet();
        // The exiting game's loop thread is taken before the wait. When it ends, the exit is
        // finished.
        final Thread loop = (Thread) get(canvas(), "thread");
        waitFor("the exit", new Condition() {
            public boolean holds() {
                return !loop.isAlive();
            }
        });
        // The emulator's private static instance is reached through reflection.
        Field f = org.microemu.app.Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        final org.microemu.app.Common emulator = (org.microemu.app.Common) f.get(null);
        // This is a daemon thread, as in start(), so the test thread is free to wait in attach.
        Thread host = new Thread(new Runnable() {
            public void run() {
                emulator.initMIDlet(true);
            }
        });
        host.setDaemon(true);
        host.start();
        // Passing the old MIDlet keeps attach from taking the exiting one, which is still current
        // for a while.
        attach(old);
        // A restarted game asks the sound prompt again, so restart ends at the main menu like
        // startToMenu.
        toMenu();
    }

    /** Answers the sound prompt (sound off), skips the intro and waits for the main menu (mode 1). */
    static void startToMenu() throws Exception {
        start();
        toMenu();
    }

    private static void toMenu() throws Exception {
        // State 8 is the sound prompt and the right soft key answers it with sound off. FIRE then
        // skips the intro, which shows at state 0.
        waitForState(8);
        press(SOFT_RIGHT);
        waitForState(0);
        press(FIRE);
        waitMode(1);
    }

    static int mode() throws Exception {
        return ((Number) call(menu(), "getMode")).intValue();
    }

    /**
     * Waits for menu mode m with its opening animation done, so its keys are taken; checked again a
     * frame later, as entering a mode passes through "done" before its animation starts.
     */
    static void waitMode(final int m) throws Exception {
        Condition shown = new Condition() {
            public boolean holds() throws Exception {
                return state() == 3 && mode() == m && Boolean.TRUE.equals(get(menu(), "animDone"));
            }
        };
        waitFor("menu mode " + m, shown);
        frames(2);
        waitFor("menu mode " + m, shown);
    }

    /** Moves the menu cursor down to entry n. */
    static void select(int n) throws Exception {
        // At most six presses. If entry n is never reached, this returns without failing, and the
        // caller's next wait reports the problem.
        for (int i = 0; i < 6 && num(menu(), "selectedIndex") != n; i++) {
            press(DOWN);
        }
    }

    /** Main menu, game submenu, then the stage select (mode 27). */
    static void toStageSelect() throws Exception {
        startToMenu();
        press(FIRE);
        waitMode(37);
        press(FIRE);
        waitMode(27);
    }

    /** From the stage select: steps the carousel to the world and starts it, up to the serve. */
    /** Plays world 0 with one life left and the paddle held at the left wall until the ball is lost (state 23). */
    static Object loseLastLife() throws Exception {
        toStageSelect();
        Object s = play(0);
        set(s, "lives", 1);
        // The key is pressed but not released, so the paddle keeps pushing left through the serve
        // and play. It is released only once the ball is lost.
        call(canvas(), "keyPressed", LEFT);
        serve();
        waitPlay(23);
        call(canvas(), "keyReleased", LEFT);
        return s;
    }

    static Object play(int world) throws Exception {
        for (int i = 0; i < world; i++) {
            // Each RIGHT steps the carousel by one world, with six frames between steps.
            press(RIGHT);
            frames(6);
        }
        // The left soft key starts the shown world. State 20 is the serve.
        press(SOFT_LEFT);
        waitPlay(20);
        return screen();
    }

    /** Launches the ball once the serve takes keys. */
    static void serve() throws Exception {
        waitFor("the serve", new Condition() {
            public boolean holds() throws Exception {
                // The serve ignores FIRE until waitTicks has counted down to 0.
                return playState() == 20 && num(screen(), "waitTicks") == 0;
            }
        });
        press(FIRE);
        waitPlay(21);
    }

    static int playState() throws Exception {
        return ((Number) call(type("game.GameScreen"), "getState")).intValue();
    }

    static void waitPlay(final int s) throws Exception {
        waitFor("play state " + s, new Condition() {
            public boolean holds() throws Exception {
                return state() == 5 && playState() == s;
            }
        });
    }

    /** The purchase screen (ItemMenu.display); its loop runs on the game's thread while shown. */
    static Object shop() throws Exception {
        return get("unnamed.ItemMenu", "display");
    }

    static boolean shopShown() throws Exception {
        // Before any MIDlet is attached this answers false, instead of looking up a class through
        // a null loader.
        Object shop = loader == null ? null : shop();
        return shop != null && Boolean.TRUE.equals(get(shop, "running"));
    }

    static void waitShop(final int s) throws Exception {
        waitFor("purchase screen state " + s, new Condition() {
            public boolean holds() throws Exception {
                return shopShown() && num(shop(), "state") == s;
            }
        });
    }

    static void shopKey(int key) throws Exception {
        Object c = get(shop(), "canvas");
        call(c, "keyPressed", key);
        // Real sleeps are used instead of frames(), because the game loop's ticks stand still
        // while the shop runs.
        Thread.sleep(150L);
        call(c, "keyReleased", key);
        Thread.sleep(100L);
    }

    /** Answers a purchase prompt: reads it to the end, sends, sees the failure, then cancels. */
    static void buyAndCancel() throws Exception {
        waitShop(2);
        Object c = get(shop(), "canvas");
        // Key 56 is held down until the shop marks its text as read to the end.
        call(c, "keyPressed", 56);
        waitFor("the end of the purchase text", new Condition() {
            public boolean holds() throws Exception {
                return Boolean.TRUE.equals(get(shop(), "confirmed"));
            }
        });
        call(c, "keyReleased", 56);
        // Send. State 5 shows the failure, the next key returns to the prompt (state 2), and the
        // right soft key cancels.
        shopKey(SOFT_LEFT);
        waitShop(5);
        shopKey(SOFT_LEFT);
        waitShop(2);
        shopKey(SOFT_RIGHT);
        waitFor("the purchase screen to close", new Condition() {
            public boolean holds() throws Exception {
                return !shopShown();
            }
        });
    }

    static Class<?> type(String name) throws Exception {
        // The class is initialised so that the static fields read through get() hold their values.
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

    static int num(Object target, String field) throws Exception {
        return ((Number) get(target, field)).intValue();
    }

    /** Cells of the play map not yet cleared (type 0 is empty). */
    static int cells(Object screen) throws Exception {
        Object grid = get(screen, "mapGrid");
        int n = 0;
        for (int i = ((Number) call(grid, "getCellCount")).intValue() - 1; i >= 0; i--) {
            n += ((Number) call(call(grid, "getCell", i), "getTypeId")).intValue() != 0 ? 1 : 0;
        }
        return n;
    }

    /** The "hero" store's records (1-based ids as the game writes them), or null without one. */
    static byte[][] hero() throws Exception {
        javax.microedition.rms.RecordStore store;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore("hero", false);
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
        // getRecord(i + 1) assumes the record ids run 1..n with none deleted, as the game writes
        // them.
        byte[][] records = new byte[store.getNumRecords()][];
        for (int i = 0; i < records.length; i++) {
            records[i] = store.getRecord(i + 1);
        }
        store.closeRecordStore();
        return records;
    }

    /**
     * The value must box the field's own type. For example, a byte field needs (byte) 3, because
     * an Integer is not narrowed.
     */
    static void set(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    /** A new game object, through the first constructor with this many parameters that takes them. */
    static Object make(String className, Object... args) throws Exception {
        // Constructors are matched on parameter count only. If the argument types do not fit,
        // newInstance throws IllegalArgumentException and the next constructor is tried.
        for (java.lang.reflect.Constructor<?> k : type(className).getDeclaredConstructors()) {
            if (k.getParameterTypes().length == args.length) {
                try {
                    k.setAccessible(true);
                    return k.newInstance(args);
                } catch (IllegalArgumentException e) {
                    // another constructor of that length
                }
            }
        }
        throw new NoSuchMethodException(className);
    }

    static Object call(Object target, String method, Object... args) throws Exception {
        // A Class target means a static method, which is invoked with a null receiver.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with that name and count wins, searching the subclass before
                // its superclasses. Method.invoke unboxes Integer to int but never to byte, which
                // is why callers pass (byte) values.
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
        return get("game.GameUtil", "canvas");
    }

    static Object menu() throws Exception {
        return get("game.GameUtil", "menu");
    }

    static Object screen() throws Exception {
        return get("game.GameUtil", "screen");
    }

    static int state() throws Exception {
        return num(canvas(), "state");
    }

    static int ticks() throws Exception {
        // The game loop's frame counter, which frames() measures against.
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

    /** Waits n frames of the game loop, or less while a purchase screen holds the loop. */
    static void frames(int n) throws Exception {
        int end = ticks() + n;
        // A 10 s cap, so a loop that has stopped cannot hang the test.
        long deadline = System.currentTimeMillis() + 10000L;
        while (ticks() < end && System.currentTimeMillis() < deadline && !shopShown()) {
            Thread.sleep(5L);
        }
    }

    static void waitFor(String what, Condition c) throws Exception {
        // A 30 s limit per wait. The error names what was waited for.
        long deadline = System.currentTimeMillis() + 30000L;
        // A condition that already holds returns with no sleep. Exceptions thrown from holds()
        // stop the wait at once.
        while (!c.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10L);
        }
    }
}
