package unnamed;

import game.GameUtil;

/**
 * left and top are the top-left corner in fixed-point units, and the box size is the same for
 * every instance.
 */
public final class Hitbox {
    private short kind;
    private byte flags;
    private byte typeId;
    public int left;
    public int top;
    
    public static int WIDTH;
    public static int HEIGHT;
    
    static {
        WIDTH = GameUtil.intToFixed(19);
        HEIGHT = GameUtil.intToFixed(9);
    }
    
    public Hitbox() {   
    }
    
    
    public Hitbox(int x, int y, short t) {
        kind = t;
        setPosition(x, y);
    }
    
    public Hitbox(Hitbox hit) {
        kind = hit.kind;
        setPosition(hit.left, hit.top);
        typeId = hit.typeId;
        flags = hit.flags;
    }
    
    public Hitbox(int x, int y) {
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
    
    
    public final void setFlags(byte value) {
        flags = value;
    }
    
    
    public final byte getFlags() {
        return flags;
    }
    
    
    public final int getKind() {
        return kind;
    }
    
    
    public final void setKind(short t) {
        kind = t;
    }
    
    // 对应判定框中心位置
    public final int getCenterX() {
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
        return Math.abs(getCenterX() - sprite.posX - sprite.width / 2) < Math.abs(
                (WIDTH + sprite.width) / 2)
                && Math.abs(getCenterY() - sprite.posY - sprite.height / 2) < Math.abs(
                        (HEIGHT + sprite.height) / 2);
    }
    
    public final void reset() {
        flags = 0;
        typeId = 0;
    }
}
