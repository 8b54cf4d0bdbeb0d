package standin.dvr;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for a real DVR (none can be had here), speaking what the app's network clients
 * speak, on 127.0.0.1: live profile on port, playback on port+1, setup on port+2. It holds one
 * recording, the clip stubs/clip.h264 recorded on every camera from a fixed date and time.
 *
 * Run from the project root: java -cp target/classes standin.dvr.StandInDvr port user password
 * title ... (one title per camera)
 */
public class StandInDvr {
	public static final String CLIP = "stubs/clip.h264";
	public static final LocalDateTime DEFAULT_RECORDED_AT = LocalDateTime.of(2024, 3, 15, 10, 0, 0);
	public static final int ALARM_OUT_COUNT = 4;
	public static final String NAME = "Stand-in DVR";
	public static final long ALIVE_PERIOD_MS = 5000;
	/** The tone the cameras hear, IMA ADPCM at 8 kHz. */
	public static final int TONE_HZ = 400;

	/** Camera status codes (as on the wire). */
	public static final int STATUS_NORMAL = 1;
	public static final int STATUS_VIDEO_LOSS = 2;
	public static final int STATUS_INACTIVE = 3;

	public static final class PtzCommand {
		public final int channel;
		public final int command;
		public final int action;

		PtzCommand(int channel, int command, int action) {
			this.channel = channel;
			this.command = command;
			this.action = action;
		}
	}

	public static final class PushDevice {
		public final int eventMask;
		public final String name;

		PushDevice(int eventMask, String name) {
			this.eventMask = eventMask;
			this.name = name;
		}
	}

	/** type: the event bit as pushed (1 sensor, 2 motion, 4 video loss, 8 text in, ...). */
	public static final class Event {
		public final int type;
		public final int channel;
		public final LocalDateTime time;

		Event(int type, int channel, LocalDateTime time) {
			this.type = type;
			this.channel = channel;
			this.time = time;
		}
	}

	public static final class MouseInput {
		public final int state;
		public final int button;
		public final int x;
		public final int y;

		MouseInput(int state, int button, int x, int y) {
			this.state = state;
			this.button = button;
			this.x = x;
			this.y = y;
		}
	}

	final int port;
	final String userName;
	final String password;
	final String[] cameraTitles;
	final LocalDateTime recordedAt;
	final Clip clip;

	private final int[] _cameraStatus;
	private final boolean[] _alarmOut = new boolean[ALARM_OUT_COUNT];
	private final List<PtzCommand> _ptzCommands = new ArrayList<PtzCommand>();
	private final Map<String, PushDevice> _pushDevices = new HashMap<String, PushDevice>();
	private final Map<String, Integer> _recentQueried = new HashMap<String, Integer>();
	private final List<Event> _events = new ArrayList<Event>();
	private final List<MouseInput> _mouseInputs = new ArrayList<MouseInput>();

	final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final List<ServerSocket> _servers = new ArrayList<ServerSocket>();
	private volatile boolean _running;
	private volatile long _alivePeriod = ALIVE_PERIOD_MS;
	private int _aliveReplies;

	public StandInDvr(int port, String userName, String password, String... cameraTitles) throws IOException {
		this(port, userName, password, DEFAULT_RECORDED_AT, cameraTitles);
	}

	public StandInDvr(int port, String userName, String password, LocalDateTime recordedAt, String... cameraTitles) throws IOException {
		this(port, userName, password, recordedAt, Paths.get(CLIP), cameraTitles);
	}

	public StandInDvr(int port, String userName, String password, LocalDateTime recordedAt, Path clip, String... cameraTitles) throws IOException {
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.cameraTitles = cameraTitles.clone();
		this.recordedAt = recordedAt;
		this.clip = new Clip(clip);
		_cameraStatus = new int[cameraTitles.length];
		Arrays.fill(_cameraStatus, STATUS_NORMAL);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length < 4) {
			System.err.println("usage: StandInDvr port user password title ... (one title per camera)");
			return;
		}

		new StandInDvr(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length)).start();
		System.out.println(NAME + " on 127.0.0.1:" + args[0] + " (live), +1 (playback), +2 (setup)");
		// serve until killed
		Thread.currentThread().join();
	}

	public synchronized void start() throws IOException {
		for (int profile = Session.PROFILE_LIVE; profile <= Session.PROFILE_SETUP; profile++) {
			final ServerSocket server = new ServerSocket(port + profile - 1, 8, InetAddress.getByName("127.0.0.1"));
			final int serverProfile = profile;
			_servers.add(server);
			daemon(new Runnable() {
				@Override
				public void run() {
					try {
						while (true)
							daemon(Session.create(StandInDvr.this, serverProfile, server.accept()));
					} catch (IOException e) {
						// closed by stop()
					}
				}
			});
		}

		_running = true;
		daemon(new Runnable() {
			@Override
			public void run() {
				try {
					while (_running) {
						Thread.sleep(_alivePeriod);
						for (Session session : sessions)
							session.send(new Wire.Out(Session.ALIVE));
					}
				} catch (InterruptedException e) {
				}
			}
		});
	}

	public synchronized void stop() {
		for (ServerSocket server : _servers) {
			try {
				server.close();
			} catch (IOException e) {
			}
		}
		_servers.clear();
		for (Session session : sessions)
			session.close();
		_running = false;
	}

	static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, NAME);
		thread.setDaemon(true);
		thread.start();
	}

	int cameraCount() {
		return cameraTitles.length;
	}

	public LocalDateTime recordedAt() {
		return recordedAt;
	}

	public int frameCount() {
		return clip.frames.size();
	}

	public int fps() {
		return clip.fps;
	}

	public synchronized int cameraStatus(int camera) {
		return _cameraStatus[camera];
	}

	/**
	 * Live viewers get the change at once; a camera that is not normal sends no video.
	 */
	public void setCameraStatus(int camera, int status) {
		synchronized (this) {
			_cameraStatus[camera] = status;
		}
		for (Session session : sessions) {
			if (session instanceof LiveSession)
				((LiveSession) session).sendCameraStatus(camera, status);
		}
	}

	public synchronized boolean alarmOut(int channel) {
		return _alarmOut[channel];
	}

	void setAlarmOut(int channel, boolean on) {
		synchronized (this) {
			if (channel >= ALARM_OUT_COUNT)
				return;
			_alarmOut[channel] = on;
		}
		for (Session session : sessions) {
			if (session instanceof LiveSession)
				((LiveSession) session).sendAlarmOut(channel);
		}
	}

	/**
	 * How often it sends Alive (set before start()).
	 */
	public void setAlivePeriod(long ms) {
		_alivePeriod = ms;
	}

	/**
	 * The Alive messages clients sent back, on all connections.
	 */
	public synchronized int aliveReplies() {
		return _aliveReplies;
	}

	synchronized void addAliveReply() {
		_aliveReplies++;
	}

	public synchronized List<PtzCommand> ptzCommands() {
		return new ArrayList<PtzCommand>(_ptzCommands);
	}

	synchronized void addPtzCommand(PtzCommand command) {
		_ptzCommands.add(command);
	}

	/**
	 * Null until the device with this registration id has sent its settings.
	 */
	public synchronized PushDevice pushDevice(String registrationId) {
		return _pushDevices.get(registrationId);
	}

	synchronized void setPushDevice(String registrationId, PushDevice device) {
		_pushDevices.put(registrationId, device);
	}

	public synchronized void addEvent(int type, int channel, LocalDateTime time) {
		_events.add(new Event(type, channel, time));
	}

	public synchronized List<Event> events() {
		return new ArrayList<Event>(_events);
	}

	/**
	 * The events added since this device's last recent-event query (the app keeps those it got).
	 */
	synchronized List<Event> recentEvents(String registrationId) {
		Integer from = _recentQueried.put(registrationId, _events.size());
		return new ArrayList<Event>(_events.subList(from != null ? from : 0, _events.size()));
	}

	public synchronized List<MouseInput> mouseInputs() {
		return new ArrayList<MouseInput>(_mouseInputs);
	}

	synchronized void addMouseInput(MouseInput input) {
		_mouseInputs.add(input);
	}
}
