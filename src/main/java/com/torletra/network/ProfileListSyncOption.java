/*
 * Collects the profiles a peer supports from a body of one-byte codes. Code 0 and codes past
 * ProfileTypeSetup are dropped, but their bytes are still consumed. initWithPacket appends, so a
 * second call keeps the earlier entries, and supportsProfile then tests membership.
 */
package com.torletra.network;

import java.util.ArrayList;
import java.util.List;

/**
 * Body: length bytes, each a ProfileType code.
 */
public class ProfileListSyncOption extends SyncOption {
	public enum ProfileType {
		ProfileTypeUnknown,
		ProfileTypeLive,
		ProfileTypePlayback,
		ProfileTypeSetup
	}

	private List<ProfileType> _profiles = new ArrayList<ProfileType>();

	public ProfileListSyncOption() { }

	public ProfileListSyncOption initWithPacket(Packet packet, int length) {
		initWithType(SyncOptionType.SyncOptionTypeProfileList, length);
		ProfileType[] types = ProfileType.values();
		for (int i = 0; i < length; i++) {
			short code = packet.getUint8();
			if (code > 0 && code < types.length)
				_profiles.add(types[code]);
		}
		return this;
	}

	public boolean supportsProfile(ProfileType type) {
		return type != ProfileType.ProfileTypeUnknown && _profiles.contains(type);
	}
}
