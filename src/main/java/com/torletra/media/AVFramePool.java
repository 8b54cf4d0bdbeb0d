/*
 * Lazily builds one process-wide pool preloaded with POOL_SIZE AVFrame objects, and exposes static
 * consume and release calls that delegate to it. The volatile field lets calls after the first
 * skip the lock.
 */
package com.torletra.media;

import com.torletra.base.Pool;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class AVFramePool
{
    public static final int POOL_SIZE = 2;

    private static volatile AVFramePool _instance = null;
    private static ReentrantLock _instanceLock = new ReentrantLock();

    public static Pool<AVFrame> pool()
    {
        if (_instance == null) {
            _instanceLock.lock();
            // Re-checked under the lock so that two threads racing past the outer check create
            // only one instance.
            if (_instance == null)
                _instance = new AVFramePool();
            _instanceLock.unlock();
        }

        return _instance._pool;
    }

    public static AVFrame consume()
    {
        return pool().consume();
    }

    public static void release(AVFrame frame)
    {
        pool().release(frame);
    }

    private Pool<AVFrame> _pool;

    private AVFramePool()
    {
        ArrayList<AVFrame> frames = new ArrayList<AVFrame>();
        for (int i = 0; i < POOL_SIZE; i++)
            frames.add(new AVFrame());

        _pool = new Pool<AVFrame>();
        _pool.init(frames);
    }
}
