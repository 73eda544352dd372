package com.ixnotec.dragon.toolkit.nvsl;

/**
 * The audio measures as the native engine reports them; isAudioEnded marks the last report of a task.
 */
class AudioInfoJni {
    final int processedAudio;
    final int processedSpeech;
    final int snr;
    final int speechLevel;
    final int saturationLevel;
    final boolean isAudioEnded;

    AudioInfoJni(int processedAudio, int processedSpeech, int snr, int speechLevel, int saturationLevel,
            boolean isAudioEnded) {
        this.processedAudio = processedAudio;
        this.processedSpeech = processedSpeech;
        this.snr = snr;
        this.speechLevel = speechLevel;
        this.saturationLevel = saturationLevel;
        this.isAudioEnded = isAudioEnded;
    }

    NVSLAudioInfo createAudioInfo() {
        return new NVSLAudioInfo(processedAudio, processedSpeech, snr, speechLevel, saturationLevel);
    }
}
