/*
 * Opens an AudioRecord and starts a reader thread that fills one buffer per 100 ms chunk. The
 * thread sleeps whenever the audio read so far runs ahead of the time since start. Each chunk is
 * posted to the main thread and kept only if a sink is connected. Start, errors and new audio are
 * all reported on the main thread. Stopping clears the reader field and interrupts the thread,
 * which then stops and releases the recorder.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * Records 16-bit PCM from the microphone through AudioRecord, in chunks of 100 ms read on a worker thread and handed
 * on on the main thread. Audio recorded while no sink is connected is dropped. The reader keeps to real time, so
 * audio read faster than it is recorded waits until its time.
 */
public class MicrophoneRecorderSource extends RecorderSource<AudioChunk> {
    private static final int CHUNK_MS = 100;

    private final AudioType _audioType;
    /**
     * The field is written on the calling thread and read on the reader thread. A reader keeps
     * running only while this field still points to itself, so clearing or replacing the field
     * ends the old loop.
     */
    private volatile Thread _reader;

    public MicrophoneRecorderSource(AudioType audioType) {
        super(null);
        _audioType = audioType;
    }

    @Override
    public AudioType getAudioType() {
        return _audioType;
    }

    @Override
    protected boolean startRecordingInternal() {
        // Only 16-bit PCM can be recorded. Any other type makes the start fail.
        if (_audioType.encoding != AudioType.Encoding.PCM_16) {
            Logger.error(this, "The microphone records PCM only, not " + _audioType);
            return false;
        }
        final int chunkSamples = _audioType.getSampleCount(CHUNK_MS);
        int minBuffer = AudioRecord.getMinBufferSize(_audioType.frequency, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record;
        try {
            // The recorder buffer is at least two chunks: four bytes per chunk sample, at two
            // bytes a sample.
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, _audioType.frequency,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, chunkSamples * 4));
            // A recorder that failed to initialise is released before the start is reported as
            // failed.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                Logger.error(this, "The microphone can't be opened");
                return false;
            }
            record.startRecording();
        } catch (Exception e) {
            Logger.error(this, "The microphone can't be started", e);
            return false;
        }
        Thread reader = new Thread("MicrophoneRecorderSource") {
            @Override
            public void run() {
                read(record, chunkSamples, this);
            }
        };
        _reader = reader;
        reader.start();
        return true;
    }

    private void read(AudioRecord record, int chunkSamples, Thread self) {
        // Chunk timestamps are based on elapsedRealtime at the start of recording. The nanoTime
        // reading is used only for pacing.
        long start = SystemClock.elapsedRealtime();
        long startNanos = System.nanoTime();
        long samples = 0;
        boolean failed = false;
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                handleStarted();
            }
        });
        try {
            while (_reader == self) {
                // Each chunk gets a new array, because the posted runnable holds the array until
                // the main thread wraps it in a chunk.
                final short[] buffer = new short[chunkSamples];
                int n = 0;
                // Reads can return fewer samples than asked for, so the loop keeps filling the
                // same buffer until it is full or the reader is stopped.
                while (n < chunkSamples && _reader == self) {
                    int r = record.read(buffer, n, chunkSamples - n);
                    // A negative result is an error code from the recorder. It ends reading, and
                    // the error is reported after the recorder is released.
                    if (r < 0) {
                        failed = true;
                        break;
                    }
                    n += r;
                }
                if (failed || _reader != self) {
                    break;
                }
                // The timestamp is taken before the count advances, so it marks the chunk's start.
                // At 16 kHz, the third chunk starts 200 ms after the first.
                final long timestamp = start + _audioType.getDuration((int) samples);
                samples += n;
                // For example, if 100 ms of audio has been read 40 ms after the start, the thread
                // sleeps for 60 ms.
                long ahead = _audioType.getDuration((int) samples) - (System.nanoTime() - startNanos) / 1000000;
                if (ahead > 0) {
                    // A stop that interrupts this sleep throws InterruptedException, which ends
                    // the loop.
                    Thread.sleep(ahead);
                }
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A chunk that arrives while no sink is connected is dropped instead of
                        // queued.
                        if (getSinkCount() > 0) {
                            handleNewAudio(new AudioChunk(_audioType, buffer, timestamp));
                        }
                    }
                });
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            // The recorder is stopped and released on the reader thread, on every way out of the
            // loop.
            record.stop();
            record.release();
        }
        if (failed) {
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleError();
                }
            });
        }
    }

    @Override
    protected void stopRecordingInternal() {
        // The field is cleared before the interrupt, so the reader sees that it was stopped even
        // if the interrupt lands outside a sleep.
        Thread reader = _reader;
        _reader = null;
        if (reader != null) {
            reader.interrupt();
        }
    }
}
