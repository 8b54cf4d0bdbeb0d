package com.torletra.media;

import com.torletra.base.ISerializable;
import com.torletra.network.Packet;

/**
 * A position in the recordings, opaque to the app: the DVR sends it and gets it back. On the
 * wire: int64 recording id, int64 frame index (16 bytes). All zero is the null position.
 */
public class MediaPosition implements ISerializable
{
    private static final long serialVersionUID = 2203950735493012345L;

    private long _recordingID;
    private long _frameIndex;

    private MediaPosition()
    {
    }

    public MediaPosition(Packet packet)
    {
        readFrom(packet);
    }

    public static MediaPosition NullPosition()
    {
        return new MediaPosition();
    }

    @Override
    public void readFrom(Packet packet)
    {
        _recordingID = packet.getInt64().longValue();
        _frameIndex = packet.getInt64().longValue();
    }

    @Override
    public void writeTo(Packet packet)
    {
        packet.putInt64(_recordingID);
        packet.putInt64(_frameIndex);
    }

    @Override
    public String toString()
    {
        return String.format("(recording %d, frame %d)", _recordingID, _frameIndex);
    }
}
