package com.ixnotec.dragon.toolkit.recognition.dictation;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

/**
 * A dictation result: its alternative sentences, best first.
 */
public interface DictationResult extends JSONCompliant {
    int size();

    Sentence sentenceAt(int index);

    /** The best sentence's text. */
    String toString();
}
