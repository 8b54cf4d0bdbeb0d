package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's receiver: it passes a received push (extras "Host",
 * "Event") or a registration answer on to the app's <package>.GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(GCMRegistrar.serviceIntent(context, new Intent(intent)));
	}
}
