/*
 * Canvas front end for a PurchaseScreen. Key events become action bits in the owner's pendingKeys,
 * painting is handed to owner.paint with its state and size, and taps in 30x20 bottom corners
 * stand in for the soft keys.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class PurchaseCanvas extends Canvas
{
        private PurchaseScreen owner;

    PurchaseCanvas( PurchaseScreen screen)
    {
      owner = screen;
     
    }

    
    protected final void keyPressed( int keyCode )
    {
        // OR keeps the bits of keys already held; keyReleased clears only this key's bits.
        owner.pendingKeys = owner.pendingKeys | owner.keyToAction( keyCode );

    }

    
    protected final void keyReleased( int keyCode )
    {
        owner.pendingKeys = owner.pendingKeys & ~owner.keyToAction( keyCode ) ;

    }

    
    protected final void paint( Graphics g )
    {
        owner.paint( g, owner.state, owner.width, owner.height );
    }

    
    public final void pointerPressed( int x, int y )
    {
          // Bounds are strict: x must fall in 1..29 and y within the 19 pixels above the bottom
          // edge.
          if (x > 0 && x < 30 && y < owner.height && y > owner.height - 20) {
              keyPressed(owner.leftKey);
          }
          if ( x < owner.width && x > owner.width - 30 && y < owner.height &&  y > owner.height - 20 )
          {
              keyPressed( owner.rightKey  );
          }
    }

    
    public final void pointerReleased( int x, int y )
    {
       // Any release clears both soft-key bits, wherever it lands.
       keyReleased( owner.leftKey );

       keyReleased( owner.rightKey );

    }
       
}
