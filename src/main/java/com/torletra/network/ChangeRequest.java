package com.torletra.network;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * A request queued for the selector thread: type 1 = register and connect (with the address and
 * the listener of that channel), 2 = change interest ops, 3 = disconnect.
 */
class ChangeRequest {
	public SocketChannel socketChannel;
	public int type;
	public int ops;
	public InetSocketAddress address;
	public ISelectListener listener;

	public ChangeRequest(SocketChannel socketChannel, int type, int ops, InetSocketAddress address) {
		this.socketChannel = socketChannel;
		this.type = type;
		this.ops = ops;
		this.address = address;
	}
}
