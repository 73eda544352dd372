package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek speech SDK's error (the SDK can't be had here): a code and its description. The codes the
 * stand-in engines give are listed in {@link SpeechRecognizer} and {@link SpeechSynthesizer}.
 */
public class SpeechError extends Exception {
    private final int errorCode;
    private final String description;

    public SpeechError(int errorCode, String description) {
        super(description + " (" + errorCode + ")");
        this.errorCode = errorCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return description;
    }
}
