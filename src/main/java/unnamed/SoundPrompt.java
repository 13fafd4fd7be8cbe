package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The "sound on?" prompt shown in canvas state 8, before the title. The choice stays 0 until a
 * key answers it: confirm gives 1 (sound on), the right soft key gives 2 (sound off). The text is
 * drawn with plain Graphics strings because the game's texts are not loaded yet.
 */
public final class SoundPrompt {

    /**
     * Static and never reset here, so once answered the choice stays for the rest of the run.
     */
    private static int choice = 0;

    public static void onYes() {
        choice = 1;
    }

    public static void onNo() {
        choice = 2;
    }

    public static int getChoice() {
        return choice;
    }

    public static void paint(Graphics g, int width, int height) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // 16777215 is 0xFFFFFF, white text on the black fill.
        g.setColor(16777215);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("是否开启声音？", width / 2, height / 2 - 10, Graphics.HCENTER | Graphics.TOP);
        // The two answers sit in the bottom corners, beside the soft keys.
        g.drawString("是", 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("否", width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
