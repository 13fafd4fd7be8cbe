/*
 * Steps through rows of frameTable, each row holding a frame index into frames and the number of
 * draws that frame stays up. count limits how many rows are used, and frames, frameTable and count
 * must all be set before drawing. draw paints the current frame and then advances one tick unless
 * paused, looping back to row 0 or holding on the last row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class FrameAnimation {
    private boolean looping;       // 标志是否循环
    private FrameDrawer[] frames;  // 帧集
    private short index;           // 苗序索引
    private short count;           // 苗序总长度
    private short elapsed;          // 停顿总长度
    private short[][] frameTable; // 帧 帧停顿时间
    private boolean paused;
    
    /**
     * The owner argument is not kept.
     */
    public FrameAnimation(Sprite owner) {
        elapsed = 0;
        index = 0;
        looping = true;
    }
    
    
    public final void setLoopingFlag(boolean flag) {
        looping = flag;
    }
    
    
    public final byte[] getFrameData() {
        if(count == 0) return null;
        // Returns null while count is 0.
        return frames[frameTable[index][0]].getDataA();
    }

    public final byte[] getCollisionBox() {
        byte[] data = null;
        // Any failure, such as unset tables, is printed and yields null.
        try {
            data = frames[frameTable[index][0]].getDataB();   // 加载帧的数据
        } catch(Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    
    // 切换帧
    public final void setIndex(byte id) {
        // An id at or beyond count is ignored.
        if(id < count) {     	// 若帧是存在的
            elapsed = 0;
            index = id;
        }
    }
    
    
    /**
     * True only for a non-looping animation that has reached the last row and used up its hold.
     */
    public final boolean isAnimationFinished() {
        return !looping && elapsed >= frameTable[index][1] && index == count - 1;   // 循环则false
    }
    
    
    public final void setCount(byte length) {
        count = length;
    }
    
    
    public final void setFrameTable(short[][] frametable) {
        frameTable = frametable;
    }
    
    
    public final void setFrames(FrameDrawer[] frameDraw) {
        frames = frameDraw;
    }
    
    public final void resume(boolean flag) {
        paused = false;
    }
    
 	
    public final void draw(Graphics g, int x, int y, short t) {
        if(count == 0) return;
        frames[frameTable[index][0]].draw(g, x, y, t);   // 绘制帧
        if(paused) return;
        elapsed ++;
        // With a hold of 3, the frame is drawn on three calls: elapsed reaches 1, 2 and 3, and the
        // third call moves on.
        if(elapsed >= frameTable[index][1]) {   // 当前帧播完
            index += 1;
            if(index >= count) {   // 全部播完
                if(looping) {        // 循环则重来 ，否则 就停下
                    elapsed = 0;     // 苗序播放停顿时间 置0
                    index = 0;       // 播放指针 置0
                    return;          
                } else {             // 不循环则停在最后一帧
                    // elapsed is not reset here, so the finished test keeps holding.
                    index = (byte) (count - 1);
                    return;
                }
            } else {
                elapsed = 0;
            }
        }
    }
}
