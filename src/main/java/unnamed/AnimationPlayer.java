/*
 * Plays one sequence of a SpriteAtlas, where a sequence holds frames, a frame holds parts, and
 * each part has a byte array (its second byte is the part's tick count) and a pair of short
 * offsets. paintAt draws the current part and then advances a tick counter, stepping through the
 * parts and, at the end, wrapping to the first or holding on the last. All playback state lives in
 * the state array, which the setters reset in a chain.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationPlayer {
	
	private SpriteAtlas owner;
	/**
	 * Index 5 is only read, as the last argument passed to the atlas, and indices 10 and 11 are
	 * only read, by paint.
	 */
	private short[] state = new short[12];     // 序列id, 帧id, 部件id   0 1 2
                                                                // 帧计数  4
                                                                // 暂停标志, 停止标志, 不循环标志, 不绘制标志  6 7 8 9
                                                                 // x坐标, y坐标	10 11
	private Image[] images;
	

	
	public AnimationPlayer(SpriteAtlas atlas) {
		owner = atlas;
		images = new Image[owner.images.length];
	}

	
	/**
	 * After release, every method that touches state or owner throws NullPointerException.
	 */
	public final void release() {
		state = null;
		images = null;
		owner = null;
	}
	
	
	/**
	 * setSequence calls setFrame(0), which calls resetSequence(0), so changing sequence or frame
	 * rewinds to part 0, clears the counter and flags, and turns looping off; call
	 * setLooping(true) afterwards to loop.
	 */
	public final void setSequence(int id) {
		state[0] = (short)id;
		setFrame(0);
	}
	
	
	public final int getSequence() {
		return state[0];
	}
	

	
	public final void setFrame(int id) {
		state[1] = (short)id;
		resetSequence(0);
	}
	
	
	public final int getFrame() {
		return state[1];
	}
	
	
	
	public final void resetSequence(int id) {
		state[2] = (short)id;
		state[4] = (short)0;      // 计数置0
		state[7] = (short)0;      // 暂停条件
		state[6] = (short)0;      // 暂停标志
		state[9] = (short)0;
		setLooping(false); 
	}
	

	public final void setFrameTime(int time) {
		state[4] = (short)time;
	}

	public final int getStep() {
		return state[2];
	}
	

	public final int getDuration() { 

		return owner.getDuration(state[0], state[1]);
	}
	
	
	public final boolean isFinished() {
		return state[7] != 0;   // 如果不停顿，则false
	}
	
	
	
	public final void setLooping(boolean loop) {
		state[8] = (short)(loop? 0:1);   // 循环则false, 停下则true
	}
	
	
	// flag = true 则暂停
	public final void setHold(boolean flag) {
		state[6] = (short)(flag? 1:0);
	}
	
	
	
	/**
	 * Looks up the current part and passes the unsigned first byte of its byte array, its two
	 * offsets and index 5 to the atlas.
	 */
	public final short[][] getFrameData(int outDiffRotate, int srcW, int srcH) {
		
		Object[][] parts = (Object[][]) ((Object[])owner.frameData[state[0]][1])[state[1]];
		int i = ((byte[])parts[state[2]][0])[0] & 0xFF;
		return owner.getTransformedRects(state[0], i, 
		        0, 0, 0, state[5], ((short[])parts[state[2]][1])[0], 
		        ((short[])parts[state[2]][1])[1]);	
	}
	
	
	public final void paint(Graphics g) {
		paintAt(g, state[10], state[11]);
	}
	
	
	public final void paintAt(Graphics g, int x, int y) {
		
		Object[] o;
		// An out-of-range frame or part index draws nothing and leaves playback frozen.
		if(state[1] >= (o = (Object[])owner.frameData[state[0]][1]).length)
			return;

		Object[][] oa;
		if(state[2] >= (oa = (Object[][]) o[state[1]]).length)
			return;

		// Flag 9 only hides the drawing; the counter below still advances.
		if(state[9] == 0)
			owner.paint(g, x, y, images, state[0], state[1], state[2], state[5]);
		
		// 序列显示实质部分
		if(state[6] == 0 && state[7] == 0) {   // 若6 7都等0，则一直循环
			// A part with tick count 2 is drawn on three paints: the counter goes 0, 1, 2, and the
			// paint that sees 2 moves on.
			if(state[4] >= (((byte[])oa[state[2]][0])[1] & 0xFF)) {
				state[4] = (short)0;   // 4置0
				
				if(state[2] < oa.length - 1) {   // 还在动态序列之中
					state[2] ++;
				} else {   // 序列至尽头， 2置0
					state[2] = (short)0;
					
					// When not looping, playback holds the last part with its counter full and
					// sets the finished flag, which stops advancing until a reset.
					if(state[8] == 1) {
						state[2] = (short)(oa.length - 1);
						state[4] = (short)(((byte[])oa[state[2]][0])[1] & 0xFF);  // 序列停顿，
						state[7] = 1;  // 4置为帧时间, 7置1
					} 
					// 8为0，一直播放
				}
			} else
				state[4] ++;
		}
	}

	
}
