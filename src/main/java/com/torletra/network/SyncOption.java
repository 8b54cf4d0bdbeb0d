/*
 * Base type for sync options, holding the option's type and length, plus static helpers that map a
 * wire type byte to SyncOptionType and build the matching subclass from a packet. writeTo emits
 * the same type-then-length prefix that SyncInfo reads before each option body.
 */
package com.torletra.network;

import com.torletra.network.live.MobileStreamingSyncOption;
import com.torletra.network.live.NewSystemAlarmSyncOption;
import com.torletra.network.live.PushNotifyOption;
import com.torletra.network.live.RTSPStreamingSyncOption;

public class SyncOption {
	public SyncOptionType optionType;
	public int optionLength;
	
	public SyncOption() { }
	
	/**
	 * Maps the byte to the constant with that ordinal; 0, negatives and values at or above
	 * MaxSyncOptionType's ordinal become SyncOptionTypeUnknown. Example: 4 gives
	 * SyncOptionTypeEncryptionKey and 24 gives SyncOptionTypeUnknown.
	 */
	public static SyncOptionType ParseSyncOptionType(short dataByte) {
		SyncOptionType dataType = SyncOptionType.SyncOptionTypeUnknown;
		final SyncOptionType[] syncOptionTypes = SyncOptionType.values();
		// dataByte TwoByte short 를 활용....
		if (dataByte > 0 && dataByte < SyncOptionType.MaxSyncOptionType.ordinal()) {
			dataType = syncOptionTypes[dataByte];
		}
		
		return dataType;
	}
	
	/**
	 * Builds a subclass for nine types; any other type, including Unknown, is logged and returns
	 * null, after which SyncInfo skips the option's bytes. Each subclass reads its body from the
	 * packet's current position.
	 */
	public static SyncOption CreateSyncOption(SyncOptionType type, Packet packet, int length) {
		SyncOption option = null;
		
		switch (type) {
			case SyncOptionTypeProfileList:
				option = new ProfileListSyncOption().initWithPacket(packet, length);
				break;
			case SyncOptionTypeProductInfo:
				option = new ProductInfoSyncOption(packet, length);
				break;
			case SyncOptionTypeOEMInfo:
				option = new OEMSyncOption(packet, length);
				break;
			case SyncOptionTypeEncryptionKey:
				option = new EncryptionKeySyncOption(packet, length);
				break;
			case SyncOptionTypeSystemInfo:
				option = new SystemInfoSyncOption(packet, length);
				break;
			case SyncOptionTypeRTSPStreaming:
				option = new RTSPStreamingSyncOption(packet, length);
				break;
			case SyncOptionTypeMobileStreaming:
				option = new MobileStreamingSyncOption(packet, length);
				break;
			case SyncOptionTypePushNotify:
				option = new PushNotifyOption(packet, length);
				break;
			case SyncOptionTypeNewSystemAlarm:
				option = new NewSystemAlarmSyncOption(packet, length);
				break;
			default:
				System.out.println("unknown sync option id - " + type.ordinal() + " length - " + length);
				break;
		}
		
		return option;
	}
	
	public void initWithType(SyncOptionType type, int length) {
		optionType = type;
		optionLength = length;
	}
	
	/**
	 * Writes the three-byte prefix: the type's ordinal as one byte, then the length as two bytes.
	 */
	public void writeTo(Packet packet) {
		packet.putUint8(optionType.ordinal());
		packet.putUint16(optionLength);
	}
}
