/*
 * Clears the first level of world 0 at once and checks that the points are banked: score plus life
 * and time bonus must reach the canvas's saveValue and the "hero" store, whose first record's
 * second byte holds the next level, 2, and whose second record holds the points.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClearTest {
    @Test
    public void aClearedLevelSavesTheNextLevelAndThePoints() throws Exception {
        Phone.toStageSelect();
        Object s = Phone.play(0);
        Phone.serve();
        Object grid = Phone.get(s, "mapGrid");
        // every brick but the unbreakable ones gone at once: the next frame sees the level cleared
        for (int i = (Integer) Phone.call(grid, "getCellCount") - 1; i >= 0; i--) {
            Phone.call(Phone.call(grid, "getCell", i), "reset");
        }
        Phone.waitPlay(24);
        Phone.frames(3);
        long points = Phone.num(s, "score") + Phone.num(s, "lifeBonus") + Phone.num(s, "timeBonus");
        assertTrue(Phone.num(s, "lifeBonus") == 3000 && Phone.num(s, "timeBonus") > 0);
        Phone.press(Phone.FIRE);
        // the activation offer while the trial lasts, turned down
        Phone.waitShop(2);
        Phone.shopKey(Phone.SOFT_RIGHT);
        Phone.waitPlay(20);
        Object c = Phone.canvas();
        assertEquals(points, Phone.get(c, "saveValue"));
        assertEquals(2, Phone.num(Phone.screen(), "level"));
        byte[][] saved = Phone.hero();
        assertEquals(2, saved[0][1]);
        long stored = 0;
        // The second record is read as a big-endian number, so bytes 0x17, 0x70 give 6000; the
        // mask keeps a byte above 127 from turning the sum negative.
        for (byte b : saved[1]) {
            stored = stored << 8 | (b & 0xFF);
        }
        assertEquals(points, stored);
    }
}
