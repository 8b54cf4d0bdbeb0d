package com.torletra.network.live;

import com.torletra.network.INetworkItem;
import com.torletra.network.Packet;

/**
 * State of one alarm-out relay, as carried by the AlarmCommand message.
 */
public class AlarmCommand implements INetworkItem {
	static public enum AlarmCommandType {
		AlarmCommandTypeUnknown,
		AlarmCommandTypeChannel,
		AlarmCommandTypeChannelList;
	}
	
	public static AlarmCommandType ParseAlarmCommandType(int dataByte) {
		AlarmCommandType[] types = AlarmCommandType.values();
		
		if(dataByte > 0 && dataByte < types.length)
			return types[dataByte];
		
		return AlarmCommandType.AlarmCommandTypeUnknown;
	}
	
	private int		_channel;
	private boolean	_channelOn;
	private String	_title;
	
	public AlarmCommand() {
	}
	
	/**
	 * Body of 36 bytes: channel, valid flag, on flag, a reserved byte, then a 32-byte title.
	 */
	public AlarmCommand initWithPacket(Packet packet) {
		_channel = packet.getUint8();
		packet.getBool();
		_channelOn = packet.getBool();
		packet.getUint8();
		_title = packet.getStringFixedSize(32);
		
		return this;
	}
	
	public int channel() {
		return _channel;
	}
	
	public boolean channelOn() {
		return _channelOn;
	}
	
	public void setChannelOn(boolean on) {
		_channelOn = on;
	}
	
	public String title() {
		return _title;
	}
}
