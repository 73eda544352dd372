/*
 * Connects Java callers to a native speaker-recognition library that is loaded once, when the
 * class is initialised. createNVSL builds a native instance and keeps its handle in nvslInstance.
 * Each start method checks that handle, stores the listeners for its task and passes its arguments
 * to the matching native call. The native side reports back through one InputDeviceListener made
 * in createNVSL, which hands each event to whichever listeners the latest start call stored. A
 * caller therefore creates the instance, starts a task, may cancel it, and finally calls
 * destroyNVSL to release the handle.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.List;

class NativeNVSLImpl implements NativeNVSL {

    /**
     * Stays true unless the static block catches an UnsatisfiedLinkError; that error is logged and
     * not rethrown, so the class still initialises with this flag set to false.
     */
    static boolean LOAD_LIBRARY_SUCCESS = true;

    static {
        try {
            System.loadLibrary("dmt_nvsl");
        } catch (UnsatisfiedLinkError e) {
            Logger.error(NativeNVSLImpl.class, "Failed to load native library.", e);
            LOAD_LIBRARY_SUCCESS = false;
        }
    }

    /**
     * Integer codes matching the native return values; this class compares results only against
     * OK, and any other value counts as failure (createNVSL logs the raw number).
     */
    public class Status {
        // The operation has succeeded.
        public static final int OK = 0;
        // Invalid function argument.
        public static final int ARGUMENT_ERROR = 1;
        // Memory allocation error
        public static final int MEMORY_ERROR = 2;
        // File error
        public static final int FILE_ERROR = 3;
        // Errors related to the flow of API calls
        public static final int CALLFLOW_ERROR = 4;
        // Generic system call error.
        public static final int SYSTEMCALL_ERROR = 5;
        public static final int HANDLE_ERROR = 6;
        // Other internal errors
        public static final int INTERNAL_ERROR = 7;
        // Audio errors
        public static final int AUDIO_ERROR = 8;
        // Configuration set errors
        public static final int CONF_ERROR = 9;
        public static final int NOISEADD_ERROR = 10;
        public static final int OTHER_ERROR = 11;
    }

    /**
     * Integer task codes; startAudioCheck forwards its taskType argument to the native call
     * unchanged.
     */
    public class TaskType {
        public static final int SPK_ID_TASK = 0;
        public static final int SPK_ENR_TASK = 1;
        public static final int SPK_ID_CALIBRATION_TASK = 2;
        public static final int SPK_SEGME_TASK = 3;
        public static final int MULTI_SPK_ID_TASK = 4;
        public static final int LANGUAGE_ID_TASK = 5;
        public static final int LANGUAGE_ID_PREPROCESSING_TASK = 6;
    }

    /**
     * Handle to the native instance; zero means none exists, every start method returns false
     * while it is zero, and cancel then does nothing.
     */
    private long nvslInstance;

    /**
     * Replaced by each start call and read by the native callbacks at the moment they fire, so
     * events always go to the listeners of the most recently started task.
     */
    private NVSLAudioListener _audioListener;
    private NVSLResultListener _resultListener;

    private FileManager _fileManager;

    public NativeNVSLImpl(FileManager fileManager) {
        _fileManager = fileManager;
    }

    @Override
    public boolean createNVSL(NVSLConfig config) {
        // Any earlier instance is released first so its native handle is not lost when
        // nvslInstance is overwritten; on a first call this only logs a warning. A null config
        // still destroys the old instance and then returns false.
        destroyNVSL();

        if (config != null) {
            // One-element array used as an out parameter, because the native call returns its
            // status code and can hand the new handle back only through this array.
            long[] nvslInstanceArray = new long[1];
            // The anonymous listener is an inner class of this object, so each callback reads the
            // current _audioListener and _resultListener fields, not the values present at
            // creation.
            int status = nvslCreate(nvslInstanceArray, _fileManager, config, new InputDeviceListener() {
                @Override
                public void onStartAudio(String fileName) {
                    Logger.debug(this, "In onStartAudio().");
                    if (_audioListener != null) {
                        _audioListener.onStartAudioPull(fileName);
                    }
                }
                @Override
                public void onStopAudio(String fileName) {
                    Logger.debug(this, "In onStopAudio().");
                    if (_audioListener != null) {
                        _audioListener.onStopAudioPull(fileName);
                    }
                }
                @Override
                public void onProcessedAudio(AudioInfoJni info) {
                    Logger.debug(this, "In onProcessedAudio().");
                    if (_audioListener != null) {
                        _audioListener.onSignalUpdate(info);
                    }
                }
                // Fills the native buffer from the next audio chunk and returns how many shorts
                // were copied; for example a 320-short buffer and a 160-short chunk copies 160 and
                // returns 160. It returns 0 when no listener is set or no chunk is available.
                @Override
                public int onGetAudio(short[] audioBuffer) {
                    if (_audioListener != null) {
                        AudioChunk audioChunk = _audioListener.onGetAudioChunk(audioBuffer.length);
                        if (audioChunk != null) {
                            int ret = audioChunk.audioShorts.length;
                            System.arraycopy(audioChunk.audioShorts, 0, audioBuffer, 0, ret);
                            return ret;
                        }
                    }
                    return 0;
                }
                @Override
                public void onIdentificationResult(ResultJni result) {
                    Logger.debug(this, "In onIdentificationResult().");
                    if (_resultListener != null) {
                        _resultListener.onIdentificationResult(result);
                    }
                }
                @Override
                public void onCanceled() {
                    Logger.debug(this, "In onCanceled().");
                    if (_audioListener != null) {
                        _audioListener.onCanceled();
                    }
                }
            });
            // Requires both an OK status and a nonzero handle; on either failure nvslInstance
            // stays zero, so later start calls refuse to run.
            if (status == Status.OK && nvslInstanceArray[0] != 0) {
                Logger.debug(this, "Created native NVSL");
                this.nvslInstance = nvslInstanceArray[0];
                return true;
            } else {
                Logger.error(this, "Unable to create native NVSL (error status = " + status + ").");
            }
        }
        return false;
    }

    @Override
    public void destroyNVSL() {
        // Destroying with no instance only warns, which makes repeated destroy calls harmless.
        if (nvslInstance == 0) {
            Logger.warn(this, "Error destroy NVSL: native NVSL does not exist!");
            return;
        }
        nvslDestroy(nvslInstance);
        // Reset so that cancel, destroy and the start methods all see that the instance is gone.
        nvslInstance = 0;
        Logger.debug(this, "Destroyed native NVSL");
    }

    @Override
    public boolean startEnrolling(String vpName, List<String> audioList, int frequency, NVSLAudioListener audioListener) {
        if (nvslInstance == 0) {
            Logger.error(this, "Error starting nvsl enrollment: native NVSL does not exist.");
            return false;
        }
        // The native signature takes a String array; the loop only logs the names, numbered from
        // 1.
        String[] audioArray = audioList.toArray(new String[audioList.size()]);
        Logger.debug(this, "To enroll voiceprint based on the following audio files:");
        int count = 1;
        for (String name : audioArray) {
            Logger.debug(this, "audio file [" + count++ + "]: " + name);
        }

        this._audioListener = audioListener;
        // Enrollment produces no identification results, so any result listener left from an
        // earlier identification is cleared and will not receive callbacks.
        this._resultListener = null;
        return nvslStartEnrolling(nvslInstance, vpName, audioArray, frequency) == Status.OK;
    }

    @Override
    public boolean startAdapting(String vpName, String audioFilePath, int frequency, NVSLAudioListener audioListener) {
        if (nvslInstance == 0) {
            Logger.error(this, "Error starting nvsl enrollment: native NVSL does not exist.");
            return false;
        }

        this._audioListener = audioListener;
        // Adaptation, like enrollment, has no result listener.
        this._resultListener = null;
        return nvslStartAdapting(nvslInstance, vpName, audioFilePath, frequency) == Status.OK;
    }

    @Override
    public boolean startIdentifying(List<String> voiceTagList, int frequency, int maxResults,
            boolean multiIdent, int partialResultTimerMs, NVSLAudioListener audioListener, NVSLResultListener resultListener) {
        if (nvslInstance == 0) {
            Logger.error(this, "Error starting nvsl enrollment: native NVSL does not exist.");
            return false;
        }

        // Returns before the listeners are replaced, so the listeners from the previous task stay
        // in place.
        if (voiceTagList.isEmpty()) {
            Logger.warn(this, "To start identification against no voiceprint");
            return false;
        }

        String[] voiceTagArray = voiceTagList.toArray(new String[voiceTagList.size()]);
        Logger.debug(this, "Starting identification with following voiceprint tags:");
        int count = 1;
        for (String voiceTag : voiceTagArray) {
            Logger.debug(this, "Voiceprint [" + count++ + "]: " + voiceTag);
        }

        this._audioListener = audioListener;
        // Identification is one of the two tasks that keep a result listener, which
        // onIdentificationResult forwards to.
        this._resultListener = resultListener;
        return nvslStartIdentifying(nvslInstance, voiceTagArray, frequency, maxResults, multiIdent, partialResultTimerMs) == Status.OK;
    }

    @Override
    public boolean startDetectingLanguage(int frequency, NVSLAudioListener audioListener, NVSLResultListener resultListener) {
        if (nvslInstance == 0) {
            Logger.error(this, "Error starting nvsl language detection: native NVSL does not exist.");
            return false;
        }

        this._audioListener = audioListener;
        // Language detection also keeps a result listener, so its results arrive through the same
        // onIdentificationResult callback.
        this._resultListener = resultListener;
        return nvslStartDetectingLanuage(nvslInstance, frequency) == Status.OK;
    }
    
    @Override
    public void enableVoconVerboseLogging(boolean enable) {
        // No handle check, because this native call takes no instance and can run before
        // createNVSL.
        nvslEnableVerboseLogging(enable);
    }

    @Override
    public void cancel() {
        // Cancelling with no instance does nothing and logs nothing, unlike the start methods.
        if (nvslInstance != 0) {
            nvslCancel(nvslInstance);
        }
    }

    @Override
    public boolean startCheckConsistency(List<String> audioFiles, int frequency, NVSLAudioListener audioListener) {
        if (nvslInstance == 0) {
            Logger.error(this, "Error starting nvsl consistency check: native NVSL does not exist.");
            return false;
        }
        // The listeners are stored before the size check, so they are replaced even in the
        // single-file case below.
        this._audioListener = audioListener;
        this._resultListener = null;

        // With exactly one file, no native call is made, true is returned and no callbacks follow;
        // an empty list still reaches the native call.
        if (audioFiles.size() == 1) {
            Logger.warn(this, "To check consistency based on only one file");
            return true;
        }

        String[] audioArray = audioFiles.toArray(new String[audioFiles.size()]);

        Logger.debug(this, "Starting consistency check with following audio files:");
        int count = 0;
        for (String file : audioArray) {
            Logger.debug(this, "audio file [" + count++ + "]: " + file);
        }
        return nvslStartCheckConsistency(nvslInstance, audioArray, frequency) == Status.OK;
    }

    @Override
    public boolean startAudioCheck(int frequency, int taskType, String audioFile, NVSLAudioListener audioListener) {
        if (nvslInstance == 0) {
            Logger.error(this, "Error starting nvsl audio check: native NVSL does not exist.");
            return false;
        }
        // Audio checks report only through the audio listener, so the result listener is cleared.
        this._audioListener = audioListener;
        this._resultListener = null;
        // Without noise mixing: null noise file, zero random value and SNR, and no noise dump file.
        return nvslStartAudioCheck(nvslInstance, taskType, frequency, audioFile, null, 0, 0, null) == Status.OK;
    }

    /**
     * Same as the overload above, but the noise file, random value, SNR and dump file are passed
     * to the native call unchanged.
     */
    @Override
    public boolean startAudioCheck(int frequency, int taskType, String audioFile, String noiseFile, int random, int SNR, String noiseDumpFile,
            NVSLAudioListener audioListener) {
        if (nvslInstance == 0) {
            Logger.error(this, "Error starting nvsl audio check: native NVSL does not exist.");
            return false;
        }
        this._audioListener = audioListener;
        this._resultListener = null;
        return nvslStartAudioCheck(nvslInstance, taskType, frequency, audioFile, noiseFile, random, SNR, noiseDumpFile) == Status.OK;
    }

    // private native methods from NVSL JNI library
    private native int nvslCreate(long[] instance, FileManager fileManager, NVSLConfig config, InputDeviceListener callback);

    /**
     * Every native method except nvslCreate and nvslEnableVerboseLogging takes the handle that
     * nvslCreate stored.
     */
    private native void nvslDestroy(long nvslInstance);

    private native int nvslStartEnrolling(long nvslInstance, String voiceId, String[] audioFileNames, int frequency);

    private native int nvslStartAdapting(long nvslInstance, String voiceId, String audioFileName, int frequency);

    private native int nvslStartIdentifying(long nvslInstance, String[] voiceIds, int frequency, int maxResults,
            boolean multiIdent, int partialResultTimerMs);

    /**
     * Called only by startDetectingLanguage, with the handle and the sample frequency.
     */
    private native int nvslStartDetectingLanuage(long nvslInstance, int frequency);

    private native void nvslEnableVerboseLogging(boolean enable);

    private native void nvslCancel(long nvslInstance);

    private native int nvslStartCheckConsistency(long nvslInstance, String[] audioFileNames, int frequency);

    /**
     * The simpler startAudioCheck passes null, 0, 0 and null for the last four arguments.
     */
    private native int nvslStartAudioCheck(long nvslInstance, int taskType, int frequency, String audioFile,
            String backgroundNoiseFile, int random, int SNR, String noiseDumpFile);

    /**
     * Interface the native library calls back on; onGetAudio must return the number of shorts it
     * wrote into the buffer, or 0 when none are available.
     */
    public interface InputDeviceListener {
        void onStartAudio(String fileName);
        void onStopAudio(String fileName);
        void onProcessedAudio(AudioInfoJni signalInfo);
        int onGetAudio(short[] audioData);
        void onIdentificationResult(ResultJni identificationResult);
        void onCanceled();
    }
}
