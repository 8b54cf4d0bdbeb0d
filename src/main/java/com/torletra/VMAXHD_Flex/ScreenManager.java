package com.torletra.VMAXHD_Flex;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock that turns the screen on for the notification popup. A second acquire
 * while it is held does nothing, so one release frees it.
 */
public class ScreenManager
{
	private static PowerManager.WakeLock _wakeLock = null;

	public static boolean isScreenOn(Context context)
	{
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	public static void acquire(Context context, String tag)
	{
		if(_wakeLock == null)
		{
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			_wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, tag);
			_wakeLock.acquire();
		}
	}

	public static void release()
	{
		if(_wakeLock != null)
		{
			_wakeLock.release();
			_wakeLock = null;
		}
	}
}
