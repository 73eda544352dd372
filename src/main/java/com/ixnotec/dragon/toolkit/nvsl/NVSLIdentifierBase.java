/*
 * Drives a native speaker engine through an asynchronous API: public methods check state on the
 * caller's thread, post native and file work to a worker handler, and post listener callbacks
 * through a second handler obtained from Factory. Only one Identification is current at a time.
 * Each start method first cancels the previous one, and every callback compares itself with the
 * current one before reporting. An Identification queues chunks from its AudioSource, and native
 * pull callbacks drain that queue in slices of the requested size. Enrollment is a chain of steps:
 * an audio check records live audio, then, depending on the configured mode, a consistency check
 * may run, and finally native enrollment or adaptation replays the saved files. Groups persist as
 * a directory named by group id holding "<id>/<id>.json". initialize must come before any start
 * call, and release ends the object.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.JSONUtils;
import com.ixnotec.dragon.toolkit.util.internal.Pair;
import com.ixnotec.dragon.toolkit.util.internal.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * An abstract base class implementing {@code NVSLIdentifier}.
 */
abstract class NVSLIdentifierBase extends NVSLIdentifier {
    
    /**
     * Handler through which listener callbacks and audio source connect and disconnect work are
     * posted, so they run off the worker that executes native calls.
     */
    private final NMTHandler _mainThreadHandler;
    /**
     * Runs native engine calls and file I/O; either supplied to the constructor or taken from the
     * subclass.
     */
    private final NMTHandler _workerThreadHandler;
    /**
     * Native engine wrapper, built over the same file manager that this class uses for group and
     * voiceprint files.
     */
    private final NativeNVSL _nativeNVSL;
    private final FileManager _fileManager;

    /**
     * The single active operation. Each start call replaces it, and it is cleared when that
     * operation reports a final result, an error or completion. Callbacks compare themselves with
     * it by identity to drop stale work.
     */
    private Identification _currentIdentification;    
    /**
     * Group whose id prefixes enrollment file paths. It is set by createGroup and by group-based
     * identification, and cleared when deleteGroup removes that same group.
     */
    private NVSLGroup _currentGroup;
    /**
     * Bounds built from the config; only used to judge audio when an audio check ends.
     */
    private AudioBounds _audioCheckBounds;
    /**
     * _isInitialized flips synchronously in initialize, but _isNVSLCreated is set on the worker
     * only when native creation succeeds, so release destroys only an engine that exists.
     */
    private boolean _isInitialized,_isNVSLCreated;
    /**
     * Once set, every public method guarded by Checker.checkState on it throws; after
     * initialization it is set only on the worker, once the native engine is destroyed.
     */
    private boolean _isReleased;
    /**
     * Copied from config; language detection fails fast with error code 5 when it is false.
     */
    private boolean _isLangIDSupported;
    /**
     * Config set name of the engine; voiceprints with a different non-empty set name are skipped
     * during identification and rejected during enrollment.
     */
    private String _confSetName;
    /**
     * Chosen from config.isTIMode(); _innerListener uses it to decide whether enrollment skips the
     * consistency check.
     */
    private EnrollmentMode _eMode;

    /**
     * The file manager is shared with the native wrapper, so relative paths mean the same thing on
     * both sides.
     */
    NVSLIdentifierBase(FileManager fileManager,NMTHandler workerHandler) {
        _fileManager = fileManager;
        _nativeNVSL = new NativeNVSLImpl(fileManager);
        _mainThreadHandler = Factory.createNMTHandler();

        if (workerHandler != null) {
            _workerThreadHandler = workerHandler;
        } else {
            // A subclass implementation runs during this superclass constructor, before the
            // subclass's own field initializers have run.
            _workerThreadHandler = getWorkerThreadHandler();
        }
        
    }

    /**
     * Used only when the constructor receives a null worker handler.
     */
    abstract protected NMTHandler getWorkerThreadHandler();

    /**
     * Enables/disables the verbose from C++-layer logging on Android.
     */
    @Override
    public void enableVerboseAndroidLogging(boolean enable) {
        // Passes straight through to the native wrapper; needs no initialization or release
        // checks.
        _nativeNVSL.enableVoconVerboseLogging(enable);
    }

    @Override
    public void initialize(final NVSLConfig config, final InitializeListener listener) {
        // The flags and bounds are set synchronously, before native creation finishes. A second
        // initialize therefore throws even while creation is still pending, and _isInitialized
        // stays true if creation fails.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, !_isInitialized, "Already initialized");
        Checker.checkArgForNull("config", config);

        _isInitialized = true;
        _isLangIDSupported = config.isLangID();
        // TI_MODE when config.isTIMode() is true, otherwise TD_MODE; this decides the enrollment
        // chain in _innerListener.
        _eMode = (config.isTIMode() ? EnrollmentMode.TI_MODE: EnrollmentMode.TD_MODE);
        _confSetName = config.getConfSetName();
        // Arguments follow the AudioBounds constructor order: min and max audio length, min and
        // max speech length, then the noisy, soft and loud thresholds.
        _audioCheckBounds = new AudioBounds(config.getMinAudioLength(),
                config.getMaxAudioLength(), config.getMinSpeechLength(),
                config.getMaxSpeechLength(), config.getAudioNoisyThreshold(),
                config.getAudioSoftThreshold(), config.getAudioLoudThreshold());

        // Native creation runs on the worker; start calls posted later to the same handler are
        // queued behind it.
        _workerThreadHandler.post(new Runnable() {
            
            @Override
            public void run() {
                final boolean success = _nativeNVSL.createNVSL(config);
                // On failure _isNVSLCreated stays false, so a later release skips destroyNVSL.
                if (success) {
                    _isNVSLCreated = true;
                }
                if (listener != null) {
                    // onLoaded receives the native success flag, and false still leaves the object
                    // marked initialized.
                    _mainThreadHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            listener.onLoaded(NVSLIdentifierBase.this, success);
                        }
                    });
                }
            }
        });
    }

    /**
     * Initialize the engine
     * 
     * @param config
     *            the NVSL configuration
     */
    @Override
    public void initialize(final NVSLConfig config) {
        // Same as initialize(config, listener) with no callback; success is then not observable.
        initialize(config, null);
    }

    @Override
    public void release(final ReleaseListener listener) {
        // A second release throws only after the first has finished on the worker, because
        // _isReleased is set there.
        Checker.checkState(this, !_isReleased);

        // If never initialized, no native engine exists, so release completes synchronously and
        // onReleased is called directly on the caller's thread rather than through the handler.
        if(!_isInitialized) {
            _isReleased = true;
            if(listener != null) {
                listener.onReleased(this);
            }
            return;
        }
        
        // Destruction is posted behind any native work already queued on the worker.
        _workerThreadHandler.post(new Runnable() {
            
            @Override
            public void run() {
                if (_isNVSLCreated) {
                    _nativeNVSL.destroyNVSL();
                }
                // Both flags change on the worker, so calls made between release and this runnable
                // still pass the !_isReleased checks.
                _isNVSLCreated = false;
                _isReleased = true;
                if (listener != null) {
                    _mainThreadHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            listener.onReleased(NVSLIdentifierBase.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * release the engine
     */
    @Override
    public void release() {
        // Fire-and-forget release with no callback.
        release(null);
    }

    /**
     * Stop the current operation and wait for final result
     **/
    
    @Override
    public void stopListening() {
        // stop(false) only clears _started so poll stops waiting. The native engine is not
        // cancelled and the identification stays current, so buffered audio drains and the final
        // result can still arrive.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        if(_currentIdentification != null) {
            _currentIdentification.stop(false);
        }
    }
    
    /**
     * Cancel the current operation and do not wait for final result
     */
    @Override
    public void cancel() {
        // Unlike stopListening, this cancels the native engine and reports error code 0 to the
        // current listener, if one is set.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        
        terminateCurrentIdentification();
    }
    
    @Override
    public void startEnrollment(final AudioSource<AudioChunk> audioSource, final NVSLVoiceprint voiceprint,
            SignalListener signalListener, EnrollmentListener listener) {
        // Delegates with a default EnrollParam from an empty builder.
        startEnrollment(audioSource, voiceprint, new EnrollParam.Builder().build(), signalListener, listener);
    }
    
    @Override
    public void startEnrollment(final AudioSource<AudioChunk> audioSource, final NVSLVoiceprint voiceprint,
            EnrollParam enrollParam, SignalListener signalListener, EnrollmentListener listener) {
        Checker.checkArgForNull("audioSource", audioSource);
        // Only PCM_8k and PCM_16k sources are accepted here and in every other start method.
        Checker.checkArgForCondition("audioSource",
                "a supported audio type",(audioSource.getAudioType().equals(AudioType.PCM_8k)
                        || audioSource.getAudioType().equals(AudioType.PCM_16k)));
        Checker.checkArgForNull("voiceprint", voiceprint);
        Checker.checkArgForNull("enrollParam", enrollParam);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        
        // The previous operation must be ended before _currentIdentification is replaced;
        // otherwise its stale callbacks could not be told apart from the new one's.
        cancel();
        
        // An enrollment carries only an enrollment listener; the result listener is null.
        _currentIdentification = new Identification(null, signalListener, listener);
        // Begins with an audio check on the live source; enrollment proper only runs after
        // _innerListener chains the later steps.
        _currentIdentification.startEnrolling(audioSource, voiceprint, enrollParam);
    }

    @Override
    public void startAdaptation(final AudioSource<AudioChunk> audioSource, final NVSLVoiceprint voiceprint,
            SignalListener signalListener, EnrollmentListener listener){
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource",
                "a supported audio type",(audioSource.getAudioType().equals(AudioType.PCM_8k)
                        || audioSource.getAudioType().equals(AudioType.PCM_16k)));
        Checker.checkArgForNull("voiceprint", voiceprint);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // Same replacement order as startEnrollment: cancel the old operation, then install the
        // new one.
        cancel();
        
        _currentIdentification = new Identification(null, signalListener, listener);
        // Adaptation reuses the enrollment chain but marks the voiceprint for adaptation and adds
        // no noise file.
        _currentIdentification.startAdaptation(audioSource, voiceprint);
    }


    @Override
    public void startIdentification(AudioSource<AudioChunk> audioSource, final List<NVSLVoiceprint> voiceprints,
            SignalListener signalListener, ResultListener listener) {
        // Delegates with a default IdentifyParam built from an empty builder.
        startIdentification(audioSource, voiceprints, new IdentifyParam.Builder().build(), signalListener, listener);
    }

    @Override
    public void startIdentification(AudioSource<AudioChunk> audioSource, final NVSLGroup group,
            SignalListener signalListener, ResultListener listener) {
        // Group variant with default IdentifyParam.
        startIdentification(audioSource, group, new IdentifyParam.Builder().build(), signalListener, listener);
    }
    
    @Override
    public void startIdentification(AudioSource<AudioChunk> audioSource, final List<NVSLVoiceprint> voiceprints,
            IdentifyParam identifyParam, SignalListener signalListener, ResultListener listener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource",
                "a supported audio type",(audioSource.getAudioType().equals(AudioType.PCM_8k)
               || audioSource.getAudioType().equals(AudioType.PCM_16k)));
        Checker.checkArgForNull("voiceprints", voiceprints);
        Checker.checkArgForNull("identifyParam", identifyParam);
        // A result listener is mandatory for identification, because results and errors are only
        // delivered through it.
        Checker.checkArgForNull("resultListener", listener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
                
        // Cancelling here reports error code 0 to any earlier operation that is still current,
        // before the new one becomes current.
        cancel();
        
        // The enrollment listener is null, so errors route to the result listener because
        // _isAdaptation stays false.
        _currentIdentification = new Identification(listener, signalListener, null);
        // isLangID false selects voiceprint identification rather than language detection.
        _currentIdentification.startIdentifying(audioSource, voiceprints, identifyParam, false);
    }

    @Override
    public void startIdentification(AudioSource<AudioChunk> audioSource, final NVSLGroup group,
            IdentifyParam identifyParam, SignalListener signalListener, ResultListener listener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource",
                "a supported audio type",(audioSource.getAudioType().equals(AudioType.PCM_8k)
                        || audioSource.getAudioType().equals(AudioType.PCM_16k)));
        Checker.checkArgForNull("group", group);
        Checker.checkArgForNull("identifyParam", identifyParam);
        Checker.checkArgForNull("resultListener", listener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancel();
        
        _currentIdentification = new Identification(listener, signalListener, null);
        // Flattens the voiceprints of every speaker in the group, in iteration order. An empty
        // group gives an empty list, which makes startIdentifying fall back to a file search.
        List<NVSLVoiceprint> voiceprints = new ArrayList<NVSLVoiceprint>();
        for (NVSLSpeaker speaker : group.getSpeakers()) {
            for (NVSLVoiceprint voiceprint : speaker.getVoiceprints()) {
                voiceprints.add(voiceprint);               
            }
        }
        // The group also becomes the current group, so later enrollments prefix their file paths
        // with its id.
        _currentGroup = group;
        _currentIdentification.startIdentifying(audioSource, voiceprints, identifyParam, false);
    }

    @Override
    public void startLanguageDetection(AudioSource<AudioChunk> audioSource,
            SignalListener signalListener, ResultListener listener) {
      Checker.checkArgForNull("audioSource", audioSource);
      Checker.checkArgForCondition("audioSource",
              "a supported audio type",(audioSource.getAudioType().equals(AudioType.PCM_8k)
                      || audioSource.getAudioType().equals(AudioType.PCM_16k)));
      Checker.checkArgForNull("resultListener", listener);
      Checker.checkState(this, !_isReleased);
      Checker.checkState(this, _isInitialized);

      cancel();

      _currentIdentification = new Identification(listener, signalListener, null);
      // Language detection passes null voiceprints and params; startIdentifying does not touch
      // them when isLangID is true.
      _currentIdentification.startIdentifying(audioSource, null , null, true);

  }

    /**
     * Identification.cancel calls handleError, which already clears the field when this operation
     * is current. The identity re-check avoids nulling a new operation that a listener may have
     * started from inside onError.
     */
    private void terminateCurrentIdentification() {
        Identification prevIdentification = _currentIdentification;
        if(prevIdentification != null) {
            prevIdentification.cancel();
            if(prevIdentification == _currentIdentification) {
                _currentIdentification = null;
            }
        }
    }
    
    @Override
    public void createGroup(final String groupId, final GroupListener listener) {
        // No initialization or release checks apply; group work is file-based and runs even
        // without a native engine.
        Checker.checkStringArgForNullOrEmpty("groupId", groupId);

        _workerThreadHandler.post(new Runnable() {
            
            @Override
            public void run() {
                // Meta file path inside the group directory; for groupId "g1" and separator "/"
                // this is "g1/g1.json".
                final String groupMetaFile = groupId + File.separator + groupId + ".json";
                NVSLGroup loadedGroup = null;
                // An existing meta file is parsed into a group. A read or parse failure leaves
                // loadedGroup null, and the failure branch below handles it.
                if (_fileManager.exists(groupMetaFile)) {
                    FileInputStream fis = _fileManager.openFileForReading(groupMetaFile);
                    if (fis != null) {
                        try {
                            JSONObject jsonObj = JSONUtils.readFromStream(fis);
                            fis.close();
                            loadedGroup = NVSLGroup.createFromJSON(jsonObj);
                        } catch (Exception e) {
                            Logger.error(this, "Error reading NVSL group meta file", e);
                            //fall-through
                        }
                    }
                } else {
                    //No meta file. Create a new group
                    loadedGroup = new NVSLGroup(groupId);
                    // A brand-new group gets only its directory; no meta file exists until
                    // saveGroup writes one.
                    _fileManager.createDir(loadedGroup.getGroupId());
                }
                
                if (loadedGroup != null) {
                    // Assigned on the worker thread; the group becomes current whether it was
                    // loaded or newly created.
                    _currentGroup = loadedGroup;
                    final NVSLGroup createdGroup = loadedGroup;
                    if(listener != null) {
                        _mainThreadHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                listener.onDone(createdGroup, true);
                            }
                        });
                    }
                } else {
                    //failed to create the group. Create dummy group so that listener is never passed null
                    final NVSLGroup dummyGroup = new NVSLGroup(groupId);
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                listener.onDone(dummyGroup, false);
                            }
                        });
                    }
                }
            }
        });
    }
    
    @Override
    public void deleteGroup(final NVSLGroup group, final GroupListener listener) {
        // Speakers are removed synchronously on the caller's thread, before the file deletion work
        // is posted.
        Checker.checkArgForNull("group", group);
        
        //remove all speakers from group
        group.removeAllSpeakers(_fileManager);
        
        _workerThreadHandler.post(new Runnable() {
            
            @Override
            public void run() {
                //remove group meta file if it exists
                final String groupMetaFile = group.getGroupId() + File.separator + group.getGroupId() + ".json";
                if (_fileManager.exists(groupMetaFile)) {
                    _fileManager.delete(groupMetaFile);
                }
                
                //remove group folder
                if (_fileManager.deleteDir(group.getGroupId())) {
                    // The current group is cleared only when it is this same object, compared by
                    // identity.
                    if (_currentGroup == group) {
                        _currentGroup = null;
                    }
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                if (_currentGroup == group) {
                                    _currentGroup = null;
                                }
                                listener.onDone(group, true);
                            }
                        });
                    }
                } else {
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                listener.onDone(group, false);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void saveGroup(final NVSLGroup group, final GroupListener listener) {
        // Unlike createGroup, this does not check the group id; the path is built from whatever
        // getGroupId returns.
        Checker.checkArgForNull("group", group);

        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                final String groupMetaFile = group.getGroupId() + File.separator + group.getGroupId() + ".json";

                FileOutputStream fos = _fileManager.openFileForWriting(groupMetaFile);
                // Success requires the stream to open and the JSON to be written and closed
                // without an exception; a null stream gives false without logging.
                boolean success = false;
                if (fos != null) {
                    try {
                        JSONUtils.saveToStream(group.toJSON(), fos);
                        fos.close();
                        success = true;
                    } catch (Exception e) {
                        Logger.error(this, "Error saving NVSL group", e);
                    }
                }
                if (success) {
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onDone(group, true);
                            }
                        });
                    }
                } else {

                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onDone(group, false);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * One operation's audio sink and listener state. Audio pushed by the connected source is
     * queued here and drained by native pull callbacks, and handleResult, handleError and
     * handleAdaptationStep report only while this object is current.
     */
    private class Identification extends AudioSink<AudioChunk> {
        
        /**
         * While true, poll keeps waiting for audio; stop clears it so pulls can end.
         */
        private boolean _started;
        private final SignalListener _signalListener;




        /**
         * Chunk that was only partly handed to native; _currentAudioChunkOffset counts the shorts
         * of it already returned.
         */
        private AudioChunk _currentAudioChunk;
        private int _currentAudioChunkOffset;
        /**
         * Replays a saved file into this same sink when native asks for a file during consistency
         * checking or enrollment.
         */
        private BurstFileRecorderSource _fileAudioSource;
        
        /**
         * Filled by chunksAvailable from the source and emptied by getNextAudioChunk; it is
         * unbounded.
         */
        final private LinkedBlockingQueue<AudioChunk> _audioQueue;
        /**
         * True for enrollment and adaptation, so handleError reports to the enrollment listener
         * instead of the result listener.
         */
        private boolean _isAdaptation = false;
        private EnrollmentListener _enrollmentListener;
        private ResultListener _resultListener;
        /**
         * -1 means no audio-check failure. A positive code set by the end-of-audio bounds check
         * makes startAudioCheck report that code.
         */
        private int _errCode = -1;
        
        Identification(ResultListener listener, SignalListener signalListener, EnrollmentListener enrollmentListener) {
            // Passes null to the AudioSink constructor; sources are attached later through
            // connectAudioSource.
            super(null);
            
            _resultListener = listener;
            _signalListener = signalListener;
            _enrollmentListener = enrollmentListener;
            
            _audioQueue = new LinkedBlockingQueue<AudioChunk>();
        }

        /**
         * Re-arms poll and drops leftover audio. It runs at the start of each step and again when
         * native starts pulling a file, so audio from an earlier source is never fed into the next
         * one.
         */
        void resetToStart() {
            _started = true;
            
            _audioQueue.clear();
            _currentAudioChunk = null;
            _currentAudioChunkOffset = 0;
        }
        
        void startIdentifying(final AudioSource<AudioChunk> audioSource, final List<NVSLVoiceprint> voiceprints,
                final IdentifyParam identifyParam, final boolean isLangID) {
            // Reported synchronously with code 5; the caller has already made this object current,
            // so the result listener receives it.
            if (isLangID == true && _isLangIDSupported == false) {
                handleError(new NVSLError(5));
                return;
            }
            resetToStart();
            
            // Connecting before posting means chunks arriving while native setup is still queued
            // are buffered, not lost.
            connectAudioSource(audioSource);            
            
            _workerThreadHandler.post(new Runnable() {               
                @Override
                public void run() {                   
                    // Native callbacks for this run: disconnection and signal updates are posted
                    // to the callback handler, and audio is served from this sink's queue.
                    NativeNVSL.NVSLAudioListener audioListener = 
                            new NativeNVSL.NVSLAudioListener() {                      
                                 
                                @Override
                                public void onStopAudioPull(String path) {
                                    _mainThreadHandler.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            disconnectAudioSource();                                            
                                        }
                                    });
                                }
                                
                                @Override
                                public void onStartAudioPull(String path) {
                                   
                                }
                                
                                @Override
                                public void onSignalUpdate(final AudioInfoJni audioInfoJni) {
                                    if (_signalListener != null) {
                                        final NVSLAudioInfo audioInfo = audioInfoJni.createAudioInfo();
                                        _mainThreadHandler.post(new Runnable() {
                                            
                                            @Override
                                            public void run() {
                                                _signalListener.onUpdate(audioInfo);
                                            }
                                        });
                                    }                                    
                                }
                                
                                @Override
                                public AudioChunk onGetAudioChunk(int maxSamples) {
                                    // The poll interval equals the duration of maxSamples at the
                                    // source's audio type, as computed by getDuration.
                                    long wait = audioSource.getAudioType().getDuration(maxSamples);
                                    if(poll(wait)) {
                                        return getNextAudioChunk(maxSamples);
                                    } else {
                                        // Null is returned only when _started has been cleared and
                                        // nothing is left buffered.
                                        return null;
                                    } }
                                
                                @Override
                                public void onCanceled() {
                                    _mainThreadHandler.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                           
                                            disconnectAudioSource();                                            
                                        }
                                    });
                                }
                            };
                    
                    NativeNVSL.NVSLResultListener resultListener =
                            new NativeNVSL.NVSLResultListener() {
                                
                                @Override
                                public void onIdentificationResult(final ResultJni resultJni) {
                                    // The result is built on the native callback side with the
                                    // engine's config set name; a null result becomes error code 2
                                    // on the callback handler.
                                    final NVSLResult nvslResult = resultJni.createNVSLResult(_confSetName);
                                   
                                    _mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(nvslResult != null) {
                                                handleResult(nvslResult);
                                            } else {
                                                handleError(new NVSLError(2));
                                            }
                                        }
                                    });
                                }
                            };

                                                  
                            // Language detection needs only the sample rate and the two listeners.
                            if(isLangID == true) {
                                boolean success = _nativeNVSL.startDetectingLanguage(audioSource.getAudioType().frequency,audioListener, resultListener);
                                if(success == false) {
                                    Logger.error(this, "Unable to start Detection.");
                                    handleStartError();
                                }
                            } else {
                                List<String> vps = new ArrayList<String>();
                                // For a non-empty list, empty config set names are filled with the
                                // engine's name, and only voiceprints of the engine's set are
                                // sent. Others are skipped without any error.
                                if (!voiceprints.isEmpty()) {
                                    for (NVSLVoiceprint voiceprint : voiceprints) {
                                        /* If the voiceprint's conf set is not initialised,
                                          then initialise it with NVSL's config set name */
                                        if(voiceprint.getConfigSetName() == null ||
                                                  voiceprint.getConfigSetName().equals("") == true) {
                                            // Mutates the caller's voiceprint object, not a copy.
                                            voiceprint.setConfigSetName(_confSetName);
                                        }
                                        /*check the voiceprint belongs to the
                                        same config set as NVSL */
                                        if(_confSetName.equals(voiceprint.getConfigSetName())) {
                                            vps.add(voiceprint.getVpFileName());
                                        }
                                    }
                                }else {
                                   // An empty list falls back to every file the file manager finds
                                   // matching the pattern.
                                   String[] matchedfiles =(_fileManager.findFiles(Pattern.compile("(.*).svm")));
                                   if (matchedfiles != null){
                                       for (String matched : matchedfiles)
                                       {
                                          vps.add(matched);
                                       }
                                   }
                                }
                                // The file names, sample rate and IdentifyParam values are passed
                                // to native; a false return means identification never started.
                                boolean success = _nativeNVSL.startIdentifying(vps, audioSource
                                        .getAudioType().frequency, identifyParam.getMaxResults(), 
                                        identifyParam.isMultiIdentEnabled(), identifyParam.getPartialResultTimerMs(),
                                        audioListener, resultListener);
                                if (!success) {
                                    Logger.error(this, "Unable to start Identifier.");
                                    // handleStartError posts a native cancel and error code 3 to
                                    // the callback handler.
                                    handleStartError();
                                }
                            }
                }
            });
        }
         
        void startEnrolling(AudioSource<AudioChunk> audioSource, final NVSLVoiceprint voiceprint, final EnrollParam enrollParam) {
            // Set before the consistency check so that its error goes to the enrollment listener.
            _isAdaptation = true;  
            // An audio type that does not match the voiceprint ends enrollment immediately with
            // error code 3.
            boolean isConsistent = voiceprint.checkAudioConsistent(audioSource.getAudioType());
            if(isConsistent == false) {
                handleError(new NVSLError(3));
                return;
            }
            
            // Recorded on the voiceprint so that later steps pick enrollment or adaptation through
            // voiceprint.isAdaptation().
            voiceprint.setAdaptation(false);
            
            // The prefix is "" without a current group, otherwise "<groupId>" plus the separator.
            String groupName = _currentGroup == null ? "" : _currentGroup.getGroupId() + File.separator;
            // first names the audio segment file to record, and second names the noise-mixed dump
            // file.
            Pair<String,String> fileNames = voiceprint.generateVpAudioSegFileName();
            String vpAudioFile = groupName + fileNames.first;
            NoiseSumParam noiseSumParam = null;

            if (enrollParam.getNoisyFiles().isEmpty() == false) {
                int numOfNoiseFiles = enrollParam.getNoisyFiles().size();
                // In Java the remainder takes the sign of the dividend, so Math.abs keeps the
                // index in range: rand -7 with 3 files gives -7 % 3 = -1, and abs gives index 1.
                int rand = new Random().nextInt();
                //get an absolute value
                String noisyFilename = enrollParam.getNoisyFiles().get(Math.abs(rand % numOfNoiseFiles));
                String audioNoiseDumpFile = groupName + fileNames.second;

                // The same random value chosen above is handed to native along with the
                // degradation level.
                noiseSumParam = new NoiseSumParam(noisyFilename, rand, enrollParam.getDegradationLevel(), audioNoiseDumpFile);
            }
            // Called on _currentIdentification, which here is this object, since the start method
            // has just installed it.
            _currentIdentification.startAudioCheck(audioSource, voiceprint, vpAudioFile,
                    NativeNVSLImpl.TaskType.SPK_ENR_TASK,noiseSumParam, _innerListener);
        }

        /**
         * Same as startEnrolling, but the voiceprint is flagged for adaptation and there is no
         * noise mixing.
         */
        void startAdaptation(AudioSource<AudioChunk> audioSource, final NVSLVoiceprint voiceprint){
            _isAdaptation = true;  
            boolean isConsistent = voiceprint.checkAudioConsistent(audioSource.getAudioType());
            if(isConsistent == false) {
                handleError(new NVSLError(3));
                return;
            }
            voiceprint.setAdaptation(true);
            String groupName = _currentGroup == null ? "" : _currentGroup.getGroupId() + File.separator;
            String vpAudioFile = groupName + voiceprint.generateVpAudioSegFileName().first;
            _currentIdentification.startAudioCheck(audioSource, voiceprint, vpAudioFile,
                    NativeNVSLImpl.TaskType.SPK_ENR_TASK, null, _innerListener);
        }

        /**
         * Last step of the enrollment chain: native enrollment or adaptation runs over the stored
         * segment files, which are replayed through this sink on request.
         */
        private void startEnrollingInternal(final NVSLVoiceprint voiceprint, final boolean isAdaption) {
            /* Reject a voiceprint that belongs to a different config set than NVSL */
            if((voiceprint.getConfigSetName() != null) &&
               voiceprint.getConfigSetName().equals("") == false &&
               _confSetName.equals(voiceprint.getConfigSetName()) == false) {
                handleError(new NVSLError(7));
                return;
            }
                   
            resetToStart();
            
            _workerThreadHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    /* If the voiceprint's conf set is not initialized, then initialize it with
                     * NVSL's config set name */
                    if((voiceprint.getConfigSetName() == null) ||
                       voiceprint.getConfigSetName().equals("")) {
                        voiceprint.setConfigSetName(_confSetName);
                    }
                    
                    //get path of voice print file;
        
                    String groupName = _currentGroup == null ? "" : _currentGroup.getGroupId() + File.separator;
                    // The voiceprint's stored file name includes the group prefix, so the same
                    // voiceprint enrolled under another group gets a different path.
                    String vpFileName = voiceprint.generateVpFileName();
                    String vpName = groupName + vpFileName;
                    voiceprint.setVpFileName(vpName);
        
                    NativeNVSL.NVSLAudioListener audioListener = new NativeNVSL.NVSLAudioListener() {
        
                        // Native names the file it wants next. A BurstFileRecorderSource over that
                        // file is connected to this sink, so its chunks reach native through the
                        // same queue and poll.
                        @Override
                        public void onStartAudioPull(final String filePath) {
                            // Clears any leftover audio and re-arms poll before the file source
                            // connects, so the file starts clean.
                            resetToStart();
        
                            _mainThreadHandler.post(new Runnable() {
        
                                @Override
                                public void run() {
                                    _fileAudioSource = new BurstFileRecorderSource(voiceprint.audioType, filePath,
                                            _fileManager, true);
        
                                    _fileAudioSource.startRecording();
                                    
                                    connectAudioSource(_fileAudioSource);
                                }
                            });
                        }
                        
                        @Override
                        public AudioChunk onGetAudioChunk(int maxSamples) {
                            long wait = voiceprint.audioType.getDuration(maxSamples);
                            if(poll(wait)) {
                                return getNextAudioChunk(maxSamples);
                            } else {
                                return null;
                            }
                        }
        
                        @Override
                        public void onCanceled() {
                            _mainThreadHandler.post(new Runnable() {
        
                                @Override
                                public void run() {
                                    disconnectAudioSource();
        
                                    // The file source is stopped and dropped after disconnecting,
                                    // so the next onStartAudioPull creates a fresh one.
                                    if(_fileAudioSource != null) {
                                        _fileAudioSource.stopRecording();
                                        _fileAudioSource = null;
                                    }
                                }
                            });
        
                        }
        
                        @Override
                        public void onStopAudioPull(String filePath) {
                            _mainThreadHandler.post(new Runnable() {
        
                                @Override
                                public void run() {
                                    disconnectAudioSource();
        
                                    if (_fileAudioSource != null) {
                                        _fileAudioSource.stopRecording();
                                        _fileAudioSource = null;
                                    }
                                }
                            });
                        }
        
                        @Override
                        public void onSignalUpdate(final AudioInfoJni audioInfoJni) {
        
                        }
                    };
        
                    final boolean success;
                    // Adaptation uses only the most recent segment file; enrollment sends all
                    // segment files followed by all noise files.
                    if (isAdaption == true) {
        
                        success = _nativeNVSL.startAdapting(vpName,
                                voiceprint.getAudioSegFile(voiceprint.getNumOfAudioSegFiles() - 1).first,
                                voiceprint.audioType.frequency, audioListener);
                    } else {
                        List<String> audioList = new ArrayList<String>();
                        audioList.addAll(voiceprint.getAudioSegFiles());
                        audioList.addAll(voiceprint.getAudioNoiseFiles());
                        success = _nativeNVSL.startEnrolling(vpName, audioList, voiceprint.audioType.frequency,
                                audioListener);
        
                    }
        
                    // Failure cancels native work and reports code 3 on the callback handler.
                    if (success == false) {
                        Logger.error(this, "Unable to start enrollment/adaption.");
                        _mainThreadHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {    
                                stop((true));
                                handleError(new NVSLError(3)); 
                            }
                        });
                        return;
                    }
                    
                    // After the native call returns true, completion is posted, and
                    // handleAdaptationStep calls onComplete if this operation is still current.
                    _mainThreadHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {    
                          handleAdaptationStep();
                        }
                    });

                }               
            });
        }

        /**
         * First enrollment step: live audio is recorded by native to filePath, plus a noise-mixed
         * dump when noiseSumParam is given, and the final signal update is checked against
         * _audioCheckBounds.
         */
        private void startAudioCheck(AudioSource<AudioChunk> audioSource, final NVSLVoiceprint voiceprint,   final String filePath, final int taskType,
                final NoiseSumParam noiseSumParam, final NVSLInnerListener innerListener) {
            
            // noiseSumParam decides both which native overload runs and which files are cleaned up
            // on failure.
            final boolean isNoiseFileToBeAdded = (noiseSumParam != null);
            
            resetToStart();            
            
            connectAudioSource(audioSource);
            
            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {                   
                    
                    NativeNVSL.NVSLAudioListener audioListener = new NativeNVSL.NVSLAudioListener() {
                                @Override
                                public void onStopAudioPull(String path) {
                                    _mainThreadHandler.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            disconnectAudioSource();                                            
                                        }
                                    });
                                }
                                
                                @Override
                                public void onStartAudioPull(String path) {      
                                }
                                
                                @Override
                                public void onSignalUpdate(final AudioInfoJni audioInfoJni) {
                                    
                                    // The end-of-audio update is always processed, even with no
                                    // signal listener, because the bounds check depends on it.
                                    if (_signalListener != null || audioInfoJni.isAudioEnded) {
                                        final NVSLAudioInfo audioInfo = audioInfoJni.createAudioInfo();
                                        // When the audio ends, this final update is checked
                                        // against the configured bounds and is not forwarded to
                                        // the signal listener. The bounds check runs with or
                                        // without a signal listener.
                                        if(audioInfoJni.isAudioEnded == true){
                                            // validate the finished audio against the configured bounds
                                            if(audioInfo.processedAudio < _audioCheckBounds.minAudioLength){
                                                // Checks run in order and the first failing one sets
                                                // the code: audio of sufficient length whose speech
                                                // is too short and whose SNR is also too low yields
                                                // 16, not 15.
                                                _errCode = 11;
                                            } else if(audioInfo.processedAudio > _audioCheckBounds.maxAudioLength){
                                                _errCode = 12;
                                            }else if(audioInfo.processedSpeech < _audioCheckBounds.minSpeechLength){
                                                _errCode = 16;
                                            }else if(audioInfo.processedSpeech > _audioCheckBounds.maxSpeechLength){
                                                _errCode = 17;
                                            }else if(audioInfo.snr < _audioCheckBounds.audioNoisyThreshold){
                                                _errCode = 15;
                                            }else if(audioInfo.speechLevel < _audioCheckBounds.audioSoftThreshold){
                                                _errCode = 13;
                                            }else if(audioInfo.saturationLevel > _audioCheckBounds.audioLoudThreshold){
                                                _errCode = 14;
                                            }
                                            
                                        }else{
                                            // Reached only when _signalListener is non-null, since
                                            // a non-ended update enters the outer branch only
                                            // through that test.
                                            _mainThreadHandler.post(new Runnable() {                                            
                                                @Override
                                                public void run() {
                                                    _signalListener.onUpdate(audioInfo);
                                                }
                                            });
                                        }
                                    } 
                                }
                                
                                @Override
                                public AudioChunk onGetAudioChunk(int maxSamples) {
                                    long wait =  audioSource.getAudioType().getDuration(maxSamples);   
                                    if(poll(wait)) {
                                        return getNextAudioChunk(maxSamples);
                                    } else {
                                        return null;
                                    }
                                }
                                
                                @Override
                                public void onCanceled() {
                                    _mainThreadHandler.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {                                        
                                            disconnectAudioSource();                                            
                                        }
                                    });
                                }
                            };
                            
                    final boolean success;     
                    if (isNoiseFileToBeAdded) {

                            // Native receives absolute paths: writable ones for the recording and
                            // the dump, a readable one for the chosen noise file.
                            success = _nativeNVSL.startAudioCheck(audioSource.getAudioType().frequency,
                                    taskType, _fileManager.getAbsFilePathForWriting(filePath),
                                    _fileManager.getAbsFilePathForReading(noiseSumParam.noisyFilename), noiseSumParam.rand,
                                    noiseSumParam.degradationLevel,
                                    _fileManager.getAbsFilePathForWriting(noiseSumParam.audioNoiseDumpFile),
                                    audioListener);
                        }
                    else {
                        success = _nativeNVSL
                                .startAudioCheck(audioSource.getAudioType().frequency, taskType,
                                        _fileManager.getAbsFilePathForWriting(filePath), audioListener);
                    }
                        
                    // _errCode is read after the native call returns. On either failure the
                    // recorded file and any dump are deleted, so a rejected take leaves no files
                    // behind.
                    if( (success == false) || (_errCode > 0)){
                        _fileManager.delete(filePath);
                        if (isNoiseFileToBeAdded) {
                            _fileManager.delete(noiseSumParam.audioNoiseDumpFile);
                        }
                        _mainThreadHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                if(_errCode > 0) {
                                    NVSLError nvslErr = new NVSLError(_errCode);
                                    Logger.error(this, "audio check error: " + nvslErr.getReason());
                                    handleError(nvslErr);
                                } else{
                                    Logger.error(this, "Unable to start audio check.");
                                    handleError(new NVSLError(8));
                                }
                            }
                        });
                        return;
                    }
                    
                    //Audio check successful. Decide on what to do next
                    if (voiceprint.getNumOfAudioSegFiles() >= voiceprint.getMaxAudioSegNum()) {
                        Logger.error(this, "Registered audio files in voiceprint: " + voiceprint.getVoiceTag()
                                + " are full");
                        _fileManager.delete(filePath);
                        if (isNoiseFileToBeAdded) {
                            _fileManager.delete(noiseSumParam.audioNoiseDumpFile);
                        }
                        _mainThreadHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                handleError(new NVSLError(10));
                            }
                        });
                        return;
                    }
                    _mainThreadHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            if(innerListener != null) {
                                // The pair carries the recorded file and the dump path, or null
                                // when no noise was mixed; _innerListener decides the next step.
                                innerListener.onAudioCheckComplete(voiceprint, new Pair<String, String>(filePath, isNoiseFileToBeAdded ? noiseSumParam.audioNoiseDumpFile : null));
                            }
                        }
                    });                
                }
            });
        }
        
        /**
         * Checks the new recording against the voiceprint's latest stored segment. For a
         * voiceprint with no segments, only the new file is sent.
         */
        private void startConsistencyCheck(final NVSLVoiceprint voiceprint, final Pair<String, String> filePathPair,
                final NVSLInnerListener innerListener) {
            resetToStart(); 
            
            _workerThreadHandler.post(new Runnable() {
                
                @Override
                public void run() {  
                    NativeNVSL.NVSLAudioListener audioListener = new NativeNVSL.NVSLAudioListener() {

                        @Override
                        public void onStartAudioPull(final String filePath) {
                            resetToStart();
        
                            _mainThreadHandler.post(new Runnable() {
        
                                @Override
                                public void run() {
                                    _fileAudioSource = new BurstFileRecorderSource(voiceprint.audioType, filePath,
                                            _fileManager, true);
        
                                    _fileAudioSource.startRecording();
        
                                    connectAudioSource(_fileAudioSource);
        
                                }
                            });
                        }

                        @Override
                        public void onStopAudioPull(String path) {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_fileAudioSource != null) {
                                        _fileAudioSource.stopRecording();
                                        _fileAudioSource = null;
                                    }

                                    disconnectAudioSource();
                                }
                            });
                           
                        }

                        @Override
                        public void onSignalUpdate(AudioInfoJni audioInfo) {
                        }

                        @Override
                        public AudioChunk onGetAudioChunk(int maxSamples) {
                            long wait = voiceprint.audioType.getDuration(maxSamples);
                            if (poll(wait)) {
                                return getNextAudioChunk(maxSamples);
                            } else {
                                return null;
                            }
                        }

                        @Override
                        public void onCanceled() {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_fileAudioSource != null) {
                                        _fileAudioSource.stopRecording();
                                        _fileAudioSource = null;
                                    }

                                    disconnectAudioSource();
                                }
                            });
                        }

                    };
                    
                    List<String > filePaths = new ArrayList<String>();
                    // Index of the newest stored segment is count minus one; for 2 stored
                    // segments, segment 1 is compared with the new file.
                    int index = voiceprint.getNumOfAudioSegFiles();
                    if(index > 0) {
                        filePaths.add(voiceprint.getAudioSegFile(index - 1).first);
                    }
                    filePaths.add(filePathPair.first);
                                        
                    boolean success = _nativeNVSL.startCheckConsistency(filePaths, voiceprint.audioType.frequency, audioListener);
                    
                    // On failure the new recording and any dump are deleted, and code 9 is
                    // reported on the callback handler.
                    if (success == false) {
                        Logger.error(this, "Unable to start audio consistency check.");
                        _fileManager.delete(filePathPair.first);
                        if(filePathPair.second != null) {
                            _fileManager.delete(filePathPair.second);
                        }
                        _mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handleError(new NVSLError(9));
                            }
                        });
                        return;
                    }
                    _mainThreadHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            // On success the pair goes to the inner listener, which adds it to the
                            // voiceprint and starts enrollment.
                            if(innerListener != null) {
                                innerListener.onConsistencyCheckComplete(voiceprint, filePathPair);
                            }
                        }
                    });
                }
            });
        }

        
        
        /**
         * Clearing _started lets poll return once the queue is empty; with isCancel the native
         * engine is also cancelled through its cancel call.
         */
        void stop(boolean isCancel) {
            _started = false;

            if (isCancel) {
                _nativeNVSL.cancel();
            }
        }
        
        void cancel() {
            stop(true);
            // Code 0 reaches the listener only if this object is still current; otherwise
            // handleError ignores it.
            handleError(new NVSLError(0));
        }
        
        /**
         * Posted so that the cancel and code 3 happen on the callback handler, like other listener
         * calls.
         */
        private void handleStartError() { 
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    stop(true);
                    handleError(new NVSLError(3)); 
                }
            });
        }
        
        // NOTE: this may be called after Identification has been cancelled...
        private void handleResult(NVSLResult result) {
            // Stale results are dropped. A final result clears both the listener and the current
            // slot, while partial results keep the operation active.
            if (_currentIdentification != this) return;

            ResultListener resultListener = _resultListener;
            if(resultListener != null) {
                resultListener.onResult(result);
            }
            
            //release listener
            if(result.isFinal()) {
                _resultListener = null;
                _currentIdentification = null;
            }            
        }
        
        private void handleError(NVSLError error) {
            // The current slot is cleared before the listener runs, so each operation reports at
            // most one error and a listener may start a new operation from onError.
            if (_currentIdentification != this) return;
            
            _currentIdentification = null;
            
            if(_isAdaptation) {
                EnrollmentListener enrollListener = _enrollmentListener;
                if(enrollListener != null) {
                    enrollListener.onError(error);
                    _enrollmentListener = null;
                }
            }else {
                ResultListener resultListener = _resultListener;
                if(resultListener != null) {
                    resultListener.onError(error);
                    _resultListener = null;
                }
            }
        }
        
        /**
         * Ends an enrollment or adaptation successfully; like handleError, it clears the current
         * slot first and calls the listener at most once.
         */
        private void handleAdaptationStep() {
            if (_currentIdentification != this) return;
            
            _currentIdentification = null;
            
            EnrollmentListener enrollListener = _enrollmentListener;
            if(enrollListener != null) {
                enrollListener.onComplete();
                _enrollmentListener = null;
            }
        }
        
        /**
         * Blocks the calling thread, sleeping wait per round, until audio is buffered or _started
         * is cleared. It still returns true after a stop if audio remains, so buffered audio is
         * drained.
         */
        private boolean poll(long wait) {
            while(_started && _currentAudioChunk == null && _audioQueue.isEmpty()) {
                ThreadUtils.sleep(wait);
            }
            
            return (_currentAudioChunk != null || _audioQueue.size() > 0);
        }
        
        /**
         * Hands out at most maxAudioShortSize shorts at a time, splitting queued chunks. For a
         * 500-short chunk and 160 requested: slices start at 0, 160 and 320, and the fourth call
         * returns the 20-short tail and clears the chunk.
         */
        private AudioChunk getNextAudioChunk(int maxAudioShortSize) {
            AudioChunk chunk = _currentAudioChunk;
            if(chunk != null) {
                if(_currentAudioChunkOffset + maxAudioShortSize < chunk.audioShorts.length) {
                    short[] shorts = new short[maxAudioShortSize];
                    
                    System.arraycopy(_currentAudioChunk.audioShorts, _currentAudioChunkOffset, shorts, 0, shorts.length);
                    
                    _currentAudioChunkOffset += shorts.length;
                    
                    return new AudioChunk(_currentAudioChunk.audioType, shorts);
                } else if(_currentAudioChunkOffset < chunk.audioShorts.length) {
                    short[] shorts = new short[chunk.audioShorts.length - _currentAudioChunkOffset];
                    
                    System.arraycopy(_currentAudioChunk.audioShorts, _currentAudioChunkOffset, shorts, 0, shorts.length);
                    
                    chunk = new AudioChunk(_currentAudioChunk.audioType, shorts);
                    
                    _currentAudioChunk = null;
                    _currentAudioChunkOffset = 0;
                    
                    return chunk;
                }
            }
            
            // The current chunk is used up or absent, so the next queued chunk becomes current and
            // the method recurses once to slice it; an empty queue gives null.
            _currentAudioChunkOffset = 0;
            _currentAudioChunk = _audioQueue.peek();            
            if(_currentAudioChunk != null) {
                _audioQueue.remove();
                return getNextAudioChunk(maxAudioShortSize);
            } else {
                return null;
            }
        }

        private void handleNewAudio(AudioSource<AudioChunk> audioSource) {
            // Audio from a source still attached to an operation that is no longer current is
            // logged and not queued.
            if (Identification.this != _currentIdentification) {
                Logger.warn(this, "Got audio for old identification/enrollment/adaption");
                return;
            }
            // Takes every chunk the source holds for this sink in one call.
            _audioQueue.addAll(audioSource.getAllAudioChunksForSink(this));
            
        }
        
        @Override
        public void chunksAvailable(AudioSource<AudioChunk> audioSource) {
            handleNewAudio(audioSource);
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> audioSource) {
            // Dropped frames stop the native operation and end the current identification with
            // error 1. Notices from an old identification are ignored.
            if (Identification.this != _currentIdentification) return;
            
            stop(true);
            handleError(new NVSLError(1));
        }
        
        @Override
        public void sourceClosed(AudioSource<AudioChunk> audioSource) {
            // A closed source only clears _started, so queued audio still drains and native can
            // finish normally.
            if (Identification.this != _currentIdentification) return;
            
            stop(false);
        }
        
        /**
         * Chains the enrollment steps after each check finishes on the callback handler.
         */
        NVSLInnerListener _innerListener = new NVSLInnerListener() {

            @Override
            public void onAudioCheckComplete(NVSLVoiceprint voiceprint,
                    Pair<String, String> filePathPair) {

                if (Identification.this == _currentIdentification) {
                    // In TI_MODE the new recording replaces every earlier segment and enrollment
                    // starts directly; otherwise a consistency check against the previous segment
                    // runs first.
                    if(NVSLIdentifierBase.this._eMode == EnrollmentMode.TI_MODE) {
                        voiceprint.clearAllAudioSegs(_fileManager);
                        voiceprint.addAudioSegFile(filePathPair, voiceprint.audioType);
                        _currentIdentification.startEnrollingInternal(voiceprint, voiceprint.isAdaptation());
                    } else {
                        _currentIdentification.startConsistencyCheck(voiceprint, filePathPair, _innerListener);
                    }
                } else {
                    // A stale step reports code 8 straight to this object's enrollment listener,
                    // bypassing handleError and its current-operation check.
                    if(_enrollmentListener != null) {
                        _enrollmentListener.onError(new NVSLError(8)); 
                    }
                }
            }
            
            @Override
            public void onConsistencyCheckComplete(NVSLVoiceprint voiceprint,
                    Pair<String, String> filePathPair) {

                // The segment is added to the voiceprint before the current-operation check, so a
                // stale check still records its file.
                voiceprint.addAudioSegFile(filePathPair, voiceprint.audioType);
                Logger.debug(this, "audio consistency check ok, file: [" + filePathPair +"] added to voiceprint");
                
                if (Identification.this == _currentIdentification) {
                    _currentIdentification.startEnrollingInternal(voiceprint, voiceprint.isAdaptation());
                } else {
                   // A stale consistency check reports code 9 directly, without clearing the
                   // listener.
                   if(_enrollmentListener != null) {
                       _enrollmentListener.onError(new NVSLError(9)); 
                   }
                }
            }
        };
    }
    
    /**
     * Immutable copy of the config's audio thresholds; startAudioCheck compares the final audio
     * info against them.
     */
    private class AudioBounds {
        final float minAudioLength;
        final float maxAudioLength;
        final float minSpeechLength;
        final float maxSpeechLength;
        final float audioNoisyThreshold;
        final float audioSoftThreshold;
        final float audioLoudThreshold;
        AudioBounds(float minAudioLength, float maxAudioLength, float minSpeechLength,
            float maxSpeechLength, float audioNoisyThreshold, float audioSoftThreshold,
            float audioLoudThreshold) {
                this.minAudioLength = minAudioLength;
                this.maxAudioLength = maxAudioLength;
                this.minSpeechLength = minSpeechLength;
                this.maxSpeechLength = maxSpeechLength;
                this.audioNoisyThreshold = audioNoisyThreshold;
                this.audioSoftThreshold = audioSoftThreshold;
                this.audioLoudThreshold = audioLoudThreshold;
        }
           

    }

    /**
     * Inputs for noise-mixed recording: the chosen noise file, the random value, the degradation
     * level, and the path where native writes the mixed audio.
     */
    private class NoiseSumParam {
        final String noisyFilename;
        final int rand;
        final int degradationLevel;
        final String audioNoiseDumpFile;

        NoiseSumParam(String noisyFilename, int rand, int degradationLevel, String audioNoiseDumpFile) {
            this.noisyFilename = noisyFilename;
            this.rand = rand;
            this.degradationLevel = degradationLevel;
            this.audioNoiseDumpFile = audioNoiseDumpFile;
        }
    }

    /**
     * Internal chaining callbacks, invoked on the callback handler once an audio check or
     * consistency check succeeds.
     */
    private static interface NVSLInnerListener {
        void onAudioCheckComplete(NVSLVoiceprint voiceprint, Pair<String, String> filePathPair);

        void onConsistencyCheckComplete(NVSLVoiceprint voiceprint, Pair<String, String> filePathPair);
    }

    /**
     * Selects the enrollment chain: TI_MODE goes from audio check straight to enrollment, TD_MODE
     * adds a consistency check in between.
     */
    private static enum EnrollmentMode {
        TI_MODE,
        TD_MODE;
    }
}
