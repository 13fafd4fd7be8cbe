/*
 * Sprite2 subclass that adds a byte type, a heading and its own picture. The six-argument
 * constructor chains to the four-argument one for position and size, then sets type and slot.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Item extends Sprite2
{
private byte type;
public int heading;
private Image picture;
public int slot;

    public Item()
    {
        // Type stays -1 unless the six-argument constructor is used.
        type = -1;
        heading = 512;
        picture = null;
    }

    public Item( int x, int y, int width, int height )
    {
        type = -1;
        heading = 512;
        picture = null;
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
    }

    public Item( int x, int y, int width, int height, byte type, int slot )
    {
        this( x, y, width, height );
        this.type = type;
        this.slot = slot;
    }

    
    /**
     * Overrides Sprite2.setImage, so an Item's image is kept in picture and not in Sprite2's
     * private field.
     */
    public final void setImage( Image image )
    {
        picture = image;
    }

    
    public final Image getImage()
    {
        return picture;
    }

    public final byte getType()
    {
        return type;
    }

    
    public final void release()
    {
        picture = null;
        super.release();
    }
}
