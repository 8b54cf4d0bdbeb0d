/*
 * Reads messages whose header gives the type and payload length as little-endian ints. The client
 * must open with SYNC, which gets a reply carrying the profile, a random key and device info. The
 * login is then checked against an MD5 of the password bytes and that key. On success the session
 * registers itself and passes every message except ALIVE to the subclass until the socket fails.
 * send writes each message whole under the output stream's lock, which subclasses also take
 * through sendLock().
 */
package standin.dvr;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * Part of the stand-in DVR: one client connection. It answers the SYNC handshake and the login,
 * then hands the profile's messages to the subclass.
 */
abstract class Session implements Runnable {
	static final int SYNC = 1;
	static final int LOGIN_REQUEST = 2;
	static final int LOGIN_RESPONSE = 3;
	static final int ALIVE = 7;

	static final int PROFILE_LIVE = 1;
	static final int PROFILE_PLAYBACK = 2;
	static final int PROFILE_SETUP = 3;

	static final int LOGIN_SUCCEED = 0;
	static final int LOGIN_UNKNOWN_USER = 1;
	static final int LOGIN_PASSWORD_MISMATCH = 2;

	private static final SecureRandom RANDOM = new SecureRandom();

	protected final StandInDvr _dvr;
	private final int _profile;
	private final Socket _socket;
	private final DataInputStream _in;
	private final OutputStream _out;

	static Session create(StandInDvr dvr, int profile, Socket socket) throws IOException {
		switch (profile) {
		case PROFILE_LIVE:
			return new LiveSession(dvr, socket);
		case PROFILE_PLAYBACK:
			return new PlaybackSession(dvr, socket);
		default:
			return new SetupSession(dvr, socket);
		}
	}

	protected Session(StandInDvr dvr, int profile, Socket socket) throws IOException {
		_dvr = dvr;
		_profile = profile;
		_socket = socket;
		_in = new DataInputStream(socket.getInputStream());
		_out = socket.getOutputStream();
	}

	protected abstract void loggedIn();

	protected abstract void handle(Wire.In message);

	@Override
	public void run() {
		try {
			if (read().type == SYNC && login()) {
				_dvr.sessions.add(this);
				loggedIn();
				while (true) {
					Wire.In message = read();
					if (message.type != ALIVE)
						handle(message);
					else
						_dvr.addAliveReply();
				}
			}
		} catch (IOException e) {
			// peer gone or stop()
		} finally {
			close();
		}
	}

	void close() {
		_dvr.sessions.remove(this);
		try {
			_socket.close();
		} catch (IOException e) {
		}
	}

	boolean closed() {
		return _socket.isClosed();
	}

	private Wire.In read() throws IOException {
		byte[] header = new byte[Wire.HEADER_SIZE];
		_in.readFully(header);
		ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		int type = buffer.getInt();
		byte[] payload = new byte[buffer.getInt()];
		_in.readFully(payload);
		return new Wire.In(type, payload);
	}

	/**
	 * Messages go out whole and in the order of the calls, from any thread.
	 */
	void send(Wire.Out message) {
		byte[] bytes = message.pack();
		synchronized (_out) {
			try {
				_out.write(bytes);
				_out.flush();
			} catch (IOException e) {
				close();
			}
		}
	}

	Object sendLock() {
		return _out;
	}

	private boolean login() throws IOException {
		int key = RANDOM.nextInt();
		String name = StandInDvr.NAME;
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);

		Wire.Out sync = new Wire.Out(SYNC).bytes("ISNP".getBytes(StandardCharsets.US_ASCII)).u8(1).u8(0).u8(1).u8(1);
		sync.u8(1).u16(1).u8(_profile);
		sync.u8(4).u16(4).i32(key);
		sync.u8(5).u16(6 + 6 + 4 + nameBytes.length).bytes(new byte[] { 2, 0, 0, 0, 0, 1 })
			.u8(_dvr.clip.height % 240 == 0 ? 1 : 2).u8(_dvr.cameraCount()).u8(_dvr.cameraCount()).u8(0).u8(0).u8(StandInDvr.ALARM_OUT_COUNT)
			.string(name);
		// Android push (device bit 2) for sensor, motion, video loss and system events
		sync.u8(23).u16(8).i32(2).i32(0x7FFF);
		send(sync);

		Wire.In request = read();
		if (request.type != LOGIN_REQUEST)
			return false;
		String user = request.string();
		byte[] digest = request.bytes(request.u8());

		int code;
		if (!user.equals(_dvr.userName))
			code = LOGIN_UNKNOWN_USER;
		else if (!Arrays.equals(digest, digest(_dvr.password, key)))
			code = LOGIN_PASSWORD_MISMATCH;
		else
			code = LOGIN_SUCCEED;

		send(new Wire.Out(LOGIN_RESPONSE).i32(code));
		return code == LOGIN_SUCCEED;
	}

	/**
	 * MD5 over the password's first bytes (at most 16) and the key in little-endian order.
	 */
	private static byte[] digest(String password, int key) {
		byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
		int length = Math.min(Math.min(password.length(), 16), bytes.length);
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(bytes, 0, length);
			md5.update(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(key).array());
			return md5.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Header of 64 bytes, the Annex-B picture, then the camera title option (type 1).
	 */
	Wire.Out mediaFrame(Wire.Out out, Clip.Frame frame, int channel, long mediaId, long syncKeyId,
			LocalDateTime time, long timeStampMs) {
		byte[] title = _dvr.cameraTitles[channel].getBytes(StandardCharsets.UTF_8);
		out.u16(0).u16(frame.index - frame.keyIndex).i32((int) syncKeyId).i32(1 << channel)
			.i32(frame.data.length).i64(mediaId).dateTime(time).u16(_dvr.clip.width).u16(_dvr.clip.height)
			.i32(1000).i64(timeStampMs).i32(1 << channel).i32(3 + title.length).i64(0);
		return out.bytes(frame.data).u8(1).u16(title.length).bytes(title);
	}
}
