package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * A consumer of the audio of one source at a time. The source calls it on the main thread when chunks are there,
 * frames were dropped, or no more audio will come.
 */
public abstract class AudioSink<T> {
    private final NMTHandler _handler;
    private AudioSource<T> _source;

    /**
     * @param handler the handler the catch-up after connecting runs on, or null for the source's
     */
    public AudioSink(NMTHandler handler) {
        _handler = handler;
    }

    public abstract void chunksAvailable(AudioSource<T> source);

    public abstract void sourceClosed(AudioSource<T> source);

    public abstract void framesDropped(AudioSource<T> source);

    /**
     * Connects to the source, leaving any previous one. Chunks the source already holds for a new sink, and a close
     * that happened before, are told to the sink right after this call, through the handler.
     */
    public void connectAudioSource(final AudioSource<T> source) {
        Checker.checkArgForNull("source", source);
        if (_source != null) {
            disconnectAudioSource();
        }
        _source = source;
        source.addSink(this);
        (_handler != null ? _handler : source.getMainThreadHandler()).post(new Runnable() {
            @Override
            public void run() {
                if (_source == source) {
                    source.catchUp(AudioSink.this);
                }
            }
        });
    }

    /** @return the source that was connected, or null */
    public AudioSource<T> disconnectAudioSource() {
        AudioSource<T> source = _source;
        if (source != null) {
            source.removeSink(this);
            _source = null;
        }
        return source;
    }

    /** The connected source, or null. */
    public AudioSource<T> getAudioSource() {
        return _source;
    }
}
