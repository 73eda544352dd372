package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.nmsp.client2.sdk.oem.EndPointer;

import org.xiph.speex.SpeexEncoder;

import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Encodes 16 kHz PCM to Speex wide band, one 20 ms frame a chunk. While encoding it runs the end-pointer's voice
 * activity detection on the PCM and marks the frame where speech starts and the one where it ends; an
 * {@link EndPointerPipe} reading this pipe reports them. The settings are those the nmsp EndPointer documents
 * (ep.*), counted in 20 ms frames.
 */
public class SpeexEncoderPipe extends ChunkQueuePipe<AudioChunk, AudioChunk> {
    static final int EVENT_START = 1;
    static final int EVENT_END = 2;

    private static final int FRAME_MS = 20;
    private static final int QUALITY = 8;

    private final boolean _detect;
    private final int _beginDelay;
    private final int _historyLength;
    private final int _beginLength;
    private final int _beginThreshold;
    private final int _longUtterance;
    private final int _endLength;
    private final int _endThreshold;
    private final int _interSpeechLength;

    private SpeexEncoder _encoder;
    private final short[] _frame;
    private int _framePos;
    private long _frameTimestamp;

    private final LinkedList<Boolean> _voiced = new LinkedList<Boolean>();
    private final double[] _background = {Double.NaN};
    private int _frames;
    private int _speechFrames = -1;   // frames since the start of speech, -1 before it
    private boolean _ended;
    private final Map<AudioChunk, Integer> _events = new IdentityHashMap<AudioChunk, Integer>();

    /** Encodes with speech detection marking start and end with the end-pointer's default settings. */
    public SpeexEncoderPipe() {
        this(1, EndPointer.VST_OEM_AUDIO_VAD_BEGIN_DELAY_DEFAULT, EndPointer.VST_OEM_AUDIO_VAD_HISTORY_LEN_DEFAULT,
                EndPointer.VST_OEM_AUDIO_VAD_BEGIN_LEN_DEFAULT, EndPointer.VST_OEM_AUDIO_VAD_BEGIN_THRESHOLD_DEFAULT,
                EndPointer.VST_OEM_AUDIO_VAD_LONG_UTTERANCE_DEFAULT, EndPointer.VST_OEM_AUDIO_VAD_END_LEN_DEFAULT,
                EndPointer.VST_OEM_AUDIO_VAD_END_THRESHOLD_DEFAULT, EndPointer.VST_OEM_AUDIO_VAD_INTERSPEECH_LEN_DEFAULT);
    }

    /**
     * @param enable 0: no speech detection; else the start and end of speech are marked
     * @param beginDelay frames at the start that are not looked at
     * @param historyLength frames over which the background level follows the quieter frames
     * @param beginLength frames looked at for the start of speech
     * @param beginThreshold speech frames among those that start speech
     * @param longUtterance 0, or the most frames speech may last before its end is marked
     * @param endLength frames looked at for the end of speech
     * @param endThreshold at most this many speech frames among those end speech
     * @param interSpeechLength frames of speech at least before its end can be marked
     */
    public SpeexEncoderPipe(int enable, int beginDelay, int historyLength, int beginLength, int beginThreshold,
                            int longUtterance, int endLength, int endThreshold, int interSpeechLength) {
        _detect = enable != 0;
        _beginDelay = beginDelay;
        _historyLength = Math.max(1, historyLength);
        _beginLength = Math.max(1, beginLength);
        _beginThreshold = beginThreshold;
        _longUtterance = longUtterance;
        _endLength = Math.max(1, endLength);
        _endThreshold = endThreshold;
        _interSpeechLength = interSpeechLength;
        _encoder = new SpeexEncoder();
        _encoder.init(1, QUALITY, AudioType.SPEEX_WB.frequency, 1);
        _frame = new short[_encoder.getFrameSize()];
    }

    @Override
    protected void process(AudioChunk chunk, List<AudioChunk> output) {
        if (_encoder == null) {
            return;
        }
        if (!chunk.audioType.equals(AudioType.PCM_16k)) {
            Logger.error(this, "Dropping audio the encoder can't take: " + chunk.audioType);
            return;
        }
        short[] in = chunk.audioShorts;
        for (int i = 0; i < in.length; i++) {
            if (_framePos == 0) {
                _frameTimestamp = chunk.audioTimestamp + AudioType.PCM_16k.getDuration(i);
            }
            _frame[_framePos++] = in[i];
            if (_framePos == _frame.length) {
                output.add(encodeFrame());
                _framePos = 0;
            }
        }
    }

    @Override
    protected void flush(List<AudioChunk> output) {
        if (_encoder != null && _framePos > 0) {
            // the last partial frame is padded with silence
            for (int i = _framePos; i < _frame.length; i++) {
                _frame[i] = 0;
            }
            output.add(encodeFrame());
            _framePos = 0;
        }
    }

    private AudioChunk encodeFrame() {
        _encoder.processData(_frame, 0, _frame.length);
        byte[] bytes = new byte[_encoder.getProcessedDataByteSize()];
        _encoder.getProcessedData(bytes, 0);
        AudioChunk encoded = new AudioChunk(AudioType.SPEEX_WB, bytes, FRAME_MS, _frameTimestamp);
        int event = detect(AudioEnergyCalculatorPipe.energyDb(_frame, 0, _frame.length));
        if (event != 0) {
            _events.put(encoded, event);
        }
        return encoded;
    }

    /** Runs the detection on one frame's energy; returns EVENT_START, EVENT_END or 0. */
    private int detect(double energy) {
        _frames++;
        if (!_detect || _ended || _frames <= _beginDelay) {
            return 0;
        }
        boolean voiced = AudioEnergyCalculatorPipe.isSpeech(energy, _background, _historyLength);
        _voiced.add(voiced);
        if (_voiced.size() > Math.max(_beginLength, _endLength)) {
            _voiced.removeFirst();
        }
        if (_speechFrames < 0) {
            if (countVoiced(_beginLength) >= _beginThreshold) {
                _speechFrames = 0;
                return EVENT_START;
            }
            return 0;
        }
        _speechFrames++;
        boolean tooLong = _longUtterance > 0 && _speechFrames >= _longUtterance;
        boolean silent = _speechFrames >= Math.max(_interSpeechLength, _endLength)
                && countVoiced(_endLength) <= _endThreshold;
        if (tooLong || silent) {
            _ended = true;
            return EVENT_END;
        }
        return 0;
    }

    private int countVoiced(int frames) {
        int count = 0;
        int skip = _voiced.size() - frames;
        for (boolean v : _voiced) {
            if (skip-- <= 0 && v) {
                count++;
            }
        }
        return count;
    }

    /** The speech event marked on an encoded chunk (EVENT_START or EVENT_END), or 0; each is handed out once. */
    int takeSpeechEvent(AudioChunk chunk) {
        Integer event = _events.remove(chunk);
        return event == null ? 0 : event;
    }

    @Override
    public AudioType getAudioType() {
        return AudioType.SPEEX_WB;
    }

    public void release() {
        _encoder = null;
        _events.clear();
    }
}
