/*
 * Base state with the default reactions: a connect moves to the initial state and a disconnect to
 * the disconnected state. Every other trigger does nothing unless a subclass overrides it.
 */
package com.torletra.network.playback;

import com.torletra.media.MediaFrame;
import com.torletra.media.MediaPosition;

public class PlaybackState
{
	/**
	 * Owner of the state; transitions and outgoing requests go through it, so states hold no
	 * references to each other.
	 */
	protected IPlaybackStateContext _context;

	protected PlaybackState(IPlaybackStateContext context)
	{
		_context = context;
	}

	protected void triggerConnected()
	{
		_context.transitTo(PlaybackStateMachine.PlaybackStateKey.InitialPlaybackState);
	}

	protected void triggerDisconnected()
	{
		_context.transitTo(PlaybackStateMachine.PlaybackStateKey.DisconnectedPlaybackState);
	}

	protected void triggerPlayRequest(PlayRequest request)
	{
	}

	protected void triggerStopRequest()
	{
	}

	protected void triggerPlayerStopped(PauseReason reason, PlayRequest lastRequest)
	{
	}

	protected void triggerMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible, PlayRequest lastRequest)
	{
	}

	protected void triggerAllMediaDispatched(PauseReason lastPauseReason)
	{
	}
}
