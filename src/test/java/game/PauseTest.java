/*
 * Pauses play with the right soft key (state 31) and resumes with FIRE, then opens the pause item
 * menu two entries down and checks that using an item with none owned shows the buy-first hint and
 * drops nothing; each right soft key after that closes one layer: hint, menu, pause.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    static Object shown(String field) throws Exception {
        return Phone.get("unnamed.ItemMenu", field);
    }

    @Test
    public void pauseResumeAndTheItemUseHint() throws Exception {
        Phone.toStageSelect();
        Object s = Phone.play(0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitPlay(31);
        Phone.press(Phone.FIRE);
        Phone.waitPlay(20);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitPlay(31);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, shown("visible"));
        assertEquals(Boolean.FALSE, shown("buyMode"));
        // no item is owned: using one shows the hint to buy it first
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, shown("showHint"));
        // dropItems prints as "[]" while it is empty, so this length is 0.
        assertEquals(0, Phone.get(s, "dropItems").toString().length() - 2);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, shown("showHint"));
        assertEquals(Boolean.TRUE, shown("visible"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, shown("visible"));
        assertEquals(31, Phone.playState());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitPlay(20);
    }
}
