/*
 * Turns a numeric NVSL error code into a readable reason by indexing a fixed table of messages. A
 * code outside the table falls back to the generic unknown-error text.
 */
package com.ixnotec.dragon.toolkit.nvsl;

/**
 * Why an NVSL operation ended without a result.
 */
public class NVSLError {
    /**
     * The code itself is the index, so inserting or moving an entry changes the meaning of every
     * later code. Codes 4 and 6 share the same text.
     */
    private static final String[] REASONS = {
        "Canceled",                                                  // 0
        "Audio frames dropped",                                      // 1
        "No result",                                                 // 2
        "Unable to start, or audio type inconsistent with the voiceprint", // 3
        "Unknown error",                                             // 4
        "Language detection not supported by the configuration",    // 5
        "Unknown error",                                             // 6
        "Voiceprint belongs to another configuration set",          // 7
        "Audio check failed",                                        // 8
        "Audio consistency check failed",                            // 9
        "Voiceprint has no room for another audio segment",          // 10
        "Audio too short",                                           // 11
        "Audio too long",                                            // 12
        "Speech too soft",                                           // 13
        "Audio too loud",                                            // 14
        "Audio too noisy",                                           // 15
        "Speech too short",                                          // 16
        "Speech too long",                                           // 17
    };

    private final int _code;

    public NVSLError(int code) {
        _code = code;
    }

    public String getReason() {
        // Both ends are checked, so -1 or 18 map to entry 4 instead of throwing an index
        // exception.
        return (_code >= 0 && _code < REASONS.length) ? REASONS[_code] : REASONS[4];
    }
}
