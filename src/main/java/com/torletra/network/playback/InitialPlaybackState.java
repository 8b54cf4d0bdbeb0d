/*
 * Starting playback state, where a play request first switches to the playing state and then sends
 * the request.
 */
package com.torletra.network.playback;

class InitialPlaybackState extends PlaybackState {

	protected InitialPlaybackState(IPlaybackStateContext context) {
		super(context);
	}
	
	@Override
	protected void triggerPlayRequest(PlayRequest playRequest) {
		_context.transitTo(PlaybackStateMachine.PlaybackStateKey.PlayingPlaybackState);
		_context.sendPlayRequest(playRequest);
	}
	
}
