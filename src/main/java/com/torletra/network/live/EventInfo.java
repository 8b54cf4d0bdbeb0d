package com.torletra.network.live;

import com.torletra.base.BitMask32;
import com.torletra.network.Packet;

/**
 * Per-channel state of one camera event kind: bit n is set while channel n is in the event.
 */
public class EventInfo {
	static public enum EventInfoType {
		EventInfoTypeUnknown,
		EventInfoTypeAll,
		EventInfoTypeMotion,
		EventInfoTypeSensor,
		EventInfoTypeTextIn,
		EventInfoTypeSystem;
	}
	
	public static EventInfoType ParseEventInfoType(int dataByte) {
		EventInfoType[] types = EventInfoType.values();
		
		if(dataByte > 0 && dataByte < types.length)
			return types[dataByte];
		
		return EventInfoType.EventInfoTypeUnknown;
	}
	
	private BitMask32 _channelMask = new BitMask32();
	
	public EventInfo() {
	}
	
	public EventInfo initWithPacket(Packet packet) {
		_channelMask = new BitMask32(packet);
		
		return this;
	}
	
	public BitMask32 channelMask() {
		return _channelMask;
	}
	
	public long mask() {
		return _channelMask.asInt() & 0xFFFFFFFFL;
	}
}
