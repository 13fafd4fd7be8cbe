/*
 * Builds the game canvas and makes it the current display, then passes the MIDlet, the canvas, the
 * values -6 and -7 and a fixed 240 by 320 size to the ItemMenu and ForumRank setup calls.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ForumRank;
import unnamed.ItemMenu;

public class GameMIDlet extends MIDlet {

    private Display display;
    private GameCanvas gameCanvas;

    public GameMIDlet() {
        gameCanvas = new GameCanvas(this);
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
        int screenWidth = 240;
        int screenHeight = 320;
        ItemMenu.init(this, -6, -7, screenWidth, screenHeight);
        ForumRank.init(this, gameCanvas, -6, -7, screenWidth, screenHeight);
    }

    public void startApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The canvas is cleaned up before notifyDestroyed reports the MIDlet as destroyed.
        gameCanvas.cleanup();
        notifyDestroyed();
    }

    public void pauseApp() {
    }
}
