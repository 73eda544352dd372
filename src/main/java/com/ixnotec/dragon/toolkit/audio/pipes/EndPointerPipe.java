/*
 * Forwards chunks from its source into its own queue and asks a SpeexEncoderPipe source, chunk by
 * chunk, whether that chunk carries a start or end of speech event. The listener is called after
 * the chunks are queued. Once an end event is seen, the chunk carrying it is kept, later chunks
 * are not queued, and isActive turns false. Any other kind of source passes chunks through with no
 * events. Connecting a source resets the end state and adopts that source's audio type.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes encoded audio on from a {@link SpeexEncoderPipe} and reports the start and end of speech the encoder marked.
 * Audio after the end of speech is not passed on.
 */
public class EndPointerPipe extends SingleSinkPipe<AudioChunk, AudioChunk> {
    private final SpeechDetectionListener _listener;
    private final List<AudioChunk> _output = new ArrayList<AudioChunk>();
    private AudioType _audioType = AudioType.SPEEX_WB;
    private boolean _ended;

    public EndPointerPipe(SpeechDetectionListener listener) {
        super(null);
        _listener = listener;
    }

    @Override
    public void connectAudioSource(AudioSource<AudioChunk> source) {
        _audioType = source.getAudioType();
        _ended = false;
        super.connectAudioSource(source);
    }

    @Override
    protected void chunksAvailable(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink) {
        boolean started = false;
        boolean ended = false;
        int before = _output.size();
        for (AudioChunk chunk : source.getAllAudioChunksForSink(sink)) {
            // This is checked before adding, so the chunk carrying the end event is still passed
            // on and the rest of the batch is skipped.
            if (_ended) {
                break;
            }
            _output.add(chunk);
            // The value 0 means no event, and it is the only value a non-Speex source can give.
            int event = source instanceof SpeexEncoderPipe ? ((SpeexEncoderPipe) source).takeSpeechEvent(chunk) : 0;
            if (event == SpeexEncoderPipe.EVENT_START) {
                started = true;
            } else if (event == SpeexEncoderPipe.EVENT_END) {
                ended = _ended = true;
            }
        }
        // Sinks are notified only when this call queued chunks, and before the listener events, so
        // a reaction to end of speech finds the last audio already queued.
        if (_output.size() > before) {
            notifyChunksAvailable();
        }
        // Each event is reported at most once per batch, even if several chunks in the batch
        // carried it.
        if (started && _listener != null) {
            _listener.onStartOfSpeech();
        }
        if (ended && _listener != null) {
            _listener.onEndOfSpeech();
        }
    }

    @Override
    protected void sourceClosed(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink) {
        // Drains what is left in the source, including any end event, before reporting the close.
        chunksAvailable(source, sink);
        notifySourceClosed();
    }

    @Override
    protected void framesDropped(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink) {
        notifyFramesDropped();
    }

    @Override
    protected AudioChunk getAudioChunk() {
        // Returns null when the queue is empty.
        return _output.isEmpty() ? null : _output.remove(0);
    }

    @Override
    protected int getChunksAvailable() {
        return _output.size();
    }

    @Override
    public AudioType getAudioType() {
        return _audioType;
    }

    @Override
    public boolean isActive() {
        return !_ended && isSourceActive();
    }
}
