/*
 * Slides a row of image regions through a fixed, clipped strip in three timed phases. The
 * constructor adds up the region widths. Each call to tick advances one frame and moves the shared
 * x array. paint draws each region at its current x inside the strip. tick is meant to be called
 * once per frame while the banner is active, and it switches itself off after frame 32.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Banner {
  private boolean active;
  private Image[] images;
  private int frame;
  private int[] xs;
  private int[] ys;
  /**
   * Each row is a source region: x, y, width and height within the image at the same index.
   */
  private int[][] frames;
  /**
   * Frame boundaries: the strip slides in through frame 8, holds through frame 24 and slides out
   * through frame 32.
   */
  private final int[] phases;
  private int step;
  private int startX;
  private int startY;
  private int viewWidth;
  private int viewHeight;
  private int totalWidth;

  public Banner(GameScreen game, Image[] images, int[][] source, int[] outX, int[] outY, int startX, int startY, int viewWidth, int viewHeight) {
    this.phases = new int[] {8, 24, 32};
    this.active = false;
    this.images = images;
    this.frame = 0;
    // xs and ys are the caller's arrays, so the moves tick makes are visible to the caller.
    this.xs = outX;
    this.ys = outY;
    this.frames = source;
    this.totalWidth = 0;

    for (int sum = 0; sum < this.frames.length; ++sum) {
      this.totalWidth += this.frames[sum][2];
    }

    // 114 is half the 228 view width, so 8 steps move the strip about half the view plus half its
    // own width; a strip 100 wide moves (114 + 50) / 8 = 20 per frame.
    this.step = (114 + this.totalWidth / 2) / this.phases[0];
    this.startX = 6;
    this.startY = 24;
    this.viewWidth = 228;
    this.viewHeight = 14;
  }

  public final void setActive(boolean active) {
    this.active = true;
  }

  public final boolean isActive() {
    return this.active;
  }

  /**
   * Clearing the slots in place also empties the array the caller passed in; with images null,
   * paint draws nothing.
   */
  public final void release() {
    if (this.images != null) {
      for (int i = 0; i < this.images.length; ++i) {
        this.images[i] = null;
      }

      this.images = null;
    }

    this.frames = null;
  }

  /**
   * Returns 1 only on frame 24, the last frame of the hold, and 0 otherwise, including while
   * inactive.
   */
  public final int tick() {
    boolean widen = false;
    if (this.active) {
      ++this.frame;
      if (this.frame > this.phases[2]) {
        this.active = false;
      } else if (this.frame > this.phases[0] && this.frame <= this.phases[1]) {
        if (this.frame == this.phases[1]) {
          widen = true;
        }
      } else {
        // Frames 1 to 8 and 25 to 32 shift every present region left by step.
        for (int i = 0; i < this.images.length; ++i) {
          if (this.images[i] != null) {
            this.xs[i] -= this.step;
          }
        }

        if (this.frame == this.phases[0]) {
          // Rounding in step can leave the strip off centre, so on frame 8 it is snapped so its
          // centre, xs[0] plus half the total width, lands at 114.
          int offset = this.xs[0] + this.totalWidth / 2 - this.viewWidth / 2;

          for (int i = 0; i < this.images.length; ++i) {
            if (this.images[i] != null) {
              this.xs[i] -= offset;
            }
          }
        }
      }
    }

    return widen ? 1 : 0;
  }

  public final void paint(Graphics g, int offsetX, int offsetY) {
    if (this.images != null) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      // Drawing is limited to the strip so regions sliding in or out are cut at its edges, and the
      // previous clip is restored afterwards.
      g.setClip(this.startX, this.startY, this.viewWidth, this.viewHeight);

      for (int i = 0; i < this.images.length; ++i) {
        if (this.images[i] != null) {
          GameUtil.drawRegion(
              g,
              this.images[i],
              this.frames[i][0],
              this.frames[i][1],
              this.frames[i][2],
              this.frames[i][3],
              this.startX + this.xs[i],
              this.ys[i],
              20);
        }
      }

      g.setClip(clipX, clipY, clipW, clipH);
    }
  }
}
