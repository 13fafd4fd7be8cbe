/*
 * After switching animation, copies the current frame's byte data into extraValues as fixed-point
 * numbers. If there is no frame data, the previous values are kept.
 */
package unnamed;

import game.GameUtil;

public final class ValueSprite extends Sprite2 {
    
    public final void setAnimation(byte sequence, boolean loop) {
        super.setAnimation(sequence, loop);
        bufferData = animator.getFrameData();   // bufferData 为 读动态数据
        if(bufferData == null)  return;
        extraValues = new int[bufferData.length]; 
        for(int i = 0; i < bufferData.length; i ++) {
            extraValues[i] = GameUtil.intToFixed(bufferData[i]);
        }   
    }
}
