package com.ixnotec.dragon.toolkit.elvis;

/**
 * The language and sampling rate of an Elvis model file, filled in by the native layer.
 */
class BinFileParametersJni {
    String _languageCode;
    int _sampleRate;

    BinFileParametersJni() {
    }
}
