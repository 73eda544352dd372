package com.ixnotec.speechkit;

import org.json.JSONObject;

import java.util.List;

/**
 * A request running in a {@link Session}: a recognition of recorded or supplied audio, or a service request. It
 * starts when the session creates it; its listener hears of it on the main thread.
 */
public interface Transaction {

    void cancel();

    Session getSession();

    /** The cloud's id of the session, or null while not connected. */
    String getSessionID();

    /** The last audio level heard, 0 before any. */
    float getAudioLevel();

    /** Ends the recording; the audio recorded so far is recognized. */
    void stopRecording();

    /**
     * What a transaction asks for. The language must be set; the detection is Short and the recognition type
     * Dictation unless set otherwise. Earcons sound only when a start earcon is set: recording then begins once it
     * has played.
     */
    class Options {
        private Language _language;
        private List<GrammarDefinition> _grammars;
        private Audio _startEarcon;
        private Audio _stopEarcon;
        private Audio _errorEarcon;
        private Audio _cancelEarcon;
        private DetectionType _detection = DetectionType.Short;
        private RecognitionType _recognitionType = RecognitionType.Dictation;

        public Language getLanguage() {
            return _language;
        }

        public void setLanguage(Language language) {
            _language = language;
        }

        public List<GrammarDefinition> getGrammars() {
            return _grammars;
        }

        public void setGrammars(List<GrammarDefinition> grammars) {
            _grammars = grammars;
        }

        public Audio getStartEarcon() {
            return _startEarcon;
        }

        public Audio getStopEarcon() {
            return _stopEarcon;
        }

        public Audio getErrorEarcon() {
            return _errorEarcon;
        }

        public Audio getCancelEarcon() {
            return _cancelEarcon;
        }

        /** Any of them may be null. */
        public void setEarcons(Audio start, Audio stop, Audio error, Audio cancel) {
            _startEarcon = start;
            _stopEarcon = stop;
            _errorEarcon = error;
            _cancelEarcon = cancel;
        }

        public DetectionType getDetection() {
            return _detection;
        }

        public void setDetection(DetectionType detection) {
            _detection = detection;
        }

        public RecognitionType getRecognitionType() {
            return _recognitionType;
        }

        public void setRecognitionType(RecognitionType recognitionType) {
            _recognitionType = recognitionType;
        }
    }

    /**
     * Hears what a transaction does. Each result gives its recognition, interpretation and service response (those
     * it holds), then onSuccess once the last result came; a failure gives onError with a suggestion for the user.
     */
    abstract class Listener {
        public void onStartedRecording(Transaction transaction) {
        }

        public void onFinishedRecording(Transaction transaction) {
        }

        public void onRecognition(Transaction transaction, Recognition recognition) {
        }

        public void onInterpretation(Transaction transaction, Interpretation interpretation) {
        }

        public void onServiceResponse(Transaction transaction, JSONObject response) {
        }

        public void onSuccess(Transaction transaction, String suggestion) {
        }

        public void onError(Transaction transaction, String suggestion, TransactionException e) {
        }
    }
}
