/*
 * Record of the most recent frame taken off a queue: its position, plus the media id, channel and
 * date-time read from the frame. Every field is null or zero until set is first called, and each
 * call to set replaces all four values.
 */
package com.torletra.network.playback;

import com.torletra.base.DateTime;
import com.torletra.media.MediaFrame;
import com.torletra.media.MediaPosition;

import java.math.BigInteger;

public class LastPoppedMediaInfo {
	private MediaPosition _position;
	private BigInteger    _mediaID;
	private int           _channel;
	private DateTime      _dateTime;
	
	public LastPoppedMediaInfo() {
		
	}
	
	/**
	 * @return value of <code>mediaPosition</code>
	 */
	public MediaPosition position() {
		return _position;
	}
	
	/**
	 * @return value of <code>mediaID</code>
	 */
	public BigInteger mediaID() {
		return _mediaID;
	}
	
	/**
	 * @return value of <code>channel</code>
	 */
	public int channel() {
		return _channel;
	}
	
	/**
	 * @return value of <code>dateTime</code>
	 */
	public DateTime dateTime() {
		return _dateTime;
	}
	
	/**
	 * Keeps the position reference it is given, so the caller and this object share one position
	 * object.
	 */
	public void set(MediaFrame mediaFrame, MediaPosition mediaPosition) {
		_position = mediaPosition;
		_mediaID  = mediaFrame.mediaID();
		_channel  = mediaFrame.channel();
		_dateTime = mediaFrame.dateTime();
	}

}
