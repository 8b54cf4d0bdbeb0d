/*
 * Decodes HR320 audio. The starting ADPCM state is parsed from fixed offsets in a 16-byte header,
 * and the remaining bytes go to the IMA decoder.
 */
package com.torletra.media;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Hr320Decoder
{
    private static final int HEADER_SIZE = 16;

    private static byte[] parseBuf = new byte[4];

    private static int parseStepIndex(ByteBuffer data)
    {
        ((Buffer) data).position(8);
        data.get(parseBuf, 0, 4);

        // The 4 bytes at offset 8 are read as a big-endian int; bits 8–14 are the third byte's low
        // 7 bits, so 00 00 2A 00 yields 42, capped at 88.
        int stepIndex = (new BigInteger(parseBuf).intValue() >> 8) & 0x7F;
        if (stepIndex > ImaAdpcmDecoder.STEP_MAX)
            stepIndex = ImaAdpcmDecoder.STEP_MAX;

        return stepIndex;
    }

    private static short parsePredictor(ByteBuffer data)
    {
        ((Buffer) data).position(12);
        data.get(parseBuf, 0, 4);

        // Takes the bytes at offsets 12 and 13 as a big-endian 16-bit value, so 01 F4 gives 500.
        int predictor = (new BigInteger(parseBuf).intValue() >> 16) & 0xFFFF;

        return (short)predictor;
    }

    public static int decode(ByteBuffer data, int size, ByteBuffer outputBuffer)
    {
        AdpcmState state = new AdpcmState();

        state.stepIndex = parseStepIndex(data);
        state.predictor = parsePredictor(data);

        ((Buffer) data).position(HEADER_SIZE);

        return ImaAdpcmDecoder.decode(data.slice(), size - HEADER_SIZE, state, outputBuffer);
    }
}
