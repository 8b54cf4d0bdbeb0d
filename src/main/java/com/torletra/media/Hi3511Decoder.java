/*
 * Decodes Hi3511-style audio, whose 8-byte header carries the starting ADPCM state.
 */
package com.torletra.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Hi3511Decoder
{
    private static final int HEADER_SIZE = 8;

    public static int decode(ByteBuffer data, int size, ByteBuffer outputBuffer)
    {
        AdpcmState state = new AdpcmState();

        // Absolute reads, so the buffer's position does not matter here; byte 6 is sign-extended.
        state.stepIndex = data.get(6);

        // Bytes 4 and 5 form a little-endian 16-bit predictor.
        int predictor = data.get(5) & 0xFF;
        predictor <<= 8;

        predictor |= data.get(4) & 0xFF;
        state.predictor = (short)predictor;

        ((Buffer) data).position(HEADER_SIZE);

        return ImaAdpcmDecoder.decode(data.slice(), size - HEADER_SIZE, state, outputBuffer);
    }
}
