/*
 * Receives each Message that a service forwards to its registered listeners.
 */
package com.torletra.VMAXHD_Flex.networkservice;

import android.os.Message;

public interface INetworkListener {
	public void onReceiveMessage(Message message);
}
