/*
 * Static front end to QQForum_2 for fetching a leaderboard and uploading a score on a 240x320
 * screen. init must run first, because it loads the menu images and creates the forum. startRank,
 * or startUpload followed by submitScore, starts a request, sets loading and records in state
 * which kind it is. updateTimer, called each cycle, clears loading after 30 seconds spent outside
 * the forum. paintRank and paintUpload draw from the shared loading flag, rankData and message,
 * which package methods let other classes set.
 */
package unnamed;

import QQForum.InfoListener;
import QQForum.QQForum_2;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ForumRank {
	public static Image uploadImageSelected;
	public static Image uploadImage;
	public static Image gameInfoImageSelected;
	public static Image gameInfoImage;
	public static Image forumImageSelected;
	public static Image forumImage;
	public static Image rankImageSelected;
	public static Image rankImage;
	public static Image forumMiniImage;
	/**
	 * Set by startRank and startUpload and cleared by init; nothing here reads them.
	 */
	public static boolean rankReady, scoreReady;
	private static QQForum_2 forum = null;
	public static boolean loading = false;
	/**
	 * 0 after startRank; 1 after submitScore with a positive score.
	 */
	private static int state;
	private static String[][] rankData = null;
	private static String message = null;
	private static String[] messageLines = null;
	private static boolean forumActive;
	/**
	 * Milliseconds accumulated outside the forum since the last request started.
	 */
	private static long elapsedTime;
	private static long lastTickTime;
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static InfoListener forumListener = new PayInfoListener();
	private static int score;
	public static boolean uploadPending;

	public ForumRank() {
	}

	public static void init(MIDlet midlet, Canvas canvas,
			int leftKey, int rightKey, int width, int height) {
		// One failing image skips the loads after it, so those fields stay null.
		try {
			uploadImage = Image.createImage("/upload.png");
			uploadImageSelected = Image.createImage("/upload_s.png");
			gameInfoImage = Image.createImage("/gameinfo.png");
			gameInfoImageSelected = Image.createImage("/gameinfo_s.png");
			forumImage = Image.createImage("/qqforum.png");
			forumImageSelected = Image.createImage("/qqforum_s.png");
			rankImage = Image.createImage("/qqrank.png");
			rankImageSelected = Image.createImage("/qqrank_s.png");
			forumMiniImage = Image.createImage("/qqforum_m.png");
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		rankReady = false;
		forumActive = false;
		scoreReady = false;
		// The forum gets the soft-key codes -6 and -7 and a 240x320 screen; 11 and 132 are passed
		// unchanged to setAgent, initTop and uploadScoreGate.
		forum = new QQForum_2(midlet, Display.getDisplay(midlet),
												 canvas, -6, -7, 240, 320);
		QQForum_2.setAgent(11, 132, "");
	}


	public static void openForum() {
		forumActive = true;
		forum.initForum();
	}

	/**
	 * Once the forum leaves its BBS, forumActive is cleared, so only openForum can make this true
	 * again.
	 */
	public static boolean isForumActive() {
		if (forum == null) {
			return false;
		}
		if (!forum.isInForumBBS()) {
			forumActive = false;
		}
		return (forumActive && forum.isInForumBBS());
	}

	/**
	 * Needs init first. With ticks 100 ms apart outside the forum, elapsedTime passes 30000 after
	 * about 300 ticks, and loading is cleared. Time spent inside the BBS is not counted.
	 */
	public static void updateTimer() {
		long lastCycle = System.currentTimeMillis() - lastTickTime;
		if (!forum.isInForumBBS()) {
			elapsedTime = elapsedTime + lastCycle;
		}
		if (elapsedTime > 30000) {
			loading = false;

		}
		lastTickTime = System.currentTimeMillis();
	}

	public static boolean isLoading() {
		return loading;
	}

	//获取排名
	public static void startRank() {
		forumActive = false;
		rankReady = true;
		forum.initTop(11, 132, forumListener);
		state = 0;
		loading = true;
		lastTickTime = System.currentTimeMillis();
		elapsedTime = 0;
		// With rankData null, paintRank shows the failure text once loading ends, unless rank data
		// is set before then.
		rankData = null;
	}

	public static void paintRank(javax.microedition.lcdui.Graphics g,
			int x, int y) {
		g.setColor(0xffffff);
		g.setFont(font);
		if (loading) {
			g.drawString("连接网络中",
					120, 160,	Graphics.TOP | Graphics.HCENTER);
			g.drawString("请稍候",
					120, 160 + font.getHeight(),	Graphics.TOP | Graphics.HCENTER);
		} else {
			if (rankData != null) {
				g.drawString("名次", 5, 0 + font.getHeight(), Graphics.TOP |
										 Graphics.LEFT);
				g.drawString("得分", 120, 0 + font.getHeight(),
										 Graphics.TOP |	Graphics.HCENTER);
				g.drawString("昵称", 235, 0 + font.getHeight(), Graphics.TOP |
										 Graphics.RIGHT);
				// The string "null" in the first cell marks an empty board: only the headers are
				// drawn.
				if (!rankData[0][0].equals("null")) {
					// Row i is drawn at font height times (i + 2), with cell 0 centred and cell 1
					// right-aligned, so each row needs at least two cells.
					for (int i = 0; i < rankData.length; i++) {
						g.drawString((i + 1) + "", 5, 0 + font.getHeight() * (i + 2),
												 Graphics.TOP | Graphics.LEFT);
						g.drawString(rankData[i][0], 120, 0 + font.getHeight() * (i + 2),
												 Graphics.TOP | Graphics.HCENTER);
						g.drawString(rankData[i][1], 235, 0 + font.getHeight() * (i + 2),
												 Graphics.TOP | Graphics.RIGHT);
					}
				}
			} else {
				g.drawString("获取排名数据失败",
						120, 160,	Graphics.TOP | Graphics.HCENTER);
			}

			g.drawString("联网专区", 0, 320,  Graphics.BOTTOM | Graphics.LEFT);
		}
		g.drawString("返回", 240, 320,  Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Only stores the score; paintUpload asks for confirmation while uploadPending is set, and
	 * submitScore does the upload.
	 */
	public static void startUpload(int score1) {
		forumActive = false;
		scoreReady = true;
		score = score1;
		uploadPending = true;
	}

	public static void submitScore() {

		uploadPending = false;
		// A score of zero or less is never uploaded and only gets the not-enough message.
		if (score > 0) {
			QQForum_2.uploadScoreGate("" + score, "", "", "", 11, 132, forumListener);
			state = 1;
			loading = true;
			lastTickTime = System.currentTimeMillis();
			elapsedTime = 0;
			rankData = null;
			// The failure text is shown by default when loading ends, unless setMessage replaces
			// it.
			message = "网络故障，上传失败。";
			// Clearing the lines makes paintUpload wrap the current message again.
			messageLines = null;
		} else {
			loading = false;
			message = "您的分数还不足以进入排行榜";
			messageLines = null;
		}

	}

	public static void paintUpload(javax.microedition.lcdui.Graphics g, int x,
																 int y) {
		g.setColor(0xffffff);
		g.setFont(font);
		if (uploadPending) {
			g.drawString("当前积分", 120, 160 - font.getHeight(), Graphics.TOP |
					Graphics.HCENTER);
			g.drawString(score + "", 120, 160, Graphics.TOP |
					Graphics.HCENTER);
			g.drawString("是否上传？", 120, 160 + font.getHeight(), Graphics.TOP |
					Graphics.HCENTER);
			g.drawString("上传", 0, 320,  Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("稍后上传", 240, 320,  Graphics.BOTTOM | Graphics.RIGHT);
			return;
		} else {
			if (loading) {
				g.drawString("连接网络中", 120, 160 - font.getHeight(),
						Graphics.TOP | Graphics.HCENTER);
				g.drawString("请稍候", 120, 160,	 Graphics.TOP | Graphics.HCENTER);
			} else {
				if (messageLines == null) {
					messageLines = wrapText(message, 230);
				}
				if (messageLines != null) {
					for (int i = 0; i < messageLines.length; i++) {
						if (messageLines[i] != null) {
							g.drawString(messageLines[i], 120, 0 + font.getHeight() * (i + 3), Graphics.TOP |
									Graphics.HCENTER);
						}
					}
				}
			}
		}
		g.drawString("返回", 240, 320,  Graphics.BOTTOM | Graphics.RIGHT);
	}

	public static void setMessage(String msg) {
		message = msg;
	}

	private static String[] wrapText(String src, int width) {
		int line = (font.stringWidth(src) - 1) / width + 1;
		int num = src.length() / (line + 1);
		String[] s = new String[(src.length() / num) + 1];
		for (int i = 0; i < s.length; i++) {
			try {
				if ( (i + 1) * num > src.length() - 1) {
					s[i] = src.substring(i * num);
				} else {
					s[i] = src.substring(i * num, (i + 1) * num);
				}
			} catch (Exception e) {
				s[i] = "";
			}
		}
		return s;
	}

	private static String[] splitByDelimiter(String source, String delimiter) {
		int count = 0;
		int index;
		String temp = source;
		// Pieces collect in a 20-slot buffer, so the input must split into at most 20. Empty
		// pieces between delimiters are kept, and a trailing empty one is dropped: "a|b|" gives
		// ["a", "b"].
		String strings[] = new String[20];

		while ( (index = temp.indexOf(delimiter)) != -1) {
			strings[count++] = temp.substring(0, index);
			temp = temp.substring(index + delimiter.length());
		}
		if (!temp.equals("")) {
			strings[count++] = temp;
		}
		String[] finalStrings = new String[count];
		System.arraycopy(strings, 0, finalStrings, 0, finalStrings.length);
		return finalStrings;
	}

	static QQForum_2 getForum() {
		return forum;
	}

	static int getState() {
		return state;
	}

	static void setRankData(String[][]data) {
		rankData = data;
	}

	static String[][] parseRankData(String rankStr) {
		// Rows split on "|#|" before cells split on "|", because "|" is part of the row separator:
		// "100|aa|#|90|bb" gives [["100","aa"],["90","bb"]].
		String[] s1 = splitByDelimiter(rankStr, "|#|");
		String[][] t = new String[s1.length][];
		for (int i = 0; i < t.length; i++) {

			t[i] = splitByDelimiter(s1[i], "|");
		}
		return t;
	}
}
