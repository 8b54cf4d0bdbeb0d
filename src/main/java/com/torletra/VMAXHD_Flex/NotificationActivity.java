/*
 * Shows recent event notifications collected from every saved site with push notification turned
 * on, and lets the user connect to the site of a chosen entry. A refresh starts in onResume or
 * when the delete screen returns OK. update queues the sites, and getNotificationData connects to
 * them one at a time. loginSucceed asks for the recent event list, onReceiveMessage stores the
 * reply and moves on, and disconnected also moves on. When the queue is empty a worker thread
 * merges stored rows, rewrites the database and posts to _handler, which rebuilds the shown list
 * on the UI thread; _normalConnect tells the shared network callbacks whether a connection belongs
 * to the refresh (false) or to a tapped row (true).
 */
package com.torletra.VMAXHD_Flex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torletra.VMAXHD_Flex.live.LiveClientActivity;
import com.torletra.VMAXHD_Flex.networkservice.INetworkListener;
import com.torletra.VMAXHD_Flex.networkservice.NetworkService;
import com.torletra.VMAXHD_Flex.playback.CalendarActivity;
import com.torletra.VMAXHD_Flex.setup.SetupActivity;
import com.torletra.base.Assertion;
import com.torletra.base.Base64;
import com.torletra.network.NetworkClient;
import com.torletra.network.live.EventListLiveQueryResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends Activity implements IApplicationListener, ConnectionManager.IConnectionManagerListener, INetworkListener
{
	/**
	 * Upper bound on kept entries; putNotification and readNotification both trim to it.
	 */
	private static final int MAX_NOTIFICATION_COUNT = 300;
	private NotificationListAdapter _adptListNotification = null;
	private ListView _listNotification;
	private IMonApplication _app;
	private Resources _res;
	private ProgressDialog _waitDialog;
	/**
	 * Index of the chosen connect mode, compared with NetworkService.Type ordinals; a refresh sets
	 * the Live ordinal, the mode dialog sets the user's choice.
	 */
	private int _connectMode = 0;
	private boolean _normalConnect = false;
	/**
	 * Site being polled during a refresh; putNotification stamps each entry with it and
	 * disconnected names it in the toast.
	 */
	private Site _lastNotificationSite = null;
	/**
	 * Site built from the tapped row and handed to the screen opened after login.
	 */
	private Site _lastSelectedSite = null;
	private int _lastSelectedSiteIndex;
	
	/**
	 * Queue of sites still to poll; getNotificationData takes from the front until it is empty.
	 */
	private ArrayList<Site> _notificationSite = new ArrayList<Site>();
	/**
	 * Working list with the newest entry at index 0, filled by putNotification and then by
	 * readNotification on a worker thread.
	 */
	private ArrayList<Notification> _notificationlist = new ArrayList<Notification>(MAX_NOTIFICATION_COUNT);
	/**
	 * Copy of _notificationlist held by the adapter and read by the click listener, so a row
	 * position always matches what is on screen.
	 */
	private ArrayList<Notification> _shownNotificationlist = new ArrayList<Notification>(MAX_NOTIFICATION_COUNT);

	/**
	 * Bound to the looper of the thread that constructs the activity, the UI thread; the message
	 * content is ignored and each message rebuilds the list.
	 */
	Handler _handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			setInitView();
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.notificationactivity);
        
        _res = getResources();
        _listNotification = (ListView)findViewById(R.id.notificationlist);
        _listNotification.setDivider(_res.getDrawable(android.R.drawable.divider_horizontal_bright));
        _listNotification.setOnItemClickListener(_listenerOnItemClick);

        _app = (IMonApplication)getApplication();
        // Registers for network callbacks; onDestroy removes the registration.
        _app.networkService().setListener(this);
    }
    
    /**
     * Starts a full refresh. The wait dialog stays up until setInitView dismisses it after the
     * last site is polled, and clearing _normalConnect makes a login run the event list query
     * instead of opening a screen.
     */
    private void update()
    {
    	_waitDialog = ProgressDialog.show(this, "", "Please wait...", true);
    	_normalConnect = false;
    	if(SiteDBManager.getInstance().getSiteCount() > 0)
		{
			Cursor cursor = SiteDBManager.getInstance().getAllSites();
			if(cursor.moveToFirst())
			{
				do
				{
                    // Only sites whose push notification column holds 1 are polled.
                    if (cursor.getInt(GC.SiteDB.INDEX_PUSHNOTIFICATION) == 1)
                    {
                        // A site whose password doesn't decode is still queued.
                        _notificationSite.add(SiteDBManager.readSite(cursor));
                    }

				}while (cursor.moveToNext());
			}
			cursor.close();
		}
    	// Entries fetched earlier are dropped; readNotification later restores the stored ones
    	// from the database.
    	if(_notificationlist.isEmpty() != true)
    		 _notificationlist.clear();
    	getNotificationData();
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();

		// Refreshes only on the switch from the site screen; setting the mode first means a return
		// from a child screen in notification mode does not refresh again.
		if(MainActivity.mode == MainActivity.MainScreen.Main_SiteMode) 
		{
			// mode change
			MainActivity.mode = MainActivity.MainScreen.Main_NotificationMode;
			update();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
        // The delete screen started from the options menu. Only RESULT_OK reloads.
        case GC.RequestCode.DELETE_NOTIFICATION:
            if(resultCode == Activity.RESULT_OK)
            {
            	update();
            }
            break;
        }
    }

	/**
	 * Polls one site per call, always in Live mode. Each call removes the head of the queue, so
	 * repeated calls from onReceiveMessage and disconnected walk through every queued site; once
	 * it is empty the worker thread finishes the refresh.
	 */
	private void getNotificationData()
	{
		if(_notificationSite != null && _notificationSite.isEmpty() != true)
		{
			_lastNotificationSite = _notificationSite.get(0);
			_connectMode = NetworkService.Type.Live.ordinal();
			requestConnect(_lastNotificationSite);
			// Removed after connecting; _lastNotificationSite keeps the reference the callbacks
			// need.
			_notificationSite.remove(0);
		}
		else
		{
			new Thread(new NotificationRunnable()).start();
		}
	}

    private void setSiteListItemProgressVisibility(int pos)
    {
    	// Out-of-range positions are ignored, so a stale index cannot mark a row.
    	if(pos >= 0 && pos < _adptListNotification.getCount())
       	{
    		_adptListNotification.setConnectingIndicator(pos);
       	}
    }
	
    private void cleanupSiteListItemProgress()
    {
    	if(_adptListNotification != null)
    	{
    		_adptListNotification.cleanupConnectingIndicator();
    	}
    }
    
    /**
     * Maps _connectMode to a service type and a port: Live uses site.port, Playback port plus 1,
     * Setup port plus 2, so with port 8000 a Playback connect goes to 8001. Nothing is sent when
     * the mode is the Unknown ordinal.
     */
    private void requestConnect(Site site)
    {
 		// The manager is set up again with this activity as listener before every connect.
 		ConnectionManager.getInstance().init(_app.networkService(), this);
 		
 		NetworkService.Type type = NetworkService.Type.Live;
        if (_connectMode == NetworkService.Type.Playback.ordinal())
			type = NetworkService.Type.Playback;
		else if (_connectMode == NetworkService.Type.Setup.ordinal())
			type = NetworkService.Type.Setup;
		
		int port = site.port;
		if (_connectMode == NetworkService.Type.Playback.ordinal())
			port = site.port + 1;
		else if (_connectMode == NetworkService.Type.Setup.ordinal())
			port = site.port + 2;

		if (_connectMode != NetworkService.Type.Unknown.ordinal())
			ConnectionManager.getInstance().connect(this, type, site.address, port, site.username, site.password);
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.notification, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Delete is enabled only while the list shows rows; the menu itself is always shown.
    	boolean result = _listNotification.getCount() > 0 ? true : false;

    	menu.findItem(R.id.notificationdelete).setEnabled(result);
    	
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch(item.getItemId())
        {
        case R.id.notificationdelete:
            Intent intentDelete = new Intent(NotificationActivity.this, DeleteNotificationActivity.class);
            // The whole working list is passed; an OK result, handled in onActivityResult, runs a
            // fresh update.
            intentDelete.putExtra("Notification List", _notificationlist);
			startActivityForResult(intentDelete, GC.RequestCode.DELETE_NOTIFICATION);
            break;
        case R.id.notificationsettings:
            startActivity(new Intent(NotificationActivity.this, NotificationSettingsActivity.class));
            break;
        default:
            result = false;
        }
        return result;
    }
    
    /**
     * With _normalConnect set, a login opens the screen for the chosen mode with
     * _lastSelectedSite: Live opens the live view, Playback the calendar, and Setup returns here
     * because SetupActivity opens when the OSD size message arrives. Without it, only a Live login
     * during a refresh sends the recent event list query, with the GCM registration id, and only
     * when GCM is supported.
     */
    @Override
    public void loginSucceed(NetworkService.Type type)
    {
     	if (_normalConnect)
        {
    		Intent intent = null;
    		
    		switch(type)
    		{
    		case Live:
    			intent = new Intent(NotificationActivity.this, LiveClientActivity.class);
    			// The live screen needs a site; with none, no screen is opened.
    			if (_lastSelectedSite != null)
    				Log.d("App", String.format("LiveClientActivity launched for : %s", _lastSelectedSite.address));
    			else
    			{
    				Log.d("App", "LiveClientActivity launched for 'null' site!");
    				return;
    			}
    			break;
    		case Playback:
    			intent = new Intent(NotificationActivity.this, CalendarActivity.class);
    			break;
    		case Setup:
    			return;		
    		default:
    			Assertion.assertFail();
    		}

    		// Reached only for Live and Playback; the other types return or fail the assertion
    		// first.
    		intent.putExtra("site", _lastSelectedSite);
    		startActivityForResult(intent, GC.RequestCode.SITE);
            stopConnecting();
        }
        else
        {
        	switch(type)
        	{
        	case Live:
        		if (GCMInfomation.getInstance().supportGcm())
                    _app.liveService().sendRecentEventListQuery(GCMInfomation.getInstance().getRegistrationId());
        		break;
        	}
        }
    }
    
    /**
     * A message from the service wins over the text chosen from the reason. During a refresh the
     * toast names the polled site and the next site is polled, so a failing site does not end the
     * refresh; after a tap only the toast is shown.
     */
    @Override
    public void disconnected(NetworkService.Type type, NetworkClient.DisconnectionReason reason, String msg)
    {
        String message;
        if (msg != null)
        {
            message = msg;
        }
        else
        {
            switch(reason)
            {
            case DisconnectedByUnknownUserName:
            case DisconnectedByPasswordMismatch:
            case DisconnectedByUnknownLoginFailReason:
            	message = getResources().getString(R.string.message_failedToLogin);
				
        		break;
            case DisconnectedBySocketError:
            	message = getResources().getString(R.string.message_socketError);
        		break;
			case DisconnectedByChannelFull:
			case DisconnectedByInvalidProtocol:
				message = getResources().getString(R.string.message_failedToConnect);
        		break;
            case DisconnectedByPermissionDenied:
            	message = getResources().getString(R.string.message_permissionDenied);
        		break;
            case DisconnectedByUnknownHost:
            	message = getResources().getString(R.string.message_unknownHost);
        		break;
            default:
            	message = getResources().getString(R.string.message_disconnected);
				break;
            }
        }
        // Clears the row progress indicator in both modes.
        stopConnecting();

        if(!_normalConnect)
        {
        	String siteName = "[" + _lastNotificationSite.name +"] ";
        	Toast.makeText(NotificationActivity.this, siteName + message, Toast.LENGTH_SHORT).show();
        	getNotificationData();
        }
        else
        	Toast.makeText(NotificationActivity.this, message, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	_app.networkService().removeListener(this);
    }
    
	@Override
	public void onInitialized()
	{
		// Hides the title bar spinner requested in onCreate.
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onReceiveMessage(Message msgRecv)
	{
		// The OSD size reply opens setup only while the main screen is in notification mode; its
		// arg1 and arg2 carry width and height.
		if(msgRecv.what == GC.NetworkMessage.SETUP_OSD_SIZE && 
				MainActivity.mode == MainActivity.MainScreen.Main_NotificationMode)
		{
			handleSetupOSDSizeMessage(msgRecv);
		}
		else if(msgRecv.what == GC.NetworkMessage.EVENT_LIST_LIVE_QUERY_RESULT_RECEIVED)
		{
			// An event list reply closes the current connection and polls the next site.
			EventListLiveQueryResult result = (EventListLiveQueryResult)msgRecv.obj;
			putNotification(result);
			/* disconnect */ 
			ConnectionManager.getInstance().disconnect();
			/* get notification list */ 
			getNotificationData();
		}
	}
	
	private void handleSetupOSDSizeMessage(Message msgRecv)
	{
		Intent intent = new Intent(this, SetupActivity.class);
        intent.putExtra("Width", msgRecv.arg1);
        intent.putExtra("Height", msgRecv.arg2);
        intent.putExtra("site", _lastSelectedSite);
        startActivity(intent);
        stopConnecting();
	}
	
	/**
	 * Adds the polled site's events so that the last item of the result ends at index 0. Only the
	 * last 300 items are read: for 350 items startCount is 50, and items 50 to 349 are added. When
	 * the list already holds 300, its last entry is removed before each insert, so the size stays
	 * at 300.
	 */
	private void putNotification(EventListLiveQueryResult result)
	{
		int startCount = 0;
		if (result._itemCount > MAX_NOTIFICATION_COUNT)
			startCount = result._itemCount - MAX_NOTIFICATION_COUNT;

		for(int i = startCount; i < result._itemCount; i++)
		{
			Notification notification = new Notification();
			notification.name = _lastNotificationSite.name;
			notification.type = result._items.get(i).type;
			notification.channel = result._items.get(i).channel;
			notification.datetime = result._items.get(i).dateTime.toString();
			notification.address = _lastNotificationSite.address;
			notification.port =  _lastNotificationSite.port;
	        notification.username = _lastNotificationSite.username;
	        notification.password = _lastNotificationSite.password;
	        if(_notificationlist.size() >= MAX_NOTIFICATION_COUNT)
	        	_notificationlist.remove(MAX_NOTIFICATION_COUNT -1);
	        
	        _notificationlist.add(0, notification);
		}
	}

	private boolean hasNotifications()
	{
		return (_notificationlist.size() > 0);
	}

	/**
	 * Appends stored rows after the fetched ones, up to the free room: with 120 fetched,
	 * addedCount is 180, and with 300 or more it is 0 and nothing is read. Rows are walked from
	 * last to first, so the highest _id comes first, matching the newest-first order that
	 * writeNotification leaves. The loop stops early when the cursor has no earlier row.
	 */
	private void readNotification()
	{
		int addedCount = 0;
		
		if(_notificationlist.size() >= MAX_NOTIFICATION_COUNT)
			addedCount = 0;
		else
			addedCount = MAX_NOTIFICATION_COUNT - _notificationlist.size();
		
		Cursor cursor = NotificationDBManager.getInstance().getAllNotifications();
		if(cursor.moveToLast()) 
		{
			for(int i = 0; i < addedCount; i++)
			{
				Notification notification = new Notification();
				notification.name = cursor.getString(GC.NotificationDB.INDEX_NAME);
				notification.type = cursor.getInt(GC.NotificationDB.INDEX_TYPE);
				notification.channel = cursor.getInt(GC.NotificationDB.INDEX_CHANNEL);
				notification.datetime = cursor.getString(GC.NotificationDB.INDEX_DATETIME);
				notification.address = cursor.getString(GC.NotificationDB.INDEX_ADDRESS);
				notification.port = cursor.getInt(GC.NotificationDB.INDEX_PORT);
			    notification.username = cursor.getString(GC.NotificationDB.INDEX_USERNAME);
			    // stored passwords are Base64 encoded
			    try
			    {
			        // If decoding fails, the entry keeps its default password and is still listed.
			        notification.password = new String(Base64.decode(cursor.getString(GC.NotificationDB.INDEX_PASSWORD)));
			    }
			    catch(IOException e)
			    {
			        Log.v("App", e.toString());
			    }
				_notificationlist.add(notification);
				
				if(!cursor.moveToPrevious())
					break;
			}	
		}
		cursor.close();
	}

	/**
	 * Writes from the end of the list down to index 0, so the newest entry gets the highest
	 * autoincrement _id and is read back first.
	 */
	private void writeNotification()
	{
		for(int i = _notificationlist.size(); i > 0; i--)
			NotificationDBManager.getInstance().addNotification(_notificationlist.get(i-1));
	}
	
	private void deleteNotificationAll()
	{
		NotificationDBManager.getInstance().deleteNotificationAll();
	}

	private void stopConnecting()
	{
		cleanupSiteListItemProgress();
	}

	/**
	 * Runs off the UI thread. The check comes before readNotification, so the table is rewritten
	 * only when the refresh fetched something; then every row is deleted and the merged, capped
	 * list is written back. The empty message is always sent, so setInitView runs and the wait
	 * dialog closes even when nothing was fetched.
	 */
	class NotificationRunnable implements Runnable
	{
		@Override
		public void run()
		{
			boolean hadNotifications = hasNotifications();
			
			readNotification();
			
			if(hadNotifications == true)
			{
				deleteNotificationAll();
				writeNotification();
			}
			_handler.sendEmptyMessage(0);
		}
	}
	
   /**
    * The adapter wraps _shownNotificationlist, a copy of _notificationlist taken here on the UI
    * thread, since a refresh rebuilds _notificationlist on a worker thread while the list is shown.
    */
   private void setInitView() 
   {
        // Runs on the UI thread via _handler, after the worker has finished with
        // _notificationlist.
        _shownNotificationlist.clear();
        _shownNotificationlist.addAll(_notificationlist);
        if(_adptListNotification == null)
        { 
        	_adptListNotification = new NotificationListAdapter(_shownNotificationlist);
        	_listNotification.setAdapter(_adptListNotification);
        }
        else
        	_adptListNotification.notifyDataSetChanged();
        // The menu is MainActivity's; with an action bar it is prepared again only on request.
        if(Build.VERSION.SDK_INT >= 11)
        	getParent().invalidateOptionsMenu();

		// Closes the dialog opened in update, which starts every refresh that leads here.
		_waitDialog.dismiss();
    }

    private class NotificationListAdapter extends BaseAdapter
    {
        /**
         * Row that shows a spinner; -1 means none.
         */
        private int _connectingSiteIndex = -1;
        private List<Notification> _list;
        private LayoutInflater _inflater;
        private Resources _res;
        
        public NotificationListAdapter(List<Notification> list)
        {
            _inflater = getLayoutInflater();
            _res = getResources();
            _list = list;
        }
        
        @Override
        public int getCount()
        {
            return _list.size();
        }

        @Override
        public Object getItem(int position)
        {
            return _list.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // Recycled rows are reused; every field, the spinner included, is set again below.
            if(view == null)
            {
                view = _inflater.inflate(R.layout.notification, null);
            }
            
            Notification item = _list.get(position);
            
            ImageView icon = (ImageView)view.findViewById(R.id.icon);
            icon.setImageDrawable(_res.getDrawable(IMonApplication.drawableByEventListType(item.type)));

            TextView name = (TextView)view.findViewById(R.id.name);
            name.setText(getName(item.type, item.channel));
            
            String posName = "[" + item.name + "]";
            TextView date = (TextView)view.findViewById(R.id.date);
            date.setText(posName + item.datetime);

            ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress);
            if(position == _connectingSiteIndex)
            {
                progress.setVisibility(View.VISIBLE);
            }
            else
            {
                progress.setVisibility(View.INVISIBLE);
            }
            return view;
        }
        
        /**
         * For the listed types the channel is shown one-based with two digits: channel 0 gives
         * "name 01", channel 11 gives "name 12".
         */
        private String getName(int type, int channel)
        {
            // event types 1, 2 and 4 are shown with their channel number
            if(type == 1 || type == 2 || type == 4)
            {
                return String.format("%s %02d", EventListLiveQueryResult.eventListName(type), channel + 1);
            }
            else
            {
                return EventListLiveQueryResult.eventListName(type);
            }
        }

        public void setConnectingIndicator(int index)
        {
            _connectingSiteIndex = index;
            notifyDataSetChanged();
        }

        public void cleanupConnectingIndicator()
        {
            _connectingSiteIndex = -1;
            notifyDataSetChanged();
        }
    }
    
    private AdapterView.OnItemClickListener _listenerOnItemClick = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> l, View v, final int position, long id)
        {
        	_lastSelectedSiteIndex = position;
            // click list
            Notification notification = _shownNotificationlist.get(position);
            // The tapped entry becomes a Site for the normal connect path; setting _normalConnect
            // makes loginSucceed open a screen.
            _lastSelectedSite = new Site();
            _lastSelectedSite.name = notification.name;
            _lastSelectedSite.address = notification.address;
            _lastSelectedSite.port = notification.port;
            _lastSelectedSite.username = notification.username;
            _lastSelectedSite.password = notification.password;
            _normalConnect = true;
            
            new AlertDialog.Builder(NotificationActivity.this)
            .setTitle(_res.getString(R.string.message_selectconnectmode))
            .setIcon(R.drawable.icon)
            .setSingleChoiceItems(ConnectModeString.getConnectModeString(), _connectMode, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                	_connectMode = which;
                }
            })
            .setPositiveButton(_res.getString(R.string.button_ok), new DialogInterface.OnClickListener() 
            {				
                @Override
                public void onClick(DialogInterface dialog, int button) 
                {
                    // The spinner stays on the tapped row until stopConnecting clears it.
                    setSiteListItemProgressVisibility(_lastSelectedSiteIndex);
                    requestConnect(_lastSelectedSite);
                }
            })
            .setNegativeButton(_res.getString(R.string.button_cancel), null)       
            .show();
        }
    };
}
