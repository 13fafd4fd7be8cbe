/*
 * Loads a proportional font from a resource stream and draws strings with it, taking each glyph
 * from one atlas image. The constructor reads the stream in a fixed order: character range,
 * charset string, minimum and maximum offsets, per-glyph packed rectangles, per-glyph x offsets, y
 * offsets and advances, then an embedded image. drawText first measures the string to apply the
 * anchor, then draws each glyph's region from the atlas. Characters map to glyph slots through
 * charIndex for up to 128 codes from firstChar, and otherwise by a search of charset. The image
 * bytes pass through a static buffer shared by every instance, and clear drops both the atlas and
 * that buffer.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Proportional bitmap font that keeps all glyphs in one image.
 */
public final class BitmapFont {
	private final int firstChar;
	private final int lastChar;
	private final String charset;
	private int minOffset;
	private int maxOffset;
	private int lineHeight;
	private final int glyphCount;
	/**
	 * Worked unpacking as done in drawText: a value of (3 << 25) | (4 << 18) | (2 << 9) | 1 gives
	 * x 1, y 2, width 4 and height 3.
	 */
	private final int[] glyphRects; //X:9 Y:9 W:7 H:7
	private final byte[] glyphX;
	private final byte[] glyphY;
	private byte[] glyphAdvance;
	private Image atlas;

	private final int[] charIndex;
	private static byte[] sharedBuffer;

	public BitmapFont(final String filename) {
		final DataInputStream dat;
		try {
			dat = new DataInputStream(getClass().getResourceAsStream(filename));
			//first character in the file
			firstChar = dat.readUnsignedShort();

			//last character in the file
			lastChar = dat.readUnsignedShort();

			//characters in the order their glyphs are stored
			charset = dat.readUTF();

			//lookup table for the first characters
			int idxCount = lastChar - firstChar;
			// The table covers at most 128 codes starting at firstChar, and idxCount excludes
			// lastChar itself, so lastChar and any code past the table are looked up by search in
			// glyphIndex.
			if(idxCount > 128)
				idxCount = 128;
			charIndex = new int[idxCount];
			// indexOf yields -1 for a character missing from charset; glyphIndex passes that -1
			// through and drawText skips it.
			for(int i = 0, c = firstChar; i < idxCount; ++i, ++c)
				charIndex[i] = charset.indexOf((char)c);

			//smallest glyph offset
			minOffset = dat.readByte();

			//largest glyph offset
			maxOffset = dat.readByte();
			// For example, offsets -10 and 2 give a line height of 12, which drawText uses for the
			// TOP and VCENTER anchors.
			lineHeight = maxOffset - minOffset;

			//number of glyphs
			glyphCount = dat.readUnsignedShort();

			//glyph rectangles in the image
			glyphRects = new int[glyphCount];
			for(int i = 0; i < glyphCount; ++i)
				glyphRects[i] = dat.readInt();

			//glyph offsets and advances
			glyphX = new byte[glyphCount];
			dat.readFully(glyphX);
			glyphY = new byte[glyphCount];
			dat.readFully(glyphY);
			glyphAdvance = new byte[glyphCount];
			dat.readFully(glyphAdvance);

			//image
			if(dat.readByte() != 0)
				throw new IllegalArgumentException();
			// The image section must start with a zero byte, followed by a 16-bit length and
			// exactly that many image bytes for createImage.
			final int size = dat.readUnsignedShort();
			// The buffer is only reallocated when it is too small, and then with at least 2500
			// bytes, so fonts loaded afterwards usually reuse it.
			if((sharedBuffer == null) || (sharedBuffer.length < size))
				sharedBuffer = new byte[size > 2500 ? size: 2500];
			dat.readFully(sharedBuffer, 0, size);
			atlas = Image.createImage(sharedBuffer, 0, size);

			dat.close();
		}
		catch(final Throwable e) {
			// Every failure, including a checked IOException or a missing resource, leaves the
			// constructor as the original throwable without wrapping.
			throw rethrow(e);
		}
	}

	// rethrows the original exception unchanged
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the throwable is thrown as is; the
		// RuntimeException return type only lets callers write "throw".
		throw (T) thrown;
	}

	/**
	 * Example with firstChar 32: 'A' (65) gives index 33, which is read from the table; a
	 * character outside the table is searched from the end of charset, giving -1 if absent.
	 */
	private int glyphIndex(final char c) {
		final int index = c - firstChar;
		if((index < 0) || (index >= charIndex.length))
			return charset.lastIndexOf(c);
		else
			return charIndex[index];
	}

	/**
	 * Releases the atlas and the shared load buffer; the next font that is constructed allocates a
	 * new buffer.
	 */
	public final void clear() {
		atlas = null;
		sharedBuffer = null;
	}

	public final void drawText(final Graphics g, final String s, int left, int baseline, int anchor) {
		//count width
		int width = 0;
		final int len = s.length();
		final char[] buf = s.toCharArray();
		for(int i = 0; i < len; ++i) {
			final int index = glyphIndex(buf[i]);
			if(index != -1)
				width += glyphAdvance[index];
		}

		//translate
		int x = left;
		int y = baseline;

		// For example, a width of 40 with HCENTER moves x left by 20, and RIGHT moves it by the
		// full 40; glyph y offsets are relative to the baseline, so TOP adds the full line height.
		if((anchor & Graphics.HCENTER) != 0)
			x -= width >> 1;
		if((anchor & Graphics.RIGHT) != 0)
			x -= width;
		if((anchor & Graphics.VCENTER) != 0)
			y += (lineHeight >> 1) - 2;
		if((anchor & Graphics.TOP) != 0)
			y += lineHeight;

		//draw glyphs
		for(int i = 0; i < len; ++i) {
			final char c = buf[i];
			final int index = glyphIndex(c);
			if(index != -1) {
				final int rect = glyphRects[index];
				// Each glyph is drawn untransformed at the pen position plus its own offsets, and
				// the pen then moves by the glyph's advance, not by the width of its rectangle.
				g.drawRegion(atlas, (rect) & 0x1FF, (rect >> 9) & 0x1FF, (rect >> 18) & 0x7F, (rect >> 25) & 0x7F, 0, x + glyphX[index], y + glyphY[index], Graphics.LEFT | Graphics.TOP);
				x += glyphAdvance[index];
			}
		}
	}
}
