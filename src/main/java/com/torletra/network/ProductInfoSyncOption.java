package com.torletra.network;

/**
 * Nothing reads the product info, so its body is skipped.
 */
public class ProductInfoSyncOption extends SyncOption {
	public ProductInfoSyncOption(Packet packet, int length) {
		initWithType(SyncOptionType.SyncOptionTypeProductInfo, length);
		packet.skip(length);
	}
}
