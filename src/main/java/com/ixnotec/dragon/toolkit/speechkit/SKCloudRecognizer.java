/*
 * Runs a single cloud speech recognition turn. Recording starts first, an optional start prompt
 * plays, and then audio flows recorder → energy calculator → Speex encoder → (end pointer when
 * enabled) → cloud recognizer. Three flags drive the life cycle: _started rejects a second start,
 * _stopped makes stopListening run once, and _done, set only by cleanup, makes every late callback
 * a no-op. A result or error from the recognizer may start the matching prompt, then runs cleanup,
 * then reaches the listener. _started is never reset, so each instance recognizes only once.
 */
package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.AudioEnergyCalculatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.EndPointerPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SingleSinkPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingFileRecorderSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

public final class SKCloudRecognizer
{
    /**
     * Only the comparison with NONE matters in start(): any other value, LONG included, adds the
     * end-pointer pipe.
     */
    public static final class EndPointerTypes
    {
        public static final int NONE = 0;

        public static final int LONG = 1;
    }

    /**
     * Keys for setPrompt; a value outside these four is ignored by its switch.
     */
    public static final class PromptTypes
    {
        public static final int START_LISTENING = 0;

        public static final int STOP_LISTENING = 1;

        public static final int RESULT = 2;

        public static final int ERROR = 3;
    }

    /**
     * onListeningStart fires when the pipes are connected, onListeningStop from stopListening, and
     * onResult/onError only after cleanup has set _done.
     */
    public interface Listener
    {
        public void onListeningStart(SKCloudRecognizer sender);

        public void onListeningStop(SKCloudRecognizer sender);

        public void onResult(SKCloudRecognizer sender, CloudRecognitionResult result);

        public void onError(SKCloudRecognizer sender, CloudRecognitionError error);
    }

    private final RecogSpec _recogSpec;
    private final int _endPointerType;
    private final CloudRecognizer _recognizer;
    private final RecorderSource<AudioChunk> _recorder;
    private final AudioEnergyCalculatorPipe _energyCalculator;
    private final SpeexEncoderPipe _speexEncoder;

    private final Listener _listener;

    private boolean _started;
    private boolean _stopped;
    /**
     * Set only inside cleanup and never cleared; the callbacks below test it to drop events that
     * arrive after the turn has ended.
     */
    private boolean _done;

    /**
     * Stays null when end pointing is off, which start() uses to pick the recognizer's audio
     * source.
     */
    private EndPointerPipe _endPointer;

    /**
     * Each prompt slot is nulled once its prompt starts, so each prompt plays at most once per
     * instance.
     */
    private SKPrompt _startListeningPrompt;
    private SKPrompt _stopListeningPrompt;
    private SKPrompt _resultPrompt;
    private SKPrompt _errorPrompt;

    /**
     * The start or stop prompt now playing; stopListening and cleanup cancel it.
     */
    private SKPrompt _currentPrompt;
    private final CloudServices _cloud;

    /**
     * Written by the energy callback and read by getAudioLevel; stays 0 until audio flows through
     * the energy calculator.
     */
    private float _audioEnergyLevel;

    /* package */SKCloudRecognizer(CloudServices cloud,
                                   RecogSpec recogSpec,
                                   int endPointerType,
                                   final String pcmFilePath,
                                   final boolean loopPcmFile,
                                   Listener listener)
    {
        this._cloud = cloud;
        _recognizer = new CloudRecognizer(_cloud);
        // A null path selects the microphone; otherwise the PCM file is streamed, looping when
        // loopPcmFile is set. Both produce 16 kHz PCM.
        if (pcmFilePath == null)
        {
            _recorder = new MicrophoneRecorderSource(AudioType.PCM_16k);
        }
        else
        {
            _recorder = new StreamingFileRecorderSource(AudioType.PCM_16k, pcmFilePath, loopPcmFile);
        }

        _energyCalculator = new AudioEnergyCalculatorPipe(new AudioEnergyListener()
        {
            @Override
            public void onEnergyLevelAvailable(float energyLevel, boolean transitionToVoice)
            {
                _audioEnergyLevel = energyLevel;
            }
        });

        _speexEncoder = new SpeexEncoderPipe();

        _recogSpec = recogSpec;
        _endPointerType = endPointerType;
        _listener = listener;
    }

    /**
     * Prompts are read when their event happens, so a prompt set after that event is never played;
     * passing null clears a slot.
     */
    public void setPrompt(int promptType, SKPrompt prompt)
    {
        switch (promptType)
        {
            case PromptTypes.START_LISTENING:
                _startListeningPrompt = prompt;
                break;
            case PromptTypes.STOP_LISTENING:
                _stopListeningPrompt = prompt;
                break;
            case PromptTypes.RESULT:
                _resultPrompt = prompt;
                break;
            case PromptTypes.ERROR:
                _errorPrompt = prompt;
                break;
        }
    }

    public float getAudioLevel()
    {
        return _audioEnergyLevel;
    }

    /**
     * The recorder starts before the pipeline is built, but audio only enters the pipeline once
     * startListening runs, after the start prompt if one is set.
     */
    public void start()
    {
        Checker.checkState(this, !_started, "Already started");
        Checker.checkState(this, !_done, "Already finished");
        _started = true;
        _stopped = false;

        _recorder.startRecording(new RecorderSource.Listener<AudioChunk>()
        {
            @Override
            public void onStarted(RecorderSource<AudioChunk> recorder)
            {
                if (_done)
                    return;

                if (_startListeningPrompt != null)
                {
                    Logger.debug(SKCloudRecognizer.this, "Recorder started, playing prompt");
                    // The prompt moves into _currentPrompt and its slot is cleared, so
                    // stopListening or cleanup can cancel it while it plays.
                    _currentPrompt = _startListeningPrompt;
                    _startListeningPrompt = null;
                    _currentPrompt.start(new SKPrompt.Listener()
                    {
                        @Override
                        public void onFinished(SKPrompt prompt)
                        {
                            if (_done)
                            {
                                return;
                            }
                            Logger.debug(SKCloudRecognizer.this, "Prompt finished, listening");

                            _currentPrompt = null;
                            // The pipes are connected only here, so audio recorded while the start
                            // prompt plays never reaches the encoder or the recognizer.
                            startListening();
                        }
                    });
                }
                else
                {
                    Logger.debug(SKCloudRecognizer.this, "Recorder started, listening");
                    startListening();
                }
            }

            @Override
            public void onStopped(RecorderSource<AudioChunk> recorder)
            {
            }

            @Override
            public void onError(RecorderSource<AudioChunk> recorder)
            {
            }
        });

        if (_endPointerType != SKCloudRecognizer.EndPointerTypes.NONE)
        {
            _endPointer = new EndPointerPipe(new SpeechDetectionListener()
            {
                @Override
                public void onStartOfSpeech()
                {
                    if (_done)
                    {
                        return;
                    }
                }

                @Override
                public void onEndOfSpeech()
                {
                    if (_done)
                    {
                        return;
                    }
                    Logger.debug(SKCloudRecognizer.this, "End of speech detected, stopping recorder");
                    // Each pipe is detached from its upstream source, end pointer first, so no
                    // further chunks follow end of speech before stopListening asks for the
                    // result.
                    if (_endPointer != null)
                    {
                        _endPointer.disconnectAudioSource();
                    }
                    _speexEncoder.disconnectAudioSource();
                    _energyCalculator.disconnectAudioSource();
                    stopListening();
                }
            });
            // The end pointer reads encoded frames, so it sits downstream of the encoder and feeds
            // the recognizer.
            _endPointer.connectAudioSource(_speexEncoder);

        }

        // Example: with EndPointerTypes.NONE, _endPointer is null and the recognizer reads
        // straight from _speexEncoder.
        SingleSinkPipe pipe = _endPointer;
        _recognizer.startRecognition(_recogSpec, pipe == null ? _speexEncoder : pipe, new CloudRecognizer.Listener()
        {
            @Override
            public void onTransactionIdGenerated(String transactionId)
            {
            }

            @Override
            public void onResult(CloudRecognitionResult result)
            {
                if (_done)
                {
                    return;
                }

                Logger.debug(SKCloudRecognizer.this, "Result received");
                // The result prompt starts with no listener and is not stored in _currentPrompt,
                // so the cleanup below does not cancel it and it plays to its end.
                if (_resultPrompt != null)
                {
                    _resultPrompt.start(null);
                    _resultPrompt = null;
                }
                // cleanup runs before the listener, so _done is already true there and a call to
                // cancel() from the listener returns at once.
                cleanup();
                _listener.onResult(SKCloudRecognizer.this, result);
            }

            @Override
            public void onError(CloudRecognitionError error)
            {
                Logger.debug(SKCloudRecognizer.this, "Error received");
                // The error prompt is skipped once done, but cleanup and the listener call run in
                // either case, so an error after cancel() still reaches onError.
                if (!_done)
                {
                    if (_errorPrompt != null)
                    {
                        _errorPrompt.start(null);
                        _errorPrompt = null;
                    }
                }
                cleanup();
                _listener.onError(SKCloudRecognizer.this, error);
            }
        });
    }

    /**
     * Requires start(); a repeated call returns at once through _stopped. Called by the end
     * pointer on end of speech or by the client.
     */
    public void stopListening()
    {
        Checker.checkState(this, _started, "Not started yet");
        if (_stopped)
        {
            return;
        }

        Logger.debug(this, "Stopping recorder");
        _stopped = true;
        if (!_done)
        {
            // The recognizer is told to produce its result before the recorder stops; the result
            // then comes through onResult in start().
            _recognizer.processResult();
            _recorder.stopRecording();
        }
        else
        {
            Logger.warn(this, "current recognition has been already processed");
        }

        // Fires even when the turn is already done, but only on the first call.
        _listener.onListeningStop(this);
        // The stop prompt replaces any prompt still playing. Cancelling the start prompt clears
        // its listener, so its onFinished never calls startListening(); with no stop prompt the
        // start prompt is cancelled all the same.
        if (_currentPrompt != null && _stopListeningPrompt == null)
        {
            _currentPrompt.cancel();
            _currentPrompt = null;
        }
        if (_stopListeningPrompt != null)
        {
            if (_currentPrompt != null)
            {
                _currentPrompt.cancel();
            }

            _currentPrompt = _stopListeningPrompt;
            _stopListeningPrompt = null;

            _currentPrompt.start(new SKPrompt.Listener()
            {
                @Override
                public void onFinished(SKPrompt prompt)
                {
                    // A stale callback from a prompt that was replaced, or one arriving after
                    // cleanup, must not clear the current slot.
                    if (_done || prompt != _currentPrompt)
                    {
                        return;
                    }

                    _currentPrompt = null;
                }
            });
        }
    }

    /**
     * Tears everything down without calling any listener method; a second call does nothing.
     */
    public void cancel()
    {
        if (_done)
        {
            return;
        }
        Logger.debug(this, "Canceling");
        cleanup();
    }

    /**
     * The encoder's downstream side was already connected in start(), so this closes the chain
     * from the recorder to the recognizer.
     */
    private void startListening()
    {
        _energyCalculator.connectAudioSource(_recorder);
        _speexEncoder.connectAudioSource(_energyCalculator);
        _listener.onListeningStart(this);
    }

    /**
     * Runs once, guarded by _done. It cancels the playing prompt, drops unplayed prompts, stops
     * the recorder, cancels the recognizer and releases the encoder.
     */
    private void cleanup()
    {
        if (!_done)
        {
            _done = true;
            if (_currentPrompt != null)
            {
                _currentPrompt.cancel();
                _currentPrompt = null;
            }
            _startListeningPrompt = null;
            _stopListeningPrompt = null;
            _resultPrompt = null;
            _errorPrompt = null;
            _recorder.stopRecording();
            _recognizer.cancel();
            _speexEncoder.release();
        }
    }
}
