package com.torletra.network.playback;

import com.torletra.media.MediaFrame;
import com.torletra.media.MediaPosition;

import java.util.EnumMap;

// Sub-states: WaitingForMediaFrame, Playing
class PlayingPlaybackState extends PlaybackState implements IPlaybackStateContext
{
	//
	// Private fields
	//
	private EnumMap<StateKey, PlaybackState> _stateMap;
	private PlaybackState _currentState;

	/**
	 * Sub-state keys. They are handled by this class's own transitTo, never by the outer machine.
	 */
	protected static enum StateKey
	{
		Playing,
		WaitingForMediaFrame;
	}

	//
	// Private classes
	//
	private class WaitingForMediaFrameState extends PlaybackState
	{
		/**
		 * context is the enclosing PlayingPlaybackState, so transitTo and fire* calls from here go
		 * through its overrides below.
		 */
		protected WaitingForMediaFrameState(IPlaybackStateContext context)
		{
			super(context);
		}

		@Override
		protected void triggerConnected()
		{
		}

		@Override
		protected void triggerDisconnected()
		{
		}

		@Override
		protected void triggerPlayRequest(PlayRequest request)
		{
		}

		@Override
		protected void triggerStopRequest()
		{
		}

		/**
		 * A stop arriving before any type-0 frame goes through firePlaybackStopped below, which
		 * moves the outer machine to StoppedByUser.
		 */
		protected void triggerPlayerStopped(PauseReason reason, PlayRequest lastRequest)
		{
			_context.firePlaybackStopped(reason);
		}

		protected void triggerMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible, PlayRequest lastRequest)
		{
			// Only a video frame counts as playback having started. Frames of other types keep
			// waiting.
			if (frame.type() == MediaFrame.MediaFrameTypeVideo)
			{
				_context.transitTo(StateKey.Playing);
				_context.firePlaybackStarted(lastRequest, frame, position, visible);
			}
		}
	}

	private class PlayingState extends PlaybackState
	{
		protected PlayingState(IPlaybackStateContext context)
		{
			super(context);
		}

		/**
		 * Every event here sends the sub-state back to WaitingForMediaFrame. The next entry into
		 * Playing therefore waits for a fresh type-0 frame.
		 */
		@Override
		protected void triggerConnected()
		{
			_context.transitTo(StateKey.WaitingForMediaFrame);
		}

		@Override
		protected void triggerDisconnected()
		{
			_context.transitTo(StateKey.WaitingForMediaFrame);
		}

		@Override
		protected void triggerPlayRequest(PlayRequest request)
		{
			_context.transitTo(StateKey.WaitingForMediaFrame);
		}

		@Override
		protected void triggerStopRequest()
		{
			_context.transitTo(StateKey.WaitingForMediaFrame);
		}

		@Override
		protected void triggerPlayerStopped(PauseReason reason, PlayRequest lastRequest)
		{
			_context.transitTo(StateKey.WaitingForMediaFrame);
		}
	}

	//
	// Protected methods
	//
	protected PlayingPlaybackState(IPlaybackStateContext context)
	{
		// Sub-states get this object as their context, not the outer machine.
		super(context);

		_stateMap = new EnumMap<StateKey, PlaybackState>(StateKey.class);
		_stateMap.put(StateKey.WaitingForMediaFrame, new WaitingForMediaFrameState(this));
		_stateMap.put(StateKey.Playing, new PlayingState(this));

		_currentState = _stateMap.get(StateKey.WaitingForMediaFrame);
	}

	//
	// Protected virtual PlaybackState methods
	//
	@Override
	protected void triggerConnected()
	{
		// The outer state changes first. The sub-state is reset afterwards, and its transitTo only
		// touches this object's map.
		super.triggerConnected();
		_currentState.triggerConnected();
	}

	@Override
	protected void triggerDisconnected()
	{
		super.triggerDisconnected();
		_currentState.triggerDisconnected();
	}

	@Override
	protected void triggerPlayRequest(PlayRequest request)
	{
		// Transition to WaitingForNextResponse state
		_context.transitTo(PlaybackStateMachine.PlaybackStateKey.WaitingForNextResponsePlaybackState);

		// Return the sub-state to WaitingForMediaFrame
		_currentState.triggerPlayRequest(request);

		// Discard rest of previous interval media in sync
		_context.clearMediaSync();

		// Send StopRequest to player immediately
		_context.sendStopRequest();
	}

	@Override
	protected void triggerStopRequest()
	{
		// Transition to WaitingForStop state
		_context.transitTo(PlaybackStateMachine.PlaybackStateKey.WaitingForStopPlaybackState);

		// Return the sub-state to WaitingForMediaFrame
		_currentState.triggerStopRequest();

		// Discard rest of previous interval media in sync
		_context.clearMediaSync();

		// Send StopRequest to player
		_context.sendStopRequest();
	}

	/**
	 * With the sub-state still waiting, its firePlaybackStopped overrides this to StoppedByUser.
	 * From Playing, the state stays StoppedAtTheEnd until all media is dispatched.
	 */
	@Override
	protected void triggerPlayerStopped(PauseReason reason, PlayRequest lastRequest)
	{
		// Transition to StoppedAtTheEnd state
		_context.transitTo(PlaybackStateMachine.PlaybackStateKey.StoppedAtTheEndPlaybackState);
		_currentState.triggerPlayerStopped(reason, lastRequest);
	}

	@Override
	protected void triggerMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible, PlayRequest lastRequest)
	{
		// _currentState actually decides which state
		// must be transited to and what must be fired out
		_currentState.triggerMediaFrameReceived(frame, position, visible, lastRequest);

		// Pass this event to lower level context
		_context.fireMediaFrameReceived(frame, position, visible);
	}

	/**
	 * Sub-states never send or clear anything, so these context calls are no-ops.
	 */
	@Override
	public void sendPlayRequest(PlayRequest request)
	{
	}

	@Override
	public void sendStopRequest()
	{
	}

	@Override
	public void clearMediaQueue()
	{
	}

	@Override
	public void clearMediaSync()
	{
	}

	/**
	 * A no-op, so frames reach the outer context only through triggerMediaFrameReceived above.
	 */
	@Override
	public void fireMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible)
	{
	}

	@Override
	public void firePlaybackStarted(PlayRequest request, MediaFrame frame, MediaPosition position, boolean visible)
	{
		// It is valid only for WaitingForMediaFrame state
		_context.firePlaybackStarted(request, frame, position, visible);
	}

	@Override
	public void firePlaybackStopped(PauseReason reason)
	{
		// Transition to StoppedByUser state
		_context.transitTo(PlaybackStateMachine.PlaybackStateKey.StoppedByUserPlaybackState);

		// Pass this event to lower level context
		_context.firePlaybackStopped(reason);
	}

	@Override
	public void transitTo(Object key)
	{
		_currentState = _stateMap.get(key);
	}
}
