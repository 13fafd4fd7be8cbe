/*
 * Walks the main menu's submenus through their modes and checks the options screen: LEFT on the
 * first option turns sound on in GameUtil.soundSettings[0] and in SoundManager's bgmEnabled, and
 * RIGHT on the volume wraps soundSettings[1] to 0, which makes SoundManager.volume 33.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    /**
     * waitMode also waits out the new mode's opening animation, so the next press is taken and not
     * lost.
     */
    static void open(int key, int mode) throws Exception {
        Phone.press(key);
        Phone.waitMode(mode);
    }

    @Test
    public void submenusOpenAndCloseAndOptionsChangeSoundAndVolume() throws Exception {
        Phone.startToMenu();
        open(Phone.FIRE, 37);
        open(Phone.SOFT_RIGHT, 1);
        Phone.select(4);
        open(Phone.FIRE, 103);
        open(Phone.FIRE, 7);
        Object sound = Phone.call(Phone.type("unnamed.SoundManager"), "getInstance");
        byte[] settings = (byte[]) Phone.get("game.GameUtil", "soundSettings");
        Phone.press(Phone.LEFT);
        assertEquals(1, settings[0]);
        assertEquals(Boolean.TRUE, Phone.get(sound, "bgmEnabled"));
        // volume: from the top step, one more wraps to the lowest
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(0, settings[1]);
        assertEquals(33, Phone.get("unnamed.SoundManager", "volume"));
        open(Phone.SOFT_RIGHT, 103);
        Phone.press(Phone.DOWN);
        open(Phone.FIRE, 8);
        open(Phone.SOFT_RIGHT, 103);
        Phone.press(Phone.DOWN);
        open(Phone.FIRE, 9);
        open(Phone.SOFT_RIGHT, 103);
        open(Phone.SOFT_RIGHT, 1);
    }
}
