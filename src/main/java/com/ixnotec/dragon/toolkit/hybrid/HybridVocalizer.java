package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioPipe;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.pipes.BufferingPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.ResamplerPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexDecoderPipe;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.CloudVocalizer;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

import java.util.LinkedList;

import junit.framework.Assert;

/**
 * Performs hybrid speech generation (TTS) by delegating calls to a {@link CloudVocalizer} or to
 * a {@link Vocalizer} depending on the parameters.
 */
public class HybridVocalizer {

    /**
     * {@link Listener} is used to receive callbacks when the TTS generation fails or succeeds.
     */
    public interface Listener {
        /**
         * Called when an error occurs. The TTS will not be played.
         * @param hybridTtsError An error describing the failure.
         */
        void onError(HybridTtsError hybridTtsError);

        /**
         * Called when the TTS generation has succeeded.
         * @param generatedFromCloud Whether the audio came from the cloud TTS or the local one.
         */
        void onSuccess(boolean generatedFromCloud);
    }

    /**
     * This holds one generateTts call: its spec, the outlet pipe already handed to the caller, and
     * the listener to notify.
     */
    private static final class TtsRequest {
        final HybridTtsSpec hybridTtsSpec;
        final AudioPipe<AudioChunk, AudioChunk> pipe;
        final Listener listener;

        public TtsRequest(HybridTtsSpec hybridTtsSpec, AudioPipe<AudioChunk, AudioChunk> pipe, Listener listener) {
            this.hybridTtsSpec = hybridTtsSpec;
            this.pipe = pipe;
            this.listener = listener;
        }
    }

    private final Vocalizer _localVocalizer;
    private final CloudVocalizer _cloudVocalizer;
    /**
     * Requests run one at a time in FIFO order. _currentTtsRequest is non-null while a request is
     * being generated.
     */
    private final LinkedList<TtsRequest> _ttsQueue;
    private final AudioType _outAudioType;
    private SpeexDecoderPipe _decoder;
    private ResamplerPipe _resampler;
    private TtsRequest _currentTtsRequest;

    /**
     * Creates a new HybridVocalizer.
     * @param localVocalizer The representing the local vocalizer, used when an instruction cannot (will not) be sent
     *                       to the cloud.
     * @param cloudServices A CloudServices instance, used for the cloud-based vocalization.
     */
    public HybridVocalizer(Vocalizer localVocalizer, CloudServices cloudServices) {
        Checker.checkArgForNull("localVocalizer", localVocalizer);
        Checker.checkArgForNull("cloudServices", cloudServices);

        _localVocalizer = localVocalizer;
        _cloudVocalizer = new CloudVocalizer(cloudServices);
        _ttsQueue = new LinkedList<TtsRequest>();
        // Every outlet carries this type. Cloud Speex audio is decoded and local audio is
        // resampled before reaching an outlet.
        _outAudioType = AudioType.PCM_16k;
    }

    /**
     * Generates TTS audio and returns an AudioPipe to be connected to a player.
     *
     * The HybridVocalizer handles the engine selection based on the specified TTS specs. If both specs are
     * set, the cloudSpec will be used as the primary one. If any call to the cloud fails, the local TTS spec
     * will be used if it is not null.
     * Note: All audio pipes returned by this class use {@link AudioType#PCM_16k} audio.
     * @param hybridTtsSpec Specification used to generate audio.
     * @param listener Listener notified when generation succeeds or fails.
     * @return an {@link AudioPipe} to be sent to an {@link com.ixnotec.dragon.toolkit.audio.AudioPlayer AudioPlayer}
     */
    public AudioSource<AudioChunk> generateTts(HybridTtsSpec hybridTtsSpec, Listener listener) {
        Checker.checkArgForNull("hybridTtsSpec", hybridTtsSpec);

        // The outlet is returned before any engine starts. It gets its audio source later, once
        // startNext picks an engine for this request.
        final BufferingPipe<AudioChunk> outlet = new BufferingPipe<AudioChunk>(_outAudioType);
        _ttsQueue.add(new TtsRequest(hybridTtsSpec, outlet, listener));
        startNext();
        return outlet;
    }

    private void startNext() {
        // A new request starts only when none is active. Each completion path clears
        // _currentTtsRequest and then calls startNext to drain the queue.
        if (_currentTtsRequest != null || _ttsQueue.isEmpty()) {
            return;
        }
        final TtsRequest request = _ttsQueue.remove();
        final TtsSpec cloudSpec = request.hybridTtsSpec.getCloudSpec();
        final Data.Dictionary localSpec = request.hybridTtsSpec.getLocalSpec();

        Checker.checkArgsForNull("Cloud and local TTS specs ", cloudSpec, localSpec);

        //Do we really want to use this shiny new pipe than forwarding the engine's output directly?
        //Advantages:
        //    Easy disconnection
        //Drawbacks:
        //    Buffering
        final BufferingPipe<AudioChunk> engineBufferingPipe = new BufferingPipe<AudioChunk>(
                        (cloudSpec != null) ? cloudSpec.getAudioType() : _localVocalizer.getAudioType()
        );

        final Vocalizer.TtsListener localTtsListener = new Vocalizer.TtsListener() {
            @Override
            public void ttsGenerationStarted(String text, Object userData, Vocalizer vocalizer) {}

            @Override
            public void ttsGenerationFinished(String text, Object userData, Vocalizer vocalizer, boolean success) {
                // After cancelTts has cleared the request, late engine callbacks are ignored, so a
                // listener is never notified twice.
                if (_currentTtsRequest == null) {
                    return;
                }

                final Listener listener = _currentTtsRequest.listener;

                if(success) {
                    if(listener != null) listener.onSuccess(false);
                } else {
                    // On failure the outlet is detached, so the player receives no partial audio.
                    _currentTtsRequest.pipe.disconnectAudioSource();
                    if(listener != null) listener.onError(new HybridTtsError(null, true));
                }

                _currentTtsRequest = null;
                startNext();
            }

            @Override
            public void ttsStreamingStarted(String text, Object userData, Vocalizer vocalizer) {}

            @Override
            public void ttsStreamingFinished(String text, Object userData, Vocalizer vocalizer) {}
        };

        final CloudVocalizer.Listener cloudListener = new CloudVocalizer.Listener() {
            @Override
            public void onProcessingStarted() {}

            @Override
            public void onSuccess() {
                if (_currentTtsRequest == null) {
                    return;
                }

                final Listener listener = _currentTtsRequest.listener;
                // The decoder or resampler left over from an earlier request is not released: its
                // outlet may still be taking its audio, and it ends when that audio ends.
                //We don't need any fancy resampling here.
                _decoder = new SpeexDecoderPipe();
                // Cloud audio is asserted to be Speex, so it is decoded before reaching the
                // outlet.
                _decoder.connectAudioSource(engineBufferingPipe);
                _currentTtsRequest.pipe.connectAudioSource(_decoder);

                // The request is cleared before notifying. A generateTts call made inside
                // onSuccess can then start right away instead of waiting in the queue.
                _currentTtsRequest = null;
                if(listener != null)
                    listener.onSuccess(true);

                startNext();
            }

            @Override
            public void onError(TransactionError transactionError) {
                if (_currentTtsRequest == null) {
                    return;
                }

                final Listener listener = _currentTtsRequest.listener;
                // This is the fallback to local TTS. _currentTtsRequest stays set, so
                // localTtsListener finishes the request and calls startNext.
                if(localSpec != null) {
                    //Resample the local TTS output to the output audio type
                    _resampler = new ResamplerPipe(_outAudioType);
                    _resampler.connectAudioSource(_localVocalizer.generateTts(localSpec, localTtsListener, null));
                    _currentTtsRequest.pipe.connectAudioSource(_resampler);
                } else {
                    // With no local spec the request fails with the cloud error. That error is
                    // null when no cloud spec was given at all.
                    _currentTtsRequest.pipe.disconnectAudioSource();
                    _currentTtsRequest = null;
                    if(listener != null)
                        listener.onError(new HybridTtsError(transactionError, false));
                    startNext();
                }
            }
        };

        // The request is set before an engine starts, so callbacks that fire right away can still
        // find it.
        _currentTtsRequest = request;

        if(cloudSpec != null) {
            // Only a Speex decoder is chained on cloud success, so cloud audio of any other
            // encoding would reach the outlet undecoded.
            Assert.assertTrue(engineBufferingPipe.getAudioType().encoding == AudioType.Encoding.SPEEX);
            engineBufferingPipe.connectAudioSource(_cloudVocalizer.generateTts(cloudSpec, cloudListener));
        } else {
            // With no cloud spec, the error path is used directly so that the local spec is tried.
            cloudListener.onError(null);
        }
    }

    /**
     * Cancels the current and all pending TTS generation.
     */
    public void cancelTts() {
        cleanupAudioChain();
        _localVocalizer.cancelTts();
        _cloudVocalizer.cancel();

        if(_currentTtsRequest != null) {
            _currentTtsRequest.pipe.disconnectAudioSource();
            if(_currentTtsRequest.listener != null)
                _currentTtsRequest.listener.onError(new HybridTtsError(null, true));
            _currentTtsRequest = null;
        }

        // Each pending request gets an error and a detached outlet, so no caller waits for audio
        // that will never come.
        // The queue is emptied first, so a listener may queue a new request from onError.
        LinkedList<TtsRequest> pendingRequests = new LinkedList<TtsRequest>(_ttsQueue);
        _ttsQueue.clear();
        for (TtsRequest pendingRequest : pendingRequests) {
            pendingRequest.pipe.disconnectAudioSource();
            if(pendingRequest.listener != null)
                pendingRequest.listener.onError(new HybridTtsError(null, true));
        }
    }

    /**
     * This can be called when no chain exists. Fields are nulled, so a repeat call does nothing.
     */
    private void cleanupAudioChain()
    {
        if(_decoder != null) {
            _decoder.disconnectAudioSource();
            _decoder.release();
            _decoder = null;
        }

        if(_resampler != null) {
            _resampler.disconnectAudioSource();
            _resampler.release();
            _resampler = null;
        }
    }
}
