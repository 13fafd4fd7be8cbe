package game;

/**
 * Global key state kept in static fields; each query tests pressedKeys against a mask, so several
 * physical bits can map to one direction or action.
 */
public final class KeyState {
   public static int heldKeys = 0;
   public static int currentKeys = 0;
   public static int pressedKeys = 0;
   public static int previousKeys = 0;

   public static int getHeldKeys() {
      return heldKeys;
   }

   /**
    * Clears all four fields at once so that no earlier event or held bit remains for the next
    * frame.
    */
   public static void clearEvents() {
      heldKeys = 0;
      currentKeys = 0;
      pressedKeys = 0;
      previousKeys = 0;
   }

   /**
    * True when any key went down this frame.
    */
   public static boolean keyPressed() {
      return pressedKeys != 0;
   }

   public static boolean isUpPressed() {
      return (pressedKeys & 1028) != 0;
   }

   public static boolean isDownPressed() {
      return (pressedKeys & 2304) != 0;
   }

   public static boolean isLeftPressed() {
      return (pressedKeys & 4112) != 0;
   }

   public static boolean isRightPressed() {
      return (pressedKeys & 8256) != 0;
   }

   public static boolean isRightSoftPressed() {
      return (pressedKeys & 65536) != 0;
   }

   public static boolean isLeftSoftPressed() {
      return (pressedKeys & 32768) != 0;
   }

   public static boolean isFirePressed() {
      return (pressedKeys & 16416) != 0;
   }

   public static boolean isConfirmPressed() {
      // Confirm is the left soft key, FIRE or 5: this mask holds every bit of isLeftSoftPressed's.
      return (pressedKeys & 49184) != 0;
   }
}
