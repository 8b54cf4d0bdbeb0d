/*
 * Holds one picture as an int array sized for width × height pixels, together with its channel and
 * line sizes. The buffer starts at 337920 ints, and setWidthAndHeight grows it when a frame needs
 * more. Callers write pixels straight into the array that data() returns.
 */
package com.torletra.media;

import android.util.Log;

import com.torletra.base.Assertion;

import java.nio.IntBuffer;

public class AVFrame
{
    private static final String LOG_TAG = "Network";

    private static final int MAX_FRAME_SIZE = 337920;

    private IntBuffer buffer;

    private int[] linesize = new int[4];
    private int _channel;
    private int _width;
    private int _height;

    public AVFrame()
    {
        buffer = IntBuffer.allocate(MAX_FRAME_SIZE);
    }

    /**
     * Replaces the buffer with a larger one, copying only the elements before the old buffer's
     * position.
     */
    private void resize(int size)
    {
        Assertion.assertTrue(size > 0);

        final IntBuffer newBuffer = IntBuffer.allocate(size);

        newBuffer.put(buffer.array(), 0, buffer.position());

        Log.d(LOG_TAG, String.format("AVFrame exteneded : %d (%d / %d) -> %d (%d / %d)",
                buffer.capacity(), buffer.position(), buffer.limit(),
                newBuffer.capacity(), newBuffer.position(), newBuffer.limit()));

        buffer = newBuffer;
    }

    public void setChannel(int channel)
    {
        _channel = channel;
    }

    public int channel()
    {
        return _channel;
    }

    public void setWidthAndHeight(int width, int height)
    {
        _width = width;
        _height = height;

        // For example, 1280 × 720 = 921600 exceeds the initial 337920, so the buffer is
        // reallocated; smaller sizes keep the current buffer, which never shrinks.
        if (_width * _height > buffer.capacity())
            resize(_width * _height);
    }

    public int width()
    {
        return _width;
    }

    public int height()
    {
        return _height;
    }

    /**
     * Only the first line-size slot is ever set; the other three stay zero.
     */
    public void setLinesize(int size)
    {
        linesize[0] = size;
    }

    public int linesize(int n)
    {
        return linesize[n];
    }

    public int[] data()
    {
        return buffer.array();
    }
}
