/*
 * Checks the core play rules on one running game. The class setup reaches stage select, starts
 * stage 0 and serves, and keeps the play object in s for every test. pause() brings play to state
 * 31, serving first when it finds state 20. turn() uses pause() to place the ball, resumes play
 * and returns the first new angle. The tests check paddle and wall bounces, brick hits, caught
 * items and fixed-point rounding, and each one pauses first, so the tests can run in any order.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayRulesTest {
    /**
     * Set once by the class setup, so every test changes the same game and sees what earlier tests
     * left behind.
     */
    static Object s;

    @BeforeClass
    public static void play() throws Exception {
        Phone.toStageSelect();
        s = Phone.play(0);
        Phone.serve();
    }

    /** The pause menu, where the ball stands still (a lost ball is served again first). */
    static void pause() throws Exception {
        if (Phone.playState() == 20) {
            Phone.serve();
        }
        // Presses only when play is not already in state 31, then waits until it is.
        if (Phone.playState() != 31) {
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitPlay(31);
        }
    }

    /** Sets the ball's place and heading in the pause menu, plays on and returns the angle it first turns to. */
    static int turn(int x, int y, final int angle) throws Exception {
        pause();
        final Object ball = Phone.get(s, "mainBall");
        Phone.set(ball, "posX", x);
        Phone.set(ball, "posY", y);
        Phone.set(ball, "angle", angle);
        Phone.set(ball, "changed", true);
        // The key is held while the angle is watched and is released only after the new angle is
        // read.
        Phone.call(Phone.canvas(), "keyPressed", Phone.SOFT_RIGHT);
        // The first angle that differs from the one set is taken as the turn.
        Phone.waitFor("a turn", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.num(ball, "angle") != angle;
            }
        });
        int turned = Phone.num(ball, "angle");
        Phone.call(Phone.canvas(), "keyReleased", Phone.SOFT_RIGHT);
        Phone.frames(2);
        return turned;
    }

    @Test
    public void thePaddleSendsTheBallUpByWhereItLands() throws Exception {
        pause();
        Object ball = Phone.get(s, "mainBall");
        Object paddle = Phone.get("game.GameScreen", "player");
        int w = Phone.num(ball, "width");
        // Paddle top minus the ball's height minus 2 pixels in 8-bit fixed point (2 << 8 = 512),
        // so the ball starts just above the paddle.
        int above = Phone.num(paddle, "posY") - Phone.num(ball, "height") - (2 << 8);
        int centre = (Integer) Phone.call(paddle, "centerX");
        // A ball landing with its centre on the paddle's centre, heading 128, must leave at 384.
        assertEquals(384, turn(centre - w / 2, above, 128));
        // The ball's centre is one unit left of the paddle's right end (posX + width - w/2 - 1),
        // and the angle it leaves at must fall in the range 465 to 494.
        int rightEnd = turn(Phone.num(paddle, "posX") + Phone.num(paddle, "width") - w / 2 - 1, above, 128);
        assertTrue("angle " + rightEnd, rightEnd > 464 && rightEnd <= 494);
    }

    @Test
    public void theWallsAndTheTopMirrorTheBall() throws Exception {
        // The first ball starts 1 pixel from the left wall at height 150; the second starts 1
        // pixel below the top.
        assertEquals(448, turn(1 << 8, 150 << 8, 320));
        assertEquals(96, turn(100 << 8, 1 << 8, 416));
    }

    @Test
    public void bricksTakeHitsByTheirType() throws Exception {
        pause();
        Object cell = Phone.call(Phone.get(s, "mapGrid"), "getCell", 30);
        int score = Phone.num(s, "score");
        int[] after = new int[4];
        // Type 14 is hit three times and must become 13, then 12, then 0. Over all three hits the
        // score grows only by cellPoints[12].
        Phone.call(cell, "setTypeId", (byte) 14);
        for (int i = 0; i < 3; i++) {
            Phone.call(s, "onTileHit", null, cell);
            after[i] = ((Number) Phone.call(cell, "getTypeId")).intValue();
        }
        assertEquals("three-hit brick", "13 12 0", after[0] + " " + after[1] + " " + after[2]);
        assertEquals(score + ((int[]) Phone.get(s, "cellPoints"))[12], Phone.num(s, "score"));
        // A hit leaves type 15 unchanged.
        Phone.call(cell, "setTypeId", (byte) 15);
        Phone.call(s, "onTileHit", null, cell);
        assertEquals(15, ((Number) Phone.call(cell, "getTypeId")).intValue());
        // the break-all item clears even that one
        Phone.call(Phone.get(s, "effectList"), "addElement", new int[] {4, 400});
        Phone.call(s, "onTileHit", null, cell);
        assertEquals(0, ((Number) Phone.call(cell, "getTypeId")).intValue());
    }

    static void take(int type) throws Exception {
        Phone.call(s, "takeItem", type);
    }

    @Test
    public void caughtItemsChangeThePaddleTheBallsLivesAndPoints() throws Exception {
        pause();
        Object paddle = Phone.get("game.GameScreen", "player");
        int kind = Phone.num(paddle, "kind");
        int width = Phone.num(paddle, "width");
        // Item 2 raises the paddle's kind by one and widens it; item 3 then brings the width back
        // to its starting value.
        take(2);
        assertEquals(kind + 1, Phone.num(paddle, "kind"));
        assertTrue(Phone.num(paddle, "width") > width);
        take(3);
        assertEquals(width, Phone.num(paddle, "width"));
        Object ball = Phone.get(s, "mainBall");
        byte[] steps = (byte[]) Phone.get("game.GameUtil", "ballSpeeds");
        // Item 6 sets tick to steps[1] << 8. Two item-5 catches stop at steps[0] << 8 and go no
        // lower.
        take(6);
        assertEquals(steps[1] << 8, Phone.num(ball, "tick"));
        take(5);
        take(5);
        assertEquals("the slowest speed holds", steps[0] << 8, Phone.num(ball, "tick"));
        int lives = Phone.num(s, "lives");
        int score = Phone.num(s, "score");
        int balls = ((java.util.Vector<?>) Phone.get(s, "balls")).size();
        // These four items are checked together: one more life, 1000 more points, shield counter 1
        // and two more balls. The test does not check which item does which.
        take(7);
        take(8);
        take(9);
        take(11);
        assertEquals(lives + 1, Phone.num(s, "lives"));
        assertEquals(score + 1000, Phone.num(s, "score"));
        assertEquals(1, Phone.num(Phone.get(s, "shield"), "counter"));
        assertEquals(balls + 2, ((java.util.Vector<?>) Phone.get(s, "balls")).size());
    }

    @Test
    public void fixedPointValuesRoundHalfAwayFromZero() throws Exception {
        // Each pair rules out two other roundings. Truncation would give -1 for -1.5. Flooring
        // would give -1 for about -0.16.
        Class<?> fixed = Phone.type("game.Fixed"), util = Phone.type("game.GameUtil");
        // 6 fraction bits: -10 is about -0.16, -96 is -1.5
        assertEquals(0, Phone.call(fixed, "toInt", -10));
        assertEquals(-2, Phone.call(fixed, "toInt", -96));
        // 8 fraction bits: -100 is about -0.39, -384 is -1.5
        assertEquals(0, Phone.call(util, "roundFixed", -100));
        assertEquals(-2, Phone.call(util, "roundFixed", -384));
    }
}
