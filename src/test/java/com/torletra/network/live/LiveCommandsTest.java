/*
 * Starts a StandInDvr with three cameras, binds the app's network service, logs the live service
 * in and makes the test its listener. onReceiveMessage records the first channel of each live
 * frame and copies each push-notify answer. The tests send a channel mask or push settings and
 * wait for these records, or the DVR's own state, to change.
 */
package com.torletra.network.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.torletra.VMAXHD_Flex.GC;
import com.torletra.VMAXHD_Flex.AndroidHost;
import com.torletra.VMAXHD_Flex.IMonApplication;
import com.torletra.VMAXHD_Flex.networkservice.INetworkListener;
import com.torletra.VMAXHD_Flex.networkservice.LiveService;
import com.torletra.base.BitMask32;
import com.torletra.media.MediaFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import standin.dvr.StandInDvr;

/**
 * The live commands the app sends, as the stand-in DVR reads them, and the DVR's answers as the
 * live service keeps them.
 */
@RunWith (RobolectricTestRunner.class)
public class LiveCommandsTest implements INetworkListener {

	private static final int PORT = 21120;

	private StandInDvr _dvr;
	private LiveService _live;
	// Concurrent and sorted: listener calls and test reads can run on different threads, and the
	// order keeps toString fixed, such as "[0]".
	private final Set<Integer> _framesOf = new ConcurrentSkipListSet<Integer> ();
	// volatile so the waitFor lambdas see the answer the listener stores.
	private volatile Message _answer;

	@Override
	public void onReceiveMessage (Message msg) {
		if (msg.what == GC.NetworkMessage.LIVE_MEDIA_FRAME_RECEIVED)
			_framesOf.add (((MediaFrame) msg.obj).firstChannel ());
		else if (msg.what == GC.NetworkMessage.PUSH_NOTIFY_COMMAND_RECEIVED)
			_answer = Message.obtain (msg);
	}

	@Before
	public void setUp () throws Exception {
		_dvr = new StandInDvr (PORT, "admin", "1234", "Cam1", "Cam2", "Cam3");
		_dvr.start ();
		IMonApplication app = AndroidHost.bindNetworkService ();
		app.setListener (() -> { });
		app.initialize ();
		assertTrue (AndroidHost.waitFor (() -> app.isInitialized (), 10000));
		_live = app.liveService ();
		_live.setListener (this);
		_live.requestLogin (new InetSocketAddress ("127.0.0.1", PORT), "admin", "1234", false);
		// Login counts only once the DVR's three cameras are known.
		assertTrue (AndroidHost.waitFor (() -> _live.loggedOn () && _live.cameraCount () == 3, 10000));
	}

	@After
	public void tearDown () {
		_dvr.stop ();
	}

	@Test
	public void queryResultHeadersReadAsWritten () {
		for (LiveQueryResult.LiveQueryResultCode code : LiveQueryResult.LiveQueryResultCode.values ())
			assertEquals (code, LiveQueryResult.ParseLiveQueryResultCode (code.ordinal ()));
		for (LiveQueryResult.LiveQueryType type : LiveQueryResult.LiveQueryType.values ())
			assertEquals (type, LiveQueryResult.ParseLiveQueryType (type.ordinal ()));
	}

	@Test
	public void videoMaskChoosesTheCameras () throws Exception {
		BitMask32 mask = new BitMask32 ();
		mask.set (2);
		_live.sendVideoChannelMask (mask);
		assertTrue (AndroidHost.waitFor (() -> _framesOf.contains (2), 10000));
		mask.reset (2);
		mask.set (0);
		_live.sendVideoChannelMask (mask);
		assertTrue (AndroidHost.waitFor (() -> _framesOf.contains (0), 10000));
		// Channel 2 frames may still be in the set after the wait; clearing it and waiting a
		// second checks that only channel 0 keeps arriving.
		_framesOf.clear ();
		Thread.sleep (1000);
		assertEquals ("[0]", _framesOf.toString ());
	}

	@Test
	public void pushSettingsAreKeptAndAnswered () throws Exception {
		// An unknown device has no events; the answer clears the mask.
		_live.sendPushNotifyCommandQuery ("reg-1");
		assertTrue (AndroidHost.waitFor (() -> _answer != null, 10000));
		assertEquals (0, _live.pushEventMask ().asInt ());
		assertNull (_dvr.pushDevice ("reg-1"));

		BitMask32 events = new BitMask32 ();
		// Bits 0 and 2 give 0x5 at the DVR.
		events.set (0);
		events.set (2);
		_live.sendPushNotifyCommandUpdate ("reg-1", events, "Home");
		assertTrue (AndroidHost.waitFor (() -> _dvr.pushDevice ("reg-1") != null, 10000));
		assertEquals (0x5, _dvr.pushDevice ("reg-1").eventMask);
		assertEquals ("Home", _dvr.pushDevice ("reg-1").name);

		// Cleared so the wait below sees only the second answer.
		_answer = null;
		_live.sendPushNotifyCommandQuery ("reg-1");
		assertTrue (AndroidHost.waitFor (() -> _answer != null, 10000));
		assertEquals (0x5, _live.pushEventMask ().asInt ());
	}
}
