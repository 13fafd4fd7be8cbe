package game;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts game.GameMIDlet on MicroEmulator's headless host in this JVM (one MIDlet a test class:
 * surefire forks a JVM per class) and presses its keys as a player would.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/resizable/device.xml",
                        "--resizableDevice", "240", "320", "--propertiesjad", "src/main/jad/game.jad", "game.GameMIDlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return GameUtil.dialog != null;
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

    static int state() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getByte(GameUtil.dialog);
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
        GameUtil.dialog.keyPressed(key);
        frames(3);
        GameUtil.dialog.keyReleased(key);
        frames(2);
    }

    static void frames(int n) throws Exception {
        int end = GameCanvas.tickCount + n;
        long deadline = System.currentTimeMillis() + 10000L;
        while (GameCanvas.tickCount < end && System.currentTimeMillis() < deadline) {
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
