package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Item keeps its own picture, so the base class image field is never used by Item's accessors.
 */
public class Item extends Sprite2
{
private byte type;
public int heading;
private Image picture;
public int slot;

    public Item()
    {
        type = -1;
        // heading starts at 512, one full turn in the 512-step angle scale.
        heading = 512;
        picture = null;
    }

    public Item( int i, int j, int k, int l )
    {
        type = -1;
        heading = 512;
        picture = null;
        posX = i;
        posY = j;
        width = k;
        height = l;
        picture = null;
    }

    public Item( int i, int j, int k, int l, byte byte0, int l1 )
    {
        this( i, j, k, l );
        type = byte0;
        slot = l1;
    }

    
    public final void setImage( Image image1 )
    {
        picture = null;
        picture = image1;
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
        // Clears the item's own picture first, then the inherited references.
        super.release();
    }
}
