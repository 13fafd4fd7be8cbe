package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CollisionTest {
    @BeforeClass
    public static void load() throws Exception {
        Phone.start();
    }

    /** A ball moved from (px, py) to (x, y) at the angle, bounced off the box (bx, by, bw, bh). */
    static int bounce(int angle, int px, int py, int x, int y, int bx, int by, int bw, int bh) throws Exception {
        Object ball = Phone.make("unnamed.HitBox", x, y, 4, 4);
        Phone.set(ball, "angle", angle);
        Phone.call(ball, "bounceOff", Phone.make("unnamed.HitBox", px, py, 4, 4), Phone.make("unnamed.HitBox", bx, by, bw, bh));
        return Phone.num(ball, "angle");
    }

    @Test
    public void aBallTurnsBackOffTheFaceItMeets() throws Exception {
        // down-right onto a top face: up-right
        assertEquals(448, bounce(64, 10, 0, 14, 4, 12, 6, 20, 10));
        // down-right into a left side: down-left
        assertEquals(192, bounce(64, 0, 10, 4, 14, 6, 0, 10, 40));
        // up-left onto a bottom face: down-left
        assertEquals(160, bounce(352, 30, 60, 26, 56, 0, 40, 40, 10));
        // up-right into a left side: up-left
        assertEquals(320, bounce(448, 0, 30, 4, 26, 6, 0, 10, 40));
    }

    @Test
    public void aBallMovingStraightSidewaysIsTurnedBack() throws Exception {
        // Only the leftward range is checked, so a small deflection around 256 still passes.
        int angle = bounce(0, 0, 10, 4, 10, 6, 0, 10, 40);
        assertTrue("angle " + angle, angle > 128 && angle < 384);
    }

    @Test
    public void boxesThatOnlyTouchDoNotCollide() throws Exception {
        Object a = Phone.make("unnamed.HitBox", 0, 0, 10, 10);
        // Spans 0..10 and 10..20 only touch, so no collision; at 9 they overlap by one unit and
        // collide.
        assertFalse((Boolean) Phone.call(a, "collidesWith", Phone.make("unnamed.HitBox", 10, 0, 10, 10)));
        assertTrue((Boolean) Phone.call(a, "collidesWith", Phone.make("unnamed.HitBox", 9, 9, 10, 10)));
    }

    /** Raw map bytes, 3 x 3: 0 empty, 5 a two-hit brick (type 12), 13 three-hit (14), 16 enemy, 17 item. */
    static Object grid() throws Exception {
        // Three cells per row, so cell 3 starts row 1 and cell 6 starts row 2.
        return Phone.make("unnamed.TileGrid", new byte[] {0, 5, 13, 16, 0, 17, 0, 0, 0}, 3);
    }

    @Test
    public void anEnemyCellCreepsDownIntoAnEmptyCellOnly() throws Exception {
        Object grid = grid();
        // as GameScreen moves enemies: a cell of the enemy's column in row 0 pushes it down
        Object above = Phone.make("unnamed.Brick", 0, 0, (short) 0);
        // The enemy in cell 3 moves into empty cell 6 below it, leaving cell 3 empty.
        assertTrue((Boolean) Phone.call(grid, "tryMove", above, Phone.call(grid, "getCell", 3)));
        assertEquals(16, ((Number) Phone.call(Phone.call(grid, "getCell", 6), "getTypeId")).intValue());
        assertEquals(0, ((Number) Phone.call(Phone.call(grid, "getCell", 3), "getTypeId")).intValue());
        // Cell 6 is in the last row, so there is nothing below it to move into.
        assertFalse((Boolean) Phone.call(grid, "tryMove", above, Phone.call(grid, "getCell", 6)));
    }

    @Test
    public void theMapGridTypesItsCellsAndFindsTheCellAHitBallMeets() throws Exception {
        Object grid = grid();
        int[] types = new int[9];
        for (int i = 0; i < 9; i++) {
            types[i] = ((Number) Phone.call(Phone.call(grid, "getCell", i), "getTypeId")).intValue();
        }
        assertArrayEquals(new int[] {0, 12, 14, 16, 0, 17, 0, 0, 0}, types);
        assertArrayEquals(new int[] {5}, (int[]) Phone.call(grid, "getItemCells"));
        assertArrayEquals(new int[] {3}, (int[]) Phone.call(grid, "getEnemyCells"));
        // a ball rising into the bottom of cell 1 (x 19..38, y 0..9, fixed point)
        Object ball = Phone.make("unnamed.HitBox", 25 << 8, 8 << 8, 4 << 8, 4 << 8);
        // 416 is up-right (512 - 96); meeting the bottom face of cell 1 turns it to 96,
        // down-right.
        Phone.set(ball, "angle", 416);
        Object before = Phone.make("unnamed.HitBox", 23 << 8, 12 << 8, 4 << 8, 4 << 8);
        assertEquals(1, Phone.call(grid, "findHitCell", ball, before));
        assertEquals(96, Phone.num(ball, "angle"));
        // among empty cells nothing is hit
        Phone.set(ball, "posX", 45 << 8);
        Phone.set(ball, "posY", 20 << 8);
        assertEquals(-1, Phone.call(grid, "findHitCell", ball, before));
    }
}
