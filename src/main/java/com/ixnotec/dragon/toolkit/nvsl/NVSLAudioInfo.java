package com.ixnotec.dragon.toolkit.nvsl;

/**
 * Measures of the audio processed so far.
 */
public class NVSLAudioInfo {
    /** Audio processed, in ms. */
    public final int processedAudio;
    /** Speech within it, in ms. */
    public final int processedSpeech;
    /** Speech level above the noise level, in dB. */
    public final int snr;
    /** Speech level, in dB above one sample step. */
    public final int speechLevel;
    /** Share of saturated samples, in percent. */
    public final int saturationLevel;

    NVSLAudioInfo(int processedAudio, int processedSpeech, int snr, int speechLevel, int saturationLevel) {
        this.processedAudio = processedAudio;
        this.processedSpeech = processedSpeech;
        this.snr = snr;
        this.speechLevel = speechLevel;
        this.saturationLevel = saturationLevel;
    }
}
