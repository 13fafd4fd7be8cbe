/*
 * Runs a boss fight against a swaying head with two chained tentacles. Balls bounce off the
 * visible tentacle segments. Each head hit lowers mode from 10 toward 0, and the boss answers with
 * attack animations that cost the player a life on contact. leave builds and grows the tentacles
 * and waits for confirm. update then advances the flash timer, the tentacle motion and the
 * attacks, while collides handles every ball contact. State 0 is play, 3 is a pause after a head
 * hit, 1 is the collapse of the defeated boss and 2 the end, which step turns into a game state
 * change; enter must run before resetTimer, render and exit, which use what it loads.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimationPlayer;
import unnamed.HitBox;
import unnamed.SoundManager;
import unnamed.Sprite;
import unnamed.Sprite2;
import unnamed.SpriteAtlas;
import unnamed.SpriteData;

final class BossBattle2 extends GameState {
    /**
     * attackCount counts finished sway cycles of the single attack in modes 1 to 3. xOffset moves
     * that attack with the head, as head center minus 114. swayDistance adds up the absolute sway
     * speed since the cycle began and ends the cycle at 90.
     */
    private int attackCount, xOffset, swayDistance;
    /**
     * Set when a head hit removes the ball, so step does not take a life for the empty ball list
     * and render skips the base drawing until a new ball is served.
     */
    private boolean hitPending;
    /**
     * Attack animations in play; update tests each against the player and render draws them.
     */
    private Vector attacks = new Vector(2, 2);
    /**
     * Set by a head hit; moveTentacles turns it into state 3, and in mode 1 update sets it again
     * to replay the attack.
     */
    private boolean recoiling = false;
    private Image effectImage;
    private SpriteData effectAnim;
    /**
     * flashTimer counts 0 to 6 after a hit or serve, and during that time collides ignores
     * tentacles; at -1 the flash is off. savedSwaySpeed carries the sway speed across a pause so
     * it can be restored.
     */
    private int flashTimer, savedSwaySpeed;
    private int swaySpeed = 0;
    /**
     * 0 is play or intro, 1 the collapse after the last hit, 2 finished, 3 paused after a head
     * hit.
     */
    private byte state;
    /**
     * Cap on visible segments per tentacle: 10 after resetTimer, 12 from mode 8 and 15 from mode
     * 4.
     */
    private byte leftLimit, rightLimit;
    /**
     * Per-segment wave phase, bend angle and bend amplitude of the left tentacle, indexed like its
     * segments; the next line holds the same for the right tentacle.
     */
    private int[] tentacle1Angles, tentacle1Bends, tentacle1Scales;
    private int[] tentacle2Angles, tentacle2Bends, tentacle2Scales;
    /**
     * Left then right tentacle, 15 segments each; index 0 is placed first in the chain and index
     * 14 is the tip. A null entry is a segment already destroyed.
     */
    private Sprite2[][] tentacles;
    /**
     * Segments shown per tentacle, counted from the tip end: indices 15 - shown to 14 are drawn
     * and solid.
     */
    private int leftShown, rightShown;
    private Sprite2 head;
    private Image[] images = null;
    /**
     * Frame counter shared by update and leave; phase changes reset it so odd-tick growth and the
     * 6-tick collapse count from there.
     */
    private int tick = 0;
    /**
     * Set when an attack frame touches the player; step takes a life for it and start clears it.
     */
    private boolean damagePending = false;
    // image used by each segment of the right tentacle, looked up from its tip
    private final int[] imageIndex = new int[]{
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        1, 1, 1, 0, 0, 0, 0, 0, 0, 0
    };
    private SpriteAtlas attackLoader;
    private AnimationPlayer[] attackSprites;
    /**
     * Marks a pause entered in modes 1 to 3; leave then waits for confirm and serves a ball, as it
     * does in state 3.
     */
    private boolean exiting;

    public BossBattle2(GameScreen gameScreen) {
        super(gameScreen);
        exiting = false;
    }

    /**
     * Works through the current state first, then the attack checks, which are skipped only while
     * recoiling with no attack active.
     */
    public final void update() {
        tick++;
        if (state == 0) {
            // flashTimer goes up only while it is 0 or more. Served at 0, it reads 1 to 6 on the
            // next frames and drops to -1 on the seventh.
            if (flashTimer >= 0) {
                flashTimer++;
            }
            if (flashTimer > 6) {
                flashTimer = -1;
            }
            moveTentacles();
        } else if (state == 1) {
            // the defeated boss loses one segment of each tentacle every 6 ticks
            if (tentacles != null && tick % 6 == 1) {
                // The index is length - 1 - tick / 6, so tick 1 removes segment 14, tick 7 segment
                // 13, and so on down to segment 0 at tick 85.
                if (!(tentacles[0] == null || tentacles[0][tentacles[0].length - 1 - (tick / 6)] == null)) {
                    game.spriteList.addElement(GameUtil.createSprite(effectAnim, effectImage, false, (byte) 3, tentacles[0][tentacles[0].length - 1 - (tick / 6)].baseX, tentacles[0][tentacles[0].length - 1 - (tick / 6)].baseY, (short) 0));
                    tentacles[0][tentacles[0].length - 1 - (tick / 6)] = null;
                    SoundManager.getInstance().playSe(0, false);
                    // Once the first segment is gone, the whole tentacle array is dropped.
                    if (tentacles[0][0] == null) {
                        tentacles[0] = null;
                    }
                }
                if (!(tentacles[1] == null || tentacles[1][tentacles[1].length - 1 - (tick / 6)] == null)) {
                    game.spriteList.addElement(GameUtil.createSprite(effectAnim, effectImage, false, (byte) 3, tentacles[1][tentacles[1].length - 1 - (tick / 6)].baseX, tentacles[1][tentacles[1].length - 1 - (tick / 6)].baseY, (short) 0));
                    tentacles[1][tentacles[1].length - 1 - (tick / 6)] = null;
                    SoundManager.getInstance().playSe(0, false);
                    if (tentacles[1][0] == null) {
                        tentacles[1] = null;
                    }
                }
                // With both tentacles gone the array itself is dropped and the count restarts.
                if (tentacles[0] == null && tentacles[1] == null) {
                    tentacles = null;
                    tick = 0;
                }
            }
            // Left segment 5 goes at tick 55 (14 - 55 / 6 = 5). From then on the head bursts into
            // six effects at random points inside it, every remaining segment explodes at once,
            // and state 2 begins.
            if (!(head == null || tentacles == null || tentacles[0] == null || tentacles[0][5] != null)) {
                for (int i = 0; i < 6; i++) {
                    game.spriteList.addElement(GameUtil.createSprite(effectAnim, effectImage, false, (byte) 3, GameUtil.randomRange(head.posX, head.posX + head.width), GameUtil.randomRange(head.posY, head.posY + head.height), (short) 0));
                }
                SoundManager.getInstance().playSe(0, false);
                head = null;
                // Draws an effect for each segment still present and clears the rest.
                for (int i2 = 0; i2 < tentacles.length; i2++) {
                    for (int i3 = 0; i3 < tentacles[i2].length; i3++) {
                        if (tentacles[i2][i3] != null) {
                            game.spriteList.addElement(GameUtil.createSprite(effectAnim, effectImage, false, (byte) 3, tentacles[i2][i3].baseX, tentacles[i2][i3].baseY, (short) 0));
                        }
                        tentacles[i2][i3] = null;
                    }
                    tentacles[i2] = null;
                }
                tentacles = null;
                tick = 0;
                state = 2;
            }
        }
        if (!(recoiling && this.attacks.size() <= 0)) {
            if (this.attacks.size() > 0 && !this.recoiling) {
                for (int i4 = 0; i4 < this.attacks.size(); i4++) {
                    AnimationPlayer wg = (AnimationPlayer) this.attacks.elementAt(i4);
                    // Each attack's current frame rectangle is read from fd[0] as x, y, width and
                    // height. It is converted to fixed point, moved by xOffset in modes 1 to 3 and
                    // tested against the player; the first touch sets damagePending and ends the
                    // scan.
                    short[][] fd = wg.getFrameData(0, 0, 0);
                    int xOff = this.mode <= 3 ? this.xOffset : 0;
                    if (!(fd == null || fd[0] == null || !new Sprite2(GameUtil.intToFixed(fd[0][0] + xOff), GameUtil.intToFixed(fd[0][1]), GameUtil.intToFixed(fd[0][2]), GameUtil.intToFixed(fd[0][3])).collidesWith(GameScreen.player))) {
                        this.damagePending = true;
                        break;
                    }
                }
            }
            switch (this.mode) {
                // In modes 1 to 3 one attack follows the swaying head.
                case 1:
                case 2:
                case 3:
                    this.swayDistance += Math.abs(this.swaySpeed);
                    this.xOffset = this.head.centerX() - 114;
                    if (this.attacks.size() > 0) {
                        AnimationPlayer first = (AnimationPlayer) this.attacks.elementAt(0);
                        // If the attack reaches step 8 before the head has swayed 90 pixels, the
                        // pause ends and play resumes at the saved speed.
                        if (this.swayDistance < 90 && first.getStep() == 8) {
                            this.recoiling = false;
                            this.swaySpeed = this.savedSwaySpeed;
                            this.state = (byte) 0;
                            return;
                        } else if (this.swayDistance >= 90) {
                            if (this.mode >= 2 || (this.mode == 1 && this.attackCount >= 1)) {
                                this.hitPending = false;
                                serveBall();
                                this.attacks.removeAllElements();
                                this.attackCount = 0;
                            } else {
                                first.resetSequence(0);
                                this.recoiling = true;
                            }
                            this.xOffset = 0;
                            this.swayDistance = 0;
                            this.attackCount++;
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                // In modes 4 to 9 the attacks stay in place. Finished ones are removed, and
                // decrementing i5 keeps the loop on the element that moved into the freed slot.
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    if (this.attacks.size() > 0) {
                        for (int i5 = 0; i5 < this.attacks.size(); i5++) {
                            AnimationPlayer wg2 = (AnimationPlayer) this.attacks.elementAt(i5);
                            if (wg2.isFinished()) {
                                this.attacks.removeElementAt(i5);
                                i5--;
                            }
                        }
                    }
                    // Once every attack of a state 3 pause has finished, play resumes at the saved
                    // speed with a new ball.
                    if (this.state == 3 && this.attacks.size() == 0) {
                        this.state = (byte) 0;
                        this.swaySpeed = this.savedSwaySpeed;
                        this.recoiling = false;
                        this.hitPending = false;
                        serveBall();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Builds a ball from the game's shared ball animation and places it 3 pixels below the head's
     * bottom edge, 3 left of its center. Its speed comes from ballSpeeds[1] in fixed point, and
     * its angle is 128 plus a random offset between -4 and 4. Setting flashTimer to 0 also makes
     * the tentacles pass-through for the next frames.
     */
    private void serveBall() {
        HitBox ball = new HitBox();
        ball.update();
        ball.animator = new Sprite();
        ball.animator.load(game.ballAnim);
        ball.animator.setImage(game.ballImage);
        ball.setAnimation((byte) 0, true);
        ball.tick = GameUtil.intToFixed(GameUtil.ballSpeeds[1]);
        ball.changed = true;
        ball.angle = 128 + GameUtil.randomRange(-4, 4);
        ball.setSize(ball.frameValues[2], ball.frameValues[3]);
        ball.setPosition(GameUtil.intToFixed(this.head.centerX() - 3), GameUtil.intToFixed((this.head.posY + this.head.height) + 3));
        game.balls.addElement(ball);
        this.flashTimer = 0;
    }

    /**
     * hitBox is the ball and testBox the position it is put back to after a bounce. Visible
     * tentacle segments are tested first, and the head only if none was hit. The result tells
     * whether anything was hit, and it is false at once when no ball is in play.
     */
    public final boolean collides(HitBox hitBox, HitBox testBox) {
        if (game.balls.size() == 0) {
            return false;
        }
        boolean hit = false;
        if (this.tentacles != null) {
            for (int i = 0; i < this.tentacles.length && !hit; i++) {
                if (this.tentacles[i] != null) {
                    // Only shown segments count: with leftShown at 10, the left loop covers
                    // indices 5 to 14.
                    for (int j = this.tentacles[i].length - (i == 0 ? this.leftShown : this.rightShown); j < this.tentacles[i].length; j++) {
                        if (this.tentacles[i][j] != null) {
                            // Each segment's box is centered on its base point.
                            Sprite2 box = new Sprite2(GameUtil.intToFixed(this.tentacles[i][j].baseX - (this.tentacles[i][j].width / 2)), GameUtil.intToFixed(this.tentacles[i][j].baseY - (this.tentacles[i][j].height / 2)), GameUtil.intToFixed(this.tentacles[i][j].width), GameUtil.intToFixed(this.tentacles[i][j].height));
                            // tentacles are not solid while the hit flash is running
                            if ((hit = hitBox.collidesWith(box)) && this.flashTimer >= 0 && this.flashTimer <= 6) {
                                hit = false;
                            }
                            if (hit) {
                                this.flashTimer = 0;
                                SoundManager.getInstance().playSe(8, false);
                                hitBox.changed = true;
                                // After the bounce the ball is put back at the test position.
                                // break ends this tentacle's loop, and the outer loop stops
                                // because hit is now true.
                                hitBox.bounceOff(testBox, box);
                                hitBox.posX = testBox.posX;
                                hitBox.posY = testBox.posY;
                                game.spriteList.addElement(GameUtil.createSprite(this.effectAnim, this.effectImage, false, (byte) 0, this.tentacles[i][j].baseX, this.tentacles[i][j].baseY, (short) 0));
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (!(hit || this.head == null)) {
            // The head box is 60 by 52, starting 7 pixels right of the head's left edge.
            hit = hitBox.collidesWith(new Sprite2(GameUtil.intToFixed(this.head.posX + 7), this.head.posY, GameUtil.intToFixed(60), GameUtil.intToFixed(52)));
            if (hit) {
                this.recoiling = true;
                this.flashTimer = 0;
                // mode counts the boss hits still needed, from 10; reaching 0 starts the collapse.
                this.mode--;
                if (this.mode != 0) {
                    // Reaching mode 8 or 4 raises how many segments each tentacle can grow.
                    if (this.mode == 8) {
                        this.leftLimit = (byte) 12;
                        this.rightLimit = (byte) 12;
                    } else if (this.mode == 4) {
                        this.leftLimit = (byte) 15;
                        this.rightLimit = (byte) 15;
                    }
                    // The player's distances to columns 114, 0 and 228, in the same order as
                    // attack sprites 0 to 2, decide which attacks play.
                    int[] columns = new int[]{114, 0, 228};
                    int[] playerDists = new int[columns.length];
                    for (int l = 0; l < playerDists.length; l++) {
                        playerDists[l] = Math.abs(columns[l] - GameUtil.roundFixed(GameScreen.player.centerX()));
                    }
                    switch (this.mode) {
                        // In modes 1 to 3, sprite 0 plays alone and is moved by xOffset to follow
                        // the head.
                        case 1:
                        case 2:
                        case 3:
                            this.attackSprites[0].resetSequence(0);
                            this.attackSprites[0].setLooping(false);
                            this.attacks.addElement(this.attackSprites[0]);
                            this.xOffset = this.head.centerX() - 114;
                            this.swayDistance = 0;
                            this.attackCount = 0;
                            break;
                        // In modes 4 and 5, all three sprites play.
                        case 4:
                        case 5:
                            this.attackSprites[0].resetSequence(0);
                            this.attackSprites[0].setLooping(false);
                            this.attacks.addElement(this.attackSprites[0]);
                            this.attackSprites[1].resetSequence(0);
                            this.attackSprites[1].setLooping(false);
                            this.attacks.addElement(this.attackSprites[1]);
                            this.attackSprites[2].resetSequence(0);
                            this.attackSprites[2].setLooping(false);
                            this.attacks.addElement(this.attackSprites[2]);
                            break;
                        case 6:
                        case 7:
                            // best is the closer of columns 0 and 1, with ties going to 1. The
                            // second attack is the other of those two, unless column 2 is at least
                            // as close. Example: a player at x 20 gives distances 94, 20 and 208,
                            // so sprite 1 and then sprite 0 play.
                            int best = playerDists[0] >= playerDists[1] ? 1 : 0;
                            this.attackSprites[best].resetSequence(0);
                            this.attackSprites[best].setLooping(false);
                            this.attacks.addElement(this.attackSprites[best]);
                            int runnerUp = best == 0 ? 1 : 0;
                            if (playerDists[runnerUp] >= playerDists[2]) {
                                runnerUp = 2;
                            }
                            this.attackSprites[runnerUp].resetSequence(0);
                            this.attackSprites[runnerUp].setLooping(false);
                            this.attacks.addElement(this.attackSprites[runnerUp]);
                            break;
                        case 8:
                        case 9:
                            // One sprite plays, at the nearest of the three columns, with the
                            // later index winning ties. Example: a player at x 200 gives 86, 200
                            // and 28; index 0 beats 1, then 2 beats 0.
                            int runnerUpIdx = playerDists[0] >= playerDists[1] ? 1 : 0;
                            if (playerDists[runnerUpIdx] >= playerDists[2]) {
                                runnerUpIdx = 2;
                            }
                            this.attackSprites[runnerUpIdx].resetSequence(0);
                            this.attackSprites[runnerUpIdx].setLooping(false);
                            this.attacks.addElement(this.attackSprites[runnerUpIdx]);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Zero hits left starts the collapse; tick restarts so the 6-tick segment
                    // removal counts from here.
                    this.state = (byte) 1;
                    this.tick = 0;
                }
                SoundManager.getInstance().playSe(8, false);
                game.spriteList.addElement(GameUtil.createSprite(this.effectAnim, this.effectImage, false, (byte) 1, GameUtil.roundFixed(hitBox.centerX()), GameUtil.roundFixed(hitBox.centerY()), (short) 0));
                // The ball is used up by a head hit, and hitPending keeps step from taking a life
                // for the empty ball list.
                game.balls.removeElement(hitBox);
                this.hitPending = true;
            }
        }
        return hit;
    }

    /**
     * This runs the intro or pause phase. The tentacles grow in, and confirm starts the
     * boss swaying. In state 3, or while exiting, confirm serves a new ball.
     */
    public final void leave() {
        // The intro path runs only in state 0 outside a mode 1 to 3 pause.
        if (this.state == 0 && !this.exiting) {
            this.tick++;
            // On odd ticks each tentacle shows one more segment up to its cap; moveTentacles,
            // called below, also grows them on the same ticks.
            if (this.tick % 2 == 1) {
                if (this.leftShown < this.leftLimit) {
                    this.leftShown++;
                }
                if (this.rightShown < this.rightLimit) {
                    this.rightShown++;
                }
            }
            // Tentacles are rebuilt only on the first tick of an intro that still has segments to
            // grow, and any old ones are dropped first.
            if (this.leftShown < this.leftLimit && this.tick == 1) {
                if (this.tentacles != null) {
                    for (int i = 0; i < this.tentacles.length; i++) {
                        for (int j = 0; j < this.tentacles[i].length; j++) {
                            this.tentacles[i][j] = null;
                        }
                        this.tentacles[i] = null;
                    }
                    this.tentacles = null;
                }
                this.tentacles = new Sprite2[2][];
                this.tentacles[0] = new Sprite2[15];
                this.tentacles[1] = new Sprite2[15];
                this.tentacle1Angles = null;
                this.tentacle1Bends = null;
                this.tentacle1Scales = null;
                this.tentacle2Angles = null;
                this.tentacle2Bends = null;
                this.tentacle2Scales = null;
                this.tentacle1Angles = new int[15];
                this.tentacle1Bends = new int[15];
                this.tentacle1Scales = new int[15];
                // step = 512 / (14 + 15) = 17 in integer division, which spaces the starting
                // sample points along a curve.
                int step = 512 / ((this.tentacles[0].length - 1) + 15);
                for (int i = 0; i < this.tentacles[0].length; i++) {
                    Sprite2 sprite2;
                    // Segment 0 gets images[3] and the rest images[2]; after the reversal below,
                    // images[3] sits at index 14, the tip.
                    if (i != 0) {
                        sprite2 = new Sprite2(88 + ((GameScreen.sine(i * step) * 16) >> 9), 70 + ((GameScreen.cosine(i * step) * 16) >> 9), this.images[2].getWidth(), this.images[2].getHeight(), (byte) 0);
                        sprite2.setImage(this.images[2]);
                    } else {
                        sprite2 = new Sprite2(88 + ((GameScreen.sine(i * step) * 16) >> 9), 70 + ((GameScreen.cosine(i * step) * 16) >> 9), this.images[3].getWidth(), this.images[3].getHeight(), (byte) 0);
                        sprite2.setImage(this.images[3]);
                    }
                    this.tentacles[0][i] = sprite2;
                    this.tentacle1Bends[i] = 0;
                    // Each segment's phase starts 28 behind the previous one, so neighbours move
                    // out of step. The amplitude ((70 - 2i) << 9) / 360 falls from 99 at i = 0 to
                    // 59 at i = 14.
                    this.tentacle1Angles[i] = -i * 28;
                    this.tentacle1Scales[i] = ((70 - (i << 1)) << 9) / 360;
                }
                // reverse the segment order so that index 0 becomes the root
                for (int k = 0; k < this.tentacles[0].length / 2; k++) {
                    // Only position, size and image are swapped; the phase, bend and amplitude
                    // arrays keep their order.
                    int tempX = this.tentacles[0][k].baseX;
                    int tempY = this.tentacles[0][k].baseY;
                    int tempWidth = this.tentacles[0][k].width;
                    int tempHeight = this.tentacles[0][k].height;
                    Image tempImage = this.tentacles[0][k].getImage();
                    this.tentacles[0][k].baseX = this.tentacles[0][(this.tentacles[0].length - 1) - k].baseX;
                    this.tentacles[0][k].baseY = this.tentacles[0][(this.tentacles[0].length - 1) - k].baseY;
                    this.tentacles[0][k].width = this.tentacles[0][(this.tentacles[0].length - 1) - k].width;
                    this.tentacles[0][k].height = this.tentacles[0][(this.tentacles[0].length - 1) - k].height;
                    this.tentacles[0][k].setImage(this.tentacles[0][(this.tentacles[0].length - 1) - k].getImage());
                    this.tentacles[0][(this.tentacles[0].length - 1) - k].baseX = tempX;
                    this.tentacles[0][(this.tentacles[0].length - 1) - k].baseY = tempY;
                    this.tentacles[0][(this.tentacles[0].length - 1) - k].width = tempWidth;
                    this.tentacles[0][(this.tentacles[0].length - 1) - k].height = tempHeight;
                    this.tentacles[0][(this.tentacles[0].length - 1) - k].setImage(tempImage);
                }
                // The same start point moveTentacles uses before it shifts the chain onto the
                // head.
                this.tentacles[0][0].baseX = -18;
                this.tentacles[0][0].baseY = 20;
                this.tentacle2Angles = new int[15];
                this.tentacle2Bends = new int[15];
                this.tentacle2Scales = new int[15];
                step = 512 / ((this.tentacles[1].length - 1) + 15);
                for (int m = 0; m < this.tentacles[1].length; m++) {
                    // imageIndex[15 - m] for m from 0 to 14 reads entries 15 down to 1. After the
                    // reversal, segments 12 to 14 use images[0], 9 to 11 images[1], and 0 to 8
                    // images[2].
                    this.tentacles[1][m] = new Sprite2(132 + ((GameScreen.sine(m * step) * 16) >> 9), 70 + ((GameScreen.cosine(m * step) * 16) >> 9), this.images[this.imageIndex[this.tentacles[1].length - m]].getWidth(), this.images[this.imageIndex[this.tentacles[1].length - m]].getHeight(), (byte) 0);
                    this.tentacles[1][m].setImage(this.images[this.imageIndex[this.tentacles[1].length - m]]);
                    this.tentacle2Bends[m] = 0;
                    this.tentacle2Angles[m] = -m * 28;
                    this.tentacle2Scales[m] = ((70 - (m << 1)) << 9) / 360;
                }
                for (int n = 0; n < this.tentacles[1].length / 2; n++) {
                    int tempX = this.tentacles[1][n].baseX;
                    int tempY = this.tentacles[1][n].baseY;
                    int tempWidth = this.tentacles[1][n].width;
                    int tempHeight = this.tentacles[1][n].height;
                    Image tempImage = this.tentacles[1][n].getImage();
                    this.tentacles[1][n].baseX = this.tentacles[1][(this.tentacles[1].length - 1) - n].baseX;
                    this.tentacles[1][n].baseY = this.tentacles[1][(this.tentacles[1].length - 1) - n].baseY;
                    this.tentacles[1][n].width = this.tentacles[1][(this.tentacles[1].length - 1) - n].width;
                    this.tentacles[1][n].height = this.tentacles[1][(this.tentacles[1].length - 1) - n].height;
                    this.tentacles[1][n].setImage(this.tentacles[1][(this.tentacles[1].length - 1) - n].getImage());
                    this.tentacles[1][(this.tentacles[1].length - 1) - n].baseX = tempX;
                    this.tentacles[1][(this.tentacles[1].length - 1) - n].baseY = tempY;
                    this.tentacles[1][(this.tentacles[1].length - 1) - n].width = tempWidth;
                    this.tentacles[1][(this.tentacles[1].length - 1) - n].height = tempHeight;
                    this.tentacles[1][(this.tentacles[1].length - 1) - n].setImage(tempImage);
                }
                this.tentacles[1][0].baseX = 26;
                this.tentacles[1][0].baseY = 24;
            }
            // From the first tick on, the tentacles are laid out again every frame, so they follow
            // the head during the intro.
            if (this.tick >= 1) {
                moveTentacles();
            }
            if (this.attacks != null && this.attacks.size() > 0) {
                this.attacks.removeAllElements();
            }
            // Confirm only counts once waitTicks has run out. If the saved speed is 0, the boss
            // starts swaying at speed 1.
            if (game.waitTicks == 0 && KeyState.isConfirmPressed()) {
                this.swaySpeed = this.savedSwaySpeed == 0 ? 1 : this.savedSwaySpeed;
                // tick restarts so update's flash, growth and collapse timing begin from play.
                this.tick = 0;
                this.hitPending = false;
                this.attackCount = 0;
                this.attacks.removeAllElements();
                return;
            }
        } else if (game.waitTicks == 0 && (this.state == 3 || this.exiting)) {
            game.balls.removeAllElements();
            this.attacks.removeAllElements();
            if (KeyState.isConfirmPressed()) {
                this.tick = 0;
                serveBall();
                this.exiting = false;
                this.hitPending = false;
                this.state = (byte) 0;
                this.attackCount = 0;
            }
        }
    }

    /**
     * Once state 2 is reached and every effect sprite has gone, the game moves on with
     * setState(24). Otherwise a life is lost when no ball is left and no head hit is pending, or
     * when an attack touched the player.
     */
    public final void step() {
        if (this.state == 2 && game.spriteList.size() == 0) {
            this.game.setState(24);
            return;
        }
        if ((game.balls.size() <= 0 && !this.hitPending) || this.damagePending) {
            this.game.lives--;
            this.game.animFrame = 0;
            game.spriteList.addElement(GameUtil.createSprite(this.game.padBrokeAnim, this.game.padBrokeImage, false, (byte) 0, GameUtil.roundFixed(GameScreen.player.centerX()), GameUtil.roundFixed(GameScreen.player.centerY()), (short) 0));
            GameScreen.player = null;
            // With no lives left, the game switches to state 23 before any attack is held.
            if (this.game.lives <= 0) {
                this.game.animFrame = -1;
                this.game.setState(23);
                return;
            }
            if (this.attacks != null && this.attacks.size() > 0) {
                // Attacks are frozen while the pad-broken animation plays, and start
                // releases them again.
                for (int i = 0; i < this.attacks.size(); i++) {
                    ((AnimationPlayer) this.attacks.elementAt(i)).setHold(true);
                }
            }
        }
    }

    /**
     * Resumes after a lost life: the round and ball are reset, the damage flag is cleared and held
     * attacks are released.
     */
    public final void start() {
        this.game.resetRound();
        this.game.repositionBall();
        this.damagePending = false;
        if (this.attacks != null && this.attacks.size() > 0) {
            for (int i = 0; i < this.attacks.size(); i++) {
                ((AnimationPlayer) this.attacks.elementAt(i)).setHold(false);
            }
        }
    }

    /**
     * Releases what enter loaded, along with the head and the pad-broken assets. attacks becomes
     * null here, and update, render and resetTimer all dereference it.
     */
    public final void exit() {
        this.attacks.removeAllElements();
        this.attacks = null;
        this.effectImage = null;
        this.effectAnim = null;
        if (this.head != null) {
            this.head.release();
        }
        this.head = null;
        if (this.images != null) {
            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = null;
            }
            this.images = null;
        }
        if (this.attackSprites != null) {
            for (int i2 = 0; i2 < this.attackSprites.length; i2++) {
                this.attackSprites[i2].release();
                this.attackSprites[i2] = null;
            }
            this.attackSprites = null;
        }
        // attackLoader is used here without a null check, so it must have been created by enter
        // first.
        this.attackLoader.clear();
        this.attackLoader = null;
        this.game.padBrokeImage = null;
        this.game.padBrokeAnim = null;
    }

    /**
     * Loads five boss images, /boss/wg0 to wg4, the effect animation, the attack atlas and the
     * pad-broken animation. Index 4 becomes the head in resetTimer, and 0 to 3 are tentacle
     * segments. If any load throws, the trace is printed and every field after it stays null.
     */
    public final void enter() {
        try {
            this.images = new Image[5];
            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = GameUtil.loadImage(new StringBuffer("/boss/wg").append(i).toString());
            }
            this.effectImage = Image.createImage("/animation/effect.png");
            this.effectAnim = new SpriteData("".getClass().getResourceAsStream("/animation/effect.dat"));
            this.attackLoader = new SpriteAtlas(GameUtil.canvas);
            this.attackLoader.load("/boss/wg_attk.dat", new int[1]);
            this.attackSprites = new AnimationPlayer[3];
            // Player j shows frame j, so index j matches the column order used in collides.
            for (int j = 0; j < this.attackSprites.length; j++) {
                this.attackSprites[j] = new AnimationPlayer(this.attackLoader);
                this.attackSprites[j].setSequence(0);
                this.attackSprites[j].setFrame(j);
            }
            this.game.padBrokeImage = GameUtil.loadImage("/animation/".concat("pad_broke"));
            this.game.padBrokeAnim = new SpriteData(getClass().getResourceAsStream("/animation/".concat("pad_broke.dat")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the visible segments centered on their base points (anchor 3 is HCENTER | VCENTER) and
     * the head top-centered on its center (17 is HCENTER | TOP). Attacks are drawn only in state 0
     * or 3 when not recoiling, and the base drawing only when no head hit is pending.
     */
    public final void render(Graphics graphics, int x, int y) {
        if (this.tentacles != null && this.leftShown > 0) {
            int i3;
            if (this.tentacles[0] != null) {
                // The first drawn index, 15 - leftShown, is the same one collides starts from.
                for (i3 = 15 - this.leftShown; i3 < this.tentacles[0].length; i3++) {
                    if (this.tentacles[0][i3] != null) {
                        graphics.drawImage(this.tentacles[0][i3].getImage(), x + this.tentacles[0][i3].baseX, y + this.tentacles[0][i3].baseY, 3);
                    }
                }
            }
            if (this.tentacles[1] != null) {
                for (i3 = 15 - this.rightShown; i3 < this.tentacles[1].length; i3++) {
                    if (this.tentacles[1][i3] != null) {
                        graphics.drawImage(this.tentacles[1][i3].getImage(), x + this.tentacles[1][i3].baseX, y + this.tentacles[1][i3].baseY, 3);
                    }
                }
            }
        }
        if (this.head != null) {
            graphics.drawImage(this.head.getImage(), x + this.head.centerX(), y + this.head.posY, 17);
        }
        if (!(this.recoiling || (this.state != 3 && this.state != 0) || this.attacks.size() <= 0)) {
            int offsetX = this.mode <= 3 ? this.xOffset : 0;
            for (int i4 = 0; i4 < this.attacks.size(); i4++) {
                ((AnimationPlayer) this.attacks.elementAt(i4)).paintAt(graphics, x + offsetX, y);
            }
        }
        if (!this.hitPending) {
            super.render(graphics, x, y);
        }
    }

    /**
     * Restores the starting values for a new attempt: mode 10, a cap of 10 segments, no sway, the
     * flash off and lives refilled to 3 if they had run out. The head is built from images[4], so
     * enter must have run.
     */
    public final void resetTimer() {
        this.exiting = false;
        this.hitPending = false;
        super.resetTimer();
        if (this.game.lives <= 0) {
            this.game.lives = 3;
        }
        this.state = (byte) 0;
        this.timer = 86;
        this.mode = 10;
        this.swaySpeed = 0;
        this.flashTimer = -1;
        if (this.head == null) {
            this.head = new Sprite2();
            this.head.setImage(this.images[4]);
        }
        this.head.setSize(this.images[4].getWidth(), this.images[4].getWidth());
        // The head's left edge is placed so its image is centered on x 114, at the top of the
        // field.
        this.head.setPosition(114 - (this.images[4].getWidth() >> 1), 0);
        this.leftShown = 0;
        this.rightShown = 0;
        this.leftLimit = (byte) 10;
        this.rightLimit = (byte) 10;
        this.tick = 0;
        this.savedSwaySpeed = 0;
        this.recoiling = false;
        this.attacks.removeAllElements();
        this.xOffset = 0;
        this.swayDistance = 0;
        this.attackCount = 0;
        this.damagePending = false;
    }

    /**
     * tentacles must already be built by leave, and at least one segment must be shown, since
     * index 15 - shown has to fall within 0 to 14.
     */
    private void moveTentacles() {
        if (this.tick % 2 == 1) {
            if (this.leftShown < this.leftLimit) {
                this.leftShown++;
            }
            if (this.rightShown < this.rightLimit) {
                this.rightShown++;
            }
        }
        // From mode 4 up, the pause waits until the head center is exactly 114. swaySpeed is only
        // set to 0, 1, a saved copy or its negation, so a moving head crosses that column one
        // pixel at a time.
        if (this.recoiling && this.state == 0) {
            if (this.mode >= 4) {
                if (this.head.centerX() == 114) {
                    this.savedSwaySpeed = this.swaySpeed;
                    this.state = (byte) 3;
                    this.recoiling = false;
                }
            } else if (this.mode >= 1) {
                this.savedSwaySpeed = this.swaySpeed;
                this.exiting = true;
                this.state = (byte) 3;
                this.recoiling = false;
            }
        }
        // The speed flips before the center would leave 60 to 168: at center 167 with speed 1 the
        // next step would reach 168, so the speed becomes -1 and the head moves to 166.
        if (this.head.centerX() + this.swaySpeed <= 60 || this.head.centerX() + this.swaySpeed >= 168) {
            this.swaySpeed = -this.swaySpeed;
        }
        this.head.posX += this.swaySpeed;
        this.tentacles[0][0].baseX = -18;
        this.tentacles[0][0].baseY = 20;
        // Each segment is placed 6 units from the one before it at its bend angle. The bend is
        // sine(phase) * amplitude / 500, and the phase advances 7 per frame on the left and 5 on
        // the right.
        for (int i = 1; i < this.tentacles[0].length; i++) {
            this.tentacle1Angles[i] = this.tentacle1Angles[i] + 7;
            this.tentacle1Bends[i] = ((GameScreen.sine(this.tentacle1Angles[i]) * this.tentacle1Scales[i]) / 500);
            this.tentacles[0][i].baseX = this.tentacles[0][i - 1].baseX + ((GameScreen.sine(this.tentacle1Bends[i]) * 6) >> 9);
            this.tentacles[0][i].baseY = this.tentacles[0][i - 1].baseY + ((GameScreen.cosine(this.tentacle1Bends[i]) * 6) >> 9);
        }
        this.tentacles[1][0].baseX = 26;
        this.tentacles[1][0].baseY = 24;
        for (int k = 1; k < this.tentacles[1].length; k++) {
            this.tentacle2Angles[k] = this.tentacle2Angles[k] + 5;
            this.tentacle2Bends[k] = ((GameScreen.sine(this.tentacle2Angles[k]) * this.tentacle2Scales[k]) / 500);
            this.tentacles[1][k].baseX = this.tentacles[1][k - 1].baseX + ((GameScreen.sine(this.tentacle2Bends[k]) * 6) >> 9);
            this.tentacles[1][k].baseY = this.tentacles[1][k - 1].baseY + ((GameScreen.cosine(this.tentacle2Bends[k]) * 6) >> 9);
        }
        // shift each tentacle so that its first visible segment sits on the head
        for (int m = 0; m < this.tentacles[0].length; m++) {
            this.tentacles[0][m].baseX += this.head.centerX();
        }
        // The offset between segment 15 - leftShown and the left anchor at head center -18 and
        // centerY +20; subtracting it from every segment puts that segment on the anchor.
        int dX = this.tentacles[0][15 - this.leftShown].baseX - (this.head.centerX() - 18);
        int dY = this.tentacles[0][15 - this.leftShown].baseY - (this.head.centerY() + 20);
        for (int i2 = 0; i2 < this.tentacles[0].length; i2++) {
            this.tentacles[0][i2].baseX -= dX;
            this.tentacles[0][i2].baseY -= dY;
        }
        for (int n = 0; n < this.tentacles[0].length; n++) {
            this.tentacles[1][n].baseX += this.head.centerX();
        }
        // The same for the right tentacle, anchored at head center +26 and centerY +24.
        int dX2 = this.tentacles[1][15 - this.rightShown].baseX - (this.head.centerX() + 26);
        int dY2 = this.tentacles[1][15 - this.rightShown].baseY - (this.head.centerY() + 24);
        for (int i3 = 0; i3 < this.tentacles[1].length; i3++) {
            this.tentacles[1][i3].baseX -= dX2;
            this.tentacles[1][i3].baseY -= dY2;
        }
    }

    /**
     * Draws 10 boss-life icons right to left from x + 191, 14 apart. Icon i uses the source region
     * at x 0 while i is below mode, and the region at x 11 otherwise. Example: at mode 7, icons 0
     * to 6 use region 0 and 7 to 9 region 11.
     */
    public final void drawCounter(Graphics graphics, int x, int y) {
        super.drawCounter(graphics, x, y);
        for (int i3 = 0; i3 < 10; i3++) {
            if (i3 >= this.mode) {
                GameUtil.drawRegion(graphics, this.game.bossLifeImage, 11, 0, 11, 10, (x + 191) - ((i3 + 1) * 14), y + 36, 36);
            } else {
                GameUtil.drawRegion(graphics, this.game.bossLifeImage, 0, 0, 11, 10, (x + 191) - ((i3 + 1) * 14), y + 36, 36);
            }
        }
    }
}
