/*
 * Holds a calendar day as three ints and serializes it as 4 bytes in year, month, day order;
 * readFrom and writeTo must keep that order. Nothing checks ranges, and writeTo keeps only the low
 * 16 bits of the year and the low 8 of month and day.
 */
package com.torletra.base;

import com.torletra.network.Packet;

/**
 * A calendar day. On the wire: u16 year, u8 month (1-12), u8 day.
 */
public class Date implements ISerializable {
	private static final long serialVersionUID = -1502771837216489120L;

	private int _year;
	private int _month;
	private int _day;

	public Date(int year, int month, int day) {
		_year = year;
		_month = month;
		_day = day;
	}

	public Date(Packet packet) {
		readFrom(packet);
	}

	public int year() {
		return _year;
	}

	public int month() {
		return _month;
	}

	public int day() {
		return _day;
	}

	@Override
	public void readFrom(Packet packet) {
		_year = packet.getUint16();
		_month = packet.getUint8();
		_day = packet.getUint8();
	}

	@Override
	public void writeTo(Packet packet) {
		packet.putUint16(_year);
		packet.putUint8(_month);
		packet.putUint8(_day);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Date))
			return false;
		Date d = (Date) o;
		return d._year == _year && d._month == _month && d._day == _day;
	}

	@Override
	public int hashCode() {
		// Example: 2024-03-05 hashes to (2024*13+3)*32+5 = 842085. The factor 32 exceeds any valid
		// day, so valid days stay apart.
		return (_year * 13 + _month) * 32 + _day;
	}

	@Override
	public String toString() {
		return String.format("%04d-%02d-%02d", _year, _month, _day);
	}
}
