/*
 * Lets a test push audio into a recorder by hand. Construction starts recording, and each feed
 * call emits one PCM_16k chunk with the samples and the timestamp the test picks. The nested
 * Collector sink keeps every chunk it is handed and notes when the source closes.
 */
package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;

/** A recorder a test feeds by hand. */
public class FeedSource extends RecorderSource<AudioChunk> {
    public FeedSource() {
        super(null);
        startRecording();
    }

    public void feed(short[] samples, long timestamp) {
        handleNewAudio(new AudioChunk(AudioType.PCM_16k, samples, timestamp));
    }

    @Override
    public AudioType getAudioType() {
        return AudioType.PCM_16k;
    }

    @Override
    protected boolean startRecordingInternal() {
        // Reports success with no hardware behind it, so the startRecording call in the
        // constructor goes through.
        return true;
    }

    @Override
    protected void stopRecordingInternal() {
    }

    /** A sink keeping all it reads. */
    public static class Collector<T> extends AudioSink<T> {
        public final java.util.List<T> chunks = new java.util.ArrayList<T>();
        public boolean closed;

        public Collector() {
            super(null);
        }

        @Override
        public void chunksAvailable(AudioSource<T> source) {
            chunks.addAll(source.getAllAudioChunksForSink(this));
        }

        @Override
        public void sourceClosed(AudioSource<T> source) {
            chunksAvailable(source);
            closed = true;
        }

        @Override
        public void framesDropped(AudioSource<T> source) {
        }
    }
}
