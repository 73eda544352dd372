/*
 * Declares the recognizer's API as abstract methods, with one listener interface per kind of
 * outcome, so results come back through callbacks rather than return values. Many jobs come in
 * overloads that add front-end parameters, a silence or pause duration, a signal listener or a
 * completion listener. Grammar and state jobs report through RebuildListener, and recognitions and
 * wake-up modes through ResultListener. Failures of those jobs arrive through onError as a
 * VoconError whose reason code maps to a text.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;

import java.util.List;
import java.util.Map;

/**
 * Local speech recognition with the Vocon engine: grammar recognition in contexts whose slots are filled from word
 * lists, wake-up phrase spotting, speech detection, fuzzy-match and BNF context compilation, and adaptation to the
 * user. Create one with {@link VoconRecognizerFactory}, initialize it, load a grammar, then recognize. The engine
 * works on its own thread; call the recognizer and expect its listeners on the main thread.
 */
public abstract class VoconRecognizer extends LanguageEvent {

    /**
     * Gets the recognizer back, so one listener can serve several recognizers, together with
     * whether initialization worked.
     */
    public interface InitializeListener {
        void onLoaded(VoconRecognizer recognizer, boolean success);
    }

    public interface ReleaseListener {
        void onReleased(VoconRecognizer recognizer);
    }

    /**
     * Answers checkWakeupPhrases: onComplete carries a quality from 0 to 100 per phrase, in the
     * order checked, and onError carries a VoconError.
     */
    public interface WakeupCheckListener {
        void onComplete(WakeupCheckResult result);

        void onError(VoconError error);
    }

    /**
     * onUpdate carries the signal-to-noise ratio and energy in dB, at the pace set by
     * ParamSpecs.Fx.EVENT_TIMER; onWarning carries a VoconWarning whose code compares with
     * TOO_LOUD (1) and TOO_SOFT (2).
     */
    public interface SignalListener {
        void onUpdate(VoconAudioInfo audioInfo);

        void onWarning(VoconWarning warning);
    }

    /**
     * Shared by grammar, timed, fuzzy-match and wake-up recognition; onError reasons include 0 for
     * cancelled and 2 when the audio ended without a match.
     */
    public interface ResultListener {
        void onResult(VoconResult result);

        void onError(VoconError error);
    }

    /**
     * Taken by every loadGrammar, clearGrammar, loadState and loadStateAndGrammar overload;
     * onComplete gets a Grammar and a list of SkippedWord.
     */
    public interface RebuildListener {
        void onComplete(Grammar grammar, List<SkippedWord> skippedWords);

        void onError(VoconError error);
    }

    public interface SaveListener {
        void onSaved(VoconRecognizer recognizer, boolean success);
    }

    public interface ResourceLoadListener {
        void onLoaded(VoconRecognizer recognizer, boolean success);
    }

    public interface ResourceReleaseListener {
        void onReleased(VoconRecognizer recognizer);
    }

    public interface PreloadContextListener {
        void onPreloaded(VoconContext context, boolean success);
    }

    /**
     * onComplete gets a file name back; reason 15 stands for a compilation that failed or was
     * cancelled.
     */
    public interface CompileListener {
        void onComplete(String fileName);

        void onError(VoconError error);
    }

    public interface CleanListener {
        void onCleaned();
    }

    /**
     * The save half of the pair used by the adaptation and speaker-profile jobs; both halves pass
     * the recognizer back with a FileOperationResult.
     */
    public interface FileSaveListener {
        void onFileSaved(VoconRecognizer recognizer, FileOperationResult result);
    }

    public interface FileLoadListener {
        void onFileLoaded(VoconRecognizer recognizer, FileOperationResult result);
    }

    public abstract void enableVerboseAndroidLogging(boolean enable);

    /** @return the installed acoustic models of the known languages */
    public abstract List<VoconModelInfo> getAvailableModels();

    /**
     * VoconLanguage compares by name, so a new instance built from the same name equals the one
     * held in a VoconModelInfo.
     */
    public abstract List<VoconModelInfo> getAvailableModels(VoconLanguage language);

    /**
     * Creates the engine with the model and data the config names or picks.
     * @param stateFileName Where the engine keeps its state (the grammar and its words) between runs.
     */
    public abstract void initialize(VoconConfig config, String stateFileName, InitializeListener listener);

    /**
     * Takes no listener, so the caller gets no report of success or failure.
     */
    public abstract void initialize(VoconConfig config, String stateFileName);

    public abstract void release(ReleaseListener listener);

    /**
     * Takes no listener, so nothing reports when the release is done.
     */
    public abstract void release();

    /**
     * Each phrase's quality comes back in the WakeupCheckResult handed to the listener.
     */
    public abstract void checkWakeupPhrases(List<String> wakeupPhrases, WakeupCheckListener listener);

    /**
     * Keys are ParamSpecs.Fx entries, and VoconParam equality is the id alone, so two entries with
     * one id share one map slot. Times are in ms: for example, FX_TSILENCE 500 asks for half a
     * second of trailing silence.
     */
    public abstract void setFxParams(Map<VoconParam, Integer> fxParams);

    /**
     * Keys are ParamSpecs.Ctx entries, for example CTX_ACCURACY in 0..10000 or
     * CTX_MAX_COLLAPSED_LISTSIZE to cap the choices per result.
     */
    public abstract void setCtxParams(Map<VoconParam, Integer> ctxParams);

    /**
     * Each overload takes a SpeechDetectionListener; the others add, in turn, a long-silence
     * switch or a silence duration in ms, a SignalListener, and resetChannel.
     */
    public abstract void startSpeechDetection(AudioSource<AudioChunk> source, SpeechDetectionListener listener);

    public abstract void startSpeechDetection(AudioSource<AudioChunk> source, boolean longSilence,
                                              SpeechDetectionListener listener);

    public abstract void startSpeechDetection(AudioSource<AudioChunk> source, int silenceDurationMs,
                                              SpeechDetectionListener listener);

    public abstract void startSpeechDetection(AudioSource<AudioChunk> source, int silenceDurationMs,
                                              SpeechDetectionListener speechDetectionListener,
                                              SignalListener signalListener);

    public abstract void startSpeechDetection(AudioSource<AudioChunk> source, int silenceDurationMs,
                                              boolean resetChannel, SpeechDetectionListener speechDetectionListener,
                                              SignalListener signalListener);

    /**
     * Takes a single active context, whereas startRecognition takes a list.
     */
    public abstract void startTimedRecognitionMode(AudioSource<AudioChunk> source, VoconContext activeContext,
                                                   SpeechDetectionListener speechDetectionListener,
                                                   SignalListener signalListener, ResultListener resultListener);

    public abstract void startFuzzyMatchRecognition(AudioSource<AudioChunk> source, VoconContext activeContext,
                                                    SpeechDetectionListener speechDetectionListener,
                                                    SignalListener signalListener, ResultListener resultListener);

    public abstract void startRecognition(AudioSource<AudioChunk> source, List<VoconContext> activeContexts,
                                          SpeechDetectionListener speechDetectionListener,
                                          SignalListener signalListener, ResultListener resultListener);

    /**
     * ParamSpecs describes the front-end parameters as set for a whole recognition, and these are
     * passed with this call.
     */
    public abstract void startRecognition(AudioSource<AudioChunk> source, Map<VoconParam, Integer> fxParams,
                                          List<VoconContext> activeContexts,
                                          SpeechDetectionListener speechDetectionListener,
                                          SignalListener signalListener, ResultListener resultListener);

    /**
     * RecognitionParam also carries the blocking-results flag, which the overload taking only
     * fxParams cannot set.
     */
    public abstract void startRecognition(AudioSource<AudioChunk> source, List<VoconContext> activeContexts,
                                          RecognitionParam recogParam,
                                          SpeechDetectionListener speechDetectionListener,
                                          SignalListener signalListener, ResultListener resultListener);

    /**
     * Listens for the wake-up phrases until one is heard well enough.
     * @param engineComboAcceptThreshold Lowers (or, negative, raises) the confidence a phrase needs.
     */
    public abstract void startWakeupMode(AudioSource<AudioChunk> source, List<String> wakeupPhrases,
                                         int engineComboAcceptThreshold, ResultListener resultListener);

    public abstract void startWakeupMode(AudioSource<AudioChunk> source, Map<VoconParam, Integer> fxParams,
                                         List<String> wakeupPhrases, int engineComboAcceptThreshold,
                                         ResultListener resultListener);

    /**
     * Adds pauseDurationMs, in ms like the other durations here.
     */
    public abstract void startWakeupMode(AudioSource<AudioChunk> source, List<String> wakeupPhrases,
                                         int engineComboAcceptThreshold, int pauseDurationMs,
                                         ResultListener resultListener);

    public abstract void startWakeupMode(AudioSource<AudioChunk> source, Map<VoconParam, Integer> fxParams,
                                         List<String> wakeupPhrases, int engineComboAcceptThreshold,
                                         int pauseDurationMs, ResultListener resultListener);

    public abstract void startSeamlessWakeupMode(AudioSource<AudioChunk> source, List<String> wakeupPhrases,
                                                 int engineComboAcceptThreshold, ResultListener resultListener);

    public abstract void startSeamlessWakeupMode(AudioSource<AudioChunk> source, Map<VoconParam, Integer> fxParams,
                                                 List<String> wakeupPhrases, int engineComboAcceptThreshold,
                                                 ResultListener resultListener);

    public abstract void stopListening();

    public abstract void cancelRecognition();

    /**
     * Reason 9 covers a missing grammar or a failed online compilation, and reasons 10 to 12 cover
     * word classes and word lists.
     */
    public abstract void loadGrammar(Grammar grammar, RebuildListener rebuildListener);

    public abstract void loadGrammar(Grammar grammar, boolean onlineCompile, RebuildListener rebuildListener);

    public abstract void loadGrammar(Grammar grammar, GrammarLoadParam loadingParam, RebuildListener rebuildListener);

    /**
     * Reason 14 stands for clearing without an engine, so this belongs after initialize.
     */
    public abstract void clearGrammar(RebuildListener listener);

    public abstract void cancelRebuild();

    /**
     * Writes the state file named in initialize.
     */
    public abstract void saveState(SaveListener listener);

    public abstract void saveState();

    /**
     * Reads the state file named in initialize and reports through a RebuildListener.
     */
    public abstract void loadState(RebuildListener rebuildListener);

    /**
     * Loads the saved state and the given grammar in one job, with one RebuildListener.
     */
    public abstract void loadStateAndGrammar(Grammar grammar, RebuildListener rebuildListener);

    public abstract void loadStateAndGrammar(Grammar grammar, boolean onlineCompile, RebuildListener rebuildListener);

    public abstract void loadStateAndGrammar(Grammar grammar, GrammarLoadParam loadingParam,
                                             RebuildListener rebuildListener);

    public abstract void loadResource(String fileName, ResourceLoadListener listener);

    public abstract void releaseResource(String fileName, ResourceReleaseListener listener);

    /**
     * preloadContext reports success per context, while unloadContext takes no listener.
     */
    public abstract void preloadContext(VoconContext context, PreloadContextListener listener);

    public abstract void unloadContext(VoconContext context);

    /**
     * The result comes back as a file name in CompileListener.onComplete.
     */
    public abstract void compileContext(List<FuzzyMatchData> entries, String fileName, CompileListener listener);

    public abstract void compileFuzzyMatchContext(List<FuzzyMatchData> entries, String fileName,
                                                  CompileListener listener);

    /**
     * Takes one file name or a list; CleanListener.onCleaned carries no success flag.
     */
    public abstract void clean(String fileName, CleanListener listener);

    public abstract void clean(List<String> fileNames, CleanListener listener);

    public abstract void cancelCompilation();

    public abstract void cancelFuzzyMatchCompilation();

    /**
     * Takes only a file name, while the other compile jobs take FuzzyMatchData entries.
     */
    public abstract void compileBnfContext(String fileName, CompileListener listener);

    public abstract void stopRecognitionResults();

    /**
     * Acoustic adaptation, front-end adaptation and speaker profile each come as a save and load
     * pair over a file name, reporting through FileSaveListener and FileLoadListener.
     */
    public abstract void saveAcousticModelAdaptation(String fileName, FileSaveListener listener);

    public abstract void loadAcousticModelAdaptation(String fileName, FileLoadListener listener);

    public abstract void saveFxAdaptation(String fileName, FileSaveListener listener);

    public abstract void loadFxAdaptation(String fileName, FileLoadListener listener);

    public abstract void saveSpeakerProfile(String fileName, FileSaveListener listener);

    public abstract void loadSpeakerProfile(String fileName, FileLoadListener listener);
}
