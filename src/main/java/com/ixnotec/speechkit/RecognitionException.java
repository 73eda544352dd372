package com.ixnotec.speechkit;

/**
 * The recognition could not be made, or the request was incomplete.
 */
public class RecognitionException extends TransactionException {
    public RecognitionException(String message) {
        super(message);
    }
}
