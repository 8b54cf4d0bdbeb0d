/*
 * Sync option carrying a streaming version number: zero when built empty, otherwise read from the
 * packet as an unsigned 16-bit value.
 */
package com.torletra.network.live;

import com.torletra.network.Packet;
import com.torletra.network.SyncOption;

public class RTSPStreamingSyncOption extends SyncOption {
	private int _version = 0;
	
	public RTSPStreamingSyncOption() {
		
	}
	
	public RTSPStreamingSyncOption(Packet packet, int length) {
		_version = packet.getUint16();
	}
	
	public int version() {
		return _version;
	}
}
