/*
 * Sync option that marks new-system-alarm support and has no payload of its own: both constructors
 * only set the type and length, so the packet constructor reads nothing from the packet.
 */
package com.torletra.network.live;

import com.torletra.network.Packet;
import com.torletra.network.SyncOption;
import com.torletra.network.SyncOptionType;

public class NewSystemAlarmSyncOption extends SyncOption {
	public NewSystemAlarmSyncOption() {
		super.initWithType(SyncOptionType.SyncOptionTypeNewSystemAlarm, 0);
	}
	
	public NewSystemAlarmSyncOption(Packet packet, int expectedLen) {
		super.initWithType(SyncOptionType.SyncOptionTypeNewSystemAlarm, expectedLen);
	}
}
