package com.ixnotec.dragon.toolkit.vocon;

/**
 * The Vocon parameters the toolkit sets. Times are in ms.
 */
public final class ParamSpecs {
    private ParamSpecs() {
    }

    /** Parameters of the audio front-end (speech detection), set for a whole recognition. */
    public static final class Fx {
        private Fx() {
        }

        /** 1: the front-end starts listening at once. */
        public static final VoconParam START_ENABLE = new VoconParam(1, "FX_START_ENABLE");
        /** Speech shorter than this is taken for noise. */
        public static final VoconParam MINSPEECH = new VoconParam(2, "FX_MINSPEECH");
        /** Leading silence after which the recognition gives up; 0: no limit. */
        public static final VoconParam TIMEOUT_LSILENCE = new VoconParam(3, "FX_TIMEOUT_LSILENCE");
        /** The longest speech heard. */
        public static final VoconParam TIMEOUT_SPEECH = new VoconParam(4, "FX_TIMEOUT_SPEECH");
        /** Trailing silence that ends the speech. */
        public static final VoconParam TSILENCE = new VoconParam(5, "FX_TSILENCE");
        /** Time between two signal updates. */
        public static final VoconParam EVENT_TIMER = new VoconParam(6, "FX_EVENT_TIMER");
        public static final VoconParam KNOWN_SPEAKER_CHANGES = new VoconParam(7, "FX_KNOWN_SPEAKER_CHANGES");
        /** 1: the speaker is far from the microphone. */
        public static final VoconParam FARTALK = new VoconParam(8, "FX_FARTALK");
        /** Adapting the front-end to the speaker's level: 0 off, up to 3 fastest. */
        public static final VoconParam SPEAKER_ADAPTATION = new VoconParam(9, "FX_SPEAKER_ADAPTATION");
        /** 1: after an utterance has been recognized, the engine listens for the next one. */
        public static final VoconParam AUTOMATIC_RESTART = new VoconParam(10, "FX_AUTOMATIC_RESTART");
        public static final VoconParam THREAD_AUTOMATIC_RESTART = new VoconParam(11, "FX_THREAD_AUTOMATIC_RESTART");
    }

    /** Parameters of a recognition context. */
    public static final class Ctx {
        private Ctx() {
        }

        /** Trailing silence after which the context's result is final. */
        public static final VoconParam TSILENCE = new VoconParam(101, "CTX_TSILENCE");
        /** Trailing silence after which the context gives its result. */
        public static final VoconParam TSILENCE_FX = new VoconParam(102, "CTX_TSILENCE_FX");
        /** Accuracy against speed, 0..10000; computed by the engine once the context's words are in. */
        public static final VoconParam ACCURACY = new VoconParam(103, "CTX_ACCURACY");
        /** The most choices a result holds. */
        public static final VoconParam MAX_COLLAPSED_LISTSIZE = new VoconParam(104, "CTX_MAX_COLLAPSED_LISTSIZE");
        public static final VoconParam MAX_NBR_UNCOLLAPSED_ENTRIES = new VoconParam(105, "CTX_MAX_NBR_UNCOLLAPSED_ENTRIES");
    }
}
