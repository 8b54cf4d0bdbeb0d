/*
 * Idle state after a user stop: a play request moves to the playing state and forwards the
 * request, while a further stop request only fires a stopped event again.
 */
package com.torletra.network.playback;

class StoppedByUserPlaybackState extends PlaybackState
{
	protected StoppedByUserPlaybackState(IPlaybackStateContext context)
	{
		super(context);
	}

	@Override
	protected void triggerPlayRequest(PlayRequest request)
	{
		_context.transitTo(PlaybackStateMachine.PlaybackStateKey.PlayingPlaybackState);
		_context.sendPlayRequest(request);
	}

	@Override
	protected void triggerStopRequest()
	{
		_context.firePlaybackStopped(PauseReason.UserRequest);
	}
}
