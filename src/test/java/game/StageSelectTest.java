/*
 * Moves stage select to world 1 and confirms, and no play screen must open. The game stays in mode
 * 27 instead. Back at world 0, play starts at level 1.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StageSelectTest {
    @Test
    public void anOpenWorldStartsALockedOneDoesNot() throws Exception {
        Phone.toStageSelect();
        Phone.press(Phone.RIGHT);
        Phone.frames(6);
        assertEquals(1, Phone.get(Phone.menu(), "selectedStage"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);
        Phone.frames(5);
        assertNull(Phone.screen());
        assertEquals(27, Phone.mode());
        Phone.press(Phone.LEFT);
        Phone.frames(6);
        Object s = Phone.play(0);
        assertEquals(0, Phone.get(s, "world"));
        assertEquals(1, Phone.num(s, "level"));
    }
}
