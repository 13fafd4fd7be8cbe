/*
 * Frees the shots item from a known cell of world 0's first level, steers the paddle under it
 * until it is caught, then fires a shot and checks that the brick above is gone and points were
 * scored.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest {
    @Test
    public void aCaughtShotsItemLetsFireBreakTheBrickAbove() throws Exception {
        Phone.toStageSelect();
        final Object s = Phone.play(0);
        final Object grid = Phone.get(s, "mapGrid");
        // world 0 level 1: item cell 38 (column 2) holds the shots item; a hit frees it
        Phone.call(s, "onTileHit", null, Phone.call(grid, "getCell", 38));
        final Object player = Phone.get("game.GameScreen", "player");
        // The key stays down with no release, so the paddle keeps moving until the condition below
        // holds; only then is it released.
        Phone.call(Phone.canvas(), "keyPressed", Phone.LEFT);
        Phone.waitFor("the paddle under column 2", new Phone.Condition() {
            public boolean holds() throws Exception {
                // 48 << 8 is x 48 in the 8-bit fixed point the hit boxes use.
                return (Integer) Phone.call(player, "centerX") < 48 << 8;
            }
        });
        Phone.call(Phone.canvas(), "keyReleased", Phone.LEFT);
        Phone.waitFor("the caught item", new Phone.Condition() {
            public boolean holds() throws Exception {
                // A list that prints longer than "[]" holds an entry, here the caught item.
                return Phone.get(s, "effectList").toString().length() > 2;
            }
        });
        // The caught entry's first value, 0, is the one this test expects for the shots item.
        assertEquals(0, ((int[]) Phone.call(Phone.get(s, "effectList"), "elementAt", 0))[0]);
        Phone.serve();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.get(s, "shots").toString().length() > 2);
        Phone.waitFor("the shot to land", new Phone.Condition() {
            public boolean holds() throws Exception {
                // A length of 2 means the shots list prints as "[]" again: the shot has landed.
                return Phone.get(s, "shots").toString().length() == 2;
            }
        });
        // the brick straight above (row 4, column 2); the ball flies off to the right
        assertEquals(0, ((Number) Phone.call(Phone.call(grid, "getCell", 50), "getTypeId")).intValue());
        assertTrue(Phone.num(s, "score") > 0);
    }
}
