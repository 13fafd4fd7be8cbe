package unnamed;

/**
 * The ball: a box with a heading (angle, 512 steps a turn) and a speed (tick, 8 fraction bits).
 * velocityX/velocityY are tick * cosine/sine(angle) >> 9; whoever turns or speeds the ball sets
 * changed, and the mover recomputes the velocity from tick and angle. level indexes
 * GameUtil.ballSpeeds.
 */
public final class HitBox extends Sprite2
{
    public int velocityX;
    public int velocityY;
    public int level;
    // the velocity must be recomputed from tick and angle
    public boolean changed;

    public HitBox()
    {
    }

    public HitBox( int x, int y, int w, int h )
    {
        super( x, y, w, h );
    }
}
