/*
 * Callbacks a playback state machine makes to its host, matching the queue, sync, request and
 * notification calls of the state context; the stop callback also carries the last play request.
 */
package com.torletra.network.playback;

import com.torletra.media.MediaFrame;
import com.torletra.media.MediaPosition;

public interface IPlaybackStateMachineContext {
	void contextClearMediaQueue();
	void contextClearMediaSync();
	
	void contextPlayRequested(PlayRequest playRequest);
	void contextStopRequested();
	
	void contextMediaFrameReceived(MediaFrame mediaFrame, MediaPosition mediaPosition, boolean visible);
	void contextPlaybackStarted(
			PlayRequest playRequest, 
			MediaFrame mediaFrame, MediaPosition mediaPosition, 
			boolean visible);
	void contextPlaybackStopped(PauseReason reason, PlayRequest lastRequest);
}
