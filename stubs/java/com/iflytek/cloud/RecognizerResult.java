package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek speech SDK's recognition result (the SDK can't be had here): one result in the dictation
 * ("iat") JSON, see {@link SpeechRecognizer}.
 */
public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
