/*
 * One recorded event decoded from a packet in fixed order: a type byte, an event id byte, an int32
 * channel mask, a DateTime, an int64 media id, then a MediaPosition. The fields are set only by
 * readFrom, which the constructor calls, and the getters return them as stored. Writing does
 * nothing.
 */
package com.torletra.network.playback;

import com.torletra.base.BitMask32;
import com.torletra.base.DateTime;
import com.torletra.base.ISerializable;
import com.torletra.media.MediaPosition;
import com.torletra.network.Packet;
import com.torletra.network.playback.EventMask.EventMaskType;

import java.math.BigInteger;

public class EventListElement implements ISerializable {
	private static final long	serialVersionUID	= -8840311921838568929L;
	
	private EventMaskType _type;
	private byte       _eventID;
	private BitMask32  _channelMask;
	private DateTime   _dateTime;
	private BigInteger _mediaID; 
	private MediaPosition _mediaPosition; 
	
	public EventListElement(Packet packet) {
		readFrom(packet);
	}

	/**
	 * @return value of <code>type</code>
	 */
	public EventMaskType type() {
		return _type;
	}
	
	/**
	 * @return value of <code>dateTime</code>
	 */
	public DateTime dateTime() {
		return _dateTime;
	}
	
	/**
	 * @return value of <code>channelMask</code>
	 */
	public BitMask32 channelMask() {
		return _channelMask;
	}
	
	/**
	 * @return value of <code>mediaPosition</code>
	 */
	public MediaPosition mediaPosition() {
		return _mediaPosition;
	}
	
	public BigInteger mediaID() {
		return _mediaID;
	}
	
	public byte eventID() {
		return _eventID;
	}
	
	@Override
	public String toString() {
		// Calls toString on the mask, date-time, media id and position, so it needs a fully parsed
		// element.
		return String.format("(%s, mask %s, %s, id %d, mediaID %s, position %s)", _type, _channelMask.toString(),
				_dateTime.toString(), _eventID, _mediaID.toString(), _mediaPosition.toString());
	}
	
	@Override
	public void writeTo(Packet packet) {
		// Not implemented
	}

	@Override
	public void readFrom(Packet packet) {
		// The type byte must equal exactly one event bit. Any other value, including combined
		// bits, becomes MaskTypeUnknown.
		_type = EventMask.EventMaskType.parseEventMaskType(packet.get());
		_eventID = packet.get();
		_channelMask = new BitMask32(packet.getInt32());
		_dateTime = new DateTime(packet);
		_mediaID = packet.getInt64();
		_mediaPosition = new MediaPosition(packet);
	}

}
