/*
 * Callbacks through which a NetworkClient reports a completed login and each disconnection with
 * its reason.
 */
package com.torletra.network;

public interface NetworkClientListener 
{
	public void networkClientLoginSucceed(NetworkClient client);
	public void disconnectedByReason(NetworkClient client, NetworkClient.DisconnectionReason reason, String optionalMessage);
}
