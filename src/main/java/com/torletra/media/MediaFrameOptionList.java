/*
 * Finds the first record of a given type in a little-endian run of type-length-value records.
 * initToRead must run first: it slices the buffer so offsets start at 0. findOption then walks the
 * records by absolute index, never moving a cursor, and hands back the body as its own slice.
 */
package com.torletra.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the options after a frame's media data: each is u8 type, u16 length, then the body
 * (little-endian).
 */
public class MediaFrameOptionList
{
    private static final int OPTION_HEADER_SIZE = 3;

    private ByteBuffer _data;
    private int _size;

    public MediaFrameOptionList()
    {
    }

    public void initToRead(ByteBuffer data, int size)
    {
        // slice() drops the byte order, so little-endian is set again here; offsets below count
        // from the caller's current position.
        _data = data.slice().order(ByteOrder.LITTLE_ENDIAN);
        // Clamps a size larger than the bytes actually present, so the scan cannot read past the
        // buffer.
        _size = Math.min(size, _data.remaining());
    }

    public MediaFrameOption findOption(MediaFrameOption.Type type)
    {
        int offset = 0;
        while (offset + OPTION_HEADER_SIZE <= _size) {
            short optionType = (short) (_data.get(offset) & 0xFF);
            int length = _data.getShort(offset + 1) & 0xFFFF;
            offset += OPTION_HEADER_SIZE;
            // A record whose length runs past _size ends the scan with no match. Example: with
            // _size 10, a header at 0 declaring length 9 needs bytes 3-11, so the scan stops.
            if (offset + length > _size)
                break;

            // The wire code is compared with the enum's ordinal, so the declaration order of
            // MediaFrameOption.Type is the protocol code.
            if (optionType == type.ordinal()) {
                MediaFrameOption option = new MediaFrameOption();
                option.type = optionType;
                option.length = length;
                // Works on a duplicate so that setting position and limit leaves _data untouched
                // for later findOption calls.
                ByteBuffer body = _data.duplicate();
                ((Buffer) body).position(offset);
                ((Buffer) body).limit(offset + length);
                option.data = body.slice().order(ByteOrder.LITTLE_ENDIAN);
                return option;
            }
            offset += length;
        }

        return null;
    }
}
