package com.torletra.VMAXHD_Flex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.torletra.VMAXHD_Flex.networkservice.NetworkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.dvr.StandInDvr;

/**
 * Push notifications: registration at start, a push shown as the notification settings say, and
 * the push event mask read from and saved to the DVR when a site is edited.
 */
@RunWith (RobolectricTestRunner.class)
public class PushTest {

	private static final int PORT = 21700;

	private StandInDvr _dvr;
	private ActivityController<MainActivity> _main;
	private Intent _started;
	private ActivityController<AddEditSiteActivity> _form;

	@Before
	public void startDvr () throws Exception {

		// A process started anew holds no registration yet and has counted no push.
		GCMInfomation.getInstance ().setRegistrationId (null);
		GCMIntentService.resetCount ();
		_dvr = new StandInDvr (PORT, "admin", "1234", "Cam1", "Cam2");
		_dvr.start ();
	}

	@After
	public void stopDvr () {

		_dvr.stop ();
		SiteDBManager.getInstance ().close ();
		NotificationDBManager.getInstance ().close ();
	}

	/** Android runs the services the app started; here the host hands GCMIntentService its intents. */
	static void runGcmService () {

		Intent intent;
		while ((intent = shadowOf (RuntimeEnvironment.getApplication ()).getNextStartedService ()) != null) {
			if (intent.getComponent ().getClassName ().equals (GCMIntentService.class.getName ()))
				Robolectric.buildIntentService (GCMIntentService.class, intent).create ().handleIntent ();
		}
		shadowOf (Looper.getMainLooper ()).idle ();
	}

	/** The launcher, which registers for pushes; the host then runs the registration. */
	static ActivityController<MainActivity> startApp () {

		AndroidHost.bindNetworkService ();
		ActivityController<MainActivity> main = Robolectric.buildActivity (MainActivity.class).setup ();
		runGcmService ();
		return main;
	}

	private static void push (String host, String event) {

		Intent push = new Intent ("com.google.android.c2dm.intent.RECEIVE").addCategory ("com.torletra.VMAXHD_Flex")
				.putExtra ("Host", host).putExtra ("Event", event);
		// Android delivers it to the manifest's GCM receiver, which only GCM may send to.
		new GCMBroadcastReceiver ().onReceive (RuntimeEnvironment.getApplication (), push);
		runGcmService ();
	}

	private static void settings (boolean alert, boolean preview, boolean popup, boolean offmode, boolean sound, boolean vibrate) {

		NotificationSettingsActivity screen = Robolectric.buildActivity (NotificationSettingsActivity.class).setup ().get ();
		int[] ids = { R.id.alert, R.id.preview, R.id.popup, R.id.offmode, R.id.sound, R.id.vibrate };
		boolean[] values = { alert, preview, popup, offmode, sound, vibrate };
		for (int i = 0; i < ids.length; i++) {
			CheckBox box = (CheckBox) screen.findViewById (ids[i]);
			if (box.isChecked () != values[i])
				box.performClick ();
		}
	}

	private static android.app.Notification statusBar () {

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication ().getSystemService (Context.NOTIFICATION_SERVICE);
		return shadowOf (manager).getNotification (0);
	}

	private static String toastText () {

		Toast toast = ShadowToast.getLatestToast ();
		return toast == null ? null : ((TextView) ((ViewGroup) toast.getView ()).getChildAt (1)).getText ().toString ();
	}

	@Test
	public void pushShownAsTheSettingsSay () throws Exception {

		// A push that starts the process: no screen has run, the default settings hold.
		push ("DVR-1", "Motion 01");
		assertTrue (AndroidHost.waitFor (() -> toastText () != null, 10000));
		assertEquals ("DVR-1 : Motion 01", toastText ());
		android.app.Notification shown = statusBar ();
		assertEquals ("DVR-1 : Motion 01", shown.tickerText.toString ());
		assertEquals (1, shown.number);
		assertEquals (7, shown.defaults);
		assertEquals (MainActivity.class.getName (), shadowOf (shown.contentIntent).getSavedIntent ().getComponent ().getClassName ());

		// No preview, no popup, vibrate only: a generic text, counted on in the status bar alone.
		ShadowToast.reset ();
		settings (true, false, false, false, false, true);
		push ("DVR-1", "Sensor 02");
		assertNull (toastText ());
		shown = statusBar ();
		assertEquals ("new message arrived.", shown.tickerText.toString ());
		assertEquals (2, shown.number);
		assertEquals (android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.DEFAULT_VIBRATE, shown.defaults);

		// Screen off with popups while off: the popup screen, over the lock screen.
		settings (true, true, true, true, true, false);
		PowerManager power = (PowerManager) RuntimeEnvironment.getApplication ().getSystemService (Context.POWER_SERVICE);
		shadowOf (power).setIsScreenOn (false);
		push ("DVR-2", "Video Loss 03");
		Intent popup = shadowOf (RuntimeEnvironment.getApplication ()).getNextStartedActivity ();
		assertEquals (NotificationPopupActivity.class.getName (), popup.getComponent ().getClassName ());
		assertEquals ("DVR-2 : Video Loss 03", popup.getStringExtra (GC.Key.NOTIFICATION_MSG));
		assertEquals (android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.DEFAULT_SOUND, statusBar ().defaults);
		assertNull (toastText ());

		// Alerts off: nothing at all.
		settings (false, true, true, true, true, true);
		push ("DVR-2", "Sensor 04");
		assertEquals (3, statusBar ().number);
		assertNull (shadowOf (RuntimeEnvironment.getApplication ()).getNextStartedActivity ());

		// Opening the app sets the count back.
		startApp ();
		settings (true, true, true, false, true, true);
		push ("DVR-2", "Sensor 05");
		assertEquals (1, statusBar ().number);
	}

	@Test
	public void pushMaskReadFromAndSavedToTheDvr () throws Exception {

		SiteDBManager.getInstance ().init (RuntimeEnvironment.getApplication ());
		SiteDBManager.getInstance ().addSite ("Home", "127.0.0.1", PORT, true, "admin", "1234", true);
		_main = startApp ();
		String regId = GCMRegistrar.getRegistrationId (RuntimeEnvironment.getApplication ());
		assertTrue (regId.startsWith (RuntimeEnvironment.getApplication ().getString (R.string.gcm_sender_id) + ":"));
		assertEquals (regId, GCMInfomation.getInstance ().getRegistrationId ());

		// The DVR knows no mask for this device yet: every box unchecked, push kept on.
		AddEditSiteActivity form = edit ();
		assertTrue (AndroidHost.waitFor (() -> !ShadowDialog.getLatestDialog ().isShowing (), 10000));
		assertTrue (box (form, R.id.pushnotificationenable));
		assertFalse (box (form, R.id.pushnotification_sensor) || box (form, R.id.pushnotification_motion)
				|| box (form, R.id.pushnotification_videoloss) || box (form, R.id.pushnotification_systemalarm));
		form.findViewById (R.id.pushnotification_sensor).performClick ();
		form.findViewById (R.id.pushnotification_systemalarm).performClick ();
		form.findViewById (R.id.addSave).performClick ();
		assertTrue (AndroidHost.waitFor (() -> _dvr.pushDevice (regId) != null, 10000));
		assertEquals (0x7FF9, _dvr.pushDevice (regId).eventMask);
		assertEquals ("Home", _dvr.pushDevice (regId).name);
		closed (form);

		// Read back: the boxes show the DVR's mask.
		AddEditSiteActivity again = edit ();
		assertTrue (AndroidHost.waitFor (() -> !ShadowDialog.getLatestDialog ().isShowing (), 10000));
		assertTrue (box (again, R.id.pushnotification_sensor) && box (again, R.id.pushnotification_systemalarm));
		assertFalse (box (again, R.id.pushnotification_motion) || box (again, R.id.pushnotification_videoloss));
		closed (again);

		// A port that is no number fails the connect at once; without a registration the app
		// refuses push.
		assertTrue (_main.get ().getWindow ().performPanelIdentifierAction (Window.FEATURE_OPTIONS_PANEL, R.id.siteadd, 0));
		AddEditSiteActivity add = started ();
		((EditText) add.findViewById (R.id.port)).setText ("");
		add.findViewById (R.id.pushnotificationenable).performClick ();
		assertFalse (box (add, R.id.pushnotificationenable));
		assertEquals (View.VISIBLE, add.findViewById (R.id.errorPort).getVisibility ());
		GCMInfomation.getInstance ().setRegistrationId (null);
		add.findViewById (R.id.pushnotificationenable).performClick ();
		assertEquals (add.getString (R.string.message_notsupport_pushnotification), ShadowToast.getTextOfLatestToast ());
		assertFalse (box (add, R.id.pushnotificationenable));
	}

	private AddEditSiteActivity edit () {

		assertTrue (_main.get ().getWindow ().performPanelIdentifierAction (Window.FEATURE_OPTIONS_PANEL, R.id.siteedit, 0));
		shadowOf (ShadowAlertDialog.getLatestAlertDialog ()).clickOnItem (0);
		return started ();
	}

	private AddEditSiteActivity started () {

		_started = shadowOf (_main.get ()).getNextStartedActivity ();
		_form = Robolectric.buildActivity (AddEditSiteActivity.class, _started).setup ();
		return _form.get ();
	}

	/** Android destroys the finished form; its connection to the DVR goes with it. */
	private void closed (AddEditSiteActivity form) throws Exception {

		if (!form.isFinishing ())
			form.findViewById (R.id.cancel).performClick ();
		_form.pause ().stop ().destroy ();
		shadowOf (_main.get ()).receiveResult (_started, Activity.RESULT_OK, null);
		assertTrue (AndroidHost.waitFor (() -> !ConnectionManager.getInstance ().loggedOn (NetworkService.Type.Live), 10000));
	}

	private static boolean box (Activity screen, int id) {

		return ((CheckBox) screen.findViewById (id)).isChecked ();
	}
}
