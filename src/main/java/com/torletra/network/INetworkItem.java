package com.torletra.network;

/**
 * An item of a list received from the peer (cameras, alarms).
 */
public interface INetworkItem {
}
