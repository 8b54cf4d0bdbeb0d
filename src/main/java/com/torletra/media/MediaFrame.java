/*
 * Parses one media frame from a network packet: a fixed header of type, sync, channel, size, time
 * and resolution fields, then a payload holding media bytes followed by an option area. readFrom
 * reads the header, slices the payload, extracts codec info from the options and derives the real
 * media size, in that order. It keeps the packet retained until release(). The codec's product
 * then decides how many leading payload bytes are a video header, which mediaSize, dataOffset and
 * realMediaDataSize skip.
 */
package com.torletra.media;

import com.torletra.base.BitMask32;
import com.torletra.base.DateTime;
import com.torletra.base.ISerializable;
import com.torletra.network.Packet;
import com.torletra.network.PacketPool;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Media frame
 */
public class MediaFrame implements ISerializable
{
    private static final long serialVersionUID = -3894224795285658251L;

    public static final int HEADER_SIZE = 64;
    public static final int MediaFrameTypeVideo = 0;
    public static final int MediaFrameTypeAudio = 1;

    private Packet _packet;

    private int _type;
    private int _syncIndex;
    private long _syncKeyID;
    private BitMask32 _channelMask;
    private long _mediaDataSize;
    private BigInteger _mediaID;
    private DateTime _dateTime;
    private int _width;
    private int _height;
    private long _timeStampScale;
    private BigInteger _timeStamp;
    private long _optionSize;
    private ByteBuffer _data;

    private CodecInfo _codec;
    private long _realMediaDataSize;

    BitMask32 _relatedChannelMask;

    /**
     * Parses the option list afresh on every call; options are not cached.
     */
    private MediaFrameOption getMediaFrameOption(MediaFrameOption.Type optionType)
    {
        MediaFrameOptionList optionList = new MediaFrameOptionList();

        // A duplicate leaves _data's position untouched. The bounds check rejects sizes that would
        // place the option area outside the payload, and such frames return null.
        ByteBuffer optionData = _data.duplicate();
        if (_mediaDataSize < 0 || _mediaDataSize > optionData.limit()
                || _optionSize < 0 || _optionSize > optionData.limit() - _mediaDataSize)
            return null;

        ((Buffer) optionData).position((int)_mediaDataSize);

        optionList.initToRead(optionData.slice(), (int)_optionSize);

        return optionList.findOption(optionType);
    }

    private CodecInfo getCodecInfo()
    {
        if (_optionSize == 0)
            return null;

        CodecInfo codecInfo = null;

        MediaFrameOption option = getMediaFrameOption(MediaFrameOption.Type.TypeCodecInfo);
        if (option != null) {
            codecInfo = new CodecInfo();

            // The codec option holds five consecutive ints in field order: company, product,
            // codec, profile, level.
            codecInfo.company = option.data.getInt();
            codecInfo.product = option.data.getInt();
            codecInfo.codec = option.data.getInt();
            codecInfo.profile = option.data.getInt();
            codecInfo.level = option.data.getInt();
        }

        return codecInfo;
    }

    /**
     * Reads the year as 16 bits, then month, day, hour, minute and second as single bytes, then
     * skips one byte, eight bytes in all.
     */
    private DateTime mediaDateTime(Packet packet)
    {
        long year = packet.getUint16();
        long month = packet.getUint8();
        long day = packet.getUint8();
        long hour = packet.getUint8();
        long minute = packet.getUint8();
        long second = packet.getUint8();
        packet.getUint8();

        return new DateTime((int)year, (int)month, (int)day, (int)hour, (int)minute, (int)second);
    }

    private void setRealMediaDataSize()
    {
        // HR320 bytes 5–6 hold a length in 4-byte units. If the low two bits of byte 6 are set,
        // they are cleared and 4 units are added: bytes 01 02 give (256 + 4) × 4 = 1040 bytes,
        // minus the 20-byte header for a video frame, 1020.
        if (_codec != null && _codec.product == CodecInfo.ProductHR320) {
            if ((_data.get(6) & 0x03) != 0)
                _realMediaDataSize = (((_data.get(5) & 0xFF) << 8) | (_data.get(6) & 0xFC)) + 4;
            else
                _realMediaDataSize = ((_data.get(5) & 0xFF) << 8) | (_data.get(6) & 0xFF);

            _realMediaDataSize *= 4;
            _realMediaDataSize -= mediaHeaderSize();
        } else
            _realMediaDataSize = mediaSize();
    }

    public MediaFrame(Packet packet)
    {
        this.readFrom(packet);
    }

    public int type()
    {
        return _type;
    }

    public int syncIndex()
    {
        return _syncIndex;
    }

    public long syncKeyID()
    {
        return _syncKeyID;
    }

    public BitMask32 channelMask()
    {
        return _channelMask;
    }

    public int channel()
    {
        return channelMask().first();
    }

    public BigInteger mediaID()
    {
        return _mediaID;
    }

    public DateTime dateTime()
    {
        return _dateTime;
    }

    public int width()
    {
        return _width;
    }

    public int height()
    {
        return _height;
    }

    public long timeStampScale()
    {
        return _timeStampScale;
    }

    public BigInteger timeStamp()
    {
        return _timeStamp;
    }

    public BitMask32 relatedChannelMask()
    {
        return _relatedChannelMask;
    }

    public long optionSize()
    {
        return _optionSize;
    }

    /**
     * A sync index of 0 marks a key frame.
     */
    public boolean isKey()
    {
        return _syncIndex == 0;
    }

    /**
     * Bytes of media after the video header; with no codec info, the header counts as 0.
     */
    public long mediaSize()
    {
        return _mediaDataSize - mediaHeaderSize();
    }

    public ByteBuffer dataAsByteBuffer()
    {
        return _data;
    }

    /**
     * The slice shares the packet's array, so this returns the whole backing array; use
     * dataOffset() to find where the media starts.
     */
    public byte[] data()
    {
        return _data.array();
    }

    public int dataOffset() {
        // arrayOffset locates the payload in the shared array, and the video header is skipped
        // after it.
        return _data.arrayOffset() + mediaHeaderSize();
    }

    public long realMediaDataSize()
    {
        return _realMediaDataSize;
    }

    public int firstChannel()
    {
        return _channelMask.first();
    }

    public CodecInfo codecInfo()
    {
        return _codec;
    }

    public int mediaHeaderSize()
    {
        int headerSize = 0;

        // Audio frames and frames without codec info have no header. The position is reset to 0
        // because getVideoHeaderSize reads the slice count from the current position, so this call
        // moves _data's position.
        if (_codec != null && _type != MediaFrameTypeAudio) {
            ((Buffer) _data).position(0);
            headerSize = _codec.getVideoHeaderSize(_data);
        }

        return headerSize;
    }

    public String cameraTitle()
    {
        String cameraTitle = null;

        MediaFrameOption option = getMediaFrameOption(MediaFrameOption.Type.TypeCameraTitle);
        if (option != null) {
            byte[] bytes = new byte[option.length];
            option.data.get(bytes, 0, option.length);

            // Decoded with the platform default charset; the result is null when the frame has no
            // title option.
            cameraTitle = new String(bytes);
        }

        return cameraTitle;
    }

    /**
     * _packet is cleared so that a second call does not release the packet again.
     */
    public void release()
    {
        if (_packet != null) {
            PacketPool.release(_packet);
            _packet = null;
        }
    }

    @Override
    public String toString()
    {
        return String.format("(%s, %s, mask %s, syncKey %d, index %d, mediaID %s)",
                _type == MediaFrameTypeVideo ? "Video" : "Audio",
                _dateTime.toString(), _channelMask.toString(), _syncKeyID, _syncIndex, _mediaID.toString());
    }

    @Override
    public void readFrom(Packet packet)
    {
        _type = packet.getUint16();
        _syncIndex = packet.getUint16();
        _syncKeyID = packet.getUint32();
        _channelMask = new BitMask32(packet);
        _mediaDataSize = packet.getUint32();
        _mediaID = packet.getInt64();
        _dateTime = mediaDateTime(packet);
        _width = packet.getUint16();
        _height = packet.getUint16();
        _timeStampScale = packet.getUint32();
        _timeStamp = packet.getInt64();
        _relatedChannelMask = new BitMask32(packet);
        _optionSize = packet.getUint32();
        packet.skip(8); //reserved
        // The slice starts after the header fields just read and shares the packet's storage,
        // which is why the packet is retained below.
        _data = packet.payload().slice();

        // Codec info must be set before setRealMediaDataSize, which branches on the product and
        // uses the codec-dependent header size.
        _codec = getCodecInfo();
        setRealMediaDataSize();

        _packet = packet;
        PacketPool.retain(packet);
    }

    @Override
    public void writeTo(Packet packet)
    {
    }
}
