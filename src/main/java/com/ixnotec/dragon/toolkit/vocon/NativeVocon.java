package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.List;
import java.util.Map;

/**
 * The Vocon engine as the recognizer drives it. All calls come from one worker thread; recognition and endpointing
 * run inside their start call, pulling the audio through the listener until it hands back null.
 */
interface NativeVocon {

    /** The outcome of creating a context. */
    enum ContextError {
        /** Created. */
        NONE,
        /** Created, but part of it could not be: e.g. a slot it names has no word class. */
        WARNING,
        /** Not created. */
        FATAL
    }

    /** What a running recognition tells its caller and asks of it. */
    interface RecognitionListener {
        void onStartAudioPull();

        void onStopAudioPull();

        /** @param snr the signal-to-noise ratio and @param energy the energy, in 1/100 dB */
        void onSignalUpdate(int snr, int energy);

        void onSignalWarning(int code);

        /** @return true while part of a chunk is pending */
        boolean onHasAudioChunk();

        /** @return at most numShorts samples, or null at the end of the audio */
        AudioChunk onGetAudioChunk(int numShorts);

        void onCanceled();

        void onStartOfSpeech();

        void onEndOfSpeech();

        /** @param json a result as {@link VoconResult} reads it */
        void onRecognitionResult(String json);
    }

    void enableVoconVerboseLogging(boolean enable);

    boolean listAvailableModels(List<NativeModelInfo> models);

    boolean listAvailableClcs(List<NativeClcInfo> clcs);

    /** @return the first file whose name matches the pattern, or null */
    String getMatchedFileName(String regex);

    boolean createVocon(String acmodFile, String clcFile);

    void destroyVocon();

    /** @param quality receives how well suited the context's wake-up phrase is, 0..100 */
    ContextError createWuwContext(VoconContext context, long[] quality);

    ContextError createAsrContext(VoconContext context);

    void destroyContext(VoconContext context);

    boolean hasWordClass(String slotId);

    boolean createWordClass(String slotId);

    void destroyWordClass(String slotId);

    void destroyDynamicWordContext(String slotId);

    /** Stages words (parallel arrays) for the word class; {@link #commitWordClass} brings them in. */
    boolean addWordClassBatchMembers(String slotId, int[] userIds, String[] surfaceForms, String domain,
                                     String delimiters);

    boolean removeWordClassMemeberInUTF8(String slotId, int userId, String surfaceForm, int count, String delimiters);

    boolean compileWordsToContext(List<String> words, String slotId);

    boolean commitWordClass(String slotId);

    boolean saveVocon(String stateFile, Grammar grammar);

    /** @return the grammar of the state, or null if it can't be loaded */
    Grammar loadVocon(String stateFile);

    boolean loadResource(String fileName);

    void releaseResource(String fileName);

    void deleteCompiledContext(String fileName);

    boolean compileFileToContext(String fileName);

    void updateComputedParam(VoconContext context, long paramId);

    void resetCancelAsr();

    void cancelAsr();

    void stopRecognitionResults();

    boolean startRecognizing(Map<VoconParam, Integer> fxParams, List<VoconContext> contexts, AudioType audioType,
                             boolean resetChannel, RecognitionListener listener);

    boolean startEndpointing(Map<VoconParam, Integer> fxParams, AudioType audioType, boolean resetChannel,
                             RecognitionListener listener);

    boolean saveAcModAdaptData(String fileName);

    boolean loadAcModAdaptData(String fileName);

    boolean saveFxAdaptData(String fileName);

    boolean loadFxAdaptData(String fileName);

    boolean saveSpeakerProfile(String fileName);

    boolean loadSpeakerProfile(String fileName);

    /** Starts a fuzzy-match table written to fileName. */
    boolean createFuzzyMatchTable(String fileName, String tableName);

    /** @return the column's id, or -1 */
    int createFuzzyMatchColumn(String tableName, String key, int flags);

    boolean addIntegerToColumn(String tableName, Integer column, Integer value);

    boolean addStringToColumn(String tableName, Integer column, String value);

    boolean addSpeakableToColumn(String tableName, Integer column, String value);

    /** Commits the columns (first call), then each row. */
    boolean commitFuzzyMatchRow(String tableName);

    /** Writes the table out and forgets it. */
    boolean destroyFuzzyMatchTable(String tableName);
}
