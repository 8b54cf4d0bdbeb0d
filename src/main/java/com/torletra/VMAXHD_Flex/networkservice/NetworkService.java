package com.torletra.VMAXHD_Flex.networkservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Holds the live, playback and setup services over one selector thread. Screens in this process
 * reach them through the binder.
 */
public class NetworkService extends Service {
	/**
	 * The order is used: the connect mode index of the screens is compared with the ordinals.
	 */
	public enum Type {
		Live,
		Playback,
		Setup,
		Unknown
	}

	private NetworkServiceBinder _binder;

	@Override
	public void onCreate() {
		super.onCreate();
		_binder = new NetworkServiceBinder(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}
}
