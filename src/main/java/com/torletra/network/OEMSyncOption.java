/*
 * Sync option that holds the peer's OEM type and company name, read from the packet as a 32-bit
 * type code followed by a string.
 */
package com.torletra.network;

import java.io.UnsupportedEncodingException;

public class OEMSyncOption extends SyncOption {

	public enum OEMType {
		OEMTypeUnknown,
		OEMTypeIndigoSecurity,
		MaxOEMType
	}

	/**
	 * Codes from 1 up to, but not including, MaxOEMType's ordinal map to their constant; anything
	 * else, 0 and negative values included, gives MaxOEMType. For example, 1 gives the second
	 * constant and 5 gives MaxOEMType.
	 */
	public static OEMType ParseOEMType(long oemType){
		OEMType oemTypes[] = OEMType.values();
		return 0L < oemType && oemType < OEMType.MaxOEMType.ordinal() ? oemTypes[(int) oemType] : OEMType.MaxOEMType; 
	}

	OEMType type;
	String company;
	
	public OEMSyncOption() { }
	
	public OEMSyncOption(Packet packet, int length) {
		initWithType(SyncOptionType.SyncOptionTypeOEMInfo, length);
		
		type = ParseOEMType(packet.getUint32());
		
		try {
			company = packet.getString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
}
