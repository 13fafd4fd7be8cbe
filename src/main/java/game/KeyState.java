package game;

/**
 * Global key state kept in static fields; each query tests keyBits against a mask, so several
 * physical bits can map to one direction or action.
 */
public final class KeyState {
   public static int keyCode = 0;
   public static int keyAction = 0;
   public static int keyBits = 0;
   public static int keyRepeat = 0;

   public static int getKeyCode() {
      return keyCode;
   }

   /**
    * Clears all four fields at once so that no earlier event or held bit remains for the next
    * frame.
    */
   public static void clearEvents() {
      keyCode = 0;
      keyAction = 0;
      keyBits = 0;
      keyRepeat = 0;
   }

   /**
    * True when any key went down this frame.
    */
   public static boolean keyPressed() {
      return keyBits != 0;
   }

   public static boolean isLeftHeld() {
      boolean held = false;
      if ((keyBits & 1028) != 0) {
         held = true;
      }

      return held;
   }

   public static boolean isRightHeld() {
      boolean held = false;
      if ((keyBits & 2304) != 0) {
         held = true;
      }

      return held;
   }

   public static boolean isUpHeld() {
      boolean held = false;
      if ((keyBits & 4112) != 0) {
         held = true;
      }

      return held;
   }

   public static boolean isDownHeld() {
      boolean held = false;
      if ((keyBits & 8256) != 0) {
         held = true;
      }

      return held;
   }

   public static boolean isFireHeld() {
      boolean held = false;
      if ((keyBits & 65536) != 0) {
         held = true;
      }

      return held;
   }

   public static boolean isSelectHeld() {
      boolean held = false;
      if ((keyBits & 32768) != 0) {
         held = true;
      }

      return held;
   }

   public static boolean isActionHeld() {
      boolean held = false;
      if ((keyBits & 16416) != 0) {
         held = true;
      }

      return held;
   }

   public static boolean isCancelHeld() {
      boolean held = false;
      // This mask contains every bit of the select mask, so a held select also counts as cancel.
      if ((keyBits & 49184) != 0) {
         held = true;
      }

      return held;
   }
}
