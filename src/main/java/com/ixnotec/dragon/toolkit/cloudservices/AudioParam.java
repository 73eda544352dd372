/*
 * Connects to an audio source at construction, so chunks flow before the request is sent. Until
 * stream() installs a listener, chunks pile up in a local buffer; afterwards the sink forwards
 * each chunk straight to the command context. send() announces the parameter and keeps the context
 * while recording continues. stream() flushes the buffer, drains waiting chunks and, if the source
 * has already closed, ends the stream itself. A close or a send failure marks recording done,
 * disconnects the source and reports completion once, either to the listener or, through the
 * stored error flag, to a later stream() call.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter that streams audio from an {@link AudioSource} to the server.
 * Audio received before streaming starts is buffered and sent once {@code stream} is called.
 */
public class AudioParam extends StreamParam {

    private final AudioSource<AudioChunk> _source;
    private final AudioSink<AudioChunk> _sink;
    private boolean _doneRecording;
    private final List<AudioChunk> _audioBuffer;
    private CommandContext _commandContext;
    private StreamListener _streamListener;
    /* Single-element array holding whether recording ended with an error,
     * shared with the sink implementation
     */
    private final Boolean[] _recordingDoneWithError;

    /**
     * Instantiates the object with the given parameter key and {@link AudioSource}.
     * 
     * @param name
     *            the key of the parameter.
     * @param source
     *            the audio source whose chunks are sent for this parameter.
     */
    public AudioParam(String name, AudioSource<AudioChunk> source) {
        super(TYPE_AUDIO, name);
        Checker.checkArgForNull("source", source);
        _source = source;
        _doneRecording = false;
        _audioBuffer = new ArrayList<AudioChunk>();
        _recordingDoneWithError = new Boolean[1];
        _recordingDoneWithError[0] = false;

        _sink = new AudioSink<AudioChunk>(source.getMainThreadHandler()) {

            @Override
            public void chunksAvailable(AudioSource<AudioChunk> source) {
                // Pulls exactly the count reported now; chunks that arrive later trigger another
                // call.
                int chunks = _source.getChunksAvailableForSink(_sink);
                while (chunks-- > 0) {
                    try {
                        if (_streamListener != null) {
                            _commandContext.sendAudioForParam(key, _source.getAudioChunkForSink(_sink), false);
                        } else {
                            _audioBuffer.add(_source.getAudioChunkForSink(_sink));
                        }
                    } catch (Exception e) {
                        Logger.error(AudioParam.this, "Error sending audio for param " + key, e);
                        _doneRecording = true;
                        disconnectAudioSource();
                        if (_streamListener != null) {
                            _streamListener.onStreamComplete(AudioParam.this, true);
                            _streamListener = null;
                        } else {
                            _recordingDoneWithError[0] = true;
                        }
                        _commandContext = null;
                        break;
                    }
                }
            }

            @Override
            public void sourceClosed(AudioSource<AudioChunk> source) {
                Logger.debug(AudioParam.this, "sourceClosed()");
                // Drains the remaining chunks before marking recording done, so none are left
                // behind.
                chunksAvailable(source);
                _doneRecording = true;
                disconnectAudioSource();
                boolean error = false;
                try {
                    if (_streamListener != null) {
                        // A null chunk with the final flag set tells the context that the audio
                        // for this key is complete.
                        _commandContext.sendAudioForParam(key, null, true);
                    }
                } catch (Exception e) {
                    error = true;
                    _recordingDoneWithError[0] = true;
                    Logger.error(AudioParam.this, "Error sending audio for param " + key, e);
                }
                if (_streamListener != null) {
                    _streamListener.onStreamComplete(AudioParam.this, error);
                    // Cleared after the single notification, so isStreaming() turns false.
                    _streamListener = null;
                }
                _commandContext = null;
            }

            @Override
            public void framesDropped(AudioSource<AudioChunk> source) {

            }
        };

        _sink.connectAudioSource(_source);
    }

    @Override
    void send(CommandContext ctx) throws Exception {
        ctx.sendAudioParam(key);
        // After recording is done the source is already disconnected, so no sink callback needs
        // the context.
        if (!_doneRecording) {
            _commandContext = ctx;
        }
    }

    @Override
    void cancelStreaming() {
        Logger.debug(this, "cancelStreaming()");
        // Buffered chunks stay in place, and the stored context is not cleared.
        _sink.disconnectAudioSource();
        _streamListener = null;
    }

    @Override
    boolean stream(CommandContext ctx, StreamListener listener) throws Exception {
        Logger.debug(this, "stream()");
        // If recording has already ended, completion is reported below directly instead of through
        // sink callbacks.
        if (!_doneRecording) {
            _streamListener = listener;
        }
        // Buffered chunks go out first, in arrival order, ahead of any still waiting in the
        // source.
        if (_audioBuffer.size() > 0) {
            for (AudioChunk chunk : _audioBuffer) {
                ctx.sendAudioForParam(key, chunk, false);
            }
            _audioBuffer.clear();
        }

        if (_doneRecording) {
            ctx.sendAudioForParam(key, null, true);
            listener.onStreamComplete(this, _recordingDoneWithError[0]);
        } else if (_source != null) {
            int chunks = _source.getChunksAvailableForSink(_sink);
            while (chunks-- > 0) {
                ctx.sendAudioForParam(key, _source.getAudioChunkForSink(_sink), _doneRecording && (chunks == 0));
            }
        }

        // True means the stream is complete; false means the remaining audio arrives through the
        // sink callbacks.
        return _doneRecording;
    }

    @Override
    boolean isStreaming() {
        return _streamListener != null;
    }
}
