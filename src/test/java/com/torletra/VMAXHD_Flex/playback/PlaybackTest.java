package com.torletra.VMAXHD_Flex.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletra.VMAXHD_Flex.AndroidHost;
import com.torletra.VMAXHD_Flex.GC;
import com.torletra.VMAXHD_Flex.IMonApplication;
import com.torletra.VMAXHD_Flex.MainActivity;
import com.torletra.VMAXHD_Flex.MediaStreamPlayer;
import com.torletra.VMAXHD_Flex.R;
import com.torletra.VMAXHD_Flex.SiteDBManager;
import com.torletra.VMAXHD_Flex.networkservice.NetworkService;
import com.torletra.network.playback.EventMask;
import com.torletra.network.playback.PauseReason;
import com.torletra.network.playback.PlayRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.function.BooleanSupplier;

import standin.dvr.StandInDvr;

/**
 * Playback by date, section and event against the stand-in DVR, from the site list on.
 */
@RunWith (RobolectricTestRunner.class)
public class PlaybackTest {

	private static final int PORT = 21300;
	// Frame 0 shows as 10:00, frame 1 (0.2 s later) as 10:01.
	private static final LocalDateTime RECORDED = LocalDate.now ().withDayOfMonth (1).atTime (10, 0, 59, 800000000);

	private StandInDvr _dvr;
	private IMonApplication _app;
	// Set by the playback listener and read inside waitFor polls; volatile makes each poll see the
	// latest value written.
	private volatile String _lastVisible;
	private volatile PauseReason _lastPause;
	private boolean _sectionListIn;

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

	// Turns AndroidHost.waitFor's result into an assertion, with a 10 s limit.
	private static void waitFor (BooleanSupplier condition) throws InterruptedException {
		assertTrue (AndroidHost.waitFor (condition, 10000));
	}

	private static Intent nextStarted (Activity activity, Class<?> expected) throws InterruptedException {
		Intent[] started = new Intent[1];
		// getNextStartedActivity() removes the intent it returns, so the polled value is kept in
		// the array, which the lambda can assign where a local could not be.
		waitFor (() -> (started[0] = shadowOf (activity).getNextStartedActivity ()) != null);
		assertEquals (expected.getName (), started[0].getComponent ().getClassName ());
		return started[0];
	}

	/** Taps the site, picks Playback in the mode dialog, and opens the calendar that MainActivity starts. */
	private CalendarActivity openCalendar () throws Exception {
		SiteDBManager.getInstance ().init (_app);
		SiteDBManager.getInstance ().addSite ("Stand-in DVR", "127.0.0.1", PORT, true, "admin", "1234", false);
		MainActivity main = Robolectric.buildActivity (MainActivity.class).setup ().get ();
		ListView sites = (ListView) main.findViewById (R.id.listSites);
		// Clicks row 0 and expects the site just added to be there.
		sites.performItemClick (sites.getChildAt (0), 0, sites.getAdapter ().getItemId (0));
		AlertDialog mode = (AlertDialog) ShadowDialog.getLatestDialog ();
		// Picks the mode by position, so the dialog's rows must come in the order of
		// NetworkService.Type.
		mode.getListView ().performItemClick (null, NetworkService.Type.Playback.ordinal (), 0);
		mode.getButton (AlertDialog.BUTTON_POSITIVE).performClick ();
		Intent intent = nextStarted (main, CalendarActivity.class);
		assertTrue (intent.hasExtra (GC.Key.SITE));
		CalendarActivity calendar = Robolectric.buildActivity (CalendarActivity.class, intent).setup ().get ();
		// The positions it stores take the form "(recording 1, frame 0)", the text the tests
		// compare against.
		_app.playbackService ().setListener (m -> {
			if (m.what == GC.NetworkMessage.PLAYBACK_MEDIA_FRAME_RECEIVED && m.getData ().getBoolean ("Visible"))
				_lastVisible = String.valueOf (m.getData ().get ("MediaPosition"));
			else if (m.what == GC.NetworkMessage.PLAYBACK_PAUSED)
				_lastPause = (PauseReason) m.obj;
			else if (m.what == GC.NetworkMessage.RECORDING_SECTIONLIST_RECEIVED)
				_sectionListIn = true;
		});
		return calendar;
	}

	/** Picks the first day of the shown month, the recording's, once the calendars have marked it. */
	private static void pickFirstDay (CalendarActivity calendar) throws InterruptedException {
		GridView days = (GridView) calendar.findViewById (R.id.playback_days);
		// Scanning from position 7 past null items finds the first cell holding a day, the 1st of
		// the month, where RECORDED lies.
		int first = 7;
		while (days.getAdapter ().getItem (first) == null)
			first++;
		int recording = calendar.getResources ().getColor (R.color.playback_recording);
		int event = calendar.getResources ().getColor (R.color.playback_event);
		int day1 = first;
		// Day 1 has to show both the recording background and the event text colour, so each test
		// adds an event on that day before it opens the calendar.
		waitFor (() -> {
			TextView cell = (TextView) days.getAdapter ().getView (day1, null, days);
			return ((ColorDrawable) cell.getBackground ()).getColor () == recording && cell.getCurrentTextColor () == event;
		});
		TextView day2 = (TextView) days.getAdapter ().getView (first + 1, null, days);
		// Day 2 must show neither, since nothing is recorded or logged on it.
		assertFalse (((ColorDrawable) day2.getBackground ()).getColor () == recording || day2.getCurrentTextColor () == event);
		days.performItemClick (null, first, first);
	}

	private static void tap (View view, float x, float y) {
		long now = SystemClock.uptimeMillis ();
		// Down and up share one down time, 50 ms apart at the same point, so the view gets a plain
		// tap.
		view.dispatchTouchEvent (MotionEvent.obtain (now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent (MotionEvent.obtain (now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static String text (Activity activity, int id) {
		return ((TextView) activity.findViewById (id)).getText ().toString ();
	}

	/** The time shown, to the minute. */
	private static boolean shows (MediaStreamPlayer player, String time) {
		// The leading space ties the match to a time that follows a separator; whatever comes
		// after the minute, such as seconds, is ignored.
		return text (player, R.id.playback_time).contains (" " + time);
	}

	private static void click (Activity activity, int id) {
		activity.findViewById (id).performClick ();
	}

	@Test
	public void playsStepsAndPausesFromTheTimetable () throws Exception {
		// RECORDED plus 1 s is 10:01:00.8 on day 1, which gives day 1 the event colour
		// pickFirstDay waits for.
		_dvr.addEvent (2, 0, RECORDED.plusSeconds (1));
		CalendarActivity calendar = openCalendar ();
		pickFirstDay (calendar);

		// 10:00 on the second camera's row of the timetable, once the day's slices and sections are in
		View table = calendar.findViewById (R.id.playback_table);
		waitFor (() -> _sectionListIn);
		// Taking the width as 24 hours, 10.01/24 of it is 10:00:36; 3/4 of the height falls in the
		// lower half, the second of the two camera rows.
		tap (table, table.getWidth () * 10.01f / 24, table.getHeight () * 3 / 4f);
		Intent intent = nextStarted (calendar, MediaStreamPlayer.class);
		PlayRequest request = (PlayRequest) intent.getSerializableExtra ("PlayRequest");
		assertEquals (PlayRequest.Type.JumpToTime, request.type ());
		assertEquals ("the section of the day, from the section list", 1, request.argument1 ());
		// SelectedCamera counts from 0, so 1 is the second camera, captioned Garage below.
		assertEquals (1, intent.getIntExtra ("SelectedCamera", -1));

		MediaStreamPlayer player = Robolectric.buildActivity (MediaStreamPlayer.class, intent).setup ().get ();
		String paused = player.getString (R.string.playback_paused);
		// A jump shows its frame and then pauses, so the first wait is for 10:00 together with the
		// paused label.
		waitFor (() -> shows (player, "10:00") && paused.equals (text (player, R.id.playback_state)));
		assertEquals ("Garage", text (player, R.id.player_caption));
		waitFor (() -> ((ImageView) player.findViewById (R.id.player_surface)).getDrawable () != null);

		click (player, R.id.playback_stepnext);
		// The step label shows at once, before the DVR answers; the wait then needs frame 1 at
		// 10:01 and a pause for Step.
		assertEquals (player.getString (R.string.playback_step), text (player, R.id.playback_state));
		waitFor (() -> shows (player, "10:01") && _lastPause == PauseReason.Step);
		click (player, R.id.playback_stepprev);
		waitFor (() -> shows (player, "10:00") && "(recording 1, frame 0)".equals (_lastVisible));

		// Pause while playing; play goes on from the frame after the one shown, to the end.
		click (player, R.id.playback_play);
		assertEquals ("x1", text (player, R.id.playback_state));
		waitFor (() -> "(recording 1, frame 2)".equals (_lastVisible));
		// Cleared so that the next wait sees the pause the user asks for, not the earlier Step
		// pause.
		_lastPause = null;
		click (player, R.id.playback_pause);
		waitFor (() -> _lastPause == PauseReason.UserRequest);
		// The frame number is the second run of digits: "(recording 1, frame 7)" becomes "1 7",
		// giving 7.
		int shown = Integer.parseInt (_lastVisible.replaceAll ("\\D+", " ").trim ().split (" ")[1]);
		// Below 19, the last frame, so the pause came before the end of the recording.
		assertTrue (shown < 19);
		// Cleared so the check compares the first frame shown after resuming.
		_lastVisible = null;
		click (player, R.id.playback_play);
		waitFor (() -> _lastVisible != null);
		assertEquals ("(recording 1, frame " + (shown + 1) + ")", _lastVisible);
		// Play then runs to the end: frame 19 is the last one, and the pause reason is
		// EndOfRequest.
		waitFor (() -> _lastPause == PauseReason.EndOfRequest && paused.equals (text (player, R.id.playback_state)));
		assertEquals ("(recording 1, frame 19)", _lastVisible);

		// Fast reverse goes back over the key frames to the start; fast play doubles its speed.
		click (player, R.id.playback_fastreverse);
		// Reverse starts at -x2 and ends paused at the start, 10:00.
		assertEquals ("-x2", text (player, R.id.playback_state));
		waitFor (() -> shows (player, "10:00") && paused.equals (text (player, R.id.playback_state)));
		click (player, R.id.playback_fastplay);
		// Two presses of fast play reach x4, and the run ends paused at 10:01, the last minute
		// recorded.
		click (player, R.id.playback_fastplay);
		assertEquals ("x4", text (player, R.id.playback_state));
		waitFor (() -> shows (player, "10:01") && paused.equals (text (player, R.id.playback_state)));
	}

	@Test
	public void searchesEventsAndPlaysOne () throws Exception {
		_dvr.addEvent (1, 0, RECORDED.plusSeconds (1));		// sensor, first camera
		for (int i = 0; i < 101; i++)
			_dvr.addEvent (2, 1, RECORDED.plusSeconds (1));	// motion, second camera: more than a page
		_dvr.addEvent (2, 1, RECORDED.plusHours (1));		// motion, not recorded
		CalendarActivity calendar = openCalendar ();
		pickFirstDay (calendar);
		click (calendar, R.id.playback_eventsearch);

		// Cameras: none picked keeps OK disabled; the second alone is taken.
		AlertDialog cameras = (AlertDialog) ShadowDialog.getLatestDialog ();
		ListView list = (ListView) cameras.findViewById (R.id.list);
		// Both camera rows start picked, so tapping each once leaves none picked.
		for (int i = 0; i < 2; i++)
			list.performItemClick (list.getAdapter ().getView (i, null, list), i, i);
		assertFalse (cameras.getButton (AlertDialog.BUTTON_POSITIVE).isEnabled ());
		list.performItemClick (list.getAdapter ().getView (1, null, list), 1, 1);
		assertTrue (cameras.getButton (AlertDialog.BUTTON_POSITIVE).isEnabled ());
		cameras.getButton (AlertDialog.BUTTON_POSITIVE).performClick ();
		AndroidHost.waitFor (() -> true, 0);

		// Event types: all start picked; none keeps OK disabled; Motion alone is taken.
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog ();
		list = (ListView) types.findViewById (R.id.list);
		int motion = -1;
		for (int i = 0; i < list.getAdapter ().getCount (); i++) {
			list.performItemClick (list.getAdapter ().getView (i, null, list), i, i);
			// Notes the motion type's row while every row is tapped once, which unpicks them all.
			if (list.getAdapter ().getItem (i) == EventMask.EventMaskType.MaskTypeMotion)
				motion = i;
		}
		assertFalse (types.getButton (AlertDialog.BUTTON_POSITIVE).isEnabled ());
		list.performItemClick (list.getAdapter ().getView (motion, null, list), motion, motion);
		types.getButton (AlertDialog.BUTTON_POSITIVE).performClick ();
		AndroidHost.waitFor (() -> true, 0);

		ListView events = (ListView) calendar.findViewById (R.id.playback_eventlist);
		waitFor (() -> events.isShown () && events.getAdapter () != null);
		// The second camera has 102 motion events, and the pages list 101 of them: 100 here, then
		// 1 after Next.
		assertEquals (100, events.getAdapter ().getCount ());
		assertTrue (events.getAdapter ().getItem (0).toString (), events.getAdapter ().getItem (0).toString ().startsWith ("Motion  CAM2  "));
		TextView row = (TextView) events.getAdapter ().getView (0, null, events);
		assertEquals (calendar.getColor (R.color.playback_text), row.getCurrentTextColor ());

		// The DVR holds one more: on to it and back.
		View prev = calendar.findViewById (R.id.playback_prevevents), next = calendar.findViewById (R.id.playback_nextevents);
		// The first page has no previous page.
		assertFalse (prev.isEnabled ());
		click (calendar, R.id.playback_nextevents);
		waitFor (() -> events.getAdapter ().getCount () == 1 && prev.isEnabled () && !next.isEnabled ());
		click (calendar, R.id.playback_prevevents);
		waitFor (() -> events.getAdapter ().getCount () == 100 && !prev.isEnabled () && next.isEnabled ());

		events.performItemClick (null, 0, 0);
		Intent intent = nextStarted (calendar, MediaStreamPlayer.class);
		assertEquals (1, intent.getIntExtra ("SelectedCamera", -1));
		MediaStreamPlayer player = Robolectric.buildActivity (MediaStreamPlayer.class, intent).setup ().get ();
		// The first motion event opens the second camera, and its first visible frame is frame 1
		// at 10:01.
		waitFor (() -> "(recording 1, frame 1)".equals (_lastVisible) && shows (player, "10:01"));
		assertEquals ("Garage", text (player, R.id.player_caption));
	}
}
