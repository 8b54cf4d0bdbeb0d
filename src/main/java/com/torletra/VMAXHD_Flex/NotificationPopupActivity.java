/*
 * Shows a notification message as a dialog over the lock screen, turning the screen on, and closes
 * itself on Launch, Close, the back key, a later pause or a timer. cleanUp does the closing, once
 * per instance. A static reference count shared by all instances decides when
 * ScreenManager.release is called: onCreate acquires, incrementRefCount raises the count and
 * cleanUp lowers it. _alive reports whether a popup is showing.
 */
package com.torletra.VMAXHD_Flex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationPopupActivity extends Activity
{
	/**
	 * True from onCreate until cleanUp.
	 */
	private static boolean _alive = false;	
	public static boolean isAlive() { return _alive; }
	
	/**
	 * Shared by all instances and changed only under the class lock.
	 */
	private static int _refCount = 1;
	public static synchronized void incrementRefCount() { _refCount++; }
	
	/**
	 * Taken from the intent extra; lets the first pause after a new popup pass without closing it.
	 */
	private boolean _newCreate = true;
	private boolean _cleanedUp = false;
	private Timer _timer = null;
	private AlertDialog _dialog = null;
	
	/**
	 * Can be called more than once, from a button, back key, timer thread or onPause; only the
	 * first call counts, under the class lock. The count never drops below zero.
	 */
	private void cleanUp()
	{
		synchronized (NotificationPopupActivity.class)
		{
			if(_cleanedUp)
				return;
			_cleanedUp = true;

			if(_timer != null)
				_timer.cancel();
			
			_alive = false;
			
			if(_refCount > 0)
				_refCount--;
			
			if(_refCount == 0)
				ScreenManager.release();

			finish();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		// The first pause after a create with the initiate extra true, the default, resets the
		// count to 1 and keeps the popup; any later pause closes it.
		if(_newCreate)
		{
			synchronized (NotificationPopupActivity.class)
			{
				_refCount = 1;
			}
			_newCreate = false;
		}
		else
		{
			cleanUp();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving the activity window.
		_dialog.dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.notificationpopupactivity);
	    
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
	    					 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
	    					 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

	    _alive = true;
	    _newCreate = getIntent().getBooleanExtra("Notification Popup initiate", true);

	    ScreenManager.acquire(getApplicationContext(), getResources().getString(R.string.app_name));
	    
	    // 0 when the setting is missing.
	    int timeout = Settings.System.getInt(
	    		getContentResolver(), 
	    		Settings.System.SCREEN_OFF_TIMEOUT,
	    		0);

		_dialog = new AlertDialog.Builder(this)
        .setTitle(getIntent().getStringExtra("Notification Message"))
        .setIcon(R.drawable.icon)
        .setPositiveButton(getResources().getString(R.string.button_launch), new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int button) 
            {
        		Intent intent = new Intent(NotificationPopupActivity.this, MainActivity.class);
        	    // Brings an existing MainActivity to the top and reuses it instead of starting
        	    // another.
        	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(intent);
        		cleanUp();
            }
        })
        .setNegativeButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener()
        {         
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
        		cleanUp();
            }     
        })
        .setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
                {
                	cleanUp();
                }
                // Returning false lets the dialog still handle the key itself.
                return false;
            }
        })
        .show();

		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				cleanUp();
			}
		};

    	_timer = new Timer();
    	_alive = true;

    	// Closes 10 seconds before the screen would time out: 30000 ms becomes 20000. A timeout of
    	// 10000 or less is used as it is, and 0 runs cleanUp at once.
    	if(timeout > 10000)
			timeout -= 10000;
    	
		// The task runs on the Timer's own thread, not the UI thread.
		_timer.schedule(timerTask, timeout);
	}
}
