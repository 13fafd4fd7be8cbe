/*
 * Reads an animation resource in three sections (frames, an image table and string lists) into
 * nested Object arrays, then draws from them. Each frame holds parts (element lists, rectangle
 * groups and short-pair sequences) and actions (lists of steps naming a part, a hold and an
 * offset). paint looks up one step and hands its part to drawFrame. drawFrame draws image regions
 * and filled or outlined rectangles, and recurses into parts named by reference elements. Images
 * come first from the caller's array, then from loadImage's cache. Flags 2 and 4 mirror positions
 * about the draw point.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameCanvas;

/**
 * Holds frames parsed from one binary resource plus an image table, a lazily filled image cache
 * and string lists; load must succeed before paint, getDuration or getTransformedRects.
 */
public final class SpriteAtlas {
    /**
     * Indexed by the XOR of an element's flip byte and the draw flags, so that XOR must stay
     * within 0..7. The looked-up value becomes the transform argument of Graphics.drawRegion.
     */
    private static final byte[] transformTable = new byte[] { 0, 6, 2, 4, 1, 7, 3, 5 };

    /**
     * Holds one Object[3] per frame. Slot [0] holds the parts, each an Object[3] of elements,
     * rectangle groups and sequences. Slot [1] holds the actions, each an array of steps {byte[2]
     * part index and hold, short[2] offset}. Slot [2] stays null.
     */
    Object[][] frameData; 

    /**
     * Holds one row per image: [0] is the resource path handed to Image.createImage, and [1] is
     * its source rectangles as short[4] of x, y, width and height, chosen by an element's second
     * byte.
     */
    private Object[][] imageTable;

    /** 单独读的图片  key 是序号 */
   Image[] images;

    private String[][] stringTable; 

 
    /**
     * Cleared at the start of load and set only after every section, including the preloads, was
     * read without an exception escaping load.
     */
    private boolean loaded;

    private boolean loadOnDemand = true;

 
 

    /**
     * Passing false turns off lazy image creation, so loadImage then returns only images placed by
     * setImage.
     */
    public SpriteAtlas(GameCanvas canvas, boolean loadOnDemand) {
 
        this.loadOnDemand = loadOnDemand;
    }

    /**
     * Leaves loadOnDemand at its initial true, so loadImage creates missing images.
     */
    public SpriteAtlas(GameCanvas canvas) {
 
    }
 
 

    /**
     * Nulls nested entries before the arrays that hold them, then requests garbage collection.
     * paint, getDuration, getTransformedRects and setImage need a new load afterwards.
     */
    public final void clear() {
        int i;
        if (this.frameData != null) {
            for (i = this.frameData.length - 1; i >= 0; --i) {
                if (this.frameData[i] != null) {
                    for (int j = this.frameData[i].length - 1; j >= 0; --j) {
                        this.frameData[i][j] = null;
                    }

                    this.frameData[i] = null;
                }
            }

            this.frameData = null;
        }

        if (this.imageTable != null) {
            for (i = this.imageTable.length - 1; i >= 0; --i) {
                if (this.imageTable[i] != null) {
                    for (int j = this.imageTable[i].length - 1; j >= 0; --j) {
                        this.imageTable[i][j] = null;
                    }

                    this.imageTable[i] = null;
                }
            }

            this.imageTable = null;
        }

        if (this.images != null) {
            for (i = this.images.length - 1; i >= 0; --i) {
                this.images[i] = null;
            }

            this.images = null;
        }

        if (this.stringTable != null) {
            for (i = this.stringTable.length - 1; i >= 0; --i) {
                if (this.stringTable[i] != null) {
                    for (int j = this.stringTable[i].length - 1; j >= 0; --j) {
                        this.stringTable[i][j] = null;
                    }

                    this.stringTable[i] = null;
                }
            }

            this.stringTable = null;
        }

        System.gc();
    }

    /**
     * Throws if no load has allocated images.
     */
    public final void setImage(int index, Image image) {
        this.images[index] = image;
    }

    /**
     * The action's length in ticks: each step shows for one tick plus its hold byte.
     */
    public final int getDuration(int frameIndex, int spriteIndex) {
        int total = 0;
        // Steps come from frameData[frameIndex][1][spriteIndex]. For example, holds 0, 2 and 1
        // total 1 + 3 + 2 = 6.
        Object[][] sprites = (Object[][]) ((Object[]) this.frameData[frameIndex][1])[spriteIndex];

        for (int i = 0; i < sprites.length; ++i) {
            total += 1 + ((byte[]) sprites[i][0])[1];
        }

        return total;
    }

    /**
     * Fills frameData[index] in a fixed stream order: the part count, then each part's elements,
     * rectangle groups and sequences, then the action count and each action's steps. Counts are
     * single unsigned bytes, so every list holds 0 to 255 entries. A read error is printed and not
     * rethrown, so load goes on with the next frame from wherever the stream stopped.
     */
    private void readFrame(DataInputStream in, int index) {
        try {
            int numParts;
            this.frameData[index] = new Object[3];
            Object[][] parts = new Object[numParts = in.readByte() & 255][3];

            for (int i = 0; i < numParts; ++i) {
                int numElements;
                Object[][] elements = new Object[numElements = in.readByte() & 255][3];

                for (int j = 0; j < numElements; ++j) {
                    byte[] elementType = new byte[1];
                    byte[] elementData = null;
                    short[] shorts = null;
                    // The type byte decides which payload follows. A type not listed below reads
                    // nothing and leaves both payload slots null.
                    elementType[0] = in.readByte();
                    elements[j][0] = elementType;
                    // An image element holds the image index, rectangle index and flip byte, then
                    // the x and y offset.
                    if (elementType[0] == 0) {
                        elementData = new byte[3];
                        shorts = new short[2];
                        elementData[0] = in.readByte();
                        elementData[1] = in.readByte();
                        elementData[2] = in.readByte();
                        shorts[0] = in.readShort();
                        shorts[1] = in.readShort();
                    } else if (elementType[0] == 1) {
                        shorts = new short[4];
                        elementData = new byte[3];
                        shorts[0] = in.readShort();
                        shorts[1] = in.readShort();
                        elementData[0] = in.readByte();
                        elementData[1] = in.readByte();
                        elementData[2] = in.readByte();
                        shorts[2] = in.readShort();
                        shorts[3] = in.readShort();
                    } else if (elementType[0] == 2) {
                        shorts = new short[4];
                        elementData = new byte[3];
                        shorts[0] = in.readShort();
                        shorts[1] = in.readShort();
                        elementData[0] = in.readByte();
                        elementData[1] = in.readByte();
                        elementData[2] = in.readByte();
                        shorts[2] = in.readShort();
                        shorts[3] = in.readShort();
                    } else if (elementType[0] == 3) {
                        shorts = new short[2];
                        elementData = new byte[7];
                        elementData[0] = in.readByte();
                        elementData[1] = in.readByte();
                        elementData[2] = in.readByte();
                        elementData[3] = in.readByte();
                        elementData[4] = in.readByte();
                        elementData[5] = in.readByte();
                        elementData[6] = in.readByte();
                        shorts[0] = in.readShort();
                        shorts[1] = in.readShort();
                    } else if (elementType[0] == 4) {
                        shorts = new short[4];
                        shorts[0] = in.readShort();
                        shorts[1] = in.readShort();
                        shorts[2] = in.readShort();
                        shorts[3] = in.readShort();
                    } else if (elementType[0] == 5) {
                        shorts = new short[2];
                        shorts[0] = in.readShort();
                        shorts[1] = in.readShort();
                    } else if (elementType[0] == 6) {
                        shorts = new short[2];
                        elementData = new byte[2];
                        elementData[0] = in.readByte();
                        elementData[1] = in.readByte();
                        shorts[0] = in.readShort();
                        shorts[1] = in.readShort();
                    }

                    elements[j][1] = elementData;
                    elements[j][2] = shorts;
                }

                parts[i][0] = elements;
                int numGroups;
                // Rectangle groups hold short[4] x, y, width and height, which getTransformedRects
                // returns after mirroring.
                Object[] groups = new Object[numGroups = in.readByte() & 255];

                for (int j = 0; j < numGroups; ++j) {
                    short[] groupData = null;
                    int numRects;
                    Object[] groupParts = new Object[numRects = in.readByte() & 255];

                    for (int k = 0; k < numRects; ++k) {
                        groupParts[k] = groupData = new short[4];
                        groupData[0] = in.readShort();
                        groupData[1] = in.readShort();
                        groupData[2] = in.readShort();
                        groupData[3] = in.readShort();
                    }

                    groups[j] = groupParts;
                }

                parts[i][1] = groups;

                int numSequences;
                Object[] sequences = new Object[numSequences = in.readByte() & 255];

                for (int j = 0; j < numSequences; ++j) {
                    int numPoints;
                    Object[] seqGroups = new Object[numPoints = in.readByte() & 255];

                    for (int k = 0; k < numPoints; ++k) {
                        short[] seqNums = new short[2];
                        seqNums[0] = in.readShort();
                        seqNums[1] = in.readShort();
                        seqGroups[k] = seqNums;
                    }

                    sequences[j] = seqGroups;
                }

                parts[i][2] = sequences;
            }

            this.frameData[index][0] = parts;

            // Actions follow all parts, and numParts is reused here as the action count.
            Object[] sprites = new Object[numParts = in.readByte() & 255];

            for (int i = 0; i < numParts; ++i) {
                int numSpriteParts;
                Object[][] spriteParts = new Object[numSpriteParts = in.readByte() & 255][2];

                for (int j = 0; j < numSpriteParts; ++j) {
                    // Step layout: byte 0 is the part index that paint draws, byte 1 is the hold
                    // that getDuration adds, then come the offset shorts.
                    byte[] spriteData = new byte[2];
                    spriteData[0] = in.readByte();
                    spriteData[1] = in.readByte();
                    spriteParts[j][0] = spriteData;
                    short[] spriteNums = new short[2];
                    spriteNums[0] = in.readShort();
                    spriteNums[1] = in.readShort();
                    spriteParts[j][1] = spriteNums;
                }

                sprites[i] = spriteParts;
            }

            this.frameData[index][1] = sprites;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns false when the resource is absent or a read in this method throws; errors inside
     * readFrame are only printed. Each image entry is read as a rectangle count, its rectangles,
     * then its path. With indices null every image is created up front. Otherwise only the listed
     * ones are, and loadImage skips an out-of-range index.
     */
    public final boolean load(String resource, int[] indices) {
        this.loaded = false;
        InputStream in;
        if ((in = this.getClass().getResourceAsStream(resource)) == null) {
            return false;
        } else {
            DataInputStream dataIn = new DataInputStream(in);

            try {
                int numFrames = dataIn.readByte() & 255;
                // The old frame table is dropped before the new one is allocated, so the two need
                // not be held together.
                this.frameData = null;
                System.gc();
                this.frameData = new Object[numFrames][];

                int i;
                for (i = 0; i < numFrames; ++i) {
                    // per-frame int field, not used here
                    dataIn.readInt();
                    this.readFrame(dataIn, i);

                }

                this.imageTable = new Object[dataIn.readByte() & 255][2];
                // images gets one slot per image table row, and each slot stays null until
                // loadImage or setImage fills it.
                this.images = new Image[this.imageTable.length];

                for (i = 0; i < this.imageTable.length; ++i) {
                    short[][] imageParts = new short[dataIn.readByte() & 255][4];

                    for (int j = 0; j < imageParts.length; ++j) {
                        for (int k = 0; k < imageParts[j].length; ++k) {
                            imageParts[j][k] = dataIn.readShort();
                        }
                    }

                    this.imageTable[i][0] = dataIn.readUTF();
                    this.imageTable[i][1] = imageParts;
                }

                this.stringTable = new String[dataIn.readByte() & 255][];

                int j;
                for (i = 0; i < this.stringTable.length; ++i) {
                    this.stringTable[i] = new String[dataIn.readByte() & 255];

                    for (j = 0; j < this.stringTable[i].length; ++j) {
                        this.stringTable[i][j] = dataIn.readUTF();
                    }
                }

                if (indices == null) {
                    for (i = 0; i < this.imageTable.length; ++i) {
                        this.loadImage(i);
                    }
                } else {
                    for (j = 0; j < indices.length; ++j) {
                        this.loadImage(indices[j]);
                    }
                }

                dataIn.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            this.loaded = true;
            return true;
        }
    }

    /**
     * Returns null for an index outside images. A failed createImage is printed and leaves the
     * slot null, so a later call tries again.
     */
    private Image loadImage(int index) {
        if (index >= this.images.length || index < 0) {
            return null;
        }else {
		     if (this.loadOnDemand && this.images[index] == null) {
		            try {
		                this.images[index] = Image.createImage((String) this.imageTable[index][0]);
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
		        }
				

        return this.images[index];
		}
    }

   

    /**
     * Copies the rectangles of group transform of part part in frame frame, each into a fresh
     * short[4]. x and y are dx and dy plus the stored corner, mirrored when flags has 2 or 4, then
     * frame2 and part2 are added. Width and height are copied unchanged. For example, corner x 4,
     * width 10, dx 0 and flags 2 give -4 - 10 + 1 = -13 before frame2 is added. Returns null when
     * the part has no groups or the chosen group is empty.
     */
    public final short[][] getTransformedRects(int frame, int part, int transform, int frame2, int part2, int flags, int dx, int dy) {
        Object[][] parts = (Object[][]) this.frameData[frame][0];
        Object[] items;
        if ((items = (Object[]) parts[part][1]) != null && items.length != 0) {
            if ((items = (Object[]) items[transform]) != null && items.length != 0) {
                short[][] rects = new short[items.length][];

                for (int i = 0; i < rects.length; ++i) {
                    short[] rect;
                    if ((items = (Object[]) ((Object[][]) this.frameData[frame][0])[part][1]) != null
                            && items.length != 0) {
                        if ((items = (Object[]) items[transform]) != null && items.length != 0) {
                            int x = dx + ((short[]) items[i])[0];
                            int y = dy + ((short[]) items[i])[1];
                            if ((flags & 2) > 0) {
                                x = -x - ((short[]) items[i])[2] + 1;
                            }

                            if ((flags & 4) > 0) {
                                y = -y - ((short[]) items[i])[3] + 1;
                            }

                            (rect = new short[4])[0] = (short) (x + frame2);
                            rect[1] = (short) (y + part2);
                            rect[2] = ((short[]) items[i])[2];
                            rect[3] = ((short[]) items[i])[3];
                        } else {
                            rect = null;
                        }
                    } else {
                        rect = null;
                    }

                    rects[i] = rect;
                }

                return rects;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Draws every element of part spriteIndex of frame frameIndex in order, so later elements
     * paint over earlier ones. offsetX and offsetY are added before mirroring and x and y after,
     * so the offset is mirrored and the draw point is not.
     */
    private void drawFrame(Graphics graphics, int x, int y, Image[] images, int frameIndex, int spriteIndex, int flags, int offsetX, int offsetY) {
        Object[][] partData = (Object[][]) this.frameData[frameIndex][0];
        Object[][] partsGroup = (Object[][]) partData[spriteIndex][0];

        for (int i = 0; i < partsGroup.length; ++i) {
            switch (((byte[]) partsGroup[i][0])[0]) {
                case 0:
                    int imageIndex = ((byte[]) partsGroup[i][1])[0] & 255;
                    Image image;
                    // A caller-supplied image at this index wins. Otherwise the cached or lazily
                    // created one is used, and an element whose image is null is skipped.
                    if (images != null && images.length > imageIndex && images[imageIndex] != null) {
                        image = images[imageIndex];
                    } else {
                        image = this.loadImage(imageIndex);
                    }

                    if (image != null) {
                        // per-part copy: a rotated part swaps the mirror axes only for itself
                        int drawFlags = flags;
                        int partId = ((byte[]) partsGroup[i][1])[1] & 255;
                        short[] rect = ((short[][]) this.imageTable[imageIndex][1])[partId];
                        byte flipFlags = ((byte[]) partsGroup[i][1])[2];
                        short posX = ((short[]) partsGroup[i][2])[0];
                        short posY = ((short[]) partsGroup[i][2])[1];
                        int adjX = offsetX + posX;
                        int adjY = offsetY + posY;
                        // Bit 1 of the flip byte marks a rotated element, so its width and height
                        // trade places in the mirror math.
                        if ((flipFlags & 1) > 0) {
                            if ((drawFlags & 2) > 0 && (drawFlags & 4) > 0) {
                                adjX = -adjX - rect[3] + 1;
                                adjY = -adjY - rect[2] + 1;
                            } else if ((drawFlags & 2) > 0) {
                                adjX = -adjX - rect[3] + 1;
                                // Under a single mirror, the rotated element is reflected on the
                                // other axis. With flip byte 1 and flags 2, the transform index
                                // becomes 1 ^ 4 = 5 rather than 1 ^ 2 = 3.
                                drawFlags = drawFlags & ~2 | 4;
                            } else if ((drawFlags & 4) > 0) {
                                adjY = -adjY - rect[2] + 1;
                                drawFlags = drawFlags & ~4 | 2;
                            }
                        } else {
                            if ((drawFlags & 2) > 0) {
                                // For example, position 10 with width 20 under flag 2 becomes -10
                                // - 20 + 1 = -29, so the element spans -29..-10, the reflection of
                                // 10..29 about the draw point.
                                adjX = -adjX - rect[2] + 1;
                            }

                            if ((drawFlags & 4) > 0) {
                                adjY = -adjY - rect[3] + 1;
                            }
                        }

                        int regionIndex = rect[0];
                        int regionY = rect[1];
                        int regionWidth = rect[2];
                        int regionHeight = rect[3];
                        adjX += x;
                        adjY += y;
                        int effectiveTransform = flipFlags ^ drawFlags;
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so adjX and adjY give the
                        // region's top-left corner on screen.
                        graphics.drawRegion(image, regionIndex, regionY, regionWidth, regionHeight,
                                transformTable[effectiveTransform], adjX, adjY, 20);
                    }
                    break;
                case 1:
                    byte[] data1 = (byte[]) partsGroup[i][1];
                    short[] data2 = (short[]) partsGroup[i][2];
                    // Rectangle elements mirror with their own width and height, data2[0] and
                    // data2[1], and ignore rotation.
                    int posXr = offsetX + data2[2];
                    int newY = offsetY + data2[3];
                    if ((flags & 2) > 0) {
                        posXr = -posXr - data2[0] + 1;
                    }

                    if ((flags & 4) > 0) {
                        newY = -newY - data2[1] + 1;
                    }

                    // Colour bytes are masked to 0..255 because Java bytes are signed.
                    graphics.setColor(data1[0] & 255, data1[1] & 255, data1[2] & 255);
                    graphics.fillRect(x + posXr, y + newY, data2[0], data2[1]);
                    break;
                case 2:
                    byte[] data3 = (byte[]) partsGroup[i][1];
                    short[] data4 = (short[]) partsGroup[i][2];
                    int posXb = offsetX + data4[2];
                    int posYb = offsetY + data4[3];
                    if ((flags & 2) > 0) {
                        posXb = -posXb - data4[0] + 1;
                    }

                    if ((flags & 4) > 0) {
                        posYb = -posYb - data4[1] + 1;
                    }

                    graphics.setColor(data3[0] & 255, data3[1] & 255, data3[2] & 255);
                    graphics.drawRect(x + posXb, y + posYb, data4[0], data4[1]);
                    break;
                // Types 3, 4 and 5, and any unknown type, draw nothing.
                case 3:
                default:
                    break;
                case 6:
                    byte[] extraData = (byte[]) partsGroup[i][1];
                    short[] extraValues = (short[]) partsGroup[i][2];
                    // The nested part is drawn with the same flags and with the element's offset
                    // added to the current one, so offsets accumulate down a chain of references.
                    this.drawFrame(graphics, x, y, images, extraData[0], extraData[1], flags, offsetX + extraValues[0], offsetY + extraValues[1]);
             
            }
        }

    }

 
    /**
     * Looks up step clip of action action in frame frame and draws the part named by the step's
     * first byte. The step's offset shorts are passed as offsetX and offsetY, so they are mirrored
     * along with the part.
     */
    public final void paint(Graphics graphics, int x, int y, Image[] images, int frame, int action, int clip, int flags) {
        Object[][] actionData = (Object[][]) ((Object[]) this.frameData[frame][1])[action];
        this.drawFrame(graphics, x, y, images, frame, ((byte[]) actionData[clip][0])[0] & 255,
                flags, ((short[]) actionData[clip][1])[0], ((short[]) actionData[clip][1])[1]);
    }
}
