package com.torletra.VMAXHD_Flex.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletra.VMAXHD_Flex.AndroidHost;
import com.torletra.VMAXHD_Flex.GC;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;

import standin.dvr.StandInDvr;

@RunWith (RobolectricTestRunner.class)
public class PlaybackTest {

	private static final int PORT = 21300;
	private static final LocalDateTime RECORDED = LocalDate.now ().withDayOfMonth (1).atTime (10, 0, 58);

	private StandInDvr _dvr;
	private IMonApplication _app;

	@Before
	public void setUp () throws Exception {
		_dvr = new StandInDvr (PORT, "admin", "1234", RECORDED, "Front door", "Garage");
		_dvr.start ();
		_app = AndroidHost.bindNetworkService ();
	}

	@After
	public void tearDown () {
		_dvr.stop ();
	}

	/** Taps the site, picks Playback in the mode dialog and opens the calendar MainActivity starts. */
	private CalendarActivity openCalendar () throws Exception {
		SiteDBManager.getInstance ().init (_app);
		SiteDBManager.getInstance ().addSite ("Stand-in DVR", "127.0.0.1", PORT, true, "admin", "1234", false);
		MainActivity main = Robolectric.buildActivity (MainActivity.class).setup ().get ();
		ListView sites = (ListView) main.findViewById (R.id.listSites);
		sites.performItemClick (sites.getChildAt (0), 0, sites.getAdapter ().getItemId (0));
		AlertDialog mode = (AlertDialog) ShadowAlertDialog.getLatestDialog ();
		mode.getListView ().performItemClick (null, 1, 1);
		mode.getButton (AlertDialog.BUTTON_POSITIVE).performClick ();
		final Intent[] started = new Intent[1];
		assertTrue (AndroidHost.waitFor (() -> (started[0] = shadowOf (main).getNextStartedActivity ()) != null, 10000));
		assertEquals (CalendarActivity.class.getName (), started[0].getComponent ().getClassName ());
		assertTrue (started[0].hasExtra (GC.Key.SITE));
		return Robolectric.buildActivity (CalendarActivity.class, started[0]).setup ().get ();
	}

	private static void tap (View view, float x, float y) {
		long now = SystemClock.uptimeMillis ();
		view.dispatchTouchEvent (MotionEvent.obtain (now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent (MotionEvent.obtain (now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void calendarTimetableAndPlayer () throws Exception {
		_dvr.addEvent (2, 1, RECORDED.plusSeconds (1));
		CalendarActivity calendar = openCalendar ();
		_app.playbackService ().setListener (m -> { if (m.what >= 206 && m.what != 209) System.out.println ("MSG " + m.what + " " + m.obj + " " + m.arg1 + " " + m.getData ()); else if (m.what == 209) System.out.println ("209 " + m.getData ().get ("MediaPosition") + " " + m.getData ().getBoolean ("Visible")); });
		GridView days = (GridView) calendar.findViewById (R.id.playback_days);
		System.out.println ("days count " + days.getAdapter ().getCount () + " " + days.getWidth () + "x" + days.getHeight ());
		int first = 0;
		while (days.getAdapter ().getItem (first) == null) first++;
		final int pos = first;
		assertTrue (AndroidHost.waitFor (() -> {
			TextView cell = (TextView) days.getAdapter ().getView (pos, null, days);
			return cell.getCurrentTextColor () == calendar.getResources ().getColor (R.color.playback_event);
		}, 10000));
		days.performItemClick (null, pos, pos);
		View table = calendar.findViewById (R.id.playback_table);
		AndroidHost.waitFor (() -> false, 1500);
		System.out.println ("table " + table.getWidth () + "x" + table.getHeight ());
		tap (table, table.getWidth () * 10.001f / 24, table.getHeight () / 4f);
		final Intent[] started = new Intent[1];
		assertTrue (AndroidHost.waitFor (() -> (started[0] = shadowOf (calendar).getNextStartedActivity ()) != null, 10000));
		MediaStreamPlayer player = Robolectric.buildActivity (MediaStreamPlayer.class, started[0]).setup ().get ();
		TextView time = (TextView) player.findViewById (R.id.playback_time);
		TextView caption = (TextView) player.findViewById (R.id.player_caption);
		TextView state = (TextView) player.findViewById (R.id.playback_state);
		AndroidHost.waitFor (() -> false, 4000);
		System.out.println ("time " + time.getText () + " caption " + caption.getText () + " state " + state.getText ());
		player.findViewById (R.id.playback_play).performClick ();
		AndroidHost.waitFor (() -> false, 5000);
		System.out.println ("time " + time.getText () + " caption " + caption.getText () + " state " + state.getText ());
	}
}
