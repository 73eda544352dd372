package com.ixnotec.speechkit.internal.exception;

/**
 * A result whose service answer could not be read as an interpretation.
 */
public class InterpretationFailureException extends Exception {
    public InterpretationFailureException(String message) {
        super(message);
    }
}
