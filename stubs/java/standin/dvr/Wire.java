package standin.dvr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * Part of the stand-in DVR: builds and reads messages of the wire format (8-byte header u32 type,
 * u32 payload length; little-endian; string = u32 length + UTF-8).
 */
final class Wire {
	static final int HEADER_SIZE = 8;

	private Wire() {
	}

	/**
	 * A DateTime as one comparable number yyyyMMddHHmmss; the wire's sentinels (month 0) need no
	 * valid calendar date this way.
	 */
	static long key(int year, int month, int day, int hour, int minute, int second) {
		return ((((year * 100L + month) * 100 + day) * 100 + hour) * 100 + minute) * 100 + second;
	}

	static long key(LocalDateTime t) {
		return key(t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond());
	}

	static final class Out {
		private ByteBuffer _buffer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);

		Out(int type) {
			_buffer.putInt(type).putInt(0);
		}

		private ByteBuffer room(int size) {
			if (_buffer.remaining() < size) {
				ByteBuffer larger = ByteBuffer.allocate(Math.max(_buffer.capacity() * 2, _buffer.position() + size)).order(ByteOrder.LITTLE_ENDIAN);
				_buffer.flip();
				_buffer = larger.put(_buffer);
			}
			return _buffer;
		}

		Out u8(int value) {
			room(1).put((byte) value);
			return this;
		}

		Out bool(boolean value) {
			return u8(value ? 1 : 0);
		}

		Out u16(int value) {
			room(2).putShort((short) value);
			return this;
		}

		Out i32(int value) {
			room(4).putInt(value);
			return this;
		}

		Out i64(long value) {
			room(8).putLong(value);
			return this;
		}

		Out bytes(byte[] value) {
			room(value.length).put(value);
			return this;
		}

		Out string(String value) {
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			return i32(bytes.length).bytes(bytes);
		}

		Out fixed(String value, int size) {
			return bytes(Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), size));
		}

		Out date(LocalDateTime t) {
			return u16(t.getYear()).u8(t.getMonthValue()).u8(t.getDayOfMonth());
		}

		Out dateTime(LocalDateTime t) {
			return date(t).u8(t.getHour()).u8(t.getMinute()).u8(t.getSecond()).u8(0);
		}

		Out dateTime(long key) {
			return u16((int) (key / 10000000000L)).u8((int) (key / 100000000 % 100)).u8((int) (key / 1000000 % 100))
				.u8((int) (key / 10000 % 100)).u8((int) (key / 100 % 100)).u8((int) (key % 100)).u8(0);
		}

		/**
		 * Position = int64 recording id, int64 frame index.
		 */
		Out position(long recordingId, long frameIndex) {
			return i64(recordingId).i64(frameIndex);
		}

		byte[] pack() {
			_buffer.putInt(4, _buffer.position() - HEADER_SIZE);
			return Arrays.copyOf(_buffer.array(), _buffer.position());
		}
	}

	static final class In {
		final int type;
		private final ByteBuffer _buffer;

		In(int type, byte[] payload) {
			this.type = type;
			_buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
		}

		int remaining() {
			return _buffer.remaining();
		}

		int u8() {
			return _buffer.get() & 0xFF;
		}

		boolean bool() {
			return u8() != 0;
		}

		int u16() {
			return _buffer.getShort() & 0xFFFF;
		}

		int i32() {
			return _buffer.getInt();
		}

		long i64() {
			return _buffer.getLong();
		}

		byte[] bytes(int size) {
			byte[] bytes = new byte[size];
			_buffer.get(bytes);
			return bytes;
		}

		String string() {
			return new String(bytes(i32()), StandardCharsets.UTF_8);
		}

		/**
		 * A Date as the key of its first or last second.
		 */
		long date(boolean endOfDay) {
			int year = u16(), month = u8(), day = u8();
			return endOfDay ? key(year, month, day, 23, 59, 59) : key(year, month, day, 0, 0, 0);
		}

		long dateTime() {
			long key = key(u16(), u8(), u8(), u8(), u8(), u8());
			u8();
			return key;
		}
	}
}
