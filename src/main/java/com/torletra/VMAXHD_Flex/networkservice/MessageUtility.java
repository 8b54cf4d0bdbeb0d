package com.torletra.VMAXHD_Flex.networkservice;

import android.os.Message;

import java.nio.channels.SocketChannel;

/**
 * Messages that services post carry their service type under "ServiceType" and their channel
 * under "SocketChannel".
 */
public final class MessageUtility {
	private MessageUtility() {}

	/**
	 * The channel's identity, not SocketChannel.toString(), which changes as the channel connects
	 * and closes. "null" when there is no channel.
	 */
	public static String channelName(SocketChannel channel) {
		if (channel == null) return "null";
		return channel.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(channel));
	}

	public static Message message(NetworkService.Type type, SocketChannel channel) {
		Message message = Message.obtain();
		message.getData().putSerializable("ServiceType", type);
		message.getData().putString("SocketChannel", channelName(channel));
		return message;
	}

	public static NetworkService.Type serviceType(Message message) {
		NetworkService.Type type = (NetworkService.Type)message.getData().getSerializable("ServiceType");
		return (type != null) ? type : NetworkService.Type.Unknown;
	}
}
