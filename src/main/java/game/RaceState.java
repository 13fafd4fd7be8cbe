/*
 * Runs a scrolling race stage in which distance is a fixed-point offset that counts down toward
 * zero while the map, player, shield and shots are drawn relative to it. enter loads resources and
 * calls resetTimer, which sets distance to its starting value and positions everything through
 * setup; update then scrolls by dir times speed on each call. step watches for the player or a
 * ball touching a solid cell and flags it by zeroing game.animFrame, which finishLap turns into a
 * lost life and a roll-back toward a checkpoint. Reaching zero lives or zero distance switches the
 * game to another state, and exit releases the shared resources and the game reference.
 */
package game;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimatedSprite;
import unnamed.Brick;
import unnamed.CountingSprite;
import unnamed.HitBox;
import unnamed.Item;
import unnamed.Sprite2;
import unnamed.SpriteData;
import unnamed.ValueSprite;

final class RaceState extends GameState {
  /**
   * Checkpoint distances in ascending order; the last one equals startPos.
   */
  private final int[] thresholds = {
    GameUtil.intToFixed(819), GameUtil.intToFixed(1359), GameUtil.intToFixed(1800)
  };
  private int segment;
  private final int startPos = GameUtil.intToFixed(1800);
  private int distance;
  private int speed;
  private int dir;
  private final int unitStep = GameUtil.intToFixed(1);

  public RaceState(GameScreen game) {
    super(game);
  }

  public final boolean collides(HitBox ball, HitBox previous) {
    boolean hit = false;
    int hitIndex;
    // findHitCell returns the index of the cell hit, or -1 when there is none.
    if ((hitIndex = this.game.mapGrid.findHitCell(ball, previous)) >= 0) {
      hit = true;
      // Only the low 16 bits of the returned value index the cell.
      this.game.onTileHit(ball, this.game.mapGrid.getCell(hitIndex & 0xFFFF));
      ball.changed = true;
      // Putting the ball back at its previous position keeps it from staying inside the cell it
      // hit.
      ball.posX = previous.posX;
      ball.posY = previous.posY;
    }

    return hit;
  }

  public final void leave() {}

  public final void resetTimer() {
    super.resetTimer();
    // Restores three lives when none are left, so a restart does not begin already lost.
    if (this.game.lives <= 0) {
      this.game.lives = 3;
    }

    this.distance = this.startPos;
    this.setup();
  }

  public final void reset() {
    // Two lives left give a bonus of 2000.
    this.game.lifeBonus = this.game.lives * 1000;
    this.game.timeBonus = 0;
  }

  public final void start() {
    if (this.game.lives >= 1) {
      this.game.resetRound();
      this.game.repositionBall();
      // Resumes from the checkpoint that finishLap stored in segment, before setup resets segment
      // to -1.
      this.distance = this.thresholds[this.segment];
      this.speed = this.unitStep;
      this.setup();
    }
  }

  private void setup() {
    this.speed = this.unitStep;
    this.segment = -1;
    this.dir = -1;
    this.game.loadMapData("/boss/race.glm");
    // The timer starts at the distance in whole units plus 252. Positions are in world coordinates
    // and render subtracts distance, so the player appears 14 above the 252 line, the ball rests
    // on top of the player and the shield sits 3 above that line.
    this.timer = GameUtil.roundFixed(this.distance) + 252;
    GameScreen.player.posY = this.distance + GameUtil.intToFixed(252) - GameUtil.intToFixed(14);
    this.game.mainBall.posY = GameScreen.player.posY - this.game.mainBall.height;
    this.game.shield.posY = this.distance + GameUtil.intToFixed(252) - GameUtil.intToFixed(3);
  }

  public final void step() {
    if (this.game.balls.size() == 0) {
      this.game.animFrame = 0;
    }

    // Losing all lives is checked before reaching the finish.
    if (this.game.lives <= 0) {
      this.game.setState(23);
    } else if (this.distance == 0) {
      this.game.setState(24);
    } else {
      boolean hitPlayer = false;
      GameState rs = this;
      if (GameScreen.player != null) {
        boolean hit = false;
        // Checks the cells in the player's top row, from its left column across its width; the
        // extra cell covers a partial overlap, so a width of 2.5 bricks checks 3 cells.
        int col = GameScreen.player.posX / Brick.WIDTH;
        int row = GameScreen.player.posY / Brick.HEIGHT;
        int dist = GameScreen.player.width / Brick.WIDTH;

        for (int i = 0; i < dist + 1; ++i) {
          Brick cell = rs.game.mapGrid.getCell(row * GameScreen.mapWidth + col + i);
          if (cell.getTypeId() != 0 && cell.overlaps(GameScreen.player)) {
            // animFrame 0 is the signal that finishLap reacts to.
            rs.game.animFrame = 0;
            hit = true;
            break;
          }
        }

        hitPlayer = hit;
      }

      boolean hit = hitPlayer;
      if (!hitPlayer) {
        rs = this;
        if (this.game.balls.size() > 0) {
          for (int i = 0; i < rs.game.balls.size(); ++i) {
            HitBox ball = (HitBox) rs.game.balls.elementAt(i);
            hit = false;
            // Only the row under the ball's top edge is tested, at the columns of its left and
            // right edges.
            int rowx = ball.posY / Brick.HEIGHT;
            int colx = ball.posX / Brick.WIDTH;
            int distx = (ball.posX + ball.width) / Brick.WIDTH;
            if (rs.game.mapGrid.getCell(rowx * GameScreen.mapWidth + colx).getTypeId() != 0) {
              // The cell's box is rebuilt from its column and row at a spacing of 19 and 9 units
              // before the exact overlap test.
              HitBox cellHitBox =
                  new HitBox(
                      GameUtil.intToFixed(colx * 19),
                      GameUtil.intToFixed(rowx * 9),
                      Brick.WIDTH,
                      Brick.HEIGHT);
              hit = cellHitBox.collidesWith(ball);
            } else if (rs.game.mapGrid.getCell(rowx * GameScreen.mapWidth + distx).getTypeId() != 0) {
              HitBox cellHitBox =
                  new HitBox(
                      GameUtil.intToFixed(distx * 19),
                      GameUtil.intToFixed(rowx * 9),
                      Brick.WIDTH,
                      Brick.HEIGHT);
              hit = cellHitBox.collidesWith(ball);
            }

            if (hit) {
              rs.game.animFrame = 0;
              break;
            }
          }
        }
      }
    }
  }

  /**
   * When a hit has been flagged, plays the broken-pad animation at the player's position, removes
   * the player and takes a life; if lives remain, it empties the play lists and reverses dir so
   * the stage rolls back.
   */
  public final void finishLap() {
    if (this.game.animFrame == 0) {
      this.game
          .spriteList
          .addElement(
              GameUtil.createSprite(
                  this.game.padBrokeAnim,
                  this.game.padBrokeImage,
                  false,
                  (byte) 0,
                  GameUtil.roundFixed(GameScreen.player.centerX()),
                  GameUtil.roundFixed(GameScreen.player.centerY()),
                  (short) 0));
      GameScreen.player.release();
      GameScreen.player = null;
      --this.game.lives;
      if (this.game.lives > 0) {
        this.game.effectList.removeAllElements();
        this.game.shots.removeAllElements();
        this.game.balls.removeAllElements();
        this.game.shield.adjustCount(false);
        this.game.dropItems.removeAllElements();
        this.dir = 1;

        // Picks the first checkpoint at or beyond the current distance, and a speed that covers
        // the gap in 36 steps; for example, a gap of 3600 gives 100 per step, and integer division
        // can leave a remainder.
        for (int i = 0; i < this.thresholds.length; ++i) {
          if (this.distance <= this.thresholds[i]) {
            this.segment = i;
            int diff = this.thresholds[i] - this.distance;
            this.speed = diff / (9 * 4);
            break;
          }
        }
      }
    }

    if (this.game.lives > 0) {
      // Moves distance by one step in the current direction on every call while lives remain, hit
      // or not.
      this.distance += this.dir * this.speed;
    }
  }

  /**
   * direction is -1 or 1; any other value leaves posX unchanged and returns false.
   * Returns true when a solid tile stopped the move.
   */
  public final boolean move(int direction, int step) {
    boolean blocked = false;
    int newX = GameScreen.player.posX + direction * step;
    int onX = 0;
    if (direction == -1) {
      // onX is the column of the edge that leads the move.
      onX = newX / Brick.WIDTH;
    } else if (direction == 1) {
      onX = (newX + GameScreen.player.width) / Brick.WIDTH;
    }

    // Tests both rows the player spans, at its top and bottom edges.
    int onY1 = GameScreen.player.posY / Brick.HEIGHT;
    int onY2 = (GameScreen.player.posY + GameScreen.player.height) / Brick.HEIGHT;
    Brick topStop = this.game.mapGrid.getCell(onY1 * GameScreen.mapWidth + onX);
    Brick btmStop = this.game.mapGrid.getCell(onY2 * GameScreen.mapWidth + onX);
    if (direction == -1) {
      // Empty cells give 0, so the larger left edge is the nearer solid wall, and the player is
      // placed just to the right of it.
      int leftX1 = topStop.getTypeId() != 0 ? topStop.left : 0;
      int leftX2 = btmStop.getTypeId() != 0 ? btmStop.left : 0;
      int stopX = leftX1 <= leftX2 ? leftX2 : leftX1;
      if (stopX > 0) {
        blocked = true;
        GameScreen.player.posX = stopX + Brick.WIDTH;
      } else {
        GameScreen.player.posX = newX;
      }
    } else if (direction == 1) {
      // An empty cell counts as its own right edge, and the smaller limit is the nearer one. If
      // the player's right edge would pass it, the player stops flush against it: with a limit of
      // 100, width 30 and newX 80, posX becomes 70.
      int rightX1 =
          topStop.getTypeId() != 0 ? topStop.left : topStop.left + Brick.WIDTH;
      int rightX2 =
          btmStop.getTypeId() != 0 ? btmStop.left : btmStop.left + Brick.WIDTH;
      int stopX = rightX1 >= rightX2 ? rightX2 : rightX1;
      if (stopX < GameScreen.player.width + newX) {
        blocked = true;
        GameScreen.player.posX = stopX - GameScreen.player.width;
      } else {
        GameScreen.player.posX = newX;
      }
    }

    return blocked;
  }

  public final int getDistance() {
    return this.distance;
  }

  public final void exit() {
    GameScreen.mapImage = null;
    if (this.game.mapGrid != null) {
      this.game.mapGrid.clear();
      this.game.mapGrid = null;
    }

    if (this.game.effectList != null) {
      this.game.effectList.removeAllElements();
    }

    this.game.shield = null;
    // After this the state holds no game reference, so its other methods can no longer be used.
    this.game = null;
  }

  public final void enter() {
    GameScreen.loadMapImage();
    this.game.loadEffects();
    this.game.loadItems();

    // A failure here is swallowed, so resetTimer still positions the stage.
    try {
      this.game.shield =
          new CountingSprite(
              0,
              this.startPos + GameUtil.intToFixed(249),
              GameUtil.intToFixed(228),
              GameUtil.intToFixed(3));
      this.game.padBrokeImage = GameUtil.loadImage("/animation/pad_broke");
      this.game.padBrokeAnim =
          new SpriteData(this.getClass().getResourceAsStream("/animation/pad_broke.dat"));
    } catch (Exception er) {
    }

    this.resetTimer();
  }

  public final void update() {
    this.game.updateEffects();
    this.game.handleMapItems();
    // Scrolls first, then clamps. While moving forward (dir -1) the timer drops once per update
    // until distance is clamped at 0, which step treats as the finish; while rolling back (dir 1)
    // the timer is held at 0.
    this.distance += this.dir * this.speed;
    if (this.dir == -1) {
      this.timer -= this.distance > 0 ? 1 : 0;
      this.distance = this.distance > 0 ? this.distance : 0;
    } else if (this.dir == 1) {
      this.timer = 0;
    }

    // The player, shield and shots move with the scroll so their place on screen stays fixed; none
    // of them move on the update where distance reaches 0.
    if (GameScreen.player != null && this.distance > 0) {
      GameScreen.player.posY += this.dir * this.speed;
    }

    if (this.game.shield != null && this.distance > 0) {
      this.game.shield.posY += this.dir * this.speed;
    }

    if (this.distance > 0 && this.game.shots.size() > 0) {
      for (int i = 0; i < this.game.shots.size(); ++i) {
        Sprite2 shot = (ValueSprite) this.game.shots.elementAt(i);
        shot.posY += this.dir * this.speed;
      }
    }
  }

  public final void drawCounter(Graphics g, int x, int y) {
    super.drawCounter(g, x, y);
  }

  public final void render(Graphics g, int x, int y) {
    // The shield is drawn as a white bar only when its counter is 1.
    if (this.game.shield != null && this.game.shield.counter == 1) {
      g.setColor(0xFFFFFF);
      int sx = x + GameUtil.roundFixed(this.game.shield.posX);
      int sy = y + GameUtil.roundFixed(this.game.shield.posY - this.distance);
      int w = GameUtil.roundFixed(this.game.shield.width);
      int h = GameUtil.roundFixed(this.game.shield.height);
      g.fillRect(sx, sy, w, h);
    }

    // First visible row, at 9 units per row. 29 rows are drawn unless rowStart + 29 would exceed
    // 228, in which case 28 are drawn.
    int rowStart = GameUtil.roundFixed(this.game.mapGrid.getCell(0).top + this.distance) / 9;
    int rowEnd = rowStart + 29 <= 228 ? rowStart + 29 : rowStart + 28;

    int mapX;
    for (mapX = rowStart * GameScreen.mapWidth; mapX < rowEnd * GameScreen.mapWidth; ++mapX) {
      if (this.game.mapGrid.getCell(mapX).getTypeId() != 0) {
        byte tile = this.game.mapGrid.getCell(mapX).getTile();
        int tileX = x + GameUtil.roundFixed(this.game.mapGrid.getCell(mapX).left);
        int tileY = y + GameUtil.roundFixed(this.game.mapGrid.getCell(mapX).top - this.distance);
        // Anchor 20 places the tile by its top-left corner.
        this.game.drawMapTile(g, tile, tileX, tileY, 20);
      }
    }

    if (this.game.balls.size() > 0) {
      for (mapX = 0; mapX < this.game.balls.size(); ++mapX) {
        HitBox ball = (HitBox) this.game.balls.elementAt(mapX);
        int bx = x + GameUtil.roundFixed(ball.posX);
        int by = y + GameUtil.roundFixed(ball.posY - this.distance);
        ball.animator.draw(g, bx, by, (short) 0);
      }
    }

    // A negative phase hides the player.
    if (GameScreen.player != null && GameScreen.player.phase >= 0) {
      int px = x + GameUtil.roundFixed(GameScreen.player.centerX());
      int py = y + GameUtil.roundFixed(GameScreen.player.posY - this.distance);
      GameScreen.player.animator.draw(g, px, py, (short) 0);
      if (GameScreen.player.target != null) {
        GameScreen.player.target.draw(g, px, py, (short) 0);
      }
    }

    if (this.game.shots != null && this.game.shots.size() > 0) {
      for (int i2 = 0; i2 < this.game.shots.size(); ++i2) {
        ValueSprite shot = (ValueSprite) this.game.shots.elementAt(i2);
        int bx = x + GameUtil.roundFixed(shot.centerX());
        int by = y + GameUtil.roundFixed(shot.posY - this.distance);
        shot.animator.draw(g, bx, by, (short) 0);
      }
    }

    int i;
    if (this.game.dropItems != null && this.game.dropItems.size() > 0) {
      for (i = 0; i < this.game.dropItems.size(); ++i) {
        Item item = (Item) this.game.dropItems.elementAt(i);
        int itemX = x + GameUtil.roundFixed(item.centerX());
        int itemY = y + GameUtil.roundFixed(item.centerY() - this.distance);
        item.animator.draw(g, itemX, itemY, (short) 0);
      }
    }

    if (this.game.spriteList != null && this.game.spriteList.size() > 0) {
      for (i = 0; i < this.game.spriteList.size(); ++i) {
        AnimatedSprite sprite = (AnimatedSprite) this.game.spriteList.elementAt(i);
        // Sprites take the scroll as part of their y offset rather than through a per-position
        // subtraction.
        sprite.draw(g, x, y - GameUtil.roundFixed(this.distance));
      }
    }
  }
}
