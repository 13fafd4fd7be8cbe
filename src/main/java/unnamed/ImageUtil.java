/*
 * Provides a little-endian short reader and two drawRegion wrappers. Both wrappers turn a set of
 * 0x1000, 0x2000 and 0x4000 flags into a MIDP transform constant, then draw either the whole image
 * or a part clamped to the image bounds.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil
{
	/**
	 * Reads the low byte first, so bytes 0x34 then 0x12 give 0x1234. If an exception occurs, it is
	 * printed and 0 is returned.
	 */
	public static short readShort(final InputStream in)
	{
		short value = 0;
		final short[] p = new short[2];
		try
		{
			p[0] = (short)in.read();
			p[1] = (short)in.read();
			value = (short)((p[1] << 8) + p[0]);
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
		return value;
	}

	public static void drawRegion(final Graphics g, final Image image, final int x, final int y, final int anchor, final int transform)
	{
		final int width = image.getWidth(), height = image.getHeight();
		// map the 0x1000/0x2000/0x4000 flags to a MIDP transform
		int t = 0;
		// Resulting MIDP values: 0x1000 alone gives 6 (ROT270), with 0x2000 it gives 7
		// (MIRROR_ROT90), and 0x4000 flips bit 1 (6 to 4, 7 to 5). Without 0x1000, 0x2000 gives 2
		// (MIRROR), 0x4000 gives 1 and both together give 3 (ROT180).
		if((transform & 0x1000) != 0)
		{
			t = 6;
			if((transform & 0x2000) != 0)
			{
				t = 7;
			}
			if((transform & 0x4000) != 0)
			{
				t ^= 0x02;
			}
		}
		else
		{
			if ((transform & 0x2000) != 0)
			{
				t = 2;
			}
			if((transform & 0x4000) != 0)
			{
				t |= 0x01;
			}
		}
		try
		{
			g.drawRegion(image, 0, 0, width, height, t, x, y, anchor);
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void drawClippedRegion(final Graphics g, final int x, final int y, final Image image, final int sx, final int sy, final int sw, final int sh, final int transform)
	{
		final int width = image.getWidth(), height = image.getHeight();
		// A source origin that lies outside the image draws nothing.
		if((sx >= width) || (sy >= height))
			return;
		int t = 0;
		if((transform & 0x1000) != 0)
		{
			t = 6;
			if((transform & 0x2000) != 0)
			{
				t = 7;
			}
			if((transform & 0x4000) != 0)
			{
				t ^= 0x02;
			}
		}
		else
		{
			if ((transform & 0x2000) != 0)
			{
				t = 2;
			}
			if((transform & 0x4000) != 0)
			{
				t |= 0x01;
			}
		}
		// The region is clamped to the image: with width 100, sx 90 and sw 20, only 10 columns are
		// drawn.
		final int w = sx + sw > width ? width - sx: sw;
		final int h = sy + sh > height ? height - sy: sh;
		g.drawRegion(image, sx, sy, w, h, t, x, y, 0);
	}
}
