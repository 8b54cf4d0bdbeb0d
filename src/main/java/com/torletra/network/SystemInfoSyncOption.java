/*
 * Decodes the system-info sync option body: six MAC address bytes, a video signal type byte, five
 * one-byte counts for video in, audio in, audio out, sensors and alarms, then a string read by
 * Packet.getString. The packet constructor fills the fields once and the getters expose them.
 */
package com.torletra.network;

import java.io.UnsupportedEncodingException;

public class SystemInfoSyncOption extends SyncOption {
	public byte[] macAddress = new byte[kMACAddressLength];
	
	int videoInCount;
	int audioInCount;
	int audioOutCount;
	int sensorCount;
	int alarmCount;
	
	public static final int kMACAddressLength = 6;

	public enum VideoSignalType {
		VideoSignalTypeUnknown,
		VideoSignalTypeNTSC,
		VideoSignalTypePAL,
		VideoSignalTypeMixed,
		MaxVideoSignalType
	}
	VideoSignalType signalType;
	String systemDescription;
	
	public SystemInfoSyncOption() { }
	
	
	/**
	 * Reads fields in wire order from the packet's current position; the length is only stored, so
	 * how many bytes are consumed depends on the string at the end. If the string cannot be
	 * decoded, systemDescription is left null.
	 */
	public SystemInfoSyncOption(Packet packet, int length) {
		this.initWithType(SyncOptionType.SyncOptionTypeSystemInfo, length);
		packet.get(macAddress, kMACAddressLength);
		signalType = ParseVideoSignalType(packet.getUint8());
		videoInCount = packet.getUint8();
		audioInCount = packet.getUint8();
		audioOutCount = packet.getUint8();
		sensorCount = packet.getUint8();
		alarmCount = packet.getUint8();
		try {
			systemDescription = packet.getString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same ordinal mapping as ParseSyncOptionType: 1, 2 and 3 give NTSC, PAL and Mixed, and any
	 * other value gives VideoSignalTypeUnknown.
	 */
	public static VideoSignalType ParseVideoSignalType(short dataByte) {
		VideoSignalType dataType = VideoSignalType.VideoSignalTypeUnknown;
		
		final VideoSignalType[] videoSignalTypes = VideoSignalType.values();
		if (dataByte > 0 && dataByte < VideoSignalType.MaxVideoSignalType.ordinal()) {
			dataType = videoSignalTypes[dataByte];
		}
		
		return dataType;
	}
	
	public VideoSignalType signalType() {
		return signalType;
	}
	
	public int videoInCount() {
		return videoInCount;
	}
	
	public int audioInCount() {
		return audioInCount;
	}
	
	public int audioOutCount() {
		return audioOutCount;
	}
	
	public int sensorCount() {
		return sensorCount;
	}
	
	public int alarmCount() {
		return alarmCount;
	}
	
	public String systemDescription() {
		return systemDescription;
	}
}
