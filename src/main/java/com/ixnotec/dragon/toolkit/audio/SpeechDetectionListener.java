/*
 * Receives the start and end of speech in audio.
 */
package com.ixnotec.dragon.toolkit.audio;

public interface SpeechDetectionListener {
    void onStartOfSpeech();

    void onEndOfSpeech();
}
