/*
 * The phrase is its own list of words; text and confidence are separate package fields, not
 * computed from the words.
 */
package com.ixnotec.speechkit;

import java.util.ArrayList;

class RecognizedPhraseImpl extends ArrayList<RecognizedWord> implements RecognizedPhrase {
    String text;
    int confidence;

    @Override
    public String getText() {
        return text;
    }

    @Override
    public int getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return text;
    }
}
