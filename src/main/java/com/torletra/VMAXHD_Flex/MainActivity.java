/*
 * Starts the application's initialization and lists the stored sites in the Sites tab, with
 * NotificationActivity hosted in the second tab. Tapping a site records it in _lastSelectedSite
 * and asks for a connect mode; requestConnect then hands the choice to ConnectionManager, which
 * answers through loginSucceed or disconnected. Live and Playback open their viewer on login,
 * while Setup waits for the SETUP_OSD_SIZE message from the network service, which onInitialized
 * made this activity listen to. The options menu holds both tabs' groups and forwards the
 * Notifications tab's items to its child activity. A result from any started activity reloads the
 * site cursor.
 */
package com.torletra.VMAXHD_Flex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.Toast;

import com.torletra.VMAXHD_Flex.live.LiveClientActivity;
import com.torletra.VMAXHD_Flex.networkservice.INetworkListener;
import com.torletra.VMAXHD_Flex.networkservice.NetworkService;
import com.torletra.VMAXHD_Flex.playback.CalendarActivity;
import com.torletra.VMAXHD_Flex.setup.SetupActivity;
import com.torletra.network.NetworkClient;

/**
 * Launcher with two tabs: the stored sites, and NotificationActivity. Tapping a site asks for the
 * connect mode and opens the matching viewer once logged in.
 */
public class MainActivity extends TabActivity implements IApplicationListener, ConnectionManager.IConnectionManagerListener, INetworkListener
{
	/**
	 * This class only ever assigns Main_SiteMode, and onReceiveMessage opens Setup only while mode
	 * holds it.
	 */
	public enum MainScreen
	{
		Main_SiteMode,
		Main_NotificationMode
	}

	/**
	 * Set back to Main_SiteMode when this screen is created and whenever the Sites tab is shown.
	 * NotificationActivity refreshes only when it finds this value on resume.
	 */
	public static MainScreen mode = MainScreen.Main_SiteMode;

	/**
	 * Tab tags; onPrepareOptionsMenu and the tab-change listener compare the current tag with
	 * TAB_SITES to choose the menu group and the mode.
	 */
	private static final String TAB_SITES = "sites";
	private static final String TAB_NOTIFICATIONS = "notifications";

	private IMonApplication _app;
	private Resources _res;
	private ListView _listSites;
	private SimpleCursorAdapter _adptListSites;
	/**
	 * Mode index chosen in the dialog, kept across taps so the dialog preselects the last choice.
	 * requestConnect uses it both as a NetworkService.Type ordinal and as a port offset.
	 */
	private int _connectMode = 0;
	/**
	 * Read again when login succeeds or the OSD size arrives, so it must be set before
	 * requestConnect runs.
	 */
	private Site _lastSelectedSite = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.mainactivity);

		_res = getResources();
		_app = (IMonApplication)getApplication();

		// onInitialized hides the progress once the network service is bound.
		setProgressBarIndeterminateVisibility(true);
		// The listener is registered before initialize is started, so a callback from
		// initialization has a listener to reach.
		_app.setListener(this);
		if(_app.isInitialized())
			onInitialized();
		else
			_app.initialize();

		GCMRegister.getInstance().register(this);

		_listSites = (ListView)findViewById(R.id.listSites);
		_listSites.setDivider(_res.getDrawable(android.R.drawable.divider_horizontal_bright));
		// The cursor's name and address columns fill the row's two text views. onActivityResult
		// swaps in a fresh cursor, and onDestroy closes it by passing null.
		_adptListSites = new SimpleCursorAdapter(this, R.layout.site, SiteDBManager.getInstance().getAllSites(),
				new String[] { GC.SiteDB.COL_NAME, GC.SiteDB.COL_ADDRESS }, new int[] { R.id.name, R.id.address });
		_listSites.setAdapter(_adptListSites);
		_listSites.setOnItemClickListener(_listenerOnItemClick);

		// Reset on each create, since the static mode outlives any one instance.
		mode = MainScreen.Main_SiteMode;
		TabHost tabHost = getTabHost();
		// The Sites tab shows the list view from this layout, while the Notifications tab hosts a
		// whole activity; getCurrentActivity returns that activity once the tab has been shown.
		tabHost.addTab(tabHost.newTabSpec(TAB_SITES).setIndicator(_res.getString(R.string.tab_sites)).setContent(R.id.listSites));
		tabHost.addTab(tabHost.newTabSpec(TAB_NOTIFICATIONS).setIndicator(_res.getString(R.string.tab_notifications))
				.setContent(new Intent(this, NotificationActivity.class)));
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// Only the Sites tab sets mode here; switching to Notifications leaves it as it
				// was.
				if(TAB_SITES.equals(tabId))
					mode = MainScreen.Main_SiteMode;
				// Both tabs' menus live here, so the visible group follows the tab.
				if(Build.VERSION.SDK_INT >= 11)
					invalidateOptionsMenu();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		_app.activityDidComeToForeground();
		GCMIntentService.resetCount();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		_app.activityDidGoToBackground();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The cursor is closed and the application cleaned up only when the activity really
		// finishes, not when it is recreated for a configuration change.
		if(isFinishing())
		{
			_adptListSites.changeCursor(null);
			_app.cleanup();
		}
	}

	@Override
	public void onInitialized()
	{
		// SETUP_OSD_SIZE reaches this listener, so Setup can be opened from the Sites tab.
		_app.networkService().setListener(this);
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any returning activity (add, edit, delete or a viewer) reloads the list, whatever the
		// request code or result.
		_adptListSites.changeCursor(SiteDBManager.getInstance().getAllSites());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Both menu resources go into one menu; onPrepareOptionsMenu then shows only the group for
		// the current tab.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.site, menu);
		getMenuInflater().inflate(R.menu.notification, menu);
		return true;
	}

	/**
	 * A tab child has no menu of its own here, so the Notifications tab's items are prepared and
	 * handled by NotificationActivity through this menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Example: on the Notifications tab siteTab is false, so the site group is hidden and the
		// notification group shown before the child adjusts its items.
		boolean siteTab = TAB_SITES.equals(getTabHost().getCurrentTabTag());
		Activity child = getCurrentActivity();
		menu.setGroupVisible(R.id.sitemenu, siteTab);
		menu.setGroupVisible(R.id.notificationmenu, !siteTab);
		// The child is null until the Notifications tab has been shown once.
		if(!siteTab && child != null)
			child.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		// The request code is also put in the extras for the started activity to read.
		case R.id.siteadd:
			Intent intentAdd = new Intent(this, AddEditSiteActivity.class);
			intentAdd.putExtra(GC.REQUESTCODE, GC.RequestCode.ADD);
			startActivityForResult(intentAdd, GC.RequestCode.ADD);
			return true;
		case R.id.siteedit:
			// The site list adapter doubles as the dialog's list, so the tapped position maps to
			// the same cursor row, whose _id goes to the editor.
			new AlertDialog.Builder(this)
			.setTitle(_res.getString(R.string.title_editSite))
			.setAdapter(_adptListSites, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intentEdit = new Intent(MainActivity.this, AddEditSiteActivity.class);
					intentEdit.putExtra(GC.REQUESTCODE, GC.RequestCode.EDIT);
					intentEdit.putExtra("_id", _adptListSites.getItemId(which));
					startActivityForResult(intentEdit, GC.RequestCode.EDIT);
				}
			})
			.setNegativeButton(_res.getString(R.string.button_cancel), null)
			.show();
			return true;
		case R.id.sitedelete:
			startActivityForResult(new Intent(this, DeleteSiteActivity.class), GC.RequestCode.DELETE);
			return true;
		// Items outside the site group go to the current tab's activity; if no tab activity has
		// been created yet, false is returned.
		default:
			Activity child = getCurrentActivity();
			return child != null && child.onOptionsItemSelected(item);
		}
	}

	/**
	 * The mode index is a NetworkService.Type ordinal: Live, Playback, Setup. Each mode logs in to
	 * the next port, so port 9000 gives 9000, 9001 and 9002.
	 */
	private void requestConnect(Site site)
	{
		// The manager is initialized with the network service and this listener on every connect.
		ConnectionManager.getInstance().init(_app.networkService(), this);
		// This progress is cleared on login for Live and Playback, on the OSD-size message for
		// Setup, or on any disconnect.
		setProgressBarIndeterminateVisibility(true);
		ConnectionManager.getInstance().connect(this, NetworkService.Type.values()[_connectMode], site.address,
				site.port + _connectMode, site.username, site.password);
	}

	@Override
	public void loginSucceed(NetworkService.Type type)
	{
		Intent intent;
		switch(type)
		{
		case Live:
			intent = new Intent(this, LiveClientActivity.class);
			break;
		case Playback:
			intent = new Intent(this, CalendarActivity.class);
			break;
		default:
			// Setup opens from message 301 once the OSD size is known.
			return;
		}
		// The viewer gets the last tapped site, and its return with code SITE reaches
		// onActivityResult, which reloads the list.
		intent.putExtra(GC.Key.SITE, _lastSelectedSite);
		startActivityForResult(intent, GC.RequestCode.SITE);
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void disconnected(NetworkService.Type type, NetworkClient.DisconnectionReason reason, String msg)
	{
		String message = msg;
		// A message from the connection is shown as it is; only without one is the reason mapped
		// to a string. Example: DisconnectedByChannelFull shows the same failed-to-connect text as
		// an invalid protocol.
		if(message == null)
		{
			switch(reason)
			{
			case DisconnectedByUnknownUserName:
			case DisconnectedByPasswordMismatch:
			case DisconnectedByUnknownLoginFailReason:
				message = _res.getString(R.string.message_failedToLogin);
				break;
			case DisconnectedBySocketError:
				message = _res.getString(R.string.message_socketError);
				break;
			case DisconnectedByChannelFull:
			case DisconnectedByInvalidProtocol:
				message = _res.getString(R.string.message_failedToConnect);
				break;
			case DisconnectedByPermissionDenied:
				message = _res.getString(R.string.message_permissionDenied);
				break;
			case DisconnectedByUnknownHost:
				message = _res.getString(R.string.message_unknownHost);
				break;
			default:
				message = _res.getString(R.string.message_disconnected);
				break;
			}
		}
		// Every disconnect clears the progress, including one during a connect started from the
		// dialog.
		setProgressBarIndeterminateVisibility(false);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onReceiveMessage(Message msg)
	{
		// sent after a Setup login
		if(msg.what == GC.NetworkMessage.SETUP_OSD_SIZE && mode == MainScreen.Main_SiteMode)
		{
			// Other messages are ignored here. The size message is also ignored while mode is not
			// Main_SiteMode, so Setup opens only from the Sites tab, with the OSD width and height
			// taken from arg1 and arg2.
			Intent intent = new Intent(this, SetupActivity.class);
			intent.putExtra(GC.Key.WIDTH, msg.arg1);
			intent.putExtra(GC.Key.HEIGHT, msg.arg2);
			intent.putExtra(GC.Key.SITE, _lastSelectedSite);
			startActivityForResult(intent, GC.RequestCode.SITE);
			setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Each tap stores the site before showing the dialog. Picking a radio item only sets
	 * _connectMode, and OK connects with whichever mode is selected at that moment.
	 */
	private AdapterView.OnItemClickListener _listenerOnItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id)
		{
			// For a cursor-backed list the id is the row's _id, which getSite looks the site up
			// by.
			_lastSelectedSite = SiteDBManager.getInstance().getSite(id);

			// The connect-mode list's order must match NetworkService.Type, because the chosen
			// index is used as its ordinal.
			new AlertDialog.Builder(MainActivity.this)
			.setTitle(_res.getString(R.string.message_selectconnectmode))
			.setIcon(R.drawable.icon)
			.setSingleChoiceItems(ConnectModeString.getConnectModeString(), _connectMode, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Kept even if the dialog is cancelled, so the next tap preselects this mode.
					_connectMode = which;
				}
			})
			.setPositiveButton(_res.getString(R.string.button_ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int button)
				{
					requestConnect(_lastSelectedSite);
				}
			})
			.setNegativeButton(_res.getString(R.string.button_cancel), null)
			.show();
		}
	};
}
