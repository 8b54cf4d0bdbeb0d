/*
 * Builds and parses one message in a single growable buffer. A writer calls init (or the int
 * constructor) to stamp the type and move past the header, appends with the put methods, then
 * calls pack to fill in the length and flip for sending. A reader calls seekToPayload and then the
 * get methods in field order. PacketPool reuses instances through _refCount and reset.
 */
package com.torletra.network;

import com.torletra.base.ISerializable;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One message: an 8-byte header (u32 message type, u32 payload length) followed by the payload,
 * in one little-endian heap buffer whose position is both the write and the read cursor.
 * payload() is that whole buffer, header included. Strings are a u32 byte length then UTF-8.
 */
public class Packet {
	public static final int HEADER_SIZE = 8;
	private static final int INITIAL_CAPACITY = 1024;

	private ByteBuffer _buffer;
	/**
	 * Maintained only by PacketPool; the packet goes back to the free list when this reaches 0.
	 */
	int _refCount;

	public Packet() {
		_buffer = ByteBuffer.allocate(INITIAL_CAPACITY);
		reset();
	}

	public Packet(int messageType) {
		this();
		init(messageType);
	}

	void reset() {
		((Buffer) _buffer).clear();
		// ByteBuffer.allocate starts big-endian, so the order is set here; ensureCapacity sets it
		// again on each grown buffer.
		_buffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	public void init(int messageType) {
		reset();
		// Absolute puts leave the position alone. The length stays 0 until pack() overwrites it.
		_buffer.putInt(0, messageType);
		_buffer.putInt(4, 0);
		((Buffer) _buffer).position(HEADER_SIZE);
	}

	public int messageType() {
		return _buffer.getInt(0);
	}

	public int payloadSize() {
		return _buffer.getInt(4);
	}

	public int position() {
		return _buffer.position();
	}

	public ByteBuffer payload() {
		return _buffer;
	}

	/**
	 * Writes the payload length into the header and makes the buffer ready to be sent.
	 */
	public void pack() {
		// Example: after 12 payload bytes the position is 20, so 12 is stored at offset 4, and
		// flip sets limit 20 and position 0.
		_buffer.putInt(4, _buffer.position() - HEADER_SIZE);
		((Buffer) _buffer).flip();
	}

	public void seekToPayload() {
		((Buffer) _buffer).position(HEADER_SIZE);
	}

	public boolean hasRemaining() {
		return _buffer.hasRemaining();
	}

	public int remaining() {
		return _buffer.remaining();
	}

	/**
	 * Beyond the limit or below 0, Buffer.position throws IllegalArgumentException.
	 */
	public void skip(int n) {
		((Buffer) _buffer).position(_buffer.position() + n);
	}

	private void ensureCapacity(int n) {
		// Only writes grow the buffer; reads past the limit throw BufferUnderflowException from
		// ByteBuffer.
		if (_buffer.capacity() - _buffer.position() >= n)
			return;

		// At least doubles. Example: a full 1024-byte buffer asked for 4 bytes becomes 2048, while
		// a 3000-byte put at position 8 gets 3008.
		ByteBuffer grown = ByteBuffer.allocate(Math.max(_buffer.capacity() * 2, _buffer.position() + n));
		grown.order(ByteOrder.LITTLE_ENDIAN);
		// Copies only the bytes before the position, leaving grown positioned right after them so
		// writing resumes at the same offset. array() works because allocate always returns a heap
		// buffer.
		grown.put(_buffer.array(), 0, _buffer.position());
		_buffer = grown;
	}

	// getters

	public byte get() {
		return _buffer.get();
	}

	public void get(byte[] dst, int length) {
		_buffer.get(dst, 0, length);
	}

	public boolean getBool() {
		return _buffer.get() != 0;
	}

	public short getUint8() {
		// The mask makes the byte unsigned: 0xFF reads as 255, not -1.
		return (short) (_buffer.get() & 0xFF);
	}

	public int getUint16() {
		return _buffer.getShort() & 0xFFFF;
	}

	public long getUint32() {
		return _buffer.getInt() & 0xFFFFFFFFL;
	}

	public int getInt32() {
		return _buffer.getInt();
	}

	public BigInteger getInt64() {
		// The 64-bit value is signed; BigInteger only wraps it.
		return BigInteger.valueOf(_buffer.getLong());
	}

	public String getString() throws UnsupportedEncodingException {
		// The length prefix is used as given; a negative one makes the allocation throw
		// NegativeArraySizeException.
		byte[] bytes = new byte[_buffer.getInt()];
		_buffer.get(bytes);
		return new String(bytes, "UTF-8");
	}

	/**
	 * Reads exactly size bytes and cuts the text at the first NUL.
	 */
	public String getStringFixedSize(int size) {
		byte[] bytes = new byte[size];
		_buffer.get(bytes);
		int length = 0;
		// Example: a 32-byte field holding "Cam1" and then NULs decodes 4 bytes; with no NUL all
		// 32 are used.
		while (length < size && bytes[length] != 0)
			length++;
		try {
			return new String(bytes, 0, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a standard charset on every Java platform, so this fallback is not expected
			// to run.
			return new String(bytes, 0, length);
		}
	}

	// putters

	public void put(byte b) {
		ensureCapacity(1);
		_buffer.put(b);
	}

	public void put(byte[] src, int length) {
		put(src, 0, length);
	}

	public void put(byte[] src, int offset, int length) {
		ensureCapacity(length);
		_buffer.put(src, offset, length);
	}

	public void putUint8(int value) {
		put((byte) value);
	}

	public void putBool(boolean value) {
		put((byte) (value ? 1 : 0));
	}

	public void putUint16(int value) {
		// Only the low 16 bits go out: 70000 is written as 4464.
		putShort((short) value);
	}

	public void putShort(short value) {
		ensureCapacity(2);
		_buffer.putShort(value);
	}

	public void putUint32(long value) {
		// The cast keeps the low 32 bits. 4294967295 is written as the bytes of -1, which
		// getUint32 reads back as 4294967295.
		putInt((int) value);
	}

	public void putInt(int value) {
		ensureCapacity(4);
		_buffer.putInt(value);
	}

	public void putInt64(long value) {
		ensureCapacity(8);
		_buffer.putLong(value);
	}

	public void putString(String s) throws UnsupportedEncodingException {
		// The prefix counts UTF-8 bytes, not chars: "é" is written with length 2.
		byte[] bytes = s.getBytes("UTF-8");
		putInt(bytes.length);
		put(bytes, bytes.length);
	}

	public void putUint8s(short[] values, int count) {
		// Each short is narrowed to its low byte; count must not exceed values.length.
		for (int i = 0; i < count; i++)
			putUint8(values[i]);
	}

	public void putObject(ISerializable object) {
		object.writeTo(this);
	}
}
