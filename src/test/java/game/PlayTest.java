package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void aServedBallBreaksABrickAndALostBallCostsALife() throws Exception {
        Phone.toStageSelect();
        final Object s = Phone.play(0);
        final int cells = Phone.cells(s);
        assertEquals(3, Phone.num(s, "lives"));
        // the paddle waits at the left wall, away from where the ball comes down
        Phone.call(Phone.canvas(), "keyPressed", Phone.LEFT);
        Phone.serve();
        // the cell is cleared after its points are added, in the same tick
        Phone.waitFor("a broken brick", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.cells(s) < cells;
            }
        });
        assertTrue(Phone.num(s, "score") > 0);
        // Exactly one cell is gone when the first break is seen.
        assertEquals(cells - 1, Phone.cells(s));
        Phone.waitFor("the lost ball", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.num(s, "lives") < 3;
            }
        });
        Phone.call(Phone.canvas(), "keyReleased", Phone.LEFT);
        assertEquals(2, Phone.num(s, "lives"));
        // With lives left, a lost ball returns play to the serve (state 20), and the score is
        // kept.
        Phone.waitPlay(20);
        assertTrue(Phone.num(s, "score") > 0);
    }
}
