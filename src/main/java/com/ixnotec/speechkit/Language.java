package com.ixnotec.speechkit;

/**
 * A recognition language, named by the cloud's language code (for example "eng-USA").
 */
public class Language {
    private final String _code;

    public Language(String code) {
        _code = code;
    }

    /** The language code. */
    @Override
    public String toString() {
        return _code;
    }
}
