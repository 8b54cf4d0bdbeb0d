/*
 * Operations a playback state may call on its owner: switch state by key, clear queued media and
 * sync, send play or stop requests, and raise frame, start and stop notifications.
 */
package com.torletra.network.playback;

import com.torletra.media.MediaFrame;
import com.torletra.media.MediaPosition;

public interface IPlaybackStateContext {
	void transitTo(Object key);

	void clearMediaQueue();
	void clearMediaSync();

	void sendPlayRequest(PlayRequest playRequest);
	void sendStopRequest();
	
	void fireMediaFrameReceived(MediaFrame mediaFrame, MediaPosition mediaPosition, boolean visible);
	void firePlaybackStarted(
			PlayRequest playRequest, 
			MediaFrame mediaFrame, MediaPosition mediaPosition, 
			boolean visible);
	void firePlaybackStopped(PauseReason reason);
}
