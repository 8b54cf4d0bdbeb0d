package com.torletra.VMAXHD_Flex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.torletra.VMAXHD_Flex.networkservice.NetworkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The host's part that Android itself plays on a device: it creates NetworkService and hands its
 * binder to the bind that IMonApplication asks for. The app's own classes do the rest.
 */
public final class AndroidHost {

	public static IMonApplication bindNetworkService () {

		IMonApplication app = (IMonApplication) RuntimeEnvironment.getApplication ();
		NetworkService service = Robolectric.buildService (NetworkService.class).create ().get ();
		Intent intent = new Intent (app, NetworkService.class);
		shadowOf (app).setComponentNameAndServiceForBindService (new ComponentName (app, NetworkService.class), service.onBind (intent));
		return app;
	}

	/**
	 * Runs the main looper, as Android would, until the condition holds; the network threads post
	 * to it. Returns the condition's last value.
	 */
	public static boolean waitFor (BooleanSupplier condition, long timeoutMillis) throws InterruptedException {

		long end = System.currentTimeMillis () + timeoutMillis;
		while (true) {
			shadowOf (Looper.getMainLooper ()).idle ();
			if (condition.getAsBoolean ())
				return true;
			if (System.currentTimeMillis () > end)
				return false;
			Thread.sleep (20);
		}
	}
}
