/*
 * Keeps a channel mask in one int and sends it through a Packet as a single 4-byte int, so
 * readFrom and writeTo must stay symmetric (getInt32 and putInt). The single-bit operations ignore
 * indexes outside 0-31 instead of throwing.
 */
package com.torletra.base;

import com.torletra.network.Packet;

/**
 * 32 bits, bit n stands for channel n. On the wire: 4 bytes.
 */
public class BitMask32 implements ISerializable {
	private static final long serialVersionUID = 4311528617140862313L;

	public static final int SIZE = 32;

	protected int _mask;

	public BitMask32() {
		_mask = 0;
	}

	public BitMask32(int mask) {
		_mask = mask;
	}

	public BitMask32(Packet packet) {
		readFrom(packet);
	}

	public static boolean isExclusive(BitMask32 a, BitMask32 b) {
		return (a._mask & b._mask) == 0;
	}

	public int asInt() {
		return _mask;
	}

	public int size() {
		return SIZE;
	}

	public boolean isSet(int bit) {
		// The bound check matters because Java masks shift counts to five bits. Without it, 1 <<
		// 32 would equal 1 << 0 and test bit 0.
		return bit >= 0 && bit < SIZE && (_mask & (1 << bit)) != 0;
	}

	public void set(int bit) {
		if (bit >= 0 && bit < SIZE)
			_mask |= 1 << bit;
	}

	public void reset(int bit) {
		if (bit >= 0 && bit < SIZE)
			_mask &= ~(1 << bit);
	}

	public BitMask32 setAll() {
		// Returns this so a full mask can be built in one expression, e.g. new
		// BitMask32().setAll().
		_mask = 0xFFFFFFFF;
		return this;
	}

	public void resetAll() {
		_mask = 0;
	}

	public void or(BitMask32 other) {
		_mask |= other._mask;
	}

	public int setCount() {
		return Integer.bitCount(_mask);
	}

	/**
	 * Index of the lowest set bit, or -1 when no bit is set.
	 */
	public int first() {
		// Example: mask 0x0C has bits 2 and 3 set, so 2 is returned.
		return _mask == 0 ? -1 : Integer.numberOfTrailingZeros(_mask);
	}

	@Override
	public void readFrom(Packet packet) {
		_mask = packet.getInt32();
	}

	@Override
	public void writeTo(Packet packet) {
		packet.putInt(_mask);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BitMask32 && ((BitMask32) o)._mask == _mask;
	}

	@Override
	public int hashCode() {
		return _mask;
	}

	@Override
	public String toString() {
		return String.format("0x%08X", _mask);
	}
}
