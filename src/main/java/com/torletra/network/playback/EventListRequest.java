/*
 * Parameters for requesting the events of one date: the date wrapped in an Interval, a channel
 * mask, an event mask and a maximum count. The short constructor selects every channel and every
 * event type by calling setAll on new masks.
 */
package com.torletra.network.playback;

import com.torletra.base.BitMask32;
import com.torletra.base.Date;
import com.torletra.base.Interval;

public class EventListRequest {
	private Interval  _interval;
	private BitMask32 _channelMask;
	private EventMask _eventMask;
	private int       _maxCount;
	
	public EventListRequest(Date date, int maxCount) {
		_interval = new Interval(date);
		_channelMask = new BitMask32().setAll();
		// setAll returns the BitMask32 type, so the cast recovers EventMask; it holds because the
		// object was created as an EventMask.
		_eventMask = (EventMask) new EventMask().setAll();
		_maxCount = maxCount;
	}
	
	public EventListRequest(Date date, BitMask32 channelMask, EventMask eventMask, int maxCount) {
		_interval = new Interval(date);
		// The masks are stored as passed, so later changes by the caller show up in this request.
		_channelMask = channelMask;
		_eventMask = eventMask;
		_maxCount = maxCount;
	}

	/**
	 * @return value of <code>interval</code>
	 */
	public Interval interval() {
		return _interval;
	}

	/**
	 * @return value of <code>channelMask</code>
	 */
	public BitMask32 channelMask() {
		return _channelMask;
	}
 
	/**
	 * @return value of <code>eventMask</code>
	 */
	public EventMask eventMask() {
		return _eventMask;
	}
	
	/**
	 * @return value of <code>maxCount</code>
	 */
	public int maxCount() {
		return _maxCount;
	}

}
