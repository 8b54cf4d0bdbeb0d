package com.torletra.network;

import java.util.LinkedList;

/**
 * Reference-counted packets. consume() hands out a cleared packet held once; each retain() needs
 * one more release() before the packet comes back. A release of a packet already back is ignored.
 */
public final class PacketPool {
	private static final LinkedList<Packet> _free = new LinkedList<Packet>();

	private PacketPool() { }

	public static synchronized Packet consume() {
		Packet packet = _free.poll();
		if (packet == null)
			packet = new Packet();
		packet._refCount = 1;
		return packet;
	}

	public static synchronized void retain(Packet packet) {
		packet._refCount++;
	}

	public static synchronized void release(Packet packet) {
		if (packet._refCount <= 0)
			return;
		if (--packet._refCount == 0) {
			packet.reset();
			_free.add(packet);
		}
	}
}
