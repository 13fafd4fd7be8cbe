package unnamed;

public final class CountingSprite extends Sprite2 {
    public int counter = 0;
    
    /**
     * The type argument is ignored and 0 is passed on; the thresholds array is local and is
     * discarded.
     */
    public CountingSprite(int type, int slot, int x, int y) {
        super(0, slot, x, y);
        int[] thresholds = new int[5];
        thresholds[0] = 16777215;
        thresholds[2] = 16711680;
        thresholds[3] = 65280;
        thresholds[4] = 255;
        counter = 0;
    }
    
    /**
     * Clamped to 0 or 1, so it works as an on/off flag.
     */
    public final void adjustCount(boolean up) {
        if(up) {
            counter += 1;
            if(counter >= 1) {
                counter = 1;
            }
        } else {
            counter -= 1;
            if(counter <= 0) counter = 0;
        }
    }
    
    
    /**
     * Collides only while the counter is above 0; update resets it to 0 every call.
     */
    public final boolean collidesWith(Sprite2 sprite) {
        if(!(counter > 0)) {
            return false;
        }
        return super.collidesWith(sprite);
    }
    
    
    public final void update() {
        counter = 0;
    }
    
    
}
