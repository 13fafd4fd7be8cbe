package game;

import javax.microedition.lcdui.Graphics;

/**
 * Steps through the first named sequence of a SpriteSheet once, then holds on its last frame.
 */
public final class Timeline {
    private SpriteSheet player;
    private int[] frameData = null;
    private int frameCount = 0;
    private int currentFrame = 0;
    private int startFrame = 0;

    public Timeline() {
    }

    public Timeline(SpriteSheet sheet) {
        this.player = sheet;
        // With no sequences frameCount stays 0, so isFinished is true at once.
        if (this.player.getSequenceCount() > 0) {
            this.startFrame = 0;
            this.frameData = this.player.findSequenceByName(this.player.getString(this.startFrame));
            this.frameCount = this.player.getFrameDuration(this.frameData);
            this.currentFrame = 0;
        }
    }

    public final void dispose() {
        this.player.release();
        this.player = null;
    }

    public final boolean isFinished() {
        return this.currentFrame == this.frameCount;
    }

    public final void drawFrame(Graphics g) {
        this.frameData[7] = this.currentFrame;
        this.player.drawFrame(g, this.frameData);
        this.currentFrame++;
        // Clamped so isFinished stays true. Every later call redraws frame frameCount.
        if (this.currentFrame > this.frameCount) {
            this.currentFrame = this.frameCount;
        }
    }

    public final int getCurrentFrame() {
        return this.currentFrame;
    }
}
