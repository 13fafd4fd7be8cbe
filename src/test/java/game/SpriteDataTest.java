/*
 * Builds a small sprite file in memory and checks how unnamed.SpriteData reads it. It also checks
 * that a HitBox takes its width and height from the first frame of a Sprite sequence. s16 writes
 * 16-bit values low byte first and s8 writes single bytes, both into one shared buffer that data()
 * empties before each build.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteDataTest {
    @BeforeClass
    public static void load() throws Exception {
        Phone.start();
    }

    /**
     * Both writers append here, and data() resets it first, so each call returns the same bytes.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    static void s16(int... values) {
        for (int v : values) {
            // Low byte first: 300 becomes 0x2C, 0x01 and -5 becomes 0xFB, 0xFF, because the mask
            // keeps 8 bits of the sign-extended shift.
            out.write(v & 0xFF);
            out.write(v >> 8 & 0xFF);
        }
    }

    static void s8(int... values) {
        for (int v : values) {
            // write keeps only the low 8 bits, so -1 is stored as 0xFF.
            out.write(v);
        }
    }

    /** Two modules; frame 0 of two parts, frame 1 of one; sequence 0 = frame 0, sequence 1 = frames 1, 0. */
    static byte[] data() {
        out.reset();
        // Two modules of four values each: {0, 0, 16, 8} and {16, 0, 300, 8}.
        s16(2, 0, 0, 16, 8, 16, 0, 300, 8);
        s16(2);
        s8(2);
        // Frame 0's two parts, four values each, then its eight bytes. The last four bytes give
        // the box; 12 and 6 are its width and height.
        s16(-5, 3, 1, 0x20, 7, -2, 0, 0);
        s8(0, 0, 1, 1, -1, -2, 12, 6);
        // Frame 1 has one part, and its last two bytes give a box of 20 by 10.
        s8(1);
        s16(0, 0, 1, 0);
        s8(1, 2, 3, 4, 0, 0, 20, 10);
        // Two sequences. The first has one entry, frame 0 paired with 3; the second has frame 1
        // paired with 2 and frame 0 paired with 5.
        s8(2, 1);
        s16(0, 3);
        s8(2);
        s16(1, 2, 0, 5);
        return out.toByteArray();
    }

    static Object read(byte[] bytes) throws Exception {
        return Phone.make("unnamed.SpriteData", new ByteArrayInputStream(bytes));
    }

    @Test
    public void aDatFileIsReadPartByPart() throws Exception {
        Object d = read(data());
        assertArrayEquals(new short[] {16, 0, 300, 8}, ((short[][]) Phone.get(d, "partsB"))[1]);
        assertEquals((short) 2, Phone.get(d, "frameCount"));
        short[][][] parts = (short[][][]) Phone.get(d, "framePartsA");
        assertEquals(2, parts[0].length);
        assertArrayEquals(new short[] {-5, 3, 1, 0x20}, parts[0][0]);
        assertArrayEquals(new byte[] {-1, -2, 12, 6}, ((byte[][]) Phone.get(d, "frameDataB"))[0]);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, ((byte[][]) Phone.get(d, "frameDataA"))[1]);
        assertArrayEquals(new byte[] {1, 2}, (byte[]) Phone.get(d, "sequenceLengths"));
        assertArrayEquals(new short[] {0, 5}, ((short[][][]) Phone.get(d, "frameTables"))[1][1]);
    }

    @Test
    public void aSpriteTakesItsBoxFromTheSequencesFirstFrame() throws Exception {
        Object sprite = Phone.make("unnamed.Sprite");
        Phone.call(sprite, "load", read(data()));
        Object ball = Phone.make("unnamed.HitBox");
        Phone.set(ball, "animator", sprite);
        // Sequence 1 starts with frame 1, so the box is 20 by 10 in 8-bit fixed point. Sequence 0
        // starts with frame 0, which is 12 wide.
        Phone.call(ball, "setAnimation", (byte) 1, true);
        assertEquals(20 << 8, Phone.num(ball, "width"));
        assertEquals(10 << 8, Phone.num(ball, "height"));
        Phone.call(ball, "setAnimation", (byte) 0, true);
        assertEquals(12 << 8, Phone.num(ball, "width"));
    }
}
