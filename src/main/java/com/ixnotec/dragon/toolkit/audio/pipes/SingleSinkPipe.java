package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioPipe;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * A pipe reading its one input source through an inner sink, whose events reach the subclass with that sink.
 * Disconnecting the input ends the pipe's audio: the subclass gets sourceClosed unless the input had already closed.
 */
public abstract class SingleSinkPipe<I, O> extends AudioPipe<I, O> {
    private final AudioSink<I> _inputSink;
    private boolean _inputClosed;

    protected SingleSinkPipe(NMTHandler mainThreadHandler) {
        super(mainThreadHandler);
        _inputSink = new AudioSink<I>(_mainThreadHandler) {
            @Override
            public void chunksAvailable(AudioSource<I> source) {
                SingleSinkPipe.this.chunksAvailable(source, this);
            }

            @Override
            public void sourceClosed(AudioSource<I> source) {
                _inputClosed = true;
                SingleSinkPipe.this.sourceClosed(source, this);
            }

            @Override
            public void framesDropped(AudioSource<I> source) {
                SingleSinkPipe.this.framesDropped(source, this);
            }
        };
    }

    @Override
    public void connectAudioSource(AudioSource<I> source) {
        _inputClosed = false;
        resetSourceClosed();
        _inputSink.connectAudioSource(source);
    }

    @Override
    public AudioSource<I> disconnectAudioSource() {
        AudioSource<I> source = _inputSink.disconnectAudioSource();
        if (source != null && !_inputClosed) {
            _inputClosed = true;
            sourceClosed(source, _inputSink);
        }
        return source;
    }

    /** Whether an input is connected, active and not closed. */
    protected boolean isSourceActive() {
        AudioSource<I> source = _inputSink.getAudioSource();
        return source != null && !_inputClosed && source.isActive();
    }

    protected abstract void chunksAvailable(AudioSource<I> source, AudioSink<I> sink);

    protected abstract void sourceClosed(AudioSource<I> source, AudioSink<I> sink);

    protected abstract void framesDropped(AudioSource<I> source, AudioSink<I> sink);
}
