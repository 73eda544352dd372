package com.ixnotec.dragon.toolkit.audio.sinks;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.List;

/**
 * A sink that plays the audio of its source. Between startPlaying and the stop, the subclass gets the source's
 * chunks (newChunksInternal) and, once the source has closed and every chunk has been handed over, the notice that
 * no more will come (noNewChunksInternal). It reports back through the handle methods; the listener hears of the
 * start and the stop.
 */
public abstract class PlayerSink extends AudioSink<AudioChunk> {

    public interface Listener {
        void onStarted(PlayerSink player);

        void onStopped(PlayerSink player);
    }

    private final AudioType _audioType;
    private final NMTHandler _handler;
    private Listener _listener;
    private boolean _playing;
    private boolean _sourceClosed;
    private boolean _endTold;
    private boolean _audioRequested;

    protected PlayerSink(AudioType audioType, NMTHandler handler) {
        super(handler);
        Checker.checkArgForNull("audioType", audioType);
        _audioType = audioType;
        _handler = handler;
    }

    protected abstract boolean isCodecSupported(AudioType audioType);

    protected abstract boolean startPlayingInternal(AudioType audioType);

    protected abstract void stopPlayingInternal();

    protected abstract void newChunksInternal(List<AudioChunk> chunks);

    protected abstract void noNewChunksInternal();

    @Override
    public void connectAudioSource(AudioSource<AudioChunk> source) {
        _sourceClosed = false;
        _endTold = false;
        super.connectAudioSource(source);
    }

    /**
     * Starts playing what the source offers. A player that fails to start tells the listener it stopped.
     */
    public void startPlaying(Listener listener) {
        Checker.checkState(this, !_playing, "Already playing");
        Checker.checkArgForCondition("audio type", "supported by the player", isCodecSupported(_audioType));
        _listener = listener;
        _playing = true;
        _endTold = false;
        if (!startPlayingInternal(_audioType)) {
            handleStopped();
            return;
        }
        feed();
    }

    public void stopPlaying() {
        if (_playing) {
            stopPlayingInternal();
            // a subclass that reported no stop is stopped here
            if (_playing) {
                handleStopped();
            }
        }
    }

    public boolean isPlaying() {
        return _playing;
    }

    @Override
    public void chunksAvailable(AudioSource<AudioChunk> source) {
        feed();
    }

    @Override
    public void sourceClosed(AudioSource<AudioChunk> source) {
        _sourceClosed = true;
        feed();
    }

    @Override
    public void framesDropped(AudioSource<AudioChunk> source) {
    }

    /** Hands the waiting chunks to the subclass, then the end of the audio once the source has closed. */
    private void feed() {
        if (!_playing) {
            return;
        }
        AudioSource<AudioChunk> source = getAudioSource();
        if (source != null) {
            List<AudioChunk> chunks = source.getAllAudioChunksForSink(this);
            if (!chunks.isEmpty()) {
                newChunksInternal(chunks);
            }
        }
        if (_playing && !_endTold && (_sourceClosed || source == null)) {
            _endTold = true;
            noNewChunksInternal();
        }
    }

    protected void handleStarted() {
        if (_listener != null) {
            _listener.onStarted(this);
        }
    }

    protected void handleStopped() {
        if (_playing) {
            _playing = false;
            if (_listener != null) {
                _listener.onStopped(this);
            }
        }
    }

    /** The subclass can take about ms more audio: the waiting chunks are handed over after this call. */
    protected void handleAudioNeeded(int ms) {
        if (_audioRequested) {
            return;
        }
        _audioRequested = true;
        NMTHandler handler = _handler;
        if (handler == null && getAudioSource() != null) {
            handler = getAudioSource().getMainThreadHandler();
        }
        if (handler == null) {
            _audioRequested = false;
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                _audioRequested = false;
                feed();
            }
        });
    }

    /** The subclass has played these chunks. */
    protected void handleChunksPlayed(List<AudioChunk> chunks) {
    }
}
