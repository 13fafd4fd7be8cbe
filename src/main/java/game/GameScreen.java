/*
 * Runs one level at a time as a per-frame state machine. The canvas calls updateState and paint
 * each frame. State 10 hands control to the canvas loader, which calls loadFrame step by step
 * until startLevel puts the game in the serve state. In play, play moves the paddle, shots and
 * balls. moveBall bounces balls off the walls, the paddle, the shield and map cells, or passes
 * them to SceneManager on scene levels. Hits go through onTileHit, freed items reach takeItem, and
 * timed effects live in effectList until updateEffects counts them out. The static state and
 * player are shared with the scene code, which reads them and calls back into the public methods.
 */
package game;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimatedSprite;
import unnamed.Brick;
import unnamed.CountingSprite;
import unnamed.GameImages;
import unnamed.HitBox;
import unnamed.Item;
import unnamed.ItemMenu;
import unnamed.SoundManager;
import unnamed.Sprite;
import unnamed.SpriteData;
import unnamed.SpriteState;
import unnamed.TileGrid;
import unnamed.ValueSprite;

/**
 * The play loop. MenuScreen creates it for the chosen world (GameUtil.menu.getSelectedStage()),
 * sets level, setStartLives and init; the first updateState asks the canvas for loading state 11,
 * where loadFrame loads step by step and ends in canvas state 5.
 *
 * States (getState): 10 level to be loaded, 20 serve (ball on the paddle), 21 playing, 23 all lives
 * lost (revive offer, then the lost screen), 24 level cleared (bonuses, saving, activation offer),
 * 31 pause menu, 4 quit the program.
 *
 * The field is 228 x 252 pixels drawn at FIELD_X, FIELD_Y; positions and speeds of balls, paddle,
 * cells, shots and items are fixed point with 8 fraction bits. Levels 1 .. lastLevels[world] -
 * 1 are brick maps (loadMapData); the last level of world s is special scene s (SceneManager).
 *
 * Cell types (Brick.getTypeId, from the raw map byte through TileGrid): 0 empty; 13 takes two
 * hits and 14 three (each hit lowers the type by one); 15 is unbreakable (only the break-all item
 * clears it, and it is not needed to clear the level); 16 and 19 are enemy cells that creep down
 * one row every ENEMY_STEP frames; 17 is an item cell that frees its item when hit; every other
 * type is cleared by one hit. A cleared cell scores cellPoints[type].
 *
 * Item types (Item.getType, the order of the item help text with the two speed items the other
 * way round, as ItemMenu.itemTypes fixes 0, 2, 5, 10 and 13): 0 shots, 1 piercing ball, 2 longer
 * paddle, 3 shorter paddle, 4 break every kind of brick, 5 slower ball, 6 faster ball, 7 a life,
 * 8 points, 9 shield, 10 glue paddle, 11 three balls, 12 the level's key (catching it clears the
 * level), 13 magnet. Shots, piercing, break-all, glue and magnet last EFFECT_TIME frames; FIRE or 5
 * fires shots, releases a glued ball and pulls the balls toward the paddle.
 */
public final class GameScreen {
    private static final int FIELD_X = 6;
    private static final int FIELD_Y = 24;
    /**
     * Field size in the same 8-bit fixed point as positions, so 228 << 8 = 58368. It is compared
     * directly with posX + width in the clamps and bounces.
     */
    private static final int FIELD_W = 228 << 8;
    private static final int FIELD_H = 252 << 8;
    /**
     * The HUD strip starts where the field ends: FIELD_Y 24 + 252 rows = 276.
     */
    private static final int HUD_Y = 276;
    /**
     * Frames are counted by updateEffects. In the race that method is skipped during play, so
     * effects do not run down there while the ball is moving.
     */
    private static final int EFFECT_TIME = 400;
    /**
     * Enemy cells move when ticks is a multiple of 48, and only on frames where handleMapItems
     * runs.
     */
    private static final int ENEMY_STEP = 48;

    // sine of 0 .. 128 steps (a quarter of 512), scaled 512
    private static final short[] SINE = {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 63, 69, 75, 81, 88, 94, 100, 106, 112, 118, 124, 130,
        137, 143, 149, 155, 161, 167, 172, 178, 184, 190, 196, 202, 207, 213, 219, 225, 230, 236,
        241, 247, 252, 258, 263, 269, 274, 279, 284, 290, 295, 300, 305, 310, 315, 320, 325, 330,
        334, 339, 344, 348, 353, 358, 362, 366, 371, 375, 379, 384, 388, 392, 396, 400, 404, 407,
        411, 415, 419, 422, 426, 429, 433, 436, 439, 442, 445, 449, 452, 454, 457, 460, 463, 465,
        468, 471, 473, 475, 478, 480, 482, 484, 486, 488, 490, 492, 493, 495, 497, 498, 500, 501,
        502, 503, 504, 505, 506, 507, 508, 509, 510, 510, 511, 511, 511, 512, 512, 512, 512
    };

    /**
     * The order matches menuIndex in pauseMenu: 0 resumes, 1 and 2 open ItemMenu with true and
     * false, 3 goes back to the stage select, 4 sets state 4.
     */
    private static final String[] PAUSE_ENTRIES = {"继续游戏", "道具商店", "使用道具", "返回选关", "退出游戏"};

    /**
     * Static, so getState can be read without the instance. A later screen starts from whatever
     * value the previous one left until init runs.
     */
    private static int state = 0;

    /**
     * Null while the paddle is broken (from the lost life until the next round) and after dispose.
     * Every use in play, moveBall and handleMapItems checks for null first.
     */
    public static SpriteState player;
    public static Image mapImage;
    /**
     * Column count of the loaded map, used to turn a row and column into a cell index: index = row
     * * mapWidth + column.
     */
    public static int mapWidth;

    public byte level;
    public int lives;
    public int score;
    public int timeLeft;
    public int timeBonus;
    public int lifeBonus;
    /**
     * -1 in normal play; from 0 upward it counts the frames of a lost-life pause, which ends at
     * 36.
     */
    public int animFrame = -1;
    /**
     * Counted down once per updateState. The serve needs it at 0, and resetRound and resume set it
     * to 8, so a confirm press in the first 8 frames after either does not serve.
     */
    public int waitTicks;

    public Vector balls = new Vector(4, 2);
    /**
     * The ball that is served from the paddle. When it falls out while others remain, the first
     * remaining ball takes its place.
     */
    public HitBox mainBall;
    /**
     * Shots in flight; fire adds one only while fewer than 4 exist.
     */
    public Vector shots = new Vector(4, 2);
    public Vector dropItems = new Vector(4, 2);
    // active timed item effects, each int[] {item type, frames left}
    public Vector effectList = new Vector(4, 2);
    /**
     * One-shot animations such as cell bursts and the broken paddle, removed by updateEffects once
     * finished.
     */
    public Vector spriteList = new Vector(8, 4);
    /**
     * Drawn only when its counter is 1. A ball bounce calls adjustCount(false), and the shield
     * item calls adjustCount(true).
     */
    public CountingSprite shield;
    public TileGrid mapGrid;

    public Image[] images = new Image[8];
    public Image bossLifeImage;
    public Image ballImage;
    public SpriteData ballAnim;
    public Image itemImage;
    public SpriteData itemAnim;
    public Image padBrokeImage;
    public SpriteData padBrokeAnim;
    /**
     * Indexed by cell type 0..22. A type 14 cell hit three times goes 14, 13, 12 and then clears
     * as type 12 for 30 points; with break-all active the first hit clears it as type 14 for 80.
     */
    public int[] cellPoints = {0, 10, 10, 10, 10, 20, 20, 20, 20, 30, 30, 30, 30, 50, 80, 100, 100, 50, 100, 100, 10, 10, 10};

    private Image padImage;
    private SpriteData padAnim;
    private Image effectImage;
    private SpriteData effectAnim;
    private SceneManager scenes;
    private int world;
    private int startLives;
    private int ticks;
    /**
     * Frames since the last setState, reset to -1 so the increment at the end of updateState makes
     * the first full frame of a state read 0.
     */
    private int stateTicks;
    /**
     * The state (20 or 21) the pause menu returns to.
     */
    private int savedState;
    private int menuIndex;
    private boolean musicStarted;
    /**
     * The ball held by the glue effect, which rides on the paddle stuckOffset fixed-point units
     * from its left edge until fire releases it.
     */
    private HitBox stuckBall;
    private int stuckOffset;
    /**
     * Parallel to mapGrid.getItemCells(): entry i is the item of the i-th item cell, and
     * itemDropped[i] marks that its item has already been freed.
     */
    private byte[] itemTypes;
    private boolean[] itemDropped;

    public static int getState() {
        return state;
    }

    /**
     * Setting stateTicks to -1 here lets the stateTicks == 0 and == 20 checks in updateState fire
     * exactly once per entry into a state.
     */
    public final void setState(int s) {
        state = s;
        stateTicks = -1;
    }

    /**
     * 512 steps a turn, 0 right, 128 down; the result is scaled 512.
     */
    public static int sine(int angle) {
        // Masking keeps any int in 0..511, so -1 acts as 511. The four branches mirror the quarter
        // table: sine(384) takes 512 - 384 = 128 and returns -SINE[128] = -512, straight up.
        angle &= 511;
        if (angle < 128) {
            return SINE[angle];
        } else if (angle < 256) {
            return SINE[256 - angle];
        } else if (angle < 384) {
            return -SINE[angle - 256];
        }
        return -SINE[512 - angle];
    }

    public static int cosine(int angle) {
        // A quarter turn is 128 steps, so cosine(0) = sine(128) = 512.
        return sine(angle + 128);
    }

    public final byte getLevel() {
        return level;
    }

    /**
     * The lives the game starts with: 3 at a world's first level, 1 when a saved level is
     * continued.
     */
    public final void setStartLives(int lives) {
        startLives = lives;
    }

    public final void init() {
        // level must already be set by the caller, because startLevel uses it together with world
        // to pick a map or a scene.
        world = GameUtil.menu.getSelectedStage();
        lives = startLives;
        setState(10);
    }

    /**
     * The brick style chosen in the options (0 plain, 1-3 bought) picks the cell image: 23 cells
     * of 19 x 9 in a row, one per raw map byte; its lower rows are read by the special scenes.
     */
    public static void loadMapImage() {
        // Each extraItems entry is an Integer style number, and extraIndex is the chosen one.
        int style = ((Integer) GameUtil.menu.extraItems.elementAt(GameUtil.menu.extraIndex)).intValue();
        mapImage = GameUtil.loadImage("/GameUI/block" + style + ".png");
    }

    /**
     * Map file layout: u8 columns, u8 rows, then columns x rows tile bytes row by row (the raw
     * byte, 0..22, is the cell's column in mapImage; TileGrid turns it into the cell type), then
     * one byte per item cell (type 17), in cell order: the type of the item it holds.
     */
    public final void loadMapData(String path) {
        try {
            // "".getClass() only reaches Class.getResourceAsStream, which resolves the absolute
            // path against the application's resources.
            InputStream in = "".getClass().getResourceAsStream(path);
            int w = in.read();
            int rows = in.read();
            byte[] data = new byte[w * rows];
            int n = 0;
            // InputStream.read may return fewer bytes than asked, so the loop keeps reading until
            // the whole tile block is filled.
            while (n < data.length) {
                n += in.read(data, n, data.length - n);
            }
            // The previous level's grid is cleared before it is replaced.
            if (mapGrid != null) {
                mapGrid.clear();
            }
            mapGrid = new TileGrid(data, w);
            mapWidth = w;
            // itemCount comes from the tiles TileGrid just parsed, so the item bytes that follow
            // the tile block are read one per item cell.
            itemTypes = new byte[mapGrid.itemCount];
            itemDropped = new boolean[mapGrid.itemCount];
            for (int i = 0; i < itemTypes.length; i++) {
                itemTypes[i] = (byte) in.read();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadItems() {
        try {
            itemImage = GameUtil.loadImage("/animation/item");
            itemAnim = new SpriteData("".getClass().getResourceAsStream("/animation/item.dat"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadEffects() {
        try {
            effectImage = Image.createImage("/animation/effect.png");
            effectAnim = new SpriteData("".getClass().getResourceAsStream("/animation/effect.dat"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Canvas state 11 calls this once per frame with step 0, 1, 2 ...; the last step starts the
     * level and hands back to canvas state 5.
     */
    public final void loadFrame(int step) {
        // Steps 0..7 each load one screen image, and null checks skip anything already loaded. A
        // following level, entered through state 10 without dispose, therefore reloads only the
        // map in step 9.
        if (step < images.length) {
            if (images[step] == null) {
                images[step] = GameUtil.loadImage(GameImages.imagePaths[step]);
            }
        } else if (step == 8) {
            if (ballImage == null) {
                ballImage = GameUtil.loadImage("/animation/ball");
                padImage = GameUtil.loadImage("/animation/pad");
                bossLifeImage = GameUtil.loadImage("/GameUI/boss_life.png");
                try {
                    ballAnim = new SpriteData("".getClass().getResourceAsStream("/animation/ball.dat"));
                    padAnim = new SpriteData("".getClass().getResourceAsStream("/animation/pad.dat"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadItems();
                loadEffects();
            }
            // Guarded separately, so the broken-paddle animation loads even when ballImage was
            // already present.
            if (padBrokeImage == null) {
                padBrokeImage = GameUtil.loadImage("/animation/pad_broke");
                try {
                    padBrokeAnim = new SpriteData("".getClass().getResourceAsStream("/animation/pad_broke.dat"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (step == 9) {
            startLevel();
        } else {
            // Any step past 9 ends loading.
            GameUtil.canvas.setState((byte) 5);
        }
        // The loading bar reads step * 10, for example 90 on step 9.
        GameUtil.canvas.progress = step * 10;
    }

    private void startLevel() {
        // score counts this level only; finishLevel adds it to the saved total.
        score = 0;
        // Decremented once every 16 frames of play, so 180 lasts 2880 frames.
        timeLeft = 180;
        timeBonus = 0;
        lifeBonus = 0;
        musicStarted = false;
        spriteList.removeAllElements();
        // A full-width strip 3 units high at y 249, so it ends exactly at the field bottom, 249 +
        // 3 = 252.
        shield = new CountingSprite(0, GameUtil.intToFixed(249), FIELD_W, GameUtil.intToFixed(3));
        // The last level of a world is a scene. With mapGrid null, the rest of the class takes the
        // scenes != null branches for collision, drawing and item handling.
        if (level >= GameUtil.lastLevels[world]) {
            mapGrid = null;
            resetRound();
            repositionBall();
            scenes = new SceneManager(this);
            scenes.stage = world;
            scenes.restart();
        } else {
            loadMapImage();
            loadMapData("/map/" + world + "_" + level + ".glm");
            resetRound();
            repositionBall();
        }
    }

    public final void resetPlayer() {
        player = new SpriteState();
        player.update();
        player.animator = new Sprite();
        player.animator.load(padAnim);
        player.animator.setImage(padImage);
        // The paddle's kind selects its animation from Tables.offsets; the size items change kind,
        // and with it the width.
        player.setAnimation(Tables.offsets[player.kind], true);
        // Paddle speed: 10 pixels a frame in fixed point, multiplied by the input direction in
        // play.
        player.tick = GameUtil.intToFixed(10);
        // Centered on the field (114 is half of 228) with its top at y 238.
        player.setPosition(GameUtil.intToFixed(114) - player.width / 2, GameUtil.intToFixed(238));
    }

    /**
     * A new round: the paddle (rebuilt when it was broken) back in the middle, no shots, items or
     * item effects, and the serve state.
     */
    public final void resetRound() {
        // After a lost life player is null, so a new SpriteState replaces the broken paddle.
        if (player == null) {
            resetPlayer();
        }
        // Centering uses the current width, so a resized paddle is also centered.
        player.posX = GameUtil.intToFixed(114) - player.width / 2;
        player.posY = GameUtil.intToFixed(238);
        shots.removeAllElements();
        dropItems.removeAllElements();
        effectList.removeAllElements();
        animFrame = -1;
        waitTicks = 8;
        setState(20);
    }

    private HitBox newBall() {
        // Each ball gets its own Sprite over the shared ball image and data, so balls animate
        // independently.
        HitBox ball = new HitBox();
        ball.animator = new Sprite();
        ball.animator.load(ballAnim);
        ball.animator.setImage(ballImage);
        ball.setAnimation((byte) 0, true);
        ball.level = 0;
        // level indexes GameUtil.ballSpeeds and tick holds the speed for that level; the speed
        // items move level within the table.
        ball.tick = GameUtil.intToFixed(GameUtil.ballSpeeds[0]);
        return ball;
    }

    public final void repositionBall() {
        balls.removeAllElements();
        // Clearing stuckBall matters because the old stuck ball is no longer in balls.
        stuckBall = null;
        mainBall = newBall();
        // Sits on the paddle's top edge, centered; play keeps it there until the serve.
        mainBall.setPosition(player.centerX() - mainBall.width / 2, player.posY - mainBall.height);
        balls.addElement(mainBall);
    }

    public final void openPauseMenu() {
        // Only while serving or playing, outside a lost-life pause, and with a paddle; other
        // states ignore the request.
        if ((state == 20 || state == 21) && animFrame < 0 && player != null) {
            savedState = state;
            setState(31);
            menuIndex = 0;
            SoundManager.getInstance().stopBgm();
        }
    }

    private RaceState race() {
        // Returns the race scene only while it is the current scene; every other level gets null.
        if (scenes != null && scenes.currentScene instanceof RaceState) {
            return (RaceState) scenes.currentScene;
        }
        return null;
    }

    // top of the visible field in map coordinates: the race scrolls, the rest does not
    private int fieldTop() {
        RaceState race = race();
        // The race's distance shifts the top wall, the loss line and the item floor along with the
        // scroll.
        return race != null ? race.getDistance() : 0;
    }

    public final void updateState() {
        // Loading runs in the canvas (state 11 from step 0). No ticks count, and the state stays
        // 10 until startLevel sets 20.
        if (state == 10) {
            GameUtil.canvas.stepIndex = 0;
            GameUtil.canvas.setState((byte) 11);
            return;
        }
        // ticks drives the timer and the enemy steps; it keeps counting through every state except
        // loading.
        ticks++;
        if (waitTicks > 0) {
            waitTicks--;
        }
        switch (state) {
            case 20:
            case 21:
                play();
                break;
            case 23:
                updateEffects();
                // The revive offer runs once, 20 frames after losing. A successful purchase
                // restores 3 lives and play goes on; otherwise the lost music starts.
                if (stateTicks == 20) {
                    if (ItemMenu.display.runPurchase(1)) {
                        lives = 3;
                        if (race() != null) {
                            // the race picks its restart point only while lives remain: it starts over
                            scenes.stop();
                            resetRound();
                            repositionBall();
                            scenes.restart();
                        } else {
                            nextRound();
                        }
                        return;
                    }
                    SoundManager.getInstance().loadBgm(3, false);
                }
                // The lost screen leaves after 80 frames, or on confirm after 28.
                if (stateTicks > 80 || (stateTicks > 28 && KeyState.isConfirmPressed())) {
                    backToMenu();
                    return;
                }
                break;
            case 24:
                updateEffects();
                // First frame of the cleared state. Scene levels start their own ending; brick
                // levels compute the bonuses, for example 2 lives and 100 seconds give 2000 +
                // 3000.
                if (stateTicks == 0) {
                    if (scenes != null) {
                        scenes.start();
                    } else {
                        lifeBonus = lives * 1000;
                        timeBonus = timeLeft * 30;
                    }
                    balls.removeAllElements();
                    shots.removeAllElements();
                    dropItems.removeAllElements();
                    SoundManager.getInstance().loadBgm(2, false);
                }
                // The cleared screen leaves after 64 frames, or on confirm after 8.
                if (stateTicks > 64 || (stateTicks > 8 && KeyState.isConfirmPressed())) {
                    finishLevel();
                    return;
                }
                break;
            case 31:
                pauseMenu();
                break;
        }
        // The returning branches above skip this increment because they leave the state.
        stateTicks++;
    }

    private void play() {
        if (KeyState.isRightSoftPressed()) {
            // Returning here means nothing moves on the frame the menu opens.
            openPauseMenu();
            return;
        }
        RaceState race = race();
        if (player != null) {
            int dir = GameUtil.canvas.direction;
            if (dir != 0) {
                // In the race the step goes to race.move while the paddle would stay inside the
                // field. Otherwise, and on every other level, the paddle itself moves and is
                // clamped to the field below.
                int x = player.posX + dir * player.tick;
                if (race != null && x >= 0 && x + player.width <= FIELD_W) {
                    race.move(dir, player.tick);
                } else {
                    player.posX = x;
                }
                if (player.posX < 0) {
                    player.posX = 0;
                } else if (player.posX + player.width > FIELD_W) {
                    player.posX = FIELD_W - player.width;
                }
            }
        }
        boolean served = false;
        if (state == 20) {
            if (player != null && mainBall != null) {
                // While serving, the ball is pinned to the paddle's current center each frame.
                mainBall.setPosition(player.centerX() - mainBall.width / 2, player.posY - mainBall.height);
            }
            // balls.contains(mainBall) stops a serve of a ball the scene has already removed.
            if (waitTicks == 0 && KeyState.isConfirmPressed() && balls.contains(mainBall)) {
                // 40 steps past straight up (384), so the serve goes up and to the right at the
                // ball's speed level.
                mainBall.angle = 424;
                mainBall.tick = GameUtil.intToFixed(GameUtil.ballSpeeds[mainBall.level]);
                mainBall.changed = true;
                setState(21);
                served = true;
                if (!musicStarted) {
                    musicStarted = true;
                    // Music starts once per level: track 5 on scene levels, 7 + world on brick
                    // levels.
                    SoundManager.getInstance().loadBgm(scenes != null ? 5 : 7 + world, true);
                }
            } else if (balls.size() > 0 && !balls.contains(mainBall)) {
                // the scene served a ball of its own (BossBattle2's leave after its attack)
                mainBall = (HitBox) balls.elementAt(0);
                setState(21);
            }
        } else {
            // Firing, shots and balls all freeze during a lost-life pause.
            if (animFrame < 0 && KeyState.isFirePressed()) {
                fire();
            }
            if (animFrame < 0) {
                moveShots();
                // The list can shrink while this loop runs, because moveBall removes fallen balls,
                // so it walks backwards and rechecks the index.
                for (int i = balls.size() - 1; i >= 0; i--) {
                    if (i < balls.size()) {
                        moveBall((HitBox) balls.elementAt(i));
                    }
                }
            }
            // The timer runs during play and during a lost-life pause, but not while serving.
            if (ticks % 16 == 0 && timeLeft > 0) {
                timeLeft--;
            }
        }
        // the scene waits (leave) while the ball is served, up to the tick of the serve, or a life
        // is being lost, and runs (update) while the ball is in play
        if (scenes != null) {
            if (state == 20 || served || animFrame >= 0) {
                scenes.pause();
            } else {
                scenes.update();
            }
            if (animFrame < 0) {
                scenes.handleInput(1);
                scenes.step();
            }
        }
        // while the paddle is broken the race scrolls back through finishLap instead of update
        if (race != null && animFrame >= 0) {
            race.finishLap();
        }
        // In the race, effects and item drops only advance while serving or during a lost life.
        if (race == null || state != 21) {
            updateEffects();
            handleMapItems();
        }
        // This loss and clear check runs only on brick levels.
        if (scenes == null && animFrame < 0 && player != null) {
            if (balls.size() == 0) {
                lives--;
                // The burst plays at the paddle's center in pixels, and the null player marks the
                // paddle as broken for the rest of the class.
                spriteList.addElement(GameUtil.createSprite(padBrokeAnim, padBrokeImage, false, (byte) 0, GameUtil.roundFixed(player.centerX()), GameUtil.roundFixed(player.centerY()), (short) 0));
                SoundManager.getInstance().playSe(0, false);
                player = null;
                animFrame = 0;
            } else if (state == 21 && cellsLeft() == 0) {
                setState(24);
            }
        }
        // a lost life waits 36 frames, the time the race takes to scroll back to its threshold
        if (animFrame >= 0) {
            animFrame++;
            // With lives left the round restarts; with none the game goes to the lost state and
            // the pause ends.
            if (animFrame >= 36) {
                if (lives > 0) {
                    nextRound();
                } else {
                    animFrame = -1;
                    setState(23);
                }
            }
        }
    }

    // play goes on after a lost life
    private void nextRound() {
        if (scenes != null) {
            // A scene restarts its round itself; brick levels rebuild the paddle and the ball
            // here.
            scenes.resume();
        } else {
            resetRound();
            repositionBall();
        }
    }

    private int cellsLeft() {
        int n = 0;
        for (int i = mapGrid.getCellCount() - 1; i >= 0; i--) {
            int type = mapGrid.getCell(i).getTypeId();
            if (type != 0 && type != 15) {
                n++;
            }
        }
        return n;
    }

    private void moveBall(HitBox ball) {
        // A glued ball only follows the paddle at its stored offset and takes no other checks.
        if (ball == stuckBall) {
            if (player != null) {
                ball.setPosition(player.posX + stuckOffset, player.posY - ball.height);
            }
            return;
        }
        // Velocity is recomputed only after the angle or speed changed. The sine is scaled by 512,
        // hence >> 9: with tick 4 << 8 = 1024 at angle 384, velocityY = 1024 * -512 >> 9 = -1024,
        // 4 pixels up.
        if (ball.changed) {
            ball.velocityX = ball.tick * cosine(ball.angle) >> 9;
            ball.velocityY = ball.tick * sine(ball.angle) >> 9;
            ball.changed = false;
        }
        int top = fieldTop();
        // The box before the move is used to tell from which side the paddle or a cell was
        // reached.
        HitBox previous = new HitBox(ball.posX, ball.posY, ball.width, ball.height);
        ball.posX += ball.velocityX;
        ball.posY += ball.velocityY;
        if (ball.posX < 0 && ball.velocityX < 0) {
            ball.posX = 0;
            // Mirroring across the vertical axis: angle 424 becomes (256 - 424) & 511 = 344, so
            // the ball now goes up and to the left.
            ball.angle = (256 - ball.angle) & 511;
            ball.changed = true;
        } else if (ball.posX + ball.width > FIELD_W && ball.velocityX > 0) {
            ball.posX = FIELD_W - ball.width;
            ball.angle = (256 - ball.angle) & 511;
            ball.changed = true;
        }
        // The velocity sign test stops a ball already turned back from bouncing twice.
        if (ball.posY < top && ball.velocityY < 0) {
            ball.posY = top;
            // Mirroring across the horizontal axis: 344 becomes 168, down and to the left.
            ball.angle = (512 - ball.angle) & 511;
            ball.changed = true;
        }
        if (player != null && ball.velocityY > 0 && ball.collidesWith(player)
                && previous.posY + previous.height <= player.posY + GameUtil.intToFixed(4)) {
            // Hit position as a percent of the half-width. A center hit gives 0 and angle 384,
            // straight up; the right end gives 100 and angle 484. The clamp keeps angles between
            // 274 and 494.
            int offset = (ball.centerX() - player.centerX()) * 100 / (player.width / 2);
            if (offset < -110) {
                offset = -110;
            } else if (offset > 110) {
                offset = 110;
            }
            ball.angle = 384 + offset;
            ball.posY = player.posY - ball.height;
            ball.changed = true;
            SoundManager.getInstance().playSe(1, false);
            // Only one ball can be glued at a time, and only while effect 10 is active.
            if (stuckBall == null && effectOn(10)) {
                stuckBall = ball;
                stuckOffset = ball.posX - player.posX;
            }
            // A paddle hit ends the move, so no cell or shield test runs on that frame.
            return;
        }
        if (scenes != null) {
            scenes.checkCollision(ball, previous);
        } else {
            // The angle is saved before findHitCell so a piercing ball can get it back and keep
            // its course through breakable cells.
            int angle = ball.angle;
            int idx = mapGrid.findHitCell(ball, previous);
            if (idx >= 0) {
                Brick cell = mapGrid.getCell(idx);
                if (effectOn(1) && cell.getTypeId() != 15) {
                    ball.angle = angle;
                } else {
                    // Otherwise the ball goes back to its position before this step, and changed
                    // makes the next move recompute velocity from the current angle.
                    ball.posX = previous.posX;
                    ball.posY = previous.posY;
                    ball.changed = true;
                }
                onTileHit(ball, cell);
            }
        }
        // The shield reflects only a ball moving down and takes one count per bounce.
        if (shield != null && ball.velocityY > 0 && shield.collidesWith(ball)) {
            ball.posY = shield.posY - ball.height;
            ball.angle = (512 - ball.angle) & 511;
            ball.changed = true;
            shield.adjustCount(false);
            SoundManager.getInstance().playSe(10, false);
        } else if (ball.posY > top + FIELD_H) {
            balls.removeElement(ball);
            if (ball == mainBall && balls.size() > 0) {
                mainBall = (HitBox) balls.elementAt(0);
            }
            SoundManager.getInstance().playSe(2, false);
        }
    }

    /**
     * A ball hit a map cell: the cell is damaged or cleared by its type.
     */
    public final void onTileHit(HitBox ball, Brick cell) {
        int type = cell.getTypeId();
        boolean breakAll = effectOn(4);
        // Without break-all, unbreakable cells only play a sound, and cells 13 and 14 drop one
        // type per hit. With break-all, every non-empty cell clears on the first hit and scores
        // its current type, for example 100 for type 15.
        if (type == 15 && !breakAll) {
            SoundManager.getInstance().playSe(8, false);
        } else if ((type == 13 || type == 14) && !breakAll) {
            cell.setTypeId((byte) (type - 1));
            SoundManager.getInstance().playSe(8, false);
        } else if (type != 0) {
            score += cellPoints[type];
            // Enemy cells (16, 19) burst with effect sequence 3 and sound 0; other cells use
            // sequence 2 and sound 9. Both are placed at the cell's center in pixels.
            spriteList.addElement(GameUtil.createSprite(effectAnim, effectImage, false, (byte) (type == 16 || type == 19 ? 3 : 2), GameUtil.roundFixed(cell.getCenterX()), GameUtil.roundFixed(cell.getCenterY()), (short) 0));
            cell.reset();
            SoundManager.getInstance().playSe(type == 16 || type == 19 ? 0 : 9, false);
        }
    }

    private void fire() {
        if (stuckBall != null) {
            // Releases the glued ball with the same angle rule as a paddle hit, but without the
            // ±110 clamp.
            stuckBall.angle = 384 + (stuckBall.centerX() - player.centerX()) * 100 / (player.width / 2);
            stuckBall.changed = true;
            stuckBall = null;
        }
        // Magnet: each ball above the paddle top is aimed downward. turn = dx * 64 / dy, so a ball
        // straight above goes to angle 128 (straight down). A ball left of the paddle gets a
        // positive turn and a smaller angle, which heads down and to the right. The turn is
        // clamped to ±60, and balls at or below the paddle top go straight down.
        if (effectOn(13)) {
            for (int i = 0; i < balls.size(); i++) {
                HitBox ball = (HitBox) balls.elementAt(i);
                int dx = player.centerX() - ball.centerX();
                int dy = player.posY - ball.centerY();
                int turn = dy > 0 ? dx * 64 / dy : 0;
                if (turn < -60) {
                    turn = -60;
                } else if (turn > 60) {
                    turn = 60;
                }
                ball.angle = 128 - turn;
                ball.changed = true;
            }
        }
        // A shot is fired only with the shots effect active and fewer than 4 in flight. It uses
        // sequence 1 of the ball animation and starts at the paddle's top center.
        if (effectOn(0) && shots.size() < 4) {
            ValueSprite shot = new ValueSprite();
            shot.animator = new Sprite();
            shot.animator.load(ballAnim);
            shot.animator.setImage(ballImage);
            shot.setAnimation((byte) 1, true);
            shot.setPosition(player.centerX() - shot.width / 2, player.posY - shot.height);
            shots.addElement(shot);
            SoundManager.getInstance().playSe(5, false);
        }
    }

    // shots fly up and break the first cell they reach
    private void moveShots() {
        int top = fieldTop();
        for (int i = shots.size() - 1; i >= 0; i--) {
            ValueSprite shot = (ValueSprite) shots.elementAt(i);
            // Shots climb 8 pixels a frame and leave once fully above the visible top.
            shot.posY -= GameUtil.intToFixed(8);
            boolean gone = shot.posY + shot.height < top;
            // The posY >= 0 test keeps the row, and with it the cell index, from going negative.
            // The cell is the one under the shot's top center: row posY / HEIGHT, column centerX /
            // WIDTH.
            if (!gone && mapGrid != null && shot.posY >= 0) {
                Brick cell = mapGrid.getCell(shot.posY / Brick.HEIGHT * mapWidth + shot.centerX() / Brick.WIDTH);
                if (cell != null && cell.getTypeId() != 0) {
                    // The first non-empty cell stops the shot, which deals one hit exactly as a
                    // ball would.
                    onTileHit(null, cell);
                    gone = true;
                }
            }
            if (gone) {
                shots.removeElementAt(i);
            }
        }
    }

    /**
     * A linear scan over the active effects; takeItem keeps at most one entry per type.
     */
    private boolean effectOn(int type) {
        for (int i = 0; i < effectList.size(); i++) {
            if (((int[]) effectList.elementAt(i))[0] == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops finished effect sprites and counts down the timed item effects.
     */
    public final void updateEffects() {
        for (int i = spriteList.size() - 1; i >= 0; i--) {
            if (((AnimatedSprite) spriteList.elementAt(i)).isFinished()) {
                spriteList.removeElementAt(i);
            }
        }
        for (int i = effectList.size() - 1; i >= 0; i--) {
            int[] effect = (int[]) effectList.elementAt(i);
            // The counter is decremented before the test, so a fresh 400 is removed on the 400th
            // call.
            if (--effect[1] <= 0) {
                effectList.removeElementAt(i);
            }
        }
    }

    /**
     * Frees the items of cleared item cells, moves the enemy cells, and lets the items fall until
     * the paddle catches them.
     */
    public final void handleMapItems() {
        if (mapGrid != null) {
            int[] cells = mapGrid.getItemCells();
            for (int i = 0; cells != null && i < cells.length; i++) {
                // itemDropped makes each item cell free its item once, on the first frame its cell
                // is found empty.
                if (!itemDropped[i] && mapGrid.isCellEmpty(cells[i])) {
                    itemDropped[i] = true;
                    Brick cell = mapGrid.getCell(cells[i]);
                    // The item starts at the cell's top-left with the cell's size and the type
                    // read from the map file.
                    Item item = new Item(cell.left, cell.top, Brick.WIDTH, Brick.HEIGHT, itemTypes[i], -1);
                    item.animator = new Sprite();
                    item.animator.load(itemAnim);
                    item.animator.setImage(itemImage);
                    dropItems.addElement(item);
                }
            }
            cells = mapGrid.getEnemyCells();
            if (ticks % ENEMY_STEP == 0) {
                for (int i = 0; cells != null && i < cells.length; i++) {
                    Brick cell = mapGrid.getCell(cells[i]);
                    int type = cell.getTypeId();
                    // tryMove gets a Brick holding only the enemy's column. On success, cells[i]
                    // advances by one row (mapWidth) so the next step starts from the new index.
                    if ((type == 16 || type == 19) && mapGrid.tryMove(new Brick(0, 0, (short) (cells[i] % mapWidth)), cell)) {
                        cells[i] += mapWidth;
                    }
                }
            }
        }
        int bottom = fieldTop() + FIELD_H;
        for (int i = dropItems.size() - 1; i >= 0; i--) {
            Item item = (Item) dropItems.elementAt(i);
            // The sequence is set each frame from the item type, so each item shows its own
            // animation.
            item.animator.setSequence(item.getType());
            // Items fall 2 pixels a frame and are dropped once past the visible bottom.
            item.posY += GameUtil.intToFixed(2);
            if (player != null && item.collidesWith(player)) {
                dropItems.removeElementAt(i);
                takeItem(item.getType());
            } else if (item.posY > bottom) {
                dropItems.removeElementAt(i);
            }
        }
    }

    private void takeItem(int type) {
        SoundManager.getInstance().playSe(4, false);
        switch (type) {
            case 2:
            case 3:
                // Longer or shorter paddle steps kind by one inside Tables.offsets and keeps the
                // paddle's center, clamped to the field. At either end of the table, the item does
                // nothing.
                int kind = player.kind + (type == 2 ? 1 : -1);
                if (kind >= 0 && kind < Tables.offsets.length) {
                    int center = player.centerX();
                    player.kind = (byte) kind;
                    player.setAnimation(Tables.offsets[kind], true);
                    player.posX = Math.max(0, Math.min(FIELD_W - player.width, center - player.width / 2));
                }
                break;
            case 5:
            case 6:
                for (int i = 0; i < balls.size(); i++) {
                    HitBox ball = (HitBox) balls.elementAt(i);
                    // The speed level steps by one for every ball, clamped to the ballSpeeds
                    // range, and changed makes the new speed take effect on the next move.
                    ball.level = Math.max(0, Math.min(GameUtil.ballSpeeds.length - 1, ball.level + (type == 6 ? 1 : -1)));
                    ball.tick = GameUtil.intToFixed(GameUtil.ballSpeeds[ball.level]);
                    ball.changed = true;
                }
                break;
            case 7:
                lives++;
                break;
            case 8:
                score += 1000;
                break;
            case 9:
                shield.adjustCount(true);
                break;
            case 11:
                if (balls.size() > 0) {
                    HitBox from = (HitBox) balls.elementAt(0);
                    // Two new balls start where the first ball is, turned 40 steps either side of
                    // its course at the same speed: d takes -40 and then 40.
                    for (int d = -40; d <= 40; d += 80) {
                        HitBox ball = newBall();
                        ball.setPosition(from.posX, from.posY);
                        ball.angle = (from.angle + d) & 511;
                        ball.level = from.level;
                        ball.tick = from.tick;
                        ball.changed = true;
                        balls.addElement(ball);
                    }
                }
                break;
            case 12:
                // Catching the key clears the level at once, whatever cells remain.
                setState(24);
                break;
            default:
                // The timed items (0, 1, 4, 10, 13), and any other value, land here. An active
                // effect of the same type is removed first, so catching it again restarts it at
                // full time.
                for (int i = effectList.size() - 1; i >= 0; i--) {
                    if (((int[]) effectList.elementAt(i))[0] == type) {
                        effectList.removeElementAt(i);
                    }
                }
                effectList.addElement(new int[] {type, EFFECT_TIME});
                break;
        }
    }

    private void pauseMenu() {
        // While ItemMenu has its own menu open it takes the frame's input, and this menu waits.
        if (ItemMenu.update()) {
            return;
        }
        if (KeyState.isUpPressed()) {
            // The selection wraps: up from 0 goes to 4, and down from 4 goes to 0.
            menuIndex = (menuIndex + PAUSE_ENTRIES.length - 1) % PAUSE_ENTRIES.length;
        } else if (KeyState.isDownPressed()) {
            menuIndex = (menuIndex + 1) % PAUSE_ENTRIES.length;
        } else if (KeyState.isRightSoftPressed()) {
            resume();
        } else if (KeyState.isConfirmPressed()) {
            switch (menuIndex) {
                case 0:
                    resume();
                    break;
                case 1:
                    ItemMenu.showMenu(true);
                    break;
                case 2:
                    ItemMenu.showMenu(false);
                    break;
                case 3:
                    backToMenu();
                    break;
                case 4:
                    setState(4);
                    break;
            }
        }
    }

    private void resume() {
        setState(savedState);
        // The 8-frame wait keeps the confirm press that chose resume from also serving.
        waitTicks = 8;
        SoundManager.getInstance().resumeBgm();
    }

    /**
     * Adds the level's score and bonuses to the points, advances the saved level (or marks the
     * world completed and opens the next one), saves, offers the activation, and goes on to the
     * next level or back to the stage select.
     */
    private void finishLevel() {
        GameCanvas canvas = GameUtil.canvas;
        canvas.saveValue += score + lifeBonus + timeBonus;
        // Two save bytes per world: index 2 * world holds its status and 2 * world + 1 the level
        // reached. For world 1, finishing a brick level writes byte 3. Completing the world sets
        // byte 2 to 2 and opens world 2 by changing byte 4 from 0 to 1.
        byte[] progress = canvas.saveData[0];
        int last = GameUtil.lastLevels[world];
        if (level < last) {
            progress[2 * world + 1] = (byte) (level + 1);
        } else {
            progress[2 * world] = 2;
            if (2 * world + 2 < progress.length && progress[2 * world + 2] == 0) {
                progress[2 * world + 2] = 1;
            }
        }
        canvas.saveGame();
        // Play goes on only if the activation is already bought, bought now, or still has a trial;
        // otherwise the game returns to the stage select even with levels left.
        if (!ItemMenu.display.isPurchased(0) && !ItemMenu.display.runPurchase(0) && !ItemMenu.display.isTrialAvailable(0)) {
            backToMenu();
            return;
        }
        if (level < last) {
            level++;
            // Reloads through state 10. The screen images stay loaded, so only startLevel runs
            // again.
            setState(10);
        } else {
            backToMenu();
        }
    }

    private void backToMenu() {
        // Clearing GameUtil.screen drops this screen before its resources are released and the
        // stage select is shown again.
        GameUtil.screen = null;
        dispose();
        GameUtil.canvas.stepIndex = 0;
        GameUtil.menu.setActive(false);
    }

    public final void paint(Graphics g) {
        // Nothing is drawn while loading, before the first image exists, or after quitting.
        if (state == 10 || images[0] == null || state == 4) {
            return;
        }
        // When ItemMenu draws its own menu over the pause, the field is not drawn that frame.
        if (state == 31 && ItemMenu.paint(g)) {
            return;
        }
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // Field drawing is clipped to the 228 x 252 play area.
        g.setClip(FIELD_X, FIELD_Y, 228, 252);
        // The race draws its whole field itself; every other level draws cells, paddle, shots and
        // items here.
        if (race() == null) {
            if (mapGrid != null) {
                for (int i = mapGrid.getCellCount() - 1; i >= 0; i--) {
                    Brick cell = mapGrid.getCell(i);
                    if (cell.getTypeId() != 0) {
                        drawMapTile(g, cell.getTile(), FIELD_X + GameUtil.roundFixed(cell.left), FIELD_Y + GameUtil.roundFixed(cell.top), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // The shield is a plain white bar in pixels.
            if (shield != null && shield.counter == 1) {
                g.setColor(0xFFFFFF);
                g.fillRect(FIELD_X + GameUtil.roundFixed(shield.posX), FIELD_Y + GameUtil.roundFixed(shield.posY), GameUtil.roundFixed(shield.width), GameUtil.roundFixed(shield.height));
            }
            if (player != null) {
                player.animator.draw(g, FIELD_X + GameUtil.roundFixed(player.centerX()), FIELD_Y + GameUtil.roundFixed(player.posY), (short) 0);
            }
            for (int i = 0; i < shots.size(); i++) {
                ValueSprite shot = (ValueSprite) shots.elementAt(i);
                shot.animator.draw(g, FIELD_X + GameUtil.roundFixed(shot.centerX()), FIELD_Y + GameUtil.roundFixed(shot.posY), (short) 0);
            }
            for (int i = 0; i < dropItems.size(); i++) {
                Item item = (Item) dropItems.elementAt(i);
                item.animator.draw(g, FIELD_X + GameUtil.roundFixed(item.centerX()), FIELD_Y + GameUtil.roundFixed(item.centerY()), (short) 0);
            }
            // Scene levels draw their balls as part of the scene; brick levels draw them here.
            if (scenes != null) {
                scenes.render(g, FIELD_X, FIELD_Y);
            } else {
                paintBalls(g, FIELD_X, FIELD_Y);
            }
            for (int i = 0; i < spriteList.size(); i++) {
                ((AnimatedSprite) spriteList.elementAt(i)).draw(g, FIELD_X, FIELD_Y);
            }
        } else {
            scenes.render(g, FIELD_X, FIELD_Y);
        }
        // The clip goes back to the full 240 x 320 screen for the HUD and overlays.
        g.setClip(0, 0, 240, 320);
        g.drawImage(images[4], 0, HUD_Y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[5], 30, HUD_Y + 20, Graphics.BOTTOM | Graphics.LEFT);
        if (scenes != null && scenes.currentScene != null) {
            scenes.currentScene.drawCounter(g, 0, HUD_Y);
        } else {
            // Lives use one 11 x 15 cell of the digit strip, chosen by lives % 10.
            GameUtil.drawRegion(g, images[6], lives % 10 * 11, 0, 11, 15, 47, HUD_Y + 20, Graphics.BOTTOM | Graphics.LEFT);
        }
        // The level number ends at x 22 and the score at x 234, both drawn right-aligned.
        drawNumber(g, images[3], level, 6 + 16, 6);
        drawNumber(g, images[2], score, 234, 6);
        if (state == 24) {
            // The cleared panel is the top 40 rows of images[7], followed by the two bonuses; the
            // lost panel below uses the next 40 rows, shown 20 frames into that state.
            GameUtil.drawRegion(g, images[7], 0, 0, 160, 40, 120, 120, Graphics.HCENTER | Graphics.VCENTER);
            drawNumber(g, images[2], lifeBonus, 160, 150);
            drawNumber(g, images[2], timeBonus, 160, 170);
        } else if (state == 23 && stateTicks > 20) {
            GameUtil.drawRegion(g, images[7], 0, 40, 160, 40, 120, 120, Graphics.HCENTER | Graphics.VCENTER);
        } else if (state == 31) {
            g.drawImage(images[1], 120, 150, Graphics.HCENTER | Graphics.VCENTER);
            for (int i = 0; i < PAUSE_ENTRIES.length; i++) {
                // The selected entry is red, the others white.
                g.setColor(i == menuIndex ? 0xFF0000 : 0xFFFFFF);
                g.drawString(PAUSE_ENTRIES[i], 120, 104 + i * 20, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    // right-aligned digits from a strip of ten 8 x 12 cells
    private static void drawNumber(Graphics g, Image digits, int value, int right, int y) {
        // Digits are drawn from right to left. 305 with right 234 puts 5 at 226, 0 at 218 and 3 at
        // 210. The do-while makes 0 still draw one digit.
        do {
            right -= 8;
            GameUtil.drawRegion(g, digits, value % 10 * 8, 0, 8, 12, right, y, Graphics.TOP | Graphics.LEFT);
            value /= 10;
        } while (value > 0);
    }

    /**
     * The origin comes in as parameters, so callers can draw the balls at any offset.
     */
    public final void paintBalls(Graphics g, int x, int y) {
        for (int i = 0; i < balls.size(); i++) {
            HitBox ball = (HitBox) balls.elementAt(i);
            ball.animator.draw(g, x + GameUtil.roundFixed(ball.posX), y + GameUtil.roundFixed(ball.posY), (short) 0);
        }
    }

    public final void drawMapTile(Graphics g, byte tile, int x, int y, int anchor) {
        // The tile byte is the cell's column in the first row of mapImage, 19 pixels per cell.
        GameUtil.drawRegion(g, mapImage, tile * 19, 0, 19, 9, x, y, anchor);
    }

    public final void dispose() {
        // Stops the scene and clears the grid first, then empties every list and drops the images,
        // including the static player and mapImage, so a new screen loads everything again.
        if (scenes != null) {
            scenes.stop();
            scenes = null;
        }
        if (mapGrid != null) {
            mapGrid.clear();
            mapGrid = null;
        }
        balls.removeAllElements();
        shots.removeAllElements();
        dropItems.removeAllElements();
        effectList.removeAllElements();
        spriteList.removeAllElements();
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        player = null;
        mapImage = null;
        mainBall = null;
        stuckBall = null;
        shield = null;
        bossLifeImage = null;
        ballImage = null;
        ballAnim = null;
        padImage = null;
        padAnim = null;
        itemImage = null;
        itemAnim = null;
        effectImage = null;
        effectAnim = null;
        padBrokeImage = null;
        padBrokeAnim = null;
    }

    public final void releaseResources() {
        dispose();
    }
}
