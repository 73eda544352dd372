package com.ixnotec.dragon.toolkit.vocon;

/**
 * A warning about the audio signal during a recognition.
 */
public class VoconWarning {
    /** The audio is too loud: samples are clipped. */
    public static final int TOO_LOUD = 1;
    /** The speech is too quiet. */
    public static final int TOO_SOFT = 2;

    private final int _code;

    public VoconWarning(int code) {
        _code = code;
    }

    public int getCode() {
        return _code;
    }

    @Override
    public String toString() {
        return "VoconWarning " + _code;
    }
}
