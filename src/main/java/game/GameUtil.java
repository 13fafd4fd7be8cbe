/*
 * Shared static helpers and game-wide state. loadImage rebuilds a PNG by putting the stored
 * signature and end chunk around a resource's bytes. Other helpers convert between whole pixels
 * and fixed-point values with 8 fraction bits, pick random numbers from one shared Random, draw
 * image regions positioned by MIDP anchor flags, and set up animated sprites. Static fields hold
 * the current screen, canvas, menu, hero store and sound settings, plus tables read by the stages.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimatedSprite;
import unnamed.AnimationPlayer;
import unnamed.HeroStore;
import unnamed.ImageUtil;
import unnamed.Sprite;
import unnamed.SpriteData;

public final class GameUtil {
   public static GameScreen screen = null;
   public static GameCanvas canvas = null;
   public static MenuScreen menu = null;
   public static HeroStore heroStore = null;
   public static byte[] soundSettings = new byte[2];
   public static final byte[] lastLevels = new byte[]{10, 10, 10, 10, 11};
   private static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   private static byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   /**
    * Ball speeds in whole pixels, indexed by a ball's level. UfoStage converts the entry with
    * intToFixed, so level 2 gives 9 << 8 = 2304.
    */
   public static final byte[] ballSpeeds = new byte[]{6, 7, 9, 10, 11, 12};
   private static Random random = new Random();
   public static final byte[] tileTypes = new byte[]{0, 1, 2, 3, 4, 12, 13, 5, 11, 10, 9, 8, 7, 14, 6, 15, 16, 17, 18, 19, 20, 21, 22};
   public static final byte[] tileCodes = new byte[]{0, 1, 2, 3, 4, 7, 14, 12, 11, 10, 9, 8, 5, 6, 13, 15, 16, 17, 18, 19, 20, 21, 22};

   /**
    * Restarts the player at frame 0 of the given sequence with its frame timer cleared, so the
    * animation plays again from the start.
    */
   public static void resetSprite(AnimationPlayer player, int sequence, int x, int y, boolean loop) {
      player.setSequence(sequence);
      player.setFrame(0);
      player.setFrameTime(0);
      player.setLooping(loop);
   }

   /**
    * Builds a one-off effect: a new Sprite loaded from the shared data and image is set to frame 0
    * of the sequence and wrapped in an AnimatedSprite placed at x, y in pixels.
    */
   public static AnimatedSprite createSprite(SpriteData data, Image image, boolean loop, byte sequence, int x, int y, short delay) {
      Sprite sprite = new Sprite();
      sprite.load(data);
      sprite.setImage(image);
      sprite.setSequence(sequence);
      sprite.resetFrame((byte)0);
      sprite.setLooping(loop);
      return new AnimatedSprite(sprite, x, y, delay);
   }

   // Resource images are stored without the PNG signature and IEND chunk; both are added back here.
   public static Image loadImage(String path) {
      byte[] data;

      try {
         InputStream input = "".getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(input);
         // The buffer leaves room for the header in front and the trailer behind, and the resource
         // bytes are read into the gap between them. Its size comes from available(), so the
         // stream must report its whole length there.
         data = new byte[stream.available() + pngHeader.length + pngTrailer.length];
         stream.readFully(data, pngHeader.length, data.length - pngHeader.length - pngTrailer.length);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
         // A failed read returns null, and so does a failed decode below; no exception reaches the
         // caller.
         return null;
      }

      System.arraycopy(pngHeader, 0, data, 0, pngHeader.length);
      System.arraycopy(pngTrailer, 0, data, data.length - pngTrailer.length, pngTrailer.length);

      Image image = null;
      try {
         image = Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return image;
   }

   /**
    * Rounds to the nearest pixel, with halves going away from zero: 384 (1.5) gives 2. Negative
    * input is negated before the shift so it rounds the same way: -383 gives -(511 >> 8) = -1,
    * where -383 >> 8 alone would floor to -2.
    */
   public static int roundFixed(int value) {
      int half = (1 << 8) >> 1;
      if (value < 0) {
         return -((half - value) >> 8);
      }

      return (value + half) >> 8;
   }

   public static int fixedToInt(int value) {
      return value >> 8;
   }

   public static int intToFixed(int value) {
      return value << 8;
   }

   // the direction halfway between two angles from GameState.angleOf
   public static int averageAngle(int a, int b) {
      return (a + b) >> 1;
   }

   public static int randomBelow(int bound) {
      // Returns 0 to bound - 1; a zero bound makes the modulo throw.
      return Math.abs(random.nextInt()) % bound;
   }

   /**
    * Returns min to max - 1, so randomRange(-1, 2) gives -1, 0 or 1.
    */
   public static int randomRange(int min, int max) {
      return min + randomBelow(max - min);
   }

   /**
    * Draws the image at x, y, then three copies to its right, below it and diagonally, each with a
    * different transform value, forming a two-by-two block.
    */
   public static void drawImageCorners(Graphics g, Image image, int x, int y, boolean drawTop, boolean drawLeft) {
      g.drawImage(image, x, y, 20);
      ImageUtil.drawRegion(g, image, x + image.getWidth(), y, 20, 8192);
      ImageUtil.drawRegion(g, image, x, y + image.getHeight(), 20, 16384);
      ImageUtil.drawRegion(g, image, x + image.getWidth(), y + image.getHeight(), 20, 24576);
   }

   /**
    * Moves the destination by the MIDP anchor bits (1 horizontal centre, 8 right, 2 vertical
    * centre, 32 bottom); with none set, dstX, dstY is the top-left corner. Anchor 36 with height
    * 10 starts drawing at dstY - 10. A null image draws nothing.
    */
   public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int dstX, int dstY, int anchor) {
      if (image != null) {
         int imageWidth = image.getWidth();
         int imageHeight = image.getHeight();
         // regions reaching outside the image are not drawn
         if (srcX < 0 || srcY < 0 || srcX + width > imageWidth || srcY + height > imageHeight) {
            return;
         }

         if ((anchor & 1) != 0) {
            dstX -= width >> 1;
         }

         if ((anchor & 8) != 0) {
            dstX -= width;
         }

         if ((anchor & 2) != 0) {
            dstY -= height >> 1;
         }

         if ((anchor & 32) != 0) {
            dstY -= height;
         }

         ImageUtil.drawClippedRegion(g, dstX, dstY, image, srcX, srcY, width, height, 0);
      }

   }
}
