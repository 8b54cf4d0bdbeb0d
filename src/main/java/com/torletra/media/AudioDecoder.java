/*
 * Routes an audio packet to the ADPCM decoder for its device product and reports the matching
 * output sample rate.
 */
package com.torletra.media;

import java.nio.ByteBuffer;

/**
 *  Audio decoder
 */
public class AudioDecoder
{
    public static int decode(ByteBuffer src, int len, CodecInfo codec, ByteBuffer dst)
    {
        // Any product other than HR320 or DM816x, including an unknown one, falls through to the
        // Hi3511 header layout.
        if (codec.product == CodecInfo.ProductHR320)
            return Hr320Decoder.decode(src, len, dst);
        else if (codec.product == CodecInfo.ProductDM816x)
            return DM816xDecoder.decode(src, len, dst);
        else
            return Hi3511Decoder.decode(src, len, dst);
    }

    public static int sampleRate(CodecInfo codec)
    {
        // DM816x audio plays at 16000 Hz; every other product plays at 8000 Hz.
        return (codec.product == CodecInfo.ProductDM816x ? 16000 : 8000);
    }
}
