/*
 * Drives playback of recorded video for the cameras visible on the shared VideoSurface. It places
 * a PlaybackControls view in the content area, turns that view's button clicks into PlayRequest
 * objects sent to the application's playback service, and feeds service messages back into the
 * controls and the caption. The constructor registers this controller as the service listener, and
 * onCleanup pauses playback, turns audio off and removes the listener. _lastRequest holds the most
 * recent play or step request, so that repeated fast clicks can build on its speed; pausing and
 * setting up the controls clear it.
 */
package com.torletra.VMAXHD_Flex.playback;

import android.content.Context;
import android.os.Message;
import android.widget.LinearLayout;

import com.torletra.VMAXHD_Flex.GC;
import com.torletra.VMAXHD_Flex.IMonApplication;
import com.torletra.VMAXHD_Flex.MediaStreamPlayer;
import com.torletra.VMAXHD_Flex.MediaStreamPlayerController;
import com.torletra.VMAXHD_Flex.VideoSurface;
import com.torletra.VMAXHD_Flex.networkservice.CommonService;
import com.torletra.base.BitMask32;
import com.torletra.base.DateTime;
import com.torletra.base.Interval;
import com.torletra.media.AudioPlayer;
import com.torletra.network.playback.PlayRequest;

public class PlaybackStreamPlayerController extends MediaStreamPlayerController
{
	private PlaybackControls _controls;
	/**
	 * Most recent request built by getPlayRequest; while it is null, the next fast click starts
	 * again at speed 2.
	 */
	private PlayRequest		 _lastRequest;

	private PlayRequest getPlayRequest(PlayRequest.Type type, PlayRequest.Direction direction)
	{
		return getPlayRequest(type, direction, false);
	}

	/**
	 * Builds a Step or Play request over the currently visible camera mask, stores it in
	 * _lastRequest and reports it to the controls. For any other type, _lastRequest keeps its old
	 * value and that value is still reported and returned.
	 */
	private PlayRequest getPlayRequest(PlayRequest.Type type, PlayRequest.Direction direction, boolean fast)
	{
		if (type == PlayRequest.Type.Step)
			_lastRequest = PlayRequest.playRequestStep(VideoSurface.instance().visibleCameraMask(), direction);
		else if (type == PlayRequest.Type.Play)
		{
			// A time reset is asked for only when exactly one camera is visible.
			boolean bResetTime = VideoSurface.instance().visibleCameraMask().setCount() == 1 ? true : false;

			if (fast)
			{
				// A fast click in the same direction as a previous Play doubles its speed while
				// that speed is below 32. Starting from a normal play, the speeds run 1 → 2 → 4 →
				// 8 → 16 → 32, and the next click falls to the else branch and restarts at 2. A
				// change of direction also restarts at 2.
				if (_lastRequest != null && _lastRequest.type() == PlayRequest.Type.Play && _lastRequest.direction() == direction && _lastRequest.speed() < 32)
				{
					_lastRequest = PlayRequest.playRequestPlay(VideoSurface.instance().visibleCameraMask(), Interval.wholeInterval(), direction, _lastRequest.speed() * 2, bResetTime);
				}
				else
					_lastRequest = PlayRequest.playRequestPlay(VideoSurface.instance().visibleCameraMask(), Interval.wholeInterval(), direction, 2, bResetTime);
			}
			else
				_lastRequest = PlayRequest.playRequestPlay(VideoSurface.instance().visibleCameraMask(), Interval.wholeInterval(), direction, 1, bResetTime);
		}

		// The controls are told about every request built here, so their display follows what was
		// sent to the service.
		_controls.playRequested(_lastRequest);

		return _lastRequest;
	}

	private void initPlaybackControls(Context context)
	{
		_controls = new PlaybackControls(context, this);
		_controls.setListener(new PlaybackControls.OnPlaybackControlsListener()
		{
			@Override
			public void stepPrevClicked()
			{
				// Each callback builds its request and hands it straight to the playback service.
				app().playbackService().play(getPlayRequest(PlayRequest.Type.Step, PlayRequest.Direction.Backward));
			}

			@Override
			public void stepNextClicked()
			{
				app().playbackService().play(getPlayRequest(PlayRequest.Type.Step, PlayRequest.Direction.Forward));
			}

			@Override
			public void playClicked()
			{
				app().playbackService().play(getPlayRequest(PlayRequest.Type.Play, PlayRequest.Direction.Forward));
			}

			@Override
			public void pauseClicked()
			{
				app().playbackService().pause();
				_controls.pauseRequested();
				// Clearing the request makes the next fast click start at speed 2 rather than
				// doubling the pre-pause speed.
				_lastRequest = null;
			}

			@Override
			public void fastReverseClicked()
			{
				app().playbackService().play(getPlayRequest(PlayRequest.Type.Play, PlayRequest.Direction.Backward, true));
			}

			@Override
			public void fastPlayClicked()
			{
				app().playbackService().play(getPlayRequest(PlayRequest.Type.Play, PlayRequest.Direction.Forward, true));
			}
		});

		// Starts the controls from the last time the service reported, when it has one.
		if (app().playbackService().lastVideoTime() != null)
			_controls.updateTime(app().playbackService().lastVideoTime());

		// The controls fill the content view, with layout weight 1.
		contentView().addView(_controls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		_lastRequest = null;
	}

	private void updateCameraTitle(int camera)
	{
		// Title changes for cameras other than the current one are ignored.
		if (VideoSurface.instance().currentCamera() == camera)
			updateCaption();
	}

	private void updateDateTime(DateTime time)
	{
		_controls.updateTime(time);
	}

	public PlaybackStreamPlayerController(MediaStreamPlayer owner, Context context, IMonApplication app)
	{
		super(owner, context, app);

		// Paired with removeListener in onCleanup.
		app().playbackService().setListener(this);
		initPlaybackControls(context);
	}

	@Override
	protected CommonService serviceToListen()
	{
		return app().playbackService();
	}

	@Override
	protected boolean autoHideEnabled()
	{
		return true;
	}

	@Override
	protected String cameraTitle(int camera)
	{
		return app().playbackService().cameraTitle(camera);
	}

	@Override
	protected void cameraChanged(int cameraSelected, BitMask32 maskVisible)
	{
		// A non-empty mask updates the service's channel set, asking for a time reset only for a
		// single camera. An empty mask pauses playback instead.
		if (maskVisible.setCount() > 0)
			app().playbackService().play(PlayRequest.playRequestUpdateChannelMask(maskVisible, maskVisible.setCount() == 1 ? true : false));
		else
			app().playbackService().pause();

		// Audio plays only with exactly one visible camera; a mask with two bits set turns it off.
		if (maskVisible.setCount() == 1)
			AudioPlayer.instance().turnOn();
		else
			AudioPlayer.instance().turnOff();
	}

	@Override
	public boolean shouldCameraDisplayed(int camera)
	{
		return true;
	}

	@Override
	public int cameraCount()
	{
		return app().playbackService().cameraCount();
	}

	@Override
	public void onCleanup()
	{
		// Stops playback and audio before unregistering.
		app().playbackService().pause();
		AudioPlayer.instance().turnOff();

		app().playbackService().removeListener(this);
	}

	@Override
	public void onReceiveMessage(Message msg)
	{
		// PLAYBACK_LAST_MEDIA_TIME carries a DateTime in obj, and PLAYBACK_CAMERA_TITLE_CHANGED a
		// camera index in arg1.
		// Every other code goes to the base class.
		switch (msg.what)
		{
		case GC.NetworkMessage.PLAYBACK_PAUSED:
			_controls.playbackPaused();
			break;

		case GC.NetworkMessage.PLAYBACK_LAST_MEDIA_TIME:
			updateDateTime((DateTime) msg.obj);
			break;

		case GC.NetworkMessage.PLAYBACK_CAMERA_TITLE_CHANGED:
			updateCameraTitle(msg.arg1);
			break;

		default:
			super.onReceiveMessage(msg);
			break;
		}
	}
}
