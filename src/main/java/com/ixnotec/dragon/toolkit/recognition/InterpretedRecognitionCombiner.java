package com.ixnotec.dragon.toolkit.recognition;

/** Combines a local and a remote interpretation (either may be null) into one. */
public interface InterpretedRecognitionCombiner {
    InterpretedRecognition combine(InterpretedRecognition local, InterpretedRecognition remote)
            throws InterpretException;
}
