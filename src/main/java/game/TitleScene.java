/*
 * Plays a frame-indexed title animation. A Timeline supplies the current frame, stageAt maps that
 * frame to a stage through stageStarts, and update and render each switch on the stage. update
 * changes the shared pixel buffers and fixed-point positions on a stage's first frame, so it must
 * see that frame before render draws it. It also advances the fades and the ball trail each frame,
 * while render draws the timeline frame, the stage's sprites and any active glow ring from that
 * state. The stages show a bouncing ball with a translucent shadow, then a ball with a fading
 * trail, then characters sliding in over a school picture, and finally a white flash that fades
 * out.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScene {
    // Pixel value marking the transparent background of a converted image
    private static final int TRANSPARENT_MARKER = 1193046;

    /**
     * Owns the sprite sheet and the frame counter; every update and render call reads its current
     * frame, and release disposes it.
     */
    Timeline timeline;
    private Image chara1;
    private Image chara2;
    private Image chara3;
    private Image[] ballImages;
    private Image schoolImage;
    private Image lightImage;
    /**
     * Shared ARGB scratch buffer whose contents change by stage: the ball's black shadow in stages
     * 1 to 5, the school picture fading in during stage 13, and the full-screen white overlay in
     * stage 17.
     */
    private int[] pixels;
    /**
     * Per-stage ARGB buffers: three translucent silhouettes of the last ball in stages 6 to 11,
     * then the two characters' pixels from stage 13 on.
     */
    private int[][] layers;
    /**
     * Positions for the trail silhouettes or the characters; fixed point in stages 6 to 11 and 16,
     * but plain pixels written by render in stage 14 and read back in stage 15.
     */
    private int[] spriteX;
    private int[] spriteY;
    /**
     * Fixed-point position of the leading ball in stages 6 to 11, moved by velocityX and velocityY
     * on each update.
     */
    private int scrollX;
    private int scrollY;
    private int velocityX;
    private int velocityY;
    /**
     * Nine copies of the light image, each with alpha at 92 percent of the copy before; glow step
     * n draws copy n.
     */
    private int[][] glowFrames;
    /**
     * First frames of the five glow effects; each lasts nine frames and indexes glowSteps and
     * glowRadii by the number of frames since its start.
     */
    private final short[] glowStarts = {25, 45, 55, 75, 202};
    /**
     * Number of light sprites spaced around the ring at each glow step.
     */
    private final byte[] glowSteps = {3, 10, 15, 20, 26, 33, 40, 47, 53};
    /**
     * Ring radius in pixels at each glow step.
     */
    private final byte[] glowRadii = {0, 12, 24, 36, 49, 62, 75, 88, 102};
    /**
     * Frame at which each stage ends and the next begins: stage s covers frames stageStarts[s-1]
     * up to stageStarts[s], so stage 1 is frames 0 to 5.
     */
    private final int[] stageStarts;
    /**
     * Flat x,y pairs for the current bounce, one pair per frame of stages 1 to 5; shadowPath holds
     * the matching shadow points.
     */
    private short[] ballPath;
    private short[] shadowPath;
    /**
     * Alpha applied by the fade stages 13, 16 and 17.
     */
    private int fadeLevel;
    /**
     * Each ballNDraw has as many x,y pairs as its stage has frames, for example six for stage 1
     * (frames 0 to 5) and five for stage 2 (frames 6 to 10).
     */
    private final short[] ball0Draw;
    private final short[] ball0Shadow;
    private final short[] ball1Draw;
    private final short[] ball1Shadow;
    private final short[] ball2Draw;
    private final short[] ball2Shadow;
    private final short[] ball3Draw;
    private final short[] ball3Shadow;
    private final short[] ball4Draw;
    private final short[] ball4Shadow;
    /**
     * Waypoints for stages 6 to 11, where stage s moves from point s-6 to point s-5. Point 0
     * equals the last ball4Draw point, (77, 243), so the trail starts where the bounce ended.
     */
    private final short[] scrollPathX;
    private final short[] scrollPathY;
    /**
     * Start x, start y, then the per-frame x and y steps in plain pixels, used for the slide in
     * stage 13.
     */
    private final short[] chara1Move;
    /**
     * Same layout, giving the slide in stage 14; its last position is held through stage 15.
     */
    private final short[] chara1Final;
    private final short[] chara2Move;
    private final short[] chara2Final;
    /**
     * Start x, start y, end x and end y for the fixed-point glide in stage 16.
     */
    private final short[] chara1Tail;
    private final short[] chara2Tail;
    /**
     * Per-stage x,y pairs for the small ball drawn in stages 19 to 23, one pair per frame.
     */
    private final short[][] glowCoords;
    /**
     * Centre x,y pair for each of the five glow effects.
     */
    private final int[] glowPositions;

    /**
     * Builds the frame tables, then loads the sprite sheet, the images and the derived pixel
     * buffers. If any image fails to load, the error is printed and the fields after it stay null.
     */
    public TitleScene() {
        stageStarts = new int[]{0, 6, 11, 16, 21, 26, 36, 46, 56, 66, 76, 87, 111, 117, 126, 140, 160, 175, 186,
                193, 198, 206, 213, 219, 241};
        short[] glowRanges = {25, 33, 45, 53, 55, 63, 75, 83, 202, 209};
        ball0Draw = new short[]{233, -29, 234, -11, 214, 6, 205, 23, 195, 41, 186, 58};
        ball0Shadow = new short[]{233, 53, 234, 65, 214, 72, 205, 89, 195, 101, 186, 113};
        ball1Draw = new short[]{172, 83, 167, 92, 162, 102, 157, 111, 152, 120};
        ball1Shadow = new short[]{172, 123, 167, 130, 162, 137, 157, 144, 152, 151};
        ball2Draw = new short[]{142, 139, 139, 146, 135, 153, 132, 159, 128, 166};
        ball2Shadow = new short[]{142, 161, 139, 167, 135, 173, 132, 179, 128, 185};
        ball3Draw = new short[]{119, 180, 115, 186, 111, 193, 107, 199, 103, 205};
        ball3Shadow = new short[]{119, 194, 115, 199, 111, 203, 107, 208, 103, 212};
        ball4Draw = new short[]{97, 214, 92, 221, 87, 229, 82, 236, 77, 243};
        ball4Shadow = new short[]{97, 217, 92, 224, 87, 230, 82, 237, 77, 243};
        scrollPathX = new short[]{77, -1, 71, 186, 239, 184, 254};
        scrollPathY = new short[]{243, 162, 88, 224, 186, 70, 37};
        short[] glowPath0 = {-5, 139, 14, 134, 32, 130, 47, 134, 57, 137, 60, 141};
        short[] glowPath1 = {68, 147, 77, 160, 85, 172, 94, 185, 102, 197};
        short[] glowPath2 = {109, 212, 111, 221, 113, 230, 115, 239, 117, 248, 125, 238, 133, 227, 141, 217};
        short[] glowPath3 = {143, 211, 146, 204, 152, 189, 160, 176, 172, 169, 184, 164, 190, 163};
        short[] glowPath4 = {195, 163, 198, 163, 205, 165, 515, 168, 225, 175, 234, 190, 239, 212, 243, 235};
        chara1Move = new short[]{-142, 42, 10, 3};
        chara1Final = new short[]{-84, 59, 10, 3};
        chara2Move = new short[]{240, 43, -10, 3};
        chara2Final = new short[]{174, 56, -10, 3};
        chara1Tail = new short[]{3, 81, 52, 39};
        chara2Tail = new short[]{92, 81, 44, 43};
        glowCoords = new short[][]{{-19, 143, -5, 139, 14, 134, 32, 130, 47, 134, 56, 137, 60, 141},
                {68, 147, 77, 160, 85, 172, 94, 185, 102, 197},
                {109, 212, 111, 221, 113, 230, 115, 239, 117, 248, 125, 238, 133, 227, 141, 217},
                {143, 211, 146, 204, 152, 189, 161, 176, 172, 169, 184, 164, 190, 163},
                {195, 163, 198, 163, 205, 165, 215, 168, 225, 175, 234, 190, 239, 212}};
        glowPositions = new int[]{75, 245, 70, 90, 184, 223, 183, 70, 116, 247};
        SpriteSheet sheet = new SpriteSheet("/title/title.kti");
        timeline = new Timeline(sheet);

        try {
            chara1 = Image.createImage("/title/chara1.png");
            chara2 = Image.createImage("/title/chara2.png");
            schoolImage = Image.createImage("/title/school.png");
            chara3 = Image.createImage("/title/chara3.png");
            lightImage = Image.createImage("/title/light.png");
            glowFrames = new int[9][];
            // Copy 0 keeps the image's own alpha; copies 1 to 8 start as duplicates of it and are
            // faded below.
            glowFrames[0] = loadPixels(lightImage);

            for(int frame = 1; frame < glowFrames.length; frame++) {
                glowFrames[frame] = new int[glowFrames[0].length];
                System.arraycopy(glowFrames[0], 0, glowFrames[frame], 0, glowFrames[frame].length);
            }

            // Each glow frame fades to 92% of the previous frame's alpha
            for(int frame = 0; frame < glowFrames.length; frame++) {
                // Frames run in order, so each reads the already faded copy before it: an opaque
                // pixel (alpha 255) becomes 234 in frame 1 and 215 in frame 2. Frame 0 and pixels
                // with zero alpha are left as they are.
                for(int idx = glowFrames[frame].length - 1; idx >= 0; idx--) {
                    if((glowFrames[frame][idx] & -16777216) != 0 && frame != 0) {
                        int alpha = ((glowFrames[frame - 1][idx] & -16777216) >>> 24) * 92 / 100;
                        // Keeps the RGB bits and replaces only the alpha byte.
                        glowFrames[frame][idx] = glowFrames[frame - 1][idx] & 16777215 | alpha << 24;
                    }
                }
            }

            ballImages = new Image[5];

            // Loads ball_00.png through ball_04.png, one image per bounce stage.
            for(int idx = ballImages.length - 1; idx >= 0; idx--) {
                ballImages[idx] = Image.createImage(new StringBuffer("/title/ball_0").append(idx).append(".png").toString());
            }

            // Preloads the stage 1 shadow, the first ball's shape in black at alpha 100, which is
            // the same buffer update builds on frame 0.
            pixels = loadPixels(ballImages[0]);
            fillPixels(pixels, 100 << 24);
            ballPath = ball0Draw;
            shadowPath = ball0Shadow;
        } catch (Exception e) {
            System.out.println("---ef.pr");
            e.printStackTrace();
        }
    }

    /**
     * Reads an image as ARGB pixels and treats the top-left pixel's colour as the background.
     * Every pixel of that exact value is replaced with TRANSPARENT_MARKER. The image needs at
     * least one pixel, since rgb[0] is read.
     */
    private static int[] loadPixels(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        int background = rgb[0];

        for(int idx = rgb.length - 1; idx >= 0; idx--) {
            if(rgb[idx] == background) {
                rgb[idx] = TRANSPARENT_MARKER;
            }
        }

        return rgb;
    }

    /**
     * Sets the alpha byte of every non-marker pixel while keeping its colour. Alpha must stay
     * within 0 to 255, because any higher bits shift out of the int.
     */
    private static void setAlpha(int[] rgb, int alpha) {
        for(int idx = rgb.length - 1; idx >= 0; idx--) {
            if(rgb[idx] != TRANSPARENT_MARKER) {
                rgb[idx] = rgb[idx] & 16777215 | alpha << 24;
            }
        }

    }

    /**
     * Overwrites every non-marker pixel with one colour, turning a sprite into a flat silhouette;
     * callers pass alpha<<24, which is black at that alpha.
     */
    private static void fillPixels(int[] rgb, int color) {
        for(int idx = rgb.length - 1; idx >= 0; idx--) {
            if(rgb[idx] != TRANSPARENT_MARKER) {
                rgb[idx] = color;
            }
        }

    }

    /**
     * Uses the image only for its size, so the buffer must have been built from an image with the
     * same dimensions.
     */
    private void drawSprite(Graphics graphics, int[] rgb, Image image, int x, int y, int anchor) {
        drawPixels(graphics, rgb, image.getWidth(), image.getHeight(), x, y, anchor);
    }

    /**
     * Applies the MIDP anchor bits that drawRGB lacks: RIGHT (8) or HCENTER (1) shift x, and
     * BOTTOM (32) or VCENTER (2) shift y. Anchor 3 centres the sprite, and 20 (TOP|LEFT) draws it
     * as given. The final true makes drawRGB honour the alpha bytes.
     */
    private static void drawPixels(Graphics graphics, int[] rgb, int width, int height, int x, int y, int anchor) {
        if((anchor & 8) != 0) {
            x -= width;
        } else if((anchor & 1) != 0) {
            x -= width / 2;
        }

        if((anchor & 32) != 0) {
            y -= height;
        } else if((anchor & 2) != 0) {
            y -= height / 2;
        }

        graphics.drawRGB(rgb, 0, width, x, y, width, height, true);
    }

    /**
     * Returns the first stage whose end lies past the frame; for example, frame 6 gives 2 because
     * 6 < 11. Frames at or beyond the last entry, 241, give 0.
     */
    private int stageAt(int frame) {
        for(int idx = 0; idx < stageStarts.length; idx++) {
            if(frame < stageStarts[idx]) {
                return idx;
            }
        }

        return 0;
    }

    /**
     * Each case checks frame == stageStarts[stage-1], so its setup runs once, on the stage's first
     * frame, before the per-frame work.
     */
    public final void update() {
        int frame = timeline.getCurrentFrame();
        int stage;
        switch(stage = stageAt(frame)) {
            case 0:
            default:
                break;
            case 1:
                if(frame == stageStarts[stage - 1]) {
                    ballPath = ball0Draw;
                    shadowPath = ball0Shadow;
                    pixels = loadPixels(ballImages[0]);
                    // Shadow alpha rises with each bounce: 100, 120, 140, 160, then 208 in stage
                    // 5.
                    fillPixels(pixels, 100 << 24);
                }
                break;
            case 2:
                if(frame == stageStarts[stage - 1]) {
                    ballPath = ball1Draw;
                    shadowPath = ball1Shadow;
                    pixels = loadPixels(ballImages[1]);
                    fillPixels(pixels, 120 << 24);
                }
                break;
            case 3:
                if(frame == stageStarts[stage - 1]) {
                    ballPath = ball2Draw;
                    shadowPath = ball2Shadow;
                    pixels = loadPixels(ballImages[2]);
                    fillPixels(pixels, 140 << 24);
                }
                break;
            case 4:
                if(frame == stageStarts[stage - 1]) {
                    ballPath = ball3Draw;
                    shadowPath = ball3Shadow;
                    pixels = loadPixels(ballImages[3]);
                    fillPixels(pixels, 160 << 24);
                }
                break;
            case 5:
                if(frame == stageStarts[stage - 1]) {
                    ballPath = ball4Draw;
                    shadowPath = ball4Shadow;
                    pixels = loadPixels(ballImages[4]);
                    fillPixels(pixels, 208 << 24);
                }
                break;
            case 6:
                if(frame == stageStarts[stage - 1]) {
                    // Per-frame step in fixed point, found by dividing the waypoint gap by the
                    // stage length. Stage 6 moves from (77, 243) to (-1, 162), a gap of -78 and
                    // -81 pixels split over 10 frames. Integer division truncates, and each later
                    // stage carries on from wherever the ball ended.
                    velocityX = GameUtil.intToFixed(scrollPathX[stage - 6 + 1] - scrollPathX[stage - 6]) /
                            (stageStarts[stage] - stageStarts[stage - 1]);
                    velocityY = GameUtil.intToFixed(scrollPathY[stage - 6 + 1] - scrollPathY[stage - 6]) /
                            (stageStarts[stage] - stageStarts[stage - 1]);
                    // The leading ball starts at the last bounce point, and the first two trail
                    // slots start at the two points before it. Slot 2 stays zero until
                    // advanceTrail fills it.
                    scrollX = GameUtil.intToFixed(ball4Draw[ball4Draw.length - 2]);
                    scrollY = GameUtil.intToFixed(ball4Draw[ball4Draw.length - 1]);
                    spriteX = new int[3];
                    spriteY = new int[3];
                    spriteX[0] = GameUtil.intToFixed(ball4Draw[ball4Draw.length - 4]);
                    spriteY[0] = GameUtil.intToFixed(ball4Draw[ball4Draw.length - 3]);
                    spriteX[1] = GameUtil.intToFixed(ball4Draw[ball4Draw.length - 6]);
                    spriteY[1] = GameUtil.intToFixed(ball4Draw[ball4Draw.length - 5]);
                    pixels = loadPixels(ballImages[4]);
                    // Three copies of the last ball's shape, turned into black silhouettes of
                    // different alpha for the three trail slots.
                    layers = new int[3][];

                    for(int idx = 0; idx < layers.length; idx++) {
                        layers[idx] = new int[pixels.length];
                        System.arraycopy(pixels, 0, layers[idx], 0, pixels.length);
                    }

                    fillPixels(layers[0], 150 << 24);
                    fillPixels(layers[1], 100 << 24);
                    fillPixels(layers[2], 104 << 24);
                }

                advanceTrail();
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Stages 7 to 11 only retarget the velocity toward the next waypoint; the position
                // is not reset.
                if(frame == stageStarts[stage - 1]) {
                    velocityX = GameUtil.intToFixed(scrollPathX[stage - 6 + 1] - scrollPathX[stage - 6]) /
                            (stageStarts[stage] - stageStarts[stage - 1]);
                    velocityY = GameUtil.intToFixed(scrollPathY[stage - 6 + 1] - scrollPathY[stage - 6]) /
                            (stageStarts[stage] - stageStarts[stage - 1]);
                }

                advanceTrail();
                break;
            case 12:
                break;
            case 13:
                // Loads the school picture and both characters fresh and restarts alpha from zero.
                // It reuses the layers array created in stage 6, whose third slot still holds a
                // trail silhouette.
                if(frame == stageStarts[stage - 1]) {
                    pixels = null;
                    pixels = loadPixels(schoolImage);
                    fadeLevel = 0;
                    layers[0] = null;
                    layers[0] = loadPixels(chara1);
                    layers[1] = null;
                    layers[1] = loadPixels(chara2);
                }

                // Alpha rises 36 per frame over the stage's six frames (111 to 116), reaching 216,
                // so it stays below 255.
                fadeLevel += 36;
                setAlpha(pixels, fadeLevel);
                setAlpha(layers[0], fadeLevel);
                setAlpha(layers[1], fadeLevel);
                break;
            case 16:
                // Switches the character positions to fixed point at their glide start points;
                // render moves them from there.
                if(frame == stageStarts[stage - 1]) {
                    spriteX[0] = GameUtil.intToFixed(chara1Tail[0]);
                    spriteY[0] = GameUtil.intToFixed(chara1Tail[1]);
                    spriteX[1] = GameUtil.intToFixed(chara2Tail[0]);
                    spriteY[1] = GameUtil.intToFixed(chara2Tail[1]);
                    fadeLevel = 240;
                }

                // Twenty frames of 8 each take alpha from 232 down to 80.
                fadeLevel -= 8;
                setAlpha(layers[0], fadeLevel);
                setAlpha(layers[1], fadeLevel);
                break;
            case 17:
                // The first frame builds an opaque white 240 by 320 buffer (76800 pixels) and
                // leaves it at full alpha. Each later frame lowers alpha by 17, which reaches 17
                // on frame 174.
                if(frame == stageStarts[stage - 1]) {
                    fadeLevel = 255;
                    pixels = null;
                    pixels = new int[76800];

                    for(int idx = pixels.length - 1; idx >= 0; idx--) {
                        pixels[idx] = -1;
                    }
                } else {
                    fadeLevel -= 17;
                    setAlpha(pixels, fadeLevel);
                }
        }

    }

    // Shifts the trail positions back by one and moves the leading ball
    private void advanceTrail() {
        // Slot 0 takes the ball's position from before this move, so each silhouette lags one
        // frame more than the slot before it.
        spriteX[2] = spriteX[1];
        spriteX[1] = spriteX[0];
        spriteX[0] = scrollX;
        scrollX += velocityX;
        spriteY[2] = spriteY[1];
        spriteY[1] = spriteY[0];
        spriteY[0] = scrollY;
        scrollY += velocityY;
    }

    /**
     * Draws the current frame from the state update left. Through stage 16 the timeline frame is
     * drawn first; from stage 17 on, the school and chara3 are drawn beneath it.
     */
    public final void render(Graphics graphics) {
        int frame = timeline.getCurrentFrame();
        int stage;
        switch(stage = stageAt(frame)) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                timeline.drawFrame(graphics);
                // The offset indexes the path pairs, so each path needs one pair per frame of the
                // stage.
                int offset = frame - stageStarts[stage - 1];
                // The shadow buffer was built from this same ball image, so the sizes match; the
                // shadow is drawn first so the ball covers it.
                drawSprite(graphics, pixels, ballImages[stage - 1], shadowPath[offset * 2], shadowPath[offset * 2 + 1], 3);
                graphics.drawImage(ballImages[stage - 1], ballPath[offset * 2], ballPath[offset * 2 + 1], 3);
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                timeline.drawFrame(graphics);
                graphics.drawImage(ballImages[4], GameUtil.roundFixed(scrollX), GameUtil.roundFixed(scrollY), 3);

                // Silhouettes are drawn after the leading ball, from the oldest slot, 2, to the
                // newest, 0.
                for(int idx = layers.length - 1; idx >= 0; idx--) {
                    drawSprite(graphics, layers[idx], ballImages[4], GameUtil.roundFixed(spriteX[idx]), GameUtil.roundFixed(spriteY[idx]), 3);
                }
                break;
            case 12:
                timeline.drawFrame(graphics);
                break;
            case 13: {
                timeline.drawFrame(graphics);
                int offset = frame - stageStarts[stage - 1];
                // Characters slide 10 pixels sideways and 3 down per frame; for example, chara1
                // moves from x -142 to -92 over offsets 0 to 5. The fading school buffer is drawn
                // last, over them.
                drawSprite(graphics, layers[0], chara1, chara1Move[0] + offset * chara1Move[2],
                        chara1Move[1] + offset * chara1Move[3], 20);
                drawSprite(graphics, layers[1], chara2, chara2Move[0] + offset * chara2Move[2],
                        chara2Move[1] + offset * chara2Move[3], 20);
                drawSprite(graphics, pixels, schoolImage, 0, 0, 20);
                break;
            }
            case 14: {
                timeline.drawFrame(graphics);
                graphics.drawImage(schoolImage, 0, 0, 20);
                int offset = frame - stageStarts[stage - 1];
                // Positions are plain pixels here and are kept in spriteX, so stage 15 redraws the
                // characters where stage 14 left them.
                spriteX[0] = chara1Final[0] + offset * chara1Final[2];
                spriteY[0] = chara1Final[1] + offset * chara1Final[3];
                graphics.drawImage(chara1, spriteX[0], spriteY[0], 0);
                spriteX[1] = chara2Final[0] + offset * chara2Final[2];
                spriteY[1] = chara2Final[1] + offset * chara2Final[3];
                graphics.drawImage(chara2, spriteX[1], spriteY[1], 0);
                break;
            }
            case 15:
                timeline.drawFrame(graphics);
                graphics.drawImage(schoolImage, 0, 0, 20);
                graphics.drawImage(chara1, spriteX[0], spriteY[0], 0);
                graphics.drawImage(chara2, spriteX[1], spriteY[1], 0);
                break;
            case 16: {
                timeline.drawFrame(graphics);
                graphics.drawImage(schoolImage, 0, 0, 20);
                // Each render call adds one twentieth of the fixed-point gap between start and
                // end, moving chara1 from (3, 81) toward (52, 39) over the stage's 20 frames.
                int duration = stageStarts[stage] - stageStarts[stage - 1];
                spriteX[0] += GameUtil.intToFixed(chara1Tail[2] - chara1Tail[0]) / duration;
                spriteY[0] += GameUtil.intToFixed(chara1Tail[3] - chara1Tail[1]) / duration;
                drawSprite(graphics, layers[0], chara1, GameUtil.roundFixed(spriteX[0]), GameUtil.roundFixed(spriteY[0]), 20);
                spriteX[1] += GameUtil.intToFixed(chara2Tail[2] - chara2Tail[0]) / duration;
                spriteY[1] += GameUtil.intToFixed(chara2Tail[3] - chara2Tail[1]) / duration;
                drawSprite(graphics, layers[1], chara2, GameUtil.roundFixed(spriteX[1]), GameUtil.roundFixed(spriteY[1]), 20);
                break;
            }
            case 17:
                graphics.drawImage(schoolImage, 0, 0, 20);
                graphics.drawImage(chara3, 0, 0, 20);
                timeline.drawFrame(graphics);
                // The white overlay from update is drawn over the whole screen as it fades out.
                drawPixels(graphics, pixels, 240, 320, 0, 0, 20);
                break;
            case 18:
                graphics.drawImage(schoolImage, 0, 0, 20);
                graphics.drawImage(chara3, 0, 0, 20);
                timeline.drawFrame(graphics);
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                graphics.drawImage(schoolImage, 0, 0, 20);
                graphics.drawImage(chara3, 0, 0, 20);
                timeline.drawFrame(graphics);
                // Stage 19 draws ball 0 along glowCoords[0], and so on up to stage 23 with ball 4
                // along glowCoords[4], one point per frame.
                graphics.drawImage(ballImages[stage - 19], glowCoords[stage - 19][2 * (frame - stageStarts[stage - 1])],
                        glowCoords[stage - 19][2 * (frame - stageStarts[stage - 1]) + 1], 3);
                break;
            case 24:
            case 25:
                graphics.drawImage(schoolImage, 0, 0, 20);
                graphics.drawImage(chara3, 0, 0, 20);
                timeline.drawFrame(graphics);
                break;
            default:
                break;
        }

        int glowFrame = frame;
        Graphics glowGraphics = graphics;
        TitleScene scene = this;

        // Draws a ring of glow sprites around each glow position while its effect is active
        for(int glow = 0; glow < scene.glowStarts.length; glow++) {
            // The five glow windows do not overlap, so at most one ring is drawn, and the method
            // returns once it has.
            if(glowFrame >= scene.glowStarts[glow] && glowFrame < scene.glowStarts[glow] + 9) {
                int step = glowFrame - scene.glowStarts[glow];
                int width = scene.lightImage.getWidth();
                int height = scene.lightImage.getHeight();
                byte radius = scene.glowRadii[step];

                for(int point = 0; point < scene.glowSteps[step]; point++) {
                    // Points step evenly from angle 0 toward 512; step 1, for example, has 10
                    // points at 0, 51, 102 and so on around a 12-pixel ring. The radius times
                    // GameScreen.cosine or sine is shifted right by 9 before being added to the
                    // centre.
                    int angle = (point << 7 << 2) / scene.glowSteps[step];
                    drawPixels(glowGraphics, scene.glowFrames[step], width, height,
                            scene.glowPositions[glow * 2] + (radius * GameScreen.cosine(angle) >> 9),
                            scene.glowPositions[glow * 2 + 1] + (radius * GameScreen.sine(angle) >> 9), 3);
                }

                return;
            }
        }

    }

    /**
     * Drops the images, pixel buffers and timeline and asks for garbage collection; update and
     * render cannot be used afterwards because timeline is null.
     */
    public final void release() {
        chara1 = null;
        chara2 = null;
        chara3 = null;
        lightImage = null;
        schoolImage = null;

        for(int idx = 0; idx < ballImages.length; idx++) {
            ballImages[idx] = null;
        }

        ballImages = null;
        glowFrames = null;
        layers = null;
        pixels = null;
        timeline.dispose();
        timeline = null;
        System.gc();
    }
}
