package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A Sprite placed at x, y (an effect in GameScreen.spriteList); drawn at the caller's offset and
 * finished once its sequence has ended.
 */
public final class AnimatedSprite
{
    private Sprite sprite;
    private int x;
    private int y;
    private short transform;

    public AnimatedSprite( Sprite sprite, int x, int y, short transform )
    {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        this.transform = transform;
    }

    /**
     * The stored x and y are added to the caller's offset, so they stay relative to whatever
     * origin the caller draws from.
     */
    public final void draw( Graphics g, int dx, int dy )
    {
        sprite.draw( g, dx + x, dy + y, transform );
    }

    public final boolean isFinished()
    {
        return sprite.isSequenceEnded();
    }
}
