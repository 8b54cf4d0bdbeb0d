/*
 * Serves one recording made of the clip's frames, on every camera that fits the camera-count mask.
 * Calendars, time slices, sections and paged event lists are answered straight from the message
 * handler. Play, step and jump requests instead build a list of (frame, visible) items and hand it
 * to a Stream thread. Each new Stream cancels the one before it, sends its frames paced by speed,
 * keeps the last visible frame as the position that steps start from, and ends with a PAUSE giving
 * its reason. The handler and Stream share _position and _stream under sendLock().
 */
package standin.dvr;

import java.io.IOException;
import java.net.Socket;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the stand-in DVR: a playback connection over its one recording, the clip on every
 * camera from recordedAt. Positions are (recording 1, frame index); the recording is section 1.
 */
class PlaybackSession extends Session {
	static final int RECORDING_CALENDAR = 0x201;
	static final int RECORDING_TIME_SLICE_LIST = 0x202;
	static final int EVENT_LIST = 0x203;
	static final int RECORDING_SECTION_LIST = 0x204;
	static final int MEDIA_FRAME = 0x205;
	static final int PLAY = 0x206;
	static final int PAUSE = 0x207;
	static final int EVENT_CALENDAR = 0x209;
	static final int EVENT_LIST_CONTINUE = 0x20A;
	static final int JUMP_TO_POSITION = 0x20B;
	static final int JUMP_TO_NEAR_POSITION = 0x20C;

	static final int PLAY_STEP = 2;
	static final int PLAY_JUMP_TO_TIME = 3;
	static final int BACKWARD = 2;

	static final int PAUSE_USER_REQUEST = 1;
	static final int PAUSE_NOT_FOUND = 2;
	static final int PAUSE_END_OF_DATA = 3;
	static final int PAUSE_STEP = 4;
	static final int PAUSE_NEAR_JUMP = 7;

	static final long RECORDING_ID = 1;
	static final int SECTION_ID = 1;
	/** How far frames go out ahead of their time, so the end arrives while the client still has frames queued. */
	private static final long LEAD_MS = 600;

	private final List<Clip.Frame> _frames;
	private final int _recordingMask;
	private int _mask;
	/** The frame last shown; -1 before any. */
	private int _position = -1;
	private Stream _stream;

	private List<Integer> _eventList = new ArrayList<Integer>();
	private int _eventOffset;
	private int _eventPage;

	PlaybackSession(StandInDvr dvr, Socket socket) throws IOException {
		super(dvr, PROFILE_PLAYBACK, socket);
		_frames = dvr.clip.frames;
		_recordingMask = (int) ((1L << dvr.cameraCount()) - 1);
	}

	@Override
	protected void loggedIn() {
	}

	private LocalDateTime time(int index) {
		return _dvr.recordedAt.plusNanos(index * 1000000000L / _dvr.clip.fps);
	}

	private long key(int index) {
		return Wire.key(time(index));
	}

	private long timeStamp(int index) {
		return 1000 + index * 1000L / _dvr.clip.fps;
	}

	private int last() {
		return _frames.size() - 1;
	}

	/**
	 * The first frame at or after the time; -1 past the end.
	 */
	private int frameAt(long key) {
		for (int i = 0; i <= last(); i++) {
			if (key(i) >= key)
				return i;
		}
		return -1;
	}

	private int frameOf(long recordingId, long frameIndex) {
		return recordingId == RECORDING_ID && frameIndex >= 0 && frameIndex <= last() ? (int) frameIndex : -1;
	}

	private boolean recorded(long from, long to) {
		return from <= key(last()) && key(0) <= to;
	}

	private static int playbackEventType(int type) {
		// event bits as pushed (sensor 1, motion 2) to the playback event mask (motion 1, sensor 2)
		switch (type) {
		case 1:
			return 2;
		case 2:
			return 1;
		case 4:
		case 8:
			return type;
		default:
			return 0;
		}
	}

	@Override
	protected void handle(Wire.In message) {
		synchronized (sendLock()) {
			switch (message.type) {
			case RECORDING_CALENDAR:
			case EVENT_CALENDAR:
				sendCalendar(message.type, message.date(false), message.date(true));
				break;

			case RECORDING_TIME_SLICE_LIST: {
				long from = message.dateTime(), to = message.dateTime();
				int mask = message.i32() & _recordingMask;
				Wire.Out slices = new Wire.Out(RECORDING_TIME_SLICE_LIST);
				if (mask != 0 && recorded(from, to))
					slices.i32(1).i32(SECTION_ID).dateTime(time(0)).dateTime(time(last())).i32(mask);
				else
					slices.i32(0);
				send(slices);
				break;
			}

			case RECORDING_SECTION_LIST: {
				int mask = message.i32();
				long from = message.dateTime(), to = message.dateTime();
				boolean found = (mask & _recordingMask) != 0 && recorded(from, to);
				Wire.Out sections = new Wire.Out(RECORDING_SECTION_LIST).i32(mask).dateTime(from).dateTime(to);
				send(found ? sections.i32(1).i32(SECTION_ID) : sections.i32(0));
				break;
			}

			case EVENT_LIST:
				requestEventList(message.dateTime(), message.dateTime(), message.i32(), message.i32(), message.i32());
				break;

			case EVENT_LIST_CONTINUE: {
				boolean forward = message.bool();
				int max = message.i32();
				_eventOffset = forward ? _eventOffset + _eventPage : Math.max(0, _eventOffset - max);
				sendEventList(max);
				break;
			}

			case PLAY:
				requestPlay(message.i32(), message.dateTime(), message.dateTime(), message.i32(), message.i32(), message.i32());
				break;

			case JUMP_TO_POSITION: {
				int target = frameOf(message.i64(), message.i64());
				message.i64();
				if (message.remaining() >= 4)
					_mask = message.i32() & _recordingMask;
				show(target);
				break;
			}

			case JUMP_TO_NEAR_POSITION: {
				int target = frameOf(message.i64(), message.i64());
				long near = message.dateTime();
				message.i32();
				_mask = message.i32() & _recordingMask;
				show(target >= 0 ? target : frameAt(near));
				break;
			}

			case PAUSE: {
				int position = frameOf(message.i64(), message.i64());
				if (position >= 0)
					_position = position;
				// answered only while a stream runs
				if (_stream != null) {
					_stream.cancelled = true;
					_stream = null;
					send(new Wire.Out(PAUSE).i32(PAUSE_USER_REQUEST));
				}
				break;
			}

			default:
				break;
			}
		}
	}

	private void sendCalendar(int type, long from, long to) {
		Set<LocalDate> dates = new LinkedHashSet<LocalDate>();
		if (type == RECORDING_CALENDAR) {
			for (int i = 0; i <= last(); i++)
				dates.add(time(i).toLocalDate());
		} else {
			for (StandInDvr.Event event : _dvr.events()) {
				if (playbackEventType(event.type) != 0 && recorded(Wire.key(event.time), Wire.key(event.time)))
					dates.add(event.time.toLocalDate());
			}
		}

		List<LocalDate> inRange = new ArrayList<LocalDate>();
		for (LocalDate date : dates) {
			long key = Wire.key(date.atStartOfDay());
			if (key <= to && from <= key)
				inRange.add(date);
		}
		Wire.Out calendar = new Wire.Out(type).i32(inRange.size());
		for (LocalDate date : inRange)
			calendar.date(date.atStartOfDay());
		send(calendar);
	}

	/**
	 * The held events inside the recording that have a playback type, filtered by the request.
	 */
	private void requestEventList(long from, long to, int channelMask, int eventMask, int max) {
		List<StandInDvr.Event> events = _dvr.events();
		_eventList = new ArrayList<Integer>();
		for (int i = 0; i < events.size(); i++) {
			StandInDvr.Event event = events.get(i);
			long key = Wire.key(event.time);
			if ((playbackEventType(event.type) & eventMask) != 0 && (channelMask & (1 << event.channel)) != 0
					&& from <= key && key <= to && recorded(key, key))
				_eventList.add(i);
		}
		_eventOffset = 0;
		sendEventList(max);
	}

	private void sendEventList(int max) {
		List<StandInDvr.Event> events = _dvr.events();
		int end = max > 0 ? Math.min(_eventList.size(), _eventOffset + max) : _eventList.size();
		_eventPage = Math.max(0, end - _eventOffset);

		Wire.Out list = new Wire.Out(EVENT_LIST).bool(_eventOffset > 0).bool(end < _eventList.size()).i32(_eventPage);
		for (int i = _eventOffset; i < end; i++) {
			StandInDvr.Event event = events.get(_eventList.get(i));
			list.u8(playbackEventType(event.type)).u8(_eventList.get(i)).i32(1 << event.channel).dateTime(event.time)
				.i64(RECORDING_ID).position(RECORDING_ID, frameAt(Wire.key(event.time)));
		}
		send(list);
	}

	private void requestPlay(int type, long from, long to, int mask, int direction, int argument1) {
		_mask = mask & _recordingMask;
		List<int[]> items = new ArrayList<int[]>();

		if (type == PLAY_STEP) {
			int target = direction == BACKWARD ? _position - 1 : _position + 1;
			if (target < 0 || target > last())
				stream(items, 0, PAUSE_END_OF_DATA);
			else
				stream(showItems(target), 0, PAUSE_STEP);
		} else if (type == PLAY_JUMP_TO_TIME) {
			show(frameAt(from));
		} else if (direction == BACKWARD) {
			// key frames only, back to the start of the interval
			int first = from >= key(0) ? frameAt(from) : 0;
			for (int i = _position - 1; i >= 0 && first >= 0 && i >= first; i--) {
				if (_frames.get(i).key)
					items.add(new int[] { i, 1 });
			}
			stream(items, Math.max(1, argument1), PAUSE_END_OF_DATA);
		} else {
			int start = from >= key(0) ? frameAt(from) : _position + 1;
			if (start >= 0 && start <= last()) {
				for (int i = _frames.get(start).keyIndex; i <= last() && key(i) <= to; i++)
					items.add(new int[] { i, i >= start ? 1 : 0 });
			}
			stream(items, Math.max(1, argument1), PAUSE_END_OF_DATA);
		}
	}

	/**
	 * A picture is shown with the frames it needs from its key frame on, sent as not visible.
	 */
	private List<int[]> showItems(int target) {
		List<int[]> items = new ArrayList<int[]>();
		for (int i = _frames.get(target).keyIndex; i <= target; i++)
			items.add(new int[] { i, i == target ? 1 : 0 });
		return items;
	}

	private void show(int target) {
		if (target < 0)
			stream(new ArrayList<int[]>(), 0, PAUSE_NOT_FOUND);
		else
			stream(showItems(target), 0, PAUSE_NEAR_JUMP);
	}

	private void stream(List<int[]> items, int speed, int endReason) {
		if (_stream != null)
			_stream.cancelled = true;
		_stream = new Stream(items, speed, endReason, _mask);
		StandInDvr.daemon(_stream);
	}

	/**
	 * Sends its frames (paced by speed, none for 0) then the pause that ends them, unless a pause
	 * request or the next request cancels it first.
	 */
	private final class Stream implements Runnable {
		private final List<int[]> _items;
		private final int _speed;
		private final int _endReason;
		private final int _channels;
		volatile boolean cancelled;

		Stream(List<int[]> items, int speed, int endReason, int channels) {
			_items = items;
			_speed = speed;
			_endReason = endReason;
			_channels = channels;
		}

		@Override
		public void run() {
			long start = System.currentTimeMillis();
			long firstTimeStamp = -1;

			for (int[] item : _items) {
				Clip.Frame frame = _frames.get(item[0]);
				boolean visible = item[1] == 1;

				if (_speed > 0 && visible) {
					if (firstTimeStamp < 0)
						firstTimeStamp = timeStamp(item[0]);
					long due = start + Math.abs(timeStamp(item[0]) - firstTimeStamp) / _speed - LEAD_MS;
					try {
						Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
					} catch (InterruptedException e) {
						return;
					}
				}

				synchronized (sendLock()) {
					if (cancelled || closed())
						return;
					for (int camera = 0; camera < _dvr.cameraCount(); camera++) {
						if ((_channels & (1 << camera)) != 0) {
							Wire.Out out = new Wire.Out(MEDIA_FRAME).bool(visible).position(RECORDING_ID, frame.index);
							send(mediaFrame(out, frame, camera, RECORDING_ID, frame.keyIndex, time(frame.index), timeStamp(frame.index)));
						}
					}
					if (visible)
						_position = frame.index;
				}
			}

			synchronized (sendLock()) {
				if (!cancelled) {
					_stream = null;
					send(new Wire.Out(PAUSE).i32(_endReason));
				}
			}
		}
	}
}
