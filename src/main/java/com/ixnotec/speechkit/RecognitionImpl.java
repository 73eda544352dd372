/*
 * Keeps a recognition's phrases in a mutable package-visible list that getDetails hands out as is;
 * getText and toString read the first entry, and an empty list gives "".
 */
package com.ixnotec.speechkit;

import java.util.ArrayList;
import java.util.List;

class RecognitionImpl implements Recognition {
    List<RecognizedPhrase> details = new ArrayList<RecognizedPhrase>();

    @Override
    public String getText() {
        return details.isEmpty() ? "" : details.get(0).getText();
    }

    @Override
    public List<RecognizedPhrase> getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return getText();
    }
}
