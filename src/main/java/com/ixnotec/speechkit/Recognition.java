package com.ixnotec.speechkit;

import java.util.List;

/**
 * What a recognition heard: its phrases, best first.
 */
public interface Recognition {
    /** The best phrase's text, or "" when there is none. */
    String getText();

    List<RecognizedPhrase> getDetails();
}
