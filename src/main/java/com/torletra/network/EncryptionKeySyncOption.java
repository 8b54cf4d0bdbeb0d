/*
 * Reads the key from the first four body bytes and skips the remaining length. A shorter body is
 * skipped whole, and key stays 0.
 */
package com.torletra.network;

/**
 * Body: u32 key.
 */
public class EncryptionKeySyncOption extends SyncOption {
	public long key;

	public EncryptionKeySyncOption(Packet packet, int length) {
		initWithType(SyncOptionType.SyncOptionTypeEncryptionKey, length);
		if (length >= 4) {
			key = packet.getUint32();
			packet.skip(length - 4);
		} else {
			packet.skip(length);
		}
	}
}
