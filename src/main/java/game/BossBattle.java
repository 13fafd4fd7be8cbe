/*
 * Runs a boss fight against a serpent of 17 segments that circles fixed paths in the playfield,
 * fires chains of points at the paddle and takes damage only when the ball strikes a head.
 * resetTimer prepares a round, and the next leave call builds the segments above the screen.
 * update or leave then advance the tick counter, move the segments for the current mode and call
 * animate, which drives the s_status machine: 1 moving and hittable, 3 wind-up after a head hit, 4
 * turning to aim, 5 firing, 8 turning back and recovering, 9 moving onto the next mode's path, 6
 * dying. collides reacts to ball contact, canMove advances the chains and tests them against the
 * paddle, and step launches a new ball after a volley and handles a lost paddle or the end of the
 * death sequence. Modes 0, 1 and 2 use one large circle, two touching circles of radius 42 and two
 * mirrored ellipses, and the body splits into two groups in mode 2.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.HitBox;
import unnamed.Sprite;
import unnamed.Sprite2;
import unnamed.SoundManager;
import unnamed.SpriteData;

/**
 * Keeps all boss state in fields shared by the movement, animation and collision methods;
 * bodies[0] is the left or only group and bodies[1] the right group made in mode 2, each with up
 * to 17 segments, index 0 the head and 16 the tail.
 */
final class BossBattle extends GameState
{
    //Target x coordinates for the first phase shots
    private final int[] circleTargetX = {50, 177};
    /**
     * Ball targets in the sweep mode: entry 0 is used when direction[0] is true, entry 1
     * otherwise.
     */
    private final int[] sweepTargetX = {65, 170};
    /**
     * Ball targets in mode 2, indexed by the group that launches the ball: 0 for the left head, 1
     * for the right.
     */
    private final int[] doubleTargetX = {12, 214};
    /**
     * Aim points picked by shotCount % 3 for chains in the sweep mode and from a lone surviving
     * head in mode 2, so successive shots go to 188, 114, 40, 188 and so on.
     */
    private final int[] chainTargetX = {188, 114, 40};
    //Active body group: -1 both, 0 left, 1 right
    private int activeBody = 0;
    /**
     * timer2 value when the current wind-up, volley or recovery began; animate measures frame
     * steps and shot intervals as timer2 minus this.
     */
    private int lastShotTick;
    /**
     * Mode indices compared against mode: b2phase (3) selects the entrance data, b3phase holds 0
     * (the single circle), b4phase 1 (the sweep) and b5phase 2 (the split into two groups).
     */
    private byte b2phase = 3;
    private byte b3phase = 0;
    private byte b4phase = 1;
    private byte b5phase = 2;
    //Remaining boss life icons
    private int healthCount;
    /**
     * Travel direction of each of the 17 segments along its current path; direction[0] also sets
     * which way the heads turn while aiming.
     */
    private boolean direction[];
    //Whether the left head was hit last
    private boolean leftHeadHitLast = true;
    /**
     * Chain speed per mode, handed to each PointChain that fireChain creates.
     */
    private final byte[] chainSpeeds = {11, 11, 10, 11};
    /**
     * Ticks between shots of a volley, per mode; animate shows a flash when the tick offset modulo
     * this value is 1 and fires when it is 5.
     */
    private final byte[] fireIntervals = {12, 12, 12, 12};
    //Remaining hits of the right head
    private int rightHits;
    /**
     * Head hits left before the left or only head ends the current mode; reaching 0 below mode
     * b5phase moves to the next mode once the recovery completes.
     */
    private int hitsRemaining;
    /**
     * Shots fired in the current volley; reset when step launches the return ball, when leave
     * cancels a volley and on a mode change.
     */
    private int shotCount;
    //Orbit radius per phase
    private final short[][] orbitRadii = {{84, 84}, {42, 42}, {42, 60}, {40, 40}};
    //Orbit centers per phase (x, y[, second x, second y])
    private final int[][] orbitCenters = {
        {114, 100},
        {114 - orbitRadii[1][0], 100, 114 + orbitRadii[1][0], 100},
        {114 - orbitRadii[2][0] - 6, 100, 114 + orbitRadii[2][0] + 6, 100},
        {114, 88}
    };
    //Head hits per phase
    private final byte[] hitsPerPhase = {2, 3, 3, 2};
    //Shots per phase
    private final byte[] shotsPerPhase = {3, 6, 3, 3};
    //Angle between body segments
    private final byte[] interval = {7, 8, 14, 13, 10};
    /**
     * Look-ahead used in moveSweepPhase when a circling segment nears a full turn; only entry 0
     * (7) is read, the others hold interval plus 4.
     */
    private final int[] paddedInterval = {interval[0], interval[1] + 4, interval[2] + 4, interval[3] + 4};
    //Speed
    private final byte[] speeds = {4, 8, 7, 4};
    //Max y coordinate for shooting
    private final int shotY = orbitCenters[2][1] - orbitRadii[2][1] + 5;

    /**
     * Live PointChain shots; canMove advances and drops them, render draws them, and step waits
     * until this is empty before launching a ball.
     */
    private Vector chains;
    /**
     * True from a head hit until a ball is launched or a chain hits the paddle; while true, an
     * empty ball list is not counted as a lost paddle in step.
     */
    private boolean attacking;
    /**
     * Tick counter advanced once per update or leave call and reset to 0 when the death sequence
     * starts, when a return ball is launched and when leave cancels a volley.
     */
    private int timer2;
    /**
     * Index into the per-mode tables; also selects which movement routine runs.
     */
    private byte mode;
    /**
     * Boss state code: 0 before setup, 1 moving and hittable, 3 wind-up, 4 aiming, 5 firing, 8
     * returning, 9 moving onto the next path (still hittable), 6 dying.
     */
    private byte s_status;
    /**
     * Segment groups; null until leave builds them after resetTimer.
     */
    private Body bodies[][];
    /**
     * Images and animation data loaded by enter and released by exit; h_img and tail hold the
     * images currently given to head and tail sprites, switched between the base images and the
     * four attack frames.
     */
    private Image flashImage;
    private Image h_img;
    private SpriteData headAnim;
    private Image headBaseImage;
    private Image tailBaseImage;
    private Image tail;
    private SpriteData tailAnim;
    private Image bombImage;
    private SpriteData bombAnim;
    private SpriteData flashAnim;
    private Image headFrames[];
    private Image tailFrames[];
    private Image effectImage;
    private SpriteData effectAnim;
    //Index of the body segment being destroyed, -1 when idle
    private int destroyIndex;
    //Angle to return to after attacking
    private int savedAngle;
    /**
     * Image given to every chain shot.
     */
    private Image bullet;
    /**
     * Set by resetTimer so the next leave call builds a fresh set of segments.
     */
    private boolean bodiesPending;
    //Whether each segment has joined the orbit
    private boolean[] released;
    /**
     * True while the reverse attack-frame animation plays in status 8; the boss leaves status 8
     * only after this clears and the head angle is back.
     */
    private boolean recovering;

    public BossBattle(GameScreen game)
    {
        // Fields are still null here, so the resetBoss call below leaves h_img and tail null until
        // enter loads the base images.
        super(game);
        chains = new Vector(2, 2);
        bodies = null;
        bombImage = null;
        bombAnim = null;
        savedAngle = 0;
        bodiesPending = false;
        released = null;
        recovering = false;

        resetBoss();
    }

    /**
     * Advances every chain by one step and tests its points against the paddle, returning true at
     * the first point that touches it; a hit clears attacking and removes all balls, which step
     * then counts as a lost paddle. Returns false when there are no chains or no paddle.
     */
    public final boolean canMove(int arrow)
    {
        if(chains.size() != 0 && GameScreen.player != null) {
            //Whether a fire chain hit the paddle
            boolean hit = false;

            //Paddle corners
            int padCornerX[] = {
                    GameUtil.fixedToInt(GameScreen.player.posX),
                    GameUtil.fixedToInt(GameScreen.player.posX + GameScreen.player.width),
                    GameUtil.fixedToInt(GameScreen.player.posX + GameScreen.player.width),
                    GameUtil.fixedToInt(GameScreen.player.posX)
            };
            // Corners go top-left, top-right, bottom-right, bottom-left, converted from fixed
            // point to pixels.
            int padCornerY[] = {
                    GameUtil.fixedToInt(GameScreen.player.posY),
                    GameUtil.fixedToInt(GameScreen.player.posY),
                    GameUtil.fixedToInt(GameScreen.player.posY + GameScreen.player.height),
                    GameUtil.fixedToInt(GameScreen.player.posY + GameScreen.player.height)
            };

            // The hit flag ends both loops at the first contact.
            for (int i = 0; i < chains.size() && !hit; i++) {
                PointChain b = (PointChain) chains.elementAt(i);
                // The chain moves before its points are read, so the test uses this tick's
                // positions.
                b.update(arrow);
                int ptArray[][] = b.getPoints();
                for (int i2 = 0; i2 < ptArray.length && !hit; i2++) {
                    int x = ptArray[i2][0];
                    int y = ptArray[i2][1];
                    // Each point row holds x, y and a size; d is that size minus 3, and a corner
                    // counts as inside when its squared distance is at most d squared over 4, that
                    // is within d / 2.
                    int d = ptArray[i2][2] - 3;
                    boolean collide = false;
                    //Check whether a paddle corner lies inside the point
                    for (int ii = 0; ii < padCornerX.length && !(collide = ((x - padCornerX[ii]) * (x - padCornerX[ii]) + (y - padCornerY[ii]) * (y - padCornerY[ii]) <= (d * d) >> 2)); ii++)
                        ;
                    // With no corner inside, an overlap test runs on both axes: the gap between
                    // the paddle centre and the point shifted by d / 2 must be under half the
                    // combined sizes less 2. Example: a paddle 32 wide gives padW 30, and with d 9
                    // the x gap must be under (30 + 9 - 4) / 2 = 17.
                    if (!collide) {
                        int padW = padCornerX[1] - padCornerX[0] - 2;
                        int padH = padCornerY[2] - padCornerY[0] - 2;
                        //Rough overlap of the point with the paddle
                        collide = (Math.abs((padCornerX[0] + padW / 2) - x - d / 2) < Math.abs(((padW + d - 4) / 2)) &&
                                (Math.abs((padCornerY[0] + padH / 2) - y - d / 2) < Math.abs(((padH + d - 4) / 2))));
                    }
                    // Clearing the balls while attacking is false makes the next step call take a
                    // life.
                    if (collide) {
                        hit = true;
                        b = null;
                        attacking = false;
                        game.balls.removeAllElements();
                    }
                }
                //Out of the screen
                if (ptArray[0][1] >= 252) {
                    // Chains whose first point reached y 252 are dropped; i-- revisits the element
                    // that shifted into this slot.
                    chains.removeElement(b);
                    i--;
                }
            }

            return hit;
        }
        return false;
    }

    //Reset state
    private void resetBoss()
    {
        // Sets the inherited timer and returns mode and s_status to 0; callers that need other
        // values assign them after this call.
        timer = 200;
        mode = 0;
        s_status = 0;
        timer2 = 0;
        h_img = headBaseImage;
        tail = tailBaseImage;
    }

    public final void enter()
    {
        // Loads the boss images and animation data, including attack frames h0 to h3 and t0 to t3;
        // any exception is printed and the resources after the failing one stay unloaded.
        try {
            flashImage = Image.createImage("/boss_D/".concat("f.png"));
            flashAnim = new SpriteData(getClass().getResourceAsStream("/boss_D/".concat("f.dat")));
            headBaseImage = Image.createImage("/boss_D/".concat("H.png"));
            headAnim = new SpriteData(getClass().getResourceAsStream("/boss_D/".concat("H.dat")));
            h_img = headBaseImage;
            tailBaseImage = Image.createImage("/boss_D/".concat("T.png"));
            tail = tailBaseImage;
            tailAnim = new SpriteData(getClass().getResourceAsStream("/boss_D/".concat("T.dat")));

            headFrames = new Image[4];
            for (int i = 0; i < headFrames.length; i++) {
                headFrames[i] = Image.createImage("/boss_D/".concat("h").concat(String.valueOf(i)) + ".png");
            }

            tailFrames = new Image[4];
            for (int i = 0; i < tailFrames.length; i++) {
                tailFrames[i] = Image.createImage("/boss_D/".concat("t").concat(String.valueOf(i)) + ".png");
            }

            effectImage = Image.createImage("/animation/effect.png");
            effectAnim = new SpriteData("".getClass().getResourceAsStream("/animation/effect.dat"));

            bullet = Image.createImage("/boss_D/".concat("attk.png"));
            bombImage = Image.createImage("/boss_D/".concat("D_bomb.png"));
            bombAnim = new SpriteData(getClass().getResourceAsStream("/boss_D/".concat("D_bomb.dat")));

            // The paddle-break animation is stored on the game object; step shows it when a paddle
            // is lost and exit clears it.
            game.padBrokeImage = GameUtil.loadImage("/animation/".concat("pad_broke"));
            game.padBrokeAnim = new SpriteData(getClass().getResourceAsStream("/animation/".concat("pad_broke.dat")));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public final void exit()
    {
        // Drops every loaded image, the chains and the segments so they can be collected, then
        // asks the VM to run garbage collection; headFrames.length bounds both frame loops, and
        // both arrays hold 4 entries.
        flashImage = null;
        h_img = null;
        tail = null;

        if(chains != null) chains.removeAllElements();
        chains = null;

        for (int i = 0; i < headFrames.length; i++) {
            headFrames[i] = null;
            tailFrames[i] = null;
        }
        headFrames = null;
        tailFrames = null;

        headBaseImage = null;
        tailBaseImage = null;
        bombImage = null;
        bombAnim = null;
        flashAnim = null;
        headAnim = null;
        tailAnim = null;
        effectImage = null;
        effectAnim = null;

        game.padBrokeImage = null;
        game.padBrokeAnim = null;

        clearBodies();

        bullet = null;

        System.gc();
    }

    public final void resetTimer()
    {
        // Prepares a new fight after the inherited reset: refills lives to 3 when none remain,
        // clears shots and segments, and restores health, directions and counters.
        super.resetTimer();

        if(game.lives <= 0) {
            game.lives = 3;
        }

        if(chains != null) {
            chains.removeAllElements();
        }

        clearBodies();
        // mode is set to b2phase only to read hitsPerPhase[3] (2); the later resetBoss call puts
        // mode back to 0 and s_status to 0 before s_status is set to 1.
        mode = b2phase;
        s_status = 0x00;
        // 11 icons = 2 head hits in mode 0 + 3 in mode 1 + 3 for each of the two heads in mode 2.
        healthCount = 11;
        hitsRemaining = hitsPerPhase[mode];
        timer2 = 0;
        attacking = false;
        direction = null;
        direction = new boolean[17];
        for(int i = 0; i < direction.length; i++) {
            direction[i] = true;
        }

        resetBoss();

        // Segment creation waits for the next leave call.
        bodiesPending = true;
        s_status = 0x01;
        // -1 means both groups act; 0 or 1 is set only when one of the two heads falls in mode 2.
        activeBody = -1;
        destroyIndex = -1;
        savedAngle = 0;
        lastShotTick = -1;
        shotCount = 0;
        leftHeadHitLast = true;
    }

    public final void step()
    {
        //Fire a ball once all shots of the round are done
        if(s_status == 5 && chains.size() == 0 &&
           ((activeBody == -1 && shotCount >= shotsPerPhase[mode]) ||
            (activeBody >= 0 && shotCount >= 3 * shotsPerPhase[mode]))) {
            // The volley is over: shotCount reached shotsPerPhase[mode], or three times that (9 in
            // mode 2) once a single head remains, and every chain has left the screen.
            shotCount = 0;
            timer2 = 0;
            // recovering starts the reverse attack animation that animate plays in status 8.
            recovering = true;

            if(mode == 0) {
                // Picks the target x from circleTargetX by how many head hits have already
                // landed in mode 0. Example: with 2 hits per phase and 2 left, (2 - 1 - 2 + 2) % 2
                // = 1, so it aims at 177; with 1 left it aims at 50. The + length keeps the index
                // from going negative.
                int index = (hitsPerPhase[mode] - 1 - hitsRemaining + circleTargetX.length) % circleTargetX.length;
                int Ang = angleOf(bodies[0][0].posX2, bodies[0][0].posY2, circleTargetX[index], GameUtil.roundFixed(GameScreen.player.posY));
                // The ball starts one segment height below the head's centre.
                spawnBall(bodies[0][0].posX2, bodies[0][0].posY2 + bodies[0][0].sizeH, Ang);
            } else if(mode == b4phase) {
                // In the sweep mode the ball leaves from the head's left edge when direction[0] is
                // true and its right edge otherwise, aimed at 65 or 170 at the paddle's height.
                if(hitsRemaining <= 0) {
                    if(direction[0]) {
                        int Ang = angleOf(
                                bodies[0][0].posX2 - bodies[0][0].sizeW / 2,
                                bodies[0][0].posY2 + bodies[0][0].sizeH,
                                sweepTargetX[0],
                                GameUtil.roundFixed(GameScreen.player.posY));
                        spawnBall(
                                bodies[0][0].posX2 - bodies[0][0].sizeW / 2,
                                bodies[0][0].posY2 + bodies[0][0].sizeH,
                                Ang);
                    } else {
                        int Ang = angleOf(
                                bodies[0][0].posX2 + bodies[0][0].sizeW / 2,
                                bodies[0][0].posY2 + bodies[0][0].sizeH,
                                sweepTargetX[1],
                                GameUtil.roundFixed(GameScreen.player.posY));
                        spawnBall(
                                bodies[0][0].posX2 + bodies[0][0].sizeW / 2,
                                bodies[0][0].posY2 + bodies[0][0].sizeH,
                                Ang);
                    }
                } else {
                    int Ang = angleOf(
                            bodies[0][0].posX2 + bodies[0][0].sizeW / 2 * (direction[0] ? -1 : 1),
                            bodies[0][0].posY2 + bodies[0][0].sizeH,
                            sweepTargetX[direction[0] ? 0 : 1],
                            GameUtil.roundFixed(GameScreen.player.posY));
                    spawnBall(
                            bodies[0][0].posX2 + bodies[0][0].sizeW / 2 * (direction[0] ? -1 : 1),
                            bodies[0][0].posY2 + bodies[0][0].sizeH,
                            Ang);
                }
            } else if(activeBody == -1) {
                // With both heads alive, the head hit last launches the ball from its outer side,
                // the left head's left edge or the right head's right edge.
                int index = leftHeadHitLast ? 0 : 1;
                int Ang = angleOf(
                        bodies[index][0].posX2 + bodies[index][0].sizeW / 2 * (index == 0 ? -1 : 1),
                        bodies[index][0].posY2,
                        doubleTargetX[index],
                        GameUtil.roundFixed(GameScreen.player.posY));
                spawnBall(
                        bodies[index][0].posX2 + bodies[index][0].sizeW / 2 * (index == 0 ? -1 : 1),
                        bodies[index][0].posY2 + bodies[index][0].sizeH,
                        Ang);
            } else {
                // A single surviving head launches from its outer side, 2 pixels beyond its edge
                // and at half its height below its centre.
                int Ang = angleOf(
                        bodies[activeBody][0].posX2 + (activeBody == 0 ? -1 : 1) * (bodies[activeBody][0].sizeW / 2 + 2),
                        bodies[activeBody][0].posY2 + bodies[activeBody][0].sizeH / 2,
                        doubleTargetX[activeBody == 0 ? 0 : 1],
                        GameUtil.roundFixed(GameScreen.player.posY));
                spawnBall(
                        bodies[activeBody][0].posX2 + (activeBody == 0 ? -1 : 1) * (bodies[activeBody][0].sizeW / 2 + 2),
                        bodies[activeBody][0].posY2 + bodies[activeBody][0].sizeH / 2,
                        Ang);
            }

            // Status 8 turns the head back to savedAngle; timer2 was just reset, so lastShotTick
            // restarts the recovery clock at 0.
            s_status = 8;
            lastShotTick = timer2;
        }

        //Paddle lost
        if(!attacking && game.balls.size() == 0) {
            // Reached when no ball is in play and no head hit is pending, as right after canMove
            // cleared the balls for a chain hit; a breaking animation replaces the paddle at its
            // centre and the paddle is removed.
            game.lives--;
            game.animFrame = 0;
            game.spriteList.addElement(GameUtil.createSprite(game.padBrokeAnim, game.padBrokeImage, false, (byte) 0, GameUtil.roundFixed(GameScreen.player.centerX()), GameUtil.roundFixed(GameScreen.player.centerY()), (short) 0));
            GameScreen.player = null;
            // On the last life the game switches to state 23 and the boss-defeated check is
            // skipped.
            if(game.lives == 0) {
                game.animFrame = -1;
                game.setState(23);
                return;
            }
        }

        //Boss destroyed
        if(s_status == 6 && timer2 >= 34) {
            // Status 6 removes one segment every second tick up to timer2 33, so at 34 all 17 are
            // gone and the game moves to state 24.
            game.setState(24);
        }
    }

    public final boolean collides(HitBox l_ball, HitBox surface)
    {
        // Checks the ball against every segment of the active groups, only in status 1 or 9.
        // Returns true when a head hit starts an attack; body hits and the hit that fells one of
        // two heads bounce the ball instead and return false.
        if(s_status != 1 && s_status != 9) {
            return false;
        }

        boolean shoot = false;

        // Segments are kept in pixels and the ball in fixed point, so a rounded pixel copy of the
        // ball is compared.
        HitBox l_fix = new HitBox(
                GameUtil.roundFixed(l_ball.posX),
                GameUtil.roundFixed(l_ball.posY),
                GameUtil.roundFixed(l_ball.width),
                GameUtil.roundFixed(l_ball.height));

        for(int i = 0; i < bodies.length; i++) {
            if(bodies[i] != null && (activeBody < 0 || i == activeBody)) {
                for(int j = 0; j < bodies[i].length; j++) {
                    if(bodies[i][j] != null) {
                        // Collision box centred on the segment and sized from its sprite's
                        // collision box.
                        Sprite2 b_bullet = new HitBox(bodies[i][j].posX2 - bodies[i][j].sizeW / 2, bodies[i][j].posY2 - bodies[i][j].sizeH / 2, bodies[i][j].sizeW, bodies[i][j].sizeH);
                        boolean collide = b_bullet.collidesWith(l_fix);

                        if(collide) SoundManager.getInstance().playSe(8, false);

                        //Head hit
                        if(collide && j == 0) {
                            game.spriteList.addElement(GameUtil.createSprite(effectAnim, effectImage, false, (byte) 0, bodies[i][j].posX2, bodies[i][j].posY2, (short) 0));
                            shoot = true;
                            // Each head hit costs one life icon; the left group's head spends
                            // hitsRemaining and the right group's head spends rightHits.
                            healthCount--;
                            if(i == 0) {
                                hitsRemaining--;
                                leftHeadHitLast = true;
                            } else {
                                rightHits--;
                                leftHeadHitLast = false;
                            }

                            // attacking keeps step from treating the ball removed below as a lost
                            // paddle.
                            attacking = true;
                            //Both heads defeated
                            if(mode == b5phase && activeBody >= 0 && hitsRemaining <= 0 && rightHits <= 0) {
                                // The surviving head's last hit: status 6 starts the death
                                // sequence at timer2 0 and the ball is stopped where it is.
                                s_status = 6;
                                timer2 = 0;
                                l_ball.tick = 0;
                                l_ball.changed = true;
                                l_ball.velocityX = 0;
                                l_ball.velocityY = 0;
                                break;
                            }
                            //One head defeated: bounce and destroy its group
                            if(mode == b5phase && activeBody == -1 && (hitsRemaining <= 0 || rightHits <= 0)) {
                                // The ball stays in play here, so no attack follows; the segment
                                // box is converted to fixed point for bounceOff as in the body-hit
                                // case.
                                attacking = false;
                                b_bullet.posX = GameUtil.intToFixed(b_bullet.posX);
                                b_bullet.posY = GameUtil.intToFixed(b_bullet.posY);
                                b_bullet.width = GameUtil.intToFixed(b_bullet.width);
                                b_bullet.height = GameUtil.intToFixed(b_bullet.height);
                                l_ball.bounceOff(surface, b_bullet);
                                l_ball.changed = true;
                                l_ball.posX = surface.posX;
                                l_ball.posY = surface.posY;
                                // destroyIndex 0 makes update remove the fallen group one segment
                                // per tick; activeBody becomes the survivor, 1 when the left
                                // head's hits ran out and 0 otherwise.
                                destroyIndex = 0;
                                activeBody = hitsRemaining <= 0 ? 1 : 0;
                                shoot = false;
                                break;
                            }
                            // Normal head hit: status 3 starts the wind-up clock and the ball
                            // leaves play until step launches a new one.
                            s_status = 3;
                            lastShotTick = timer2;
                            game.balls.removeElement(l_ball);
                            break;
                        }
                        //Body hit
                        if(collide && j != 0) {
                            game.spriteList.addElement(GameUtil.createSprite(effectAnim, effectImage, false, (byte) 1, bodies[i][j].posX2, bodies[i][j].posY2, (short) 0));

                            // The box is converted to fixed point to match the ball before
                            // bounceOff, and the ball is then placed at surface's position.
                            b_bullet.posX = GameUtil.intToFixed(b_bullet.posX);
                            b_bullet.posY = GameUtil.intToFixed(b_bullet.posY);
                            b_bullet.width = GameUtil.intToFixed(b_bullet.width);
                            b_bullet.height = GameUtil.intToFixed(b_bullet.height);

                            l_ball.bounceOff(surface, b_bullet);
                            l_ball.changed = true;
                            l_ball.posX = surface.posX;
                            l_ball.posY = surface.posY;
                            break;
                        }
                    }
                }
            }
        }

        return shoot;
    }

    public final void update()
    {
        // Per-tick driver: moves segments in statuses 1, 3 and 9 according to mode, runs animate,
        // then continues any group destruction.
        timer2++;

        if(s_status == 1 || s_status == 3) {
            if(bodies != null) {
                // Mode 0 keeps circling on the entrance circle, so it shares moveLeftPhase with
                // b2phase.
                if(mode == b2phase || mode == 0) {
                    moveLeftPhase();
                } else if(mode == b4phase) {
                    moveSweepPhase();
                } else if(mode == 2) {
                    moveDoublePhase();
                }
            }
        }

        // Status 9 follows a mode increase, so mode is 1 or 2 here.
        if(s_status == 9) {
            if(mode == b4phase) {
                moveSweepPhase();
            } else if(mode == b5phase) {
                moveDoublePhase();
            }
        }
        animate();

        //Destroy the defeated group one segment at a time
        if(destroyIndex > -1) {
            // Worked: destroyIndex 1 removes index 16 (the tail), 2 removes 15, and 17 removes the
            // head at 0, after which the group array is dropped and destroyIndex returns to -1;
            // other is the group not named by activeBody.
            destroyIndex++;
            int other = activeBody == 0 ? 1 : 0;
            if(destroyIndex <= 17) {
                int index = bodies[other].length - destroyIndex;
                game.spriteList.addElement(GameUtil.createSprite(bombAnim, bombImage, false, (byte) 0, bodies[other][index].posX2, bodies[other][index].posY2, (short) 0));
                bodies[other][index] = null;
            }
            if(bodies[other][0] == null) {
                destroyIndex = -1;
                bodies[other] = null;
            }
        }
    }

    //Animate
    private void animate()
    {
        // Status 3 is the wind-up: attack frames 0 to 3 show at t 1, 6, 11 and 16, and t of 20 or
        // more marks the animation finished.
        if(s_status == 3) {
            boolean finished = false;
            int t = (timer2 - lastShotTick);

            if((t < (headFrames.length * 5)) && (t % 5 == 1)) {
                setAttackFrame(t);
            } else if(t >= headFrames.length * 5) {
                finished = true;
            }

            // Each mode waits for the head to reach its firing position, then enters status 4 and
            // saves the angle to return to.
            switch(mode) {
                case 0:
                    // Mode 0 fires when the head angle is within speeds[0] / 2 (2 units) of 384,
                    // three quarters of the 512-unit turn.
                    if(Math.abs(384 - bodies[0][0].speed) < (speeds[0] / 2)) {
                        s_status = 4;
                        savedAngle = bodies[0][0].speed;
                    }
                    break;
                case 1:
                    // Mode 1 fires when the head's next step would cross a turning point of the
                    // sweep, angle 256 going forward or -512 going back, the same tests
                    // moveSweepPhase uses.
                    boolean passingWall = (bodies[0][0].speed < 256 && (bodies[0][0].speed + (speeds[b4phase] * (direction[0] ? 1 : -1)) >= 256));
                    boolean passingWall2 = (bodies[0][0].speed > -512 && (bodies[0][0].speed + (speeds[b4phase] * (direction[0] ? 1 : -1)) <= -512));
                    if(passingWall || passingWall2) {
                        s_status = 4;
                        savedAngle = bodies[0][0].speed;
                    }
                    break;
                case 2:
                    // Mode 2 fires once the active head rises to shotY or higher. shotY is
                    // orbitCenters[2][1] - orbitRadii[2][1] + 5 = 100 - 60 + 5 = 45.
                    if(((activeBody <= 0) && (bodies[0][0].posY2 <= shotY))) {
                        s_status = 4;
                        savedAngle = bodies[0][0].speed;
                    } else if(activeBody == 1) {
                        if(bodies[1][0].posY2 <= shotY) {
                            s_status = 4;
                            savedAngle = bodies[1][0].speed;
                        }
                    }
                    break;
                default:
                    break;
            }

            // If the firing position came before the wind-up ended, the last attack frame is
            // forced on all active segments so aiming begins with it.
            if(s_status == 4 && !finished) {
                for(int i = 0; i < bodies.length; i++) {
                    if(bodies[i] != null && (activeBody < 0 || i == activeBody)) {
                        for(int j = 0; j < bodies[i].length; j++) {
                            if(bodies[i][j] != null) {
                                if(j == 0) {
                                    h_img = headFrames[headFrames.length - 1];
                                    bodies[i][j].animator.setImage(h_img);
                                } else {
                                    tail = tailFrames[headFrames.length - 1];
                                    bodies[i][j].animator.setImage(tail);
                                }
                                bodies[i][j].animator.setLooping(true);
                            }
                        }
                    }
                }
            }
            // A status 4 set just now is handled from the next tick.
            return;
        }

        if(s_status == 4) { //Turn towards the shooting angle
            // Attack frames keep advancing from the wind-up clock until it runs out.
            if((timer2 - lastShotTick) < (headFrames.length * 5) && ((timer2 - lastShotTick) % 5) == 1) {
                setAttackFrame(timer2 - lastShotTick);
            }

            if(activeBody <= 0) {
                // The head turns 32 units, one of 16 sprite directions, per tick; the sign follows
                // direction[0] and is reversed in the sweep mode, and the right head of mode 2
                // turns the opposite way.
                bodies[0][0].speed += ((direction[0] ? 1 : -1) << 5) * (mode == b4phase ? -1 : 1);
            }

            if(mode == b5phase && activeBody != 0) {
                bodies[1][0].speed += ((direction[0] ? -1 : 1) << 5);
            }
            if(direction[0]) {
                if(activeBody <= 0) {
                    setHeadFrame(bodies[0][0], true);
                }
                if(mode == b5phase && activeBody != 0) {
                    setTailFrame(bodies[1][0], true);
                }
            } else {
                if(activeBody <= 0) {
                    setTailFrame(bodies[0][0], true);
                }
                if(mode == b5phase && activeBody != 0) {
                    setHeadFrame(bodies[1][0], true);
                }
            }

            // The angle is reduced to a direction 0 to 15 as in setHeadFrame, and firing starts
            // when it points at 0 or 8 depending on direction[0]. Example: savedAngle 384 in mode
            // 0 is direction 12, and four turns of +32 reach 512, giving (0 + 16) / 32 = 0.
            if(activeBody <= 0) {
                int a = bodies[0][0].speed;
                while(a < 0) a += 512;
                a = a % 512;

                a += 16;
                a = a / 32;
                a = a % 16;
                if((direction[0] ? a == 0 : a == 8)) {
                    s_status = 5;
                    lastShotTick = timer2;
                }
            } else {
                // With only the right head active, it must reach the mirrored direction.
                int a = bodies[1][0].speed;
                while(a < 0) a += 512;
                a = a % 512;

                a += 16;
                a = a / 32;
                a = a % 16;

                if((direction[0] ? a == 8 : a == 0)) {
                    lastShotTick = timer2;
                    s_status = 5;
                }
            }
        } else if(s_status == 6) { //Destroy the body segment by segment
            // Worked: timer2 1 removes segment 0, 3 removes segment 1, up to 33 removing segment
            // 16.
            if((timer2 <= 34) && (timer2 % 2 == 1)) {
                game.spriteList.addElement(GameUtil.createSprite(bombAnim, bombImage, false, (byte) 0, bodies[activeBody][((timer2 + 1) / 2) - 1].posX2, bodies[activeBody][((timer2 + 1) / 2) - 1].posY2, (short) 0));
                bodies[activeBody][((timer2 + 1) / 2) - 1] = null;
                SoundManager.getInstance().playSe(0, false);
            }
        }
        //Firing
        else if(s_status == 5) {
            // After one head falls in the last mode, the survivor fires 9 shots with the sweep
            // phase's interval. Otherwise each mode uses its own shotsPerPhase count.
            byte t = (mode == b5phase && activeBody >= 0 ? (byte) 9 : shotsPerPhase[mode]);
            // The volley has t shots u ticks apart; with u 12 the flash appears at offsets 1, 13,
            // 25 and the shot 4 ticks later at 5, 17, 29.
            if(shotCount < t) {
                byte u = fireIntervals[(mode == b5phase && activeBody >= 0 ? b4phase : mode)];

                //Muzzle flash
                if(((timer2 - lastShotTick) % u) == 1) {
                    if(activeBody <= 0) {
                        game.spriteList.addElement(GameUtil.createSprite(flashAnim, flashImage, false, (byte) 0, bodies[0][0].posX2, bodies[0][0].posY2, (short) 0));
                    }
                    if(mode == b5phase && activeBody != 0) {
                        game.spriteList.addElement(GameUtil.createSprite(flashAnim, flashImage, false, (byte) 0, bodies[1][0].posX2, bodies[1][0].posY2, (short) 0));
                    }
                }

                //Shoot
                if(((timer2 - lastShotTick) % u) == 5) {
                    // With both heads alive in mode 2 each shot fires one chain from each head but
                    // counts as one shot.
                    if(mode == b5phase) {
                        if(activeBody == -1) {
                            // Aims at both ends of the paddle and fires along the average of the
                            // two angles.
                            int rightEdge = angleOf(
                                    bodies[0][0].posX2,
                                    bodies[0][0].posY2,
                                    GameUtil.roundFixed(GameScreen.player.posX + GameScreen.player.width),
                                    GameUtil.roundFixed(GameScreen.player.posY));
                            int leftEdge = angleOf(
                                    bodies[0][0].posX2,
                                    bodies[0][0].posY2,
                                    GameUtil.roundFixed(GameScreen.player.posX),
                                    GameUtil.roundFixed(GameScreen.player.posY));
                            fireChain(bodies[0][0].posX2, bodies[0][0].posY2, GameUtil.averageAngle(rightEdge, leftEdge));

                            rightEdge = angleOf(
                                    bodies[1][0].posX2,
                                    bodies[1][0].posY2,
                                    GameUtil.roundFixed(GameScreen.player.posX + GameScreen.player.width),
                                    GameUtil.roundFixed(GameScreen.player.posY));
                            leftEdge = angleOf(
                                    bodies[1][0].posX2,
                                    bodies[1][0].posY2,
                                    GameUtil.roundFixed(GameScreen.player.posX),
                                    GameUtil.roundFixed(GameScreen.player.posY));
                            fireChain(bodies[1][0].posX2, bodies[1][0].posY2, GameUtil.averageAngle(rightEdge, leftEdge));
                        } else {
                            // A lone surviving head cycles through chainTargetX at the paddle's
                            // height.
                            int Ang = angleOf(
                                    bodies[activeBody][0].posX2,
                                    bodies[activeBody][0].posY2,
                                    chainTargetX[shotCount % chainTargetX.length],
                                    GameUtil.roundFixed(GameScreen.player.posY));
                            fireChain(
                                    bodies[activeBody][0].posX2,
                                    bodies[activeBody][0].posY2,
                                    Ang);
                        }
                    } else if(mode == b4phase) {
                        // The sweep mode aims through the same 188, 114, 40 cycle.
                        int Ang = angleOf(
                                bodies[0][0].posX2,
                                bodies[0][0].posY2,
                                chainTargetX[shotCount % chainTargetX.length],
                                GameUtil.roundFixed(GameScreen.player.posY));
                        fireChain(
                                bodies[0][0].posX2,
                                bodies[0][0].posY2,
                                Ang);
                    } else {
                        // The remaining modes aim each chain at the paddle's centre.
                        int Ang = angleOf(
                                bodies[0][0].posX2,
                                bodies[0][0].posY2,
                                GameUtil.roundFixed(GameScreen.player.centerX()),
                                GameUtil.roundFixed(GameScreen.player.posY));
                        fireChain(
                                bodies[0][0].posX2,
                                bodies[0][0].posY2,
                                Ang);
                    }
                    shotCount++;
                }
            }
        }
        //Returning
        else if(s_status == 8) {
            // The head turns back in 32-unit steps until its angle equals savedAngle again; update
            // and leave move segments only in statuses 1, 3 and 9, so only this turn changes the
            // angle here.
            if(savedAngle != bodies[(activeBody <= 0 ? 0 : 1)][0].speed) {
                if(activeBody <= 0) {
                    bodies[0][0].speed += ((direction[0] ? -1 : 1) << 5) * (mode == b4phase ? -1 : 1);
                }
                if(mode == b5phase && activeBody != 0) {
                    bodies[1][0].speed += ((!direction[0] ? -1 : 1) << 5);
                }

                if(direction[0]) {
                    if(activeBody <= 0) {
                        setHeadFrame(bodies[0][0], true);
                    }
                    if(mode == b5phase && activeBody != 0) {
                        setTailFrame(bodies[1][0], true);
                    }
                } else {
                    if(activeBody <= 0) {
                        setTailFrame(bodies[0][0], true);
                    }
                    if(mode == b5phase && activeBody != 0) {
                        setHeadFrame(bodies[1][0], true);
                    }
                }
            }

            //Recovery animation
            if(recovering) {
                // Reverse frames: t 1, 6, 11 and 16 show attack frames 3, 2, 1 and 0; at frame 0
                // the base images return and recovering clears.
                int t = timer2 - lastShotTick;
                if((t % 5) == 1) {
                    for(int j = 0; j < bodies[(activeBody <= 0 ? 0 : 1)].length; j++) {
                        if(j == 0) {
                            h_img = headFrames[headFrames.length - 1 - t / 5];

                            if(activeBody <= 0) {
                                bodies[(activeBody <= 0 ? 0 : 1)][j].animator.setImage(h_img);
                            }

                            if(activeBody != 0 && mode == b5phase && bodies[1][j] != null) {
                                bodies[1][j].animator.setImage(h_img);
                            }
                        } else {
                            tail = tailFrames[tailFrames.length - 1 - t / 5];

                            if(activeBody <= 0) {
                                bodies[(activeBody <= 0 ? 0 : 1)][j].animator.setImage(tail);
                            }

                            if(activeBody != 0 && mode == b5phase && bodies[1][j] != null) {
                                bodies[1][j].animator.setImage(tail);
                            }
                        }

                        if(activeBody <= 0) {
                            bodies[(activeBody <= 0 ? 0 : 1)][j].animator.setLooping(true);
                        }

                        if(activeBody != 0 && mode == b5phase && bodies[1][j] != null) {
                            bodies[1][j].animator.setLooping(true);
                        }
                    }

                    //Last frame reached: restore the base images
                    if(headFrames.length - 1 - t / 5 == 0) {
                        recovering = false;
                        for(int j = 0; j < bodies[(activeBody <= 0 ? 0 : 1)].length; j++) {
                            if(j == 0) {
                                h_img = headBaseImage;
                                if(activeBody <= 0) {
                                    bodies[(activeBody <= 0 ? 0 : 1)][j].animator.setImage(h_img);
                                }

                                if(activeBody != 0 && mode == b5phase && bodies[1][j] != null) {
                                    bodies[1][j].animator.setImage(h_img);
                                }
                            } else {
                                tail = tailBaseImage;

                                if(activeBody <= 0) {
                                    bodies[(activeBody <= 0 ? 0 : 1)][j].animator.setImage(tail);
                                }

                                if(activeBody != 0 && mode == b5phase && bodies[1][j] != null) {
                                    bodies[1][j].animator.setImage(tail);
                                }
                            }

                            if(activeBody <= 0) {
                                bodies[(activeBody <= 0 ? 0 : 1)][j].animator.setLooping(true);
                            }

                            if(activeBody != 0 && mode == b5phase && bodies[1][j] != null) {
                                bodies[1][j].animator.setLooping(true);
                            }
                        }
                    }
                }

                // Once the frames and the angle are both back, the boss resumes in status 1 or,
                // when the current head's hits are used up below mode b5phase, advances mode and
                // enters status 9.
                if(!recovering && savedAngle == bodies[(activeBody <= 0 ? 0 : 1)][0].speed) {
                    savedAngle = 0;
                    //Head defeated: switch to the next phase
                    if(hitsRemaining == 0 && mode != b5phase) {
                        s_status = 9;
                        mode++;
                        // hitsRemaining refills from the new mode's entry, and rightHits starts
                        // only on entering mode 2.
                        hitsRemaining = hitsPerPhase[mode];
                        shotCount = 0;
                        if(mode == b5phase) {
                            rightHits = hitsPerPhase[mode];
                        }

                        // Every segment starts unreleased again so each joins the new path on its
                        // own schedule.
                        released = null;
                        released = new boolean[17];
                        for(int j = 0; j < released.length; j++) {
                            released[j] = false;
                        }
                        return;
                    }
                    s_status = 1;
                }
            }
        }
    }

    //Set the attack frame for all active segments
    private void setAttackFrame(int f)
    {
        // Applies attack frame f / 5 to every segment of the active groups, heads from headFrames
        // and the rest from tailFrames; f runs 1 to 16 here, giving frames 0 to 3.
        for(int i = 0; i < bodies.length; i++) {
            if(bodies[i] != null && (activeBody < 0 || i == activeBody)) {
                for(int j = 0; j < bodies[i].length; j++) {
                    if(bodies[i][j] != null) {
                        if(j == 0) {
                            h_img = headFrames[f / 5];
                            bodies[i][j].animator.setImage(h_img);
                        } else {
                            tail = tailFrames[f / 5];
                            bodies[i][j].animator.setImage(tail);
                        }

                        bodies[i][j].animator.setLooping(true);
                    }
                }
            }
        }
    }

    //Fire a chain
    private void fireChain(int posX2, int posY2, int Ang)
    {
        PointChain b_bullet;
        // The chain starts at the head position and travels toward angle Ang at this mode's
        // chainSpeeds entry.
        b_bullet = new PointChain(this, posX2, posY2, Ang, chainSpeeds[mode]);
        b_bullet.setImage(bullet);
        chains.addElement(b_bullet);
    }

    //Spawn a ball
    private void spawnBall(int posX2, int posY2, int Ang)
    {
        // Launching a ball ends the attack, so step counts the paddle lost again if this ball is
        // lost.
        attacking = false;
        HitBox l_ball;
        Sprite l_ball_mask;
        l_ball = new HitBox();
        l_ball_mask = new Sprite();
        l_ball_mask.load(game.ballAnim);
        l_ball_mask.setImage(game.ballImage);

        l_ball.update();
        l_ball.animator = l_ball_mask;
        l_ball.setAnimation((byte) 0, true);
        l_ball.setSize(l_ball.frameValues[2], l_ball.frameValues[3]);
        l_ball.setPosition(GameUtil.intToFixed(posX2), GameUtil.intToFixed(posY2));
        l_ball.angle = Ang;
        // The speed comes from GameUtil.ballSpeeds[1] in fixed point; multiplying by cosine and
        // sine and shifting right by 9 splits it into velocity components.
        l_ball.tick = GameUtil.intToFixed(GameUtil.ballSpeeds[1]);
        l_ball.velocityX = l_ball.tick * GameScreen.cosine(l_ball.angle) >> 9;
        l_ball.velocityY = l_ball.tick * GameScreen.sine(l_ball.angle) >> 9;

        game.balls.addElement(l_ball);
    }

    //Clear large body
    private void clearBodies()
    {
        // Nulls every animator and slot before dropping the arrays; does nothing when no segments
        // exist.
        if(bodies != null) {
            for(int i = 0; i < bodies.length; i++) {
                if(bodies[i] != null) {
                    for(int j = 0; j < bodies[i].length; j++) {
                        if(bodies[i][j] != null) {
                            bodies[i][j].animator = null;
                        }
                        bodies[i][j] = null;
                    }
                }
                bodies[i] = null;
            }
            bodies = null;
        }
    }

    //Draw
    public final void render(Graphics g, int chL, int chT)
    {
        // Draws the segments offset by the playfield origin chL, chT, then the chains, then the
        // inherited layer on top.
        if(bodies != null) {
            for(int i = 0; i < bodies.length; i++) {
                if(bodies[i] != null) {
                    //Draw from tail to head
                    for(int j = bodies[i].length - 1; j >= 0; j--) {
                        if(bodies[i][j] != null) {
                            bodies[i][j].animator.draw(g, chL + bodies[i][j].posX2, chT + bodies[i][j].posY2, (short) 0);
                        }
                    }
                }
            }
        }

        if(chains.size() > 0) {
            for(int i = 0; i < chains.size(); i++) {
                PointChain b = (PointChain) chains.elementAt(i);
                b.draw(g);
            }
        }

        super.render(g, chL, chT);
    }

    public final void leave()
    {
        //Create the body on the first call
        if(bodiesPending) {
            // Built once per round: only the left group exists until mode 2, and all 17 segments
            // start unreleased.
            bodies = new Body[2][];

            bodies[1] = null;
            bodies[0] = new Body[17];
            released = new boolean[17];
            for(int j = 0; j < released.length; j++) {
                released[j] = false;
            }
            for(int i = 0; i < bodies[0].length; i++) {
                // Segments stack upward from y 0 in 7-pixel steps at x orbitCenters[mode][0] +
                // orbitRadii[mode][0]; with mode 0 after resetTimer that is 114 + 84 = 198, and
                // each falls straight down in moveLeftPhase.
                bodies[0][i] = new Body(orbitCenters[mode][0] + orbitRadii[mode][0], -i * 7, 0);

                // Segment 16 takes the tail sprite through setHeadFrame with false; middle
                // segments use tail animation sequence 0.
                if(i == 0) { //Head
                    setHeadFrame(bodies[0][i], true);
                } else if(i == 16) { //Tail
                    setHeadFrame(bodies[0][i], false);
                } else { //Body
                    bodies[0][i].animator = new Sprite();
                    bodies[0][i].animator.load(tailAnim);
                    bodies[0][i].animator.setImage(tail);
                    bodies[0][i].animator.setSequence((byte) 0);
                    bodies[0][i].animator.setLooping(true);
                    bodies[0][i].sizeW = bodies[0][i].animator.getCollisionBox()[2];
                    bodies[0][i].sizeH = bodies[0][i].animator.getCollisionBox()[3];
                }
            }

            bodiesPending = false;
        }

        timer2++;

        if(s_status == 1 || s_status == 9) {
            if(mode == b2phase || mode == 0) {
                moveLeftPhase();
            } else if(mode == b4phase) {
                moveSweepPhase();
            } else if(mode == b5phase) {
                moveDoublePhase();
            }
        }

        if(s_status == 5) {
            // A volley still running in leave is abandoned: balls and chains are removed and the
            // boss goes straight to recovery in status 8.
            game.balls.removeAllElements();
            attacking = false;
            chains.removeAllElements();

            shotCount = 0;
            timer2 = 0;
            recovering = true;

            s_status = 8;
            lastShotTick = timer2;
        }

        animate();
    }

    //Two groups orbiting
    private void moveDoublePhase()
    {
        // In mode 2, target is the group whose slots drive the loop: the left one unless only the
        // right head remains.
        int target = (activeBody <= 0 ? 0 : 1);

        for(int i = 0; i < bodies[target].length; i++) {
            if(released[i]) {
                if(target == 0) {
                    bodies[0][i].speed += speeds[b5phase] * (direction[i] ? 1 : -1);
                    bodies[0][i].speed %= 512;
                    // x uses radius 42 and y radius 60 around (66, 100), giving an upright
                    // ellipse; the right group uses the same radii around (162, 100) and turns the
                    // opposite way.
                    bodies[0][i].posX2 = orbitCenters[b5phase][0] + ((orbitRadii[b5phase][0] * GameScreen.cosine(bodies[0][i].speed)) >> 9);
                    bodies[0][i].posY2 = orbitCenters[b5phase][1] + ((orbitRadii[b5phase][1] * GameScreen.sine(bodies[0][i].speed)) >> 9);
                    if(i == 0) {
                        setTailFrame(bodies[0][i], true);
                    } else if(i == bodies[0].length - 1) {
                        setTailFrame(bodies[0][i], false);
                    }
                }

                if(activeBody != 0) {
                    bodies[1][i].speed += speeds[b5phase] * (direction[i] ? -1 : 1);
                    bodies[1][i].speed %= 512;
                    bodies[1][i].posX2 = orbitCenters[b5phase][2] + ((orbitRadii[b5phase][0] * GameScreen.cosine(bodies[1][i].speed)) >> 9);
                    bodies[1][i].posY2 = orbitCenters[b5phase][3] + ((orbitRadii[b5phase][1] * GameScreen.sine(bodies[1][i].speed)) >> 9);

                    if(i == 0) {
                        setHeadFrame(bodies[1][i], true);
                    } else if(i == bodies[1].length - 1) {
                        setHeadFrame(bodies[1][i], false);
                    }
                }
            } else {
                //Segment passes the wall and splits into the second group
                if(((bodies[0][i].speed < 256 && (bodies[0][i].speed + (speeds[b4phase] * (direction[i] ? 1 : -1)) >= 256)) ||
                        (bodies[0][i].speed > -512 && (bodies[0][i].speed + (speeds[b4phase] * (direction[i] ? 1 : -1)) <= -512))) &&
                        (i == 0 || released[0])) {
                    // A segment splits off when its next sweep step would cross angle 256 or -512,
                    // and only the head or a segment whose head is already out; the head's split
                    // creates the empty right group.
                    released[i] = true;

                    if(i == 0) {
                        bodies[1] = new Body[17];
                        for(int j = 0; j < bodies[1].length; j++) {
                            bodies[1][j] = null;
                        }
                    }

                    // The left copy restarts at angle 0 and the right copy at 256, half a turn on,
                    // both at a point computed from angle -14 with a radius 3 pixels wider in x
                    // and 4 pixels lower.
                    bodies[0][i].speed = 0;
                    bodies[0][i].posX2 = orbitCenters[b5phase][0] + (((orbitRadii[b5phase][0] + 3) * GameScreen.cosine(-interval[b5phase])) >> 9);
                    bodies[0][i].posY2 = orbitCenters[b5phase][1] + ((orbitRadii[b5phase][0] * GameScreen.sine(-interval[b5phase])) >> 9) + 4;

                    direction[i] = false;

                    bodies[1][i] = new Body(bodies[0][i].posX2, bodies[0][i].posY2, 256);

                    if(i == 0) {
                        setHeadFrame(bodies[1][i], true);
                    } else if(i == bodies[0].length - 1) {
                        setHeadFrame(bodies[1][i], false);
                    } else {
                        // Middle segments of the new group get the plain body sprite.
                        bodies[1][i].animator = null;
                        bodies[1][i].animator = new Sprite();
                        bodies[1][i].animator.load(tailAnim);
                        bodies[1][i].animator.setImage(tail);
                        bodies[1][i].animator.setSequence((byte) 0);
                        bodies[1][i].animator.setLooping(true);
                        bodies[1][i].sizeW = bodies[1][i].animator.getCollisionBox()[2];
                        bodies[1][i].sizeH = bodies[1][i].animator.getCollisionBox()[3];
                    }

                    //Spread the angles of both groups
                    if(i == bodies[0].length - 1) {
                        // When the tail splits, every follower is re-spaced 14 units from its
                        // predecessor; direction is false for all of them, so the left group
                        // counts up 0, 14, 28 and the right group down 256, 242, 228.
                        for(int j = 1; j < bodies[0].length; j++) {
                            bodies[0][j].speed = bodies[0][j - 1].speed + (interval[b5phase] * (direction[j] ? -1 : 1));
                        }
                        for(int j = 1; j < bodies[1].length; j++) {
                            bodies[1][j].speed = bodies[1][j - 1].speed + (interval[b5phase] * (direction[j] ? 1 : -1));
                        }
                    }
                } else {
                    // Not yet at a split point, so the segment keeps following the sweep; reaching
                    // 256 folds the angle back, e.g. 250 with step 8 becomes -250 - 8 + 256 = -2,
                    // and flipping direction changes which circle centre is used.
                    if(bodies[0][i].speed < 256 && (bodies[0][i].speed + (speeds[b4phase] * (direction[i] ? 1 : -1)) >= 256)) {
                        direction[i] = false;
                        bodies[0][i].speed = -bodies[0][i].speed - speeds[b4phase] + 256;
                    } else if(bodies[0][i].speed > -512 && (bodies[0][i].speed + (speeds[b4phase] * (direction[i] ? 1 : -1)) <= -512)) {
                        direction[i] = true;
                        bodies[0][i].speed = -256 - (bodies[0][i].speed - speeds[b4phase]);
                    } else {
                        bodies[0][i].speed += (speeds[b4phase] * (direction[i] ? 1 : -1));
                    }

                    bodies[0][i].speed %= 512;

                    // direction true uses the circle centred at orbitCenters[1][2] (156) and false
                    // the one at orbitCenters[1][0] (72).
                    bodies[0][i].posX2 = orbitCenters[b4phase][direction[i] ? 2 : 0] + ((orbitRadii[b4phase][0] * GameScreen.cosine(bodies[0][i].speed)) >> 9);
                    bodies[0][i].posY2 = orbitCenters[b4phase][1] + ((orbitRadii[b4phase][0] * GameScreen.sine(bodies[0][i].speed)) >> 9);
                }

                if(i == 0) {
                    if(!direction[i]) {
                        setTailFrame(bodies[0][i], true);
                    } else {
                        setHeadFrame(bodies[0][i], true);
                    }
                } else if(i == bodies[0].length - 1) {
                    if(!direction[i]) {
                        setTailFrame(bodies[0][i], false);
                    } else {
                        setHeadFrame(bodies[0][i], false);
                    }
                }
            }
        }
    }

    //Sweep between two walls
    private void moveSweepPhase()
    {
        for(int i = 0; i < bodies[0].length; i++) {
            // Runs only while the left group is active; Java's % keeps the sign, so each angle is
            // first brought into the range -511 to 511.
            if(bodies[0] != null && (activeBody < 0 || activeBody == 0)) {
                bodies[0][i].speed %= 512;
                if(released[i]) {
                    // A turning point is reached: the leftover travel past 256 carries over, and
                    // the direction flips. That moves the segment's center from the left circle
                    // (orbitCenters[1][0]) to the right one (orbitCenters[1][2]).
                    if(direction[i] && bodies[0][i].speed < 256 && bodies[0][i].speed + speeds[b4phase] >= 256) {
                        // Worked: 250 + 8 - 256 = 2, so travel continues from angle 2 with
                        // direction false.
                        bodies[0][i].speed = bodies[0][i].speed + speeds[b4phase] - 256;
                        direction[i] = false;
                    } else if(!direction[i] && bodies[0][i].speed > -512 && (bodies[0][i].speed + (speeds[b4phase] * (direction[i] ? 1 : -1)) <= -512)) {
                        // Going backward past -512 flips direction to true; e.g. -508 gives -256 -
                        // (-508 - 8) = 260.
                        direction[i] = true;
                        bodies[0][i].speed = -256 - (bodies[0][i].speed - speeds[b4phase]);
                    } else {
                        bodies[0][i].speed += speeds[b4phase] * (direction[i] ? 1 : -1);
                    }

                    bodies[0][i].posX2 = orbitCenters[b4phase][direction[i] ? 2 : 0] + ((orbitRadii[b4phase][0] * GameScreen.cosine(bodies[0][i].speed)) >> 9);
                    bodies[0][i].posY2 = orbitCenters[b4phase][1] + ((orbitRadii[b4phase][0] * GameScreen.sine(bodies[0][i].speed)) >> 9);
                } else if(bodies[0][i].speed < 512 && bodies[0][i].speed + paddedInterval[0] >= 512) {
                    // A segment still circling the mode-0 path joins the sweep when a step of 7
                    // would reach a full turn: it snaps to angle 0 of that circle and is released
                    // with direction true.
                    if(i == 0) {
                        bodies[0][i].speed = 0;
                        released[i] = true;
                        bodies[0][i].posX2 = orbitCenters[0][0] + ((orbitRadii[0][0] * GameScreen.cosine(bodies[0][i].speed)) >> 9);
                        bodies[0][i].posY2 = orbitCenters[0][1] + ((orbitRadii[0][1] * GameScreen.sine(bodies[0][i].speed)) >> 9);
                    } else {
                        bodies[0][i].speed = 0;
                        released[i] = true;
                        bodies[0][i].posX2 = orbitCenters[0][0] + ((orbitRadii[0][0] * GameScreen.cosine(bodies[0][i].speed)) >> 9);
                        bodies[0][i].posY2 = orbitCenters[0][1] + ((orbitRadii[0][0] * GameScreen.sine(bodies[0][i].speed)) >> 9);
                    }
                    direction[i] = true;
                } else {
                    //Keep circling until the segment reaches the top
                    bodies[0][i].speed += speeds[0];
                    bodies[0][i].speed %= 512;
                    bodies[0][i].posX2 = orbitCenters[0][0] + ((orbitRadii[0][0] * GameScreen.cosine(bodies[0][i].speed)) >> 9);
                    bodies[0][i].posY2 = orbitCenters[0][1] + ((orbitRadii[0][0] * GameScreen.sine(bodies[0][i].speed)) >> 9);
                }

                // With direction true the end segments face their travel through setHeadFrame;
                // false uses setTailFrame, which points the sprite half a turn the other way.
                if(direction[i]) {
                    if(i == 0) {
                        setHeadFrame(bodies[0][i], true);
                    } else if(i == bodies[0].length - 1) {
                        setHeadFrame(bodies[0][i], false);
                    }
                } else if(i == 0) {
                    setTailFrame(bodies[0][i], true);
                } else if(i == bodies[0].length - 1) {
                    setTailFrame(bodies[0][i], false);
                }
            }
        }
    }

    //Drop in and circle
    private void moveLeftPhase()
    {
        // Unreleased segments fall 7 pixels per tick; once the next fall would reach the centre
        // line y 100, a segment snaps to angle 0 of the circle and is released. The released head
        // advances 4 units per tick and each follower sits interval[0] (7) behind the one before.
        for(int i = 0; i < bodies[0].length; i++) {
            if(released[i]) {
                if(i >= 1) {
                    bodies[0][i].speed = (bodies[0][i - 1].speed - interval[0]);
                } else {
                    bodies[0][i].speed += speeds[0];
                }

                bodies[0][i].posX2 = orbitCenters[0][0] + ((orbitRadii[0][0] * GameScreen.cosine(bodies[0][i].speed)) >> 9);
                bodies[0][i].posY2 = orbitCenters[0][1] + ((orbitRadii[0][0] * GameScreen.sine(bodies[0][i].speed)) >> 9);
                bodies[0][i].speed %= 512;

                if(i == 0) {
                    setHeadFrame(bodies[0][i], true);
                } else if(i == bodies[0].length - 1) {
                    setHeadFrame(bodies[0][i], false);
                }
            } else if(bodies[0][i].posY2 + 7 >= orbitCenters[0][1]) {
                //Segment reached the orbit
                bodies[0][i].speed = 0;
                bodies[0][i].posX2 = orbitCenters[0][0] + ((orbitRadii[0][0] * GameScreen.cosine(bodies[0][i].speed)) >> 9);
                bodies[0][i].posY2 = orbitCenters[0][1] + ((orbitRadii[0][0] * GameScreen.sine(bodies[0][i].speed)) >> 9);
                released[i] = true;
                // The tail landing sets mode 0, the single-circle mode.
                if(i == bodies[0].length - 1) {
                    mode = 0;
                }

                //Shift the segments ahead of it along the orbit
                if(i >= 1) {
                    // Landing at angle 0 pushes every segment ahead of it forward to keep the
                    // 7-unit spacing: when segment 3 lands, segments 2, 1 and 0 move to 7, 14 and
                    // 21.
                    for(int k = i - 1; k >= 0; k--) {
                        bodies[0][k].speed = bodies[0][k + 1].speed + interval[0];
                        bodies[0][k].posX2 = orbitCenters[0][0] + ((orbitRadii[0][0] * GameScreen.cosine(bodies[0][k].speed)) >> 9);
                        bodies[0][k].posY2 = orbitCenters[0][1] + ((orbitRadii[0][0] * GameScreen.sine(bodies[0][k].speed)) >> 9);
                        bodies[0][k].speed %= 512;
                        if(k == 0) {
                            setHeadFrame(bodies[0][k], true);
                        }
                    }
                }
            } else {
                bodies[0][i].posY2 += 7;
            }
        }
    }

    public final void start()
    {
        // Resets the round, repositions the ball only in statuses 1, 5, 8 and 9, and discards any
        // chains in flight.
        game.resetRound();

        if(s_status == 1 || s_status == 8 || s_status == 5 || s_status == 9) {
            game.repositionBall();
        }
        chains.removeAllElements();
    }

    /**
     * Draws 11 boss life icons from x chL + 184 leftward in 14-pixel steps (i 0 at 184, i 10 at
     * 44); icons at index healthCount or above use the 11-pixel region at x 11 of bossLifeImage,
     * the rest the region at x 0.
     */
    public final void drawCounter(Graphics g, int chL, int chT) {
        super.drawCounter(g, chL, chT);
        //Boss life icons
        for(int i = 0; i < 11; i++) {
            if(i >= healthCount) {
                GameUtil.drawRegion(g, game.bossLifeImage, 11, 0, 11, 10, chL + 182 + 16 - ((i + 1) * 14), chT + 36, 36);
            } else {
                GameUtil.drawRegion(g, game.bossLifeImage, 0, 0, 11, 10, chL + 182 + 16 - ((i + 1) * 14), chT + 36, 36);
            }
        }
    }

    //Set the head or tail frame facing the orbit direction
    private void setHeadFrame(Body l_body, boolean AnimateFlipLeft)
    {
        //Angle to one of 16 directions
        int a = l_body.speed;
        while(a < 0) a += 512;
        // Adding 16 rounds to the nearest 32-unit sector. Example: angle -100 becomes 412, and
        // (412 + 16) / 32 = 13; angle 500 gives 516 / 32 = 16, which wraps to 0.
        a = a % 512;
        a += 16;
        a = a / 32;
        a = a % 16;

        // A new Sprite replaces the old one on each call; heads use sequence a of the head data
        // and the tail uses a + 1 of the tail data, since middle segments use sequence 0 there.
        l_body.animator = null;
        l_body.animator = new Sprite();
        if(AnimateFlipLeft) {
            l_body.animator.load(headAnim);
            l_body.animator.setImage(h_img);
            l_body.animator.setSequence((byte) a);
        } else {
            l_body.animator.load(tailAnim);
            l_body.animator.setImage(tail);
            l_body.animator.setSequence((byte) (a + 1));
        }
        l_body.animator.setLooping(true);
        // The size is refreshed from the new sprite's collision box, which collides reads.
        l_body.sizeW = l_body.animator.getCollisionBox()[2];
        l_body.sizeH = l_body.animator.getCollisionBox()[3];
    }

    //Set the head or tail frame facing the opposite direction
    private void setTailFrame(Body l_body, boolean AnimateFlipLeft)
    {
        //Angle to one of 16 directions
        int a = l_body.speed;
        while(a < 0) a += 512;
        // Same 16-direction rounding as setHeadFrame, then (a + 8) % 16 picks the opposite
        // direction: 3 becomes 11 and 12 becomes 4.
        a = a % 512;
        a += 16;
        a = a / 32;
        a = a % 16;

        l_body.animator = null;
        l_body.animator = new Sprite();
        if(AnimateFlipLeft) {
            l_body.animator.load(headAnim);
            l_body.animator.setImage(h_img);
            l_body.animator.setSequence((byte) ((a + 8) % 16));
        } else {
            l_body.animator.load(tailAnim);
            l_body.animator.setImage(tail);
            l_body.animator.setSequence((byte) ((a + 8) % 16 + 1));
        }
        l_body.animator.setLooping(true);
        l_body.sizeW = l_body.animator.getCollisionBox()[2];
        l_body.sizeH = l_body.animator.getCollisionBox()[3];
    }

}
