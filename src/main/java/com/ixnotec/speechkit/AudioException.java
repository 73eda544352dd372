package com.ixnotec.speechkit;

/**
 * The audio could not be recorded.
 */
public class AudioException extends TransactionException {
    public AudioException(String message) {
        super(message);
    }
}
