/*
 * Writes each chunk's samples to a streaming AudioTrack as they arrive. A poll on the main looper,
 * every 50 ms, runs alongside. The poll reports written chunks as played and asks the base class
 * for more audio while the source is open. Once the source has closed and the playback head has
 * passed every frame written, the poll stops the track. Stopping releases the track and reports
 * the stop, and a null track makes later writes and polls do nothing.
 */
package com.ixnotec.dragon.toolkit.audio.sinks;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays 16-bit PCM on the speaker through AudioTrack. Playback stops once the source has closed and the track has
 * played everything written to it.
 */
public class SpeakerPlayerSink extends PlayerSink {
    private static final int POLL_MS = 50;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private AudioTrack _track;
    private long _framesWritten;
    private boolean _noMore;
    private boolean _started;
    private final List<AudioChunk> _unreported = new ArrayList<AudioChunk>();
    private final Runnable _poll = new Runnable() {
        @Override
        public void run() {
            poll();
        }
    };

    public SpeakerPlayerSink(AudioType audioType) {
        super(audioType, null);
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        return audioType.encoding == AudioType.Encoding.PCM_16 && audioType.frequency > 0;
    }

    @Override
    protected boolean startPlayingInternal(AudioType audioType) {
        try {
            // The track buffer is the platform minimum or 400 ms of audio, whichever is larger,
            // counted in bytes at two bytes a sample.
            int minBuffer = AudioTrack.getMinBufferSize(audioType.frequency, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            _track = new AudioTrack(AudioManager.STREAM_MUSIC, audioType.frequency, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, audioType.getSampleCount(400) * 2),
                    AudioTrack.MODE_STREAM);
            _track.play();
        } catch (Exception e) {
            Logger.error(this, "The speaker can't be started", e);
            // A track built before the failure is released, so a failed start holds no audio
            // resources.
            if (_track != null) {
                _track.release();
                _track = null;
            }
            return false;
        }
        // The counters are reset for each play. The first poll runs 50 ms after the start.
        _framesWritten = 0;
        _noMore = false;
        _started = false;
        _handler.postDelayed(_poll, POLL_MS);
        return true;
    }

    @Override
    protected void stopPlayingInternal() {
        // The pending poll is removed first, so it cannot run again for this play.
        _handler.removeCallbacks(_poll);
        if (_track != null) {
            _track.stop();
            _track.release();
            _track = null;
        }
        // handleStopped acts only while playing, so a second stop, or a stop from the base class
        // after this one, reports nothing more.
        handleStopped();
    }

    @Override
    protected void newChunksInternal(List<AudioChunk> chunks) {
        if (_track == null) {
            return;
        }
        for (AudioChunk chunk : chunks) {
            short[] samples = chunk.audioShorts;
            byte[] bytes = new byte[samples.length * 2];
            for (int i = 0; i < samples.length; i++) {
                // The bytes are written little-endian, low byte first. For example, sample 0x1234
                // is written as 0x34 then 0x12.
                bytes[2 * i] = (byte) samples[i];
                bytes[2 * i + 1] = (byte) (samples[i] >> 8);
            }
            int written = _track.write(bytes, 0, bytes.length);
            if (written < 0) {
                Logger.error(this, "Error writing audio: " + written);
                continue;
            }
            // The track is mono 16-bit, so each two bytes written is one frame. This total is what
            // the playback head must reach before playback ends.
            _framesWritten += written / 2;
            _unreported.add(chunk);
            // The start is reported after the first write that the track accepts bytes from, not
            // when the track is created.
            if (!_started && written > 0) {
                _started = true;
                handleStarted();
            }
        }
    }

    @Override
    protected void noNewChunksInternal() {
        _noMore = true;
        poll();
    }

    private void poll() {
        if (_track == null) {
            return;
        }
        if (!_unreported.isEmpty()) {
            // The list is copied because it is cleared next. Chunks are reported at the first poll
            // after they were written, not when they are heard.
            handleChunksPlayed(new ArrayList<AudioChunk>(_unreported));
            _unreported.clear();
        }
        // The masked head position is read as an unsigned 32-bit count, so a wrapped int still
        // compares correctly with the long total.
        if (_noMore && (_track.getPlaybackHeadPosition() & 0xffffffffL) >= _framesWritten) {
            stopPlayingInternal();
            return;
        }
        if (!_noMore) {
            // More audio is asked for only while the source may still send some.
            handleAudioNeeded(POLL_MS);
        }
        // Removing before reposting keeps a single poll pending, even when poll is also called
        // from noNewChunksInternal.
        _handler.removeCallbacks(_poll);
        _handler.postDelayed(_poll, POLL_MS);
    }
}
