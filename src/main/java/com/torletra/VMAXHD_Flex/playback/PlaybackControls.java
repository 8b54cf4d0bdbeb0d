/*
 * Inflates the controls layout and routes each of the six buttons to the matching listener method.
 * Every click, with or without a listener, asks the owning controller to restart its auto-hide.
 * The owner calls the update methods to refresh the time and state texts as requests are made and
 * frames arrive.
 */
package com.torletra.VMAXHD_Flex.playback;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torletra.VMAXHD_Flex.R;
import com.torletra.base.DateTime;
import com.torletra.network.playback.PlayRequest;

/**
 * Bar of step, play, pause and fast buttons with the time of the frame shown and the play state.
 */
public class PlaybackControls extends FrameLayout
{
	private PlaybackStreamPlayerController	_owner;
	private OnPlaybackControlsListener		_listener;
	private TextView						_time;
	private TextView						_state;

	public interface OnPlaybackControlsListener
	{
		public void stepPrevClicked();
		public void stepNextClicked();
		public void playClicked();
		public void pauseClicked();
		public void fastReverseClicked();
		public void fastPlayClicked();
	}

	private void initButton(int id)
	{
		// Every button gets its own listener, but the switch on the view's id picks the callback,
		// so an id without a case here only restarts auto-hide.
		findViewById(id).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_listener != null)
				{
					switch (v.getId())
					{
					case R.id.playback_stepprev:	_listener.stepPrevClicked();	break;
					case R.id.playback_stepnext:	_listener.stepNextClicked();	break;
					case R.id.playback_play:		_listener.playClicked();		break;
					case R.id.playback_pause:		_listener.pauseClicked();		break;
					case R.id.playback_fastreverse:	_listener.fastReverseClicked();	break;
					case R.id.playback_fastplay:	_listener.fastPlayClicked();	break;
					}
				}
				// Runs even with no listener, so any tap on the bar keeps it showing.
				_owner.requestAutoHide();
			}
		});
	}

	public PlaybackControls(Context context, PlaybackStreamPlayerController owner)
	{
		super(context);
		inflate(context, R.layout.playback_controls, this);
		_owner = owner;
		_time = (TextView)findViewById(R.id.playback_time);
		_state = (TextView)findViewById(R.id.playback_state);

		initButton(R.id.playback_stepprev);
		initButton(R.id.playback_stepnext);
		initButton(R.id.playback_play);
		initButton(R.id.playback_pause);
		initButton(R.id.playback_fastreverse);
		initButton(R.id.playback_fastplay);
	}

	public void setListener(OnPlaybackControlsListener listener)
	{
		_listener = listener;
	}

	/**
	 * Shows the request: "Step", or the speed with a minus sign when playing backward.
	 */
	public void playRequested(PlayRequest request)
	{
		// Example: forward at speed 4 shows "x4" and backward at speed 2 shows "-x2".
		if (request.type() == PlayRequest.Type.Step)
			_state.setText(R.string.playback_step);
		else
			_state.setText(String.format("%sx%d", request.direction() == PlayRequest.Direction.Backward ? "-" : "", request.speed()));
	}

	/**
	 * Shows the same text whether a pause was only asked for or reported by playbackPaused.
	 */
	public void pauseRequested()
	{
		_state.setText(R.string.playback_paused);
	}

	public void playbackPaused()
	{
		_state.setText(R.string.playback_paused);
	}

	public void updateTime(DateTime time)
	{
		// The time text follows the device's locale.
		_time.setText(time.toLocalizedString(getContext()));
	}
}
