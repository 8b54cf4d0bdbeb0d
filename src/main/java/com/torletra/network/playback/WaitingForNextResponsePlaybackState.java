/*
 * Playback state that ignores new play requests and waits for the player to stop. A stop request
 * moves it to WaitingForStopPlaybackState. When the player stops, it clears the media queue,
 * switches to PlayingPlaybackState and resends the last played request.
 */
package com.torletra.network.playback;

class WaitingForNextResponsePlaybackState extends PlaybackState {

    protected WaitingForNextResponsePlaybackState(IPlaybackStateContext context) {
        super(context);
    }

    // Interfaces
    @Override
    protected  void triggerPlayRequest(PlayRequest playRequest) {
        // do nothing
    }

    @Override
    protected  void triggerStopRequest() {
        _context.transitTo(PlaybackStateMachine.PlaybackStateKey.WaitingForStopPlaybackState);
    }

    @Override
    protected void triggerPlayerStopped(PauseReason pauseReason, PlayRequest lastPlayedPlayRequest) {
        _context.clearMediaQueue();
        // Switching states before sending means the resent request goes out while the context is
        // already in the playing state.
        _context.transitTo(PlaybackStateMachine.PlaybackStateKey.PlayingPlaybackState);
        _context.sendPlayRequest(lastPlayedPlayRequest);
    }

}
