/*
 * Opens a raw PCM file on start and reads one 100 ms chunk per tick on the main thread handler.
 * Chunk timestamps start at the current elapsedRealtime and run on from the end of each chunk. The
 * next tick is posted only after a chunk has been handed on. When looping, a short read is topped
 * up from the start of the file. A read with no sample stops the recording, and a read error
 * reports an error.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a raw 16-bit little-endian PCM file as if it were being recorded: one 100 ms chunk each 100 ms, from the
 * start again at its end when looping, else stopping there.
 */
public class StreamingFileRecorderSource extends RecorderSource<AudioChunk> {
    private static final int CHUNK_MS = 100;

    private final AudioType _audioType;
    private final String _path;
    private final boolean _loop;
    /**
     * A null stream means the source is stopped, and a tick that still runs returns at once.
     */
    private InputStream _in;
    private long _timestamp;
    private final Runnable _tick = new Runnable() {
        @Override
        public void run() {
            readChunk();
        }
    };

    public StreamingFileRecorderSource(AudioType audioType, String pcmFilePath, boolean loop) {
        super(null);
        _audioType = audioType;
        _path = pcmFilePath;
        _loop = loop;
    }

    @Override
    public AudioType getAudioType() {
        return _audioType;
    }

    @Override
    protected boolean startRecordingInternal() {
        try {
            _in = new FileInputStream(_path);
        } catch (IOException e) {
            Logger.error(this, "Unable to open " + _path);
            return false;
        }
        _timestamp = SystemClock.elapsedRealtime();
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                handleStarted();
            }
        });
        // The first chunk is read right away. Each later chunk is read 100 ms after the previous
        // one was handed on.
        _mainThreadHandler.post(_tick);
        return true;
    }

    private void readChunk() {
        if (_in == null) {
            return;
        }
        try {
            // The buffer holds one chunk of 16-bit samples, at two bytes a sample.
            byte[] bytes = new byte[_audioType.getSampleCount(CHUNK_MS) * 2];
            int n = readFully(bytes);
            // When looping and the read fell short but got some bytes, the file is reopened and
            // the rest of the buffer is filled from its start. The chunk then holds the file's end
            // followed by its beginning.
            if (n < bytes.length && _loop && n >= 0) {
                _in.close();
                _in = new FileInputStream(_path);
                n = Math.max(n, 0);
                int more = readFully(bytes, n);
                n += Math.max(more, 0);
            }
            // Fewer than two bytes make no sample, so recording stops and the sinks are told the
            // source closed.
            if (n <= 1) {
                stopRecordingInternal();
                handleStopped();
                return;
            }
            // An odd trailing byte is left out of the samples.
            short[] samples = new short[n / 2];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
            }
            AudioChunk chunk = new AudioChunk(_audioType, samples, _timestamp);
            _timestamp = chunk.audioEndTimestamp;
            handleNewAudio(chunk);
            // The next tick is scheduled only after a chunk has been handed on. Stopping and
            // errors therefore schedule nothing more.
            _mainThreadHandler.postDelayed(_tick, CHUNK_MS);
        } catch (IOException e) {
            Logger.error(this, "Unable to read " + _path, e);
            handleError();
        }
    }

    private int readFully(byte[] bytes) throws IOException {
        return readFully(bytes, 0);
    }

    /**
     * Fills the buffer from offset to its end. It returns the bytes read, or -1 only when the file
     * ended before any byte was read.
     */
    private int readFully(byte[] bytes, int offset) throws IOException {
        int n = 0;
        while (offset + n < bytes.length) {
            int r = _in.read(bytes, offset + n, bytes.length - offset - n);
            if (r < 0) {
                return n == 0 ? -1 : n;
            }
            n += r;
        }
        return n;
    }

    @Override
    protected void stopRecordingInternal() {
        // The pending tick is removed, and the stream is closed and cleared, so no chunk follows a
        // stop.
        _mainThreadHandler.removeCallbacks(_tick);
        if (_in != null) {
            try {
                _in.close();
            } catch (IOException e) {
                // nothing left to read
            }
            _in = null;
        }
    }
}
