/*
 * Read-only list of dates decoded from a packet: an int32 count followed by that many Date
 * records. Writing does nothing.
 */
package com.torletra.network.playback;

import com.torletra.base.Date;
import com.torletra.base.ISerializable;
import com.torletra.network.Packet;

import java.util.ArrayList;

public class Calendar implements ISerializable {
	private static final long	serialVersionUID	= -8268012944591330572L;

	private ArrayList<Date>	_dates;
	
	public Calendar(Packet packet) {
		_dates = new ArrayList<Date>();
		
		readFrom(packet);
	}
	
	/**
	 * @return value of <code>dates</code>
	 */
	public ArrayList<Date> dates() {
		return _dates;
	}

	@Override
	public void writeTo(Packet packet) {
		// Not implemented
	}

	@Override
	public void readFrom(Packet packet) {
		// A zero or negative count gives an empty list. readFrom appends, so calling it again adds
		// to the earlier dates.
		int sizeOfDates = packet.getInt32();
		
		for (int i = 0; i < sizeOfDates; i++) {
			_dates.add(new Date(packet));
		}
	}

}
