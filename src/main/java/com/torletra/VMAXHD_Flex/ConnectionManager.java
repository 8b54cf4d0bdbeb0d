/*
 * Runs one background looper thread that resolves a host and port for each login request, then
 * hands the result to the main thread, which starts a login on the setup, live or playback service
 * of the bound network service. connect() stamps each request with a timestamp kept in
 * _lastConnectTimestamp, and stale work is dropped twice: the worker skips a request when a newer
 * one is already queued, and the main handler compares timestamps. Login-succeeded and
 * disconnected events come back through onReceiveMessage and go to the listener given to init(),
 * which must run before connect() or loggedOn().
 */
package com.torletra.VMAXHD_Flex;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.torletra.VMAXHD_Flex.networkservice.CommonService;
import com.torletra.VMAXHD_Flex.networkservice.INetworkListener;
import com.torletra.VMAXHD_Flex.networkservice.MessageUtility;
import com.torletra.VMAXHD_Flex.networkservice.NetworkService;
import com.torletra.VMAXHD_Flex.networkservice.NetworkServiceBinder;
import com.torletra.base.Assertion;
import com.torletra.network.NetworkClient;

import java.net.InetSocketAddress;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionManager extends Thread implements INetworkListener {
	/**
	 * An unresolvable host is also reported through disconnected, with reason
	 * DisconnectedByUnknownHost and a null message.
	 */
	public interface IConnectionManagerListener {
		public void loginSucceed(NetworkService.Type type);
		public void disconnected(NetworkService.Type type, NetworkClient.DisconnectionReason reason, String message);
	}

	private final static int CREATE_INETSOCKETADDRESS = 0;
	private final static int CONNECT = 1;
	private final static int NOTIFY_UNKNOWNHOST = 2;

	private static ReentrantLock _instanceLock = new ReentrantLock();
	private static ConnectionManager _instance = null;

	/**
	 * Volatile because the constructor busy-waits on it from the creating thread while run()
	 * assigns it on the worker thread.
	 */
	private static volatile Handler _handler = null;

	private IConnectionManagerListener _listener;
	private NetworkServiceBinder _networkService;
	/**
	 * The service last asked to log in, set while handling CONNECT and cleared on every reported
	 * disconnection, so connect() and disconnect() only cancel a login still in flight.
	 */
	private CommonService _serviceOnRequesting;
	/**
	 * -1 means no request is current; _mainHandler discards any message whose timestamp differs
	 * from this value.
	 */
	private long _lastConnectTimestamp = -1;

	/**
	 * Creates the instance under _instanceLock so two first callers cannot start two looper
	 * threads.
	 */
	public static ConnectionManager getInstance() {
		_instanceLock.lock();
		if(_instance == null) {
			_instance = new ConnectionManager();
		}
		_instanceLock.unlock();

		return _instance;
	}

	private ConnectionManager() {
		start();
		// connect() uses _handler, which run() creates on the new thread.
		while(_handler == null) Thread.yield();
	}

	public void init(NetworkServiceBinder networkService, IConnectionManagerListener listener) {
		_networkService = networkService;
		_networkService.setListener(this);

		_listener = listener;
		_serviceOnRequesting = null;
	}

	public void connect(Context context,
						NetworkService.Type type,
						String address, int port,
						String username, String password) {
		// Cancel any login still in flight before queuing the new one.
		if(_serviceOnRequesting != null) {
			_serviceOnRequesting.disconnect();
		}

		Message msg = Message.obtain();
		msg.what = CREATE_INETSOCKETADDRESS;
		msg.getData().putSerializable("ServiceType", type);
		msg.getData().putString("Address", address);
		msg.getData().putInt("Port", port);
		msg.getData().putString("Username", username);
		msg.getData().putString("Password", password);
		msg.getData().putBoolean("MobileNetworkEnabled", isMobileNetworkEnabled(context));

		// Keeping the stamp both here and in the message lets _mainHandler recognize results of
		// older requests and drop them.
		_lastConnectTimestamp = System.currentTimeMillis();
		msg.getData().putLong("Timestamp", _lastConnectTimestamp);

		_handler.sendMessage(msg);
	}

	public void disconnect() {
		if(_serviceOnRequesting != null) {
			_serviceOnRequesting.disconnect();
		}

		// Resetting to -1 makes any resolution still on its way to the main thread stale, so a
		// disconnect is not followed by a late login.
		resetLastConnectTimestamp();
	}

	public void networkConnectionLost() {
		if(_networkService != null) {
			_networkService.networkConnectionLost();
		}
	}

	/**
	 * Needs init() first. An unexpected type trips Assertion.assertFail and, if that returns,
	 * reports false.
	 */
	public boolean loggedOn(NetworkService.Type type) {
		boolean loggedOn;
		switch (type) {
			case Setup:
				loggedOn = _networkService.setupService().loggedOn();
				break;
			case Live:
				loggedOn = _networkService.liveService().loggedOn();
				break;
			case Playback:
				loggedOn = _networkService.playbackService().loggedOn();
				break;
			default:
				loggedOn = false;
				Assertion.assertFail();
				break;
		}

		return loggedOn;
	}

	@Override
	public void run() {
		// Looper.prepare must come before the Handler below is created, since it binds to this
		// thread's looper; Looper.loop then blocks here processing its queue.
		Looper.prepare();

		_handler = new Handler() {
			private void requestConnect(InetSocketAddress inetAddr, Message msg) {
				Message anotherMsg = Message.obtain();
				anotherMsg.copyFrom(msg);
				anotherMsg.what = CONNECT;
				anotherMsg.obj = inetAddr;
				_mainHandler.sendMessage(anotherMsg);
			}

			private void notifyUnknownHost(Message msg) {
				Message anotherMsg = Message.obtain();
				anotherMsg.copyFrom(msg);
				anotherMsg.what = NOTIFY_UNKNOWNHOST;
				_mainHandler.sendMessage(anotherMsg);
			}

			@Override
			public void handleMessage(Message msg) {
				// Only the newest pending request is resolved: if connect() is called three times
				// quickly, the first two are skipped because a later CREATE_INETSOCKETADDRESS is
				// still queued behind them, and only the third is resolved.
				if(_handler.hasMessages(CREATE_INETSOCKETADDRESS)) {
					Log.d("Playback", "a CREATE_INETSOCKETADDRESS message ignored");
					return;
				}

				if(msg.what == CREATE_INETSOCKETADDRESS) {
					// Resolution happens on this worker thread; a null result is reported to the
					// main thread as an unknown host.
					InetSocketAddress inetAddr = CommonService.createInetSocketAddress(msg.getData().getString("Address"),
																					   msg.getData().getInt("Port"));
					if(inetAddr != null) {
						requestConnect(inetAddr, msg);
					}
					else {
						notifyUnknownHost(msg);
					}
				}
			}
		};

		Looper.loop();
	}

	/**
	 * A field initializer, so it exists before the constructor body starts the worker thread that
	 * posts to it.
	 */
	private Handler _mainHandler = new Handler(Looper.getMainLooper()) {
		private void connect(NetworkService.Type type, InetSocketAddress inetAddr, String username, String password, boolean mobileNetworkEnabled) {
			switch (type) {
				case Setup:
					// Recorded so a later connect() or disconnect() can cancel this login.
					_serviceOnRequesting = _networkService.setupService();
					break;
				case Live:
					_serviceOnRequesting = _networkService.liveService();
					break;
				case Playback:
					_serviceOnRequesting = _networkService.playbackService();
					break;
				default:
					Assertion.assertFail();
					return;
			}

			_serviceOnRequesting.requestLogin(inetAddr, username, password, mobileNetworkEnabled);
		}

		private void notifyDisconnectedByUnknownHost(NetworkService.Type type) {
			handleDisconnectedMessage(type,
									  NetworkClient.DisconnectionReason.DisconnectedByUnknownHost,
									  null);
		}

		private boolean isLastConnectRequest(long timestamp) {
			return _lastConnectTimestamp == timestamp;
		}

		@Override
		public void handleMessage(Message msg) {
			// A mismatch means a newer connect() or a disconnect() superseded this request, so its
			// result is ignored.
			if(!isLastConnectRequest(msg.getData().getLong("Timestamp"))) {
				return;
			}

			switch (msg.what) {
				case CONNECT:
					connect((NetworkService.Type)msg.getData().getSerializable("ServiceType"),
							(InetSocketAddress)msg.obj,
							msg.getData().getString("Username"),
							msg.getData().getString("Password"),
							msg.getData().getBoolean("MobileNetworkEnabled"));
					break;
				case NOTIFY_UNKNOWNHOST:
					notifyDisconnectedByUnknownHost((NetworkService.Type)msg.getData().getSerializable("ServiceType"));
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onReceiveMessage(Message msg) {
		// arg1 carries the disconnection reason code and obj an optional text; other message types
		// are ignored.
		switch (msg.what) {
			case GC.NetworkMessage.LOGIN_SUCCEED:
				handleLoginSucceedMessage(MessageUtility.serviceType(msg));
				break;
			case GC.NetworkMessage.DISCONNECTED:
				handleDisconnectedMessage(MessageUtility.serviceType(msg),
										  NetworkClient.DisconnectionReason.parseDisconnectionReason(msg.arg1),
										  (String)msg.obj);
				break;
			default:
				break;
		}
	}

	private void handleLoginSucceedMessage(NetworkService.Type type) {
		_listener.loginSucceed(type);
	}

	private void handleDisconnectedMessage(NetworkService.Type type,
										   NetworkClient.DisconnectionReason reason,
										   String message) {
		_listener.disconnected(type, reason, message);

		// Clearing it stops later connect() or disconnect() calls from cancelling a service that
		// is already down.
		_serviceOnRequesting = null;
	}

	private boolean isMobileNetworkEnabled(Context context) {
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// Any Wi-Fi state other than fully enabled, including enabling or disabling, counts as
		// using the mobile network.
		return wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED;
	}

	private void resetLastConnectTimestamp() {
		_lastConnectTimestamp = -1;
	}
}
