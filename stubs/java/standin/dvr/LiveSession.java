package standin.dvr;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in DVR: a live connection. After login it sends the camera list and the
 * alarm-out list, then video (and a tone as audio) of the cameras the client asks for, in real
 * time, the clip over and over.
 */
class LiveSession extends Session {
	static final int MEDIA_FRAME = 0x101;
	static final int CAMERA_INFO = 0x102;
	static final int UPDATE_VIDEO_CHANNEL_MASK = 0x103;
	static final int PTZ_COMMAND = 0x104;
	static final int ALARM_COMMAND = 0x107;
	static final int UPDATE_AUDIO_CHANNEL_MASK = 0x10B;
	static final int QUERY_RESULT = 0x112;
	static final int PUSH_NOTIFY_COMMAND = 0x115;

	static final int CAMERA_INFO_LIST = 1;
	static final int CAMERA_INFO_STATUS = 6;
	static final int ALARM_CHANNEL = 1;
	static final int ALARM_CHANNEL_LIST = 2;
	static final int PTZ_TYPE_COMMAND = 1;
	static final int PUSH_STATUS_QUERY = 1;
	static final int PUSH_STATUS_ANSWER = 2;
	static final int PUSH_UPDATE_DEVICE = 3;
	static final int PUSH_RECENT_EVENT_QUERY = 4;

	static final int AUDIO_RATE = 8000;

	/** IMA ADPCM quantizer steps and their index changes. */
	private static final int[] STEP = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
		50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
		449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749,
		3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
		15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
	private static final int[] STEP_CHANGE = { -1, -1, -1, -1, 2, 4, 6, 8 };

	private volatile int _videoMask;
	private volatile int _audioMask;
	private long _toneSample;
	private int _predictor;
	private int _stepIndex;

	LiveSession(StandInDvr dvr, Socket socket) throws IOException {
		super(dvr, PROFILE_LIVE, socket);
	}

	@Override
	protected void loggedIn() {
		Wire.Out cameras = new Wire.Out(CAMERA_INFO).u8(CAMERA_INFO_LIST).u8(_dvr.cameraCount());
		for (int camera = 0; camera < _dvr.cameraCount(); camera++) {
			// number, title, status, covert level none, PTZ, audio, color
			cameras.u8(camera).fixed(_dvr.cameraTitles[camera], 32).u8(_dvr.cameraStatus(camera)).u8(1)
				.bool(true).bool(true).u8(0).u8(0).u8(0).u8(0);
		}
		send(cameras);

		Wire.Out alarms = new Wire.Out(ALARM_COMMAND).u8(ALARM_CHANNEL_LIST).u8(StandInDvr.ALARM_OUT_COUNT);
		for (int channel = 0; channel < StandInDvr.ALARM_OUT_COUNT; channel++)
			alarmBody(alarms.u8(channel), channel);
		send(alarms);

		StandInDvr.daemon(new Runnable() {
			@Override
			public void run() {
				stream();
			}
		});
	}

	private Wire.Out alarmBody(Wire.Out out, int channel) {
		return out.u8(channel).bool(true).bool(_dvr.alarmOut(channel)).u8(0).fixed("Alarm Out " + (channel + 1), 32);
	}

	void sendAlarmOut(int channel) {
		send(alarmBody(new Wire.Out(ALARM_COMMAND).u8(ALARM_CHANNEL), channel));
	}

	void sendCameraStatus(int camera, int status) {
		send(new Wire.Out(CAMERA_INFO).u8(CAMERA_INFO_STATUS).u8(camera).u8(status));
	}

	/**
	 * A camera's video starts at a key frame once it is asked for and normal. While its video runs
	 * and its audio is asked for, each frame period also brings that long a piece of the tone.
	 */
	private void stream() {
		List<Clip.Frame> frames = _dvr.clip.frames;
		long period = 1000 / _dvr.clip.fps;
		long next = System.currentTimeMillis();
		int started = 0;

		for (long count = 0; !closed(); count++) {
			Clip.Frame frame = frames.get((int) (count % frames.size()));
			long syncKeyId = count - (frame.index - frame.keyIndex);
			byte[] audio = null;

			for (int camera = 0; camera < _dvr.cameraCount(); camera++) {
				int bit = 1 << camera;
				if ((_videoMask & bit) == 0 || _dvr.cameraStatus(camera) != StandInDvr.STATUS_NORMAL) {
					started &= ~bit;
				} else if (frame.key || (started & bit) != 0) {
					started |= bit;
					send(mediaFrame(new Wire.Out(MEDIA_FRAME), frame, camera, 0, syncKeyId, LocalDateTime.now(), (count + 1) * period));
					if ((_audioMask & bit) != 0) {
						if (audio == null)
							audio = tone((int) (AUDIO_RATE * period / 1000));
						send(audioFrame(camera, audio, count, (count + 1) * period));
					}
				}
			}

			next += period;
			try {
				Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Audio frame: header as video (type 1, no picture size), the ADPCM block, then the codec info
	 * option (type 2): HiSilicon 3511, IMA ADPCM, 16 kb/s, each four characters read as a
	 * little-endian int.
	 */
	private Wire.Out audioFrame(int camera, byte[] block, long syncKeyId, long timeStampMs) {
		return new Wire.Out(MEDIA_FRAME).u16(1).u16(0).i32((int) syncKeyId).i32(1 << camera).i32(block.length).i64(0)
			.dateTime(LocalDateTime.now()).u16(0).u16(0).i32(1000).i64(timeStampMs).i32(1 << camera).i32(3 + 20).i64(0)
			.bytes(block).u8(2).u16(20).bytes("HiSi3511apcmima 16kb".getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * The next samples of the tone as one IMA ADPCM block: a header of 8 bytes (bytes 4-5 the
	 * predictor, little-endian, byte 6 the step index the block starts from), then two samples a
	 * byte, the first in the high nibble.
	 */
	private byte[] tone(int samples) {
		byte[] block = new byte[8 + samples / 2];
		block[4] = (byte) _predictor;
		block[5] = (byte) (_predictor >> 8);
		block[6] = (byte) _stepIndex;
		for (int i = 0; i < samples; i++) {
			int code = adpcm((int) (8000 * Math.sin(2 * Math.PI * StandInDvr.TONE_HZ * _toneSample++ / AUDIO_RATE)));
			block[8 + i / 2] |= i % 2 == 0 ? code << 4 : code;
		}
		return block;
	}

	/**
	 * A sample's 4-bit code; the predictor and step index then move as the decoder's will.
	 */
	private int adpcm(int sample) {
		int step = STEP[_stepIndex];
		int diff = Math.abs(sample - _predictor);
		int code = sample < _predictor ? 8 : 0;
		int delta = step >> 3;
		for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
			if (diff >= step) {
				code |= bit;
				diff -= step;
				delta += step;
			}
		}
		_predictor = Math.max(-32768, Math.min(32767, _predictor + ((code & 8) != 0 ? -delta : delta)));
		_stepIndex = Math.max(0, Math.min(STEP.length - 1, _stepIndex + STEP_CHANGE[code & 7]));
		return code;
	}

	@Override
	protected void handle(Wire.In message) {
		switch (message.type) {
		case UPDATE_VIDEO_CHANNEL_MASK:
			_videoMask = message.i32();
			break;

		case UPDATE_AUDIO_CHANNEL_MASK:
			_audioMask = message.i32();
			break;

		case ALARM_COMMAND:
			if (message.u8() == ALARM_CHANNEL) {
				int channel = message.u8();
				message.bool();
				_dvr.setAlarmOut(channel, message.bool());
			}
			break;

		case PTZ_COMMAND:
			if (message.u8() == PTZ_TYPE_COMMAND)
				_dvr.addPtzCommand(new StandInDvr.PtzCommand(message.u8(), message.u8(), message.u8()));
			break;

		case PUSH_NOTIFY_COMMAND:
			handlePush(message);
			break;

		default:
			break;
		}
	}

	private void handlePush(Wire.In message) {
		int command = message.u8();
		int deviceType = message.i32();
		String registrationId = message.string();

		switch (command) {
		case PUSH_UPDATE_DEVICE:
			_dvr.setPushDevice(registrationId, new StandInDvr.PushDevice(message.i32(), message.string()));
			break;

		case PUSH_STATUS_QUERY: {
			StandInDvr.PushDevice device = _dvr.pushDevice(registrationId);
			send(new Wire.Out(PUSH_NOTIFY_COMMAND).u8(PUSH_STATUS_ANSWER).i32(deviceType).string(registrationId)
				.i32(device != null ? device.eventMask : 0).string(device != null ? device.name : ""));
			break;
		}

		case PUSH_RECENT_EVENT_QUERY: {
			// The events since its last query that the device asked to be told of; none for an unknown device.
			StandInDvr.PushDevice device = _dvr.pushDevice(registrationId);
			List<StandInDvr.Event> events = new ArrayList<StandInDvr.Event>();
			for (StandInDvr.Event event : _dvr.recentEvents(registrationId)) {
				if (device != null && (event.type & device.eventMask) != 0)
					events.add(event);
			}

			// code OK, type event list, the whole interval, no flags
			Wire.Out result = new Wire.Out(QUERY_RESULT).i32(0).i32(0).i64(0).dateTime(LocalDateTime.of(9999, 12, 31, 23, 59, 59))
				.i32(0).i32(events.size());
			for (StandInDvr.Event event : events)
				result.i32(event.type).i32(event.channel).dateTime(event.time);
			send(result);
			break;
		}

		default:
			break;
		}
	}
}
