package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScenesTest {
    static final String[] SCENES = {"RaceState", "BossBattle", "BossStage", "BossBattle2", "UfoStage"};

    @Test
    public void eachSceneStartsFromItsLevelAndCanBeLost() throws Exception {
        Phone.toStageSelect();
        final Object s = Phone.play(0);
        // The last level of each world, where that world's scene begins.
        byte[] last = (byte[]) Phone.get("game.GameUtil", "lastLevels");
        for (int w = 0; w < 5; w++) {
            // the next level as a cleared level starts it: world w's last level is its scene
            Phone.set(s, "world", w);
            // With the level set to the world's last, setState(10) moves on to the scene, as
            // clearing a level does.
            Phone.set(s, "level", last[w]);
            Phone.call(s, "setState", 10);
            Phone.waitPlay(20);
            Object scene = Phone.get(Phone.get(s, "scenes"), "currentScene");
            assertEquals("game." + SCENES[w], scene.getClass().getName());
            Phone.serve();
            if (w == 3) {
                // the serve's key also starts the boss's head swaying
                int x = Phone.num(Phone.get(scene, "head"), "posX");
                Phone.frames(5);
                assertNotEquals("the boss sways", x, Phone.num(Phone.get(scene, "head"), "posX"));
                // a ball on the left tentacle's tip hits it, with the right tentacle shown too
                Phone.press(Phone.SOFT_RIGHT);
                Phone.waitPlay(31);
                // The left tentacle's last segment, at index 14, is its tip.
                Object tip = ((Object[]) ((Object[]) Phone.get(scene, "tentacles"))[0])[14];
                // A 4 x 4 pixel box centred on the tip, in 8 fraction bits. A tip at base (50, 40)
                // gives x = 48 << 8 = 12288.
                Object ball = Phone.make("unnamed.HitBox", (Phone.num(tip, "baseX") - 2) << 8, (Phone.num(tip, "baseY") - 2) << 8, 4 << 8, 4 << 8);
                Phone.set(scene, "flashTimer", -1);
                assertTrue(Phone.num(scene, "rightShown") > 0);
                assertEquals(Boolean.TRUE, Phone.call(scene, "collides", ball, ball));
                Phone.press(Phone.SOFT_RIGHT);
                Phone.waitPlay(21);
                // its attack (state 3, after a head hit) breaks the paddle; then the confirm key
                // has the boss serve a ball from its head, and play goes on with that ball
                Phone.set(scene, "hitPending", true);
                // A byte field, so the value is boxed as a Byte.
                Phone.set(scene, "state", (byte) 3);
                Phone.set(scene, "damagePending", true);
                Phone.waitPlay(20);
                Phone.serve();
            }
            // With one life, the pushed-out ball ends the game (state 23).
            Phone.set(s, "lives", 1);
            // the ball pushed out below the field
            while (Phone.playState() == 21 && Phone.get(s, "balls").toString().length() > 2) {
                Object ball = Phone.get(s, "mainBall");
                // The ball is put 260 pixels below the field's top, falling.
                Phone.set(ball, "posY", (Integer) Phone.call(s, "fieldTop") + (260 << 8));
                Phone.set(ball, "velocityY", 256);
                Phone.set(ball, "changed", false);
                Phone.frames(1);
            }
            Phone.waitPlay(23);
        }
    }
}
