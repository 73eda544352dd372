/*
 * Wraps a native audio library, loaded when the class initialises, and holds each native object as
 * a long handle where 0 means none. initialize creates the top-level audio object. createRecorder
 * and createPlayer need that object, and return null if it is absent or the native side returns 0.
 * RecorderImpl copies each native read into a fresh timestamped PCM chunk. PlayerImpl writes
 * samples natively and, once the native player reports a start time, turns the written buffers
 * into timestamped chunks queued for getPlayedAudio. After release, a handle is zero and the junit
 * asserts throw on further use.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.LinkedList;

import junit.framework.Assert;

class NativeAudioImpl implements NativeAudio {
    static {
        System.loadLibrary("dmt_audio");
    }

    /**
     * Native audio handle; 0 before initialize, after release, or when creation failed.
     */
    private long _audio;

    @Override
    public boolean initialize() {
        if (_audio != 0) {
            // release the previous native audio object before creating a new one
            audioDestroy(_audio);
        }
        _audio = audioCreate();
        // Reports whether the native side returned a non-zero handle.
        return _audio != 0;
    }

    @Override
    public void release() {
        if (_audio != 0) {
            // Zeroing the handle makes repeated calls no-ops and makes createRecorder and
            // createPlayer return null.
            audioDestroy(_audio);
            _audio = 0;
        }
    }

    @Override
    public Recorder createRecorder(int sampleRate) {
        if (_audio != 0) {
            // 400 is the requested buffer length in ms. A 0 handle means the native recorder
            // could not be created.
            long recorder = recorderCreate(_audio, sampleRate, 400);
            return recorder != 0 ? new RecorderImpl(recorder) : null;
        } else
            return null;
    }

    /**
     * Same contract as createRecorder, with the same 400 ms buffer request.
     */
    @Override
    public Player createPlayer(int sampleRate) {
        if (_audio != 0) {
            long player = playerCreate(_audio, sampleRate, 400);
            if (player != 0)
                return new PlayerImpl(player);
        }
        return null;
    }

    /**
     * Native entry points. Handles are opaque longs passed back unchanged; recorderStart and
     * recorderStop report success with 0.
     */
    static native long audioCreate();

    static native void audioDestroy(long audio);

    static native long recorderCreate(long audio, int sampleRate, int requestBufferMS);

    static native int recorderStart(long recorder);

    static native int recorderStop(long recorder);

    static native int recorderRead(long recorder, short[] buffer);

    static native void recorderDestroy(long recorder);

    static native long playerCreate(long audio, int sampleRate, int requestBufferMS);

    static native int playerWrite(long player, short[] buffer);

    static native boolean playerStart(long player);

    static native boolean playerStop(long player);

    static native boolean playerStalled(long player);

    static native void playerDestroy(long player);

    static native int getRecorderBufferSize(long recorder);

    static native int getRecorderBufferDuration(long recorder);

    static native int getPlayerStartTime(long player);

    static native boolean playerHasStartTime(long player);

    /**
     * Reuses one native-sized buffer for every read and remembers the last chunk so timestamps can
     * be compared.
     */
    private static final class RecorderImpl implements Recorder {
        private long _recorder;
        private final short[] _buffer;
        private final int _bufferSizeMs;
        private AudioChunk _lastChunk;

        private RecorderImpl(long recorder) {
            Assert.assertTrue(recorder != 0);
            _recorder = recorder;
            // The buffer length is fixed from the native recorder, so every read yields a chunk
            // with the same number of samples.
            _buffer = new short[getRecorderBufferSize(_recorder)];
            _bufferSizeMs = getRecorderBufferDuration(_recorder);
        }

        @Override
        public boolean start() {
            Assert.assertTrue(_recorder != 0);
            return recorderStart(_recorder) == 0;
        }

        @Override
        public boolean stop() {
            Assert.assertTrue(_recorder != 0);
            return recorderStop(_recorder) == 0;
        }

        /**
         * A timestamp of 0 from the native read means no data, and null is returned. Otherwise the
         * shared buffer is copied into a new array, so the next read cannot overwrite the chunk
         * just returned. Each chunk's timestamp is compared with the previous chunk's end
         * timestamp and a mismatch is only logged. For example, a previous chunk ending at 1400
         * followed by a read stamped 1400 passes silently.
         */
        @Override
        public AudioChunk read() {
            Assert.assertTrue(_recorder != 0);
            long timestamp = recorderRead(_recorder, _buffer);
            if (timestamp == 0)
                return null;
            short[] buffer = new short[_buffer.length];
            System.arraycopy(_buffer, 0, buffer, 0, buffer.length);
            AudioChunk chunk = new AudioChunk(AudioType.PCM_16k, buffer, timestamp);

            if (_lastChunk != null && _lastChunk.audioEndTimestamp != timestamp)
                Logger.warn(this, "Audio timestamp mismatch: " + _lastChunk.audioTimestamp + " != " + timestamp);
            _lastChunk = chunk;

            return chunk;
        }

        /**
         * Destroys the native recorder and zeroes the handle; a second call fails the assert.
         */
        @Override
        public void release() {
            Assert.assertTrue(_recorder != 0);
            recorderDestroy(_recorder);
            _recorder = 0;
        }

        @Override
        public int getBufferSizeMs() {
            return _bufferSizeMs;
        }
    }

    /**
     * Keeps written buffers that still lack a start time in _playingBuffers, and timestamped
     * chunks waiting for getPlayedAudio in _playedBuffers.
     */
    private static final class PlayerImpl implements Player {
        private final LinkedList<short[]> _playingBuffers;
        private final LinkedList<AudioChunk> _playedBuffers;

        private long _player;
        private int  _startTime;
        private boolean _startTimeDetermined;
        /**
         * Sum of the durations of chunks stamped since _startTime; the next chunk is stamped at
         * _startTime plus this value.
         */
        private int  _playedDuration;

        private PlayerImpl(long player) {
            Assert.assertTrue(player != 0);
            _player = player;
            _playingBuffers = new LinkedList<short[]>();
            _playedBuffers  = new LinkedList<AudioChunk>();
        }

        @Override
        public boolean start() {
            Assert.assertTrue(_player != 0);
            if (playerStart(_player))
                return true;
            else {
                return false;
            }
        }

        @Override
        public boolean stop() {
            Assert.assertTrue(_player != 0);
            return playerStop(_player);
        }

        /**
         * Returns the native sample count unchanged. Results of 0 or below queue nothing, and a
         * partial write queues only the accepted prefix. Once a start time is known, every pending
         * buffer is stamped in order. With a start time of 1000 and pending chunks lasting 400 and
         * 200, they get timestamps 1000 and 1400, and _playedDuration becomes 600.
         */
        @Override
        public int write(short[] buffer) {
            Assert.assertTrue(_player != 0);
            int samples = playerWrite(_player, buffer);
            Assert.assertTrue(samples <= buffer.length);
            if (samples > 0) {
                if (samples < buffer.length) {
                    // copy just the written part into the list
                    short[] shortBuffer = new short[samples];
                    System.arraycopy(buffer, 0, shortBuffer, 0, shortBuffer.length);
                    buffer = shortBuffer;
                }
                _playingBuffers.add(buffer);
            }
            // played chunks can only be timestamped once the native player reports a start time
            if (!_startTimeDetermined) {
                if (playerHasStartTime(_player)) {
                    _startTimeDetermined = true;
                    // A newly reported start time restarts the running duration. Buffers that
                    // waited while no start time was known are then stamped from this new start.
                    _startTime = getPlayerStartTime(_player);
                    _playedDuration = 0;
                }
            } else {
                // the start time was lost, wait for a new one
                if (!playerHasStartTime(_player)) {
                    _startTimeDetermined = false;
                }
            }
            // Buffers written while no start time is known stay pending and are stamped by the
            // first later write that has one.
            if (_startTimeDetermined) {
                for (short[] playingBuffer: _playingBuffers) {
                    AudioChunk chunk = new AudioChunk(AudioType.PCM_16k, playingBuffer, _startTime + _playedDuration);
                    _playedDuration += chunk.audioDuration;
                    _playedBuffers.add(chunk);
                }
                _playingBuffers.clear();
            }

            return samples;
        }

        /**
         * Hands out the oldest played chunk, or null when none are queued; callers drain it in a
         * loop.
         */
        @Override
        public AudioChunk getPlayedAudio() {
            if (!_playedBuffers.isEmpty())
                return _playedBuffers.remove();
            else
                return null;
        }

        @Override
        public boolean isStalled() {
            Assert.assertTrue(_player != 0);
            return playerStalled(_player);
        }

        @Override
        public void release() {
            // Destroys the native player and zeroes the handle; any later call fails its assert.
            Assert.assertTrue(_player != 0);
            playerDestroy(_player);
            _player = 0;
        }
    }
}
