/*
 * Identifies a stream's device company, product, codec, profile and level as four-character codes
 * packed into ints. MediaFrame fills the five fields from a frame's codec option. The product then
 * picks both the audio decoder and the size of the header that precedes video data.
 */
package com.torletra.media;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CodecInfo
{
    public static final int HR320_VIDEO_HEADER_SIZE     = 20;

    public static int CompanyHiSilicon      = makeFourCC("HiSi");
    public static int CompanyIVNET          = makeFourCC("IVNE");
    public static int CompanyTI             = makeFourCC("T.I.");

    public static int ProductHi3510         = makeFourCC("3510");
    public static int ProductHi3511         = makeFourCC("3511");
    public static int ProductHR320          = makeFourCC("I320");
    public static int ProductHi3515         = makeFourCC("3515");
    public static int ProductHi3520         = makeFourCC("3520");
    public static int ProductHi3531         = makeFourCC("3531");
    public static int ProductDM816x         = makeFourCC("816x");

    public static int VideoH264             = makeFourCC("h264");
    public static int AudioADPCM            = makeFourCC("apcm");
    public static int AudioAAC	            = makeFourCC("aac ");

    public static int ProfileVideoBase      = makeFourCC("base");
    public static int ProfileVideoMain      = makeFourCC("main");
    public static int ProfileVideoHigh      = makeFourCC("high");
    public static int ProfileVideoExt       = makeFourCC("ext ");

    public static int ProfileAudioIMA       = makeFourCC("ima ");
    public static int ProfileAudioDVI4      = makeFourCC("dvi4");
    public static int ProfileAudioAACLC     = makeFourCC("aclc");

    public static int LevelVideo100         = makeFourCC("1.00");
    public static int LevelVideo300         = makeFourCC("3.00");
    public static int LevelVideo400         = makeFourCC("4.00");

    public static int LevelAudio16KB        = makeFourCC("16kb");
    public static int LevelAudio32KB        = makeFourCC("32kb");

    /**
     * These hold the same packed codes as the constants above and are compared to them with ==.
     */
    public int company;
    public int product;
    public int codec;
    public int profile;
    public int level;

    // The first character ends up in the lowest byte of the result
    public static int makeFourCC(String bigEndianCC)
    {
        // The bytes are reversed into big-endian order for BigInteger, so "h264" gives 0x34363268,
        // the value a little-endian read of the bytes 'h','2','6','4' would produce. Characters
        // are truncated to their low byte, and a string shorter than four characters throws.
        byte[] bytes = new byte[4];
        bytes[0] = (byte)bigEndianCC.charAt(3);
        bytes[1] = (byte)bigEndianCC.charAt(2);
        bytes[2] = (byte)bigEndianCC.charAt(1);
        bytes[3] = (byte)bigEndianCC.charAt(0);

        return new BigInteger(bytes).intValue();
    }

    public int getVideoHeaderSize(ByteBuffer data)
    {
        int headerSize;

        if (product == ProductHR320)
            headerSize = HR320_VIDEO_HEADER_SIZE;
        else if(product == ProductDM816x || product == ProductHi3531)
            headerSize = 0;
        else {
            // The slice count is a little-endian int read at the buffer's current position. The
            // caller's byte order is restored afterwards because order() changes the shared
            // buffer.
            ByteOrder beforeOrder = data.order();
            data.order(ByteOrder.LITTLE_ENDIAN);
            int nSliceCount = data.asIntBuffer().get();
            data.order(beforeOrder);

            // One count word plus one 4-byte word per slice, computed in long so that a huge count
            // cannot wrap; 3 slices give 16 bytes.
            long sliceHeaderSize = 4L * ((long)nSliceCount + 1);
            // A negative or oversized count makes the whole buffer count as header, leaving no
            // media bytes.
            if (nSliceCount < 0 || sliceHeaderSize > data.limit())
                headerSize = data.limit();
            else
                headerSize = (int)sliceHeaderSize;
        }

        return headerSize;
    }
}
