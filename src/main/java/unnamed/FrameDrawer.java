/*
 * Draws one frame of a Sprite by copying several regions of the owner's image through ImageUtil,
 * each at its own offset. partsA has one row per placed part (x, y, partsB index, flag byte), and
 * partsB has one row per region (two region coordinates, width, height). Both must be set before
 * draw is called with a nonzero part count. The caller's mirror flags reflect part positions about
 * the draw point and are XORed with each part's own flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class FrameDrawer {
    private Sprite source; 
    
    private byte[] dataA;

    private byte[] dataB;

    private byte[] bufferA;

    private byte[] bufferB;

    private short partCount;

    private short[][] partsA;

    private short[][] partsB;

    public FrameDrawer(Sprite owner) {
        this.source = owner;
        this.bufferA = new byte[4];
        this.bufferB = new byte[4];
    }

    /**
     * Returns null when dataA is exactly 0,0,1,1. Otherwise it copies the first four bytes into
     * bufferA and returns that shared buffer, which the next call overwrites.
     */
    public final byte[] getDataA() {
        if (this.dataA[0] == 0 && this.dataA[1] == 0 && this.dataA[2] == 1 && this.dataA[3] == 1) {
            return null;
        } else {
            for (int i = 0; i < 4; ++i) {
                this.bufferA[i] = this.dataA[i];
            }

            return this.bufferA;
        }
    }

    public final byte[] getDataB() {
        if (this.dataB[0] == 0 && this.dataB[1] == 0 && this.dataB[2] == 1 && this.dataB[3] == 1) {
            return null;
        } else {
            for (int i = 0; i < 4; ++i) {
                this.bufferB[i] = this.dataB[i];
            }

            return this.bufferB;
        }
    }

    public final void setDataA(byte[] dataA) {
        this.dataA = dataA;
    }

    public final void setDataB(byte[] dataB) {
        this.dataB = dataB;
    }

    public final void setPartCount(byte count) {
        this.partCount = count;
    }

    public final void setPartsA(short[][] partsA) {
        this.partsA = partsA;
    }

    public final void setPartsB(short[][] partsB) {
        this.partsB = partsB;
    }

    public final void draw(Graphics graphics, int x, int y, short flags) {
        if (this.partCount != 0) {
            for (int i = 0; i < this.partCount; ++i) {
                // The stored flag byte is shifted into the high byte, so 0x10 becomes 4096 (swap),
                // 0x20 becomes 8192 and 0x40 becomes 16384, lining up with the caller's flag bits.
                short partFlags = (short) (this.partsA[i][3] << 8);
                short posX = this.partsA[i][0];
                if ((flags & 8192) != 0) {
                    if ((partFlags & 4096) != 0) {
                        // Mirroring moves the part to the other side of the draw point. For
                        // example, x 5 with a 20-wide part becomes -(5 + 20) = -25, so it covers
                        // -25..-6. A swapped part uses its height here instead.
                        posX = (short) (-(posX + this.partsB[this.partsA[i][2]][3]));
                    } else {
                        posX = (short) (-(posX + this.partsB[this.partsA[i][2]][2]));
                    }
                }

                short posY = this.partsA[i][1];
                if ((flags & 16384) != 0) {
                    // As above, the part's own 4096 bit (swap) makes its width the height.
                    if ((partFlags & 4096) != 0) {
                        posY = (short) (-(posY + this.partsB[this.partsA[i][2]][2]));
                    } else {
                        posY = (short) (-(posY + this.partsB[this.partsA[i][2]][3]));
                    }
                }

                // A part that carries its own mirror bit moves back one pixel on that axis.
                if ((partFlags & 8192) != 0) {
                    --posX;
                }

                if ((partFlags & 16384) != 0) {
                    --posY;
                }

               

             // XOR makes a mirror set both on the part and by the caller cancel out.
             ImageUtil.drawClippedRegion(graphics, posX + x, posY + y, this.source.image, this.partsB[this.partsA[i][2]][0],
                        this.partsB[this.partsA[i][2]][1], this.partsB[this.partsA[i][2]][2],
                        this.partsB[this.partsA[i][2]][3], (short) (partFlags ^ flags));
            }
        }
    }

}
