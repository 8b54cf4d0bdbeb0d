package com.torletra.base;

import com.torletra.network.Packet;

import java.io.Serializable;

/**
 * Types that write their fields to a Packet and read them back in that order.
 */
public interface ISerializable extends Serializable {
	void readFrom(Packet packet);

	void writeTo(Packet packet);
}
