package com.torletra.network.live;

import com.torletra.network.Packet;

/**
 * Base of the PTZ commands. Every PTZCommand payload starts with the command type byte.
 */
abstract public class ICameraPtzCommand {
	static public enum PtzCommandType {
		UNKNOWN,
		COMMAND,
		PRESET_LIST;
	}
	
	public static PtzCommandType ParsePtzCommandType(int dataByte) {
		PtzCommandType[] types = PtzCommandType.values();
		
		if(dataByte > 0 && dataByte < types.length)
			return types[dataByte];
		
		return PtzCommandType.UNKNOWN;
	}
	
	protected PtzCommandType _type;
	
	protected ICameraPtzCommand(PtzCommandType type) {
		_type = type;
	}
	
	public void writeTo(Packet packet) {
		packet.putUint8(_type.ordinal());
	}
}
