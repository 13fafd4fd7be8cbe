package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Animation data of a .dat resource, as Sprite.load reads it. Layout (s16 = little-endian short,
 * read by ImageUtil.readShort; s8 = one signed byte):
 * <pre>
 * s16 moduleCount, then per module: s16 sx, s16 sy, s16 w, s16 h      (a rect of the image)
 * s16 frameCount, then per frame:
 *     s8 partCount, then per part: s16 dx, s16 dy, s16 module, s16 flags
 *         (flags: 0x10 swap, 0x20 mirror x, 0x40 mirror y; shifted left 8 when drawn)
 *     s8 x, y, w, h   box A (0,0,1,1 = none)
 *     s8 x, y, w, h   box B, the collision box (0,0,1,1 = none)
 * s8 sequenceCount, then per sequence:
 *     s8 length, then per step: s16 frame, s16 hold (ticks)
 * </pre>
 */
public final class SpriteData
{
    public short frameCount;
    public short[][] partsB;
    public byte[] partCounts;
    public short[][][] framePartsA;
    public byte[][] frameDataA;
    public byte[][] frameDataB;
    public byte sequenceCount;
    public byte[] sequenceLengths;
    public short[][][] frameTables;

    public SpriteData( InputStream in ) throws IOException
    {
        if ( in == null )
        {
            throw new IOException( "no data" );
        }
        // Module rectangles come first, their count read as an s16.
        partsB = readRows( in, ImageUtil.readShort( in ), 4 );
        frameCount = ImageUtil.readShort( in );
        // frameCount comes from the stream; a negative value makes these allocations throw.
        partCounts = new byte[ frameCount ];
        framePartsA = new short[ frameCount ][][];
        frameDataA = new byte[ frameCount ][];
        frameDataB = new byte[ frameCount ][];
        for ( int i = 0; i < frameCount; i++ )
        {
            // partCount is a signed byte, so a count above 127 reads as negative and readRows
            // fails to allocate.
            partCounts[ i ] = readByte( in );
            framePartsA[ i ] = readRows( in, partCounts[ i ], 4 );
            // Box A is read before box B, each exactly four signed bytes.
            frameDataA[ i ] = readBytes( in );
            frameDataB[ i ] = readBytes( in );
        }
        // Also a signed byte, so at most 127 sequences can be read.
        sequenceCount = readByte( in );
        sequenceLengths = new byte[ sequenceCount ];
        frameTables = new short[ sequenceCount ][][];
        for ( int i = 0; i < sequenceCount; i++ )
        {
            sequenceLengths[ i ] = readByte( in );
            frameTables[ i ] = readRows( in, sequenceLengths[ i ], 2 );
        }
        // Closed only after a full read; an exception above leaves the stream open for the caller.
        in.close();
    }

    private static byte readByte( InputStream in ) throws IOException
    {
        int b = in.read();
        if ( b < 0 )
        {
            throw new IOException( "short data" );
        }
        // The cast keeps the low 8 bits, so 200 becomes -56.
        return ( byte ) b;
    }

    private static byte[] readBytes( InputStream in ) throws IOException
    {
        byte[] box = new byte[ 4 ];
        for ( int i = 0; i < 4; i++ )
        {
            box[ i ] = readByte( in );
        }
        return box;
    }

    private static short[][] readRows( InputStream in, int count, int width )
    {
        // A count of 0 gives an empty array and reads nothing.
        short[][] rows = new short[ count ][ width ];
        for ( int i = 0; i < count; i++ )
        {
            for ( int j = 0; j < width; j++ )
            {
                rows[ i ][ j ] = ImageUtil.readShort( in );
            }
        }
        return rows;
    }
}
