package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.LinkedList;

/**
 * An audio source that records: it is active from startRecording until it stops, by stopRecording, at the end of
 * its input or on an error. The listener hears of it on the main thread; when it stops, its sinks are told the
 * source closed.
 */
public abstract class RecorderSource<T> extends AudioSource<T> {

    public interface Listener<T> {
        void onStarted(RecorderSource<T> source);

        void onStopped(RecorderSource<T> source);

        void onError(RecorderSource<T> source);
    }

    private final LinkedList<T> _chunks = new LinkedList<T>();
    private Listener<T> _listener;
    private boolean _recording;

    protected RecorderSource(NMTHandler mainThreadHandler) {
        super(mainThreadHandler);
    }

    public void startRecording() {
        startRecording(null);
    }

    /** Starts recording; a source that is already recording stays as it is. */
    public void startRecording(Listener<T> listener) {
        if (_recording) {
            return;
        }
        _listener = listener;
        _recording = true;
        resetSourceClosed();
        if (!startRecordingInternal()) {
            handleError();
        }
    }

    public void stopRecording() {
        if (_recording) {
            stopRecordingInternal();
            handleStopped();
        }
    }

    /** Starts the input; it reports through handleStarted, handleNewAudio, handleStopped and handleError. */
    protected abstract boolean startRecordingInternal();

    /** Stops the input; nothing is reported after it. */
    protected abstract void stopRecordingInternal();

    protected void handleStarted() {
        if (_recording && _listener != null) {
            _listener.onStarted(this);
        }
    }

    protected void handleNewAudio(T chunk) {
        if (_recording) {
            _chunks.add(chunk);
            notifyChunksAvailable();
        }
    }

    protected void handleStopped() {
        if (_recording) {
            _recording = false;
            notifySourceClosed();
            if (_listener != null) {
                _listener.onStopped(this);
            }
        }
    }

    protected void handleError() {
        if (_recording) {
            _recording = false;
            stopRecordingInternal();
            notifySourceClosed();
            if (_listener != null) {
                _listener.onError(this);
            }
        }
    }

    @Override
    public boolean isActive() {
        return _recording;
    }

    @Override
    protected T getAudioChunk() {
        return _chunks.poll();
    }

    @Override
    protected int getChunksAvailable() {
        return _chunks.size();
    }
}
