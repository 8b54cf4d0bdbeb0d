package com.torletra.VMAXHD_Flex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Registered by IMonApplication for connectivity changes. When no network is left, every open
 * connection is reported lost.
 */
public class NetworkStatusBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
		{
			ConnectionManager.getInstance().networkConnectionLost();
		}
	}
}
