/*
 * Loses the last ball, declines the revive offer and checks that the game ends at the stage select
 * (mode 27) with no play screen, world 0 not completed, saveValue 0, and either no "hero" store or
 * one whose first record does not mark world 0 cleared.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void theLastLostBallEndsAtTheStageSelectWithNothingCleared() throws Exception {
        Object s = Phone.loseLastLife();
        assertTrue(Phone.num(s, "score") > 0);
        // the revive offer, turned down
        Phone.waitShop(2);
        Phone.shopKey(Phone.SOFT_RIGHT);
        // the lost screen takes a key after a while
        Phone.frames(10);
        Phone.press(Phone.FIRE);
        Phone.waitMode(27);
        assertNull(Phone.screen());
        Object c = Phone.canvas();
        assertFalse((Boolean) Phone.call(c, "isCompleted", 0));
        assertEquals(0L, Phone.get(c, "saveValue"));
        byte[][] saved = Phone.hero();
        assertTrue(saved == null || saved[0][0] != 2);
    }
}
