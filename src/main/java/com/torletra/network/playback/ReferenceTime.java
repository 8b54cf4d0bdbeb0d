/*
 * Holds two reference points, base and last, each a time value paired with a BigInteger timestamp;
 * a bit mask selects which pair update, reset and isReset act on.
 */
package com.torletra.network.playback;

import java.math.BigInteger;

class ReferenceTime
{
	//
	// Protected types
	//
	protected enum Mask
	{
		Base(0x01),
		Last(0x02),
		/**
		 * All is 0x01 | 0x02 = 0x03, so update with All sets both pairs to the same values.
		 */
		All(Base.value() | Last.value());

		private final int _value;

		private Mask(int value)
		{
			this._value = value;
		}

		protected final int value()
		{
			return this._value;
		}
	}

	//
	// Private fields
	//
	private long _baseTime;
	private BigInteger _baseTimeStamp;
	private long _lastTime;
	private BigInteger _lastTimeStamp;

	//
	// Protected methods
	//
	protected ReferenceTime()
	{
		_baseTime = 0;
		_baseTimeStamp = BigInteger.ZERO;
		_lastTime = 0;
		_lastTimeStamp = BigInteger.ZERO;
	}

	protected long baseTime()
	{
		return _baseTime;
	}

	protected BigInteger baseTimeStamp()
	{
		return _baseTimeStamp;
	}

	protected long lastTime()
	{
		return _lastTime;
	}

	protected BigInteger lastTimeStamp()
	{
		return _lastTimeStamp;
	}

	protected void update(Mask mask, long time, BigInteger timeStamp)
	{
		if ((mask.value() & Mask.Base.value()) != 0)
		{
			_baseTime = time;
			_baseTimeStamp = timeStamp;
		}
		if ((mask.value() & Mask.Last.value()) != 0)
		{
			_lastTime = time;
			_lastTimeStamp = timeStamp;
		}
	}

	protected void reset(Mask mask)
	{
		update(mask, 0L, BigInteger.ZERO);
	}

	protected boolean isReset(Mask mask)
	{
		// A pair counts as reset when either half is zero, not only when both are; example: time
		// 500 with timestamp 0 is reset. longValue() keeps only the low 64 bits of the timestamp.
		boolean baseReset = ((_baseTime == 0) || (_baseTimeStamp.longValue() == 0)); 
		boolean lastReset = ((_lastTime == 0) || (_lastTimeStamp.longValue() == 0));
		
		if (mask.value() == Mask.Base.value())
		{
			return baseReset;
		}
		else if (mask.value() == Mask.Last.value())
		{
			return lastReset;
		}
		else
		{
			// All requires both pairs to be reset.
			return baseReset && lastReset;
		}
	}
}
