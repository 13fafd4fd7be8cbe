/*
 * A Sprite2 subclass that adds four public edge coordinates: left, top, right and bottom.
 */
package unnamed;

public final class Bounds extends Sprite2 {

    public int left;
    public int top;
    public int right;
    public int bottom;

    public Bounds() {
    }

    public Bounds(int x, int y, int width, int height) {
        super(x, y, width, height);
    }
}
