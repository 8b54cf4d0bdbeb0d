package com.torletra.VMAXHD_Flex.networkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.torletra.VMAXHD_Flex.AndroidHost;
import com.torletra.VMAXHD_Flex.ConnectionManager;
import com.torletra.VMAXHD_Flex.IMonApplication;
import com.torletra.network.ISelectListener;
import com.torletra.network.NetworkClient.DisconnectionReason;
import com.torletra.network.SelectDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.dvr.StandInDvr;

/**
 * Logins through ConnectionManager to the stand-in DVR, and the ways a session ends.
 */
@RunWith (RobolectricTestRunner.class)
public class ConnectionTest implements ConnectionManager.IConnectionManagerListener {

	private static final int PORT = 21110;

	private StandInDvr _dvr;
	private IMonApplication _app;
	// Filled by the two callbacks and emptied by connect() or by a test before the step it checks,
	// so index 0 is the first event after the latest clear.
	private final List<String> _events = new ArrayList<String> ();

	@Override
	public void loginSucceed (NetworkService.Type type) {
		_events.add (type + " in");
	}

	@Override
	public void disconnected (NetworkService.Type type, DisconnectionReason reason, String message) {
		// A null message becomes the text "null", which refusedOrUnreachable expects.
		_events.add (type + " " + reason + " " + message);
	}

	@Before
	public void setUp () throws Exception {
		_dvr = new StandInDvr (PORT, "admin", "1234", "Cam1");
		_dvr.start ();
		_app = AndroidHost.bindNetworkService ();
		_app.setListener (() -> { });
		// The wait covers initialization finishing after initialize() returns, so networkService()
		// is read only once it is done.
		_app.initialize ();
		assertTrue (AndroidHost.waitFor (() -> _app.isInitialized (), 10000));
		ConnectionManager.getInstance ().init (_app.networkService (), this);
	}

	@After
	public void tearDown () {
		_dvr.stop ();
	}

	private String connect (NetworkService.Type type, int port, String password) throws InterruptedException {
		_events.clear ();
		ConnectionManager.getInstance ().connect (_app, type, "127.0.0.1", port, "admin", password);
		// Fails the test if no callback arrives within 10 s; only the first event is returned, and
		// any later ones stay in the list.
		assertTrue (AndroidHost.waitFor (() -> !_events.isEmpty (), 10000));
		return _events.get (0);
	}

	@Test
	public void eachTypeLogsIn () throws Exception {
		for (NetworkService.Type type : new NetworkService.Type[] { NetworkService.Type.Live, NetworkService.Type.Playback, NetworkService.Type.Setup }) {
			// Each type dials PORT offset by its ordinal, and the test passes only if that port
			// answers with a successful login.
			assertEquals (type + " in", connect (type, PORT + type.ordinal (), "1234"));
			assertTrue (ConnectionManager.getInstance ().loggedOn (type));
		}
	}

	@Test
	public void refusedOrUnreachable () throws Exception {
		// A wrong password comes back as a disconnection with a null message rather than a login.
		assertEquals ("Live DisconnectedByPasswordMismatch null", connect (NetworkService.Type.Live, PORT, "4321"));
		// Port 70000 is outside the 0 to 65535 TCP port range, and the failure is reported as
		// DisconnectedByUnknownHost.
		assertEquals ("Playback DisconnectedByUnknownHost null", connect (NetworkService.Type.Playback, 70000, "1234"));
	}

	@Test
	public void sessionEndsWhenTheNetworkOrTheDvrGoes () throws Exception {
		assertEquals ("Live in", connect (NetworkService.Type.Live, PORT, "1234"));
		_events.clear ();
		// Only the "Live DisconnectedBy" prefix is checked, so any disconnection reason passes.
		Intent lost = new Intent (ConnectivityManager.CONNECTIVITY_ACTION).putExtra (ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		_app.sendBroadcast (lost);
		assertTrue (AndroidHost.waitFor (() -> !_events.isEmpty (), 10000));
		assertTrue (_events.get (0), _events.get (0).startsWith ("Live DisconnectedBy"));
		assertTrue (!ConnectionManager.getInstance ().loggedOn (NetworkService.Type.Live));

		assertEquals ("Live in", connect (NetworkService.Type.Live, PORT, "1234"));
		_events.clear ();
		// Stopping the DVR must end the fresh Live session as well.
		_dvr.stop ();
		assertTrue (AndroidHost.waitFor (() -> !_events.isEmpty (), 10000));
		assertTrue (_events.get (0), _events.get (0).startsWith ("Live DisconnectedBy"));
	}

	/** A dispatcher's listener that notes what reaches it and holds the selector thread while it reads. */
	private static class Channel implements ISelectListener {
		/**
		 * Written from the selector thread while the test thread reads it.
		 */
		final List<String> events = new CopyOnWriteArrayList<String> ();
		/**
		 * reading opens as soon as received() starts; until release is counted down, the thread
		 * that called received() stays inside it.
		 */
		final CountDownLatch reading = new CountDownLatch (1);
		final CountDownLatch release = new CountDownLatch (1);

		public void connected (SocketChannel socketChannel) {
			events.add ("connected");
		}

		public void disconnected (String error) {
			events.add ("disconnected");
		}

		public void disconnected (SocketChannel socketChannel, String error) {
			events.add ("disconnected");
		}

		public boolean received (ByteBuffer readBuffer, int size, Object attachment) {
			events.add ("received " + size);
			reading.countDown ();
			try {
				// Waits at most 10 s, so a test that never releases still lets the dispatcher go
				// on.
				release.await (10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return true;
		}

		public boolean sent () {
			return true;
		}
	}

	@Test
	public void dispatcherKeepsAQuietChannelAndSendsWhileConnecting () throws Exception {
		// Port 0 lets the system pick a free port, which address then reuses for every connect.
		ServerSocket server = new ServerSocket (0, 2, InetAddress.getLoopbackAddress ());
		InetSocketAddress address = new InetSocketAddress (InetAddress.getLoopbackAddress (), server.getLocalPort ());
		SelectDispatcher dispatcher = new SelectDispatcher ();
		try {
			// Nothing sent on connecting: the channel stays open and reads what the peer sends.
			Channel quiet = new Channel ();
			dispatcher.connect (address, quiet);
			Socket quietPeer = server.accept ();
			assertTrue (AndroidHost.waitFor (() -> quiet.events.contains ("connected"), 10000));
			quietPeer.getOutputStream ().write (new byte[3]);
			// Once this returns, the selector thread is held inside quiet.received(), so the next
			// connects and the send can only be queued.
			assertTrue (quiet.reading.await (10, TimeUnit.SECONDS));

			// Sent before the selector thread has even begun the connect, and a second connect behind
			// it: the requests wait for the thread, and each channel keeps its own listener.
			Channel eager = new Channel ();
			Channel other = new Channel ();
			// connect()'s result names the new channel to send(), so the two bytes are queued
			// before that channel has even begun connecting.
			dispatcher.send (ByteBuffer.wrap (new byte[] { 7, 8 }), dispatcher.connect (address, eager));
			dispatcher.connect (address, other);
			quiet.release.countDown ();
			// eager's connect was queued first, so the first accepted socket is taken as its peer;
			// the second belongs to other and is only accepted.
			Socket eagerPeer = server.accept ();
			server.accept ();
			eagerPeer.setSoTimeout (10000);
			// Byte 7 arriving shows that the data sent before the connect reached the peer once
			// the connect was done.
			assertEquals (7, eagerPeer.getInputStream ().read ());
			// After its first entry, "connected", the quiet channel saw exactly its 3 bytes and no
			// disconnection.
			assertEquals ("[received 3]", quiet.events.subList (1, quiet.events.size ()).toString ());
			assertEquals ("[connected]", eager.events.toString ());
			assertTrue (AndroidHost.waitFor (() -> other.events.contains ("connected"), 10000));
		} finally {
			// Runs even when an assertion fails, before the server socket is closed.
			dispatcher.cleanup ();
			server.close ();
		}
	}
}
