/*
 * A Sprite2 subclass holding per-sprite flags, a kind byte, a second image and a target Sprite,
 * plus one pause flag shared by all instances. update clears the flags, sets kind to 2 and runs
 * the base update before dropping the target. setAnimation picks a sequence, rewinds it to frame 0
 * and sets looping before calling loadFrames.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteState extends Sprite2 {

    public Sprite target = null;
    public byte phase = 0;
    public boolean active = false;
    public boolean hit = false;
    public boolean falling = false;
    public byte kind = 0;
    private Image image2;
    /**
     * Static, so the update of any one instance clears the pause for every instance.
     */
    private static boolean paused = false;

    public final void update() {
        active = false;
        paused = false;
        falling = false;
        hit = false;
        phase = 0;
        kind = 2;
        super.update();
        target = null;
    }

    public final byte getKind() {
        return kind;
    }

    public final void setImage(Image img) {
        image2 = img;
    }

    public final Image getImage() {
        return image2;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean val) {
        paused = val;
    }

    public final void setAnimation(byte anim, boolean loop) {
        animator.setSequence(anim);
        animator.resetFrame((byte) 0);
        animator.setLooping(loop);
        loadFrames();
    }
}
