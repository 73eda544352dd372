package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

import java.util.List;

/**
 * The NVSL engine. Each start call runs the task to its end on the calling thread, pulling its audio through the
 * audio listener, and returns whether it succeeded.
 */
interface NativeNVSL {

    interface NVSLAudioListener {
        /** The engine starts reading the stored audio file at this absolute path. */
        void onStartAudioPull(String path);

        void onStopAudioPull(String path);

        void onSignalUpdate(AudioInfoJni audioInfo);

        /** @return at most maxSamples samples, or null when no more audio will come */
        AudioChunk onGetAudioChunk(int maxSamples);

        void onCanceled();
    }

    interface NVSLResultListener {
        void onIdentificationResult(ResultJni result);
    }

    boolean createNVSL(NVSLConfig config);

    void destroyNVSL();

    /** Enrolls the voiceprint file vpName from the audio files, which are at the given sample rate. */
    boolean startEnrolling(String vpName, List<String> audioFiles, int frequency, NVSLAudioListener audioListener);

    /** Adapts the voiceprint file vpName with one more audio file. */
    boolean startAdapting(String vpName, String audioFile, int frequency, NVSLAudioListener audioListener);

    /**
     * Scores the pulled audio against the voiceprint files; with multiIdent each stretch of speech gets its own
     * speaker, and a partial result comes each partialResultTimerMs of audio when that is above 0.
     */
    boolean startIdentifying(List<String> vpNames, int frequency, int maxResults, boolean multiIdent,
            int partialResultTimerMs, NVSLAudioListener audioListener, NVSLResultListener resultListener);

    boolean startDetectingLanguage(int frequency, NVSLAudioListener audioListener, NVSLResultListener resultListener);

    void enableVoconVerboseLogging(boolean enable);

    void cancel();

    /** Fails when the last audio file does not sound like the one before it. */
    boolean startCheckConsistency(List<String> audioFiles, int frequency, NVSLAudioListener audioListener);

    /** Records the pulled audio into the file at the absolute path and reports its measures. */
    boolean startAudioCheck(int frequency, int taskType, String audioFile, NVSLAudioListener audioListener);

    /**
     * As above, and also writes the audio mixed with the noise file, from the offset that random gives, at
     * degradationLevel dB below the speech, to the absolute path noiseDumpFile.
     */
    boolean startAudioCheck(int frequency, int taskType, String audioFile, String noiseFile, int random,
            int degradationLevel, String noiseDumpFile, NVSLAudioListener audioListener);
}
