/*
 * Playback state after disconnection; it overrides only the disconnect trigger, so a repeat does
 * nothing.
 */
package com.torletra.network.playback;

class DisconnectedPlaybackState extends PlaybackState {

	protected DisconnectedPlaybackState(IPlaybackStateContext context) {
		super(context);
	}
	
	@Override
	protected void triggerDisconnected() {
		// already in disconnected state
	}
	
}
