/*
 * Animated sprite built from SpriteData. load creates a FrameDrawer for each frame and a
 * FrameAnimation for each sequence, all sharing one frames array. The other methods forward to the
 * current sequence, so load must run before any of them. setSequence falls back to sequence 0 for
 * ids that are too large, and restarts a sequence only when the selection actually changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	private byte sequence = 0;
	private byte lastSequence = 0;
	private byte sequenceCount;
	private FrameAnimation[] sequences;
	private short frameCount;
	private FrameDrawer[] frames;
	protected Image image;

	public final void setSequence(final byte id)
	{
		// For example, with 3 sequences, an id of 5 selects sequence 0.
		sequence = (id < sequenceCount) ? id: 0;
		// Selecting the sequence that is already current keeps its frame position; a change
		// rewinds the new sequence to index 0 and calls resume(false).
		if(lastSequence != sequence)
		{
			lastSequence = sequence;
			sequences[sequence].setIndex((byte)0);
			sequences[sequence].resume(false);
		}
	}

	public final byte getSequence()
	{
		return sequence;
	}

	/**
	 * Rewinds the current sequence to index 0 without changing lastSequence.
	 */
	public final void resetFrame(byte i)
	{
		sequences[sequence].setIndex((byte)0);
	}

	public final byte[] getFrameData()
	{
		return sequences[sequence].getFrameData();
	}

	public final byte[] getCollisionBox()
	{
		return sequences[sequence].getCollisionBox();
	}

	public final boolean isSequenceEnded()
	{
		return sequences[sequence].isAnimationFinished();
	}

	public final void setLooping(final boolean loop)
	{
		sequences[sequence].setLoopingFlag(loop);
	}

	public final void setImage(final Image image)
	{
		this.image = image;
	}

	public final void load(final SpriteData data)
	{
		frameCount = data.frameCount;
		frames = new FrameDrawer[frameCount];
		for(int i = 0; i < frameCount; ++i)
		{
			frames[i] = new FrameDrawer(this);
			frames[i].setDataA(data.frameDataA[i]);
			frames[i].setDataB(data.frameDataB[i]);
			frames[i].setPartCount(data.partCounts[i]);
			frames[i].setPartsA(data.framePartsA[i]);
			// partsB is the same array for every frame, unlike the other per-frame arrays.
			frames[i].setPartsB(data.partsB);
		}

		sequenceCount = data.sequenceCount;
		sequences = new FrameAnimation[sequenceCount];
		for(int i = 0; i < sequenceCount; ++i)
		{
			sequences[i] = new FrameAnimation(this);
			sequences[i].setCount(data.sequenceLengths[i]);
			sequences[i].setFrameTable(data.frameTables[i]);
			// Every sequence receives the same frames array, so frames are shared between
			// sequences, and frame tables select frames from it.
			sequences[i].setFrames(frames);
		}
	}

	public final void draw(final Graphics g, final int x, final int y, final short transform)
	{
		sequences[sequence].draw(g, x, y, transform);
	}
}
