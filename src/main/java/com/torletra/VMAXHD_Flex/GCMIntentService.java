/*
 * Receives GCM pushes and turns each one into a user alert, as the NotificationSettingsActivity
 * flags direct. onMessage passes RECEIVE intents to showMessage. showMessage builds a preview
 * text, may show a popup either as NotificationPopupActivity or through the handler, and then
 * posts a status bar notification. Registration results are stored in GCMInfomation, where
 * supportGcm reads them. _notificationCount is static, so it keeps counting across pushes until
 * resetCount is called.
 */
package com.torletra.VMAXHD_Flex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.UnsupportedEncodingException;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCM";
	private String _previewText = null;
	/**
	 * Incremented once per posted notification and shown as its number, so it counts alerts since
	 * the last resetCount.
	 */
	public static int _notificationCount = 0;
	/**
	 * Handler() takes the looper of the thread that builds the service; each message carries the
	 * popup text in obj.
	 */
	private Handler handler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			NotificationPopup p = new NotificationPopup();
			p.show(getApplicationContext(), (String) msg.obj);
		}
	};

	/**
	 * The sender id is read at construction, so it must already be in GCMInfomation;
	 * IMonApplication.onCreate sets it.
	 */
	public GCMIntentService() {
		super(GCMInfomation.getInstance().getSenderId());
	}
	
    public static void resetCount () {
        _notificationCount = 0;
    }

	@Override
	protected void onMessage(Context appContext, Intent data) {
		if(data.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			try {
				showMessage(appContext, data);
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onError(Context appContext, String errMsg) {
		Log.w(TAG, "onError!! " + errMsg);
	}

	@Override
	protected void onRegistered(Context appContext, String regId) {
		if((regId != null) && (!regId.equals(""))) {
			GCMInfomation.getInstance().setRegistrationId(regId);
			
			Log.w(TAG, "onRegistered!! " + regId);
		}
	}

	@Override
	protected void onUnregistered(Context appContext, String regId) {
		Log.w(TAG, "onUnregistered!! " + regId);
	}

	private void showMessage(Context appContext, Intent data) throws UnsupportedEncodingException {
		if(NotificationSettingsActivity.getAlert(appContext) == true) {
			if(NotificationSettingsActivity.getPreview(appContext) == true) {
				String tempHost = data.getStringExtra("Host");
				String msg = data.getStringExtra("Event");
				// getBytes(int, int, byte[], int) keeps only the low eight bits of each char, and
				// new String(byte[]) decodes them with the platform default charset; ASCII host
				// names pass through unchanged.
				byte[] tmp = new byte[tempHost.length()];
				tempHost.getBytes(0, tempHost.length(), tmp, 0);
				String host = new String(tmp);
				
				_previewText = host + " : " + msg;
			} else {
				_previewText = "new message arrived.";
			}
			
			if(NotificationSettingsActivity.getPopup(appContext) == true) {
				boolean existPrePopup = NotificationPopupActivity.isAlive();
				
				// The popup activity is used when the screen is off and off-mode is enabled, or
				// when a popup activity is already alive; otherwise the in-app popup below is
				// used.
				if ((!ScreenManager.isScreenOn(appContext)
						&& NotificationSettingsActivity.getOffmode(appContext)) || existPrePopup == true) {
					NotificationPopupActivity.incrementRefCount();
					
				    Intent intent = new Intent(appContext, NotificationPopupActivity.class)
					        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    intent.putExtra(GC.Key.NOTIFICATION_MSG, _previewText);
				    
				    // Only an already existing popup gets the init extra, set to false.
				    if(existPrePopup == true)
				    	intent.putExtra(GC.Key.NOTIFICATION_POPUP_INIT, false);
				    
					appContext.startActivity(intent);
				} else {
					// In-app popup. The worker thread only posts to the handler, which builds the
					// popup. The text goes with the message, since the next push replaces _previewText.
					final String previewText = _previewText;
					Thread t = new Thread (new Runnable () {
						@Override
						public void run() {
							handler.sendMessage(handler.obtainMessage(0, previewText));
						}
					});
					t.start();
				}
			}
			// Posted whenever alerts are on, whether or not a popup was shown.
			NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			
			int icon = R.drawable.icon;
			CharSequence tickerText = _previewText;
			
			long when = System.currentTimeMillis();

			CharSequence contentTitle = getResources().getString(R.string.app_name);
			CharSequence contentText = _previewText;
			
			Intent notificationIntent = new Intent(appContext, MainActivity.class)
			        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, 0);
			
			Notification notification = new Notification();
			
			notification.icon = icon;
			notification.tickerText = tickerText;
			notification.when = when;
			
            // Bits match Notification.DEFAULT_LIGHTS (4), DEFAULT_SOUND (1) and DEFAULT_VIBRATE
            // (2); e.g. sound on and vibrate off gives 4 + 1 = 5.
            int nDefault = 4; // light : always
            if(NotificationSettingsActivity.getSound(appContext) == true)
                    nDefault += 1;
            if(NotificationSettingsActivity.getVibrate(appContext) == true)
                    nDefault += 2;

            notification.defaults |= nDefault;

			notification.flags = Notification.FLAG_AUTO_CANCEL;
			++_notificationCount;
			notification.number = _notificationCount;
			
			notification.setLatestEventInfo(appContext, contentTitle, contentText, contentIntent);
			
			// Every push uses id 0, so each notification replaces the last one and number carries
			// the running count.
			mNotificationManager.notify(0, notification);
		}
	}
}
