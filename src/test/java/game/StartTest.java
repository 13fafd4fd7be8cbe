/*
 * Walks a first start from the sound prompt through the intro to the menu. Leaving the prompt with
 * SOFT_RIGHT turns music and sound effects off. FIRE cuts the intro short, and the menu must come
 * up with its texts and first image loaded.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundPromptLeadsThroughTheIntroToTheMenu() throws Exception {
        Phone.start();
        Phone.waitForState(8);
        // Choosing SOFT_RIGHT at the prompt leaves both sound flags off and sets the first sound
        // setting byte to 0.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(0);
        Object sound = Phone.call(Phone.type("unnamed.SoundManager"), "getInstance");
        assertEquals(Boolean.FALSE, Phone.get(sound, "bgmEnabled"));
        assertEquals(Boolean.FALSE, Phone.get(sound, "seEnabled"));
        assertEquals(0, ((byte[]) Phone.get("game.GameUtil", "soundSettings"))[0]);
        Phone.frames(5);
        Object intro = Phone.get(Phone.canvas(), "intro");
        // The intro must still be running here, so reaching mode 1 shows that FIRE cut it short.
        assertFalse((Boolean) Phone.call(Phone.get(intro, "timeline"), "isFinished"));
        Phone.press(Phone.FIRE);
        Phone.waitMode(1);
        assertNotNull(Phone.get("game.GameCanvas", "texts"));
        assertNotNull(((Object[]) Phone.get(Phone.menu(), "images"))[0]);
        // a first start has no save: a fresh layout with world 0 open
        assertEquals(1, ((byte[][]) Phone.get(Phone.canvas(), "saveData"))[0][0]);
    }
}
