/*
 * Decodes 4-bit IMA ADPCM into little-endian 16-bit PCM. decode walks the input bytes and feeds
 * each nibble through decodeAdpcm, which updates the running predictor and step index in a private
 * copy of the starting state. Each sample is stored with putShort at absolute offsets.
 */
package com.torletra.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ImaAdpcmDecoder
{
    static final int STEP_MAX = 88;

    // Quantifier step size in IMA ADPCM, index range [0, 88]
    private static final int[] stepSize = new int[] {
            7,      8,      9,      10,     11,     12,     13,     14,     16,     17,
            19,     21,     23,     25,     28,     31,     34,     37,     41,     45,
            50,     55,     60,     66,     73,     80,     88,     97,     107,    118,
            130,    143,    157,    173,    190,    209,    230,    253,    279,    307,
            337,    371,    408,    449,    494,    544,    598,    658,    724,    796,
            876,    963,    1060,   1166,   1282,   1411,   1552,   1707,   1878,   2066,
            2272,   2499,   2749,   3024,   3327,   3660,   4026,   4428,   4871,   5358,
            5894,   6484,   7132,   7845,   8630,   9493,   10442,  11487,  12635,  13899,
            15289,  16818,  18500,  20350,  22385,  24623,  27086,  29794,  32767
    };

    // Index table for quantifier value
    private static final int[] stepAdjustment = new int[] {-1, -1, -1, -1, 2, 4, 6, 8,};

    private static short saturate(int amp)
    {
        short ampShort = (short)amp;

        // A value that does not survive the cast to short lies outside the 16-bit range and is
        // clamped to 32767 or -32768.
        if (amp != (int)ampShort)
            ampShort = amp > 32767 ? (short)32767 : (short)-32768;
        return ampShort;
    }

    // Decodes one 4-bit ADPCM code into a 16-bit sample
    private static short decodeAdpcm(AdpcmState state, short adpcm)
    {
        int e = 0;
        int step = stepSize[state.stepIndex];

        // Bits 0–2 add step/4, step/2 and step to a base of step/8, and bit 3 negates the sum. At
        // step index 0 (step 7), code 0x5 gives 0 + 1 + 7 = 8 and code 0xD gives -8; the index
        // then moves by +4 to 4.
        e = (step >> 3);
        if ((adpcm & 0x0001) != 0) e += (step >> 2);
        if ((adpcm & 0x0002) != 0) e += (step >> 1);
        if ((adpcm & 0x0004) != 0) e += step;
        if ((adpcm & 0x0008) != 0) e = -e;

        short newPredictor = saturate(state.predictor + e);
        state.predictor = newPredictor;

        // Only the magnitude bits pick the adjustment, and the index is kept within the table's
        // 0–88 range.
        state.stepIndex += stepAdjustment[adpcm & 0x0007];
        if (state.stepIndex < 0)
            state.stepIndex = 0;
        else if (state.stepIndex > STEP_MAX)
            state.stepIndex = STEP_MAX;

        return newPredictor;
    }

    private static byte higherByte(short val)
    {
        // val is sign-extended to int before masking, so the mask keeps only bits 8–15.
        return (byte)((0xFF00 & val) >> 8);
    }

    private static byte lowerByte(short val)
    {
        return (byte)(0x00FF & val);
    }

    private static void putShort(ByteBuffer buffer, int index, short val)
    {
        buffer.put(index,     lowerByte(val));
        buffer.put(index + 1, higherByte(val));
    }

    public static int decode(ByteBuffer data, int size, AdpcmState initialState, ByteBuffer outputBuffer)
    {
        int decodedSize = 0;
        AdpcmState state = new AdpcmState(initialState);

        ((Buffer) outputBuffer).clear();

        // Each input byte yields two samples, or four output bytes, hence the capacity / 4 cap. A
        // size of zero or less decodes nothing and returns 0.
        int count = Math.min(size, data.limit());
        count = Math.min(count, outputBuffer.capacity() / 4);

        for (int i = 0; i < count; ++i) {
            // The high nibble is decoded before the low one.
            short adpcm = (short)((data.get(i) & 0xFF) >> 4);
            adpcm &= 0xF;

            short sDecode = decodeAdpcm(state, adpcm);
            putShort(outputBuffer, decodedSize, sDecode);
            decodedSize += 2;

            adpcm = (short)(data.get(i) & 0xFF);
            adpcm &= 0xF;

            sDecode = decodeAdpcm(state, adpcm);
            putShort(outputBuffer, decodedSize, sDecode);
            decodedSize += 2;
        }

        return decodedSize;
    }
}
