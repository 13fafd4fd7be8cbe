/*
 * Runs a modal SMS purchase dialog on its own full-screen canvas. runPurchase takes over the
 * display and loops about every 50 ms: it reads the key bits in pendingKeys and steps a state
 * machine, where state 1 builds the prompt, 2 waits for confirm, 3 sends, 4 shows success and 5
 * shows failure. paint draws the text for each state. Per-item progress is kept as three bytes per
 * item in saved and is persisted as record 1 of the "charge" record store. Each table row from
 * SmsSender supplies the price placeholder (column 0), the number of messages (column 1), a use
 * limit (column 2) and a label index (column 3).
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PurchaseScreen {

	/**
	 * In paint, index 0 is shown on success, 1 while sending and 2 on failure; '|' separates lines
	 * for wrapText.
	 */
	private static final String[] messages;

	static {
		messages = new String[] {"|\u60a8\u5df2\u8d2d\u4e70\u6210\u529f|\u8bf7\u7ee7\u7eed\u6e38\u620f\u3002||\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01||", "|\u6b63\u5728\u8d2d\u4e70|\u8bf7\u7a0d\u5019\u2026\u2026||", "\u53d1\u751f\u9519\u8bef|\u8d2d\u4e70\u5931\u8d25||"};
	}

	private Font font;

	private SmsSender data;

	private boolean running = false;

	private long startTime;

	int width, height;

	private Displayable previous;

	private MIDlet midlet;

	/**
	 * These are raw key codes; keyToAction maps them to bit 5 (confirm) and bit 6 (cancel).
	 */
	protected int leftKey, rightKey;

	/**
	 * pendingKeys holds the live key bits; pressedKeys holds only the bits that became set since
	 * the previous frame.
	 */
	int pendingKeys = 0, pressedKeys = 0;

	private int keys = 0, lastKeys = 0;

	protected int state;

	private String[] texts;

	private String text;

	/**
	 * offsets[i] is where item i's three bytes start in saved: +0 is the number of messages sent
	 * so far, +1 is the purchased flag and +2 is the use count. For example, item 2 uses bytes 6
	 * to 8.
	 */
	private int[] offsets;

	private int[][] items;

	private int scroll = 0;

	private byte[] saved;

	/**
	 * Set by drawTextBox once the text has been scrolled to its end; until then the confirm key is
	 * ignored.
	 */
	private boolean confirmed = false;

	/**
	 * wrapText caches its results keyed by the text alone, and reuses lines as scratch space.
	 */
	private Hashtable cache;

	private Vector lines;

	private Canvas canvas = new PurchaseCanvas(this);

	public PurchaseScreen(final MIDlet m, final SmsSender d, final int left, final int right, final int w, final int h) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		width = w;
		height = h;
		midlet = m;
		leftKey = left;
		rightKey = right;
		data = d;
		items = data.getTable();
		texts = data.getLabels();
		// For example, three items give offsets 0, 3, 6 and 9, so saved starts as 9 zero bytes.
		offsets = new int[items.length + 1];
		offsets[0] = 0;
		for(int i = 0; i < items.length; ++i)
			offsets[i + 1] = offsets[i] + 3;
		saved = new byte[offsets[offsets.length - 1]];
		cache = new Hashtable();
		lines = new Vector();
		try {
			// A stored record replaces the zero array. If the store does not exist yet, it is
			// created and the zero array is written as record 1, which saveRecord later
			// overwrites.
			RecordStore store = RecordStore.openRecordStore("charge", false);
			saved = store.getRecord(1);
			store.closeRecordStore();
		}
		catch(final RecordStoreNotFoundException e) {
			try {
				RecordStore store = RecordStore.openRecordStore("charge", true);
				store.addRecord(saved, 0, saved.length);
				store.closeRecordStore();
			}
			catch(final Exception ex) {
				ex.printStackTrace();
			}
		}
		catch(final Exception e) {
			e.printStackTrace();
		}
		state = 1;
	}

	/**
	 * Blocks the calling thread until the dialog ends, then restores the previous displayable.
	 * Returns true only after a success has been acknowledged with the confirm key.
	 */
	public final boolean runPurchase(final int i) {
		state = 1;
		// count the uses of this item
		if(items[i][2] > 0) {
			if(saved[offsets[i] + 2] < items[i][2]) {
				saved[offsets[i] + 2] += 1;
				saveRecord();
			}
		}
		try {
			Thread.sleep(100);
		}
		catch (final InterruptedException x) {
			x.printStackTrace();
		}
		boolean result = false;
		running = true;
		startTime = System.currentTimeMillis();
		previous = Display.getDisplay(midlet).getCurrent();
		canvas.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(canvas);
		while(running) {
			keys = pendingKeys;
			// For example, lastKeys 100000 and keys 100001 give pressedKeys 000001.
			pressedKeys = (~lastKeys) & keys;
			lastKeys = keys;
			// scroll the text
			if((keys & (1 << 0)) != 0) {
				scroll -= font.getHeight();
			}
			if((keys & (1 << 1)) != 0) {
				scroll += font.getHeight();
			}
			switch(state) {
			// build the prompt text
			case 1:
				text = new String(texts[items[i][3]]);
				// Items that need more than one message get an extra line with the message-number
				// and price placeholders.
				if(items[i][1] > 1) {
					text = text + "\u5f53\u524d\u53d1\u9001\u7b2c\u0024{sC}\u6761\u77ed\u4fe1\u6536\u8d39\u0024{mC}\u5143\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09||";
				}
				else {
					text = text + "||";
				}
				// The sent count is zero-based, so with 0 messages sent the prompt shows 1. ${mT}
				// is price times count, for example 2 × 3 gives 6.
				text = replaceAll(text, "\u0024{sC}", "" + (saved[offsets[i]] + 1));
				text = replaceAll(text, "\u0024{sT}", "" + items[i][1]);
				text = replaceAll(text, "\u0024{mC}", "" + items[i][0]);
				text = replaceAll(text, "\u0024{mT}", "" + (items[i][0] * items[i][1]));
				scroll = 0;
				state = 2;
				confirmed = false;
				break;
			// prompt shown, waiting for confirm or cancel
			case 2:
				// Confirming needs both the fully scrolled text and a fresh press, so a key held
				// since an earlier screen does not confirm.
				if(confirmed && (pressedKeys & (1 << 5)) != 0) {
					scroll = 0;
					state = 3;
				}
				else if((pressedKeys & (1 << 6)) != 0) {
					scroll = 0;
					running = false;
					state = 1;
				}
				break;
			// sending
			case 3:
				// Example with column 1 equal to 2: the first send sets the count to 1 and returns
				// to state 1 for a new prompt; the second reaches 2, sets the purchased flag,
				// resets the count to 0 and goes to state 4.
				if(data.sendMessage(i)) {
					saved[offsets[i]] += 1;
					if(saved[offsets[i]] >= items[i][1]) {
						saved[offsets[i] + 1] = 1;
						saved[offsets[i] + 0] = 0;
					}
					saveRecord();
					if(saved[offsets[i] + 1] != 0) {
						state = 4;
					}
					else {
						// more messages needed, show the prompt again
						scroll = 0;
						state = 1;
					}
				}
				else {
					scroll = 0;
					// A failed send keeps the sent count, so a retry continues from the same
					// message.
					state = 5;
				}
				break;
			// purchase succeeded
			case 4:
				if((pressedKeys & (1 << 5)) != 0) {
					scroll = 0;
					result = true;
					running = false;
					state = 1;
				}
				break;
			// purchase failed
			case 5:
				if((pressedKeys & (1 << 5)) != 0) {
					scroll = 0;
					// After a failure is acknowledged, the loop keeps running and state 1 rebuilds
					// the prompt.
					state = 1;
				}
				break;
			}
			// The soft-key bits are cleared after every frame, so one press triggers one action;
			// the direction bits are left as they are.
			pendingKeys &= ~keyToAction(leftKey);
			pendingKeys &= ~keyToAction(rightKey);
			canvas.repaint();
			canvas.serviceRepaints();
			// Pacing: each frame waits in 10 ms sleeps until 50 ms have passed since the frame
			// started.
			while((System.currentTimeMillis() - startTime) < (long)50L) {
				try {
					Thread.sleep((long)10);
				}
				catch (final InterruptedException x) {
					x.printStackTrace();
				}
			}
			startTime = System.currentTimeMillis();
		}
		Display.getDisplay(midlet).setCurrent(previous);
		return result;
	}

	/**
	 * The soft keys are checked first, so they take priority over the numeric and game-action
	 * mappings; for example, KEY_NUM2 or UP gives bit 0, and an unmapped key gives 0.
	 */
	int keyToAction(final int keyCode)
	{
		int act = 0;
		if(keyCode == leftKey)
		{
			act = 1 << 5;
		}
		else if(keyCode == rightKey)
		{
			act = 1 << 6;
		}
		else
		{
			switch(keyCode)
			{
			case Canvas.KEY_NUM2:
				act = 1 << 0;
				break;
			case Canvas.KEY_NUM4:
				act = 1 << 2;
				break;
			case Canvas.KEY_NUM5:
				act = 1 << 4;
				break;
			case Canvas.KEY_NUM6:
				act = 1 << 3;
				break;
			case Canvas.KEY_NUM8:
				act = 1 << 1;
				break;
			default:
				switch(canvas.getGameAction(keyCode))
				{
				case Canvas.UP:
					act = 1 << 0;
					break;
				case Canvas.DOWN:
					act = 1 << 1;
					break;
				case Canvas.LEFT:
					act = 1 << 2;
					break;
				case Canvas.RIGHT:
					act = 1 << 3;
					break;
				case Canvas.FIRE:
					act = 1 << 4;
					break;
				}
				break;
			}
		}
		return act;
	}

	/**
	 * Uses the state argument, not the field; state 1 draws only the black background.
	 */
	protected final void paint(final Graphics g, final int state, final int width, final int height) {
		// background
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xFFFFFF);
		switch(state) {
		// purchase prompt
		case 2:
			drawTextBox(g, wrapText(g, text, width - 10), width, height, 5, 5, width - 10, height - 10);
			// The left label stays empty until the text has been read to the end.
			drawButtons(g, (confirmed ? "\u786e\u8ba4": ""), "\u53d6\u6d88", width, height);
			break;
		// sending
		case 3:
			drawTextBox(g, wrapText(g, messages[1], width - 10), width, height, 5, 5, width - 10, height - 10);
			drawButtons(g, "", "", width, height);
			break;
		// success
		case 4:
			drawTextBox(g, wrapText(g, messages[0], width - 10), width, height, 5, 5, width - 10, height - 10);
			drawButtons(g, "\u786e\u8ba4", "", width, height);
			break;
		// failure
		case 5:
			drawTextBox(g, wrapText(g, messages[2], width - 10), width, height, 5, 5, width - 10, height - 10);
			drawButtons(g, "\u786e\u8ba4", "", width, height);
			break;
		}
	}

	/**
	 * Empty labels are still passed to drawString; only null labels are skipped.
	 */
	private static void drawButtons(final Graphics g, final String left, final String right, final int width, final int height) {
		if(left != null) {
			g.drawString(left, 0, height, (Graphics.LEFT | Graphics.BOTTOM));
		}
		if(right != null) {
			g.drawString(right, width, height, (Graphics.RIGHT | Graphics.BOTTOM));
		}
	}

	/**
	 * Also updates scroll and confirmed. Example: 10 lines of 15 px in a 100 px box give a maxY of
	 * 50, while text shorter than the box gives a maxY of 0 and is confirmed at once.
	 */
	private void drawTextBox(final Graphics g, final String[] strs, final int screenWidth, final int screenHeight, final int x, final int y, final int width, final int height) {
		if(strs == null)
			return;
		// clamp scrolling; reaching the end enables confirmation
		int maxY = strs.length * font.getHeight() - height;
		if(maxY < 0)
			maxY = 0;
		if(scroll < 0)
			scroll = 0;
		if(scroll > maxY)
			scroll = maxY;
		if(scroll == maxY)
			confirmed = true;
		if(scroll > 0) {
			// With down true the lines widen downward, so the mark at the top points up; the one
			// at the bottom widens upward and points down.
			drawArrow(g, 5 + (width >> 1), 5, true);
		}
		if(scroll < maxY) {
			drawArrow(g, 5 + (width >> 1), height + 5, false);
		}
		// text
		g.setClip(5, 10, width, height - 10);
		g.setFont(font);
		for(int i = 0; i < strs.length; ++i) {
			g.drawString(strs[i], 5 + (width >> 1), 10 - scroll + i * g.getFont().getHeight(), (Graphics.HCENTER | Graphics.TOP));
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Only text up to the last '|' produces lines. A segment wider than width is cut where the
	 * growing prefix first reaches width, minus one character, and the remainder is wrapped on the
	 * next pass. Because results are cached by text only, the width from the first call applies to
	 * later calls.
	 */
	private String[] wrapText(final Graphics g, final String text, final int width) {
		// split at '|' and wrap long lines; results are cached per text
		if(text == null)
			return null;
		String[] result = (String[])cache.get(text);
		if(result == null) {
			String t = new String(text);
			lines.removeAllElements();
			while(true) {
				if(t.indexOf("|") != -1) {
					String line;
					final int colon = t.indexOf("|");
					// A leading '|' yields an empty line, so "||" adds a blank line.
					if(colon == 0) {
						line = "";
						t = t.substring(1);
					}
					else {
						line = t.substring(0, colon);
						if(g.getFont().stringWidth(line) > width) {
							int i = 0;
							do {
								line = t.substring(0, ++i);
							}
							while(g.getFont().stringWidth(line) < width);
							line = t.substring(0, --i);
							t = t.substring(i);
						}
						else {
							t = t.substring(colon + 1);
						}
					}
					lines.addElement(line);
				}
				else
					break;
			}
			result = new String[lines.size()];
			for(int i = 0; i < lines.size(); ++i) {
				result[i] = (String)lines.elementAt(i);
			}
			cache.put(text, result);
		}
		return result;
	}

	private static void drawArrow(final Graphics g, final int x, final int y, final boolean down) {
		for(int i = 0; i < 3; ++i) {
			g.drawLine(x - i, y + i * (down ? 1 : -1), x + i, y + i * (down ? 1 : -1));
		}
	}

	/**
	 * Rescans from the start after each substitution until no occurrence of oldStr remains.
	 */
	private static String replaceAll(final String src, final String oldStr, final String newStr) {
		String s = new String(src);
		int pos = s.indexOf(oldStr);
		while(pos >= 0) {
			s = s.substring(0, pos) +  newStr + s.substring(pos + oldStr.length());
			pos = s.indexOf(oldStr);
		}
		return s;
	}

	/**
	 * Overwrites record 1 with the whole saved array; errors are ignored, so progress then remains
	 * in memory only.
	 */
	private final void saveRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("charge", false);
			store.setRecord(1, saved, 0, saved.length);
			store.closeRecordStore();
		}
		catch(final Exception e) {
			;
		}
	}
	
	public final boolean isPurchased(final int i)
	{
		if(saved[offsets[i] + 1] != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true while item 0 has a positive use limit and its use count is still below that
	 * limit.
	 */
	public final boolean isTrialAvailable(final int i)
	{
		// uses left on the first item
		if(items[0][2] > 0) {
			if(saved[offsets[0] + 2] < items[0][2]) {
				return true;
			}
		}
		return false;
	}
}
