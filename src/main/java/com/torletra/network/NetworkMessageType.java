/*
 * Packet message types, each paired with the numeric code that the client writes into new packets
 * and compares against received ones.
 */
package com.torletra.network;

public enum NetworkMessageType {
	MessageTypeSync(1),
	MessageTypeLoginRequest(2),
	MessageTypeLoginResponse(3),
	MessageTypeFin(6),
	MessageTypeAlive(7),
	MessageTypeChannelFull(8),
	MessageTypeError(255);
	
	private final int _msgType;
	
	private NetworkMessageType(int msgType) {
		_msgType = msgType;
	}
	
	public int msgType() {return _msgType;}
}
