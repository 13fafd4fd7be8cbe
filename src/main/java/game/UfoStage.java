/*
 * A UFO boss stage. The UFO slides along the top, two fixed bricks block the middle, and up to two
 * enemy bricks respawn in the area between those bricks. enter loads the assets and calls
 * resetTimer, which builds every object. update moves the UFO, speeds up the first ball and
 * respawns enemies, and collides checks the UFO, the fixed bricks and the enemies in that order.
 * step ends the round when the balls or the UFO's eight lives (mode) run out. spawnTimer drives
 * both the respawn delay and the UFO's random turns.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimatedSprite;
import unnamed.Brick;
import unnamed.HitBox;
import unnamed.Item;
import unnamed.SoundManager;
import unnamed.Sprite;
import unnamed.SpriteData;
import unnamed.SpriteState;

final class UfoStage extends GameState {
   /**
    * Indexed by the UFO's remaining lives: the lowest kind a hit may lower the UFO to.
    */
   private final int[] minKinds = new int[]{0, 0, 0, 1, 1, 2, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
   private Image padBrokeImage;
   private SpriteData padBrokeAnim;
   private Brick[] enemies;
   private int spawnTimer;
   private SpriteState ufo = null;
   private final short[] enemyPath;
   private final int[] enemyRect;
   private Brick[] pathEnemies = null;
   private int frameCounter = 0;
   private Image effectImage;
   private SpriteData effectAnim;
   private Image ufoImage;
   private int ufoDirection = 0;

   public UfoStage(GameScreen screen) {
      super(screen);
      short[] path = new short[]{35, 110, 163, 110};
      this.enemyPath = path;
      // With the path above, the enemy area starts at x 35 + 4 + 19 = 58 and y 110 - 38 = 72, and
      // is 163 - 35 - 23 = 105 wide and 49 high.
      this.enemyRect = new int[]{path[0] + 4 + 19, path[1] - 38, path[2] - path[0] - 4 - 19, 49};
   }

   public final void update() {
      ++this.spawnTimer;
      this.moveUfo();
      // Every 160 frames with a ball in play, the first ball moves one step up the ballSpeeds
      // speed table and stops at the last entry.
      if (this.game.balls.size() > 0 && ++this.frameCounter >= 160) {
         this.frameCounter = 0;
         HitBox ball = (HitBox)this.game.balls.elementAt(0);
         if (ball.level < GameUtil.ballSpeeds.length - 1) {
            ++ball.level;
         }

         ball.tick = GameUtil.intToFixed(GameUtil.ballSpeeds[ball.level]);
         ball.changed = true;
      }

      // After at least 80 frames, both enemies are created again even if they are still alive. If
      // the ball is inside the area, the timer is not reset and the check repeats on the next
      // frame.
      if (this.spawnTimer >= 80 && this.game.balls.size() > 0) {
         Item area = new Item(GameUtil.intToFixed(this.enemyRect[0]), GameUtil.intToFixed(this.enemyRect[1]), GameUtil.intToFixed(this.enemyRect[2]), GameUtil.intToFixed(this.enemyRect[3]));
         HitBox ball = (HitBox)this.game.balls.elementAt(0);
         // enemies are respawned only while the ball is outside their area
         if (!ball.collidesWith(area)) {
            if (this.enemies != null) {
               for(int i = 0; i < this.enemies.length; ++i) {
                  this.enemies[i] = null;
               }

               for(int i = 0; i < this.enemies.length; ++i) {
                  if (this.enemies[i] == null) {
                     // Enemy i sits 52 pixels right of the area's left edge for each step of i, at
                     // a random height within it: i = 1 gives x 110 and y from 72 to 120.
                     this.enemies[i] = new Brick(GameUtil.intToFixed(this.enemyRect[0] + i * 52), GameUtil.intToFixed(this.enemyRect[1] + GameUtil.randomBelow(this.enemyRect[3])));
                  }
               }
            }

            this.spawnTimer = 0;
         }
      }
   }

   public final boolean collides(HitBox ball, HitBox previous) {
      int ufoBottom = this.ufo.posY + this.ufo.height;
      boolean hit = false;
      // A ball at or above the UFO's bottom edge is checked against the UFO only and the method
      // returns, so bricks are not tested on that frame.
      if (ball.posY <= ufoBottom) {
         boolean hitUfo;
         if (hitUfo = ball.collidesWith(this.ufo)) {
            // Each hit on the UFO removes one life. While lives remain, the UFO kind is lowered
            // one step toward the minKinds entry for that life count.
            --this.mode;
            SoundManager.getInstance().playSe(0, false);
            // After the first hit mode is 7 and minKinds[7] is 3, so a kind-4 UFO drops to kind 3
            // and a kind-3 UFO stays.
            if (this.mode >= 1 && this.ufo.getKind() > this.minKinds[this.mode] && this.ufo.getKind() >= 1) {
               --this.ufo.kind;
            }

            this.game.spriteList.addElement(GameUtil.createSprite(this.effectAnim, this.effectImage, false, (byte)3, GameUtil.roundFixed(ball.centerX()), GameUtil.roundFixed(ball.centerY()), (short)0));
            // The angle is mirrored vertically as 512 - angle. Angle 384 is given a fixed new value
            // instead.
            if (ball.angle == 384) {
               ball.angle = 126;
            } else {
               // For example 300 becomes 212. Without the check, 384 would become 128.
               ball.angle = 512 - ball.angle;
            }

            // Both values are fixed point, so the ball is placed 1/256 pixel below the UFO, which
            // keeps it from hitting again on the next check.
            ball.posY = this.ufo.posY + this.ufo.height + 1;
            ball.changed = true;
         }

         return hitUfo;
      }

      // The two path bricks are tested as fixed 19 by 9 boxes. They bounce the ball but are never
      // removed.
      for(int i = 0; i < this.enemyPath.length / 2; ++i) {
         Item rect = new Item(GameUtil.intToFixed(this.enemyPath[i * 2]), GameUtil.intToFixed(this.enemyPath[i * 2 + 1]), GameUtil.intToFixed(19), GameUtil.intToFixed(9));
         if (hit = ball.collidesWith(rect)) {
            Sprite sprite = new Sprite();
            sprite.load(this.effectAnim);
            sprite.setImage(this.effectImage);
            sprite.setSequence((byte)0);
            sprite.setLooping(false);
            // The offsets 9 and 4 put the effect near the centre of a 19 by 9 brick.
            AnimatedSprite effect = new AnimatedSprite(sprite, this.enemyPath[i * 2] + 9, this.enemyPath[i * 2 + 1] + 4, (short)0);
            this.game.spriteList.addElement(effect);
            ball.bounceOff(previous, rect);
            ball.changed = true;
            SoundManager.getInstance().playSe(8, false);
            break;
         }
      }

      if (!hit && this.enemies != null) {
         for(int i = 0; i < this.enemies.length; ++i) {
            // Only the first enemy hit is handled. It adds the score for cellPoints[17] and is
            // removed until the next respawn.
            if (this.enemies[i] != null && (hit = this.enemies[i].overlaps(ball))) {
               this.game.score += this.game.cellPoints[17];
               Sprite sprite = new Sprite();
               sprite.load(this.effectAnim);
               sprite.setImage(this.effectImage);
               sprite.setSequence((byte)3);
               sprite.setLooping(false);
               AnimatedSprite effect = new AnimatedSprite(sprite, GameUtil.roundFixed(this.enemies[i].left) + 9, GameUtil.roundFixed(this.enemies[i].top) + 4, (short)0);
               this.game.spriteList.addElement(effect);
               ball.bounceOffRect(previous, this.enemies[i]);
               ball.changed = true;
               SoundManager.getInstance().playSe(0, false);
               this.enemies[i] = null;
               break;
            }
         }
      }

      return hit;
   }

   public final void step() {
      // With no ball left, a life is lost and the paddle is replaced by a breaking animation. With
      // lives left, animFrame 0 restarts the round; otherwise state 23 is set.
      if (this.game.balls.size() == 0) {
         --this.game.lives;
         this.game.spriteList.addElement(GameUtil.createSprite(this.padBrokeAnim, this.padBrokeImage, false, (byte)0, GameUtil.roundFixed(this.game.player.centerX()), GameUtil.roundFixed(this.game.player.centerY()), (short)0));
         this.game.player.release();
         this.game.player = null;
         if (this.game.lives <= 0) {
            this.game.setState(23);
         } else {
            this.game.animFrame = 0;
         }

      } else {
         // When the UFO has no lives left, it is replaced by the same breaking animation and state
         // 24 is set.
         if (this.mode <= 0) {
            this.game.spriteList.addElement(GameUtil.createSprite(this.padBrokeAnim, this.padBrokeImage, false, (byte)0, GameUtil.roundFixed(this.ufo.centerX()), GameUtil.roundFixed(this.ufo.centerY()), (short)0));
            this.ufo.release();
            this.ufo = null;
            this.game.setState(24);
         }

      }
   }

   /**
    * Drops every reference the stage loaded or built so the images and objects can be collected.
    */
   public final void exit() {
      if (this.pathEnemies != null) {
         for(int i = 0; i < this.pathEnemies.length; ++i) {
            this.pathEnemies[i] = null;
         }

         this.pathEnemies = null;
      }

      if (this.ufo != null) {
         this.ufo.setImage(null);
         this.ufo = null;
      }

      this.game.mapImage = null;
      if (this.enemies != null) {
         for(int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i] = null;
         }
      }

      this.enemies = null;
      this.effectImage = null;
      this.effectAnim = null;
      this.ufoImage = null;
      this.padBrokeAnim = null;
      this.padBrokeImage = null;
   }

   public final void enter() {
      try {
         this.game.loadMapImage();
         this.effectImage = Image.createImage("/animation/effect.png");
         this.effectAnim = new SpriteData("".getClass().getResourceAsStream("/animation/effect.dat"));
         this.ufoImage = GameUtil.loadImage("/boss/ufo");
         this.padBrokeImage = GameUtil.loadImage("/animation/pad_broke");
         this.padBrokeAnim = new SpriteData("".getClass().getResourceAsStream("/animation/pad_broke.dat"));
      } catch (Exception e) {
         e.printStackTrace();
      }

      // resetTimer reads ufoImage's size, so the images must be loaded first.
      this.resetTimer();
   }

   public final void drawCounter(Graphics g, int x, int y) {
      super.drawCounter(g, x, y);

      for(int i = 0; i < 8; ++i) {
         if (i >= this.mode) {
            // Icons go from right to left, 16 pixels apart: i = 0 at x + 161, i = 7 at x + 49,
            // anchored bottom-left. Lost lives use the source region at x 11 and remaining lives
            // the one at x 0.
            GameUtil.drawRegion(g, this.game.bossLifeImage, 11, 0, 11, 10, x + 177 - (i + 1 << 4), y + 36, 36);
         } else {
            GameUtil.drawRegion(g, this.game.bossLifeImage, 0, 0, 11, 10, x + 177 - (i + 1 << 4), y + 36, 36);
         }
      }

   }

   public final void render(Graphics g, int x, int y) {
      if (this.pathEnemies != null) {
         for(int i = 0; i < this.enemyPath.length / 2; ++i) {
            if (this.pathEnemies[i] != null) {
               GameUtil.drawRegion(g, this.game.mapImage, 19, 9, 19, 9, this.enemyPath[i * 2] + x, this.enemyPath[i * 2 + 1] + y, 20);
            }
         }
      }

      if (this.enemies != null) {
         for(int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null) {
               GameUtil.drawRegion(g, this.game.mapImage, 95, 18, 19, 9, x + GameUtil.roundFixed(this.enemies[i].left), y + GameUtil.roundFixed(this.enemies[i].top), 20);
            }
         }
      }

      if (this.ufo != null && this.ufo.kind >= 0) {
         // The UFO is drawn before super.render, so whatever the base class draws appears on top
         // of it.
         g.drawImage(this.ufo.getImage(), GameUtil.roundFixed(this.ufo.posX) + x, GameUtil.roundFixed(this.ufo.posY) + y, 0);
      }

      super.render(g, x, y);
   }

   public final void leave() {
      this.moveUfo();
   }

   /**
    * Replaces each live enemy and path brick with a burst effect, then empties both arrays, so
    * render draws neither until resetTimer rebuilds them.
    */
   public final void dropEnemies() {
      if (this.enemies != null) {
         for(int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null) {
               this.game.spriteList.addElement(GameUtil.createSprite(this.effectAnim, this.effectImage, false, (byte)3, GameUtil.roundFixed(this.enemies[i].getCenterX()), GameUtil.roundFixed(this.enemies[i].getCenterY()), (short)0));
               this.enemies[i] = null;
            }
         }

         this.enemies = null;
      }

      if (this.pathEnemies != null) {
         for(int i = 0; i < this.pathEnemies.length; ++i) {
            if (this.pathEnemies[i] != null) {
               this.game.spriteList.addElement(GameUtil.createSprite(this.effectAnim, this.effectImage, false, (byte)3, GameUtil.roundFixed(this.pathEnemies[i].getCenterX()), GameUtil.roundFixed(this.pathEnemies[i].getCenterY()), (short)0));
               this.pathEnemies[i] = null;
            }
         }

         this.pathEnemies = null;
      }

   }

   public final void start() {
      this.game.resetRound();
      this.game.repositionBall();
   }

   public final void resetTimer() {
      super.resetTimer();
      // Lives return to 3 only if they ran out, so a lost round keeps its remaining count.
      if (this.game.lives <= 0) {
         this.game.lives = 3;
      }

      this.game.timeLeft = 180;
      this.ufoDirection = 0;
      this.game.score = 0;
      this.game.animFrame = -1;

      if (this.enemies != null) {
         for(int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i] = null;
         }
      }

      // The enemy slots start empty, so the first enemies appear only after the 80-frame respawn
      // delay in update.
      this.enemies = new Brick[2];

      for(int i = 0; i < this.enemies.length; ++i) {
         this.enemies[i] = null;
      }

      this.spawnTimer = 0;
      this.frameCounter = 0;
      if (this.pathEnemies != null) {
         for(int i = 0; i < this.pathEnemies.length; ++i) {
            this.pathEnemies[i] = null;
         }
      }

      this.pathEnemies = null;
      if (this.pathEnemies == null) {
         this.pathEnemies = new Brick[this.enemyPath.length / 2];

         for(int i = 0; i < this.pathEnemies.length; ++i) {
            this.pathEnemies[i] = new Brick(GameUtil.intToFixed(this.enemyPath[i * 2]), GameUtil.intToFixed(this.enemyPath[i * 2 + 1]));
         }
      }

      this.ufo = null;
      this.ufo = new SpriteState();
      this.ufo.update();
      this.ufo.setImage(this.ufoImage);
      this.ufo.setSize(GameUtil.intToFixed(this.ufoImage.getWidth()), GameUtil.intToFixed(this.ufoImage.getHeight()));
      // 114 is half of the 228-pixel field, so the UFO starts centred at the top, moving 5 pixels
      // per step.
      this.ufo.setPosition(GameUtil.intToFixed(114) - this.ufo.width / 2, GameUtil.intToFixed(0));
      this.ufo.tick = GameUtil.intToFixed(5);
      this.mode = 8;
      // 110 + 110 + 3 = 223.
      this.timer = this.enemyPath[1] + this.enemyPath[3] + 3;
   }

   public final void reset() {
      super.reset();
      GameScreen screen = this.game;
      int bonus;
      if (this.game.timeLeft > 0) {
         // Each second left is worth 30 points, so 100 seconds gives a bonus of 3000.
         bonus = this.game.timeLeft * 30;
      } else {
         bonus = 0;
      }

      screen.timeBonus = bonus;
   }

   private void moveUfo() {
      if (this.game.balls.size() > 0) {
         int direction = 0;
         HitBox ball = (HitBox)this.game.balls.elementAt(0);
         // When the ball is at y 65 or more, the UFO keeps a random direction of -1, 0 or 1 and
         // picks a new one on frames where spawnTimer % 5 is 2.
         if (ball.posY >= GameUtil.intToFixed(65)) {
            if (this.spawnTimer % 5 == 2) {
               this.ufoDirection = GameUtil.randomRange(-1, 2);
            }

            direction = this.ufoDirection;
         } else {
            int margin = GameUtil.intToFixed(3);
            // When the ball is higher, the UFO moves away from it only if the ball's centre is
            // within the UFO's span, widened by half the ball's width plus 3 pixels. A ball at or
            // right of the UFO's centre sends it left.
            if (ball.centerX() >= this.ufo.posX - ball.width / 2 - margin && ball.centerX() <= this.ufo.posX + this.ufo.width + ball.width / 2 + margin) {
               if (ball.centerX() >= this.ufo.centerX()) {
                  direction = -1;
               } else {
                  direction = 1;
               }
            }
         }

         this.ufo.posX += this.ufo.tick * direction;
         // Keeps the UFO inside 0 to 228 pixels.
         if (this.ufo.posX <= 0) {
            this.ufo.posX = 0;
         } else if (this.ufo.posX + this.ufo.width >= GameUtil.intToFixed(228)) {
            this.ufo.posX = GameUtil.intToFixed(228) - this.ufo.width;
         }

      }
   }
}
