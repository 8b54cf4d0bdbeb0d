/*
 * One batch of event records decoded from a packet: two flag bytes telling whether more events
 * exist before and after, an int32 count, then that many EventListElement records. Writing does
 * nothing, and toString prints only the elements.
 */
package com.torletra.network.playback;

import com.torletra.base.ISerializable;
import com.torletra.network.Packet;

import java.util.ArrayList;

public class EventList implements ISerializable {
	private static final long	serialVersionUID	= 3002980894865415385L;

	private boolean							_hasPrev;
	private boolean							_hasNext;
	private ArrayList<EventListElement>	_events;
	
	public EventList(Packet packet) {
		_events = new ArrayList<EventListElement>();
		
		readFrom(packet);
	}

	public boolean hasPrev() {
		return _hasPrev;
	}
	
	public boolean hasNext() {
		return _hasNext;
	}
	
	/**
	 * @return value of <code>events</code>
	 */
	public ArrayList<EventListElement> events() {
		return _events;
	}

	@Override
	public String toString() {
		return _events.toString();
	}
	
	@Override
	public void writeTo(Packet packet) {
		// Not implemented
	}

	@Override
	public void readFrom(Packet packet) {
		// Any nonzero byte counts as true.
		_hasPrev = packet.get() != 0;
		_hasNext = packet.get() != 0;
		
		int sizeOfEvents = packet.getInt32();
		
		// Appends to the existing list, so reading again adds to it.
		for (int i = 0; i < sizeOfEvents; i++) {
			_events.add(new EventListElement(packet));
		}
	}

}
