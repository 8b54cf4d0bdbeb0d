/*
 * Sync option whose body is a single 16-bit version number, read from the packet at construction.
 */
package com.torletra.network.live;

import com.torletra.network.Packet;
import com.torletra.network.SyncOption;

public class MobileStreamingSyncOption extends SyncOption {
	private int _version;
	public MobileStreamingSyncOption(Packet packet, int expectedLen) {
		_version = packet.getUint16();
	}
	
	public int version() {
		return _version;
	}
}
