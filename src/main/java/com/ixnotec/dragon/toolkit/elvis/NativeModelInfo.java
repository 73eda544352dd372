package com.ixnotec.dragon.toolkit.elvis;

/**
 * An Elvis model file found on the device: its language, quality and sampling rate.
 */
public final class NativeModelInfo {
    private final String _language;
    private final String _quality;
    private final int _rateKhz;

    NativeModelInfo(String language, String quality, int rateKhz) {
        _language = language;
        _quality = quality;
        _rateKhz = rateKhz;
    }

    /** @return the grammar language name, e.g. "eng-USA" */
    public String getLanguage() {
        return _language;
    }

    public String getQuality() {
        return _quality;
    }

    /** @return the sampling rate in kHz */
    public int getRateKhz() {
        return _rateKhz;
    }

    /** @return the name of the model file, as listAvailableModels found it */
    public String getBinFileName() {
        return LangSpecs.getBinfileName(_language, _quality, _rateKhz);
    }

    @Override
    public String toString() {
        return _language + "/" + _quality + "/" + _rateKhz + "k";
    }
}
