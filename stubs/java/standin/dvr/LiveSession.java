package standin.dvr;

import java.io.IOException;
import java.net.Socket;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in DVR: a live connection. After login it sends the camera list and the
 * alarm-out list, then video of the cameras the client asks for, in real time, the clip over and
 * over.
 */
class LiveSession extends Session {
	static final int MEDIA_FRAME = 0x101;
	static final int CAMERA_INFO = 0x102;
	static final int UPDATE_VIDEO_CHANNEL_MASK = 0x103;
	static final int PTZ_COMMAND = 0x104;
	static final int ALARM_COMMAND = 0x107;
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

	private volatile int _videoMask;

	LiveSession(StandInDvr dvr, Socket socket) throws IOException {
		super(dvr, PROFILE_LIVE, socket);
	}

	@Override
	protected void loggedIn() {
		Wire.Out cameras = new Wire.Out(CAMERA_INFO).u8(CAMERA_INFO_LIST).u8(_dvr.cameraCount());
		for (int camera = 0; camera < _dvr.cameraCount(); camera++) {
			// number, title, status, covert level none, PTZ, no audio, color
			cameras.u8(camera).fixed(_dvr.cameraTitles[camera], 32).u8(_dvr.cameraStatus(camera)).u8(1)
				.bool(true).bool(false).u8(0).u8(0).u8(0).u8(0);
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
	 * A camera's video starts at a key frame once it is asked for and normal.
	 */
	private void stream() {
		List<Clip.Frame> frames = _dvr.clip.frames;
		long period = 1000 / _dvr.clip.fps;
		long next = System.currentTimeMillis();
		int started = 0;

		for (long count = 0; !closed(); count++) {
			Clip.Frame frame = frames.get((int) (count % frames.size()));
			long syncKeyId = count - (frame.index - frame.keyIndex);

			for (int camera = 0; camera < _dvr.cameraCount(); camera++) {
				int bit = 1 << camera;
				if ((_videoMask & bit) == 0 || _dvr.cameraStatus(camera) != StandInDvr.STATUS_NORMAL) {
					started &= ~bit;
				} else if (frame.key || (started & bit) != 0) {
					started |= bit;
					send(mediaFrame(new Wire.Out(MEDIA_FRAME), frame, camera, 0, syncKeyId, LocalDateTime.now(), (count + 1) * period));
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

	@Override
	protected void handle(Wire.In message) {
		switch (message.type) {
		case UPDATE_VIDEO_CHANNEL_MASK:
			_videoMask = message.i32();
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
