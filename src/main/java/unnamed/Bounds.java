package unnamed;

/**
 * Public edge fields that are separate from whatever the Sprite2 constructor stores.
 */
public final class Bounds extends Sprite2 {

    public int left;
    public int top;
    public int right;
    public int bottom;

    public Bounds() {
    }

    public Bounds(int l, int t, int r, int b) {
        super(l, t, r, b);
    }
}
