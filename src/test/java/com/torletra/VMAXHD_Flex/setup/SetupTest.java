/*
 * Runs a StandInDvr on a local port, adds it as a site through SiteDBManager, and drives
 * MainActivity's site list and mode dialog until SetupActivity shows the DVR's OSD. setUp starts
 * the DVR before each test and tearDown stops it. startSetup is the shared path: it waits for app
 * initialisation, then the started intent, then the first white OSD pixel. One test compares the
 * drawn view with osdPixel's image under fit scaling; the other turns the screen and checks where
 * touches reach the DVR.
 */
package com.torletra.VMAXHD_Flex.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torletra.VMAXHD_Flex.AndroidHost;
import com.torletra.VMAXHD_Flex.GC;
import com.torletra.VMAXHD_Flex.IMonApplication;
import com.torletra.VMAXHD_Flex.MainActivity;
import com.torletra.VMAXHD_Flex.R;
import com.torletra.VMAXHD_Flex.SiteDBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.dvr.StandInDvr;

/**
 * Remote setup as a user starts it: tap the site, pick Setup; the stand-in DVR's OSD (704x480,
 * dark blue with a white frame 4 px wide at 16 px from the edges) is shown and takes touches.
 */
@RunWith (RobolectricTestRunner.class)
public class SetupTest {
	private static final int PORT = 21500;
	private static final int BLUE = 0xFF203048;
	private static final int WHITE = 0xFFFFFFFF;

	private StandInDvr _dvr;
	private ActivityController<SetupActivity> _setup;

	@Before
	public void setUp () throws Exception {
		_dvr = new StandInDvr (PORT, "admin", "1234", "Cam1");
		_dvr.start ();
	}

	@After
	public void tearDown () {
		_dvr.stop ();
	}

	// Inside 16..687 by 16..463 but outside 20..683 by 20..459 is the white frame, all else blue:
	// (17, 17) is white, (100, 100) blue. Points off the 704x480 image, such as -1, also give
	// blue.
	private static int osdPixel (int x, int y) {
		boolean outer = x >= 16 && x <= 687 && y >= 16 && y <= 463;
		boolean inner = x >= 20 && x <= 683 && y >= 20 && y <= 459;
		return outer && !inner ? WHITE : BLUE;
	}

	private SetupActivity startSetup () throws Exception {
		IMonApplication app = AndroidHost.bindNetworkService ();
		SiteDBManager.getInstance ().init (app);
		SiteDBManager.getInstance ().addSite ("Stand-in DVR", "127.0.0.1", PORT, true, "admin", "1234", false);
		MainActivity main = Robolectric.buildActivity (MainActivity.class).setup ().get ();
		assertTrue (AndroidHost.waitFor (app::isInitialized, 5000));

		ListView sites = main.findViewById (R.id.listSites);
		// Taps the only site, picks dialog item 2 and confirms; the assertions below require that
		// this starts SetupActivity.
		shadowOf (sites).performItemClick (0);
		AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog ();
		shadowOf (modes).clickOnItem (2);
		modes.getButton (AlertDialog.BUTTON_POSITIVE).performClick ();

		// A lambda cannot assign a local, so the intent goes into this array.
		// getNextStartedActivity removes what it returns, so the intent must be kept when first
		// seen.
		Intent[] started = new Intent[1];
		assertTrue (AndroidHost.waitFor (() -> (started[0] = shadowOf (main).getNextStartedActivity ()) != null, 10000));
		assertEquals (SetupActivity.class.getName (), started[0].getComponent ().getClassName ());
		assertEquals (704, started[0].getIntExtra (GC.Key.WIDTH, 0));
		assertEquals (480, started[0].getIntExtra (GC.Key.HEIGHT, 0));
		_setup = Robolectric.buildActivity (SetupActivity.class, started[0]).setup ();
		// Pixel (17, 17) lies on the white frame, so this waits for the DVR's first drawn OSD, not
		// just an allocated surface.
		assertTrue (AndroidHost.waitFor (() -> app.setupService ().osdSurface () != null
				&& app.setupService ().osdSurface ().getPixel (17, 17) == WHITE, 10000));
		return _setup.get ();
	}

	private static View osdView (SetupActivity setup) {
		return ((ViewGroup) setup.findViewById (android.R.id.content)).getChildAt (0);
	}

	@Test
	public void setupShowsTheDvrsOsdScaledToFit () throws Exception {
		View view = osdView (startSetup ());
		Bitmap shown = Bitmap.createBitmap (view.getWidth (), view.getHeight (), Bitmap.Config.ARGB_8888);
		view.draw (new Canvas (shown));

		// Fit scaling keeps the aspect ratio and centres the image: a 1080x1920 view gives scale
		// min(1.534, 4.0) = 1.534, an image about 1080 by 736, left 0 and top about 592.
		double scale = Math.min (view.getWidth () / 704.0, view.getHeight () / 480.0);
		double left = (view.getWidth () - 704 * scale) / 2, top = (view.getHeight () - 480 * scale) / 2;
		int compared = 0, white = 0;
		for (int vy = (int) top + 1; vy < top + 480 * scale - 1; vy++) {
			for (int vx = (int) left + 1; vx < left + 704 * scale - 1; vx++) {
				// Maps each view pixel's centre back to an OSD pixel: with scale 1.534 and left 0,
				// vx = 30 gives 30.5 / 1.534 = 19.9, so column 19, on the frame.
				int ox = (int) ((vx + 0.5 - left) / scale), oy = (int) ((vy + 0.5 - top) / scale);
				int expected = osdPixel (ox, oy);
				// only where the OSD is alike around the sampled point, so scaling cannot blend colours
				if (osdPixel (ox - 1, oy - 1) != expected || osdPixel (ox + 1, oy + 1) != expected
						|| osdPixel (ox - 1, oy + 1) != expected || osdPixel (ox + 1, oy - 1) != expected)
					continue;
				assertEquals ("at " + vx + "," + vy, Integer.toHexString (expected), Integer.toHexString (shown.getPixel (vx, vy)));
				compared++;
				if (expected == WHITE)
					white++;
			}
		}
		// Requires many checked pixels and some white ones, so a blank or tiny view cannot pass.
		assertTrue (compared > 10000 && white > 100);
	}

	@Test
	public void tapAndDragReachTheDvrAtOsdCoordinatesAfterATurn () throws Exception {
		startSetup ();
		// Applies landscape to the running activity and idles the main looper so layout ends
		// before sizes are read.
		RuntimeEnvironment.setQualifiers ("+land");
		_setup.configurationChange ().visible ();
		shadowOf (Looper.getMainLooper ()).idle ();
		View view = osdView (_setup.get ());
		assertTrue (view.getWidth () > view.getHeight ());
		float scale = Math.min (view.getWidth () / 704f, view.getHeight () / 480f);
		float left = (view.getWidth () - 704 * scale) / 2, top = (view.getHeight () - 480 * scale) / 2;
		long now = SystemClock.uptimeMillis ();
		// OSD points (176, 360) and (500, 100) mapped to view coordinates; the .5 aims at pixel
		// centres so truncation on the way back gives those integers.
		view.dispatchTouchEvent (MotionEvent.obtain (now, now, MotionEvent.ACTION_DOWN, left + 176.5f * scale, top + 360.5f * scale, 0));
		view.dispatchTouchEvent (MotionEvent.obtain (now, now, MotionEvent.ACTION_MOVE, left + 500.5f * scale, top + 100.5f * scale, 0));
		view.dispatchTouchEvent (MotionEvent.obtain (now, now, MotionEvent.ACTION_UP, left + 500.5f * scale, top + 100.5f * scale, 0));

		assertTrue (AndroidHost.waitFor (() -> _dvr.mouseInputs ().size () == 3, 10000));
		List<StandInDvr.MouseInput> inputs = _dvr.mouseInputs ();
		// Down, move and up must arrive in that order as states 2, 4 and 3 with button 1, each
		// coordinate within 1 of its target.
		int[][] expected = { { 2, 176, 360 }, { 4, 500, 100 }, { 3, 500, 100 } };
		for (int i = 0; i < 3; i++) {
			assertEquals (expected[i][0], inputs.get (i).state);
			assertEquals (1, inputs.get (i).button);
			assertEquals (expected[i][1], inputs.get (i).x, 1);
			assertEquals (expected[i][2], inputs.get (i).y, 1);
		}
	}
}
