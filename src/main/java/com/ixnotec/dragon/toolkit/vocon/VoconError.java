/*
 * Turns the numeric reason code of a failed engine job into a short English text for logs and
 * messages.
 */
package com.ixnotec.dragon.toolkit.vocon;

/**
 * Why a Vocon job failed.
 */
public class VoconError {
    /**
     * Indexed by reason code, 0 to 15; codes 4 and 13 hold the same text that is used for any code
     * outside the table.
     */
    private static final String[] REASONS = {
            "cancelled",                                            // 0
            "audio frames dropped",                                 // 1
            "not started, or the audio ended without a match",     // 2
            "the recognition could not start",                      // 3
            "unknown error",                                        // 4
            "a word class could not be created",                    // 5
            "the state could not be loaded or saved",               // 6
            "a dynamic slot has no word list",                      // 7
            "the engine is not created",                            // 8
            "no grammar, or the online compilation failed",         // 9
            "a word class could not be committed",                  // 10
            "words could not be added",                             // 11
            "a word could not be removed",                          // 12
            "unknown error",                                        // 13
            "the grammar cannot be cleared without an engine",      // 14
            "the compilation failed or was cancelled"};             // 15

    private final int _reasonCode;

    /**
     * Any int is accepted here; the range is checked only when the text is looked up.
     */
    public VoconError(int reasonCode) {
        _reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return _reasonCode;
    }

    /**
     * Codes below 0 or past the table get the shared text, so -1 and 16 both give "unknown error".
     */
    public String getReason() {
        return _reasonCode >= 0 && _reasonCode < REASONS.length ? REASONS[_reasonCode] : "unknown error";
    }

    @Override
    public String toString() {
        // Example: code 7 gives "VoconError 7: a dynamic slot has no word list".
        return "VoconError " + _reasonCode + ": " + getReason();
    }
}
