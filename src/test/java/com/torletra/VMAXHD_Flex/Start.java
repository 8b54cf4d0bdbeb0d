package com.torletra.VMAXHD_Flex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import standin.dvr.StandInDvr;

/**
 * Starts the app as a person would: the stand-in DVR on localhost, then the launcher under
 * Robolectric, which goes through IMonApplication.initialize() itself. Leaves a screenshot of the
 * first screen in target/start.png. Run it with the README's start command.
 */
@RunWith (RobolectricTestRunner.class)
public class Start {

	@Test
	public void start () throws Exception {

		StandInDvr dvr = new StandInDvr (GC.DEFAULT_PORT, "admin", "1234", "Front door", "Garage", "Hall", "Yard");
		dvr.start ();
		try {
			IMonApplication app = AndroidHost.bindNetworkService ();
			// A saved site that points at the stand-in DVR on this machine.
			SiteDBManager.getInstance ().init (app);
			SiteDBManager.getInstance ().addSite ("Stand-in DVR", "127.0.0.1", GC.DEFAULT_PORT, true, "admin", "1234", false);
			MainActivity main = Robolectric.buildActivity (MainActivity.class).setup ().get ();
			shadowOf (Looper.getMainLooper ()).idle ();

			View root = main.getWindow ().getDecorView ();
			Bitmap shot = Bitmap.createBitmap (root.getWidth (), root.getHeight (), Bitmap.Config.ARGB_8888);
			root.draw (new Canvas (shot));
			try (FileOutputStream out = new FileOutputStream (System.getProperty ("buildDir", "target") + "/start.png")) {
				shot.compress (Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			dvr.stop ();
		}
	}
}
