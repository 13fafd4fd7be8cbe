package unnamed;

import game.GameUtil;

/**
 * One 19x9 brick of a map grid or a scene; its tile is the column of the brick image it is drawn
 * from. left and top are the top-left corner in fixed-point units, and the box size is the same for
 * every instance.
 */
public final class Brick {
    private short index;
    private byte tile;
    private byte typeId;
    public int left;
    public int top;
    
    public static int WIDTH;
    public static int HEIGHT;
    
    static {
        // Sizes share the fixed-point units of left and top, so centres and overlap tests compare
        // them directly.
        WIDTH = GameUtil.intToFixed(19);
        HEIGHT = GameUtil.intToFixed(9);
    }
    
    public Brick() {   
    }
    
    
    public Brick(int x, int y, short index) {
        this.index = index;
        setPosition(x, y);
    }
    
    /**
     * Copies index, position, type and tile, giving an independent brick.
     */
    public Brick(Brick source) {
        index = source.index;
        setPosition(source.left, source.top);
        typeId = source.typeId;
        tile = source.tile;
    }
    
    /**
     * Sets only the position; index, tile and typeId stay 0.
     */
    public Brick(int x, int y) {
        left = x;
        top = y;
    }
    

    public final void setPosition(int x, int y) {
        left = x;
        top = y;
    }
    
    
    public final void setTypeId(byte id) {
        typeId = id;
    }

    
    public final byte getTypeId() {
        return typeId;
    }
    
    
    public final void setTile(byte value) {
        tile = value;
    }
    
    
    public final byte getTile() {
        return tile;
    }
    
    
    public final int getIndex() {
        return index;
    }
    
    
    public final void setIndex(short index) {
        this.index = index;
    }
    
    // 对应判定框中心位置
    public final int getCenterX() {
        // Integer halving: an odd fixed-point width rounds the centre down.
        return left + WIDTH / 2;
    }
    
    
    // 对应判定框中心位置
    public final int getCenterY() {
        return top + HEIGHT / 2;
    }
    
    
    /**
     * Compares centres against half the summed sizes, so boxes that only touch edge to edge do not
     * count as overlapping.
     */
    public final boolean overlaps(Sprite2 sprite) {
        // Math.abs on the summed sizes only changes anything for negative sizes; positive sizes
        // pass through unchanged.
        return Math.abs(getCenterX() - sprite.posX - sprite.width / 2) < Math.abs(
                (WIDTH + sprite.width) / 2)
                && Math.abs(getCenterY() - sprite.posY - sprite.height / 2) < Math.abs(
                        (HEIGHT + sprite.height) / 2);
    }
    
    /**
     * Position and index are kept, so a reset cell stays in its grid slot; typeId 0 is what the
     * tests read as an empty cell.
     */
    public final void reset() {
        tile = 0;
        typeId = 0;
    }
}
