/*
 * Coordinates playback by routing requests and player events to whichever of seven state objects
 * is current, under one reentrant lock. Public entry points take the lock, record the last play
 * request or pause reason, and call the matching trigger on the current state. States call back
 * through the IPlaybackStateContext methods here to switch state via transitTo, send requests,
 * clear media and fire events on to the IPlaybackStateMachineContext. Outgoing play requests pass
 * through translatePlayRequest, which turns channel-mask updates into concrete play or jump
 * requests using the last visible video frame recorded in fireMediaFrameReceived.
 */
package com.torletra.network.playback;

import com.torletra.base.Assertion;
import com.torletra.media.MediaFrame;
import com.torletra.media.MediaPosition;

import java.util.EnumMap;
import java.util.concurrent.locks.ReentrantLock;

public class PlaybackStateMachine implements IPlaybackStateContext
{
	//
	// Protected types
	//
	protected enum PlaybackStateKey
	{
		DisconnectedPlaybackState,
		InitialPlaybackState,
		PlayingPlaybackState,
		StoppedByUserPlaybackState,
		StoppedAtTheEndPlaybackState,
		WaitingForStopPlaybackState,
		WaitingForNextResponsePlaybackState;
	}

	//
	// Private fields
	//
	private ReentrantLock _lock = new ReentrantLock();
	/**
	 * Receiver of outgoing requests and events; the IPlaybackStateContext callbacks here forward
	 * to it.
	 */
	private IPlaybackStateMachineContext _context;
	private PlaybackState _currentState;
	private EnumMap<PlaybackStateKey, PlaybackState> _stateMap;
	/**
	 * Last request given to requestPlay, stored untranslated even for UpdateChannelMask; handed to
	 * states with player-stopped and frame events and attached to stopped notifications.
	 */
	private PlayRequest _lastRequest;
	/**
	 * Set by playerStopped and handed to the current state when allMediaDispatched arrives.
	 */
	private PauseReason _lastPauseReason;
	/**
	 * Set only by visible video frames. It stays null until the first such frame arrives.
	 */
	private LastPoppedMediaInfo _lastPoppedMediaInfo;

	//
	// Private methods
	//
	private boolean isStoppedByUser()
	{
		// Compares by identity, which holds because each state object is created once in the
		// constructor and reused.
		return _currentState == _stateMap.get(PlaybackStateKey.StoppedByUserPlaybackState);
	}

	/**
	 * True only when the request being replaced was a Play and argument2 is 0, which
	 * requestUpdateChannelMask sets when playback was not stopped by the user.
	 */
	private boolean shouldKeepPlayingWhenChannelUpdated(PlayRequest outgoingRequest)
	{
		return
			outgoingRequest.prevRequest() != null &&
			outgoingRequest.prevRequest().type() == PlayRequest.Type.Play &&
			outgoingRequest.argument2() == 0L;
	}

	private PlayRequest translatePlayRequest(PlayRequest outgoingRequest)
	{
		PlayRequest modifiedRequest;

		if (outgoingRequest.type() == PlayRequest.Type.UpdateChannelMask)
		{
			if (shouldKeepPlayingWhenChannelUpdated(outgoingRequest))
			{
				// The previous request object itself is modified and resent, not a new one.
				modifiedRequest = outgoingRequest.prevRequest();
				modifiedRequest.setChannelMask(outgoingRequest.channelMask());
				// argument1 acts as the audio flag: any nonzero value enables audio.
				modifiedRequest.enableAudio(outgoingRequest.argument1() == 0 ? false : true);
			}
			else
			{
				// This branch needs a visible video frame to have been recorded, since it restarts
				// from the last shown frame.
				Assertion.assertTrue(_lastPoppedMediaInfo != null);

				// If updated video mask hasn't got the channel that last popped position
				// was received from we can't rely on it, so we use 'JumpToNearPosition'
				if (outgoingRequest.channelMask().isSet(_lastPoppedMediaInfo.channel()))
				{
					// Example: the last frame came from channel 3 and the new mask has bit 3 set,
					// so playback jumps to that exact position and media ID.
					modifiedRequest = PlayRequest.playRequestJumpToPosition(
						_lastPoppedMediaInfo.position(), _lastPoppedMediaInfo.mediaID());
				}
				else
				{
					modifiedRequest = PlayRequest.playRequestJumpToNearPosition(
						outgoingRequest.channelMask(), _lastPoppedMediaInfo.position(), _lastPoppedMediaInfo.dateTime(),
						PlayRequest.Direction.Forward);
				}
			}
		}
		else
		{
			modifiedRequest = outgoingRequest;
		}

		return modifiedRequest;
	}

	private void requestUpdateChannelMask(PlayRequest request)
	{
		// A mask update that arrives before any play request is dropped, since there is nothing to
		// re-issue.
		if (_lastRequest != null)
		{
			// Links to the last non-update request, so a run of mask updates never chains one
			// update onto another.
			if (_lastRequest.type() == PlayRequest.Type.UpdateChannelMask)
			{
				request.setPrevRequest(_lastRequest.prevRequest());
			}
			else
			{
				request.setPrevRequest(_lastRequest);
			}

			// argument2 is 1 when the user had stopped playback, which later keeps
			// translatePlayRequest from resuming the old Play.
			request.setArgument2(isStoppedByUser() ? 1L : 0L);

			_lastRequest = request;
			_currentState.triggerPlayRequest(request);
		}
	}

	//
	// Public methods
	//
	public final MediaPosition lastPoppedPosition()
	{
		// Returns NullPosition until the first visible video frame has been seen.
		return
			(_lastPoppedMediaInfo == null) ?
				MediaPosition.NullPosition() :
				_lastPoppedMediaInfo.position();
	}

	public PlaybackStateMachine(IPlaybackStateMachineContext context)
	{
		_context = context;

		_stateMap = new EnumMap<PlaybackStateKey, PlaybackState>(PlaybackStateKey.class);
		_stateMap.put(PlaybackStateKey.DisconnectedPlaybackState, new DisconnectedPlaybackState(this));
		_stateMap.put(PlaybackStateKey.InitialPlaybackState, new InitialPlaybackState(this));
		_stateMap.put(PlaybackStateKey.PlayingPlaybackState, new PlayingPlaybackState(this));
		_stateMap.put(PlaybackStateKey.StoppedByUserPlaybackState, new StoppedByUserPlaybackState(this));
		_stateMap.put(PlaybackStateKey.StoppedAtTheEndPlaybackState, new StoppedAtTheEndPlaybackState(this));
		_stateMap.put(PlaybackStateKey.WaitingForStopPlaybackState, new WaitingForStopPlaybackState(this));
		_stateMap.put(PlaybackStateKey.WaitingForNextResponsePlaybackState, new WaitingForNextResponsePlaybackState(this));

		// Starts in the disconnected state.
		_currentState = _stateMap.get(PlaybackStateKey.DisconnectedPlaybackState);
	}

	public void lock()
	{
		_lock.lock();
	}

	public void unlock()
	{
		_lock.unlock();
	}

	public void requestPlay(PlayRequest request)
	{
		// Each event runs under the lock, so the state change from one trigger completes before
		// another thread's trigger begins.
		lock();
		if (request.type() == PlayRequest.Type.UpdateChannelMask)
		{
			requestUpdateChannelMask(request);
		}
		else
		{
			_lastRequest = request;
			_currentState.triggerPlayRequest(request);
		}
		unlock();
	}

	public void requestStop()
	{
		lock();
		_currentState.triggerStopRequest();
		unlock();
	}

	public void connected()
	{
		lock();
		_currentState.triggerConnected();
		unlock();
	}

	public void playerStopped(PauseReason reason)
	{
		lock();
		_lastPauseReason = reason;
		_currentState.triggerPlayerStopped(reason, _lastRequest);
		unlock();
	}

	public void mediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible)
	{
		lock();
		_currentState.triggerMediaFrameReceived(frame, position, visible, _lastRequest);
		unlock();
	}

	public void allMediaDispatched()
	{
		lock();
		_currentState.triggerAllMediaDispatched(_lastPauseReason);
		unlock();
	}

	//IPlaybackStateContext implementation
	@Override
	public void sendPlayRequest(PlayRequest request)
	{
		// Translation happens only here, at send time, so states act on the request as the caller
		// gave it.
		_context.contextPlayRequested(translatePlayRequest(request));
	}

	@Override
	public void sendStopRequest()
	{
		_context.contextStopRequested();
	}

	@Override
	public void clearMediaQueue()
	{
		_context.contextClearMediaQueue();
	}

	@Override
	public void clearMediaSync()
	{
		_context.contextClearMediaSync();
	}

	@Override
	public void firePlaybackStarted(PlayRequest request, MediaFrame frame, MediaPosition position, boolean visible)
	{
		_context.contextPlaybackStarted(request, frame, position, visible);
	}

	@Override
	public void firePlaybackStopped(PauseReason reason)
	{
		// Stopped events carry the last requested play request along with the reason.
		_context.contextPlaybackStopped(reason, _lastRequest);
	}

	@Override
	public void fireMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible)
	{
		// Remember the last popped video frame and its position
		if (frame.type() == MediaFrame.MediaFrameTypeVideo)
		{
			if (visible)
			{
				if (_lastPoppedMediaInfo == null)
				{
					_lastPoppedMediaInfo = new LastPoppedMediaInfo();
				}
				_lastPoppedMediaInfo.set(frame, position);
			}
		}

		// trigger all the frames
		_context.contextMediaFrameReceived(frame, position, visible);
	}

	@Override
	public void transitTo(Object key)
	{
		// Replaces the current state; the new one handles the next trigger.
		_currentState = _stateMap.get(key);
	}
}
