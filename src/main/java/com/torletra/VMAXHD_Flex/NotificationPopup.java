/*
 * Shows a message next to the app icon as a long toast, centred vertically. One static Toast is
 * reused by every call and instance, so each call swaps in a newly built view instead of adding
 * another toast; the toast is created with the context of the first call.
 */
package com.torletra.VMAXHD_Flex;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class NotificationPopup {

	private static Toast _toast;
	
	public void show(Context context, String msg)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(10, 10, 10, 10);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBackgroundColor(Color.rgb(0, 0, 40));

		ImageView icon = new ImageView(context);
		icon.setImageResource(R.drawable.icon);

		TextView notiMsg = new TextView(context);
		notiMsg.setTextColor(Color.WHITE);
		notiMsg.setTextSize(18);
		notiMsg.setPadding(5, 0, 0, 0);
		notiMsg.setText(msg);

		layout.addView(icon);
		layout.addView(notiMsg);
		
		if(_toast == null)
			_toast = new Toast(context);
		_toast.setView(layout);
		_toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		_toast.setDuration(Toast.LENGTH_LONG);
		_toast.show();
	}
}
