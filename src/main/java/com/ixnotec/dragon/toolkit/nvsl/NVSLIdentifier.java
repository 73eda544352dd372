/*
 * Declares the contract of a speaker-recognition identifier. The caller initializes it with an
 * NVSLConfig and runs enrollment, adaptation, identification or language detection, each reading
 * from an AudioSource, then releases it. Every task reports signal measures through a
 * SignalListener and its outcome through an EnrollmentListener or a ResultListener. Groups are
 * created, saved and deleted with their outcome reported through a GroupListener.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;

import java.util.List;

/**
 * Speaker enrollment, speaker identification and spoken-language detection. Create one with
 * {@link NVSLIdentifierFactory#createNVSLIdentifier}; the listeners are called on the main thread.
 */
public abstract class NVSLIdentifier {

    public interface InitializeListener {
        /**
         * The identifier being loaded is passed back; success is false when initialization with
         * the given config failed.
         */
        void onLoaded(NVSLIdentifier identifier, boolean success);
    }

    public interface ReleaseListener {
        void onReleased(NVSLIdentifier identifier);
    }

    public interface SignalListener {
        void onUpdate(NVSLAudioInfo audioInfo);
    }

    /**
     * Used by both startEnrollment and startAdaptation, which report errors and completion here.
     */
    public interface EnrollmentListener {
        void onError(NVSLError error);

        void onComplete();
    }

    /**
     * Shared by identification and language detection: results and NVSLError values of those tasks
     * arrive here.
     */
    public interface ResultListener {
        void onResult(NVSLResult result);

        void onError(NVSLError error);
    }

    public interface GroupListener {
        /**
         * Gets the group that was created, saved or deleted, with success telling whether that
         * operation worked.
         */
        void onDone(NVSLGroup group, boolean success);
    }

    public abstract void enableVerboseAndroidLogging(boolean enable);

    public abstract void initialize(NVSLConfig config, InitializeListener listener);

    /**
     * Takes no listener, so the caller gets no callback when loading finishes.
     */
    public abstract void initialize(NVSLConfig config);

    public abstract void release(ReleaseListener listener);

    /**
     * Takes no listener, so the caller gets no callback when release finishes.
     */
    public abstract void release();

    public abstract void stopListening();

    public abstract void cancel();

    /**
     * Enrolls the given voiceprint from the audio the source delivers.
     */
    public abstract void startEnrollment(AudioSource<AudioChunk> audioSource, NVSLVoiceprint voiceprint,
            SignalListener signalListener, EnrollmentListener listener);

    /**
     * The same as the overload above, with EnrollParam passed in as well.
     */
    public abstract void startEnrollment(AudioSource<AudioChunk> audioSource, NVSLVoiceprint voiceprint,
            EnrollParam enrollParam, SignalListener signalListener, EnrollmentListener listener);

    /**
     * Adapts an existing voiceprint with more audio and reports through the same listener type as
     * enrollment.
     */
    public abstract void startAdaptation(AudioSource<AudioChunk> audioSource, NVSLVoiceprint voiceprint,
            SignalListener signalListener, EnrollmentListener listener);

    /**
     * There are four identification overloads: the candidates come either from an explicit
     * voiceprint list or from a group, and each form exists with or without an IdentifyParam.
     */
    public abstract void startIdentification(AudioSource<AudioChunk> audioSource, List<NVSLVoiceprint> voiceprints,
            SignalListener signalListener, ResultListener listener);

    public abstract void startIdentification(AudioSource<AudioChunk> audioSource, NVSLGroup group,
            SignalListener signalListener, ResultListener listener);

    public abstract void startIdentification(AudioSource<AudioChunk> audioSource, List<NVSLVoiceprint> voiceprints,
            IdentifyParam identifyParam, SignalListener signalListener, ResultListener listener);

    public abstract void startIdentification(AudioSource<AudioChunk> audioSource, NVSLGroup group,
            IdentifyParam identifyParam, SignalListener signalListener, ResultListener listener);

    /**
     * Needs no voiceprints; its outcome goes to the same ResultListener type as identification.
     */
    public abstract void startLanguageDetection(AudioSource<AudioChunk> audioSource, SignalListener signalListener,
            ResultListener listener);

    /** Loads the group from its meta file, or creates it and its directory. */
    public abstract void createGroup(String groupId, GroupListener listener);

    /** Deletes the group's speakers with their files, its meta file and its directory. */
    public abstract void deleteGroup(NVSLGroup group, GroupListener listener);

    public abstract void saveGroup(NVSLGroup group, GroupListener listener);
}
