package com.ixnotec.dragon.toolkit.recognition.dictation;

/** One word of a sentence, with its time in the audio (ms), spacing directives and confidence (0..100). */
public interface Token {
    String getWrittenForm();

    long getStartTime();

    long getEndTime();

    boolean hasNoSpaceBeforeDirective();

    boolean hasNoSpaceAfterDirective();

    float getConfidenceScore();
}
