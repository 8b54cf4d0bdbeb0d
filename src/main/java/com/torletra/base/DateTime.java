/*
 * Holds a timestamp without a time zone and serializes it as 8 fixed bytes. readFrom consumes, and
 * writeTo emits, one trailing padding byte so later fields stay aligned. compareTo orders the
 * fields from largest to smallest unit; equals and Interval.intersect build on it, and date()
 * drops the time of day.
 */
package com.torletra.base;

import android.content.Context;
import android.text.format.DateFormat;

import com.torletra.network.Packet;

import java.util.GregorianCalendar;

/**
 * A date and time of day. On the wire: u16 year, u8 month (1-12), u8 day, u8 hour, u8 minute,
 * u8 second, u8 padding (8 bytes).
 */
public class DateTime implements ISerializable {
	private static final long serialVersionUID = 7794306985136711064L;

	private int _year;
	private int _month;
	private int _day;
	private int _hour;
	private int _minute;
	private int _second;

	public DateTime(int year, int month, int day, int hour, int minute, int second) {
		_year = year;
		_month = month;
		_day = day;
		_hour = hour;
		_minute = minute;
		_second = second;
	}

	public DateTime(Packet packet) {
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

	public int hour() {
		return _hour;
	}

	public int minute() {
		return _minute;
	}

	public int second() {
		return _second;
	}

	public Date date() {
		return new Date(_year, _month, _day);
	}

	/**
	 * Returns at the first field that differs. Example: 2024-03-05 23:00:00 against 2024-03-06
	 * 01:00:00 is decided by the day and gives -1, whatever the hours are.
	 */
	public int compareTo(DateTime other) {
		int[] a = { _year, _month, _day, _hour, _minute, _second };
		int[] b = { other._year, other._month, other._day, other._hour, other._minute, other._second };
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i])
				return a[i] < b[i] ? -1 : 1;
		}
		return 0;
	}

	public String toLocalizedString(Context context) {
		// Calendar months are zero-based while this type stores 1-12, hence _month - 1.
		// GregorianCalendar reads the fields in the device's default time zone, and the output
		// uses the user's date and time patterns.
		java.util.Date date = new GregorianCalendar(_year, _month - 1, _day, _hour, _minute, _second).getTime();
		return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
	}

	@Override
	public void readFrom(Packet packet) {
		_year = packet.getUint16();
		_month = packet.getUint8();
		_day = packet.getUint8();
		_hour = packet.getUint8();
		_minute = packet.getUint8();
		_second = packet.getUint8();
		// Consumes the padding byte so the cursor ends after all 8 bytes; skipping this read would
		// shift whatever follows.
		packet.getUint8();
	}

	@Override
	public void writeTo(Packet packet) {
		packet.putUint16(_year);
		packet.putUint8(_month);
		packet.putUint8(_day);
		packet.putUint8(_hour);
		packet.putUint8(_minute);
		packet.putUint8(_second);
		// Writes the padding byte as 0 to keep the record at 8 bytes.
		packet.putUint8(0);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DateTime && compareTo((DateTime) o) == 0;
	}

	@Override
	public int hashCode() {
		// Example: 2024-03-05 12:30:15 gives 842085*86400 + 45015. The int product wraps, which
		// alters only the hash value and keeps it consistent with equals.
		return date().hashCode() * 86400 + (_hour * 60 + _minute) * 60 + _second;
	}

	@Override
	public String toString() {
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", _year, _month, _day, _hour, _minute, _second);
	}
}
