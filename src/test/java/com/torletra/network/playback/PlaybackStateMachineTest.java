/*
 * Builds a PlaybackStateMachine on a context that logs each callback as a short string, drives it
 * with play, step, stop, frame and player-stopped calls, and compares the log after each step.
 * taken returns and clears the log, so each assertion sees only the calls since the one before.
 */
package com.torletra.network.playback;

import static org.junit.Assert.assertEquals;

import com.torletra.base.BitMask32;
import com.torletra.base.Interval;
import com.torletra.media.MediaFrame;
import com.torletra.media.MediaPosition;
import com.torletra.network.Packet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The state machine's answers to the DVR's end of data (pause code 3), in each state it can meet it.
 */
@RunWith (RobolectricTestRunner.class)
public class PlaybackStateMachineTest {

	private final List<String> _calls = new ArrayList<String> ();
	private PlaybackStateMachine _machine;
	// A forward play over the whole interval and a forward step, both with BitMask32(1).
	private final PlayRequest _play = PlayRequest.playRequestPlay (new BitMask32 (1), Interval.wholeInterval (), PlayRequest.Direction.Forward, 1, false);
	private final PlayRequest _step = PlayRequest.playRequestStep (new BitMask32 (1), PlayRequest.Direction.Forward);

	@Before
	public void setUp () {
		_machine = new PlaybackStateMachine (new IPlaybackStateMachineContext () {
			public void contextClearMediaQueue () { _calls.add ("clear queue"); }
			public void contextClearMediaSync () { _calls.add ("clear sync"); }
			public void contextPlayRequested (PlayRequest request) { _calls.add ("send " + request.type ()); }
			public void contextStopRequested () { _calls.add ("send stop"); }
			public void contextMediaFrameReceived (MediaFrame frame, MediaPosition position, boolean visible) { _calls.add ("frame"); }
			public void contextPlaybackStarted (PlayRequest request, MediaFrame frame, MediaPosition position, boolean visible) { _calls.add ("started"); }
			public void contextPlaybackStopped (PauseReason reason, PlayRequest request) { _calls.add ("stopped " + reason + " " + request.type ()); }
		});
		// Each test starts from the state connected() leaves.
		_machine.connected ();
	}

	private static MediaFrame videoFrame () {
		Packet packet = new Packet (0x205);
		// Only a frame's arrival matters here, so its header is all zero bytes.
		packet.put (new byte[MediaFrame.HEADER_SIZE], MediaFrame.HEADER_SIZE);
		packet.pack ();
		packet.seekToPayload ();
		return new MediaFrame (packet);
	}

	/** Plays and takes the first frame; returns what that did. */
	private List<String> playing (PlayRequest request) {
		_machine.requestPlay (request);
		_machine.mediaFrameReceived (videoFrame (), MediaPosition.NullPosition (), true);
		return taken ();
	}

	private List<String> taken () {
		List<String> calls = new ArrayList<String> (_calls);
		_calls.clear ();
		return calls;
	}

	private void endOfData () {
		// Code 3 parses to the reason logged as EndOfRequest.
		_machine.playerStopped (PauseReason.parsePauseReason (3));
	}

	@Test
	public void endOfDataWhilePlayingStopsOnceTheFramesAreOut () {
		assertEquals (List.of ("send Play", "started", "frame"), playing (_play));
		endOfData ();
		// Frames may still be queued, so the stop waits for allMediaDispatched; only then is it
		// reported and a stop sent to the DVR.
		assertEquals (List.of (), taken ());
		_machine.allMediaDispatched ();
		assertEquals (List.of ("stopped EndOfRequest Play", "send stop"), taken ());
		// Now stopped: a pause only reports, a play starts again.
		_machine.requestStop ();
		assertEquals (List.of ("stopped UserRequest Play"), taken ());
		_machine.requestPlay (_step);
		assertEquals (List.of ("send Step"), taken ());
	}

	@Test
	public void endOfDataAnswersAPendingStopOrRequest () {
		playing (_play);
		_machine.requestStop ();
		// A user stop clears sync and sends stop, but reports nothing until end of data, which
		// then clears the queue and reports EndOfRequest.
		assertEquals (List.of ("clear sync", "send stop"), taken ());
		endOfData ();
		assertEquals (List.of ("clear queue", "stopped EndOfRequest Play"), taken ());

		playing (_play);
		_machine.requestPlay (_step);
		// A new request while playing is held the same way: a stop first, and the step only after
		// end of data.
		assertEquals (List.of ("clear sync", "send stop"), taken ());
		endOfData ();
		assertEquals ("the request waiting for the stop goes out", List.of ("clear queue", "send Step"), taken ());

		// End of data before any frame: nothing is queued, so it is reported at once.
		_machine.playerStopped (PauseReason.parsePauseReason (3));
		assertEquals (List.of ("stopped EndOfRequest Step"), taken ());
	}
}
