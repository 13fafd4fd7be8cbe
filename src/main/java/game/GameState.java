package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.HitBox;

public abstract class GameState {
  GameScreen game;
  public int timer;
  public byte mode;

  public GameState(GameScreen game) {
    this.timer = 0;
    this.game = game;
  }

  /**
   * Returns a direction on the 512-step circle, folded by the signs of dx and dy: atan2 of the
   * absolute deltas gives 0..128 for a quarter turn, and opposite-signed deltas mirror it to 256 -
   * angle.
   */
  protected static int angleOf(int x1, int y1, int x2, int y2) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    int angle =
        Fixed.toInt(
            Fixed.divFixed(
                    Fixed.atan2Fixed(Fixed.toFixed(Math.abs(dy)), Fixed.toFixed(Math.abs(dx))) << 8,
                    Fixed.PI));
    // dx * dy can overflow for very large coordinates, flipping the sign test.
    if (dx * dy < 0) {
      angle = 256 - angle;
    }

    return angle;
  }

  public boolean canMove(int dir) {
    return false;
  }

  public abstract void enter();

  public abstract void exit();

  public abstract void leave();

  public abstract void update();

  public abstract boolean collides(HitBox ball, HitBox previous);

  protected void resetTimer() {
    this.game.timeLeft = 0;
  }

  public void reset() {
    this.game.lifeBonus = 0;
    this.game.timeBonus = 0;
  }

  public abstract void start();

  public abstract void step();

  /**
   * Picks the ones digit of lives from an 11-pixel-wide digit strip, so 12 lives shows 2.
   */
  public void drawCounter(Graphics g, int x, int y) {
    Image digits = this.game.images[6];
    int digit = this.game.lives % 10;
    GameUtil.drawRegion(g, digits, digit * 11, 0, 11, 15, x + 47, y + 22 - 2, 36);
  }

  public void render(Graphics g, int x, int y) {
    if (this.game != null) {
      this.game.paintBalls(g, x, y);
    }
  }
}
