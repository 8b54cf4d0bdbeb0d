/*
 * Reads a list of time slices from a packet: an int32 count followed by that many TimeSlice
 * records, each parsed in turn from the same packet.
 */
package com.torletra.network.playback;

import com.torletra.base.Date;
import com.torletra.base.ISerializable;
import com.torletra.network.Packet;

import java.util.ArrayList;

public class TimeSliceList implements ISerializable
{
	private static final long serialVersionUID = -7680645006980649248L;

	private ArrayList<TimeSlice> _timeSlices = new ArrayList<TimeSlice>();

	//
	// Public methods
	//
	public TimeSliceList(Packet packet)
	{
		readFrom(packet);
	}

	public ArrayList<TimeSlice> timeSlices()
	{
		return _timeSlices;
	}

	public Date getDate()
	{
		// Returns the date on which the last slice read starts, or null when the list is empty.
		return _timeSlices.isEmpty() ? 
			null : _timeSlices.get(_timeSlices.size() - 1).interval().from().date();
	}

	@Override 
	public String toString()
	{
		return _timeSlices.toString();
	}

	@Override
	public void readFrom(Packet packet)
	{
		int size = packet.getInt32();
		for(int i = 0; i < size; i++)
		{
			_timeSlices.add(new TimeSlice(packet));
		}
	}

	@Override
	public void writeTo(Packet packet)
	{
	}
}
