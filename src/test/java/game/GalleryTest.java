/*
 * Buys gallery pictures with saved points: with world 0 marked cleared and 6000 points, the first
 * picture is bought, leaving 1000 and setting the first byte of the fourth save record, in memory
 * and in the "hero" store alike; the second, at 10000, stays unbought and the points are
 * unchanged.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GalleryTest {
    /**
     * The left soft key opens the purchase prompt (mode 14) and a second one accepts it, which
     * returns to the gallery view in mode 22.
     */
    static void buy() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMode(14);
        // the prompt opens on "yes"
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMode(22);
    }

    @Test
    public void aPictureIsBoughtWithEnoughPointsAndStaysLockedWithTooFew() throws Exception {
        Phone.startToMenu();
        Object c = Phone.canvas();
        byte[][] save = (byte[][]) Phone.get(c, "saveData");
        // world 0 cleared, 6000 points: its first picture costs 5000, the second 10000
        save[0][0] = 2;
        Phone.set(c, "saveValue", 6000L);
        Phone.press(Phone.FIRE);
        Phone.waitMode(37);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitMode(16);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMode(22);
        buy();
        assertEquals(1, save[3][0]);
        assertEquals(1000L, Phone.get(c, "saveValue"));
        assertEquals(0, Phone.num(Phone.menu(), "subState"));
        assertEquals(1, Phone.hero()[3][0]);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num(Phone.menu(), "subState"));
        buy();
        assertEquals(2, Phone.num(Phone.menu(), "subState"));
        assertEquals(0, save[3][1]);
        assertEquals(1000L, Phone.get(c, "saveValue"));
    }
}
