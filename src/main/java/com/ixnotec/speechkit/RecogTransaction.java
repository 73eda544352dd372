/*
 * Runs one speech recognition request against the cloud recognizer and reports its progress to a
 * Transaction.Listener. The constructor picks an audio source (a PCM_16k microphone or a supplied
 * Audio), attaches an energy pipe to it and builds the RecogSpec. Recording then starts either at
 * once or when the start earcon finishes playing. startRecording chains recorder, energy pipe,
 * Speex encoder and, with detection on, an end-pointer into the CloudRecognizer, whose callbacks
 * return to onResult and onError. Recorder, end-pointer, energy and player callbacks keep
 * _isRecording, _isCancelled and _energyLevel current, and those flags decide when recording is
 * stopped and which earcon plays.
 */
package com.ixnotec.speechkit;

import android.util.Log;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.AudioEnergyCalculatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.EndPointerPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResultManager;
import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;
import com.ixnotec.speechkit.internal.exception.InterpretationFailureException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This one object is the listener for every stage it drives: cloud results and errors, recorder
 * start, stop and failure, speech start and end, energy levels and earcon playback.
 */
class RecogTransaction implements
        Transaction,
        CloudRecognizer.Listener,
        RecorderSource.Listener<AudioChunk>,
        SpeechDetectionListener,
        AudioEnergyListener,
        AudioPlayer.Listener {

    private SessionImpl _session;
    private Transaction.Listener _transactionListener;
    private Transaction.Options _options;

    private ResultParser _resultParser;
    private RecorderSource<AudioChunk> _recorderSource;
    private AudioEnergyCalculatorPipe _audioEnergyPipe;
    private SpeexEncoderPipe _speexEncoderPipe;
    private EndPointerPipe _endPointerPipe;
    private String _serviceId;
    private JSONObject _appServerData;
    /**
     * Last peak power reported by the energy pipe, returned by getAudioLevel; it stays 0 until the
     * first report.
     */
    private float _energyLevel;
    // Flag whether or not we are recording (or about to record in the case of earcons)
    private boolean _isRecording;
    // Flag whether the transaction was cancelled
    private boolean _isCancelled;

    /**
     * Optional outside listener that receives forwarded playback events; while it is null they are
     * only used internally.
     */
    private AudioPlayer.Listener _audioPlayerListener;

    private AudioPlayer _audioPlayer;

    private static String TAG = "RecogTransaction";

    private RecogSpec _recogSpec;

    private CloudRecognizer _cloudRecognizer;

    /**
     * Value passed to the Speex encoder as its seventh argument when the detection type is Short;
     * LONG_DETECTION is used for any other type except None.
     */
    private final int SHORT_DETECTION = 25;
    private final int LONG_DETECTION = 50;

    // The max round trip time for a transaction, in milliseconds.
    private final int TRANSACTION_TIMEOUT_MS = 60000;

    /**
     * Instantiates a new recog transaction.
     *
     * @param serviceId     is the ASR application ID.
     * @param appServerData is the Recognition application server data.
     * @param audio         is a pre-recorded audio to recognize, or null to record from the microphone.
     * @throws RecognitionException
     */
    RecogTransaction(final SessionImpl session, final Transaction.Options options, final Transaction.Listener listener,
                     final String serviceId, final JSONObject appServerData, final Audio audio)
            throws RecognitionException {
        _cloudRecognizer = new CloudRecognizer(session.getCloudServices());
        _session = session;
        _transactionListener = listener;
        _serviceId = serviceId;
        _appServerData = appServerData;
        _energyLevel = 0;
        _isRecording = false;
        _isCancelled = false;

        _resultParser = new ResultParser();
        _options = options;

        if (audio == null) {
            // Recording audio from the microphone.
            _recorderSource = new MicrophoneRecorderSource(AudioType.PCM_16k);
        } else {
            // Recording audio from a file. Wrap the file in a RecorderSource.
            try {
                // If the file cannot be opened, the constructor reports onError and returns here,
                // so no pipe, spec or recording is set up and the caller gets no exception.
                _recorderSource = audio.getBurstFileRecorderSource();
            } catch (FileNotFoundException e) {
                Logger.error(this, "Could not load Audio file for recognition");
                playErrorEarcon();
                if (_transactionListener != null) {
                    _transactionListener.onError(this,
                            "Could not load Audio file for recognition",
                            new ServerException(e.getMessage()));
                }
                return;
            }
        }

        // Create a pipe for audio energy to pass through
        _audioEnergyPipe = new AudioEnergyCalculatorPipe(this);
        // The energy pipe is attached to the source now so that startRecording can later chain the
        // encoder onto it.
        _audioEnergyPipe.connectAudioSource(_recorderSource);

        // Create the request header info object
        _recogSpec = createRecogSpec(_options);

        // With a start earcon, a player is built and started and the earcon queued, and recording
        // waits for onFinishedPlaying. Without one, recording starts now and no player exists, so
        // every later earcon is skipped.
        if (_options.getStartEarcon() != null) {
            _audioPlayer = AudioPlayerFactory.instance().buildAudioPlayer();
            _audioPlayer.setListener(this);
            _audioPlayer.play();
            playStartEarcon();
        } else {
            startRecording();
        }
    }

    /**
     * Called either from the constructor or from onFinishedPlaying after the start earcon. It
     * needs the energy pipe and _recogSpec to exist already, because it chains onto the former and
     * sends the latter.
     */
    private void startRecording() {
        _isRecording = true;
        _recorderSource.startRecording(this);
        DetectionType detectionType = _options.getDetection();

        // If there is a detection set up
        if (detectionType != DetectionType.None) {
            int detectionTimeoutMs;
            if (detectionType == DetectionType.Short) {
                detectionTimeoutMs = SHORT_DETECTION;
            } else {
                detectionTimeoutMs = LONG_DETECTION;
            }

            // The first encoder argument is 1 here and 0 in the branch without detection. The
            // end-pointer reads the encoder output and reports speech start and end back to this
            // object, and onEndOfSpeech stops recording.
            _speexEncoderPipe = new SpeexEncoderPipe(1, 0, 50, 15, 7, 0,
                    detectionTimeoutMs, 5, 35);
            _endPointerPipe = new EndPointerPipe(this);
            _speexEncoderPipe.connectAudioSource(_audioEnergyPipe);
            _endPointerPipe.connectAudioSource(_speexEncoderPipe);

            // The recognizer reads from the last pipe in the chain, so with detection it receives
            // end-pointed audio, and without detection it reads the encoder directly.
            _cloudRecognizer.startRecognition(_recogSpec, _endPointerPipe, this);

        } else {
            // There is no end of phrase detection.
            _speexEncoderPipe = new SpeexEncoderPipe(0, 0, 50, 15, 7, 0, 50, 5, 35);
            _speexEncoderPipe.connectAudioSource(_audioEnergyPipe);

            _cloudRecognizer.startRecognition(_recogSpec, _speexEncoderPipe, this);
        }

        // Runs after the pipes are connected and the recognition has been started with the spec.
        _cloudRecognizer.processResult();
    }

    @Override
    public void cancel() {
        // Stops both the cloud request and the recorder; Bluetooth support is released only
        // through stopRecording.
        _cloudRecognizer.cancel();
        _recorderSource.stopRecording();
    }

    @Override
    public com.ixnotec.speechkit.Session getSession() {
        return _session;
    }

    @Override
    public String getSessionID() {
        return _session.getCloudServices().getSessionID();
    }

    @Override
    public float getAudioLevel() {
        return _energyLevel;
    }

    @Override
    public void stopRecording() {
        // Stopping the source leads to onStopped, which clears _isRecording, plays the stop earcon
        // and notifies the listener.
        _recorderSource.stopRecording();
        DeviceManager.getInstance().releaseBluetoothSupport();
    }

    /**
     * Transaction has generated a recognition result.
     *
     * @param result the result
     */
    @Override
    public void onResult(final CloudRecognitionResult result) {
        // Listener order per result: onRecognition, onInterpretation, onServiceResponse, then
        // onSuccess for a final result. An interpretation failure reports onError and returns, so
        // a final result then gets no onSuccess; its capture is still stopped.
        Data.Dictionary dictionary = result.getDictionary();

        // Recognition
        Recognition recognition = createRecognitionFromResult(result);
        // A null recognition, from an unknown format or missing fields, is not reported, and the
        // interpretation step still runs.
        if (recognition != null && _transactionListener != null) {
            _transactionListener.onRecognition(this, recognition);
        }

        // Interpretation
        Interpretation interpretation;
        try {
            interpretation = _resultParser.createInterpretationFromResult(dictionary);
        } catch (InterpretationFailureException e) {
            // On a failed interpretation the error earcon plays and onError is sent even for a
            // partial result; recording is stopped only when the result is final.
            if (!result.isFinal()) {
                Logger.error(this, "Intepretation error on a response which is not the final response.");
            }
            if (result.isFinal() && _isRecording) {
                stopRecording();
            }
            playErrorEarcon();
            if (_transactionListener != null) {
                _transactionListener.onError(this, "Check your request parameters", new ServerException(e.getMessage()));
            }
            return;
        }
        if (interpretation != null && _transactionListener != null) {
            _transactionListener.onInterpretation(this, interpretation);
        }

        // Service response
        JSONObject obj = _resultParser.createServiceResponse(dictionary);
        // The service response is forwarded whenever the parser finds one, on partial results as
        // well as final ones.
        if (obj != null) {
            if (_transactionListener != null) {
                _transactionListener.onServiceResponse(this, obj);
            }
        }

        // Recording may already have stopped through end-of-speech detection, so it is stopped
        // here only if still active.
        if (result.isFinal()) {
            if (_isRecording) {
                stopRecording();
            }
            if (_transactionListener != null) {
                _transactionListener.onSuccess(this, null);
            }
        }
    }

    /**
     * This callback informs the client that an error was returned by the ASR engine.
     *
     * @param error
     */
    @Override
    public void onError(final CloudRecognitionError error) {
        // Only a top-level error type of 0 is examined. Any other type yields an empty message
        // with the default prompt. With no listener set, only the recorder is stopped.
        String errorMsg;
        String promptMsg;

        if (_transactionListener != null) {
            promptMsg = "Verify network connection and that your parameters are set properly"; // default prompt
            // The message depends on the transaction error type. For example, TYPE_CONNECTION with
            // no error text and no prompt gives the 'connection' message with the default prompt,
            // while text or a prompt supplied in the error replaces them.
            switch (error.getType()) {
                case CloudRecognitionError.TYPE_TRANSACTION_ERROR:
                    switch (error.getTransactionError().getType()) {
                        case TransactionError.TYPE_SECURITY:
                            errorMsg = "A 'security' error occurred during the transaction";
                            break;
                        case TransactionError.TYPE_CANCEL:
                            // A cancel clears the prompt and sets _isCancelled before recording is
                            // stopped, so playStopEarcon skips the stop earcon and the cancel
                            // earcon plays instead of the error earcon.
                            promptMsg = "";
                            errorMsg = "The transaction was cancelled";
                            _isCancelled = true;
                            break;
                        case TransactionError.TYPE_CONNECTION:
                            errorMsg = "A 'connection' error occurred during the transaction";
                            break;
                        case TransactionError.TYPE_RETRY:
                            errorMsg = "A 'retry' error occurred during the transaction";
                            break;
                        case TransactionError.TYPE_QUERY:
                            errorMsg = "A 'query' error occurred during the transaction";
                            break;
                        case TransactionError.TYPE_UNKNOWN:
                            errorMsg = "An 'unknown' error occurred during the transaction";
                            break;
                        default:
                            errorMsg = "";
                            break;
                    }

                    // If there was a more specific error detail, use that instead.
                    String transactionErrorText = error.getTransactionError().getErrorText();
                    // A null error text keeps the message picked by type, and a null prompt keeps
                    // the default or the empty cancel prompt.
                    if (transactionErrorText != null) {
                        errorMsg = transactionErrorText;
                    }
                    // If there is a prompt set, use that as the returned message - this can be user presented.
                    String transactionErrorPrompt = error.getTransactionError().getPrompt();
                    if (transactionErrorPrompt != null) {
                        promptMsg = transactionErrorPrompt;
                    }
                    break;
                default:
                    errorMsg = "";
                    break;
            }
            // Recording is stopped before the earcon and the listener call, so the listener sees
            // the recorder already shutting down.
            if (_isRecording) {
                stopRecording();
            }

            if (_isCancelled) {
                playCancelEarcon();
            } else {
                playErrorEarcon();
            }
            _transactionListener.onError(this,
                    promptMsg, new RecognitionException(errorMsg));
        } else if (_isRecording) {
            stopRecording();
        }
    }

    /**
     * Custom RecorderSource.Listener interface.
     */

    @Override
    public void onStarted(final RecorderSource<AudioChunk> source) {
        // Marks capture as active when the source reports it and tells the listener that recording
        // has begun.
        _isRecording = true;
        if (_transactionListener != null) {
            _transactionListener.onStartedRecording(this);
        }
    }

    @Override
    public void onStopped(final RecorderSource<AudioChunk> source) {
        // Stops from end of speech, from a result, from an error or from stopRecording all end
        // here; the stop earcon is left out once the transaction is cancelled.
        _isRecording = false;
        playStopEarcon();
        if (_transactionListener != null) {
            _transactionListener.onFinishedRecording(this);
        }
    }

    @Override
    public void onError(final RecorderSource<AudioChunk> source) {
        // A recorder failure clears the flag and reports an AudioException, so later results or
        // errors will not try to stop recording again.
        _isRecording = false;
        playErrorEarcon();
        if (_transactionListener != null) {
            _transactionListener.onError(this, "Try restarting the recorder", new AudioException("Recorder failed to start!"));
        }
    }

    /**
     * Creates the recog spec.
     *
     * @param options the options
     * @return the recog spec
     */
    private RecogSpec createRecogSpec(final Transaction.Options options)
            throws RecognitionException {
        Data.Dictionary recSettings = new Data.Dictionary();
        String transactionType;

        // Without a service id this is a plain ASR request that needs a RecognitionType, sent as
        // dictation_type, and a null type throws out of the constructor. With a service id it is
        // an NDSP request tagged with that id as context_tag.
        if (_serviceId == null) {
            // Standard ASR
            if (options.getRecognitionType() == null) {
                throw new RecognitionException("Missing RecognitionType option");
            }
            recSettings.put("dictation_type", options.getRecognitionType().toString());
            transactionType = "NMDP_ASR_CMD";
        } else {
            // NDSP
            transactionType = "NDSP_ASR_APP_CMD";
            if (_appServerData == null) {
                // Null app server data is replaced before getRequestInfo runs below, so every NDSP
                // request carries an appserver_data entry, even an empty one.
                _appServerData = new JSONObject();
            }
            recSettings.put("context_tag", _serviceId);
        }

        recSettings.put("dictation_language", options.getLanguage().toString());
        recSettings.put("nmt_version_build", "SpeechKit 2.1.3");

        // The spec carries the transaction type, the settings dictionary, the name AUDIO_INFO and
        // the 60000 ms timeout; REQUEST_INFO is then attached as an extra dictionary parameter.
        RecogSpec spec = new RecogSpec(transactionType, recSettings, "AUDIO_INFO", TRANSACTION_TIMEOUT_MS);
        spec.addParam(new DictionaryParam("REQUEST_INFO", getRequestInfo(options)));

        return spec;
    }

    /**
     * Gets the request info.
     *
     * @return the request info
     */
    protected Data.Dictionary getRequestInfo(final Transaction.Options option) {
        // Reads _serviceId and _appServerData, so it has to run after the constructor has set them
        // and after createRecogSpec has filled in empty app server data.
        Data.Dictionary header = new Data.Dictionary();

        header.put("start", 0);
        header.put("end", 0);

        header.put("text", "");

        // If no service id is set, ask for binary results
        if (_serviceId == null) {
            // Requests with a service id leave binary_results out of the header.
            header.put("binary_results", 1);
        }

        if (_appServerData != null) {
            Data.Dictionary serverData = new Data.Dictionary();
            Iterator<String> keyIt = _appServerData.keys();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                try {
                    // Each app server value is cast to String. A key whose lookup throws
                    // JSONException is printed and left out, and the other keys are still sent.
                    serverData.put(key, new Data.String((String) _appServerData.get(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            header.put("appserver_data", serverData);
        }

        List<GrammarDefinition> grammars = option.getGrammars();
        // Grammars are sent only when the options return a list; an empty list gives an empty
        // grammar_list.
        if (grammars != null) {
            Data.Sequence grammarList = new Data.Sequence();
            for (GrammarDefinition grammar : grammars) {
                grammarList.add(grammar.getDictionary());
            }
            header.put("grammar_list", grammarList);
        }

        // Fixed placeholder checksum list
        Data.Sequence checksumList = new Data.Sequence();
        Data.Dictionary dic = new Data.Dictionary();
        dic.put("id", "name");
        dic.put("type", "contacts");
        dic.put("checksum", "0");
        checksumList.add(dic);
        header.put("checksum_list", checksumList);

        return header;
    }

    /**
     * Builds a recognition from a binary or text result.
     *
     * @param result the result
     * @return the recognition, or null if none could be built
     */
    private Recognition createRecognitionFromResult(
            final CloudRecognitionResult result) {
        if (result == null) {
            return null;
        }
        Recognition recognition = null;
        Data.Dictionary dict = result.getDictionary();
        String type = result.getFormat();

        // The result format picks the parser, and any format other than these two gives null. A
        // binary result with no transcription entry also gives null.
        if (type.equals("rec_binary_results")) {
            Data.Bytes binary = (Data.Bytes) dict.get("transcription");
            if (binary == null) {
                return null;
            }
            recognition = parseRecognitionResultFromBinary(binary.value);

        } else if (type.equals("rec_text_results")) {
            recognition = parseRecognitionResultFromSource(dict);
        }
        return recognition;
    }

    /**
     * Parses a recognized phrase object from raw binary data.
     *
     * @param binaryData The binary data.
     * @return a RecognizedPhrase object representing the binary data.
     */
    private Recognition parseRecognitionResultFromBinary(
            final byte[] binaryData) {
        // A null DictationResult gives null. Otherwise each sentence becomes a phrase, and each
        // token becomes a word with its written form, start and end times, spacing flags and
        // confidence.
        DictationResult results = DictationResultManager
                .createDictationResult(binaryData);
        if (results != null) {
            RecognitionImpl recognition = new RecognitionImpl();
            for (int i = 0; i < results.size(); i++) {
                Sentence sentence = results.sentenceAt(i);
                RecognizedPhraseImpl rp = new RecognizedPhraseImpl();

                for (int j = 0; j < sentence.size(); j++) {
                    Token t = sentence.tokenAt(j);
                    RecognizedWordImpl word = new RecognizedWordImpl();
                    word.text = t.getWrittenForm();
                    word.start = t.getStartTime();
                    word.end = t.getEndTime();
                    word.noSpaceBefore = t.hasNoSpaceBeforeDirective();
                    word.noSpaceAfter = t.hasNoSpaceAfterDirective();
                    word.confidence = t.getConfidenceScore();
                    rp.add(word);
                }
                // The phrase text and confidence come from the sentence as a whole, not from
                // joining the words.
                rp.text = sentence.toString();
                rp.confidence = sentence.getConfidenceScore();
                recognition.details.add(rp);
            }
            return recognition;
        }
        return null;
    }

    // Text results hold the sequences "transcriptions" and "confidences",
    // and "words": a sequence of sequences of dictionaries with "word" and "confidence".
    private Recognition parseRecognitionResultFromSource(
            final Data.Dictionary recProps) {
        RecognitionImpl recognition = new RecognitionImpl();
        List<RecognizedPhrase> phrases = new ArrayList<RecognizedPhrase>();

        // Get the transcriptions
        Data.Sequence sequenceTranscriptions = recProps.getSequence(
                "transcriptions");
        // A missing transcriptions, words or confidences sequence makes the whole result null, so
        // no onRecognition is sent for it.
        if (sequenceTranscriptions == null) {
            Log.e(TAG, "Missing transcriptions from recognition result.");
            return null;
        }

        // Get the word paths
        Data.Sequence sequenceWords = recProps.getSequence("words");
        if (sequenceWords == null) {
            Log.e(TAG, "Missing words from recognition result.");
            return null;
        }

        // Get the confidence values;
        Data.Sequence sequenceConfidences = recProps.getSequence("confidences");
        if (sequenceConfidences == null) {
            Log.e(TAG, "Missing confidences from recognition result.");
            return null;
        }

        // The phrase count comes from transcriptions, and words and confidences are read at the
        // same index, so they need at least that many entries.
        int scount = sequenceTranscriptions.size();

        // For each recognized string
        for (int i = 0; i < scount; i++) {
            // Get the words for the recognized string
            Data.Sequence sWords = sequenceWords.getSequence(i);
            List<RecognizedWord> words = new ArrayList<RecognizedWord>();

            // For each word in the string
            int wcount = sWords.size();
            for (int j = 0; j < wcount; j++) {
                // Extract the word properties
                Data.Dictionary dicWord = sWords.getDictionary(j);
                RecognizedWordImpl word = new RecognizedWordImpl();
                // Splits on a literal backslash followed by an asterisk. For example,
                // "foo\*no-space-after" gives text "foo" with noSpaceAfter true; any other suffix
                // is ignored, and only the first suffix is checked.
                String[] split = dicWord.getString("word").value
                        .split("\\\\\\*");
                word.text = split[0];
                if (split.length > 1) {
                    if (split[1].equals("no-space-before")) {
                        word.noSpaceBefore = true;
                    } else if (split[1].equals("no-space-after")) {
                        word.noSpaceAfter = true;
                    }
                }

                String cfs = dicWord.getString("confidence").value;
                // Word confidence strings are scaled by 100, so "0.87" becomes 87.0, while the
                // phrase confidence below is read as an integer and not scaled.
                word.confidence = Float.parseFloat(cfs) * 100;
                words.add(word);
            }
            RecognizedPhraseImpl phrase = new RecognizedPhraseImpl();
            phrase.text = sequenceTranscriptions.getString(i).value;
            phrase.confidence = sequenceConfidences.getInt(i).value;
            phrase.addAll(words);
            phrases.add(phrase);
        }
        recognition.details = phrases;
        return recognition;
    }

    @Override
    public void onEndOfSpeech() {
        // Stop recording so we get no more audio back. This will trigger onStopped
        stopRecording();
    }

    @Override
    public void onStartOfSpeech() {
    }

    @Override
    public void onEnergyLevelAvailable(float peakPower, boolean speechDetected) {
        // Only peak power is kept; the speech-detected flag is not used.
        _energyLevel = peakPower;
    }

    @Override
    public void onTransactionIdGenerated(final String transactionId) {
    }

    private void playStartEarcon() {
        playEarcon(_options.getStartEarcon());
    }

    private void playStopEarcon() {
        // If the transaction was cancelled, don't play the stop earcon
        if (!_isCancelled) {
            playEarcon(_options.getStopEarcon());
        }
    }

    private void playErrorEarcon() {
        playEarcon(_options.getErrorEarcon());
    }

    private void playCancelEarcon() {
        playEarcon(_options.getCancelEarcon());
    }

    private void playEarcon(Audio earcon) {
        // The player only exists when a start earcon was set
        if (earcon != null && _audioPlayer != null) {
            _audioPlayer.enqueue(earcon);
        }
    }

    @Override
    public void onBeginPlaying(AudioPlayer player, Audio audio) {
        if (_audioPlayerListener != null) {
            _audioPlayerListener.onBeginPlaying(player, audio);
        }
    }

    @Override
    public void onFinishedPlaying(AudioPlayer player, Audio audio) {
        if (_audioPlayerListener != null) {
            _audioPlayerListener.onFinishedPlaying(player, audio);
        }

        // The comparison is by identity, so only the end of the start earcon object itself starts
        // recording; stop, error and cancel earcons are only forwarded.
        if (audio == _options.getStartEarcon()) {
            startRecording();
        }
    }

    /**
     * Needs to be set before the start earcon ends to receive its events; playback events are
     * forwarded only while this is non-null.
     */
    void setAudioPlayerListener(AudioPlayer.Listener listener) {
        _audioPlayerListener = listener;
    }
}
