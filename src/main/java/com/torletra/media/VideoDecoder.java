package com.torletra.media;

/**
 * H.264 video decoder over the native ffmpegutils library: one decoder per channel (0-31). A
 * picture is written into the AVFrame as ARGB ints, stride = width, at most 1920x1080.
 */
public class VideoDecoder
{
    private long _handle = 0;

    public VideoDecoder()
    {
    }

    public synchronized boolean initVideoDecoder()
    {
        if (_handle == 0)
            _handle = nativeCreate();

        return _handle != 0;
    }

    /**
     * Decodes the frame's H.264 data (after its codec header). width and height ask for an output
     * size; 0 keeps the picture's own. Returns true only when a picture was written into out.
     */
    public synchronized boolean decodeMediaFrame(MediaFrame in, AVFrame out, int width, int height)
    {
        int channel = in.firstChannel();
        long size = in.realMediaDataSize();
        if (_handle == 0 || in.type() != MediaFrame.MediaFrameTypeVideo || channel < 0 || size <= 0)
            return false;

        return nativeDecode(_handle, channel, in.data(), in.dataOffset(), (int) size, in.isKey(), out, width, height);
    }

    /**
     * A frame of this channel was dropped: its frames are skipped until the next key frame.
     */
    public synchronized void frameLost(int channel)
    {
        if (_handle != 0 && channel >= 0)
            nativeFrameLost(_handle, channel);
    }

    public synchronized void destroyDecoder()
    {
        if (_handle != 0) {
            nativeDestroy(_handle);
            _handle = 0;
        }
    }

    private native long nativeCreate();

    private native boolean nativeDecode(long handle, int channel, byte[] data, int offset, int size,
                                        boolean key, AVFrame out, int width, int height);

    private native void nativeFrameLost(long handle, int channel);

    private native void nativeDestroy(long handle);
}
