/*
 * A chain of four squares of growing size, laid out from a start point in one direction. All of
 * them are shifted together by a fixed-point velocity on each update and drawn from set regions of
 * one image. Callers read and change the squares through getPoints.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PointChain {
   private int[][] points;
   private final int[] anchors = new int[]{6, 20, 23, 16, 20, 0, 0, 0};
   private int speedX;
   private int speedY;
   private Image image;
   private final int[] widths = new int[]{7, 11, 16, 20};
   private final int[] steps = new int[]{0, 7, 7, 7};

   public PointChain(BossBattle boss, int x, int y, int angle, int speed) {
      int fixedSpeed = GameUtil.intToFixed(speed);
      // The speed has 8 fraction bits and the trig table is scaled by 512, so the product is
      // shifted by 9.
      this.speedX = fixedSpeed * GameScreen.cosine(angle) >> 9;
      this.speedY = fixedSpeed * GameScreen.sine(angle) >> 9;
      // Each row holds x, y, width and height in whole pixels, while speedX and speedY stay in
      // fixed point.
      this.points = new int[4][];
      this.points[0] = new int[4];
      this.points[0][0] = x;
      this.points[0][1] = y;
      this.points[0][2] = this.points[0][3] = this.widths[0];

      // each following point is placed one step further along the angle
      for(int i = 1; i < this.points.length; ++i) {
         this.points[i] = new int[4];
         int prevX = this.points[i - 1][0];
         int prevY = this.points[i - 1][1];
         int step = this.steps[i];
         // step is in whole pixels, so only the 512 trig scale is divided out; a cosine of 512
         // moves the next square 7 pixels.
         int dx = step * GameScreen.cosine(angle) >> 9;
         int dy = step * GameScreen.sine(angle) >> 9;
         this.points[i][0] = prevX + dx;
         this.points[i][1] = prevY + dy;
         this.points[i][2] = this.points[i][3] = this.widths[i];
      }

   }

   /**
    * divisor splits one velocity over several calls. With speed 4 and a cosine of 512, speedX is
    * 1024, and update(2) adds roundFixed(512) = 2 pixels to every square.
    */
   public final void update(int divisor) {
      for(int i = 0; i < this.points.length; ++i) {
         this.points[i][0] += GameUtil.roundFixed(this.speedX / divisor);
         this.points[i][1] += GameUtil.roundFixed(this.speedY / divisor);
      }

   }

   public final void setImage(Image image) {
      this.image = image;
   }

   public final void draw(Graphics g) {
      for(int i = 0; i < this.points.length; ++i) {
         // Each square takes its source corner from a pair in anchors and is centred on its point
         // by subtracting half its size.
         GameUtil.drawRegion(g, this.image, this.anchors[i * 2], this.anchors[i * 2 + 1], this.points[i][2], this.points[i][3], this.points[i][0] - this.points[i][2] / 2, this.points[i][1] - this.points[i][3] / 2, 20);
      }

   }

   /**
    * Returns the live array, so changes made by callers move the drawn squares.
    */
   public final int[][] getPoints() {
      return this.points;
   }
}
