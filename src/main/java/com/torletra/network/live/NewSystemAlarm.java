/*
 * Holds one system alarm parsed from a packet. initWithPacket reads a subtype byte, an on/off
 * status and a timestamp, in that order.
 */
package com.torletra.network.live;

import com.torletra.base.DateTime;
import com.torletra.network.Packet;

public class NewSystemAlarm {
	private EventInfoType subType;
	private boolean alarmStatus;
	private DateTime alarmTime;
	
	public EventInfo.EventInfoType mainType = EventInfo.EventInfoType.EventInfoTypeSystem;
	
	static public enum EventInfoType {
		SYSTEM_ALARM_UNKNOWN,
		SYSTEM_ALARM_SMART_BAD,
		SYSTEM_ALARM_SMART_TEMPERATURE,
		SYSTEM_ALARM_DISK_BAD,
		SYSTEM_ALARM_RECORD_BAD,
		SYSTEM_ALARM_RECORD_DISKFULL,
		SYSTEM_ALARM_ARCHIVE_DISKFULL,
		SYSTEM_ALARM_GRAVITY,
		SYSTEM_ALARM_FANFAILURE,
		SYSTEM_ALARM_NONE_STORAGE,
		MAX_SYSTEM_ALARM;
	}
	
	/**
	 * Bytes 1 to 9 map by ordinal, so 3 gives SYSTEM_ALARM_DISK_BAD. 0 and anything from 10 up
	 * give SYSTEM_ALARM_UNKNOWN, so MAX_SYSTEM_ALARM is never returned.
	 */
	public static EventInfoType ParseEventInfoType(int dataByte) {
		EventInfoType[] eventInfoTypes = EventInfoType.values();
		
		if(dataByte > 0 && dataByte < EventInfoType.MAX_SYSTEM_ALARM.ordinal())
			return eventInfoTypes[dataByte];
		
		return EventInfoType.SYSTEM_ALARM_UNKNOWN;
	}
	
	/**
	 * Returns this so that construction and parsing can be chained.
	 */
	public NewSystemAlarm initWithPacket(Packet packet) {
		subType = ParseEventInfoType(packet.getUint8());
		alarmStatus = packet.getBool();
		alarmTime = new DateTime(packet);
		
		return this;
	}
	
	public EventInfoType type() { return subType ; }
	public boolean status() { return alarmStatus; };
	public DateTime dateTime() { return alarmTime; };
}
