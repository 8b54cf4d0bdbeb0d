/*
 * Reads one time slice from a packet: a uint32 section ID, an interval and a channel mask, in that
 * order, which must match the packet layout.
 */
package com.torletra.network.playback;

import com.torletra.base.BitMask32;
import com.torletra.base.ISerializable;
import com.torletra.base.Interval;
import com.torletra.network.Packet;

public class TimeSlice implements ISerializable
{
	private static final long serialVersionUID = -1463862958360593912L;

	private long _sectionID;
	private Interval _interval;
	private BitMask32 _channelMask;

	public TimeSlice(Packet packet)
	{
		readFrom(packet);
	}

	public long sectionID()
	{
		return _sectionID;
	}

	public Interval interval()
	{
		return _interval;
	}

	public BitMask32 channelMask()
	{
		return _channelMask;
	}

	@Override
	public void readFrom(Packet packet)
	{
		// Held in a long so the full unsigned 32-bit range of IDs fits without turning negative.
		_sectionID = packet.getUint32();
		_interval = new Interval(packet);
		_channelMask = new BitMask32(packet);
	}

	@Override
	public void writeTo(Packet packet)
	{
	}

	@Override
	public String toString()
	{
		return String.format("(section %d, mask %s, %s)", _sectionID, _channelMask.toString(), _interval.toString());
	}
}
