/*
 * Shows six check boxes for push notification options and saves each one under its own key in the
 * NotificationSettings preferences file the moment it changes. The static getters read the same
 * keys, so other code can check a setting without this screen; every default is true except the
 * off mode, which defaults to false.
 */
package com.torletra.VMAXHD_Flex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Six push notification choices, each kept in SharedPreferences as soon as its box changes.
 */
public class NotificationSettingsActivity extends Activity
{
	private static final String PREFERENCES = "NotificationSettings";
	private static final String ALERT = "alert";
	private static final String PREVIEW = "preview";
	private static final String POPUP = "popup";
	private static final String OFFMODE = "offmode";
	private static final String SOUND = "sound";
	private static final String VIBRATE = "vibrate";

	/**
	 * Opens the private preferences file on each read; a key never written yields the given
	 * default.
	 */
	private static boolean get(Context context, String key, boolean defValue)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(key, defValue);
	}

	public static boolean getAlert(Context context) { return get(context, ALERT, true); }
	public static boolean getPreview(Context context) { return get(context, PREVIEW, true); }
	public static boolean getPopup(Context context) { return get(context, POPUP, true); }
	public static boolean getOffmode(Context context) { return get(context, OFFMODE, false); }
	public static boolean getSound(Context context) { return get(context, SOUND, true); }
	public static boolean getVibrate(Context context) { return get(context, VIBRATE, true); }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notificationsettingsactivity);

		// Until first changed, each box shows the same default its getter returns.
		initCheckBox(R.id.alert, ALERT, getAlert(this));
		initCheckBox(R.id.preview, PREVIEW, getPreview(this));
		initCheckBox(R.id.popup, POPUP, getPopup(this));
		initCheckBox(R.id.offmode, OFFMODE, getOffmode(this));
		initCheckBox(R.id.sound, SOUND, getSound(this));
		initCheckBox(R.id.vibrate, VIBRATE, getVibrate(this));
	}

	private void initCheckBox(int id, final String key, boolean checked)
	{
		CheckBox check = (CheckBox)findViewById(id);
		// The box is checked before the listener is attached, so this initial setChecked writes
		// nothing back.
		check.setChecked(checked);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
				editor.putBoolean(key, isChecked);
				// commit writes to storage before returning, so a getter called right after sees
				// the new value.
				editor.commit();
			}
		});
	}
}
