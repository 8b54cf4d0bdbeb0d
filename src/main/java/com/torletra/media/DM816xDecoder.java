/*
 * Parses the 4-byte DM816x audio header into an initial ADPCM state and decodes the rest of the
 * packet.
 */
package com.torletra.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DM816xDecoder
{
    public static int decode(ByteBuffer data, int size, ByteBuffer outputBuffer)
    {
        final int DM816X_AUDIO_HEADER_SIZE = 4;

        ((Buffer) data).position(0);

        AdpcmState state = new AdpcmState();

        // Header: little-endian 16-bit predictor followed by 16-bit step index
        state.predictor = data.order(ByteOrder.LITTLE_ENDIAN).getShort();
        // These reads set the buffer's order to little-endian, and that order stays on the
        // caller's buffer.
        state.stepIndex = data.order(ByteOrder.LITTLE_ENDIAN).getShort();

        ((Buffer) data).position(DM816X_AUDIO_HEADER_SIZE);

        // The slice starts after the header, so sample byte 0 is packet byte 4 and the length
        // shrinks by 4.
        return ImaAdpcmDecoder.decode(data.order(ByteOrder.BIG_ENDIAN).slice(),
                size - DM816X_AUDIO_HEADER_SIZE,
                state,
                outputBuffer);
    }
}
