package QQForum;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the forum and ranking server SDK (outside code and a server that can't be had). No
 * network: it keeps the scores uploaded in this run in memory and answers from them, later and on
 * its own thread, through InfoListener.notifyInfo(true) and getPayInfo() = {"0", data}. The
 * ranking is "score|nick|#|score|nick", highest first, at most 20 rows, or "null" when none was
 * uploaded; an upload is answered with a short message. The forum zone, a web page of the server,
 * is a plain screen saying it is not reachable, which returns to the game's canvas.
 */
public class QQForum_2 implements CommandListener {

	private static final int MAX_ROWS = 20;

	/** The uploader's name, as no one is signed in: "this phone". */
	private static final String NICK = "\u672c\u673a";

	private static Vector scores = new Vector();

	private static String[] payInfo;

	private Display display;

	private Canvas canvas;

	private Form zone;

	private boolean inBBS;

	public QQForum_2(MIDlet midlet, Display display, Canvas canvas, int leftKey, int rightKey,
			int width, int height) {
		this.display = display;
		this.canvas = canvas;
	}

	public static void setAgent(int agent, int gameId, String extra) {
	}

	public void initForum() {
		if (zone == null) {
			// "Forum zone" / "The forum zone cannot be reached." / "Back"
			zone = new Form("\u8054\u7f51\u4e13\u533a");
			zone.append("\u8054\u7f51\u4e13\u533a\u65e0\u6cd5\u8fde\u63a5\u3002\n(not reachable)");
			zone.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
			zone.setCommandListener(this);
		}
		inBBS = true;
		display.setCurrent(zone);
	}

	public void commandAction(Command c, Displayable d) {
		inBBS = false;
		display.setCurrent(canvas);
	}

	public boolean isInForumBBS() {
		return inBBS;
	}

	public void initTop(int agent, int gameId, InfoListener listener) {
		answer(null, listener);
	}

	public static void uploadScoreGate(String score, String s1, String s2, String s3, int agent,
			int gameId, InfoListener listener) {
		answer(score, listener);
	}

	public String[] getPayInfo() {
		return payInfo;
	}

	/** Answers an upload (score set) or a ranking request (score null) on a thread of its own. */
	private static void answer(final String score, final InfoListener listener) {
		new Thread() {
			public void run() {
				try {
					// the caller marks itself waiting after the request returns, as for a server
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				String data;
				synchronized (scores) {
					if (score != null) {
						int value = Integer.parseInt(score);
						int i = 0;
						while (i < scores.size() && ((Integer) scores.elementAt(i)).intValue() >= value)
							i++;
						scores.insertElementAt(new Integer(value), i);
						// "Uploaded. Your rank is N."
						data = "\u4e0a\u4f20\u6210\u529f\uff0c\u60a8\u7684\u6392\u540d\u662f\u7b2c" + (i + 1) + "\u540d\u3002";
					} else if (scores.isEmpty()) {
						data = "null";
					} else {
						StringBuffer rows = new StringBuffer();
						for (int i = 0; i < scores.size() && i < MAX_ROWS; i++) {
							if (i > 0)
								rows.append("|#|");
							rows.append(scores.elementAt(i)).append('|').append(NICK);
						}
						data = rows.toString();
					}
					payInfo = new String[] {"0", data};
				}
				listener.notifyInfo(true);
			}
		}.start();
	}
}
