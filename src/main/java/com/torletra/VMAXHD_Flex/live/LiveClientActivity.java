/*
 * Shows a logged-in live site as two tabs: the camera list and the alarm outputs, each hosted as
 * its own activity. On create it registers with the live service as listener, and it finishes
 * itself when the service reports that the connection was lost. It tells the application when it
 * comes to the foreground and when it leaves it. On destroy it unregisters and disconnects the
 * live service.
 */
package com.torletra.VMAXHD_Flex.live;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.widget.TabHost;

import com.torletra.VMAXHD_Flex.GC;
import com.torletra.VMAXHD_Flex.IMonApplication;
import com.torletra.VMAXHD_Flex.R;
import com.torletra.VMAXHD_Flex.Site;
import com.torletra.VMAXHD_Flex.networkservice.INetworkListener;

/**
 * Live screen of a logged-in site, with the cameras and the alarm outputs as tabs. Leaving it
 * ends the live connection.
 */
public class LiveClientActivity extends TabActivity implements INetworkListener {
	private IMonApplication _app = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_app = (IMonApplication)getApplication();
		// Registered before the tabs are built, so connection messages reach this activity for as
		// long as it exists.
		_app.liveService().setListener(this);

		Site site = (Site)getIntent().getSerializableExtra(GC.Key.SITE);
		// Without the extra, the default title stays.
		if (site != null) {
			setTitle(site.name);
		}

		Resources res = getResources();
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("cameras").setIndicator(res.getString(R.string.tab_cameras))
				.setContent(new Intent(this, CameraListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("alarms").setIndicator(res.getString(R.string.tab_alarms))
				.setContent(new Intent(this, AlarmListActivity.class)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		_app.activityDidComeToForeground();
	}

	@Override
	protected void onPause() {
		super.onPause();
		_app.activityDidGoToBackground();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters first, then ends the connection. Any way of leaving the screen, including
		// finish() after a lost connection, therefore ends the live connection.
		_app.liveService().removeListener(this);
		_app.liveService().disconnect();
	}

	@Override
	public void onReceiveMessage(Message msg) {
		// 2: the live connection was lost
		if (msg.what == GC.NetworkMessage.DISCONNECTED) {
			finish();
		}
	}
}
