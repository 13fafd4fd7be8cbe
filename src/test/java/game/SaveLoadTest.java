package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void progressSavedOnExitIsReadAtTheNextStart() throws Exception {
        Phone.startToMenu();
        Object c = Phone.canvas();
        // progress as a played game leaves it: world 0 at level 3, 258 points
        ((byte[][]) Phone.get(c, "saveData"))[0][1] = 3;
        Phone.set(c, "saveValue", 258L);
        // the volume one step down in the options
        Phone.select(4);
        Phone.press(Phone.FIRE);
        Phone.waitMode(103);
        Phone.press(Phone.FIRE);
        Phone.waitMode(7);
        Phone.press(Phone.DOWN);
        // DOWN moves to the volume and LEFT lowers it one step. After the restart it reads back as
        // 66, with soundSettings[1] at 1.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMode(103);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMode(1);
        // exit: the prompt's second entry
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMode(17);
        Phone.select(1);
        // Only the press is sent. The game exits on it and its loop stops, so press() would wait
        // on frames that never come.
        Phone.call(c, "keyPressed", Phone.FIRE);
        Phone.restart();
        c = Phone.canvas();
        // These values can only have come back from the record stores on the new start.
        assertEquals(258L, Phone.get(c, "saveValue"));
        assertEquals(3, ((byte[][]) Phone.get(c, "saveData"))[0][1]);
        assertEquals(1, ((byte[]) Phone.get("game.GameUtil", "soundSettings"))[1]);
        assertEquals(66, Phone.get("unnamed.SoundManager", "volume"));
        // a save to continue: the game entry first asks whether to start anew
        Phone.press(Phone.FIRE);
        Phone.waitMode(37);
        Phone.press(Phone.FIRE);
        Phone.waitMode(15);
    }
}
