/*
 * Holds an account-server error as a short code, normally one of the constants below, with
 * optional detail text.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * An error of the account server.
 */
public class ASError {
    public static final short CONNECTION_FAILED = 1;
    public static final short NO_THIRD_PARTY_LOGIN = 2;
    public static final short REJECTED = 3;

    private final short _code;
    private final String _text;

    public ASError(short code) {
        this(code, null);
    }

    public ASError(short code, String text) {
        _code = code;
        _text = text;
    }

    public short getCode() {
        return _code;
    }

    @Override
    public String toString() {
        // Gives e.g. "ASError 3: denied" when text is set, or just "ASError 1" when the text is
        // null.
        return "ASError " + _code + (_text == null ? "" : ": " + _text);
    }
}
