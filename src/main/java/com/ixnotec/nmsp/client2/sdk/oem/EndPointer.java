/*
 * Defines an audio endpointer: each tuning setting is a string key paired with an int default,
 * initialize configures an implementation, and each buffer of 16-bit samples passed to
 * detectEndPointing yields one of the EpType constants.
 */
package com.ixnotec.nmsp.client2.sdk.oem;

import java.util.Vector;

public interface EndPointer {

	/**
	 * Each key string below is followed by a constant of the same name plus _DEFAULT holding its
	 * int default.
	 */
	public static final String VST_OEM_AUDIO_VAD_BEGIN_DELAY = "ep.VadBeginDelay";
	public static final int VST_OEM_AUDIO_VAD_BEGIN_DELAY_DEFAULT = 0;

	public static final String VST_OEM_AUDIO_VAD_BEGIN_LEN = "ep.VadBeginLength";
	public static final int VST_OEM_AUDIO_VAD_BEGIN_LEN_DEFAULT = 15;

	public static final String VST_OEM_AUDIO_VAD_BEGIN_THRESHOLD = "ep.VadBeginThreshold";
	public static final int VST_OEM_AUDIO_VAD_BEGIN_THRESHOLD_DEFAULT = 7;

	public static final String VST_OEM_AUDIO_VAD_END_LEN = "ep.VadEndLength";
	public static final int VST_OEM_AUDIO_VAD_END_LEN_DEFAULT = 50;

	public static final String VST_OEM_AUDIO_VAD_HISTORY_LEN = "ep.VadHistoryLength";
	public static final int VST_OEM_AUDIO_VAD_HISTORY_LEN_DEFAULT = 50;

	public static final String VST_OEM_AUDIO_VAD_END_THRESHOLD = "ep.VadEndThreshold";
	public static final int VST_OEM_AUDIO_VAD_END_THRESHOLD_DEFAULT = 5;

	public static final String VST_OEM_AUDIO_VAD_INTERSPEECH_LEN = "ep.VadInterSpeechLength";
	public static final int VST_OEM_AUDIO_VAD_INTERSPEECH_LEN_DEFAULT = 35;

	public static final String VST_OEM_AUDIO_VAD_LONG_UTTERANCE = "ep.VadLongUtterance";
	public static final int VST_OEM_AUDIO_VAD_LONG_UTTERANCE_DEFAULT = 0;

	public static final String VST_OEM_AUDIO_VAD_STOP_ON_END_OF_SPEECH = "ep.enable";
	public static final int VST_OEM_AUDIO_VAD_STOP_ON_END_OF_SPEECH_DEFAULT = 0;

    public void initialize(Vector config);
    public EpType detectEndPointing(short[] buffer);
    public boolean isEndPointingActive();
    public void resetEndpointingDetection();

    /**
     * Detection outcomes as a fixed set of instances: the constructor is private, so only the five
     * constants exist and they can be compared with ==.
     */
    public static class EpType {

        public static final EpType DETECT_NOTHING = new EpType(1);
        public static final EpType SPEECH_END = new EpType(2);
        public static final EpType SPEECH_START = new EpType(3);
        public static final EpType DETECT_ERROR = new EpType(4);
        public static final EpType SPEECH_ONGOING = new EpType(5);

        /**
         * The initial 1 is always replaced by the constructor argument.
         */
        private int value = 1;

        private EpType(int val) {
            value = val;
        }

        /**
         * Only 2 and 3 are recognised; any other number yields DETECT_NOTHING, e.g. getEpType(4)
         * returns DETECT_NOTHING, not DETECT_ERROR.
         */
        public static EpType getEpType(int value) {
            if (SPEECH_END.value == value) {
                return SPEECH_END;
            } else if (SPEECH_START.value == value) {
                return SPEECH_START;
            } else {
                return DETECT_NOTHING;
            }
        }

        /**
         * Prints the numeric code, e.g. "2" for SPEECH_END, not the constant name.
         */
        public String toString() {
            return String.valueOf(value);
        }
    }
}
