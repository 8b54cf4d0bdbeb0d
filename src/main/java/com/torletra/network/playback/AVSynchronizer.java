/*
 * Computes how long to wait before showing each video frame so that playback follows either the
 * audio clock or video's own clock. Every frame is fed to updateSync, which records the latest
 * real time and timestamp for each medium in two ReferenceTime objects. delayFromCurrent reads
 * these to choose a strategy. When audio arrived within the last 500 ms at speed 1, video is timed
 * against audio; otherwise it is timed against its own base point, scaled by speed and direction.
 * Large drift resets the references, and the result is clamped to 0..1000 ms.
 */
package com.torletra.network.playback;

import com.torletra.base.Assertion;
import com.torletra.media.MediaFrame;
import com.torletra.network.playback.PlayRequest.Direction;
import com.torletra.network.playback.ReferenceTime.Mask;

import java.math.BigInteger;

public class AVSynchronizer {
	
	public enum MediaMask {
		Video	(1),
		Audio	(2),
		All		(3);
		
		private final int _value;
		MediaMask(int value) { _value = value; }
		
		public final int value() { return _value; }
	}
	
	/**
	 * All in milliseconds: 500 is both the audio freshness window and the allowed audio timestamp
	 * jump, 2000 is the video drift that can be tolerated, and 60000 is the age after which a base
	 * point is moved.
	 */
	private static final int AUDIO_SYNC_THRESHOLD = 500;
	private static final int VIDEO_SYNC_THRESHOLD = 2000;
	private static final int SYNC_RESET_PERIOD	  = 60000;
	
	private static final int MAX_DELAY			  = 1000;
	
	private ReferenceTime _videoRefTime = new ReferenceTime();
	private ReferenceTime _audioRefTime = new ReferenceTime();
	
	/**
	 * Projects the audio base timestamp forward by the real elapsed time, converted to timestamp
	 * units, and returns how far the frame leads that point in ms. Example with scale 90000: audio
	 * base at real time 10000 ms with stamp 900000, and now 10200 ms. The expected stamp is 900000
	 * + 200*90000/1000 = 918000, so a frame stamped 927000 gives 9000*1000/90000 = 100 ms. A frame
	 * more than 2000 ms late clears both references.
	 */
	private long interSyncVideoDelay(
			long currentTime, BigInteger timeStamp,
			long timeStampScale,
			int speed, Direction direction) {
		
		// video is synchronized against the audio reference time
		
		Assertion.assertTrue(speed == 1);
		
		// Clears the video base so that the intra-sync path re-anchors video on the next frame it
		// handles.
		_videoRefTime.reset(Mask.Base);
		
		BigInteger elapsedRealTimeAsCurrent = BigInteger.valueOf(currentTime - _audioRefTime.baseTime());
		
		long baseTimeScale = 1000;
		BigInteger elapsedTimeAsCurrent = elapsedRealTimeAsCurrent.multiply(BigInteger.valueOf(timeStampScale)).divide(BigInteger.valueOf(baseTimeScale));													
		BigInteger timeStampAsCurrent = _audioRefTime.baseTimeStamp().add(elapsedTimeAsCurrent);
		
		BigInteger timeStampToDisplay = timeStamp;
		
		// (timeStampToDisplay - timeStampAsCurrent) * 1000 / timeStampScale
		long delay = timeStampToDisplay.subtract(timeStampAsCurrent).multiply(BigInteger.valueOf(1000))
						.divide(BigInteger.valueOf(timeStampScale)).longValue();
		
		if (delay < -VIDEO_SYNC_THRESHOLD) {
			reset(MediaMask.All);
		}
		
		return delay;
	}
	
	/**
	 * Times video against its own base point. Real elapsed ms become a projected timestamp, while
	 * the frame's distance from the base is divided by speed; so at speed 2, a frame 4 s of stamps
	 * ahead is due after 2 s. In reverse play both projections run backward and the subtraction is
	 * flipped, so an early frame still gives a positive delay.
	 */
	private long intraSyncVideoDelay(
			long currentTime, BigInteger timeStamp, 
			long timeStampScale,
			int speed, Direction direction) {
		
		// The first frame after a reset becomes the base, so its delay works out to zero.
		if (_videoRefTime.isReset(Mask.Base)) {
			_videoRefTime.update(Mask.Base, currentTime, timeStamp);
		}
		
		BigInteger elapsedRealTimeAsCurrent = BigInteger.valueOf(currentTime - _videoRefTime.baseTime());
		
		long baseTimeScale = 1000;
		BigInteger elapsedTimeAsCurrent = elapsedRealTimeAsCurrent.multiply(BigInteger.valueOf(timeStampScale)).divide(BigInteger.valueOf(baseTimeScale));													
		BigInteger timeStampAsCurrent;
		
		if (direction == Direction.Forward) {
			timeStampAsCurrent = _videoRefTime.baseTimeStamp().add(elapsedTimeAsCurrent);
		} else {
			timeStampAsCurrent = _videoRefTime.baseTimeStamp().subtract(elapsedTimeAsCurrent);
		}
		
		BigInteger timeStampGap = timeStamp.subtract(_videoRefTime.baseTimeStamp()).abs().divide(BigInteger.valueOf(speed));
		BigInteger timeStampToDisplay;
		
		if (direction == Direction.Forward) {
			timeStampToDisplay = _videoRefTime.baseTimeStamp().add(timeStampGap);
		} else {
			timeStampToDisplay = _videoRefTime.baseTimeStamp().subtract(timeStampGap);
		}
						
		// (timeStampToDisplay - timeStampAsCurrent) * 1000 / timeStampScale
		long delay;
		
		if (direction == Direction.Forward) {
			delay = timeStampToDisplay.subtract(timeStampAsCurrent).multiply(BigInteger.valueOf(1000))
								.divide(BigInteger.valueOf(timeStampScale)).longValue();
		} else {
			delay = timeStampAsCurrent.subtract(timeStampToDisplay).multiply(BigInteger.valueOf(1000))
					.divide(BigInteger.valueOf(timeStampScale)).longValue();
		}

		// A late frame whose stamp is more than 2000 ms from the last recorded one is taken as a
		// jump and becomes the new base. Otherwise, drift beyond ±2000 ms clears the video
		// reference.
		if (delay < 0 && timeStamp.subtract(_videoRefTime.lastTimeStamp()).abs().longValue() * 1000 / timeStampScale > VIDEO_SYNC_THRESHOLD) {
			_videoRefTime.update(Mask.Base, currentTime, timeStamp);
		} else if (delay < -VIDEO_SYNC_THRESHOLD || delay > VIDEO_SYNC_THRESHOLD) {
			reset(MediaMask.Video);
		}
		 
		return delay;
	}
	
	/**
	 * Records each video frame as the last point. Once the base is more than 60 s old, it moves
	 * the base to this frame so that projections start from a recent point. While the base is
	 * reset it is left for intraSyncVideoDelay to set.
	 */
	private void updateVideoSync(long currentTime, BigInteger timeStamp) {
		_videoRefTime.update(Mask.Last, currentTime, timeStamp);
		
		if (!_videoRefTime.isReset(Mask.Base)) {
			if (currentTime - _videoRefTime.baseTime() > SYNC_RESET_PERIOD) {
				_videoRefTime.update(Mask.Base, currentTime, timeStamp);
			}
		}
	}
	
	private void updateAudioSync(long currentTime, BigInteger timeStamp, long timeStampScale) {
		// when the audio time stamp is discontinuous, we should reset the audio reference time
		
		if (_audioRefTime.lastTimeStamp().compareTo(BigInteger.ZERO) > 0) {
			if (_audioRefTime.lastTimeStamp().compareTo(timeStamp) < 0) {
				if (timeStamp.subtract(_audioRefTime.lastTimeStamp()).compareTo(
							BigInteger.valueOf(AUDIO_SYNC_THRESHOLD * timeStampScale / 1000)) > 0) {
					reset(MediaMask.Audio);
				}
			}
		}
			
		_audioRefTime.update(Mask.Last, currentTime, timeStamp);
		
		// After a reset, the first audio frame becomes the base, taken from the last values just
		// stored.
		if (_audioRefTime.isReset(Mask.Base)) {
			_audioRefTime.update(Mask.Base, _audioRefTime.lastTime(), _audioRefTime.lastTimeStamp());
		}
					
		if (currentTime - _audioRefTime.baseTime() > SYNC_RESET_PERIOD) {
			_audioRefTime.update(Mask.Base, currentTime, timeStamp);
		}
	}
	
	/**
	 * For speed 0 it clears both references and returns 0. At speed 1 with audio seen within 500
	 * ms it uses audio-locked timing; any other speed, or stale audio, uses video's own clock.
	 * Clamping means the caller never waits a negative time or more than 1000 ms.
	 */
	public long delayFromCurrent(MediaFrame mediaFrame, int speed, Direction direction) {
		long delay;
		
		if (speed == 0) {
			reset(MediaMask.All);
			delay = 0;
		} else {
			long currTime = System.currentTimeMillis();
			
			if (speed == 1 && currTime - _audioRefTime.lastTime() < AUDIO_SYNC_THRESHOLD) {
				delay = interSyncVideoDelay(
							currTime, mediaFrame.timeStamp(), 
							mediaFrame.timeStampScale(), speed, direction);
			} else {
				delay = intraSyncVideoDelay(
							currTime, mediaFrame.timeStamp(),
							mediaFrame.timeStampScale(), speed, direction);
			}
			
			if (delay < 0) {
				delay = 0;
			} else if (delay > MAX_DELAY) {
				delay = MAX_DELAY;
			}
		}
		
		return delay;
	}
	
	/**
	 * Any frame whose type is not video is handled as audio.
	 */
	public void updateSync(MediaFrame mediaFrame) {
		long currTime = System.currentTimeMillis();
		
		if (mediaFrame.type() == MediaFrame.MediaFrameTypeVideo) {
			updateVideoSync(currTime, mediaFrame.timeStamp());
		} else {
			updateAudioSync(currTime, mediaFrame.timeStamp(), mediaFrame.timeStampScale());
		}
	}
	
	/**
	 * MediaMask values are bits, so All (3) passes both tests.
	 */
	public void reset(MediaMask mask) {
		if ((mask.value() & MediaMask.Video.value()) != 0) {
			_videoRefTime.reset(Mask.All);
		}
		
		if ((mask.value() & MediaMask.Audio.value()) != 0) {
			_audioRefTime.reset(Mask.All);
		}
	}
	
}
