package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * A local (on-device) speech generator. Each request's audio comes out of the source it returns; the listener hears
 * of its progress on the main thread.
 */
public interface Vocalizer {

    interface TtsListener {
        void ttsGenerationStarted(String text, Object userData, Vocalizer vocalizer);

        void ttsGenerationFinished(String text, Object userData, Vocalizer vocalizer, boolean success);

        void ttsStreamingStarted(String text, Object userData, Vocalizer vocalizer);

        void ttsStreamingFinished(String text, Object userData, Vocalizer vocalizer);
    }

    /** The type of the audio generated. */
    AudioType getAudioType();

    /** Speaks the text of a spec (its "tts_input", with the voice options beside it). */
    AudioSource<AudioChunk> generateTts(Data.Dictionary spec, TtsListener listener, Object userData);

    AudioSource<AudioChunk> generateTts(String text, TtsListener listener, Object userData);

    /** Cancels the current and pending requests. */
    void cancelTts();
}
