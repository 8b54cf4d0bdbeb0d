/*
 * Plays decoded device audio through a single streaming AudioTrack. init must be called first to
 * create the track and a decode buffer. turnOn and turnOff gate playback and volume. play decodes
 * each packet and writes it in chunks, starting the track only once enough chunks are queued, and
 * cleanup releases the track.
 */
package com.torletra.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Audio player
 */
public class AudioPlayer
{
    private static AudioPlayer _instance = null;
    private static ReentrantLock _instanceLock = new ReentrantLock();

    private static int DEFAULT_SAMPLE_RATE = 8000;
    private static int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    private static int FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    public static AudioPlayer instance()
    {
        _instanceLock.lock();
        if (_instance == null)
            _instance = new AudioPlayer();
        _instanceLock.unlock();

        return _instance;
    }

    private AudioTrack _audioTrack;
    private int _minBufferingCount;
    private int _queuedCount;
    private int _bufferSize;
    private boolean _turnedOn;
    private ByteBuffer _decodeBuffer;

    private AudioPlayer()
    {
    }

    public void init(int minBufferingCount, int maxBufferCount, int bufferSize)
    {
        _minBufferingCount = minBufferingCount;

        // The track buffer holds maxBufferCount chunks, each at least the platform minimum for
        // 8000 Hz mono 16-bit audio.
        _bufferSize = AudioTrack.getMinBufferSize(DEFAULT_SAMPLE_RATE, CHANNEL_CONFIG, FORMAT);
        if (bufferSize > _bufferSize)
            _bufferSize = bufferSize;

        _audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, DEFAULT_SAMPLE_RATE,
                CHANNEL_CONFIG, FORMAT, _bufferSize * maxBufferCount, AudioTrack.MODE_STREAM);

        // The track starts muted and stopped; only turnOn makes play() do anything.
        setVolume(0.0f);

        _queuedCount = 0;
        _turnedOn = false;
        // Sized from the caller's bufferSize. Each ADPCM input byte becomes four output bytes, and
        // the decoder caps its input at capacity / 4, so the output always fits.
        _decodeBuffer = ByteBuffer.allocate(bufferSize * maxBufferCount * 4);
        _decodeBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    private void setVolume(float vol)
    {
        _audioTrack.setStereoVolume(vol, vol);
    }

    /**
     * Milliseconds of audio held before playback starts: chunks × bytes × 1000 ÷ sample rate ÷
     * bytes per sample ÷ channels. For 4 chunks of 640 bytes that is 4 × 640 × 1000 / 8000 / 2 =
     * 160 ms. It assumes the 8000 Hz default even when a codec raises the rate.
     */
    public long playbackDelay()
    {
        return _minBufferingCount > 0 ?
                (long)(_minBufferingCount * _bufferSize * 1000
                        / DEFAULT_SAMPLE_RATE / (FORMAT == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1)
                        / (CHANNEL_CONFIG != AudioFormat.CHANNEL_OUT_MONO ? 2 : 1)) : 0;
    }

    public void turnOn()
    {
        // stop() throws IllegalStateException on a track that is not initialized; the exception is
        // ignored so the player can still be armed.
        try {
            _audioTrack.stop();
        } catch (IllegalStateException e) {
        }
        // Clearing the count makes play() wait for a fresh pre-buffer before starting the track
        // again.
        _queuedCount = 0;

        _turnedOn = true;
        setVolume(1.0f);

        Log.d("frame", "AudioPlayer turned on");
    }

    public void turnOff()
    {
        _turnedOn = false;
        setVolume(0.0f);
        _audioTrack.stop();

        Log.d("frame", "AudioPlayer turned off");
    }

    public void play(ByteBuffer src, int len, CodecInfo codec)
    {
        if (!_turnedOn)
            return;

        ((Buffer) src).position(0);

        // The decoder resets the output buffer and returns the number of PCM bytes written.
        final int n = AudioDecoder.decode(src, len, codec, _decodeBuffer);
        if (n > 0) {
            // The track was created at 8000 Hz, so a 16000 Hz codec needs the rate raised before
            // writing.
            if (_audioTrack.getPlaybackRate() != AudioDecoder.sampleRate(codec))
                _audioTrack.setPlaybackRate(AudioDecoder.sampleRate(codec));

            // For example, 1500 decoded bytes with a 640-byte chunk size are written as 640, 640
            // and 220 bytes, and each write counts as one queued chunk.
            for (int i = 0; i < n; i += _bufferSize) {
                _audioTrack.write(_decodeBuffer.array(), i, n - i < _bufferSize ? n - i : _bufferSize);

                // The count stops at one above the threshold, which is enough to trigger play().
                if (_queuedCount <= _minBufferingCount)
                    ++_queuedCount;
            }

            if (_queuedCount > _minBufferingCount && _audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                _audioTrack.play();
        }
    }

    public void cleanup()
    {
        _audioTrack.release();
    }
}
