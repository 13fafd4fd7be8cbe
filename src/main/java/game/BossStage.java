/*
 * Runs a boss round with a boss sprite at the top, an 18-brick wall around it, and a lower grid of
 * 20 bricks in five rows of four. enter builds the sprites and brick arrays, resetTimer gives the
 * boss ten lives and fills the wall, and start places the paddle and ball. After that, update,
 * collides, step and render run each frame. The field mode holds the remaining boss life and
 * indexes slotTiles and refillDelays, so each boss hit changes the refill tile, the refill delay
 * and, at lives 7 and 3, the ball speed. step moves to state 23 when lives run out and to state 24
 * when the boss life reaches zero.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Brick;
import unnamed.HitBox;
import unnamed.Sprite;
import unnamed.Sprite2;
import unnamed.SoundManager;
import unnamed.SpriteData;

final class BossStage extends GameState
{
    // slot tile per remaining boss life
    private byte[] slotTiles = { 2, 2, 2, 2, 3, 3, 3, 3, 1, 1, 1 };
    /**
     * Frames to wait after a boss hit before the wall is rebuilt, indexed by mode / 3: mode 10 or
     * 9 gives 20, mode 8 to 6 gives 19, and mode 5 down to 0 gives 18.
     */
    private short[] refillDelays = { 18, 18, 19, 20 };

    /**
     * Counts update calls since resetTimer; every 28th frame drives the grid refill and restarts
     * the boss animation.
     */
    private int frameCounter;
    
    private Image tigerImage;
    private SpriteData tigerData;
    
    private Image effectImage;
    private SpriteData effectData;
    
    private Sprite2 boss;
    
    private Image padBrokeImage;
    private SpriteData padBrokeData;
    
    /**
     * Zero while idle; a boss hit sets it to 1, and update then counts it up until the wall
     * refills.
     */
    private int hitTimer;

    /**
     * Top-left x, y pairs of the 20 grid bricks, in five rows of four with y 82, 102, 122, 142 and
     * 162; leftSlots[i] uses pair i.
     */
    private short[] leftSlotCoords = { 180, 82,  130, 82,  80, 82,  30, 82,
                                        49, 102,  99, 102, 149, 102, 199, 102,
                                       161, 122, 111, 122, 61, 122,  11, 122,
                                        30, 142,  80, 142, 130, 142, 180, 142,
                                       199, 162, 149, 162, 99, 162,  49, 162 };
    
    /**
     * Top-left x, y pairs of the 18 wall bricks, running down the column at x 62, across the row
     * at y 66 and up the column at x 147.
     */
    private short[] rightSlotCoords = { 62, 0,
                                        62, 9,
                                        62, 18,
                                        62, 28,
                                        62, 38,
                                        62, 48,
                                        62, 57,
                                        76, 66,
                                        95, 66,
                                        114, 66,
                                        133, 66,
                                        147, 57,
                                        147, 48,
                                        147, 38,
                                        147, 28,
                                        147, 18,
                                        147, 9,
                                        147, 0
    };
    
    /**
     * Row boundaries used by collides: the top y of rows 0 to 3 plus 9, giving 91, 111, 131 and
     * 151.
     */
    private int[] slotRowYs;
    
    private Brick[] rightSlots;
    private Brick[] leftSlots;

    public BossStage(GameScreen screen)
    {
        super(screen);
        // Indices 1, 9, 17 and 25 are the y values of pairs 0, 4, 8 and 12, the first brick of
        // each of the first four rows.
        this.slotRowYs = new int[] { this.leftSlotCoords[1] + 9, this.leftSlotCoords[9] + 9, this.leftSlotCoords[17] + 9, this.leftSlotCoords[25] + 9 };
    }

    public final void update()
    {
        ++this.frameCounter;
        if (this.frameCounter % 28 == 1)
        {
            // Picks grid bricks in turn: frame 1 gives brick 0, frame 29 gives 29 / 28 = 1, and
            // after 20 ticks the index wraps to 0.
            int idx = this.frameCounter / 28 % this.leftSlots.length;
            // Only an empty brick is refilled, using the tile for the current boss life.
            if (this.leftSlots[idx].getTile() == 0)
            {
                this.leftSlots[idx].setTile(this.slotTiles[this.mode]);
                this.leftSlots[idx].setTypeId((byte) 12);
            }

            this.boss.animator.setSequence((byte) 0);
            this.boss.animator.setLooping(false);
        }
        
        if (this.boss.animator.isSequenceEnded())
        {
            // When a sequence ends, picks sequence 1 or 2 from the clock; because the time is
            // shifted right by 9, the choice flips every 512 ms.
            this.boss.animator.setSequence((byte) (int) (1L + (System.currentTimeMillis() >> 9) % 2L));
            this.boss.animator.setLooping(false);
        }

        if (this.hitTimer > 0)
        {
            ++this.hitTimer;
        }

        // The refill waits for the delay and also until the first ball is below y 77, so the wall
        // is not rebuilt while that ball is in the upper area.
        if (this.hitTimer >= this.refillDelays[this.mode / 3])
        {
            HitBox ballBox = (HitBox) game.balls.elementAt(0);
            if (ballBox.posY > GameUtil.intToFixed(77))
            {
                for (int i = 0; i < this.rightSlots.length;++i)
                {
                	this.rightSlots[i].setTile(this.slotTiles[this.mode]);
                }

                this.hitTimer = 0;
            }
        }
    }

    /**
     * Tests one ball against the bricks and the boss, bouncing it and restoring its previous
     * position on a hit; every path returns false, and each call hits at most one brick or the
     * boss.
     */
    public final boolean collides(HitBox ball, HitBox previous)
    {
        boolean hit = false;
        // Fixed-point y 77 splits the field: at or above it, only the wall and the boss are
        // tested; below it, only the grid is tested.
        if (ball.posY <= GameUtil.intToFixed(77))
        {
        	for (int i = 0; i < this.rightSlots.length;++i)
            {
                // Empty bricks are skipped, and the first wall brick hit ends the method at once.
                if (this.rightSlots[i].getTile() != 0 && (hit = ball.collidesWithRect(this.rightSlots[i])))
                {
                    this.game.spriteList.addElement(GameUtil.createSprite(effectData, this.effectImage, false, (byte) 3, GameUtil.roundFixed(this.rightSlots[i].getCenterX()), GameUtil.roundFixed(this.rightSlots[i].getCenterY()), (short) 0));
                    ball.changed = true;
                    ball.bounceOffRect(previous, this.rightSlots[i]);
                    ball.posX = previous.posX;
                    ball.posY = previous.posY;
                    SoundManager.getInstance().playSe(0, false);
                    this.rightSlots[i].setTile((byte) 0);
                    return false;
                }
            }
        	
        	if (!hit)
        	{
        		// The boss box is kept in whole pixels, so it is converted to fixed point to match
        		// the ball.
        		Sprite2 lifeBox = new HitBox(GameUtil.intToFixed(this.boss.posX), GameUtil.intToFixed(this.boss.posY), 
        				GameUtil.intToFixed(this.boss.width), GameUtil.intToFixed(this.boss.height));
        		
        		if (hit = ball.collidesWith(lifeBox))
        		{
        			// Each hit takes one boss life, and from here on the new mode selects the
        			// slotTiles and refillDelays entries.
        			--this.mode;
        			
        			this.hitTimer = 1;
                    game.spriteList.addElement(GameUtil.createSprite(effectData, effectImage, false, (byte) 0, GameUtil.roundFixed(lifeBox.centerX()), GameUtil.roundFixed(lifeBox.centerY()), (short) 0));
                    
        			ball.changed = true;
                    ball.bounceOff(previous, lifeBox);
                    ball.posX = previous.posX;
                    ball.posY = previous.posY;
                    
                    // Going from 8 to 7 lives raises the ball to ballSpeeds[2]; going from 4 to 3
                    // sets ballSpeeds[3] and also lowers player.kind by one.
                    if (this.mode == 7)
                    {
                        ball.tick = GameUtil.intToFixed(GameUtil.ballSpeeds[2]);
                    } else if (this.mode == 3)
                    {
                        ball.tick = GameUtil.intToFixed(GameUtil.ballSpeeds[3]);
                        GameScreen.player.kind--;
                    }
                    
                    SoundManager.getInstance().playSe(0, false);
        		}
        	}
        	
            return false;
        }

        // only the four slots of the row the ball is in can be hit
        int slotAccessor = 16;
        // Picks the first row whose boundary lies below the ball; with the ball at y 115, 91 and
        // 111 are passed and 131 matches, so bricks 8 to 11 are tested, and past 151 the default
        // 16 selects the last row.
        for (int i = 0; i < this.slotRowYs.length;++i)
        {
            int adjY = GameUtil.intToFixed(this.slotRowYs[i]);
            if (ball.posY < adjY)
            {
                slotAccessor = i << 2;
                break;
            }
        }

        for (int i = 0; i < 4; ++i)
        {
            // Only the first overlapping non-empty brick in the row is hit, and then the loop
            // stops.
            if (this.leftSlots[slotAccessor + i].getTile() != 0 && (hit = this.leftSlots[slotAccessor + i].overlaps(ball)))
            {
                this.game.spriteList.addElement(GameUtil.createSprite(effectData, this.effectImage, false, (byte) 2, GameUtil.roundFixed(this.leftSlots[slotAccessor + i].left), GameUtil.roundFixed(this.leftSlots[slotAccessor + i].top), (short) 0));
                ball.changed = true;
                ball.bounceOffRect(previous, this.leftSlots[slotAccessor + i]);
                SoundManager.getInstance().playSe(9, false);
                this.leftSlots[slotAccessor + i].setTile((byte) 0);
                ball.posX = previous.posX;
                ball.posY = previous.posY;
                break;
            }
        }
        
        return false;
    }

    public final void leave()
    {
    }

    /**
     * Loads the boss, effect and broken-paddle assets, builds the boss hit box and creates all 38
     * bricks; resetTimer reads the brick arrays, so enter must run first.
     */
    public final void enter()
    {
        GameScreen.loadMapImage();
        // A failed load is caught and ignored, which leaves the matching field null.
        try
        {
            this.tigerImage = GameUtil.loadImage("/boss/tig");
            this.tigerData = new SpriteData("".getClass().getResourceAsStream("/boss/tiger.dat"));
            
            this.effectImage = Image.createImage("/animation/effect.png");
            this.effectData = new SpriteData("".getClass().getResourceAsStream("/animation/effect.dat"));
         
            this.padBrokeImage = GameUtil.loadImage("/animation/pad_broke");
            this.padBrokeData = new SpriteData("".getClass().getResourceAsStream("/animation/pad_broke.dat"));
        } catch (Exception ex)
        {
        }

        Sprite tigerSprite;
        (tigerSprite = new Sprite()).load(this.tigerData);
        tigerSprite.setImage(this.tigerImage);
        tigerSprite.setSequence((byte)1);
        tigerSprite.setLooping(false);
        
        this.boss = new HitBox();
        this.boss.animator = tigerSprite;
        // Entries 2 and 3 of the collision box give the boss width and height.
        this.boss.setSize(tigerSprite.getCollisionBox()[2], tigerSprite.getCollisionBox()[3]);
        // Centres the boss on x 114 at the top edge; for example, a width of 60 puts posX at 114 -
        // 30 = 84.
        this.boss.setPosition(114 - (this.boss.width >> 1), 0);

        // One brick per x, y pair, so 40 values give 20 bricks; no tile is set here, because
        // resetTimer clears the grid and update refills it.
        this.leftSlots = new Brick[this.leftSlotCoords.length >> 1];
        for (int i = 0; i < this.leftSlots.length;++i)
        {
            this.leftSlots[i] = new Brick(GameUtil.intToFixed(this.leftSlotCoords[i * 2]), GameUtil.intToFixed(this.leftSlotCoords[i * 2 + 1]));
        }
        
        this.rightSlots = new Brick[this.rightSlotCoords.length >> 1];
        for(int i = 0; i < this.rightSlots.length; i++)
        {
            this.rightSlots[i] = new  Brick(GameUtil.intToFixed(this.rightSlotCoords[i * 2]), GameUtil.intToFixed(this.rightSlotCoords[i * 2 + 1]));
            this.rightSlots[i].setTile((byte)1);
        }
    }

    public final void step()
    {
        // The player becomes null once the paddle breaks, so each lost ball costs only one life.
        if (game.balls.size() == 0 && GameScreen.player != null)
        {
            if (game.animFrame < 0)
            {
                --game.lives;
                this.game.spriteList.addElement(GameUtil.createSprite(this.padBrokeData, this.padBrokeImage, false, (byte) 0, GameUtil.roundFixed(GameScreen.player.centerX()), GameUtil.roundFixed(GameScreen.player.centerY()), (short) 0));
                GameScreen.player = null;
            }

            if (game.lives > 0)
            {
                game.animFrame = 0;
            }
        }

        // Losing all lives takes priority over beating the boss in the same frame.
        if (this.game.lives <= 0)
        {
        	this.game.setState(23);
        }
        else if (this.mode <= 0)
        {
        	// Spawns nine explosion effects at random points inside the boss box, then drops the
        	// boss so render stops drawing it and exit skips releasing it.
        	this.game.setState(24);
            for (int i = 0; i < 9; ++i)
            {
            	game.spriteList.addElement(GameUtil.createSprite(effectData, this.effectImage, false, (byte) 3, 
                        GameUtil.randomRange(this.boss.posX, this.boss.posX + this.boss.width), GameUtil.randomRange(this.boss.posY, this.boss.posY + this.boss.height), 
                        (short) 0));
            }

            this.boss = null;
        }
    }

    /**
     * Drops references to the loaded assets and bricks; the boss is released only if step has not
     * already cleared it.
     */
    public final void exit()
    {
        this.tigerImage = null;
        this.tigerData = null;
        this.effectImage = null;
        this.effectData = null;
        GameScreen.mapImage = null;
        if (this.boss != null)
        {
            this.boss.animator = null;
            this.boss.release();
            this.boss = null;
        }

        for (int i = 0; i < this.leftSlots.length;++i)
        {
            this.leftSlots[i] = null;
        }
        this.leftSlots = null;
        
        for (int i = 0; i < this.rightSlots.length;++i)
        {
        	this.rightSlots[i] = null;
        }
        this.rightSlots = null;
        
        this.padBrokeData = null;
        this.padBrokeImage = null;
    }

    /**
     * Places the paddle and ball for a new attempt; at 3 boss lives or fewer, the paddle uses
     * animation 34 and kind 1.
     */
    public final void start()
    {
    	this.game.resetRound();
    	this.game.repositionBall();
    	
    	if(mode > 3)
        {
    		GameScreen.player.setAnimation((byte) 42, true);
        } else{
        	GameScreen.player.setAnimation((byte) 34, true);
        	GameScreen.player.kind = 1;
        }
    	
        GameScreen.player.posX = GameUtil.intToFixed(114) - GameScreen.player.width / 2;
        GameScreen.player.posY = GameUtil.intToFixed(238);
    }

    /**
     * Restores ten boss lives, idle counters, an empty grid and a full wall, and resets lives to
     * three if none were left.
     */
    public final void resetTimer()
    {
    	super.resetTimer();

        if (this.game.lives <= 0)
        {
        	this.game.lives = 3;
        }

        hitTimer = 0;
        mode = 10;
        frameCounter = 0;
        
        // The timer starts from the last coordinate value, 162.
        this.timer = this.leftSlotCoords[this.leftSlotCoords.length - 1];
        for (int i = 0; i < this.leftSlots.length;++i)
        {
            this.leftSlots[i].setTile((byte) 0);
        }
        for (int i = 0; i < this.rightSlots.length;++i)
        {
            // Mode was just set to 10, so this uses slotTiles[10], which is 1.
            this.rightSlots[i].setTile(this.slotTiles[mode]);
        }
        
    }

    /**
     * Draws ten boss-life icons from right to left after the base counter; icon idx sits at x
     * offset 191 - (idx + 1) * 14, from 177 for idx 0 down to 51 for idx 9.
     */
    public final void drawCounter(Graphics g, int canvasX, int canvasY)
    {
    	super.drawCounter(g, canvasX, canvasY);
    	
        if (this.mode >= 1)
        {
            for (int idx = 0; idx < 10;++idx)
            {
                // Icons at or beyond the remaining life use the frame at source x 11, so at 9
                // lives only the leftmost icon uses it.
                if (idx >= this.mode)	
                {
                    GameUtil.drawRegion(g, game.bossLifeImage, 11, 0, 11, 10, canvasX + 191 - (idx + 1) * 14, canvasY + 36, 36);
                }
                else
                {
                    GameUtil.drawRegion(g, game.bossLifeImage, 0, 0, 11, 10, canvasX + 191 - (idx + 1) * 14, canvasY + 36, 36);
                }
            }
        }
    }

    /**
     * Draws the boss, then every non-empty grid and wall brick at its stored coordinates, and
     * calls the base class last so its drawing lies on top.
     */
    public final void render(Graphics g, int x, int y)
    {
        if (this.boss != null)
        {
            this.boss.animator.draw(g, x + this.boss.centerX(), y + this.boss.centerY(), (short) 0);
        }

        for (int i = 0; i < this.leftSlots.length;++i)
        {
            if (this.leftSlots[i].getTile() != 0)
            {
                this.game.drawMapTile(g, this.leftSlots[i].getTile(), x + this.leftSlotCoords[i * 2], y + this.leftSlotCoords[i * 2 + 1], 20);
            }
        }
        
        for (int i = 0; i < this.rightSlots.length;++i)
        {
            if (this.rightSlots[i].getTile() != 0)
            {
                this.game.drawMapTile(g, this.rightSlots[i].getTile(), x + this.rightSlotCoords[i * 2], y + this.rightSlotCoords[i * 2 + 1], 20);
            }
        }
        
        super.render(g, x, y);
    }
}
