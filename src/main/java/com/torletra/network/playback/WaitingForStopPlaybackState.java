/*
 * Playback state waiting for the player to stop. A play request moves it to
 * WaitingForNextResponsePlaybackState so playback resumes once the stop arrives. When the player
 * does stop, it clears the queue, moves to StoppedByUserPlaybackState and reports the pause reason
 * to listeners.
 */
package com.torletra.network.playback;

class WaitingForStopPlaybackState extends PlaybackState {

    protected WaitingForStopPlaybackState(IPlaybackStateContext context) {
        super(context);
    }

    // Interfaces
    @Override
    protected  void triggerPlayRequest(PlayRequest playRequest) {
        _context.transitTo(PlaybackStateMachine.PlaybackStateKey.WaitingForNextResponsePlaybackState);
    }

    @Override
    protected  void triggerStopRequest() {
        // do nothing
    }

    @Override
    protected void triggerPlayerStopped(PauseReason pauseReason, PlayRequest lastPlayedPlayRequest) {
        _context.clearMediaQueue();
        _context.transitTo(PlaybackStateMachine.PlaybackStateKey.StoppedByUserPlaybackState);
        _context.firePlaybackStopped(pauseReason);
    }
}
