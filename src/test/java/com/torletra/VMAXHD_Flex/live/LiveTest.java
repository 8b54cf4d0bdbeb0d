package com.torletra.VMAXHD_Flex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.os.Process;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletra.VMAXHD_Flex.AndroidHost;
import com.torletra.VMAXHD_Flex.IMonApplication;
import com.torletra.VMAXHD_Flex.MainActivity;
import com.torletra.VMAXHD_Flex.MediaStreamPlayer;
import com.torletra.VMAXHD_Flex.R;
import com.torletra.VMAXHD_Flex.SiteDBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

import standin.dvr.StandInDvr;

/**
 * Live job from the Sites tab: tap the site, choose Live, watch a camera, move it and switch an
 * alarm output on the stand-in DVR; keep-alive as the app comes and goes.
 */
@RunWith (RobolectricTestRunner.class)
public class LiveTest {

	private static final int PORT = 21900;

	private StandInDvr _dvr;
	private IMonApplication _app;
	private ActivityController<MainActivity> _main;

	@Before
	public void setUp () throws Exception {
		_dvr = new StandInDvr (PORT, "admin", "1234", "Front door", "Garage");
		_dvr.setAlivePeriod (200);
		_dvr.start ();
		_app = AndroidHost.bindNetworkService ();
	}

	@After
	public void tearDown () {
		_dvr.stop ();
	}

	/** Starts the launcher, taps the site and confirms the first connect mode (Live). */
	private MainActivity connectLive (String password) throws Exception {
		SiteDBManager.getInstance ().init (_app);
		SiteDBManager.getInstance ().addSite ("Stand-in", "127.0.0.1", PORT, true, "admin", password, false);
		_main = Robolectric.buildActivity (MainActivity.class).setup ();
		MainActivity main = _main.get ();
		assertTrue (AndroidHost.waitFor (() -> _app.isInitialized (), 10000));
		// The site database is a singleton that outlives a test: the new site is the last row.
		ListView sites = (ListView) main.findViewById (R.id.listSites);
		shadowOf (sites).performItemClick (sites.getCount () - 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog ();
		dialog.getButton (DialogInterface.BUTTON_POSITIVE).performClick ();
		return main;
	}

	@Test
	public void wrongPasswordSaysWhyAndStaysOnTheList () throws Exception {
		MainActivity main = connectLive ("wrong");
		String why = main.getString (R.string.message_failedToLogin);
		assertTrue (AndroidHost.waitFor (() -> why.equals (ShadowToast.getTextOfLatestToast ()), 10000));
		assertNull (shadowOf (main).getNextStartedActivity ());
	}

	@Test
	public void watchMoveAndSwitch () throws Exception {
		MainActivity main = connectLive ("1234");
		assertTrue (AndroidHost.waitFor (() -> shadowOf (main).peekNextStartedActivity () != null, 10000));
		ByteArrayOutputStream pcm = new ByteArrayOutputStream ();
		AudioTrack[] track = new AudioTrack[1];
		ShadowAudioTrack.addAudioDataListener ((t, data, format) -> {
			synchronized (pcm) {
				track[0] = t;
				pcm.write (data, 0, data.length);
			}
		});
		Intent liveIntent = shadowOf (main).getNextStartedActivity ();
		LiveClientActivity live = Robolectric.buildActivity (LiveClientActivity.class, liveIntent).setup ().get ();
		// Robolectric runs no tab content activities: the tabs are built as the tab host would.
		CameraListActivity cameras = Robolectric.buildActivity (CameraListActivity.class, new Intent (live, CameraListActivity.class)).setup ().get ();

		// The camera list: the DVR's titles, coloured by state, recoloured when the DVR reports a change.
		ListView list = (ListView) cameras.findViewById (R.id.list);
		assertTrue (AndroidHost.waitFor (() -> list.getAdapter () != null && list.getAdapter ().getCount () == 2, 10000));
		TextView first = row (list, 0);
		assertEquals ("Front door", first.getText ().toString ());
		assertEquals ("Garage", row (list, 1).getText ().toString ());
		assertEquals (cameras.getColor (R.color.text), first.getCurrentTextColor ());
		assertEquals (cameras.getColor (R.color.text), row (list, 1).getCurrentTextColor ());
		_dvr.setCameraStatus (1, StandInDvr.STATUS_VIDEO_LOSS);
		assertTrue (AndroidHost.waitFor (() -> row (list, 1).getCurrentTextColor () == cameras.getColor (R.color.textRed), 10000));

		// The first camera: a decoded frame drawn into the player's surface.
		shadowOf (list).performItemClick (0);
		Intent playerIntent = shadowOf (cameras).getNextStartedActivity ();
		assertEquals (MediaStreamPlayer.class.getName (), playerIntent.getComponent ().getClassName ());
		MediaStreamPlayer player = Robolectric.buildActivity (MediaStreamPlayer.class, playerIntent).setup ().get ();
		ImageView surface = (ImageView) player.findViewById (R.id.player_surface);
		assertTrue (AndroidHost.waitFor (() -> {
			if (!(surface.getDrawable () instanceof BitmapDrawable))
				return false;
			Bitmap b = ((BitmapDrawable) surface.getDrawable ()).getBitmap ();
			return b.getPixel (b.getWidth () / 2, b.getHeight () / 2) != 0xFF000000;
		}, 10000));

		// One camera shown: the DVR's tone plays, decoded (nearly all its power at the tone's pitch).
		assertTrue (AndroidHost.waitFor (() -> track[0] != null && track[0].getPlayState () == AudioTrack.PLAYSTATE_PLAYING, 10000));
		ByteBuffer bytes;
		synchronized (pcm) {
			bytes = ByteBuffer.wrap (pcm.toByteArray ()).order (ByteOrder.LITTLE_ENDIAN);
		}
		double sin = 0, cos = 0, power = 0;
		for (int i = 0; i < bytes.capacity () / 2; i++) {
			double s = bytes.getShort (), w = 2 * Math.PI * StandInDvr.TONE_HZ * i / 8000;
			sin += s * Math.sin (w);
			cos += s * Math.cos (w);
			power += s * s;
		}
		assertTrue (2 * (sin * sin + cos * cos) / (bytes.capacity () / 2) / power > 0.95);

		// A tap on a PTZ button is a step; a long press moves until the release stops it.
		assertTrue (player.findViewById (R.id.ptzUp).isShown ());
		player.findViewById (R.id.ptzUp).performClick ();
		player.findViewById (R.id.ptzZoomIn).performLongClick ();
		player.findViewById (R.id.ptzZoomIn).performClick ();
		assertTrue (AndroidHost.waitFor (() -> _dvr.ptzCommands ().size () == 3, 10000));
		assertEquals ("0 1 0|0 8 1|0 8 2", ptz ());

		// The alarm outputs tab: a tap switches the output on the DVR and the row shows it.
		AlarmListActivity alarms = Robolectric.buildActivity (AlarmListActivity.class, new Intent (live, AlarmListActivity.class)).setup ().get ();
		ListView outs = (ListView) alarms.findViewById (R.id.list);
		assertTrue (AndroidHost.waitFor (() -> outs.getAdapter () != null && outs.getAdapter ().getCount () == StandInDvr.ALARM_OUT_COUNT, 10000));
		row (outs, 1);
		shadowOf (outs).performItemClick (1);
		assertTrue (AndroidHost.waitFor (() -> _dvr.alarmOut (1), 10000));
		assertTrue (outs.isItemChecked (1));
		shadowOf (outs).performItemClick (1);
		assertTrue (AndroidHost.waitFor (() -> !_dvr.alarmOut (1), 10000));
	}

	@Test
	public void keepAliveFollowsForegroundAndBackground () throws Exception {
		MainActivity main = connectLive ("1234");
		assertTrue (AndroidHost.waitFor (() -> shadowOf (main).peekNextStartedActivity () != null, 10000));
		assertTrue (AndroidHost.waitFor (() -> _dvr.aliveReplies () > 0, 10000));
		// One reply to each Alive, which comes alone every 200 ms.
		int first = _dvr.aliveReplies ();
		AndroidHost.waitFor (() -> false, 1000);
		assertTrue (_dvr.aliveReplies () - first + " replies", _dvr.aliveReplies () - first <= 7);

		// Into a camera's player: each screen left on the way is paused while the app stays in front.
		_main.pause ().stop ();
		ActivityController<LiveClientActivity> live = Robolectric.buildActivity (LiveClientActivity.class, shadowOf (main).getNextStartedActivity ()).setup ();
		live.pause ().stop ();
		Intent playerIntent = new Intent (live.get (), MediaStreamPlayer.class).putExtra ("SelectedCamera", 0);
		ActivityController<MediaStreamPlayer> player = Robolectric.buildActivity (MediaStreamPlayer.class, playerIntent).setup ();

		// Home from the player, another app in front: the DVR's Alives go unanswered.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo (_app.getApplicationInfo ().processName, Process.myPid (), null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf ((ActivityManager) _app.getSystemService (ActivityManager.class)).setProcesses (Collections.singletonList (process));
		player.pause ();
		AndroidHost.waitFor (() -> false, 500);
		int replies = _dvr.aliveReplies ();
		AndroidHost.waitFor (() -> false, 1500);
		assertEquals (replies, _dvr.aliveReplies ());

		player.resume ();
		assertTrue (AndroidHost.waitFor (() -> _dvr.aliveReplies () > replies, 10000));
	}

	/** The name of a list row, laid out as the screen would show it. */
	private static TextView row (ListView list, int position) {
		list.measure (0, 0);
		list.layout (0, 0, 480, 800);
		return (TextView) list.getChildAt (position).findViewById (R.id.name);
	}

	private String ptz () {
		StringBuilder s = new StringBuilder ();
		for (StandInDvr.PtzCommand c : _dvr.ptzCommands ())
			s.append (s.length () > 0 ? "|" : "").append (c.channel + " " + c.command + " " + c.action);
		return s.toString ();
	}
}
