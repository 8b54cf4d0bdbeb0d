/*
 * Recycles Bitmaps by size and config so callers need not allocate a new one per frame. consume
 * hands out a free bitmap that matches width, height and config exactly, or creates one. free
 * returns a handed-out bitmap to the free list. One lock guards both lists.
 */
package com.torletra.media;

import android.graphics.Bitmap;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bitmap buffer factory
 */
public class BitmapBufferFactory
{
    private static volatile BitmapBufferFactory _instance = null;
    private static ReentrantLock _instanceLock = new ReentrantLock();

    private ReentrantLock _lock;
    private List<Bitmap> _consumedBitmapList;
    private List<Bitmap> _freeBitmapList;

    public static BitmapBufferFactory instance()
    {
        if (_instance == null) {
            _instanceLock.lock();
            if (_instance == null)
                _instance = new BitmapBufferFactory();
            _instanceLock.unlock();
        }

        return _instance;
    }

    private BitmapBufferFactory()
    {
        _lock = new ReentrantLock();
        _consumedBitmapList = new LinkedList<Bitmap>();
        _freeBitmapList = new LinkedList<Bitmap>();
    }

    public Bitmap consume(int width, int height, Bitmap.Config config)
    {
        _lock.lock();
        Bitmap bitmap = null;
        // The first exact match wins; a bitmap of a different size or config is never resized or
        // reused.
        for (Bitmap b : _freeBitmapList) {
            if (b.getWidth() == width && b.getHeight() == height && b.getConfig() == config) {
                bitmap = b;
                break;
            }
        }

        if (bitmap != null) {
            _freeBitmapList.remove(bitmap);
            _consumedBitmapList.add(bitmap);
        } else {
            // With no match, a new bitmap is allocated and tracked as consumed, so the pool grows
            // with each distinct size in use.
            bitmap = Bitmap.createBitmap(width, height, config);
            _consumedBitmapList.add(bitmap);
        }

        _lock.unlock();
        return bitmap;
    }

    public void free(Bitmap bitmap)
    {
        _lock.lock();

        // Only bitmaps handed out by consume and not yet freed are accepted. Freeing the same one
        // twice, or freeing one from elsewhere, does nothing.
        if (_consumedBitmapList.remove(bitmap))
            _freeBitmapList.add(bitmap);

        _lock.unlock();
    }
}
