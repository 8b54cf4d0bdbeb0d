package com.torletra.network.playback;

import com.torletra.media.MediaFrame;
import com.torletra.media.MediaPosition;

class StoppedAtTheEndPlaybackState extends PlaybackState
{
	protected StoppedAtTheEndPlaybackState(IPlaybackStateContext context)
	{
		super(context);
	}

	/**
	 * Old media is cleared before the switch to Playing, so none of it reaches the new playback.
	 */
	@Override
	protected void triggerPlayRequest(PlayRequest request)
	{
		// Discard rest of previous interval media in sync
		_context.clearMediaSync();
		_context.clearMediaQueue();

		// Transition to Playing state
		_context.transitTo(PlaybackStateMachine.PlaybackStateKey.PlayingPlaybackState);

		// Send StopRequest to player immediately, then the new PlayRequest
		_context.sendStopRequest();
		// The stop is sent before the play request, so the player ends the previous interval
		// first.
		_context.sendPlayRequest(request);
	}

	@Override
	protected void triggerStopRequest()
	{
		// Discard rest of previous interval media in sync
		_context.clearMediaSync();
		_context.clearMediaQueue();

		// fire playbackStopped event
		_context.firePlaybackStopped(PauseReason.UserRequest);

		// Transition to StoppedByUser state
		_context.transitTo(PlaybackStateMachine.PlaybackStateKey.StoppedByUserPlaybackState);

		// Send StopRequest to player immediately
		_context.sendStopRequest();
	}

	@Override
	protected void triggerMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible, PlayRequest lastRequest)
	{
		_context.fireMediaFrameReceived(frame, position, visible);
	}

	/**
	 * Called once the queued media has played out. The reason reported is the one from the last
	 * playerStopped.
	 */
	@Override
	protected void triggerAllMediaDispatched(PauseReason lastPauseReason)
	{
		// Transition immediately to StoppedByUser state
		_context.transitTo(PlaybackStateMachine.PlaybackStateKey.StoppedByUserPlaybackState);

		// Fire played stopped event
		_context.firePlaybackStopped(lastPauseReason);

		// And send StopRequest for the last time
		_context.sendStopRequest();
	}
}
