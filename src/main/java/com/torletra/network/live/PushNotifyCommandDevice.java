/*
 * A push-status answer command that carries the base command fields, then a 32-bit event mask,
 * then the dvrName string. readFrom and writeTo use the same order, so one side's output parses on
 * the other. An encoding failure is printed and swallowed, which can leave the fields only partly
 * set.
 */
package com.torletra.network.live;

import com.torletra.base.BitMask32;
import com.torletra.network.Packet;

import java.io.UnsupportedEncodingException;

public class PushNotifyCommandDevice extends IPushNotifyCommand {
	private BitMask32	pushEvent;
	private String		dvrName;
	
	public PushNotifyCommandDevice() {
		super(PushNotifyCommandType.COMMAND_ID_PUSH_STATUS_ANSWER);
		
		pushEvent = new BitMask32();
		dvrName = null;
	}
	
	/**
	 * Returns the mask object itself, so a caller that changes it also changes what writeTo sends.
	 */
	public BitMask32 pushEventMask() {
		return this.pushEvent;
	}
	
	@Override
	public void readFrom(Packet packet) {
		try {
			super.readFrom(packet);
			this.pushEvent.readFrom(packet);
			this.dvrName = packet.getString();
		} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
		}
	}

	@Override
	public void writeTo(Packet packet) {
		try {
			super.writeTo(packet);
			this.pushEvent.writeTo(packet);
			packet.putString(this.dvrName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
}
