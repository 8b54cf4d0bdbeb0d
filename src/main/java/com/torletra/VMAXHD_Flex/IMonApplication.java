/*
 * Application object that loads the native library and sets up the site and notification
 * databases, audio, the video surface and a bound NetworkService. It also exposes the service's
 * live, playback and setup parts. initialize must run, and the listener must be set before binding
 * completes. onServiceConnected then stores the binder, notifies the listener and hands the binder
 * to VideoSurface. isInitialized reflects only whether the binder is held. Foreground and
 * background reports toggle the service's keep-alive, cleanup releases what initialize acquired,
 * and static helpers map event types and codes to icons.
 */
package com.torletra.VMAXHD_Flex;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import com.torletra.VMAXHD_Flex.networkservice.LiveService;
import com.torletra.VMAXHD_Flex.networkservice.NetworkService;
import com.torletra.VMAXHD_Flex.networkservice.NetworkServiceBinder;
import com.torletra.VMAXHD_Flex.networkservice.PlaybackService;
import com.torletra.VMAXHD_Flex.networkservice.SetupService;
import com.torletra.base.Assertion;
import com.torletra.media.AudioPlayer;
import com.torletra.network.playback.EventMask;

import java.util.Iterator;
import java.util.List;

public class IMonApplication extends Application {

	static {
		// Runs when the class is initialized, before onCreate, so the native code is loaded for
		// any later component.
		System.loadLibrary("ffmpegutils");
	}
	
	/**
	 * Passed to AudioPlayer.init in initialize as minimum buffering count, maximum buffer count
	 * and per-buffer size.
	 */
	private static final int AUDIO_MIN_BUFFERING_COUNT = 3;
	private static final int AUDIO_MAX_BUFFER_COUNT = 4;
	private static final int AUDIO_EACH_BUFFER_SIZE = 700;

    /**
     * Unlisted types call Assertion.assertFail and return -1 if it returns.
     */
    public static int drawableByEventMaskType (EventMask.EventMaskType eventMaskType) {
        int drawable = -1;
        switch (eventMaskType) {
        case MaskTypeMotion:
            drawable = R.drawable.motion;
            break;
        case MaskTypeSensor:
            drawable = R.drawable.sensor;
            break;
        case MaskTypeTextIn:
            drawable = R.drawable.text_in;
            break;
        case MaskTypePanic:
            drawable = R.drawable.emergency;
            break;
        case MaskTypeGravitySensor:
            drawable = R.drawable.gsensor;
            break;
        case MaskTypeVideoLoss:
        	drawable = R.drawable.videoloss;
        	break;
        default:
            Assertion.assertFail();
        }
        return drawable;
    }

    /**
     * DiskBad and SMARTBad share one icon; unlisted types assert and return -1.
     */
    public static int drawableByEventItemType (EventItem.EventItemType eventItemType) {
        int drawable = -1;
        switch (eventItemType) {
        case EventItemTypeMotion:
            drawable = R.drawable.motion;
            break;
        case EventItemTypeSensor:
            drawable = R.drawable.sensor;
            break;
        case EventItemTypeTextIn:
            drawable = R.drawable.text_in;
            break;
        case EventItemTypeDiskBad:
        case EventItemTypeSMARTBad:
            drawable = R.drawable.disk_bad;
            break;
        case EventItemTypeSMARTTemperature:
            drawable = R.drawable.smart_temperature;
            break;
        case EventItemTypeDiskFull:
            drawable = R.drawable.record_full;
            break;
        case EventItemTypeGSENSOR:
            drawable = R.drawable.gsensor;
            break;
        case EventItemTypeFANFAILURE:
            drawable = R.drawable.fan_failure;
            break;
        case EventItemTypeNOSTORAGE:
        	drawable = R.drawable.no_recordstorage;
        	break;
        default:
            Assertion.assertFail();
        }
        return drawable;
    }

    /**
     * Switches on the exact value, so only the listed single-bit codes get a specific icon. 32,
     * 128 and 256 share disk_bad, and any other value, e.g. 0 or 3 (1 | 2), falls to emergency.
     */
    public static int drawableByEventListType (int eventListType) {
        int drawable;
        switch (eventListType) {
        case 1:
            drawable = R.drawable.sensor;
            break;
        case 2:
            drawable = R.drawable.motion;
            break;
        case 4:
        	drawable = R.drawable.videoloss;
        	break;
        case 8:
            drawable = R.drawable.text_in;
            break;
        case 16:
            drawable = R.drawable.smart_temperature;
            break;
        case 32:
        case 128:
        case 256:
            drawable = R.drawable.disk_bad;
            break;
        case 64:
            drawable = R.drawable.record_full;
            break;
        case 1024:
            drawable = R.drawable.gsensor;
            break;
        case 2048:
            drawable = R.drawable.fan_failure;
            break;
        case 8192:
        	drawable = R.drawable.no_recordstorage;
        	break;
        default:
            drawable = R.drawable.emergency;
        }
        return drawable;
    }
    
    private Handler _handler = new Handler (Looper.getMainLooper ());
    private NetworkServiceBinder _binder = null;
    /**
     * _listener is dereferenced on connect, so setListener must be called before the bind
     * completes.
     */
    private ServiceConnection _srvConn = new ServiceConnection () {
        
        @Override
        public void onServiceDisconnected (ComponentName name) {

            // Clearing the binder makes isInitialized false, and the next networkService call
            // binds again.
            _binder = null;
        }

        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {

            _binder = (NetworkServiceBinder) service;
            _listener.onInitialized ();
            VideoSurface.instance().registerMediaStream(_binder);
        }
    };
    private NetworkStatusBroadcastReceiver _receiver;
    private IApplicationListener _listener = null;

    @Override
    public void onCreate () {

        super.onCreate ();
        // Assertions are enabled only in debuggable builds.
        Assertion.enableAssert((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Set here, not in an activity, so a push that starts the process finds it in GCMIntentService.
        GCMInfomation.getInstance().setSenderId(getString(R.string.gcm_sender_id));
    }

    @Override
    public void onTerminate () {

        super.onTerminate ();
    }

    public void initialize () {

        // Initialization counts as done only after the service has bound, and binding completes
        // asynchronously. The receiver stays registered from here until cleanup, so it also marks
        // an initialize whose bind has not completed yet.
        if (!isInitialized () && _receiver == null) {
            // The databases are opened before the service starts; cleanup closes them after the
            // binder has been shut down.
            SiteDBManager.getInstance().init(this);
            NotificationDBManager.getInstance().init(this);
            
            AudioPlayer.instance().init(AUDIO_MIN_BUFFERING_COUNT, AUDIO_MAX_BUFFER_COUNT, AUDIO_EACH_BUFFER_SIZE);

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay ();
            // Height is passed first, then width.
            VideoSurface.instance().init(display.getHeight(), display.getWidth());

            startNetworkService ();
            
            if (_receiver == null)
				_receiver = new NetworkStatusBroadcastReceiver();

            IntentFilter filter = new IntentFilter (ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver (_receiver, filter);
        }
    }

    /**
     * The service is both started and bound; a started service keeps running after unbind until it
     * is stopped.
     */
    private void startNetworkService () {

        Intent intent = new Intent (this, NetworkService.class);
        startService (intent);

        bindService (intent, _srvConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing while no binder is held, e.g. before the first bind completes.
     */
    private void setKeepAlive (boolean keepAlive) {

        if (_binder != null)
            _binder.setKeepAlive (keepAlive);
    }

    public void setListener (IApplicationListener listener) {

        _listener = listener;
    }

    public boolean isInitialized () {

        return !(_binder == null);
    }

    /**
     * Binding is asynchronous, so with no binder this starts a bind and still returns null; each
     * such call issues another bindService.
     */
    public NetworkServiceBinder networkService () {

        if (_binder == null) {
            startNetworkService ();
        }
        return _binder;
    }

    /**
     * Binds on demand too; a caller on the main thread gets false the first time, since
     * onServiceConnected cannot run before it returns.
     */
    public boolean isNetworkServiceAvailable () {

        if (_binder == null) {
            startNetworkService ();
        }
        return !(_binder == null);
    }

    /**
     * Needs a bound service: with none, networkService() returns null here.
     */
    public LiveService liveService () {

        return networkService ().liveService ();
    }

    public PlaybackService playbackService () {

        return networkService ().playbackService ();
    }

    public SetupService setupService () {


        return networkService ().setupService ();
    }

    public Handler mainHandler () {

        return _handler;
    }

    public void activityDidComeToForeground () {

        setKeepAlive (true);
    }

    /**
     * Keep-alive stays on only while the process still has foreground importance, e.g. another of
     * the app's activities came forward; otherwise it turns off.
     */
    public void activityDidGoToBackground () {

        // determine foreground or background
        ActivityManager actMgr = (ActivityManager) getSystemService (Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = actMgr.getRunningAppProcesses ();
        ActivityManager.RunningAppProcessInfo procInfo = null;

        String myProcessName = getApplicationInfo ().processName;
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = procList.iterator ();
        for (; iterator.hasNext ();) {
            procInfo = iterator.next ();
            if (procInfo.processName.equals (myProcessName)) {
                setKeepAlive (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
            }
        }
    }

    /**
     * Does nothing unless the service is bound or initialize has run.
     */
    public void cleanup () {

        if (isInitialized () || _receiver != null) {
            AudioPlayer.instance().cleanup();
            VideoSurface.instance().cleanup();
            
            // Unbind first, then shut the binder down, then drop the reference so isInitialized
            // turns false. A bind still pending or lost is unbound too.
            unbindService (_srvConn);
            if (_binder != null) {

                _binder.shutdown ();
                _binder = null;
            }
            SiteDBManager.getInstance().close();
            NotificationDBManager.getInstance().close();

            // Clearing the receiver lets a later initialize run again.
            unregisterReceiver (_receiver);
            _receiver = null;
        }
    }

    public int siteCount () {
        return SiteDBManager.getInstance().getSiteCount();
    }
}
