/*
 * Steps a SpriteSheet animation one frame per draw: the constructor takes the sheet's first named
 * sequence and its frame count, and drawFrame writes the current frame into slot 7 of the sequence
 * data before drawing it. A sheet with no sequences leaves frameCount at 0, so isFinished is true
 * at once.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Timeline {
    private SpriteSheet sheet;
    private int[] frameData = null;
    private int frameCount = 0;
    private int currentFrame = 0;
    private int sequenceIndex = 0;

    public Timeline() {
    }

    public Timeline(SpriteSheet sheet) {
        this.sheet = sheet;
        if (this.sheet.getSequenceCount() > 0) {
            this.sequenceIndex = 0;
            this.frameData = this.sheet.findSequenceByName(this.sheet.getString(this.sequenceIndex));
            this.frameCount = this.sheet.getFrameDuration(this.frameData);
            this.currentFrame = 0;
        }
    }

    public final void dispose() {
        this.sheet.release();
        this.sheet = null;
    }

    public final boolean isFinished() {
        return this.currentFrame == this.frameCount;
    }

    public final void drawFrame(Graphics g) {
        this.frameData[7] = this.currentFrame;
        this.sheet.drawFrame(g, this.frameData);
        this.currentFrame++;
        // Clamped at frameCount: with 30 frames the 31st call draws frame 30 and later calls
        // repeat it, keeping isFinished true.
        if (this.currentFrame > this.frameCount) {
            this.currentFrame = this.frameCount;
        }
    }

    public final int getCurrentFrame() {
        return this.currentFrame;
    }
}
