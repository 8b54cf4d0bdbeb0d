package com.torletra.VMAXHD_Flex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.torletra.VMAXHD_Flex.networkservice.NetworkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
}
