/*
 * Callback interface that receives frames one at a time with their position and visibility, plus a
 * signal when all have been dispatched.
 */
package com.torletra.network.playback;

import com.torletra.media.MediaFrame;
import com.torletra.media.MediaPosition;

interface IMediaDispatcherContext {
	void dispatchMedia(MediaFrame mediaFrame, MediaPosition mediaPosition, boolean visible);
	void allMediaDispatched();
}
