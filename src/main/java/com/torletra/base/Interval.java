/*
 * Pairs two inclusive DateTime bounds and serializes them back to back. The constructors derive
 * whole-day, open-ended and copied ranges, and wholeInterval supplies the outermost limits.
 */
package com.torletra.base;

import com.torletra.network.Packet;

/**
 * A closed range of time. On the wire: from DateTime, then to DateTime (16 bytes).
 */
public class Interval implements ISerializable {
	private static final long serialVersionUID = -6230946338517213815L;

	private DateTime _from;
	private DateTime _to;

	public Interval(DateTime from, DateTime to) {
		_from = from;
		_to = to;
	}

	/**
	 * The whole day.
	 */
	public Interval(Date date) {
		this(new DateTime(date.year(), date.month(), date.day(), 0, 0, 0),
				new DateTime(date.year(), date.month(), date.day(), 23, 59, 59));
	}

	/**
	 * From the given time onwards.
	 */
	public Interval(DateTime from) {
		// The end is 9999-12-31 23:59:59, the upper limit of wholeInterval.
		this(from, wholeInterval().to());
	}

	public Interval(Interval other) {
		// The copy shares the two DateTime objects with other rather than cloning them.
		this(other._from, other._to);
	}

	public Interval(Packet packet) {
		readFrom(packet);
	}

	public static Interval wholeInterval() {
		// The all-zero start compares below any real date because compareTo checks the year first.
		return new Interval(new DateTime(0, 0, 0, 0, 0, 0), new DateTime(9999, 12, 31, 23, 59, 59));
	}

	public DateTime from() {
		return _from;
	}

	public DateTime to() {
		return _to;
	}

	public boolean intersect(Interval other) {
		// Both bounds count, so ranges that meet at one second intersect. Example: [10:00, 11:00]
		// and [11:00, 12:00] pass, because compareTo returns 0 at the shared second.
		return _from.compareTo(other._to) <= 0 && other._from.compareTo(_to) <= 0;
	}

	@Override
	public void readFrom(Packet packet) {
		_from = new DateTime(packet);
		_to = new DateTime(packet);
	}

	@Override
	public void writeTo(Packet packet) {
		_from.writeTo(packet);
		_to.writeTo(packet);
	}

	@Override
	public String toString() {
		return "[" + _from + " ~ " + _to + "]";
	}
}
