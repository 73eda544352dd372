package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.List;

/**
 * Local speech recognition with the Elvis engine: grammar recognition, wake-up phrase spotting, end-pointing and
 * adaptation of the engine to its user. Create one with {@link ElvisRecognizerFactory}, initialize it with a model,
 * then run one audio job at a time: each reads the audio of an {@link AudioSource} until it is done, the source
 * closes or {@link #stop()} is called. Call it and expect its listeners on the main thread.
 */
public class ElvisRecognizer {

    /** Hears the result of a recognition: null when nothing in the grammar was recognized. */
    public interface ResultListener {
        void onResult(ElvisRecognizer recognizer, ElvisResult result);
    }

    /** Hears each wake-up event: the phrase, then, in command mode, the start and end of the command. */
    public interface WakeupListener {
        void onWakeup(ElvisRecognizer recognizer, ElvisResult result);
    }

    /** Hears the outcome of adapting to one utterance. */
    public interface AdaptationListener {
        void onAdapted(ElvisRecognizer recognizer, ElvisAdaptationResult result);
    }

    private static final String ADAPTATION_SUFFIX = ".adp";
    private static final String WAKEUP_ADAPTATION_SUFFIX = ".wuwadp";

    // Audio results of the native layer
    private static final int ELVIS_SPEECH = 1;
    private static final int ELVIS_DONE = 2;
    private static final int ELVIS_SPEECH_ERROR = 3;
    private static final int ELVIS_WAKEUP_COMPLETED = 5;

    /** Silence, in 10 ms frames, that ends a wake-up phrase in each mode. */
    private static final int[] WAKEUP_PAUSE_FRAMES = {50, 20, 20, 5};

    private enum Job {
        RECOGNITION, WAKEUP, ENDPOINTING, ADAPTATION
    }

    private final NativeElvis _nativeElvis;
    private int _samplingRate;
    private boolean _initialized;
    private Grammar _grammar;
    private String _adaptationPathPrefix;

    private Job _job;
    private Sink _sink;
    private Object _listener;
    private boolean _wakeupCommandMode;
    private String _wakeupPathPrefix;
    private boolean _speechStarted;

    ElvisRecognizer(NativeElvis nativeElvis) {
        _nativeElvis = nativeElvis;
    }

    /** @return true if the native Elvis library could be loaded */
    public static boolean isLibraryLoaded() {
        return NativeElvisImpl.LOAD_LIBRARY_SUCCESS;
    }

    /** @return the Elvis models the file manager finds; no initialization is needed */
    public List<NativeModelInfo> getAvailableModels() {
        List<NativeModelInfo> models = new ArrayList<NativeModelInfo>();
        _nativeElvis.listAvailableModels(models);
        return models;
    }

    /**
     * Creates the engine.
     * @param language The grammar language, e.g. "eng-USA".
     * @param samplingRate The sampling rate of the audio, in Hz.
     * @param binFile The model file (see {@link NativeModelInfo#getBinFileName()}), or null for the engine's
     *        built-in data of the language, where it has any. A model file must be of the given language and rate.
     * @return true on success
     */
    public boolean initialize(String language, int samplingRate, String binFile) {
        Checker.checkStringArgForNullOrEmpty("language", language);
        Checker.checkState(this, !_initialized, "Already initialized");
        _initialized = _nativeElvis.createElvis(language, samplingRate, binFile);
        if (_initialized) {
            _samplingRate = samplingRate;
        }
        return _initialized;
    }

    /** Stops any job and destroys the engine. */
    public void release() {
        stop();
        if (_initialized) {
            _nativeElvis.destroyElvis();
            _initialized = false;
        }
    }

    /**
     * Builds the grammar into a clean engine: each slot becomes a word class with all its words, each constraint
     * its transitions. Word lists attached to the slots are read in full and their changes accepted.
     * @return true if every slot, word and constraint went in (words without a pronunciation are skipped)
     */
    public boolean setGrammar(Grammar grammar) {
        Checker.checkArgForNull("grammar", grammar);
        if (!_nativeElvis.recreateElvis(true)) {
            return false;
        }
        reloadAdaptation();
        Grammar built = new Grammar();
        boolean success = true;
        for (WordSlot slot : grammar.getSlots()) {
            success &= addSlot(slot, true);
            built.addWordSlot(slot, true);
        }
        for (Constraint constraint : grammar.getConstraints()) {
            success &= addConstraint(constraint);
            built.addConstraint(constraint, true);
        }
        _grammar = built;
        return success;
    }

    /**
     * Brings the changes of the word lists attached to the grammar's slots into the engine. A slot whose rebuild
     * type is full makes the whole grammar be built again.
     */
    public boolean updateGrammar() {
        Checker.checkState(this, _grammar != null, "No grammar set");
        for (WordSlot slot : _grammar.getSlots()) {
            if (slot.getRebuildType() == WordSlot.RebuildModes.WORDSLOT_REBUILD_FULL) {
                return setGrammar(_grammar);
            }
        }
        boolean success = true;
        for (WordSlot slot : _grammar.getSlots()) {
            success &= addSlot(slot, false);
        }
        return success;
    }

    /** @return the grammar in the engine, or null */
    public Grammar getGrammar() {
        return _grammar;
    }

    /** Saves the engine's grammar under the path prefix (see {@link #loadGrammar(String)}). */
    public boolean saveGrammar(String pathPrefix) {
        Checker.checkState(this, _grammar != null, "No grammar set");
        return _nativeElvis.saveGrammar(pathPrefix, _grammar);
    }

    /** Loads a grammar saved with {@link #saveGrammar(String)} into a clean engine. */
    public boolean loadGrammar(String pathPrefix) {
        if (!_nativeElvis.recreateElvis(true)) {
            return false;
        }
        reloadAdaptation();
        Grammar grammar = _nativeElvis.loadGrammar(pathPrefix);
        if (grammar == null) {
            return false;
        }
        _grammar = grammar;
        return true;
    }

    /** Tells the engine how a word is spoken: its spoken form in the engine's phonetic alphabet. */
    public boolean addPronunciation(Word word) {
        return _nativeElvis.addExternalPronunciation(word) == 0;
    }

    private boolean addSlot(WordSlot slot, boolean fullRebuild) {
        if (_nativeElvis.addWordClass(slot) != 0) {
            return false;
        }
        boolean success = true;
        WordSlot.WordIterator words = slot.getWords(fullRebuild);
        while (words.hasNext()) {
            WordAction action = words.getNext();
            if (action.isAdded()) {
                // 1: no pronunciation, the word is left out
                success &= _nativeElvis.addWordClassMember(slot.getId(), action.getWord(), slot.useVariants()) != 2;
            } else {
                _nativeElvis.removeWordClassMember(slot.getId(), action.getWord());
            }
        }
        words.finished(success);
        return success;
    }

    private boolean addConstraint(Constraint constraint) {
        if (_nativeElvis.addConstraint(constraint.getId(), 0, 0, false, false) != 0) {
            return false;
        }
        boolean success = true;
        for (Constraint.Transition t : constraint.getTransitions()) {
            success &= _nativeElvis.addTransition(constraint.getId(), t.getFromSlotId(), t.getToSlotId(),
                    t.getWeight()) == 0;
        }
        return success;
    }

    /**
     * Recognizes one utterance of the source's audio with the grammar's constraints.
     * @param constraintIds The constraints to recognize with, in order.
     * @return false if the job could not start
     */
    public boolean startRecognition(List<String> constraintIds, AudioSource<AudioChunk> source,
            ResultListener listener) {
        Checker.checkArgForNull("listener", listener);
        if (!canStart(source) || !_nativeElvis.recognize(constraintIds, true)) {
            return false;
        }
        start(Job.RECOGNITION, source, listener);
        return true;
    }

    /**
     * Listens for the wake-up phrases in the source's audio until stopped. In WAKEUP_COMMAND mode each phrase may be
     * followed by a command, whose start and end are reported too.
     * @param pathPrefix Where the personal wake-up data is saved when the job stops (auto-adapt only), or null.
     */
    public boolean startWakeup(WakeupParam param, String pathPrefix, AudioSource<AudioChunk> source,
            WakeupListener listener) {
        Checker.checkArgForNull("param", param);
        Checker.checkArgForNull("listener", listener);
        Checker.checkArgForCondition("pathPrefix", "not null with auto-adapt", pathPrefix != null || !param.isAutoAdapt());
        boolean command = param.getMode() == WakeupParam.WakeupMode.WAKEUP_COMMAND;
        int pause = WAKEUP_PAUSE_FRAMES[param.getMode().ordinal()];
        if (!canStart(source) || !_nativeElvis.wakeupMode(param.getPhrases(), param.getCommandStartBailoutMs(),
                command ? param.getCommandEndBailoutMs() : 0, param.getCommandMinSpeechMs() / 10, pause,
                param.getPenalty(), param.isAutoAdapt())) {
            return false;
        }
        _wakeupCommandMode = command;
        _wakeupPathPrefix = param.isAutoAdapt() ? pathPrefix : null;
        start(Job.WAKEUP, source, listener);
        return true;
    }

    /** @return true if the phrase can serve as a wake-up phrase */
    public boolean checkWakeupPhrase(String phrase) {
        return _nativeElvis.checkWakeupPhrase(phrase);
    }

    /** @return the quality of the phrase as a wake-up phrase, 0 to 100, or -1 */
    public int evaluateWakeupPhrase(String phrase) {
        return _nativeElvis.evaluateWakeupPhrase(phrase);
    }

    /**
     * Finds the start and the end of speech in the source's audio.
     * @param maxOnsetMs How long to wait for speech, or 0 for no limit.
     * @param maxEndpointMs The silence that ends speech, or 0 for the engine's default.
     * @param abortNoSpeech true to give up when no speech came in maxOnsetMs; the listener then hears only
     *        onEndOfSpeech.
     */
    public boolean startEndpointing(AudioSource<AudioChunk> source, int maxOnsetMs, int maxEndpointMs,
            boolean abortNoSpeech, SpeechDetectionListener listener) {
        Checker.checkArgForNull("listener", listener);
        AudioType type = new AudioType(AudioType.Encoding.PCM_16, _samplingRate);
        if (!canStart(source) || !_nativeElvis.endpointingMode(type.getSampleCount(maxOnsetMs),
                type.getSampleCount(maxEndpointMs), abortNoSpeech, null)) {
            return false;
        }
        start(Job.ENDPOINTING, source, listener);
        return true;
    }

    /**
     * Adapts the engine to the user saying the phrase: the source's audio up to its close. Keep the adaptation with
     * {@link #saveAdaptation(String)}.
     */
    public boolean startAdaptation(String phrase, AudioSource<AudioChunk> source, AdaptationListener listener) {
        Checker.checkArgForNull("listener", listener);
        if (!canStart(source) || !_nativeElvis.adapt(phrase)) {
            return false;
        }
        start(Job.ADAPTATION, source, listener);
        return true;
    }

    /** Ends the adaptation session and saves what the engine learned under the path prefix. */
    public boolean saveAdaptation(String pathPrefix) {
        boolean saved = _nativeElvis.finishAdapting(pathPrefix, true);
        if (saved) {
            _adaptationPathPrefix = pathPrefix;
        }
        return saved;
    }

    /**
     * Loads the adaptation and the personal wake-up data saved under the path prefix, where there are any; they are
     * loaded again whenever the engine is rebuilt.
     */
    public boolean loadAdaptation(String pathPrefix) {
        _adaptationPathPrefix = pathPrefix;
        return _nativeElvis.loadAdaptation(pathPrefix, ADAPTATION_SUFFIX, false)
                && _nativeElvis.loadAdaptation(pathPrefix, WAKEUP_ADAPTATION_SUFFIX, false);
    }

    /** @return true if the engine uses adaptation saved under the path prefix */
    public boolean hasAdaptation(String pathPrefix) {
        return _nativeElvis.checkAdaptationStatus(pathPrefix);
    }

    /** Deletes the adaptation saved under the path prefix and rebuilds the engine and its grammar without it. */
    public boolean clearAdaptation(String pathPrefix) {
        stop();
        _adaptationPathPrefix = null;
        if (!_nativeElvis.clearAdaptation(pathPrefix, ADAPTATION_SUFFIX, false)) {
            return false;
        }
        return _grammar == null || setGrammar(_grammar);
    }

    private void reloadAdaptation() {
        if (_adaptationPathPrefix != null) {
            loadAdaptation(_adaptationPathPrefix);
        }
    }

    /** @return the level of the audio last heard, 0 to 100, or -1 */
    public int getSoundLevel() {
        return _nativeElvis.getSoundLevel();
    }

    public void enableVerboseLogging(boolean enable) {
        _nativeElvis.enableElvisVerboseLogging(enable);
    }

    /**
     * Makes the engine dump each recognition (grammar, result, utterance and audio), up to maxRecordings of them,
     * as files named {@code <dir><logId>elvisdump.<ext>} of the file manager.
     */
    public boolean enableRecognitionLogging(String logId, int maxRecordings, String dir) {
        return _nativeElvis.enableElvisRecognitionLogging(logId, maxRecordings, dir);
    }

    public int getRecognitionLoggingStatus() {
        return _nativeElvis.getElvisRecognitionLoggingStatus();
    }

    /** Copies the dumps named {@code <prefix>elvisdump.<ext>} into the folder. */
    public boolean copyRecognitionLogs(String folder, String prefix) {
        return _nativeElvis.copyElvisRecognitionLogs(folder, prefix);
    }

    /** Adds a note to the logging that comes with the next result. */
    public boolean logMiscInfo(String tag, String data) {
        return _nativeElvis.logMiscInfo(tag, data);
    }

    private boolean canStart(AudioSource<AudioChunk> source) {
        Checker.checkArgForNull("source", source);
        Checker.checkState(this, _job == null, "A job is running");
        if (!_initialized) {
            Logger.error(this, "Elvis is not initialized");
            return false;
        }
        AudioType type = source.getAudioType();
        if (type.encoding != AudioType.Encoding.PCM_16 || type.frequency != _samplingRate) {
            Logger.error(this, "Elvis can't take " + type + " audio");
            return false;
        }
        return true;
    }

    private void start(Job job, AudioSource<AudioChunk> source, Object listener) {
        _job = job;
        _listener = listener;
        _speechStarted = false;
        _sink = new Sink();
        _sink.connectAudioSource(source);
    }

    /** Stops the running job; a recognition still reports its result. */
    public void stop() {
        if (_job != null) {
            finish(_job);
        }
    }

    private void finish(Job job) {
        Object listener = _listener;
        _job = null;
        _listener = null;
        _sink.disconnectAudioSource();
        _sink = null;
        switch (job) {
            case RECOGNITION:
                _nativeElvis.finishRecognizing(false);
                ((ResultListener) listener).onResult(this, _nativeElvis.getResult(_grammar));
                break;
            case WAKEUP:
                _nativeElvis.finishWakeupMode(_wakeupPathPrefix);
                break;
            case ENDPOINTING:
                _nativeElvis.finishEndpointing();
                break;
            case ADAPTATION:
                ((AdaptationListener) listener).onAdapted(this, _nativeElvis.processAdaptation());
                break;
        }
    }

    private void process(AudioChunk chunk) {
        switch (_job) {
            case RECOGNITION: {
                int status = _nativeElvis.processAudio(chunk.audioShorts);
                if (status == ELVIS_DONE || status == ELVIS_SPEECH_ERROR) {
                    finish(Job.RECOGNITION);
                }
                break;
            }
            case WAKEUP: {
                // One call reports one event; the engine keeps the rest of the audio for the next call.
                int status = _nativeElvis.processWakeupAudio(chunk.audioShorts, chunk.audioEndTimestamp);
                while (_job == Job.WAKEUP && status >= ELVIS_DONE && status <= ELVIS_WAKEUP_COMPLETED) {
                    ElvisResult result = _nativeElvis.getWakeupResult(_wakeupCommandMode);
                    if (result != null) {
                        ((WakeupListener) _listener).onWakeup(this, result);
                    }
                    status = _nativeElvis.processWakeupAudio(new short[0], chunk.audioEndTimestamp);
                }
                break;
            }
            case ENDPOINTING: {
                int status = _nativeElvis.processEndpointingAudio(chunk.audioShorts);
                SpeechDetectionListener listener = (SpeechDetectionListener) _listener;
                if ((status == ELVIS_SPEECH || status == ELVIS_DONE) && !_speechStarted) {
                    _speechStarted = true;
                    listener.onStartOfSpeech();
                }
                if (status == ELVIS_DONE || status == ELVIS_SPEECH_ERROR) {
                    finish(Job.ENDPOINTING);
                    listener.onEndOfSpeech();
                }
                break;
            }
            case ADAPTATION:
                _nativeElvis.processAudio(chunk.audioShorts);
                break;
        }
    }

    private class Sink extends AudioSink<AudioChunk> {
        Sink() {
            super(null);
        }

        @Override
        public void chunksAvailable(AudioSource<AudioChunk> source) {
            AudioChunk chunk;
            while (_sink == this && (chunk = source.getAudioChunkForSink(this)) != null) {
                process(chunk);
            }
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> source) {
            chunksAvailable(source);
            if (_sink == this) {
                finish(_job);
            }
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> source) {
        }
    }
}
