package com.ixnotec.speechkit;

import java.util.List;

/**
 * One recognized phrase: its words in order, its text and its confidence.
 */
public interface RecognizedPhrase extends List<RecognizedWord> {
    String getText();

    int getConfidence();
}
