/*
 * Drives the sites screens end to end under Robolectric. Each test binds NetworkService, starts
 * MainActivity, opens screens through its options menu, fills the add/edit form, and hands each
 * finished screen's result back to the Sites tab. The helpers share _app and _started: started()
 * records the last launched intent, and handBack() and the site lookup by id depend on it. The
 * tests check that sites persist across a restart, that the stored password differs from the plain
 * text, that invalid fields are validated, and that a duplicate name is refused.
 */
package com.torletra.VMAXHD_Flex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sites list as a user keeps it: the Sites tab of MainActivity, its options menu, and the add/edit
 * and delete screens it starts, over the sites database.
 */
@RunWith (RobolectricTestRunner.class)
public class SitesTest {

	private ActivityController<MainActivity> _app;
	// Intent of the last screen started from MainActivity; started() must run before handBack() or
	// the _id lookup, which both use it.
	private Intent _started;

	@Before
	public void startApp () {

		// The bind must come before MainActivity is built, because the app asks for the service's
		// binder during setup; the idle then runs what setup posted to the main looper.
		AndroidHost.bindNetworkService ();
		_app = Robolectric.buildActivity (MainActivity.class).setup ();
		shadowOf (Looper.getMainLooper ()).idle ();
	}

	@After
	public void closeSites () {

		// The sites database is a process-wide singleton; the next test opens its own file.
		SiteDBManager.getInstance ().close ();
	}

	@Test
	public void addEditDeleteAndRestart () {

		assertEquals ("sites", _app.get ().getTabHost ().getCurrentTabTag ());
		AddEditSiteActivity form = menu (R.id.siteadd, AddEditSiteActivity.class);
		// A fresh add form opens with port 10101 already filled in.
		assertEquals ("10101", text (form, R.id.port));
		save (fill (form, "Home", "127.0.0.1", "21000", true, "admin", "1234"));
		// A second site with auto-login off and empty credentials; the list then shows Home before
		// Shop.
		save (fill (menu (R.id.siteadd, AddEditSiteActivity.class), "Shop", "localhost", "10101", false, "", ""));
		assertEquals (Arrays.asList ("Home", "Shop"), sites ());

		form = edit (0);
		assertEquals ("Home", text (form, R.id.name));
		assertEquals ("21000", text (form, R.id.port));
		assertTrue (((CheckBox) form.findViewById (R.id.autoLogin)).isChecked ());
		assertEquals ("admin", text (form, R.id.username));
		assertEquals ("1234", text (form, R.id.password));
		((EditText) form.findViewById (R.id.password)).setText ("secret");
		save (form);
		// The edit form's intent carries the row id as the _id extra; -1 is only the fallback when
		// the extra is absent.
		Site home = SiteDBManager.getInstance ().getSite (_started.getLongExtra ("_id", -1));
		assertEquals ("secret", home.password);
		Cursor cursor = SiteDBManager.getInstance ().getAllSites ();
		cursor.moveToFirst ();
		// The raw password column holds a different text than Site.password, so SiteDBManager
		// transforms the value on write and reverses it on read.
		assertEquals ("c2VjcmV0", cursor.getString (GC.SiteDB.INDEX_PASSWORD));
		cursor.close ();

		DeleteSiteActivity delete = menu (R.id.sitedelete, DeleteSiteActivity.class);
		ListView list = (ListView) delete.findViewById (R.id.listSites);
		Button btnDelete = (Button) delete.findViewById (R.id.delete);
		// Delete stays disabled until a row is checked; clicking the same row again unchecks it
		// and disables the button, so the toggle is tested both ways.
		assertFalse (btnDelete.isEnabled ());
		shadowOf (list).performItemClick (0);
		assertTrue (btnDelete.isEnabled ());
		shadowOf (list).performItemClick (0);
		assertFalse (btnDelete.isEnabled ());
		// Row 1 is Shop, so Shop is the only site deleted.
		shadowOf (list).performItemClick (1);
		btnDelete.performClick ();
		handBack (delete);
		assertEquals (Arrays.asList ("Home"), sites ());

		// Leaving the app closes the database file; started again, it reads the sites from it.
		_app.get ().finish ();
		// finish() comes before destroy so the activity ends as if the user left; the next assert
		// checks that this closes the database.
		_app.pause ().stop ().destroy ();
		assertFalse (SiteDBManager.getInstance ().isOpened ());
		// Each new MainActivity needs its own bind, as in startApp().
		AndroidHost.bindNetworkService ();
		_app = Robolectric.buildActivity (MainActivity.class).setup ();
		assertEquals (Arrays.asList ("Home"), sites ());
	}

	@Test
	public void invalidFieldsShowTheirErrorsAndSaveNothing () {

		// An empty name, address and username and a non-numeric port all fail together. The save
		// shows a failure toast, keeps the form open and writes no row.
		AddEditSiteActivity form = fill (menu (R.id.siteadd, AddEditSiteActivity.class), "", "", "10x", true, "", "");
		form.findViewById (R.id.addSave).performClick ();
		assertEquals (form.getString (R.string.message_faliedToAddEdit), ShadowToast.getTextOfLatestToast ());
		assertFalse (form.isFinishing ());
		assertEquals (0, SiteDBManager.getInstance ().getSiteCount ());

		int[][] fieldErrors = { { R.id.name, R.id.errorName }, { R.id.address, R.id.errorAddress },
				{ R.id.port, R.id.errorPort }, { R.id.username, R.id.errorUsername } };
		for (int[] fieldError : fieldErrors) {
			View error = form.findViewById (fieldError[1]);
			assertEquals (View.VISIBLE, error.getVisibility ());
			// One key press in a field hides only that field's error, so each error label is
			// checked for clearing on its own.
			form.findViewById (fieldError[0]).dispatchKeyEvent (new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
			assertEquals (View.INVISIBLE, error.getVisibility ());
		}
	}

	@Test
	public void nameHeldByAnotherSiteIsRefused () {

		save (fill (menu (R.id.siteadd, AddEditSiteActivity.class), "Home", "localhost", "10101", false, "", ""));
		save (fill (menu (R.id.siteadd, AddEditSiteActivity.class), "Shop", "localhost", "10101", false, "", ""));

		// The address differs from the existing Home site and the save is still refused, so the
		// check matches on name alone.
		AddEditSiteActivity added = fill (menu (R.id.siteadd, AddEditSiteActivity.class), "Home", "127.0.0.1", "10101", false, "", "");
		added.findViewById (R.id.addSave).performClick ();
		assertEquals (added.getString (R.string.error_sitename), ShadowToast.getTextOfLatestToast ());
		assertFalse (added.isFinishing ());

		// Renaming Shop, at position 1, to Home is refused the same way. The toast is reset first
		// so the assert sees this save's toast and not the one left by the add.
		AddEditSiteActivity renamed = edit (1);
		((EditText) renamed.findViewById (R.id.name)).setText ("Home");
		ShadowToast.reset ();
		renamed.findViewById (R.id.addSave).performClick ();
		assertEquals (renamed.getString (R.string.error_sitename), ShadowToast.getTextOfLatestToast ());
		assertFalse (renamed.isFinishing ());
		assertEquals (Arrays.asList ("Home", "Shop"), sites ());
	}

	private <T extends Activity> T menu (int itemId, Class<T> screen) {

		// Invokes the options menu item as a tap would; it returns true only if the item was
		// handled.
		assertTrue (_app.get ().getWindow ().performPanelIdentifierAction (Window.FEATURE_OPTIONS_PANEL, itemId, 0));
		return started (screen);
	}

	private <T extends Activity> T started (Class<T> screen) {

		_started = shadowOf (_app.get ()).getNextStartedActivity ();
		// Fails at once if the menu started a different screen than expected.
		assertEquals (screen.getName (), _started.getComponent ().getClassName ());
		return Robolectric.buildActivity (screen, _started).setup ().get ();
	}

	/** Edit from the menu: a dialog of the sites, then the form of the one picked. */
	private AddEditSiteActivity edit (int position) {

		assertTrue (_app.get ().getWindow ().performPanelIdentifierAction (Window.FEATURE_OPTIONS_PANEL, R.id.siteedit, 0));
		// position indexes the dialog's site list, which follows the same order as sites().
		shadowOf (ShadowAlertDialog.getLatestAlertDialog ()).clickOnItem (position);
		return started (AddEditSiteActivity.class);
	}

	private AddEditSiteActivity fill (AddEditSiteActivity form, String name, String address, String port, boolean autoLogin,
			String username, String password) {

		((EditText) form.findViewById (R.id.name)).setText (name);
		((EditText) form.findViewById (R.id.address)).setText (address);
		((EditText) form.findViewById (R.id.port)).setText (port);
		CheckBox checkAutoLogin = (CheckBox) form.findViewById (R.id.autoLogin);
		// Clicks only on a mismatch, because performClick toggles the box.
		if (checkAutoLogin.isChecked () != autoLogin)
			checkAutoLogin.performClick ();
		((EditText) form.findViewById (R.id.username)).setText (username);
		((EditText) form.findViewById (R.id.password)).setText (password);
		return form;
	}

	private void save (AddEditSiteActivity form) {

		form.findViewById (R.id.addSave).performClick ();
		handBack (form);
	}

	/** Android hands the finished screen's result to the Sites tab. */
	private void handBack (Activity screen) {

		// A successful save or delete finishes the screen with RESULT_OK. receiveResult then
		// delivers that result to MainActivity, after which the tests read the refreshed list.
		assertTrue (screen.isFinishing ());
		assertEquals (Activity.RESULT_OK, shadowOf (screen).getResultCode ());
		shadowOf (_app.get ()).receiveResult (_started, Activity.RESULT_OK, null);
	}

	private static String text (Activity screen, int id) {

		return ((EditText) screen.findViewById (id)).getText ().toString ();
	}

	private List<String> sites () {

		ListView list = (ListView) _app.get ().findViewById (R.id.listSites);
		List<String> names = new ArrayList<> ();
		for (int i = 0; i < list.getCount (); i++)
			names.add (((Cursor) list.getItemAtPosition (i)).getString (GC.SiteDB.INDEX_NAME));
		return names;
	}
}
