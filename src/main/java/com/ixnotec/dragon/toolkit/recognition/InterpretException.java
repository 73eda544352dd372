package com.ixnotec.dragon.toolkit.recognition;

/** A recognition result could not be interpreted. */
public class InterpretException extends Exception {
    public InterpretException(String message) {
        super(message);
    }
}
