package com.torletra.network.setup;

import android.graphics.Point;
import android.graphics.Rect;

import com.torletra.network.NetworkClientListener;

import java.nio.channels.SocketChannel;

/**
 * Callbacks that SetupClient fires with the connected channel and the values it decoded from setup
 * messages.
 */
public interface SetupClientListener extends NetworkClientListener {
    void setupBusy(SocketChannel socketChannel);
    void setupOSDScreenSize(SocketChannel socketChannel, int width, int height, Rect dialogRect);
    void setupOSDImageStreamReceived(SocketChannel socketChannel, byte[] data, int dataOffset, int dataSize, Point imageOffset);
}
