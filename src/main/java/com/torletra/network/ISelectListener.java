/*
 * Callbacks from a selector-driven socket: connection made or lost, bytes read into a buffer, and
 * a write finished.
 */
package com.torletra.network;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface ISelectListener {
	void connected(SocketChannel socketChannel);

	void disconnected(String error);

	void disconnected(SocketChannel socketChannel, String error);

	boolean received(ByteBuffer readBuffer, int size, Object attachment);

	boolean sent();
}
