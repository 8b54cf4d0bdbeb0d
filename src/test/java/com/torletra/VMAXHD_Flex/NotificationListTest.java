package com.torletra.VMAXHD_Flex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.torletra.VMAXHD_Flex.networkservice.NetworkService;
import com.torletra.base.BitMask32;
import com.torletra.network.NetworkClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import standin.dvr.StandInDvr;

/**
 * The Notifications tab: it gathers the recent events of each push-enabled site from its DVR,
 * merges them with the stored ones, and deletes the rows the user picks.
 */
@RunWith (RobolectricTestRunner.class)
public class NotificationListTest {

	private static final int PORT = 21710;
	private static final LocalDateTime T0 = LocalDateTime.of (2024, 3, 15, 10, 0, 0);

	private StandInDvr _dvr;
	private ActivityController<MainActivity> _main;

	@Before
	public void startDvr () throws Exception {

		// A process started anew: no registration.
		GCMInfomation.getInstance ().setRegistrationId (null);
		_dvr = new StandInDvr (PORT, "admin", "1234", "Cam1", "Cam2");
		_dvr.start ();
		SiteDBManager.getInstance ().init (RuntimeEnvironment.getApplication ());
		SiteDBManager.getInstance ().addSite ("Home", "127.0.0.1", PORT, true, "admin", "1234", true);
		// The same DVR again with push off: not asked.
		SiteDBManager.getInstance ().addSite ("Other", "127.0.0.1", PORT, true, "admin", "1234", false);
		NotificationDBManager.getInstance ().init (RuntimeEnvironment.getApplication ());
	}

	@After
	public void stopDvr () {

		_dvr.stop ();
		SiteDBManager.getInstance ().close ();
		NotificationDBManager.getInstance ().close ();
	}

	/** The app registers for pushes and the DVR keeps this device's choice of all events. */
	private void startAndSubscribe () throws Exception {

		_main = PushTest.startApp ();
		IMonApplication app = (IMonApplication) RuntimeEnvironment.getApplication ();
		ConnectionManager.getInstance ().init (app.networkService (), new ConnectionManager.IConnectionManagerListener () {
			public void loginSucceed (NetworkService.Type type) {
				app.liveService ().sendPushNotifyCommandUpdate (GCMInfomation.getInstance ().getRegistrationId (), new BitMask32 (0x7FFF), "Home");
			}

			public void disconnected (NetworkService.Type type, NetworkClient.DisconnectionReason reason, String message) {
			}
		});
		ConnectionManager.getInstance ().connect (app, NetworkService.Type.Live, "127.0.0.1", PORT, "admin", "1234");
		assertTrue (AndroidHost.waitFor (() -> _dvr.pushDevice (GCMInfomation.getInstance ().getRegistrationId ()) != null, 10000));
		ConnectionManager.getInstance ().disconnect ();
		assertTrue (AndroidHost.waitFor (() -> !ConnectionManager.getInstance ().loggedOn (NetworkService.Type.Live), 10000));
	}

	/** The Notifications tab; the host starts the tab's activity, as the tab host does on a device. */
	private NotificationActivity notifications () throws Exception {

		TabHost tabs = _main.get ().getTabHost ();
		tabs.setCurrentTabByTag ("notifications");
		Intent content = shadowOf (shadowOf (tabs).getCurrentTabSpec ()).getContentAsIntent ();
		ActivityController<NotificationActivity> controller = Robolectric.buildActivity (NotificationActivity.class, content);
		// As the tab host's LocalActivityManager would: the tab is a child and MainActivity's current activity.
		shadowOf (controller.get ()).setParent (_main.get ());
		shadowOf (_main.get ()).setCurrentActivity (controller.get ());
		NotificationActivity tab = controller.setup ().get ();
		assertTrue (AndroidHost.waitFor (() -> !ShadowDialog.getLatestDialog ().isShowing (), 10000));
		return tab;
	}

	private static List<String> rows (ListView list) {

		List<String> rows = new ArrayList<String> ();
		for (int i = 0; i < list.getCount (); i++) {
			View row = list.getAdapter ().getView (i, null, list);
			rows.add (((TextView) row.findViewById (R.id.name)).getText () + " " + ((TextView) row.findViewById (R.id.date)).getText ());
		}
		return rows;
	}

	@Test
	public void gathersRecentEventsNewestFirstUpToTheLimit () throws Exception {

		// Three stored from before, oldest first; 298 new on the DVR. 300 are kept: the new ones
		// newest first, then the two newest stored.
		for (int i = 0; i < 3; i++)
			NotificationDBManager.getInstance ().addNotification ("Home", 8, 0, "2024-03-14 0" + i + ":00:00", "127.0.0.1", PORT, "admin", "1234");
		startAndSubscribe ();
		int[] types = { 1, 2, 4 };
		for (int i = 0; i < 298; i++)
			_dvr.addEvent (types[i % 3], i % 2, T0.plusSeconds (i));

		List<String> rows = rows ((ListView) notifications ().findViewById (R.id.notificationlist));
		assertEquals (300, rows.size ());
		// Rows listed: the menu is prepared again, with Delete on.
		Object menu = ReflectionHelpers.callInstanceMethod (_main.get ().getWindow (), "getPanelState",
				ClassParameter.from (int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from (boolean.class, false));
		assertTrue (ReflectionHelpers.<Menu>getField (menu, "menu").findItem (R.id.notificationdelete).isEnabled ());
		assertEquals ("Sensor 02 [Home]2024-03-15 10:04:57", rows.get (0));
		assertEquals ("Video Loss 01 [Home]2024-03-15 10:04:56", rows.get (1));
		assertEquals ("Sensor 01 [Home]2024-03-15 10:00:00", rows.get (297));
		assertEquals ("Text In [Home]2024-03-14 02:00:00", rows.get (298));
		assertEquals ("Text In [Home]2024-03-14 01:00:00", rows.get (299));

		// The table now holds what the list shows, newest last.
		Cursor cursor = NotificationDBManager.getInstance ().getAllNotifications ();
		assertEquals (300, cursor.getCount ());
		cursor.moveToLast ();
		assertEquals ("2024-03-15 10:04:57", cursor.getString (4));
		cursor.close ();

		// Back from the tab, then started again in the same process: the tab gathers anew.
		_main.get ().finish ();
		_main.pause ().stop ().destroy ();
		_main = PushTest.startApp ();
		assertEquals (300, rows ((ListView) notifications ().findViewById (R.id.notificationlist)).size ());
	}

	@Test
	public void deletesThePickedNotifications () throws Exception {

		startAndSubscribe ();
		for (int i = 0; i < 4; i++)
			_dvr.addEvent (2, i, T0.plusMinutes (i));
		NotificationActivity tab = notifications ();
		assertTrue (shadowOf (tab).clickMenuItem (R.id.notificationdelete));
		Intent started = shadowOf (tab).getNextStartedActivity ();
		DeleteNotificationActivity delete = Robolectric.buildActivity (DeleteNotificationActivity.class, started).setup ().get ();
		ListView list = (ListView) delete.findViewById (R.id.listNotifications);
		shadowOf (list).performItemClick (0);
		shadowOf (list).performItemClick (2);
		delete.findViewById (R.id.delete).performClick ();
		assertTrue (delete.isFinishing ());

		// Android hands the result back to the tab, which reloads its list; until then the list
		// shows the rows it had, its adapter unchanged.
		shadowOf (tab).receiveResult (started, shadowOf (delete).getResultCode (), null);
		ListView shown = (ListView) tab.findViewById (R.id.notificationlist);
		assertEquals (shown.getCount (), shown.getAdapter ().getCount ());
		assertTrue (AndroidHost.waitFor (() -> !ShadowDialog.getLatestDialog ().isShowing (), 10000));
		List<String> rows = rows ((ListView) tab.findViewById (R.id.notificationlist));
		assertEquals (2, rows.size ());
		assertEquals ("Motion 03 [Home]2024-03-15 10:02:00", rows.get (0));
		assertEquals ("Motion 01 [Home]2024-03-15 10:00:00", rows.get (1));
	}
}
