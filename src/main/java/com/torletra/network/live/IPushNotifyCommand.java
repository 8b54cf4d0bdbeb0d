/*
 * Holds and serializes the fields shared by push notification commands: a sub-command type fixed
 * at construction, a device type that defaults to PushNotifyOption.SUPPORT_ANDROID_PUSH, and a
 * registration id that defaults to empty. writeTo emits all three in order, while readFrom fills
 * only the last two and leaves the type as constructed.
 */
package com.torletra.network.live;

import com.torletra.network.Packet;

import java.io.UnsupportedEncodingException;

/**
 * Base of the push notification commands. Wire order: sub-command byte (written here, but read by
 * LiveClient before readFrom), device type, registration id.
 */
abstract public class IPushNotifyCommand {
	static public enum PushNotifyCommandType {
		NONE,
		COMMAND_ID_PUSH_STATUS_QUERY,
		COMMAND_ID_PUSH_STATUS_ANSWER,
		COMMAND_ID_PUSH_UPDATE_DEVICE,
		COMMAND_ID_PUSH_RECENT_EVENT_QUERY;
	}
	
	/**
	 * Maps a wire byte to a sub-command by ordinal: 4 gives COMMAND_ID_PUSH_RECENT_EVENT_QUERY,
	 * while 0, a negative value or 5 and above give NONE.
	 */
	public static PushNotifyCommandType ParsePushNotifyCommandType(int dataByte) {
		PushNotifyCommandType[] types = PushNotifyCommandType.values();
		
		if(dataByte > 0 && dataByte < types.length)
			return types[dataByte];
		
		return PushNotifyCommandType.NONE;
	}
	
	private PushNotifyCommandType	_type;
	private int						_deviceType = PushNotifyOption.SUPPORT_ANDROID_PUSH;
	private String					_registrationId = "";
	
	protected IPushNotifyCommand(PushNotifyCommandType type) {
		_type = type;
	}
	
	public void readFrom(Packet packet) throws UnsupportedEncodingException {
		_deviceType = packet.getInt32();
		_registrationId = packet.getString();
	}
	
	public void writeTo(Packet packet) throws UnsupportedEncodingException {
		packet.putUint8(_type.ordinal());
		packet.putInt(_deviceType);
		packet.putString(_registrationId);
	}
}
