/*
 * Parses a section list from a packet: a channel mask, an interval, then an int32 count followed
 * by that many uint32 section IDs stored as Long.
 */
package com.torletra.network.playback;

import com.torletra.base.BitMask32;
import com.torletra.base.ISerializable;
import com.torletra.base.Interval;
import com.torletra.network.Packet;

import java.util.ArrayList;

public class SectionList implements ISerializable
{
	private static final long serialVersionUID = 8315084260127334539L;

	private BitMask32 _channelMask;
	private Interval _interval;
	private ArrayList<Long> _sections;

	public SectionList(Packet packet)
	{
		_sections = new ArrayList<Long>(); 
		readFrom(packet);
	}

	public BitMask32 channelMask()
	{
		return _channelMask;
	}

	public Interval interval()
	{
		return _interval;
	}

	public ArrayList<Long> sections()
	{
		return _sections;
	}

	public void readFrom(Packet packet)
	{
		_channelMask = new BitMask32(packet);
		_interval = new Interval(packet);

		// IDs are appended to the existing list, so reading a second packet adds to the IDs
		// already held; a count of zero or below adds nothing.
		int sectionsCount = packet.getInt32();
		for (int i = 0; i < sectionsCount; i++)
		{
			_sections.add(new Long(packet.getUint32()));
		}
	}

	public void writeTo(Packet packet)
	{
	}

}
