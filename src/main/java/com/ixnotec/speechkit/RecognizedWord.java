package com.ixnotec.speechkit;

/**
 * One recognized word: its text, its time in the audio (ms), its spacing and its confidence.
 */
public interface RecognizedWord {
    String getText();

    long getStartTime();

    long getEndTime();

    boolean hasNoSpaceBefore();

    boolean hasNoSpaceAfter();

    float getConfidence();
}
