/*
 * Checks key handling on the main menu: a key held for seven frames moves the cursor once, and
 * only a new press moves it again; and the canvas's direction follows the latest arrow pressed,
 * falling back to the other one still held when it is released.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyStateTest {
    @BeforeClass
    public static void menu() throws Exception {
        Phone.startToMenu();
    }

    @Test
    public void aHeldKeyActsOnceAndAgainAfterItsRelease() throws Exception {
        Object c = Phone.canvas();
        Phone.call(c, "keyPressed", Phone.DOWN);
        Phone.frames(7);
        assertEquals(1, Phone.num(Phone.menu(), "selectedIndex"));
        Phone.call(c, "keyReleased", Phone.DOWN);
        Phone.frames(2);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.num(Phone.menu(), "selectedIndex"));
    }

    @Test
    public void thePaddleFollowsTheLatestDirectionAndFallsBackOnRelease() throws Exception {
        Object c = Phone.canvas();
        Phone.call(c, "keyPressed", Phone.RIGHT);
        assertEquals(1, Phone.num(c, "direction"));
        Phone.call(c, "keyPressed", Phone.LEFT);
        assertEquals(-1, Phone.num(c, "direction"));
        // RIGHT is still held, so releasing LEFT restores 1 rather than 0.
        Phone.call(c, "keyReleased", Phone.LEFT);
        assertEquals(1, Phone.num(c, "direction"));
        Phone.call(c, "keyReleased", Phone.RIGHT);
        assertEquals(0, Phone.num(c, "direction"));
    }
}
