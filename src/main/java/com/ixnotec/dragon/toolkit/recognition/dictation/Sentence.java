package com.ixnotec.dragon.toolkit.recognition.dictation;

/** One dictated sentence: its tokens and confidence (0..100). */
public interface Sentence {
    int size();

    Token tokenAt(int index);

    int getConfidenceScore();

    /** The tokens joined as written, honouring their spacing directives. */
    String toString();
}
