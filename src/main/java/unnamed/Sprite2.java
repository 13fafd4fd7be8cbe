/*
 * Base for moving game objects: position, size, a direction in angle, and an optional Sprite
 * animator that supplies the collision box. setAnimation changes the animator's sequence, then
 * loadFrames copies the box into frameValues and resizes, so animator must be set first.
 * collidesWith and collidesWithRect detect overlap by centre distance. After a hit, bounceOff or
 * bounceOffRect uses the previous position to find the face crossed and reflects angle.
 */
package unnamed;

import game.GameUtil;
import javax.microedition.lcdui.Image;

public class Sprite2
{
    private Image image = null;
    /**
     * Set only by the five-argument constructor, whose byte argument is not read.
     */
    public int baseX , baseY ;
    public int width , height;
    public int posX;
    public int posY;
    public int angle = 0;
    private byte[] frameBytes;
    public int[] frameValues;
    public int tick;
    public Sprite animator = null;
    public byte[] bufferData;
    public int[] extraValues;
    
    public void release()
    {
        frameBytes = null;
        frameValues = null;
        bufferData = null;
        extraValues = null;
        animator = null;
        image = null;
    }

    public Image getImage()
    {
        return image;
    }

    
    public void setImage( Image image)
    {
        this.image = image;
    }

    public Sprite2()
    {
    }

    public Sprite2( int  baseX,  int  baseY,  int width,  int height, byte unused)
    {
        this.baseX = baseX;
        this.baseY = baseY;
        this.width = width;
        this.height = height;
    }

    public Sprite2(  int x,  int y )
    {
        posX = x;
        posY = y;
        tick = 0;
    }
    
    public Sprite2(  int x,  int y, int width, int height )
    {
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
        tick = 0;
    }

    public void setSize(  int width,  int height )
    {
        this.width = width;
        this.height = height;
    }

    public void setPosition(  int x,  int y )
    {
        posX = x;
        posY = y;
    }

    
    public void update()
    {
    }

    public final int centerX()
    {
        return posX + width / 2;
    }

    public final int centerY()
    {
        return posY + height / 2;
    }

    /**
     * A hit needs the centre gap to be below half the summed sizes on both axes, strictly. Widths
     * 10 and 6 with centres 8 apart give (10+6)/2 = 8, and 8 < 8 is false, so boxes that only
     * touch do not collide.
     */
    public boolean collidesWith(   Sprite2 other )
    {
        int lhs = posX + width/2;
        int rhs = other.posX + other.width/2;

        int lhs2 = posY + height/2;
        int rhs2 = other.posY + other.height/2;
        
        return Math.abs( lhs - rhs ) < Math.abs( ( width + other.width )/2 )
        && Math.abs( lhs2 - rhs2 ) < Math.abs( ( height + other.height )/2 );

    }

    /**
     * With no animator or no box, the size is unchanged. The box needs at least four entries,
     * because entries 2 and 3, after GameUtil.intToFixed, become width and height.
     */
    public final void loadFrames()
    {
        if ( animator != null )
        {
            frameBytes = animator.getCollisionBox();
            if ( frameBytes != null )
            {
                frameValues = new  int [ frameBytes.length ];
                for ( int i = 0; i < frameBytes.length; i++ )
                {
                    frameValues[ i ] = GameUtil.intToFixed( frameBytes[ i ] );
                }
                width = frameValues[ 2 ];
                height = frameValues[ 3 ];
            }
        }
    }

    /**
     * A null animator throws NullPointerException here; the frame is reset before loadFrames reads
     * the box.
     */
    public void setAnimation(  byte sequence, boolean loop )
    {
        animator.setSequence( sequence );
        animator.resetFrame( (byte)0 );
        animator.setLooping( loop );
        loadFrames();
    }               

    // angle uses 512 steps per full turn; reflects it off the box that was hit
    public final void bounceOff(  Sprite2 previous, Sprite2 box )
    {
        int curX, curY, minX, maxX;
        curX = posX;
        curY = posY;

        // minX..maxX is the range of posX where this sprite overlaps the box horizontally. topY
        // and bottomY are the posY values where its bottom meets the box top or its top meets the
        // box bottom.
        minX = box.posX - width;
        maxX = box.posX + box.width;
        int topY = box.posY - height;
        int bottomY = box.posY + box.height;
        
        // No vertical travel means the slope below would divide by zero, so the angle is left
        // unchanged, except for the pure horizontal headings, which need no slope.
        if (curY == previous.posY && angle != 0 && angle != 256 && angle != 512) {
            return;
        }
         int crossX, border;
        // Axis directions get fixed results of angle + 258 mod 512: 0 and 512 give 258, 128 gives
        // 386, 256 gives 2, and 384 gives 130.
        if(angle == 0 || angle ==  512)
        {
            angle = 258;
        }else if (angle < 128)
        {
                border = topY;
                // crossX is posX, interpolated along the move, at the moment posY reached border.
                // Inside minX..maxX, a top or bottom face was crossed and 512 - angle is used;
                // otherwise a side was hit and 256 - angle is used. For example, 100 becomes 412
                // or 156.
                crossX = (curX - previous.posX) * (border - curY) / (curY - previous.posY) + curX;
            if (minX <= crossX && crossX <= maxX) {
                angle = (512 - angle) & 511;                
            } else {
                angle = (256 - angle) & 511;
            }

        }else if (angle == 128)         
        {
            angle = 386;
        }else if ( angle < 256)
        {
            border = topY;
            crossX = (curX - previous.posX) * (border - curY) / (curY - previous.posY) + curX;
            if (minX <= crossX && crossX <= maxX) {
                angle = (512 - angle) & 511;
            } else {
                angle = (256 - angle) & 511;
            }
        } else if (angle == 256) 
        {           
            angle = 2;
        } else if (angle < 384) 
        {
            border = bottomY;
            crossX = (curX - previous.posX) * (border - curY) / (curY - previous.posY) + curX;
            if (minX <= crossX && crossX <= maxX) {
                angle = (512 - angle) & 511;
            } else {
                // & 511 wraps negatives into range: 300 on a side gives 256 - 300 = -44, which
                // becomes 468.
                angle = (256 - angle) & 511;
            }
        }else  if(angle == 384)
        {
            angle = 130;
        }else 
        {
            border = bottomY;
            crossX = (curX - previous.posX) * (border - curY) / (curY - previous.posY) + curX;
            if (minX <= crossX && crossX <= maxX) {
                angle = (512 - angle) & 511;
            } else {
                // 768 - angle equals 256 - angle mod 512, so this matches the other side cases:
                // 400 gives 368.
                angle = (512 - angle + 256) & 511;
            }
        }
    }
    

    /**
     * Same centre-gap test as collidesWith, using the fixed Brick size for the other box.
     */
    public final boolean collidesWithRect(   Brick rect )
    {
        int lhs = posX + width/2;
        int rhs = rect.left + Brick.WIDTH/2;

        int lhs2 = posY + height/2;
        int rhs2 = rect.top + Brick.HEIGHT/2;
        
        return Math.abs( lhs - rhs ) < Math.abs( ( width + Brick.WIDTH )/2 )
        && Math.abs( lhs2 - rhs2 ) < Math.abs( ( height + Brick.HEIGHT )/2 );
    }
    
    public final void bounceOffRect(Sprite2 previous, Brick rect)
    {
        // Wraps the brick's corner and fixed Brick size in a new HitBox so that bounceOff does the
        // work.
        bounceOff( previous, new HitBox( rect.left, rect.top, Brick.WIDTH, Brick.HEIGHT ) );
    }
}
