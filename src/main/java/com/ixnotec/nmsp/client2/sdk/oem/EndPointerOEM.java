package com.ixnotec.nmsp.client2.sdk.oem;

import com.ixnotec.nmsp.client2.sdk.common.oem.api.LogFactory;

import java.util.Vector;

/**
 * The end-pointer of the NMSP OEM layer, over the native Elvis end-pointing engine. The configuration is a vector of
 * "key=value" strings with the ep.* keys of {@link EndPointer}; of them the engine takes ep.enable, whether the
 * end of speech stops the audio (isEndPointingActive), and detects speech with its own settings.
 */
public class EndPointerOEM implements EndPointer {
    private static final LogFactory.Log log = LogFactory.getLog(EndPointerOEM.class);

    private final int _samplingRate;
    private NativeElvisImpl _elvis;
    private boolean _stopOnEndOfSpeech;
    private boolean _running;
    private boolean _inSpeech;
    private boolean _ended;

    /**
     * @param samplingRate The sampling rate of the audio, in Hz.
     */
    public EndPointerOEM(int samplingRate) {
        _samplingRate = samplingRate;
    }

    public void initialize(Vector config) {
        _stopOnEndOfSpeech = getInt(config, VST_OEM_AUDIO_VAD_STOP_ON_END_OF_SPEECH,
                VST_OEM_AUDIO_VAD_STOP_ON_END_OF_SPEECH_DEFAULT) != 0;
        if (_elvis == null) {
            if (!NativeElvisImpl.LOAD_LIBRARY_SUCCESS) {
                log.error("End-pointing is not available: no native Elvis");
                return;
            }
            _elvis = new NativeElvisImpl(_samplingRate);
        }
        resetEndpointingDetection();
    }

    private static int getInt(Vector config, String key, int defaultValue) {
        if (config != null) {
            for (Object item : config) {
                String entry = String.valueOf(item);
                if (entry.startsWith(key + "=")) {
                    try {
                        return Integer.parseInt(entry.substring(key.length() + 1).trim());
                    } catch (NumberFormatException e) {
                        log.error("Bad end-pointer setting: " + entry);
                    }
                }
            }
        }
        return defaultValue;
    }

    /**
     * @return SPEECH_START in the buffer where speech starts, SPEECH_ONGOING while it goes on, SPEECH_END once where
     *         it ends, DETECT_NOTHING before and after, DETECT_ERROR when the engine fails or is not running
     */
    public EpType detectEndPointing(short[] buffer) {
        if (!_running) {
            return EpType.DETECT_ERROR;
        }
        switch (_elvis.processEndpointingAudio(buffer)) {
            case NativeElvisImpl.SPEECH:
                if (_inSpeech) {
                    return EpType.SPEECH_ONGOING;
                }
                _inSpeech = true;
                return EpType.SPEECH_START;
            case NativeElvisImpl.SPEECH_ENDED:
                if (_ended) {
                    return EpType.DETECT_NOTHING;
                }
                _ended = true;
                _inSpeech = false;
                return EpType.SPEECH_END;
            case NativeElvisImpl.SILENCE:
                return EpType.DETECT_NOTHING;
            default:
                return EpType.DETECT_ERROR;
        }
    }

    /** @return true if the end of speech is to stop the audio (ep.enable) and the engine runs */
    public boolean isEndPointingActive() {
        return _running && _stopOnEndOfSpeech;
    }

    /** Starts detecting anew, for the next utterance. */
    public void resetEndpointingDetection() {
        if (_elvis == null) {
            return;
        }
        if (_running) {
            _elvis.finishEndpointing();
        }
        _running = _elvis.endpointingMode(_samplingRate);
        _inSpeech = false;
        _ended = false;
    }
}
