/*
 * Declares the calls the recognizer makes on one native Elvis engine instance. These calls create
 * and destroy the engine, build, load and save its grammar from constraints, word classes and
 * transitions, and run its modes. The modes are recognition, wake-up, end-pointing and adaptation,
 * and each has a start call, a processing call and a finish call. Models come back as
 * NativeModelInfo entries, results as ElvisResult and ElvisAdaptationResult objects, and the
 * logging calls sit beside them.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.core.Word;

import java.util.List;

/**
 * The native Elvis engine as the recognizer sees it: one engine instance with its grammar, its audio modes
 * (recognition, wake-up, end-pointing, adaptation) and its logging. Status values are those of the native layer.
 */
interface NativeElvis {
    boolean listAvailableModels(List<NativeModelInfo> modelNamesDest);

    boolean createElvis(String language, int samplingRate, String binFile);

    boolean recreateElvis(boolean force);

    void destroyElvis();

    Grammar loadGrammar(String pathPrefix);

    boolean saveGrammar(String pathPrefix, Grammar grammar);

    /**
     * Returns an int status, while deleteConstraint, constraintExists and addTransition take the
     * constraint as a String id.
     */
    int addConstraint(String name, int weight, int reserved1, boolean skippable, boolean allowNoise);

    boolean deleteConstraint(String constraintId);

    boolean constraintExists(String constraintId);

    boolean clearGrammar();

    int addWordClass(WordSlot clazz);

    int addWordClassMember(String className, Word word, boolean allowWordSplitting);

    boolean removeWordClassMember(String className, Word word);

    int addExternalPronunciation(Word word);

    int addTransition(String constraintId, String word1, String word2, int weight);

    /**
     * Which constraints take part is chosen for each pass by the id list, not fixed when the
     * grammar is built.
     */
    boolean recognize(List<String> activeConstraintIds, boolean restartTimers);

    boolean wakeupMode(List<String> activeConstraintIds, int startTimeout, int endTimeout, int minFrames,
            int maxFrames, int preambleSec, boolean personalMode);

    boolean finishRecognizing(boolean outputNoise);

    boolean finishWakeupMode(String pathPrefix);

    /**
     * The onset and end-point limits are counted in samples, as their names state, not in
     * milliseconds.
     */
    boolean endpointingMode(int maxOnsetTimeSamples, int maxEndpointTimeSamples, boolean abortNoSpeech,
            String loggingOption);

    int processEndpointingAudio(short[] audio);

    boolean finishEndpointing();

    boolean adapt(String text);

    ElvisAdaptationResult processAdaptation();

    boolean loadAdaptation(String pathPrefix, String suffix, boolean allowCreateIfNotExists);

    boolean finishAdapting(String pathPrefix, boolean force);

    boolean checkAdaptationStatus(String pathPrefix);

    boolean clearAdaptation(String pathPrefix, String suffixPattern, boolean wildcard);

    int processAudio(short[] audioSamples);

    /**
     * Unlike processAudio, this also takes the timestamp of the chunk's end along with the
     * samples.
     */
    int processWakeupAudio(short[] audioSamples, long endTimestamp);

    int getSoundLevel();

    /**
     * Takes the grammar the result is read against, so a caller must keep the grammar it
     * recognized with.
     */
    ElvisResult getResult(Grammar grammar);

    ElvisResult getWakeupResult(boolean onlyStartTimestamp);

    boolean checkWakeupPhrase(String phrase);

    void releaseUnusedMemory();

    void enableElvisVerboseLogging(boolean enable);

    boolean enableElvisRecognitionLogging(String logID, int maxRecordings, String dirToLogTo);

    int getElvisRecognitionLoggingStatus();

    boolean copyElvisRecognitionLogs(String fullPathToFolder, String suggestedFileNamePrefix);

    boolean logMiscInfo(String tag, String data);

    /**
     * Returns an int array, not a single status like the other grammar calls.
     */
    int[] createBlob(List<String> constraintIds, int minSpeechTime, int initialTimeout, boolean redoOnly,
            int sensitivity);

    int setTargetCPU(String cpu);

    int forgetBlob();

    int evaluateWakeupPhrase(String context);
}
