/*
 * Extends Item with a second position, a speed and a size; the three-argument constructor sets
 * only the position and the speed.
 */
package game;

import unnamed.Item;

final class Body extends Item {
  public int posX2;
  public int posY2;
  public int speed;
  public int sizeW;
  public int sizeH;

  public Body() {
    this.posX2 = 0;
    this.posY2 = 0;
    this.sizeW = 0;
    this.sizeH = 0;
  }

  public Body(int x, int y, int speed) {
    this.posX2 = x;
    this.posY2 = y;
    this.speed = speed;
  }
}
