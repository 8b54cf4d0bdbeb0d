/*
 * Decodes a system status report from a packet into eight boolean flags and an optional timestamp,
 * and exposes each through a read-only getter. The flags cover disk health, recording, gravity and
 * the fan. initWithPacket returns this, so creating and parsing fit in one expression.
 */
package com.torletra.network.live;

import com.torletra.base.DateTime;
import com.torletra.network.Packet;

public class SystemEventInfo {
	private boolean smartBad;
	private boolean smartTemperature;
	private boolean diskBad;
	private boolean recordBad;
	private boolean recordDiskFull;
	private boolean archiveDiskFull;
	private boolean gravity;
	private boolean fanFailure;
	/**
	 * Null unless initWithPacket found enough bytes for a timestamp, so callers of dateTime() must
	 * handle null.
	 */
	private DateTime dateTime = null;
	
	/**
	 * Reads the flags in wire order, so reordering these lines would shift every flag. If the same
	 * instance parses a second packet that has no timestamp, the earlier dateTime is kept.
	 */
	public SystemEventInfo initWithPacket(Packet packet) {
		this.smartBad = packet.getBool();
		this.smartTemperature = packet.getBool();
		this.diskBad = packet.getBool();
		this.recordBad = packet.getBool();
		this.recordDiskFull = packet.getBool();
		this.archiveDiskFull = packet.getBool();
		this.gravity = packet.getBool();
		this.fanFailure = packet.getBool();
		
		// The timestamp is optional. It is parsed only when its 8 bytes remain; otherwise
		// dateTime stays null.
		if (packet.remaining() >= 8) {
			this.dateTime = new DateTime(packet);
		}
		
		return this;
	}
	
	public boolean smartBad() {
		return smartBad;
	}
	
	public boolean smartTemperature() {
		return smartTemperature;
	}

	public boolean diskBad() {
		return diskBad;
	}
	
	public boolean recordBad() {
		return recordBad;
	}
	
	public boolean recordDiskFull() {
		return recordDiskFull;
	}
	
	public boolean archiveDiskFull() {
		return archiveDiskFull;
	}

	public boolean gravity() {
		return gravity;
	}

	public boolean fanFailure() {
		return fanFailure;
	}
	
	public DateTime dateTime() {
		return dateTime;
	}
	
}
