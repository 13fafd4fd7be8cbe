/*
 * A Sprite2 box whose collision test is switched by a counter held between 0 and 1:
 * adjustCount(true) enables it, and adjustCount(false) or update() disables it.
 */
package unnamed;

public final class CountingSprite extends Sprite2 {
    public int counter = 0;
    
    /**
     * The first argument is ignored and the box starts at x 0.
     */
    public CountingSprite(int unused, int y, int width, int height) {
        super(0, y, width, height);
    }
    
    /**
     * The counter clamps at 1, so any number of ups is undone by one down.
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
    
    
    public final boolean collidesWith(Sprite2 sprite) {
        if(counter <= 0) {
            return false;
        }
        return super.collidesWith(sprite);
    }
    
    
    public final void update() {
        counter = 0;
    }
    
    
}
