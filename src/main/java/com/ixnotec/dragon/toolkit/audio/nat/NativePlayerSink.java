/*
 * Feeds queued 16 kHz 16-bit PCM chunks to a native player and reports progress through the
 * PlayerSink callbacks. startPlayingInternal creates and starts the player. It then posts a
 * Handler loop that polls every 200 ms while audio is moving, and every 400 ms once input has
 * ended and nothing was written. tryWrite pushes queued buffers until the player refuses more,
 * requests more audio whenever the queue empties, signals start on the first accepted samples and
 * forwards played chunks. Playback ends in stopPlayingInternal, called directly or by handleNoMore
 * once input has ended, the queue is empty and the player is stalled.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of PlayerSink attached to a native Player.
 */
class NativePlayerSink extends PlayerSink {
    private final static int REQUEST_SIZE_MS = 400; // amount of audio requested when the queue
                                                    // runs empty, also the polling period.
    private final NativeAudio _audio;
    /**
     * Pending sample arrays; the head may be the unwritten remainder of a partly accepted buffer.
     */
    private final LinkedList<short[]> _buffers;

    private NativeAudio.Player _player;
    /**
     * Set once the source reports no more chunks; reset at each new playback.
     */
    private boolean _noMore;
    private boolean _playing;
    /**
     * Whether handleStarted has been sent for the current playback.
     */
    private boolean _started;

    NativePlayerSink(AudioType audioType, NativeAudio audio, NMTHandler handler) {
        super(audioType, handler);
        _audio = audio;
        _buffers = new LinkedList<short[]>();
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        // Accepts only what the native player stamps as PCM_16k: 16-bit PCM at 16000 Hz.
        return audioType.encoding == AudioType.Encoding.PCM_16 && audioType.frequency == 16000;
    }

    @Override
    protected boolean startPlayingInternal(AudioType audioType) {
        // A start while a player already exists is refused without touching it.
        if (_player != null)
            return false;

        _player = _audio.createPlayer(audioType.frequency);
        if (_player == null)
            return false;

        if (!_player.start()) {
            _player.release();
            _player = null;
            return false;
        }
        _playing = true;
        // a new playback starts with its input open, not yet started and nothing left queued
        _noMore = false;
        _started = false;
        _buffers.clear();

        // new Handler() binds to the calling thread's looper, so polling and tryWrite run on that
        // thread.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (_player == null || !_playing)
                    return;

                boolean wrote = tryWrite();

                if (!_playing)
                    return;

                // handleNoMore may stop playback, so _playing is checked again before rescheduling
                // at the slower rate.
                if (!wrote && _noMore && _buffers.isEmpty()) {
                    handleNoMore();
                    if (_playing)
                        handler.postDelayed(this, REQUEST_SIZE_MS);
                } else {
                    handler.postDelayed(this, REQUEST_SIZE_MS / 2);
                }

            }
        });

        return true;
    }

    @Override
    protected void stopPlayingInternal() {
        // Does nothing unless playing. Clearing _player and _playing before handleStopped makes
        // the posted loop exit on its next run.
        if (!_playing)
            return;

        _player.stop();
        _player.release();
        _player = null;
        _playing = false;

        handleStopped();
    }

    @Override
    protected void newChunksInternal(List<AudioChunk> chunks) {
        for (AudioChunk chunk : chunks) {
            // Empty chunks are dropped, so every queued array holds at least one sample.
            if (chunk.audioShorts.length > 0)
                _buffers.add(chunk.audioShorts);
            else
                Logger.warn(this, "Skipping empty audio chunk");
        }
        tryWrite();
    }

    @Override
    protected void noNewChunksInternal() {
        if (!_playing)
            return;
        handleNoMore();
    }

    /**
     * Returns true only when the player accepted at least one sample during this call.
     */
    private boolean tryWrite() {
        if (!_playing)
            return false;

        int totalSamples = 0;

        while (!_buffers.isEmpty()) {
            short[] buffer = _buffers.remove();
            int samples = _player.write(buffer);
            // The buffer has already been removed, so it is dropped on a native error.
            if (samples < 0) {
                Logger.error(this, "Error writing audio buffer");
                break;
            } else if (samples == 0) {
                if (buffer.length > 0)
                    _buffers.addFirst(buffer); // keep it for later
                break;
            }

            totalSamples += samples;

            // For example, if the player accepts 4000 of 6400 samples, the other 2400 go back to
            // the front and the loop stops.
            if (samples < buffer.length) {
                // have re-queue the remainder of the buffer
                short[] shortBuffer = new short[buffer.length - samples];
                System.arraycopy(buffer, samples, shortBuffer, 0, shortBuffer.length);
                _buffers.addFirst(shortBuffer);
                break;
            }

        }

        // Asks for another 400 ms whenever the queue is empty, including polls that wrote nothing.
        if (_buffers.isEmpty()) {
            handleAudioNeeded(REQUEST_SIZE_MS);
        }

        if (!_started && totalSamples > 0) {
            _started = true;
            handleStarted();
        }

        // played audio is fetched on every poll, also once nothing is left to write
        if (_playing) {
            ArrayList<AudioChunk> chunksPlayed = new ArrayList<AudioChunk>();
            AudioChunk chunk;
            do {
                chunk = _player.getPlayedAudio();
                if (chunk != null)
                    chunksPlayed.add(chunk);
            } while (chunk != null);

            if (!chunksPlayed.isEmpty())
                handleChunksPlayed(chunksPlayed);
        }

        return totalSamples > 0;
    }

    /**
     * Stops only if the player is stalled with nothing queued; otherwise the poll loop calls this
     * again later.
     */
    private void handleNoMore() {
        _noMore = true;

        if (_player.isStalled() && _buffers.isEmpty()) {
            stopPlayingInternal();
        }
    }
}
