/*
 * Sync option holding two 32-bit masks, one for devices and one for events. They are either empty
 * or read from a packet as two consecutive int32 values, device mask first.
 */
package com.torletra.network.live;

import com.torletra.base.BitMask32;
import com.torletra.network.Packet;
import com.torletra.network.SyncOption;

public class PushNotifyOption extends SyncOption {
	
	static final int	SUPPORT_IOS_PUSH		= 1;
	static final int	SUPPORT_ANDROID_PUSH	= 2;
	
	private BitMask32 _deviceBitSet = null;
	private BitMask32 _eventBitSet  = null;
	
	public PushNotifyOption() {
		_deviceBitSet = new BitMask32();
		_eventBitSet = new BitMask32();
	}
	
	public PushNotifyOption(Packet packet, int length) {
		_deviceBitSet = new BitMask32(packet.getInt32());
		_eventBitSet = new BitMask32(packet.getInt32());
	}
	
	public BitMask32 device() {
		return _deviceBitSet;
	}
	
	public BitMask32 event() {
		return _eventBitSet;
	}
	
}
