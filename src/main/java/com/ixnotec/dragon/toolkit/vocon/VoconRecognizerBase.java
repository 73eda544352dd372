/*
 * Wraps a native speech recognition engine so that engine work runs as Runnables posted in order
 * to _workerThreadHandler. Deferred listener callbacks are posted back to _mainThreadHandler. Most
 * public methods check state on the caller's thread, cancel any running rebuild, compilation or
 * recognition, and then queue a job, so a later job such as release's destroy step sits behind
 * earlier ones. Three inner helpers do the long-running work: Rebuild merges a grammar into a
 * cached copy and streams word-list changes in batches, Recognition buffers audio chunks and feeds
 * them to the engine, and Compilation builds a fuzzy match table one entry per job. The fields
 * _currentRebuild, _currentRecognition and _currentCompilation each hold the single active
 * operation of their kind, and callbacks compare against them so that superseded operations stay
 * silent.
 */
package com.ixnotec.dragon.toolkit.vocon;

import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.Build;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a thin wrapper around OEM VoCon API methods. One major distinction, though, is that all the calls on
 * the actual library are serialized and run on a single worker thread. The listeners are, of course, triggered on the
 * (client) main thread.
 */
abstract class VoconRecognizerBase extends VoconRecognizer {
    // Confidence threshold, in VoCon units, for accepting a wake-up result.
    private static final int WAKEUP_CONFIDENCE_THRESHOLD = 4700;

    /**
     * Maximum number of word actions applied to one word class per worker job. A slot with 1200
     * changed words is handled in three jobs of 500, 500 and 200, with the words job reposting
     * itself in between so the worker is not held by one long job.
     */
    private static final int WORDCLASS_BATCH_SIZE = 500;

    /**
     * Engine binding. Most calls go through worker jobs, but listing models, toggling verbose
     * logging, resetting or cancelling recognition and stopping results are called directly on the
     * calling thread.
     */
    private final NativeVocon _nativeVocon;
    /**
     * Handler created by the factory at construction. Deferred listener calls are posted here, and
     * so are the updates to _grammar, _currentRebuild and _currentRecognition made when operations
     * finish.
     */
    private final NMTHandler _mainThreadHandler;
    /**
     * Worker handler supplied by the caller or, when that is null, by the subclass hook.
     * Multi-step jobs such as rebuild and compilation post their next step here.
     */
    private final NMTHandler _workerThreadHandler;

    /**
     * Internal record of the contexts and dynamic slots loaded into the engine. It starts empty,
     * is replaced by an empty Grammar after clearGrammar, is merged into after a successful
     * rebuild, and is replaced by the grammar read from the state file in loadStateAndGrammar.
     */
    private Grammar _grammar;
    /**
     * The single active audio operation. Running operations compare themselves against it before
     * delivering anything, and it becomes null when one ends or is cancelled.
     */
    private Recognition _currentRecognition;
    /**
     * Active grammar rebuild, also used as a token: the deferred steps of loadStateAndGrammar
     * continue only while it still holds the value captured when they were posted. The recognition
     * start methods refuse to begin while it is non-null.
     */
    private Rebuild _currentRebuild;
    /**
     * Active fuzzy match compilation. cancelCompilation and cancelFuzzyMatchCompilation both
     * cancel it and clear it.
     */
    private Compilation _currentCompilation;
    /**
     * State file path, set on the worker during initialize. saveState, loadStateAndGrammar and the
     * end of every rebuild read or write the engine state through it.
     */
    private String _stateFileName;
    /**
     * Fx parameter map from setFxParams. It is passed on by the startRecognition overload that
     * takes no explicit fx map, and is null until set.
     */
    private Map<VoconParam, Integer> _fxParams;
    /**
     * Context parameter map from setCtxParams. When it is non-empty, the same overload writes it
     * into each active context.
     */
    private Map<VoconParam, Integer> _ctxParams;
    /**
     * Set on the caller's thread as soon as initialize is called, before the engine exists. Later
     * calls therefore pass the state checks and queue their jobs behind the creation job.
     */
    private boolean _isInitialized;
    /**
     * Set directly when an uninitialized recognizer is released; otherwise it is set on the worker
     * after the engine is destroyed.
     */
    private boolean _isReleased;
    /**
     * True only after createVocon succeeded on the worker. Worker jobs check it and either report
     * an error or skip engine teardown when it is false.
     */
    private boolean _isVoconCreated;

    /**
     * Creates a vocon recognizer with the specified values. Note this object does not call release on the Vocon when
     * finalized, as such it is a resource leak if allowed to go out of scope. Any instantiation of this class is
     * expected to call release on this object when they are finished with it.
     *
     * @param workerThreadHandler Can be null, in which case the handler returned by getWorkerThreadHandler() is used
     *                            to process the grammar, state and contexts.
     */
    VoconRecognizerBase(NativeVocon nativeVocon, NMTHandler workerThreadHandler) {
        _nativeVocon = nativeVocon;
        _grammar = new Grammar();

        _mainThreadHandler = Factory.createNMTHandler();
        // A null worker handler falls back to the subclass hook. That hook is therefore called
        // from this constructor, before the subclass's own field initializers have run.
        if (workerThreadHandler == null) {
            _workerThreadHandler = this.getWorkerThreadHandler();
        } else {
            _workerThreadHandler = workerThreadHandler;
        }
    }

    @Override
    public void enableVerboseAndroidLogging(boolean enable) {
        _nativeVocon.enableVoconVerboseLogging(enable);
    }

    @Override
    public List<VoconModelInfo> getAvailableModels() {
        // Starts as an empty list, so a failed listing returns an empty list rather than null.
        List<VoconModelInfo> models = new ArrayList<VoconModelInfo>();
        List<NativeModelInfo> nativeModels = new ArrayList<NativeModelInfo>();
        boolean success = _nativeVocon.listAvailableModels(nativeModels);
        if (success) {
            // Each native entry is matched by language name against LangSpecs.ALL_LANGUAGES. An
            // entry that matches no known language is dropped, and one that matches several yields
            // one VoconModelInfo per match.
            models = new ArrayList<VoconModelInfo>(nativeModels.size());
            for (NativeModelInfo nativeModel : nativeModels) {
                int sizeKb = nativeModel.sizeKb;
                // find the language enum from LangSpec matching the language string
                for (VoconLanguage lang : LangSpecs.ALL_LANGUAGES) {
                    if (lang.name.equals(nativeModel.language)) {
                        VoconModelInfo model = new VoconModelInfo(lang, sizeKb);
                        models.add(model);
                    }
                }
            }
        } else {
            Logger.error(this, "Unable to detect supported VoCon models");
        }
        return models;
    }

    @Override
    public List<VoconModelInfo> getAvailableModels(VoconLanguage language) {
        // Filters in place by index: after removing element i, the index is decremented so that
        // the element shifted into slot i is examined next. Filtering [en, fr, de] for de removes
        // at index 0, removes again at index 0, then keeps de, giving [de].
        List<VoconModelInfo> allModels = getAvailableModels();
        for (int i = 0; i < allModels.size(); ++i) {
            if (!allModels.get(i).language.equals(language)) {
                allModels.remove(i);
                --i;
            }
        }

        return allModels;
    }

    @Override
    public void initialize(final VoconConfig config, final String stateFileName,
                           final InitializeListener listener) {
        // Only one initialize call is allowed per object. A second call, or a call after release,
        // fails these checks before any work is queued.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, !_isInitialized, "Already initialized");
        Checker.checkArgForNull("config", config);


        _isInitialized = true;
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                _stateFileName = stateFileName;
                String lang = config.language;
                String acModFile = config.acmodfile;
                String clcFile = config.clcfile;

                // A config size of -1 selects the largest installed model for the language via
                // getSize. With models of 200 and 500 kB installed, the acoustic model pattern is
                // built with 500.
                int size = (config.size != -1) ? config.size : getSize(lang);
                // Explicit file names in the config take precedence. Otherwise, and only when a
                // language is given, the installed file whose name matches the language-specific
                // pattern is used.
                if (acModFile == null && lang != null) {
                    acModFile = _nativeVocon.getMatchedFileName(LangSpecs.getAcmodFileNameRegEx(lang, size));
                }
                // The literal domain "unspecified" triggers automatic choice with getDomain. Any
                // other value, including null, is passed to the pattern unchanged.
                String domain = ("unspecified".equals(config.domain)) ? getDomain(lang) : config.domain;

                if (clcFile == null && lang != null) {
                    clcFile = _nativeVocon.getMatchedFileName(LangSpecs.getClcFileNameRegEx(lang, domain));
                }

                // File names that are still null here are handed to createVocon unchanged. The
                // boolean result sets _isVoconCreated and is also what the listener receives.
                final boolean success = _nativeVocon.createVocon(acModFile, clcFile);

                if (success) {
                    _isVoconCreated = true;
                }

                // The outcome is delivered on the main handler; with a null listener it is simply
                // discarded.
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoaded(VoconRecognizerBase.this, success);
                        }
                    }
                });


            }
        });
    }

    @Override
    public void initialize(VoconConfig config, String stateFileName) {
        initialize(config, stateFileName, null);
    }

    @Override
    public void release(final ReleaseListener listener) {
        // Release is allowed once; a second call fails this check.
        Checker.checkState(this, !_isReleased);

        // If initialize was never called there is no engine to tear down. The flag is set and the
        // listener is called synchronously on the caller's thread, not through the main handler.
        if (!_isInitialized) {
            _isReleased = true;
            if (listener != null) {
                listener.onReleased(this);
            }
            return;
        }

        // Cancellation happens on the calling thread first, so the current recognition reports its
        // cancel error before any teardown is queued.
        terminateCurrentRecognition();
        // readjust grammar data structure.
        clearGrammar(null);
        // This job is queued after clearGrammar's worker job, so word classes are removed before
        // the engine is destroyed.
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_isVoconCreated) {
                    _nativeVocon.destroyVocon();
                }

                // Vocon has been destroyed at this point.
                _isVoconCreated = false;

                // The flag becomes true only here, on the worker. Until this job runs, calls made
                // on the caller's thread still pass the not-released checks.
                _isReleased = true;
                if (listener != null) {
                    // The listener is optional; when one is given, it is told of the release on
                    // the main handler.
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReleased(VoconRecognizerBase.this);
                        }
                    });
                }
            }
        });

    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#checkWakeupPhrases(java.util.List, com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.WakeupCheckListener)
     */
    @Override
    public void checkWakeupPhrases(final List<String> wakeupPhrases,
                                   final WakeupCheckListener wakeupCheckListener) {
        // Both arguments must be non-null, and the recognizer must be initialized and not
        // released. An empty phrase list is accepted and completes with an empty result.
        Checker.checkArgForNull("wakeupPhrases", wakeupPhrases);
        Checker.checkArgForNull("wakeupCheckListener", wakeupCheckListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without a created engine no context can be built, so error code 8 goes to
                // onError instead of a result.
                if (!_isVoconCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            wakeupCheckListener.onError(new VoconError(8));
                        }
                    });
                    return;
                }
                final WakeupCheckResult wakeupResult = new WakeupCheckResult();
                VoconContext ctx;
                // One-element array used as an output parameter: createWuwContext writes the
                // phrase's quality into quality[0], which is then narrowed to int.
                long quality[] = new long[1];
                for (String wakeupPhrase : wakeupPhrases) {
                    // Each phrase gets a temporary context with the same id. It is created and
                    // destroyed within one iteration, so at most one exists at a time.
                    ctx = new VoconContext("wakeupcheck", wakeupPhrase, 0);
                    _nativeVocon.createWuwContext(ctx, quality);

                    wakeupResult.AddPhraseQuality(wakeupPhrase, (int) quality[0]);

                    _nativeVocon.destroyContext(ctx);
                }

                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        wakeupCheckListener.onComplete(wakeupResult);
                    }
                });
            }
        });
    }

    @Override
    public void release() {
        release(null);
    }

    // User can set FX params to initialize vocon.
    @Override
    public void setFxParams(Map<VoconParam, Integer> fxParams) {
        // Stored by reference, so later changes to the caller's map affect recognitions started
        // through the overload without explicit fx parameters.
        _fxParams = fxParams;
    }

    // User can set CTX params to initialize vocon.
    @Override
    public void setCtxParams(Map<VoconParam, Integer> ctxParams) {
        // Stored by reference and written into the active contexts each time the startRecognition
        // overload without fx parameters is called.
        _ctxParams = ctxParams;
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> source,
                                     SpeechDetectionListener listener) {
        // Defaults: 1500 ms of trailing silence, the channel reset, and no signal listener.
        startSpeechDetection(source, 1500, true, listener, null);
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> source,
                                     boolean longSilence, SpeechDetectionListener listener) {
        // longSilence selects 1500 ms of trailing silence; otherwise 900 ms is used.
        final int silenceDuration = (longSilence) ? 1500 : 900;
        startSpeechDetection(source, silenceDuration, true, listener, null);
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> source,
                                     int silenceDurationMs, SpeechDetectionListener listener) {
        startSpeechDetection(source, silenceDurationMs, true, listener, null);
    }

    @Override
    public void startSpeechDetection(final AudioSource<AudioChunk> source,
                                     final int silenceDurationMs, final SpeechDetectionListener speechDetectionListener,
                                     final SignalListener signalListener) {
        startSpeechDetection(source, silenceDurationMs, true, speechDetectionListener, signalListener);
    }

    @Override
    public void startSpeechDetection(final AudioSource<AudioChunk> source,
                                     final int silenceDurationMs, final boolean resetChannel,
                                     final SpeechDetectionListener speechDetectionListener,
                                     final SignalListener signalListener) {
        // silenceDurationMs must be positive. The detection uses a fixed parameter set in which
        // only TSILENCE varies with the caller's value.
        Checker.checkArgForNull("audioSource", source);
        Checker.checkArgForCondition("silenceDurationMs", "> 0", silenceDurationMs > 0);
        Checker.checkArgForNull("speechDetectionListener", speechDetectionListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        // Endpointing uses these fixed engine values plus the caller's silence duration. No
        // context is involved, because endpointing only reports speech boundaries and signal
        // updates.
        Map<VoconParam, Integer> vfxParams = new HashMap<VoconParam, Integer>();
        vfxParams.put(ParamSpecs.Fx.START_ENABLE, 1);
        vfxParams.put(ParamSpecs.Fx.MINSPEECH, 60);
        vfxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 0);
        vfxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 10000);
        vfxParams.put(ParamSpecs.Fx.TSILENCE, silenceDurationMs);
        vfxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
        vfxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
        vfxParams.put(ParamSpecs.Fx.FARTALK, 1);
        vfxParams.put(ParamSpecs.Fx.SPEAKER_ADAPTATION, 3);

        // Any running recognition is cancelled first, which delivers error code 0 to its result
        // listener, before the new one becomes current.
        cancelRecognition();
        // No result listener is passed: endpointing only reports the start and end of speech and
        // signal information.
        _currentRecognition = new Recognition(null, speechDetectionListener, signalListener);
        _currentRecognition.startEndpointing(source, vfxParams, resetChannel);
    }

    @Override
    public void startTimedRecognitionMode(final AudioSource<AudioChunk> source,
                                          final VoconContext activeContext, final SpeechDetectionListener speechDetectionListener,
                                          final SignalListener signalListener, final ResultListener resultListener) {
        // Only activeContext is checked here. The other arguments are checked in the final
        // startRecognition overload.
        Checker.checkArgForNull("activeContext", activeContext);

        Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();
        fxParams.put(ParamSpecs.Fx.START_ENABLE, 1);
        fxParams.put(ParamSpecs.Fx.MINSPEECH, 60);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 10000);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 10000);
        fxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
        fxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
        fxParams.put(ParamSpecs.Fx.FARTALK, 0);

        Map<VoconParam, Integer> ctxParams = new HashMap<VoconParam, Integer>();
        // Timed mode waits 600 for TSILENCE and 300 for TSILENCE_FX. These parameters are written
        // into the caller's context object and stay on it after the call.
        ctxParams.put(ParamSpecs.Ctx.TSILENCE, 600);
        ctxParams.put(ParamSpecs.Ctx.TSILENCE_FX, 300);

        List<VoconContext> contexts = new ArrayList<VoconContext>(1);
        activeContext.setParams(ctxParams);
        contexts.add(activeContext);
        startRecognition(source, fxParams, contexts, speechDetectionListener,
                signalListener, resultListener);
    }

    @Override
    public void startFuzzyMatchRecognition(final AudioSource<AudioChunk> source,
                                           final VoconContext activeContext, final SpeechDetectionListener speechDetectionListener,
                                           final SignalListener signalListener, final ResultListener resultListener) {
        Checker.checkArgForNull("activeContext", activeContext);

        Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();
        fxParams.put(ParamSpecs.Fx.START_ENABLE, 1);
        fxParams.put(ParamSpecs.Fx.MINSPEECH, 60);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 10000);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 10000);
        fxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
        fxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
        fxParams.put(ParamSpecs.Fx.FARTALK, 0);

        Map<VoconParam, Integer> ctxParams = new HashMap<VoconParam, Integer>();
        // Fuzzy matching uses TSILENCE 0 and TSILENCE_FX 600, an accuracy of 5000 and list-size
        // limits of 10. Its fx set is identical to startTimedRecognitionMode's.
        ctxParams.put(ParamSpecs.Ctx.TSILENCE, 0);
        ctxParams.put(ParamSpecs.Ctx.TSILENCE_FX, 600);
        ctxParams.put(ParamSpecs.Ctx.ACCURACY, 5000);
        ctxParams.put(ParamSpecs.Ctx.MAX_COLLAPSED_LISTSIZE, 10);
        ctxParams.put(ParamSpecs.Ctx.MAX_NBR_UNCOLLAPSED_ENTRIES, 10);

        List<VoconContext> contexts = new ArrayList<VoconContext>(1);
        activeContext.setParams(ctxParams);
        contexts.add(activeContext);
        startRecognition(source, fxParams, contexts, speechDetectionListener,
                signalListener, resultListener);
    }

    /**
     * Uses the fx params set with setFxParams, and applies the ctx params set with setCtxParams (if any) to the
     * active contexts.
     */
    @Override
    public void startRecognition(AudioSource<AudioChunk> source,
                                 final List<VoconContext> activeContexts,
                                 final SpeechDetectionListener speechDetectionListener,
                                 final SignalListener signalListener,
                                 final ResultListener resultListener) {
        // The null check happens here because the list is iterated before the final overload runs
        // its own checks.
        Checker.checkArgForNull("activeContexts", activeContexts);

        // A null or empty _ctxParams leaves each context's own parameters untouched. Otherwise the
        // stored map overwrites them on the caller's context objects.
        if (_ctxParams != null && _ctxParams.size() > 0) {
            for (VoconContext context : activeContexts) {
                context.setParams(_ctxParams);
            }
        }

        // _fxParams may still be null here; it is handed to the RecognitionParam builder as is.
        startRecognition(source, _fxParams, activeContexts,
                speechDetectionListener, signalListener, resultListener);
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> source,
                                 Map<VoconParam, Integer> fxParams,
                                 final List<VoconContext> activeContexts,
                                 final SpeechDetectionListener speechDetectionListener,
                                 final SignalListener signalListener,
                                 final ResultListener resultListener) {
        // Wraps the fx map in a RecognitionParam that has no other builder options set.
        startRecognition(source, activeContexts, new RecognitionParam.Builder(fxParams).build(),
                speechDetectionListener, signalListener,
                resultListener);
    }

    @Override
    public void startRecognition(final AudioSource<AudioChunk> source, final List<VoconContext> activeContexts,
                                 final RecognitionParam recogParam,
                                 final SpeechDetectionListener speechDetectionListener, final SignalListener signalListener,
                                 final ResultListener resultListener) {
        // A rebuild in progress makes the last state check fail; a running compilation does not
        // block recognition.
        Checker.checkArgForNull("audioSource", source);
        Checker.checkArgForNull("activeContexts", activeContexts);
        Checker.checkArgForNull("resultListener", resultListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        // cancelRecognition checks state again and cancels the previous recognition, so its
        // listener gets error code 0 before this one starts.
        cancelRecognition();
        _currentRecognition = new Recognition(resultListener, speechDetectionListener, signalListener);
        // Context creation and the engine call run on the worker. The audio source is connected
        // right away on this thread and buffered until the engine pulls audio.
        _currentRecognition.startRecognizing(source, activeContexts, recogParam);
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> source,
                                List<String> wakeupPhrases, int engineComboAcceptThreshold,
                                ResultListener resultListener) {
        // A pause duration of 0 selects plain engine-combo wake-up with one context per phrase.
        startWakeupMode(source, wakeupPhrases, engineComboAcceptThreshold,
                0, resultListener);
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> source,
                                Map<VoconParam, Integer> fxParams, List<String> wakeupPhrases,
                                int engineComboAcceptThreshold,
                                ResultListener resultListener) {
        startWakeupMode(source, fxParams, wakeupPhrases,
                engineComboAcceptThreshold, 0, resultListener);
    }

    @Override
    public void startSeamlessWakeupMode(final AudioSource<AudioChunk> source,
                                        final List<String> wakeupPhrases, final int engineComboAcceptThreshold,
                                        final ResultListener resultListener) {
        // Seamless mode is the same wake-up with a 1000 ms pause. The pause adds a second context
        // per phrase and doubles the number of results expected per set.
        startWakeupMode(source, wakeupPhrases, engineComboAcceptThreshold,
                1000, resultListener);
    }

    @Override
    public void startSeamlessWakeupMode(AudioSource<AudioChunk> source,
                                        Map<VoconParam, Integer> fxParams, List<String> wakeupPhrases,
                                        int engineComboAcceptThreshold,
                                        ResultListener resultListener) {
        startWakeupMode(source, fxParams, wakeupPhrases, engineComboAcceptThreshold,
                1000, resultListener);
    }

    @Override
    public void startWakeupMode(final AudioSource<AudioChunk> source,
                                final List<String> wakeupPhrases, final int engineComboAcceptThreshold,
                                final int pauseDurationMs, final ResultListener resultListener) {
        // Default wake-up fx values. This map is created fresh on every call, so the
        // automatic-restart entries added by the next overload never reach a caller's map.
        Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();
        fxParams.put(ParamSpecs.Fx.START_ENABLE, 1);
        fxParams.put(ParamSpecs.Fx.MINSPEECH, 150);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 0);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 3000);
        fxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
        fxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
        fxParams.put(ParamSpecs.Fx.FARTALK, 1);
        fxParams.put(ParamSpecs.Fx.SPEAKER_ADAPTATION, 3);

        startWakeupMode(source, fxParams, wakeupPhrases,
                engineComboAcceptThreshold, pauseDurationMs, resultListener);
    }

    @Override
    public void startWakeupMode(final AudioSource<AudioChunk> source, final Map<VoconParam, Integer> fxParams, final List<String> wakeupPhrases,
                                final int engineComboAcceptThreshold, final int pauseDurationMs, final ResultListener resultListener) {
        Checker.checkArgForNull("audioSource", source);
        Checker.checkArgForNull("fxParams", fxParams);
        Checker.checkArgForCondition("fxParams", "not empty", fxParams.size() > 0);
        Checker.checkArgForNull("wakeupPhrases", wakeupPhrases);
        Checker.checkArgForCondition("wakeupPhrases", "not empty", wakeupPhrases.size() > 0);
        // Zero is accepted here; only negative pauses fail.
        Checker.checkArgForCondition("pauseDurationMs", "greater than 0", pauseDurationMs >= 0);
        Checker.checkArgForNull("resultListener", resultListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        // The fx map is modified in place, so a caller-supplied map keeps the two
        // automatic-restart entries after the call.
        fxParams.put(ParamSpecs.Fx.AUTOMATIC_RESTART, 1);
        fxParams.put(ParamSpecs.Fx.THREAD_AUTOMATIC_RESTART, 1);

        cancelRecognition();
        // Only a result listener is given. Wake-up mode has no speech detection or signal
        // listeners, and results are filtered by confidence before they reach it.
        _currentRecognition = new Recognition(resultListener, null, null);
        _currentRecognition.startWakeupMode(source, fxParams, wakeupPhrases, engineComboAcceptThreshold, pauseDurationMs);
    }

    @Override
    public void stopListening() {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        if (_currentRecognition != null) {
            // stop(false) only marks the audio as done: chunks already queued are still fed to the
            // engine, and results can still arrive.
            _currentRecognition.stop(false);
        }
    }

    @Override
    public void cancelRecognition() {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // The checks run first, so cancelling on an uninitialized or released recognizer throws
        // even when nothing is running.
        terminateCurrentRecognition();
    }

    @Override
    public void loadGrammar(final Grammar grammar, final RebuildListener rebuildListener) {
        GrammarLoadParam loadingParam = new GrammarLoadParam.Builder().build();
        loadGrammar(grammar, loadingParam, rebuildListener);
    }

    @Override
    public void loadGrammar(Grammar grammar, boolean onlineCompile, RebuildListener rebuildListener) {
        GrammarLoadParam loadingParam = new GrammarLoadParam.Builder().setOnlineCompile(onlineCompile).build();
        loadGrammar(grammar, loadingParam, rebuildListener);
    }

    @Override
    public void loadGrammar(final Grammar grammar, final GrammarLoadParam loadingParam, final RebuildListener rebuildListener) {
        Checker.checkArgForNull("grammar", grammar);
        Checker.checkArgForNull("loadingParam", loadingParam);
        Checker.checkArgForNull("listener", rebuildListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        // Cancels any rebuild and recognition first. The new Rebuild compares against and merges
        // into a copy of the current _grammar, so contexts and slots loaded earlier are carried
        // along.
        cancelRebuild();
        cancelRecognition();
        _currentRebuild = new Rebuild(grammar, _grammar, loadingParam, rebuildListener);
        // false means existing word classes receive only what their slot's rebuild type asks for.
        _currentRebuild.start(false);
    }

    @Override
    public void clearGrammar(final RebuildListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean success = false;

                // With no engine created, nothing is destroyed and the listener receives error
                // code 14.
                if (_grammar != null && _isVoconCreated) {

                    // Remove all the word classes referenced by the contexts.
                    for (VoconContext context : _grammar.getContexts()) {
                        // For every slot id a context references, the word class is destroyed only
                        // if it exists, while destroyDynamicWordContext is called unconditionally.
                        for (String slotId : context.getSlotIds()) {
                            // if slot word list corresponding to slotId exists,
                            // destroy it.
                            if (_nativeVocon.hasWordClass(slotId)) {
                                _nativeVocon.destroyWordClass(slotId);
                            }
                            _nativeVocon.destroyDynamicWordContext(slotId);
                        }
                    }
                    success = true;
                }
                final boolean finalSuccess = success;
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            if (finalSuccess) {
                                // onComplete receives the grammar being cleared, because _grammar
                                // is replaced with an empty one only after the listener returns.
                                listener.onComplete(_grammar, null);
                            } else {
                                listener.onError(new VoconError(14));
                            }
                        }

                        // Replaced on failure as well, so after this post the recognizer's record
                        // of loaded contexts is always empty.
                        _grammar = new Grammar();
                    }
                });
            }
        });
    }

    @Override
    public void cancelRebuild() {
        // Cancelling only clears the rebuild's started flag. Any step already queued sees the flag
        // at its next check and stops without calling the listener.
        if (_currentRebuild != null) {
            _currentRebuild.cancel();
            _currentRebuild = null;
        }
    }

    @Override
    public void saveState(final SaveListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        // Store reference to the final grammar
        final Grammar grammar = _grammar;
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_grammar == null) {
                    Logger.error(this, "Error: grammar is not loaded.");
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSaved(VoconRecognizerBase.this, false);
                            }
                        }
                    });
                } else {
                    // The engine state is written to the file given at initialize, and the boolean
                    // outcome goes to the optional listener.
                    final boolean success = _nativeVocon.saveVocon(_stateFileName, grammar);

                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSaved(VoconRecognizerBase.this, success);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void saveState() {
        saveState(null);
    }

    @Override
    public void loadState(RebuildListener rebuildListener) {
        // Passing a null grammar loads only the saved state and then adopts the grammar stored in
        // it.
        loadStateAndGrammar(null, rebuildListener);
    }

    @Override
    public void loadStateAndGrammar(final Grammar grammar, final RebuildListener rebuildListener) {
        GrammarLoadParam loadingParam = new GrammarLoadParam.Builder().build();
        loadStateAndGrammar(grammar, loadingParam, rebuildListener);
    }

    @Override
    public void loadStateAndGrammar(Grammar grammar, boolean onlineCompile, RebuildListener rebuildListener) {
        GrammarLoadParam loadingParam = new GrammarLoadParam.Builder().setOnlineCompile(onlineCompile).build();
        loadStateAndGrammar(grammar, loadingParam, rebuildListener);
    }

    @Override
    public void loadStateAndGrammar(final Grammar grammar, final GrammarLoadParam loadingParam,
                                    final RebuildListener rebuildListener) {
        Checker.checkArgForNull("loadingParam", loadingParam);
        Checker.checkArgForNull("rebuildListener", rebuildListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();
        // The internal grammar is emptied before loading, so if loading fails the recognizer keeps
        // no contexts or slots.
        _grammar.clearContexts();
        _grammar.clearDynamicSlots();
        // The Rebuild created here for a non-null grammar is never started. It only serves as the
        // token that the deferred steps compare with _currentRebuild to detect a newer load, a
        // loadGrammar call or a cancel. For a null grammar the token is null, and any rebuild
        // started later makes it stale.
        final Rebuild rebuild = _currentRebuild = (grammar != null) ? new Rebuild(grammar, _grammar, loadingParam, rebuildListener) : null;

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without an engine, error code 8 is reported, but only if no newer rebuild has
                // replaced the token in the meantime.
                if (!_isVoconCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (rebuild == _currentRebuild) {
                                Logger.error(VoconRecognizerBase.this, "Cannot load VoCon State or Grammar.  VoCon is not initialized. ");
                                rebuildListener.onError(new VoconError(8));
                            }
                        }
                    });
                    return;
                }
                final String stateFileName = _stateFileName;
                // A null return means the state file could not be loaded.
                final Grammar loadedGrammar = _nativeVocon.loadVocon(_stateFileName);

                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (rebuild == _currentRebuild) {
                            // There are three outcomes. No loaded state and no grammar gives error
                            // code 6. A given grammar is rebuilt on top of whatever state loaded.
                            // Otherwise the loaded grammar simply becomes _grammar.
                            if (loadedGrammar == null && grammar == null) {
                                Logger.error(VoconRecognizerBase.this, "VoCon loading VoCon state from: " + stateFileName);
                                rebuildListener.onError(new VoconError(6));
                            } else if (grammar != null) {
                                // The real rebuild uses the loaded grammar as its cache. If
                                // loading failed, it starts from an empty cache, and start(true)
                                // refills every existing word class in full.
                                _currentRebuild = new Rebuild(grammar, loadedGrammar, loadingParam, rebuildListener);
                                if (loadedGrammar == null) {
                                    // Try to rebuild if Vocon cannot load the state file successfully.
                                    Logger.warn(VoconRecognizerBase.this, "Unable to load VoCon state from: " + stateFileName + ", doing a full grammar rebuild");
                                    _currentRebuild.start(true);
                                } else {
                                    Logger.debug(VoconRecognizerBase.this, "VoCon state loaded, now building grammar");
                                    _currentRebuild.start(false);
                                }
                            } else {
                                Logger.debug(VoconRecognizerBase.this, "VoCon grammar loaded, now building grammar");
                                // The loaded grammar replaces the internal record directly, and
                                // the listener receives it with no skipped words.
                                _grammar = loadedGrammar;
                                rebuildListener.onComplete(_grammar, null);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void loadResource(final String fileName, final ResourceLoadListener listener) {
        // Unlike most methods, this is allowed before initialize; only release and a running
        // rebuild block it.
        Checker.checkState(this, !_isReleased);
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean success = _nativeVocon.loadResource(fileName);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoaded(VoconRecognizerBase.this, success);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void releaseResource(final String fileName, final ResourceReleaseListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The native release outcome is not reported; the listener only learns that the
                // job ran.
                _nativeVocon.releaseResource(fileName);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onReleased(VoconRecognizerBase.this);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void preloadContext(final VoconContext context,
                               final PreloadContextListener listener) {
        // No initialization or release checks are made here. The listener must be non-null, since
        // it is called without a check.
        Checker.checkArgForNull("context", context);

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean success = true;

                // A context that is already preloaded is left as is and reported as a success.
                if (!context.getPreloaded()) {
                    // Only a FATAL status counts as failure. Any other status marks the context
                    // preloaded and recomputes accuracy on its leaf sub-contexts that have slots.
                    if (NativeVocon.ContextError.FATAL == _nativeVocon.createAsrContext(context)) {
                        Logger.error(this, "Unable to create context: " + context.getId());
                        _nativeVocon.destroyContext(context);
                        context.setPreloaded(false);
                        success = false;
                    } else {
                        // compute accuracy after all the words and grammars are loaded.
                        updateComputedParam(context, ParamSpecs.Ctx.ACCURACY.id);
                        context.setPreloaded(true);
                    }
                }

                final boolean finalSuccess = success;
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPreloaded(context, finalSuccess);
                    }
                });
            }

        });
    }

    @Override
    public void unloadContext(final VoconContext context) {
        Checker.checkArgForNull("context", context);

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only preloaded contexts are destroyed, so unloading a context twice, or one
                // never preloaded, does nothing.
                if (context.getPreloaded()) {

                    _nativeVocon.destroyContext(context);
                    context.setPreloaded(false);
                }
            }
        });
    }

    @Override
    public void compileContext(final List<FuzzyMatchData> entries, final String fileName, final CompileListener listener) {
        Checker.checkArgForNull("entries", entries);
        // compileContext and compileFuzzyMatchContext run the same checks and start the same kind
        // of Compilation.
        Checker.checkArgForCondition("entries", "not empty", entries.size() > 0);
        Checker.checkStringArgForEmpty("fileName", fileName);
        Checker.checkArgForNull("listener", listener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // Starting a compilation cancels any rebuild, earlier compilation and recognition, so at
        // most one compilation is current.
        cancelRebuild();
        cancelCompilation();
        cancelRecognition();
        _currentCompilation = new Compilation(listener);
        _currentCompilation.start(entries, fileName);
    }

    @Override
    public void compileFuzzyMatchContext(List<FuzzyMatchData> entries, String fileName, CompileListener listener) {
        Checker.checkArgForNull("entries", entries);
        Checker.checkArgForCondition("entries", "not empty", entries.size() > 0);
        Checker.checkStringArgForEmpty("fileName", fileName);
        Checker.checkArgForNull("listener", listener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelCompilation();
        cancelRecognition();
        _currentCompilation = new Compilation(listener);
        _currentCompilation.start(entries, fileName);
    }

    @Override
    public void clean(final String fileName, final CleanListener listener) {
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);

        // Wraps the single name in a one-element list through an anonymous ArrayList subclass with
        // an instance initializer. The subclass declares serialVersionUID because ArrayList is
        // Serializable.
        clean(new ArrayList<String>() {
            private static final long serialVersionUID = 1L;

            {
                add(fileName);
            }
        }, listener);
    }

    @Override
    public void clean(final List<String> fileNames, final CleanListener listener) {
        Checker.checkArgForNull("fileNames", fileNames);

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is notified once per file, after each deletion: three names yield
                // three onCleaned calls, and an empty list yields none. Deletion results are not
                // checked.
                for (String fileName : fileNames) {
                    _nativeVocon.deleteCompiledContext(fileName);
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onCleaned();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void cancelCompilation() {
        // Cancelling lets the queued steps run into the completion job. That job destroys the
        // table, deletes the output file and reports error code 15.
        if (_currentCompilation != null) {
            _currentCompilation.cancel();
            _currentCompilation = null;
        }
    }

    @Override
    public void cancelFuzzyMatchCompilation() {
        if (_currentCompilation != null) {
            _currentCompilation.cancel();
            _currentCompilation = null;
        }
    }

    @Override
    public void compileBnfContext(final String fileName, final CompileListener listener) {
        // Only a null name is rejected; the compile job runs whether or not the recognizer is
        // initialized.
        Checker.checkArgForNull("fileName", fileName);

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean result = _nativeVocon.compileFileToContext(fileName);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            if (result) {
                                listener.onComplete(fileName);
                            } else {
                                // On failure the file is deleted first, and error code 15 is
                                // reported once the deletion job has run. With a null listener the
                                // outcome is dropped and nothing is deleted.
                                clean(fileName, new CleanListener() {
                                    @Override
                                    public void onCleaned() {
                                        listener.onError(new VoconError(15));
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onApplicationLanguageChange(Object event, final LanguageEvent.Listener listener) {
        // Reacts to a language change by clearing the grammar. The listener gets true on
        // completion and false on error, and the state checks in clearGrammar still apply.
        clearGrammar(new RebuildListener() {
            @Override
            public void onComplete(Grammar grammar, List<SkippedWord> skippedWords) {
                if (listener != null) {
                    listener.onComplete(true);
                }
            }

            @Override
            public void onError(VoconError error) {
                if (listener != null) {
                    listener.onComplete(false);
                }

            }
        });
    }

    @Override
    public void stopRecognitionResults() {
        // The field is read once, so the flag is set on the same recognition that was checked. The
        // flag makes the next result delivered on the main handler end the recognition, even if
        // not every context has reported.
        Recognition currentRecognition = _currentRecognition;
        if (currentRecognition != null) {
            currentRecognition._isNoMoreResults = true;
            _nativeVocon.stopRecognitionResults();
        }
    }

    // Updates the computed parameter on the leaf contexts that have slots.
    private void updateComputedParam(VoconContext context, long paramId) {
        // Recurses down to leaf contexts. Only a leaf with at least one slot id has the parameter
        // recomputed; parent contexts and leaves without slots are skipped.
        Map<String, VoconContext> subContexts = context.getSubContexts();
        if (subContexts.size() == 0) {
            if (context.getSlotIds().size() != 0) {
                _nativeVocon.updateComputedParam(context, paramId);
            }
        } else {
            for (String key : subContexts.keySet()) {
                updateComputedParam(subContexts.get(key), paramId);
            }
        }
    }

    // retrieve the largest available model size for given language
    private int getSize(String lang) {
        // Returns 0 when no model exists for the language. With models of 300 and 800 kB listed,
        // it returns 800.
        int size = 0;
        List<VoconModelInfo> models = getAvailableModels();
        for (VoconModelInfo m : models) {
            if (lang.equals(m.language.name)) {
                if (m.sizeKb > size) {
                    size = m.sizeKb;
                }
            }
        }
        return size;
    }

    private String getDomain(String language) {
        // The position in domains acts as a rank. If the installed files for the language list
        // cfg1 and mpthree, bestMatch ends at 3 and mpthree is returned. With no matching file, an
        // unknown domain or a failed listing, index 0 gives vadvde.
        int bestMatch = 0;
        String[] domains = {"vadvde", "cfg1", "cfg3", "mpthree", "mpthreevad", "mpthreevadml"};
        List<NativeClcInfo> clcs = new ArrayList<NativeClcInfo>();
        if (_nativeVocon.listAvailableClcs(clcs)) {
            for (NativeClcInfo clcInfo : clcs) {
                if (language.equals(clcInfo.language)) {
                    int matchIndex = 0;
                    for (int i = 0; i < domains.length; i++) {
                        if (domains[i].equals(clcInfo.domain)) {
                            matchIndex = i;
                        }
                    }
                    // set to the "most specific" match, that is, the match with the largest index
                    if (matchIndex > bestMatch) {
                        bestMatch = matchIndex;
                    }
                }
            }
        }
        return domains[bestMatch];
    }

    private void terminateCurrentRecognition() {
        // Cancelling delivers error code 0 to the result listener, which may itself clear or
        // replace _currentRecognition. The identity check means only this recognition's reference
        // is ever cleared.
        Recognition currentRecognition = _currentRecognition;
        if (currentRecognition != null) {
            currentRecognition.cancel();

            if (currentRecognition == _currentRecognition) {
                _currentRecognition = null;
            }
        }
    }

    @Override
    public void saveAcousticModelAdaptation(final String fileName, final FileSaveListener saveListener) {

        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // Like the other adaptation and profile operations, this cancels any rebuild and
        // recognition first. It then runs the native file operation on the worker and reports
        // SUCCESS or FAILURE with the file name on the main handler.
        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                final boolean result = _nativeVocon.saveAcModAdaptData(fileName);
                _mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The boolean native result becomes SUCCESS or FAILURE and is paired with
                        // the file name, so a listener shared across requests can tell them apart.
                        FileOperationResult.OperationResult operationResult = (result)
                                ? FileOperationResult.OperationResult.SUCCESS : FileOperationResult.OperationResult.FAILURE;
                        if (saveListener != null) {
                            saveListener.onFileSaved(VoconRecognizerBase.this, new FileOperationResult(fileName, operationResult));
                        }
                    }
                });

            }
        });

    }

    @Override
    public void loadAcousticModelAdaptation(final String fileName, final FileLoadListener loadListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                final boolean result = _nativeVocon.loadAcModAdaptData(fileName);
                _mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        FileOperationResult.OperationResult operationResult = (result)
                                ? FileOperationResult.OperationResult.SUCCESS : FileOperationResult.OperationResult.FAILURE;
                        if (loadListener != null) {
                            loadListener.onFileLoaded(VoconRecognizerBase.this, new FileOperationResult(fileName, operationResult));
                        }
                    }
                });

            }
        });
    }

    @Override
    public void saveFxAdaptation(final String fileName, final FileSaveListener saveListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                final boolean result = _nativeVocon.saveFxAdaptData(fileName);
                _mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        FileOperationResult.OperationResult operationResult = (result)
                                ? FileOperationResult.OperationResult.SUCCESS : FileOperationResult.OperationResult.FAILURE;
                        if (saveListener != null) {
                            saveListener.onFileSaved(VoconRecognizerBase.this, new FileOperationResult(fileName, operationResult));
                        }
                    }
                });

            }
        });
    }

    @Override
    public void loadFxAdaptation(final String fileName, final FileLoadListener loadListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                final boolean result = _nativeVocon.loadFxAdaptData(fileName);
                _mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        FileOperationResult.OperationResult operationResult = (result)
                                ? FileOperationResult.OperationResult.SUCCESS : FileOperationResult.OperationResult.FAILURE;
                        if (loadListener != null) {
                            loadListener.onFileLoaded(VoconRecognizerBase.this, new FileOperationResult(fileName, operationResult));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void saveSpeakerProfile(final String fileName, final FileSaveListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                final boolean result = _nativeVocon.saveSpeakerProfile(fileName);
                _mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        FileOperationResult.OperationResult operationResult = (result)
                                ? FileOperationResult.OperationResult.SUCCESS : FileOperationResult.OperationResult.FAILURE;
                        if (listener != null) {
                            listener.onFileSaved(VoconRecognizerBase.this, new FileOperationResult(fileName, operationResult));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void loadSpeakerProfile(final String fileName, final FileLoadListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                final boolean result = _nativeVocon.loadSpeakerProfile(fileName);
                _mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        FileOperationResult.OperationResult operationResult = (result)
                                ? FileOperationResult.OperationResult.SUCCESS : FileOperationResult.OperationResult.FAILURE;
                        if (listener != null) {
                            listener.onFileLoaded(VoconRecognizerBase.this, new FileOperationResult(fileName, operationResult));
                        }
                    }
                });
            }
        });
    }

    /**
     * Subclass hook used only when the constructor receives a null worker handler; it is called
     * during construction.
     */
    protected abstract NMTHandler getWorkerThreadHandler();

    /**
     * Applies a grammar to the engine in worker steps. A context merge job is followed by a
     * repeating words job that walks each dynamic slot. At the end the state is saved and the
     * result is merged into _grammar on the main handler.
     */
    private class Rebuild {
        private final Grammar _currentGrammar;
        /**
         * Working copy seeded from the previous grammar. New contexts and slots are added to it
         * during the rebuild, and it is what gets saved and merged into _grammar at the end.
         */
        private final Grammar _oldGrammar;
        private final boolean _onlineCompile;
        private final String _delimiters;
        private final RebuildListener _listener;
        /**
         * Written under the Rebuild lock by start and cancel, and read under the lock at the top
         * of each worker step. The completion and error posts on the main handler read and clear
         * it, so the listener is notified at most once.
         */
        private boolean _started;
        /**
         * Word iterators handed out during this rebuild; each is marked finished only after a
         * successful save.
         */
        private final ArrayList<DynamicSlot.WordIterator> _slotWordIterators;

        Rebuild(final Grammar grammar, final Grammar fromState, final GrammarLoadParam loadingParam, final RebuildListener listener) {
            _currentGrammar = grammar;
            _oldGrammar = new Grammar();
            // A null source, as when state loading failed, leaves the cache empty, so every slot
            // counts as new.
            if (fromState != null) {
                // Make a list of all contexts and slots from previous state so
                // we can use them as cache
                _oldGrammar.addContexts(fromState.getContexts(), true);
                _oldGrammar.addWordSlots(fromState.getDynamicSlots(), true);
            }
            _onlineCompile = loadingParam.isOnlineCompile();
            _delimiters = loadingParam.getDelimiters();
            _listener = listener;
            _slotWordIterators = new ArrayList<DynamicSlot.WordIterator>();
        }

        void cancel() {
            // Checked first without the lock, so a rebuild that never started is left untouched.
            if (_started) {
                synchronized (this) {
                    _started = false;
                }
            }
        }

        void start(boolean forceFullRebuild) {
            // A Rebuild can be started only once.
            Checker.checkState(this, !_started);
            synchronized (this) {
                _started = true;
            }
            final Runnable wordsJob = new Runnable() {
                // The slots are copied into a list when this job is built on the calling thread,
                // so later changes to the grammar's slot collection do not affect the iteration.
                private Iterator<DynamicSlot> _slots = initSlots();
                private DynamicSlot.WordIterator _words;
                private String _slotName;
                private boolean isUpdated = false;
                // Added words and their user ids, collected within a batch. They are sent to the
                // engine in one batch call, or, for online compilation into a name-domain slot,
                // kept until the slot ends.
                List<String> _addedWords = new ArrayList<String>();
                List<Integer> _userIDs = new ArrayList<Integer>();

                private Iterator<DynamicSlot> initSlots() {
                    final List<DynamicSlot> dynamicSlotList = new ArrayList<DynamicSlot>(_currentGrammar.getDynamicSlots().size());
                    dynamicSlotList.addAll(_currentGrammar.getDynamicSlots());
                    return dynamicSlotList.iterator();
                }

                @Override
                public void run() {
                    // Every step begins by checking the started flag under the lock, so a cancel
                    // stops the chain at the next step without notifying the listener.
                    synchronized (Rebuild.this) {
                        if (!_started) {
                            return;
                        }
                    }

                    if (!_isVoconCreated) {
                        handleError(new VoconError(8));
                        return;
                    }

                    if (_currentGrammar == null) {
                        handleError(new VoconError(9));
                        return;
                    }

                    boolean success = true;
                    // While the current slot's iterator has actions left, one batch is applied per
                    // job. Once it is exhausted, the slot is committed and the next slot is
                    // prepared.
                    if (_words != null && _words.hasNext()) {
                        // Retrieve the old dynamic slot.
                        DynamicSlot oldSlot = _oldGrammar.getDynamicSlotByName(_slotName);
                        int addedWordsLength = 0;
                        for (int i = 0; i < WORDCLASS_BATCH_SIZE && _words
                                .hasNext(); ++i) {
                            WordAction action = _words.getNext();
                            Word word = action.getWord();
                            String surfaceForm;
                            // Added words are only queued here; they are sent to the engine by the
                            // batch call below.
                            if (action.isAdded()) {
                                // Put all the added words into the array
                                // list.
                                // We will process them later on in a batch.
                                ++addedWordsLength;
                                surfaceForm = word.getSurfaceForm();
                                if (surfaceForm != null) {
                                    _addedWords.add(surfaceForm);
                                }
                                _userIDs.add(word.getUserId());
                                isUpdated = true;
                            } else {
                                // Removed words are removed from the word class right away.
                                surfaceForm = word.getSurfaceForm();
                                if (surfaceForm != null) {
                                    // Removed words are deleted from the word class at once, by
                                    // user id and surface form. A failure ends the rebuild with
                                    // error code 12.
                                    success = _nativeVocon.removeWordClassMemeberInUTF8(_slotName, word.getUserId(), surfaceForm, 1, _delimiters);
                                }
                                if (!success) {
                                    Logger.error(this, "Failed removing word class member: " + action.getWord().getSurfaceForm());
                                    handleError(new VoconError(12));
                                    return;
                                }
                                isUpdated = true;
                            }
                        }

                        // With online compilation of the "name" domain, the added words are kept
                        // and compiled into the context once the slot is done.
                        boolean validAddedWordsList = (!_addedWords.isEmpty() && (!_onlineCompile || !(oldSlot.getDomain().equals(DynamicSlot.DOMAIN_NAME))));
                        // Under online compilation into a name-domain slot, the queued words skip
                        // this call and stay in _addedWords until the slot ends. In every other
                        // case they are sent now, so a batch of 500 additions becomes one
                        // addWordClassBatchMembers call.
                        if (validAddedWordsList) {
                            // The arrays are sized by the number of additions counted in this
                            // batch.
                            int[] userIDs = new int[addedWordsLength];
                            String[] addedWords = new String[addedWordsLength];
                            for (int i = 0; i < _userIDs.size(); ++i) {
                                userIDs[i] = _userIDs.get(i);
                            }

                            // On success both lists are cleared, so the next batch starts empty.
                            // On failure the rebuild ends with error code 11.
                            success = _nativeVocon.addWordClassBatchMembers(_slotName, userIDs, _addedWords.toArray(addedWords), oldSlot.getDomain(), _delimiters);
                            if (!success) {
                                handleError(new VoconError(11));
                                return;
                            } else {
                                _addedWords.clear();
                                _userIDs.clear();
                            }
                        }

                        // Keep adding
                        _workerThreadHandler.post(this);
                    } else {
                        // A slot is committed only if a word was added or removed in it, or if its
                        // word class was newly created.
                        if (_slotName != null && isUpdated) {
                            // The word list has changed.
                            DynamicSlot oldSlot = _oldGrammar.getDynamicSlotByName(_slotName);

                            // Online compilation of the "name" domain compiles
                            // the collected words into the context.
                            if (_onlineCompile && oldSlot.getDomain().equals(DynamicSlot.DOMAIN_NAME)) {
                                // Every word collected for the slot goes to the engine in one
                                // compile call; a failure gives error code 9.
                                success = _nativeVocon.compileWordsToContext(_addedWords, _slotName);
                                if (!success) {
                                    Logger.error(this, "Failed online compiling dynamic words: " + _slotName);
                                    handleError(new VoconError(9));
                                    return;
                                }
                                _addedWords.clear();
                                _userIDs.clear();
                            }

                            // Commit the word class in every case
                            success = _nativeVocon.commitWordClass(_slotName);
                            // A failed commit ends the rebuild with error code 10.
                            if (!success) {
                                handleError(new VoconError(10));
                                return;
                            }
                        }
                        // There are no more words for the DynamicSlot. Can
                        // process the next DynamicSlot.
                        if (_slots.hasNext()) {
                            // isUpdated is reset for each slot, so a commit reflects only that
                            // slot's own changes.
                            isUpdated = false;
                            DynamicSlot currentSlot = _slots.next();
                            _slotName = currentSlot.getId();
                            DynamicSlot oldSlot = _oldGrammar.getDynamicSlotByName(_slotName);

                            // A slot without an attached word list stops the rebuild with error
                            // code 7.
                            if (!currentSlot.hasWordList()) {
                                Logger.error(VoconRecognizerBase.this, "DynamicSlot " + currentSlot.getId() + " requires an attached wordlist.");
                                handleError(new VoconError(7));
                                return;
                            }
                            int rebuildType = currentSlot.getRebuildType();

                            // A slot missing from the cache, or one marked for full rebuild, is
                            // copied into the cache, replacing any earlier entry. A slot marked
                            // for update keeps its cached copy.
                            if (oldSlot == null || (rebuildType == DynamicSlot.RebuildModes.DYNAMICSLOT_REBUILD_FULL)) {
                                // The slot is new to the grammar or is fully rebuilt
                                _oldGrammar.addWordSlot(currentSlot.copy(), true);
                            }

                            String slotID = currentSlot.getId();

                            // Get the word class handle in Vocon.
                            if (!_nativeVocon.hasWordClass(slotID)) {
                                if (!_nativeVocon.createWordClass(slotID)) {
                                    handleError(new VoconError(5));
                                    return;
                                } else {
                                    // A newly created word class needs all the words.
                                    _words = currentSlot.getWords(true);
                                    _slotWordIterators.add(_words);
                                    isUpdated = true;
                                }
                            } else if (forceFullRebuild || rebuildType == DynamicSlot.RebuildModes.DYNAMICSLOT_REBUILD_FULL || _onlineCompile) {
                                _words = currentSlot.getWords(true);
                                _slotWordIterators.add(_words);
                            } else if (rebuildType == DynamicSlot.RebuildModes.DYNAMICSLOT_REBUILD_UPDATE) {
                                _words = currentSlot.getWords(false);
                                _slotWordIterators.add(_words);
                            }

                            // The next job drains the iterator just set up, or moves straight on
                            // if it is empty.
                            _workerThreadHandler.post(this);
                        } else {
                            // After the last slot, the cache, now holding both old and new
                            // contexts and slots, is saved to the state file. A failure ends with
                            // error code 6, and nothing is merged.
                            success = _nativeVocon.saveVocon(_stateFileName, _oldGrammar);
                            if (!success) {
                                Logger.error(VoconRecognizerBase.this, "Error saving Vocon state to: " + _stateFileName);
                                handleError(new VoconError(6));
                                return;
                            }
                            // We have finished building the grammar and
                            // saving it out. Report success to the listener.
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the main handler, because a cancel may
                                    // arrive after the save was queued. A cancelled rebuild leaves
                                    // _grammar untouched.
                                    if (_started) {
                                        _started = false;
                                        // We have finished processing all
                                        // contexts
                                        // Set our reference to the grammar
                                        // meaning the rebuild was successful.

                                        for (DynamicSlot.WordIterator iter : _slotWordIterators) {
                                            // Iterators are told they were consumed successfully
                                            // only here, after the state was saved.
                                            iter.finished(true);
                                        }
                                        _slotWordIterators.clear();

                                        // The cache is merged into _grammar rather than assigned
                                        // to it.
                                        _grammar.addContexts(_oldGrammar.getContexts(), true);
                                        _grammar.addWordSlots(_oldGrammar.getDynamicSlots(), true);

                                        if (_currentRebuild == Rebuild.this) {
                                            _currentRebuild = null;
                                        }

                                        // The listener receives the requested grammar, not the
                                        // merged cache, and no skipped words.
                                        _listener.onComplete(_currentGrammar, null);
                                    }
                                }
                            });
                        }
                    }
                }
            };
            // First step: the contexts of the requested grammar are merged into the cache, and
            // then the words job is queued.
            final Runnable contextsJob = new Runnable() {
                @Override
                public void run() {
                    synchronized (Rebuild.this) {
                        if (!_started) {
                            return;
                        }
                    }

                    final List<VoconContext> contextList = new ArrayList<VoconContext>(_currentGrammar.getContexts().size());
                    contextList.addAll(_currentGrammar.getContexts());

                    // Merge all the contexts of the grammar into the internal grammar.
                    for (final VoconContext currentContext : contextList) {
                        String currentContextName = currentContext.getId();
                        VoconContext oldContext = _oldGrammar.getContextByName(currentContextName);

                        // If the context is new, add it to
                        // our internal grammar
                        if (oldContext == null) {
                            // A new context object is added by reference. An existing one only
                            // gains the slot ids it lacks, and duplicates are logged rather than
                            // treated as errors.
                            _oldGrammar.addContext(currentContext, true);
                        } else {
                            // If the context already exists,
                            // add the new slot ids to it.
                            List<String> currentSlotIDs = currentContext.getSlotIds();
                            for (String slotID : currentSlotIDs) {
                                if (!oldContext.addSlotId(slotID)) {
                                    Logger.debug(VoconRecognizerBase.this, "slot:" + slotID + " already exists in context: " + oldContext.getId());
                                }
                            }
                        }
                    }
                    // Process the words now
                    _workerThreadHandler.post(wordsJob);
                }
            };
            // Only the context job is queued now; it queues the words job itself, so the two
            // always run in that order.
            _workerThreadHandler.post(contextsJob);
        }

        private void handleError(final VoconError error) {
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // As with completion, errors are reported only while started. After a cancel
                    // or an earlier error, the listener hears nothing more.
                    if (_started) {
                        _started = false;
                        _listener.onError(error);
                        if (_currentRebuild == Rebuild.this) {
                            _currentRebuild = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Audio sink attached to the caller's source. Chunks delivered through the sink callbacks are
     * queued, and the engine pulls them back through poll and getNextAudioChunk from the worker
     * job that started it.
     */
    private class Recognition extends AudioSink<AudioChunk> {
        private ResultListener _resultListener;
        /**
         * This field and the next hold the same speech detection listener but are nulled
         * separately, so start-of-speech and end-of-speech each fire at most once.
         */
        private SpeechDetectionListener _speechStartListener;
        private SpeechDetectionListener _speechEndListener;
        private final SignalListener _signalListener;
        /**
         * Filled by chunksAvailable and drained on the worker through getNextAudioChunk.
         */
        private final LinkedBlockingQueue<AudioChunk> _audioQueue;
        private boolean _started;
        /**
         * Set by stop. Once true, new chunks are ignored and poll stops waiting, but chunks
         * already queued are still delivered.
         */
        private boolean _audioDone;
        /**
         * The chunk currently being cut into engine-sized pieces; _currentAudioChunkOffset counts
         * the shorts already handed out.
         */
        private AudioChunk _currentAudioChunk;
        private int _currentAudioChunkOffset;
        /**
         * Timestamp of the first chunk pulled in wake-up mode, attached to each wake-up result.
         */
        private long _refWakeupTimestamp;
        /**
         * Monitor the worker waits on when result delivery is blocking, until the main handler has
         * delivered the result.
         */
        private final Object _sync;
        private boolean isResultsBlocked;
        /**
         * Set by stopRecognitionResults; the next result delivered on the main handler then ends
         * the recognition.
         */
        private boolean _isNoMoreResults;

        Recognition(ResultListener resultListener,
                    SpeechDetectionListener speechDetectionListener,
                    SignalListener signalListener) {
            super(null);

            _resultListener = resultListener;
            _speechStartListener = speechDetectionListener;
            _speechEndListener = speechDetectionListener;
            _signalListener = signalListener;
            _audioQueue = new LinkedBlockingQueue<AudioChunk>();
            _sync = new Object();
            isResultsBlocked = false;
            _isNoMoreResults = false;
        }

        void startRecognizing(AudioSource<AudioChunk> source,
                              final List<VoconContext> contexts, final RecognitionParam recogParam) {
            final AudioType audioType = source.getAudioType();

            _started = true;

            _nativeVocon.resetCancelAsr();
            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // compile contexts. skip contexts that are already preloaded
                    for (int i = 0; i < contexts.size(); ++i) {
                        if (!contexts.get(i).getPreloaded()) {

                            if (NativeVocon.ContextError.FATAL == _nativeVocon
                                    .createAsrContext(contexts.get(i))) {
                                Logger.error(this,
                                        "Unable to create context: "
                                                + contexts.get(i).getId());
                                for (VoconContext context : contexts) {
                                    _nativeVocon.destroyContext(context);
                                }
                                handleStartError();
                                return;
                            } else {
                                // compute accuracy after all the words and grammars are loaded.
                                updateComputedParam(contexts.get(i),
                                        ParamSpecs.Ctx.ACCURACY.id);
                            }
                        }
                    }
                    // The false argument sits in the same position as startWakeupModeInternal's
                    // reset-channel flag, so regular recognition does not reset the channel.
                    boolean startRecognizing = _nativeVocon
                            .startRecognizing(
                                    recogParam.getFxParams(),
                                    contexts,
                                    audioType,
                                    false,
                                    new NativeVocon.RecognitionListener() {
                                        private int _currentResultCount = 0;
                                        // One result is expected per active context: with two
                                        // contexts, the recognition ends after the second result
                                        // is delivered.
                                        private final int _totalResultCount = contexts.size();

                                        @Override
                                        public void onStopAudioPull() {
                                            _mainThreadHandler
                                                    .post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // When the engine stops pulling, only the source is
                                                            // detached; the recognition stays current until its
                                                            // results arrive.
                                                            disconnectAudioSource();
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onStartAudioPull() {
                                        }

                                        @Override
                                        public void onSignalUpdate(
                                                final int SNR,
                                                final int energy) {
                                            _mainThreadHandler
                                                    .post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (_signalListener != null) {
                                                                VoconAudioInfo ai = new VoconAudioInfo();
                                                                // Engine values are in hundredths: an SNR of 2350
                                                                // becomes 23.5 in snrDb.
                                                                ai.snrDb = SNR * 0.01F;
                                                                ai.energyDb = energy * 0.01F;
                                                                _signalListener
                                                                        .onUpdate(ai);
                                                            }
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onSignalWarning(
                                                final int code) {
                                            _mainThreadHandler
                                                    .post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (_signalListener != null) {
                                                                _signalListener
                                                                        .onWarning(new VoconWarning(
                                                                                code));
                                                            }
                                                        }
                                                    });

                                        }

                                        @Override
                                        public boolean onHasAudioChunk() {
                                            // Reports only whether a partly consumed chunk is
                                            // pending, not whether the queue holds more audio.
                                            return _currentAudioChunk != null;
                                        }

                                        @Override
                                        public AudioChunk onGetAudioChunk(
                                                int numShorts) {
                                            // poll blocks the worker in 10 ms sleeps until audio
                                            // arrives, the audio is done or the recognition stops.
                                            // Returning null tells the engine to stop pulling.
                                            if (poll()) {
                                                return getNextAudioChunk(numShorts);
                                            } else {
                                                // Quit polling
                                                return null;
                                            }
                                        }

                                        @Override
                                        public void onCanceled() {
                                            _mainThreadHandler
                                                    .post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            disconnectAudioSource();
                                                            // Engine cancellation reaches the result listener as
                                                            // error code 0, but only if this recognition is
                                                            // still current.
                                                            handleError(new VoconError(0));
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onStartOfSpeech() {
                                            _mainThreadHandler
                                                    .post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (_speechStartListener != null) {
                                                                _speechStartListener
                                                                        .onStartOfSpeech();
                                                                _speechStartListener = null;
                                                            }
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onEndOfSpeech() {
                                            _mainThreadHandler
                                                    .post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (_speechEndListener != null) {
                                                                _speechEndListener
                                                                        .onEndOfSpeech();
                                                                _speechEndListener = null;
                                                            }
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onRecognitionResult(
                                                String buf) {
                                            // Set before the result is posted, so the wait below
                                            // cannot miss its release; the main-thread post clears
                                            // it.
                                            isResultsBlocked = recogParam.isBlockingIssueResults();
                                            // Decouple native result JSON from
                                            // VoconResult JSON
                                            final VoconResult result = new VoconResult(
                                                    buf, VoconResult.REF_WAKEUP_TIMESTAMP_UNAVAILABLE);

                                            final Runnable postResult = new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Counted on the main handler even for a superseded
                                                    // recognition, whose result is otherwise dropped.
                                                    _currentResultCount++;
                                                    if (_currentRecognition == Recognition.this) {
                                                        if (_resultListener != null) {
                                                            _resultListener
                                                                    .onResult(result);
                                                        }
                                                        // Ends the recognition once every context has
                                                        // reported, or once results were stopped. With three
                                                        // contexts and stopRecognitionResults called after
                                                        // the first result, the next delivered result ends
                                                        // it.
                                                        if (_currentResultCount >= _totalResultCount
                                                                || _isNoMoreResults) {
                                                            _started = false;
                                                            disconnectAudioSource();
                                                            _currentRecognition = null;
                                                            _resultListener = null;
                                                        }
                                                    }
                                                    // The blocked worker is released whether or not this
                                                    // result was delivered.
                                                    if (recogParam.isBlockingIssueResults()) {
                                                        synchronized (_sync) {
                                                            isResultsBlocked = false;
                                                            _sync.notifyAll();
                                                        }
                                                    }
                                                }
                                            };

                                            // In blocking mode the worker posts the result and
                                            // then waits on _sync until the main handler has run
                                            // it. This relies on the main handler running on a
                                            // different thread from the worker.
                                            if (recogParam.isBlockingIssueResults()) {

                                                synchronized (_sync) {
                                                    _mainThreadHandler
                                                            .post(postResult);
                                                    while (isResultsBlocked) {
                                                        try {
                                                            _sync.wait();
                                                        } catch (InterruptedException e) {
                                                            Logger.error(
                                                                    Recognition.this,
                                                                    "Cannot block on workerthread: "
                                                                            + e);
                                                        }
                                                    }
                                                }
                                            } else {
                                                _mainThreadHandler
                                                        .post(postResult);
                                            }
                                        }
                                    });

                    // cleanup contexts that are not preloaded.
                    for (VoconContext context : contexts) {
                        if (!context.getPreloaded()) {
                            _nativeVocon.destroyContext(context);
                        }
                    }

                    // If the engine fails to start, the recognition is stopped and error code 3 is
                    // reported on the main handler.
                    if (!startRecognizing) {
                        Logger.error(this, "Unable to start recognizer.");
                        handleStartError();
                    }
                }
            });

            // The sink is connected after the job is queued, so audio arriving before the engine
            // starts pulling is buffered in _audioQueue.
            connectAudioSource(source);
        }

        /**
         * Uses the same audio path as startRecognizing but without contexts: the engine only
         * detects speech boundaries, so no results are produced.
         */
        void startEndpointing(AudioSource<AudioChunk> source,
                              final Map<VoconParam, Integer> fxParams, final boolean resetChannel) {
            final AudioType audioType = source.getAudioType();

            _started = true;
            _nativeVocon.resetCancelAsr();
            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean startEndpointing = _nativeVocon.startEndpointing(fxParams,
                            audioType, resetChannel,
                            new NativeVocon.RecognitionListener() {
                                @Override
                                public void onStopAudioPull() {
                                    _mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            // When the engine stops pulling, endpointing is over:
                                            // the recognition is ended and cleared if it is still
                                            // current.
                                            if (_currentRecognition == Recognition.this) {
                                                _started = false;
                                                disconnectAudioSource();
                                                _currentRecognition = null;
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onStartAudioPull() {
                                }

                                @Override
                                public void onSignalUpdate(final int SNR, final int energy) {
                                    _mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (_signalListener != null) {
                                                VoconAudioInfo ai = new VoconAudioInfo();
                                                ai.snrDb = SNR * 0.01F;
                                                ai.energyDb = energy * 0.01F;
                                                _signalListener.onUpdate(ai);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onSignalWarning(final int code) {
                                    _mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (_signalListener != null) {
                                                _signalListener.onWarning(new VoconWarning(code));
                                            }
                                        }
                                    });
                                }

                                @Override
                                public boolean onHasAudioChunk() {
                                    return _currentAudioChunk != null;
                                }

                                @Override
                                public AudioChunk onGetAudioChunk(int numShorts) {
                                    if (poll()) {
                                        return getNextAudioChunk(numShorts);
                                    } else {
                                        // Quit polling
                                        return null;
                                    }
                                }

                                @Override
                                public void onCanceled() {
                                    _mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            disconnectAudioSource();
                                            handleError(new VoconError(0));
                                        }
                                    });
                                }

                                @Override
                                public void onStartOfSpeech() {
                                    _mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (_speechStartListener != null) {
                                                _speechStartListener
                                                        .onStartOfSpeech();
                                                _speechStartListener = null;
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onEndOfSpeech() {
                                    _mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (_speechEndListener != null) {
                                                _speechEndListener
                                                        .onEndOfSpeech();
                                                _speechEndListener = null;
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onRecognitionResult(String buf) {
                                }
                            });

                    if (!startEndpointing) {
                        Logger.error(this, "Unable to start recognizer.");
                        handleStartError();
                    }
                }
            });

            connectAudioSource(source);
        }

        void startWakeupMode(final AudioSource<AudioChunk> source,
                             final Map<VoconParam, Integer> fxParams,
                             final List<String> wakeupPhrases,
                             final int engineComboAcceptThreshold, final int pauseDurationMs) {
            // 2 WuW events are expected for each phrase in seamless mode, one per context
            final int totalEventCount = wakeupPhrases.size() * (pauseDurationMs > 0 ? 2 : 1);
            // Collects result events until a full set arrives. With 3 phrases and a pause the set
            // holds 6 results, treated as two halves of 3.
            final List<VoconResult> results = new ArrayList<VoconResult>(totalEventCount);
            _started = true;
            _nativeVocon.resetCancelAsr();
            startWakeupModeInternal(source, fxParams, wakeupPhrases, pauseDurationMs,
                    true, // Reset the audio channel between WuW and speech recognition
                    new ResultListener() {
                        private VoconResult _intermediateBestResult = null;
                        private VoconResult _finalBestResult = null;
                        // The threshold a wake-up result must reach. With an engine combo
                        // threshold of 200 it is 4700 - 200 = 4500, so a larger argument makes
                        // acceptance easier.
                        private final int _acceptConfidence = WAKEUP_CONFIDENCE_THRESHOLD - engineComboAcceptThreshold;
                        // Set once a match has been delivered, so the cancel error 0 caused by
                        // stopping the engine is not reported.
                        private boolean _matchFoundAndCommunicated = false;

                        @Override
                        public void onResult(final VoconResult result) {
                            if (Recognition.this != _currentRecognition) {
                                // This recognition is no longer the current one
                                return;
                            }

                            // Results arriving after the recognition stopped are answered with
                            // error code 2, which handleError delivers only if this recognition is
                            // still current.
                            if (_started) {
                                results.add(result);

                                // Dealing with seamless wake-up
                                if (pauseDurationMs > 0) {
                                    // If the first result set is available (from the partial WuW), send the currently best available result to the user
                                    if (results.size() == (totalEventCount / 2)) { // Using the fact that the 2 result sets have the same size
                                        // Only speech results in the first half compete; ties go
                                        // to the later result, and each candidate gets the matched
                                        // wake-up phrase attached. With confidences 4600 and 4800
                                        // and a threshold of 4500, the 4800 result is sent at once
                                        // while recognition continues.
                                        VoconResult lastBestResult = null;
                                        for (VoconResult r : results) {
                                            if (r.isSpeech()) {
                                                int lastBestResultConfidence = (lastBestResult != null) ? lastBestResult.getConfidence() : 0;
                                                final int confidence = r.getConfidence();
                                                Logger.debug(this, "Current partial confidence: " + confidence + ", last best confidence: " + lastBestResultConfidence);
                                                // Find the result with the highest confidence for a wake-up in this result set
                                                if (confidence >= lastBestResultConfidence) {
                                                    r.setRecognizedWakeupPhrase(wakeupPhrases);
                                                    lastBestResult = r;
                                                }
                                            }
                                        }

                                        // Send the best available result to the user if its confidence exceeds the specified threshold
                                        if (lastBestResult != null && lastBestResult.getConfidence() >= _acceptConfidence) {
                                            // This early result goes to the listener directly
                                            // rather than through handleResult, so the recognition
                                            // stays current and the listener may be called again
                                            // at the end.
                                            _intermediateBestResult = lastBestResult;
                                            if (_resultListener != null) {
                                                _resultListener.onResult(_intermediateBestResult);
                                            }
                                        }
                                    }

                                    // If the second result set is available (from the GC pause), send the best available result to the user
                                    if (results.size() >= totalEventCount) {
                                        // The second half is scanned by index from totalEventCount
                                        // / 2. A result qualifies only if validateGCResult accepts
                                        // it, and it must exceed the threshold strictly.
                                        VoconResult lastBestResult = null;

                                        // Find the strongest wake-up result out of the second result set
                                        for (int i = (totalEventCount / 2); i < totalEventCount; i++) {
                                            VoconResult r = results.get(i);
                                            int lastBestResultConfidence = (lastBestResult != null) ? lastBestResult.getConfidence() : 0;
                                            final int confidence = r.getConfidence();
                                            Logger.debug(this, "Current GC confidence: " + confidence + ", last best GC confidence: " + lastBestResultConfidence);
                                            if (validateGCResult(r, pauseDurationMs) && confidence >= lastBestResultConfidence) {
                                                r.setRecognizedWakeupPhrase(wakeupPhrases);
                                                r.setRecognizedWakeupType();
                                                lastBestResult = r;
                                            }
                                        }

                                        // If the strongest wake-up result exceeds the confidence threshold, make it the final best result,
                                        // otherwise, treat it like there was no wake-up   
                                        if (lastBestResult != null && lastBestResult.getConfidence() > _acceptConfidence) {
                                            _finalBestResult = lastBestResult;
                                        }

                                        Logger.debug(this, "seamless GC final result: "
                                                + (_finalBestResult != null ? _finalBestResult.toJSON() : null));

                                        // If the final best result isn't defined by the second result set, use as
                                        // the final best result the wake-up results that came from the first result set,
                                        if (_finalBestResult == null && _intermediateBestResult != null) {
                                            // Fallback: the early first-half result becomes final
                                            // when no second-half result qualifies.
                                            _finalBestResult = _intermediateBestResult;
                                            _finalBestResult.setRecognizedWakeupType();
                                        }

                                        // The list is cleared, so a following set of events is
                                        // counted from zero.
                                        results.clear();
                                        handleFinalResult();
                                    }
                                } else {
                                    // Dealing with engine combo wake-up
                                    // If all result sets are available, send the currently best available result to the user
                                    if (results.size() >= totalEventCount) {
                                        // In engine-combo mode every result competes, with ties
                                        // going to the later one. The winner is tagged with phrase
                                        // and wake-up type before handleFinalResult checks the
                                        // threshold.
                                        _finalBestResult = _intermediateBestResult; // could be null
                                        for (VoconResult r : results) {
                                            int lastBestResultConfidence = (_finalBestResult != null) ? _finalBestResult.getConfidence() : 0;
                                            final int confidence = r.getConfidence();
                                            Logger.debug(this, "Current confidence: " + confidence + ", last best confidence: "
                                                    + lastBestResultConfidence);
                                            // Find the strongest wake-up result
                                            if (confidence >= lastBestResultConfidence) {
                                                _finalBestResult = r;
                                                _finalBestResult.setRecognizedWakeupPhrase(wakeupPhrases);
                                                _finalBestResult.setRecognizedWakeupType();
                                            }
                                        }
                                        results.clear();
                                        handleFinalResult();
                                    }
                                }
                            } else {
                                // Recognition is no longer started
                                handleError(new VoconError(2));
                            }
                        }

                        @Override
                        public void onError(VoconError error) {
                            if (Recognition.this != _currentRecognition) {
                                // This recognition is no longer the current one
                                return;
                            }

                            // Error code 0 after a delivered match comes from the engine cancel
                            // triggered by stop(true), and it is ignored.
                            if (error.getReasonCode() == 0 && _matchFoundAndCommunicated) {
                                Logger.debug(this, "Internally triggered cancellation, since WuW is detected.");
                                // In this use-case, the user doesn't need to be notified, and based on the processing, all internal state has been cleaned
                            } else {
                                if (_started) {
                                    // Normal path, just forward the error to the main listener
                                    _started = false;
                                    // Other errors end the recognition and detach the source, and
                                    // are forwarded once through handleError.
                                    disconnectAudioSource();
                                    handleError(error);
                                } else {
                                    // Recognition is no longer started
                                    handleError(new VoconError(2));
                                }
                            }
                        }

                        // Reports the final best result if it reaches the accept confidence, otherwise keeps
                        // listening, or ends with an error once the audio is done.
                        private void handleFinalResult() {
                            Logger.debug(this, "final final result: " + (_finalBestResult == null ? null : _finalBestResult.toJSON()));

                            // Accepting a result stops the engine immediately, detaches the audio
                            // and hands the result to handleResult, which clears
                            // _currentRecognition.
                            if (_finalBestResult != null && _finalBestResult.getConfidence() >= _acceptConfidence) {
                                Recognition.this.stop(true);
                                disconnectAudioSource();
                                handleResult(_finalBestResult);

                                // Protection against late cancellation events from stop(true)
                                _matchFoundAndCommunicated = true;
                            } else {
                                // Below the threshold, while more audio may come, the result is
                                // dropped silently and any early first-half result is forgotten.
                                // Once the audio is done, the search ends with error code 2.
                                if (!_audioDone) {
                                    // WakeupListener does not need to be notified here
                                    Logger.debug(this, "Wake-up mode: low confidence, ignoring result.");
                                    _intermediateBestResult = null;
                                } else {
                                    // Audio source completed without a match
                                    Recognition.this.stop(true);
                                    disconnectAudioSource();
                                    handleError(new VoconError(2));
                                }
                            }
                        }

                        // Checks that enough open speech follows the wake-up word.
                        // @return true if Garbage Collection indicates a possibility of voice command,
                        //         and therefore SDK should make a callback with the result, false otherwise 
                        private boolean validateGCResult(final VoconResult gcResult, final int speechPauseMs) {
                            // Example: a best choice whose last item is the open-speech marker
                            // spanning 2000 to 3500 ms gives 1500 ms; with a 1000 ms pause the
                            // margin is 500, above 200, so the result is valid. Any other last
                            // item, an empty choice list or malformed JSON makes it invalid.
                            JSONArray choiceList = gcResult.getChoiceList();
                            if (choiceList == null || choiceList.length() <= 0) {
                                return false;
                            }

                            try {
                                // Takes the first choice as the best one. An empty _items array
                                // makes the index -1 lookup throw, which yields invalid.
                                JSONArray itemList = choiceList.getJSONObject(0).getJSONArray("_items"); // get list of all items in the best choice
                                JSONObject lastItem = itemList.getJSONObject(itemList.length() - 1); // get last item
                                if (!lastItem.getString("_orthography").equals("<...>")) {
                                    return false; // this isn't open speech, so no point in continuing
                                }

                                int openVoiceDurationMs = lastItem.getInt("_endTimeMs") - lastItem.getInt("_beginTimeMs");
                                Logger.debug(this, "Open speech duration following wake-up word: " + openVoiceDurationMs + " ms.");

                                // Make sure there's at least some noise recognized after the wake-up word
                                return (openVoiceDurationMs - speechPauseMs) > 200;
                            } catch (JSONException ex) {
                                Logger.error(this, "Unable to compute wake-up result validity.", ex);
                                return false;
                            }
                        }
                    }
            );

            connectAudioSource(source);
        }

        /**
         * Internal method used both for engine combo and seamless wake-up. Creates one context per wake-up phrase,
         * plus one seamless context per phrase when a pause duration is given, and starts recognizing.
         */
        private void startWakeupModeInternal(final AudioSource<AudioChunk> source,
                                             final Map<VoconParam, Integer> fxParams, final List<String> wakeupPhrases,
                                             final int pauseDurationMs, final boolean resetChannel, final ResultListener innerResultListener) {
            final AudioType audioType = source.getAudioType();

            // Build all the WuW recognition contexts, one for each phrase
            final List<VoconContext> contexts = new ArrayList<VoconContext>(wakeupPhrases.size());
            // Default contexts use TSILENCE_FX 300 and TSILENCE 600.
            final Map<VoconParam, Integer> fxCtxParams = new HashMap<VoconParam, Integer>();
            fxCtxParams.put(ParamSpecs.Ctx.TSILENCE_FX, 300);
            fxCtxParams.put(ParamSpecs.Ctx.TSILENCE, 600);

            final Map<VoconParam, Integer> seamlessCtxParams = new HashMap<VoconParam, Integer>();
            // Seamless contexts wait for the pause, with a floor of 320: a 200 ms pause gives 320
            // and 640, and a 1000 ms pause gives 1000 and 2000.
            if (pauseDurationMs <= 320) {
                seamlessCtxParams.put(ParamSpecs.Ctx.TSILENCE_FX, 320);
                seamlessCtxParams.put(ParamSpecs.Ctx.TSILENCE, 640);
            } else {
                seamlessCtxParams.put(ParamSpecs.Ctx.TSILENCE_FX, pauseDurationMs);
                seamlessCtxParams.put(ParamSpecs.Ctx.TSILENCE, 2 * pauseDurationMs);
            }

            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reset on the worker before the engine starts, so the first chunk pulled sets
                    // the reference timestamp.
                    _refWakeupTimestamp = VoconResult.REF_WAKEUP_TIMESTAMP_UNAVAILABLE;
                    VoconContext ctx;
                    int i;
                    for (String wakeupPhrase : wakeupPhrases) {
                        // generate 2 contexts, one for the engine combo, and one for the seamless wake-up
                        final int ctxNum = pauseDurationMs > 0 ? 2 : 1;
                        for (i = 0; i < ctxNum; ++i) {
                            Map<VoconParam, Integer> ctxParams;
                            String ctxIdPrefix;
                            boolean isSeamless = false;

                            if (i > 0) {
                                ctxParams = seamlessCtxParams;
                                ctxIdPrefix = "seamless";
                                isSeamless = true;
                            } else {
                                ctxParams = fxCtxParams;
                                ctxIdPrefix = "default";
                            }

                            // The context id is the phrase's hash code followed by #default or
                            // #seamless, and the third argument is 1 for seamless contexts. Two
                            // phrases with a pause produce four contexts.
                            ctx = new VoconContext(wakeupPhrase.hashCode() + "#" + ctxIdPrefix, wakeupPhrase,
                                    isSeamless ? 1 : 0);
                            ctx.setParams(ctxParams);

                            long quality[] = new long[1];
                            // A FATAL status destroys the contexts built so far and reports a
                            // start error; the quality value is not used here.
                            if (NativeVocon.ContextError.FATAL == _nativeVocon.createWuwContext(ctx, quality)) {
                                Logger.error(this, "Unable to create WuW context.");
                                for (VoconContext context : contexts) {
                                    _nativeVocon.destroyContext(context);
                                }
                                handleStartError();
                                return;
                            }

                            contexts.add(ctx);
                        }
                    }

                    boolean startRecognizing = _nativeVocon
                            .startRecognizing(
                                    fxParams,
                                    contexts,
                                    audioType,
                                    resetChannel,
                                    new NativeVocon.RecognitionListener() {
                                        private int _currentResultCount = 0;

                                        // In wake-up mode, audio pull changes and speech
                                        // boundaries are only logged, not forwarded.
                                        @Override
                                        public void onStopAudioPull() {
                                            logBufferedAudio("onStopAudioPull");
                                        }

                                        @Override
                                        public void onStartAudioPull() {
                                            logBufferedAudio("onStartAudioPull");
                                        }

                                        @Override
                                        public void onSignalUpdate(final int snr, final int energy) {
                                            // Not forwarded
                                        }

                                        @Override
                                        public void onSignalWarning(final int code) {
                                            // Not forwarded
                                        }

                                        @Override
                                        public boolean onHasAudioChunk() {
                                            return _currentAudioChunk != null;
                                        }

                                        @Override
                                        public AudioChunk onGetAudioChunk(int numShorts) {
                                            if (poll()) {
                                                final AudioChunk chunk = getNextAudioChunk(numShorts);
                                                // The first chunk handed to the engine defines the
                                                // reference timestamp that every wake-up result
                                                // carries.
                                                if (chunk != null && _refWakeupTimestamp == VoconResult.REF_WAKEUP_TIMESTAMP_UNAVAILABLE) {
                                                    _refWakeupTimestamp = chunk.audioTimestamp;
                                                }
                                                return chunk;
                                            } else {
                                                // When audio runs out before any result, the engine
                                                // is cancelled immediately. If the engine then
                                                // reports the cancel, the inner listener turns it
                                                // into error code 2, because _started is already
                                                // false.
                                                if (_currentResultCount == 0) // If no results are available at this point, send this before completing
                                                {
                                                    Recognition.this.stop(true);
                                                }
                                                // Quit polling--there's no more data
                                                return null;
                                            }
                                        }

                                        @Override
                                        public void onCanceled() {
                                            _mainThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Cancellation reaches the inner listener as error
                                                    // code 0, which it ignores after a match and
                                                    // otherwise handles as an error.
                                                    innerResultListener.onError(new VoconError(0));
                                                }
                                            });
                                        }

                                        @Override
                                        public void onStartOfSpeech() {
                                            logBufferedAudio("onStartOfSpeech");
                                        }

                                        @Override
                                        public void onEndOfSpeech() {
                                            logBufferedAudio("onEndOfSpeech");
                                        }

                                        @Override
                                        public void onRecognitionResult(String buf) {
                                            logBufferedAudio("onRecognitionResult");
                                            // Counted on the worker thread, so onGetAudioChunk can
                                            // tell whether any result has arrived.
                                            ++_currentResultCount;

                                            // Each result carries the reference timestamp taken
                                            // from the first pulled chunk.
                                            final VoconResult result = new VoconResult(buf, _refWakeupTimestamp);
                                            _mainThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    innerResultListener.onResult(result);
                                                }
                                            });
                                        }
                                    });

                    // Destroy the wake-up contexts
                    if (!startRecognizing) {
                        // The contexts are destroyed whether or not the start succeeded; only the
                        // error report differs.
                        Logger.error(this, "Unable to start recognizer.");
                        for (VoconContext context : contexts) {
                            _nativeVocon.destroyContext(context);
                        }
                        handleStartError();
                        return;
                    }

                    for (VoconContext context : contexts) {
                        _nativeVocon.destroyContext(context);
                    }
                }
            });
        }

        void stop(boolean immediate) {
            // An immediate stop cancels the engine, drops the speech listeners and clears
            // _started, so poll returns false. A gentle stop only marks the audio done, so queued
            // chunks are still consumed.
            if (immediate) {
                _speechStartListener = null;
                _speechEndListener = null;
                _nativeVocon.cancelAsr();

                _started = false;
            }

            _audioDone = true;
        }

        void cancel() {
            stop(true);
            // Error code 0 goes to the result listener only when this recognition is still
            // current.
            handleError(new VoconError(0));
        }

        private void handleNewAudio(AudioSource<AudioChunk> source) {
            // Takes every chunk the source holds for this sink.
            _audioQueue.addAll(source.getAllAudioChunksForSink(this));
            logBufferedAudio("handleNewAudio");
        }

        @Override
        public void chunksAvailable(AudioSource<AudioChunk> source) {
            // Audio for a superseded recognition, or audio arriving after stop, is not queued.
            if (this != _currentRecognition) {
                // This recognition is no longer the current one
                return;
            }

            if (!_audioDone) {
                handleNewAudio(source);
            }
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> source) {
            if (this != _currentRecognition) {
                // This recognition is no longer the current one
                return;
            }

            // Dropped frames clear this recognition as current and report error code 1; the engine
            // is not stopped here.
            handleError(new VoconError(1));
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> source) {
            if (this != _currentRecognition) {
                // This recognition is no longer the current one
                return;
            }

            // A closed source causes a gentle stop: the engine keeps pulling until the queue is
            // empty.
            stop(false);
        }

        private void handleStartError() {
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main handler, so stopping and reporting error code 3 happen in
                    // order with the other main-thread updates.
                    stop(true);
                    handleError(new VoconError(3));
                }
            });
        }

        private void handleResult(VoconResult result) {
            if (_currentRecognition == this) {
                // Latency is logged only for results that carry a known wake-up type.
                if (result.getWakeupType() != VoconResult.WakeupType.UNKNOWN) {
                    Logger.verbose(this, "[LATCHK] Engine combo wake-up latency: " + (SystemClock.uptimeMillis() - result.getWakeupEndTimestamp()) + " ms.");
                }
                // Clearing first means a recognition started from inside the callback does not see
                // this one as current and cancel it.
                _currentRecognition = null;

                // The listener is dropped after one call, so handleResult and handleError together
                // report at most one final outcome.
                if (_resultListener != null) {
                    _resultListener.onResult(result);
                    _resultListener = null;
                }
            }
        }

        private void handleError(VoconError error) {
            if (_currentRecognition == this) {
                _currentRecognition = null;

                if (_resultListener != null) {
                    _resultListener.onError(error);
                    _resultListener = null;
                }
            }
        }

        private boolean poll() {
            // Busy-waits in 10 ms steps on the worker. It returns true only while started and some
            // audio is pending, so after stop(false) the queue is drained before it returns false.
            while (_started && !_audioDone && _currentAudioChunk == null
                    && _audioQueue.isEmpty()) {
                ThreadUtils.sleep(10);
            }

            return _started
                    && (_currentAudioChunk != null || _audioQueue.size() > 0);
        }

        private AudioChunk getNextAudioChunk(int numShorts) {
            // Cuts the current chunk into pieces of numShorts. For a 1600-short chunk and requests
            // of 512, the pieces start at offsets 0, 512 and 1024. At offset 1536, 1536 + 512 is
            // not below 1600, so the last 64 shorts are returned and the chunk is released. An
            // exact fit also takes the remainder branch.
            if (_currentAudioChunk != null) {
                if ((_currentAudioChunkOffset + numShorts) < _currentAudioChunk.audioShorts.length) {
                    short[] nextChunkShorts = new short[numShorts];
                    System.arraycopy(_currentAudioChunk.audioShorts, _currentAudioChunkOffset, nextChunkShorts, 0, nextChunkShorts.length);
                    _currentAudioChunkOffset += nextChunkShorts.length;
                    // A piece's timestamp is the chunk timestamp plus the duration of the shorts
                    // before it.
                    return new AudioChunk(_currentAudioChunk.audioType, nextChunkShorts, _currentAudioChunk.audioTimestamp + _currentAudioChunk.audioType.getDuration(_currentAudioChunkOffset - numShorts));
                } else if (_currentAudioChunkOffset < _currentAudioChunk.audioShorts.length) {
                    short[] nextChunkShorts = new short[_currentAudioChunk.audioShorts.length - _currentAudioChunkOffset];
                    System.arraycopy(_currentAudioChunk.audioShorts, _currentAudioChunkOffset, nextChunkShorts, 0, nextChunkShorts.length);
                    AudioChunk audioChunk = new AudioChunk(_currentAudioChunk.audioType, nextChunkShorts, _currentAudioChunk.audioTimestamp + _currentAudioChunk.audioType.getDuration(_currentAudioChunkOffset));
                    _currentAudioChunk = null;
                    _currentAudioChunkOffset = 0;
                    return audioChunk;
                }
            }

            // When the current chunk is used up, the next queued chunk becomes current and the
            // method recurses to cut it; an empty queue returns null.
            _currentAudioChunkOffset = 0;
            _currentAudioChunk = _audioQueue.peek();
            if (_currentAudioChunk != null) {
                _audioQueue.remove();
                return getNextAudioChunk(numShorts);
            } else {
                return null;
            }
        }

        private void logBufferedAudio(String title) {
            // Only in debug builds: sums the durations of the queued chunks, leaving out the
            // partly consumed chunk.
            if (Build.DEBUG) {
                int durationMs = 0;
                for (AudioChunk chunk : _audioQueue) {
                    durationMs += chunk.audioDuration;
                }
                Logger.verbose(this, "Buffered audio [" + title + "] : " + durationMs + " ms.");
            }
        }
    }

    /**
     * Builds a fuzzy match table into fileName as a chain of worker jobs: create the table and its
     * columns, add one entry per job, then destroy the table and report.
     */
    private class Compilation {
        private final CompileListener _listener;
        /**
         * Written under the Compilation lock by start and cancel. Worker steps read it under the
         * lock and end the chain when it is false.
         */
        private boolean _started;

        Compilation(CompileListener listener) {
            _listener = listener;
        }

        void cancel() {
            if (_started) {
                synchronized (this) {
                    _started = false;
                }
            }
        }

        void start(final List<FuzzyMatchData> entries, final String fileName) {
            Checker.checkState(this, !_started);
            synchronized (this) {
                _started = true;
            }

            // Set up the new fuzzy match table
            final String tableName = UUID.randomUUID().toString();
            // The table name is a fresh random UUID for each compilation. fields maps each data
            // key to its column id.
            final HashMap<String, Integer> fields = new HashMap<String, Integer>();

            // The list of entries is copied into another List so that entries may be removed
            // as each is processed without changing the caller's list.
            final List<FuzzyMatchData> theEntries = new ArrayList<FuzzyMatchData>(entries.size());
            theEntries.addAll(entries);

            final Runnable completeRunnable = new Runnable() {
                @Override
                public void run() {
                    // The temporary table is destroyed on every path. Success requires both that
                    // the compilation is still started and that the destroy succeeded.
                    boolean result = _nativeVocon.destroyFuzzyMatchTable(tableName);
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (_started && result) {
                                _started = false;
                                _currentCompilation = null;
                                _listener.onComplete(fileName);
                            } else {
                                // Any other outcome, a cancel included, deletes the file and then
                                // reports error code 15 once the deletion has run.
                                clean(fileName, new CleanListener() {
                                    @Override
                                    public void onCleaned() {
                                        _started = false;
                                        if (_currentCompilation == Compilation.this) {
                                            _currentCompilation = null;
                                        }
                                        _listener.onError(new VoconError(15));
                                    }
                                });
                            }
                        }
                    });
                }
            };

            final Runnable addEntryRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (Compilation.this) {
                        if (!_started) {
                            _workerThreadHandler.post(completeRunnable);
                            return;
                        }
                    }

                    // Add the row to the fuzzy match table
                    boolean result = true;
                    // Entries are taken from the front of the copy, one per job.
                    FuzzyMatchData entry = theEntries.remove(0);
                    for (Map.Entry<String, FuzzyMatchData.Value> item : entry.data.entrySet()) {
                        String key = item.getKey();
                        FuzzyMatchData.Value v = item.getValue();

                        // Each value goes to the column created for its key, through the native
                        // call that matches its declared type. An unknown type fails an assertion.
                        if (v.type == FuzzyMatchData.Type.INTEGER) {
                            result = _nativeVocon.addIntegerToColumn(tableName, fields
                                    .get(key), (Integer) v.object);
                        } else if (v.type == FuzzyMatchData.Type.STRING) {
                            result = _nativeVocon.addStringToColumn(tableName, fields.get(key),
                                    (String) v.object);
                        } else if (v.type == FuzzyMatchData.Type.SPEAKABLE) {
                            result = _nativeVocon.addSpeakableToColumn(tableName, fields
                                    .get(key), (String) v.object);
                        } else {
                            Assert.assertTrue("Invalid FuzzyMatchData type.", false);
                        }

                        if (!result) {
                            break;
                        }
                    }

                    // Commit the row to the fuzzy match table
                    if (result) {
                        result = _nativeVocon.commitFuzzyMatchRow(tableName);

                        // The next entry is queued only after this one committed. An empty
                        // remainder or a failed commit moves on to completion.
                        if (theEntries.size() > 0 && result) {
                            // Process the next entry
                            _workerThreadHandler.post(this);
                        } else {
                            // No more entries to process.
                            _workerThreadHandler.post(completeRunnable);
                        }
                    } else {
                        _workerThreadHandler.post(completeRunnable);
                    }
                }
            };

            final Runnable startRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (Compilation.this) {
                        if (!_started) {
                            _workerThreadHandler.post(completeRunnable);
                            return;
                        }
                    }

                    // Columns are created from the union of keys over all entries, in entry order.
                    // The flags of a key's first occurrence define its column, and an id of -1
                    // aborts.
                    boolean result = _nativeVocon.createFuzzyMatchTable(fileName, tableName);
                    // Define the fuzzy match table fields
                    if (result) {
                        for (FuzzyMatchData entry : theEntries) {
                            for (Map.Entry<String, FuzzyMatchData.Value> item : entry.data.entrySet()) {
                                String key = item.getKey();
                                FuzzyMatchData.Value v = item.getValue();

                                if (fields.containsKey(key)) {
                                    continue;
                                }

                                int columnID = _nativeVocon.createFuzzyMatchColumn(tableName, key,
                                        v.flags);

                                if (columnID == -1) {
                                    result = false;
                                    break;
                                }

                                fields.put(key, columnID);
                            }

                            if (!result) {
                                break;
                            }
                        }
                    }

                    if (result) {
                        // A commit follows the column definitions, before any entry is added.
                        result = _nativeVocon.commitFuzzyMatchRow(tableName);
                    }

                    // Process the next entry
                    _workerThreadHandler.post(result ? addEntryRunnable : completeRunnable);
                }
            };

            // Only the first step is queued here; each later step queues its successor.
            _workerThreadHandler.post(startRunnable);
        }
    }
}
