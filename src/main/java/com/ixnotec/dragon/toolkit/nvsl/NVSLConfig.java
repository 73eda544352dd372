package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * The configuration an {@link NVSLIdentifier} is initialized with: the configuration set (voiceprints enrolled on
 * one set serve only that set), the enrollment mode, whether language detection is offered, and the bounds a
 * recorded enrollment segment must keep (lengths in ms, levels in dB, saturation in percent of the samples).
 */
public class NVSLConfig {
    private final String _confSetName;
    private final boolean _isTIMode;
    private final boolean _isLangID;
    private final int _minAudioLength;
    private final int _maxAudioLength;
    private final int _minSpeechLength;
    private final int _maxSpeechLength;
    private final int _audioNoisyThreshold;
    private final int _audioSoftThreshold;
    private final int _audioLoudThreshold;

    private NVSLConfig(Builder b) {
        _confSetName = b._confSetName;
        _isTIMode = b._isTIMode;
        _isLangID = b._isLangID;
        _minAudioLength = b._minAudioLength;
        _maxAudioLength = b._maxAudioLength;
        _minSpeechLength = b._minSpeechLength;
        _maxSpeechLength = b._maxSpeechLength;
        _audioNoisyThreshold = b._audioNoisyThreshold;
        _audioSoftThreshold = b._audioSoftThreshold;
        _audioLoudThreshold = b._audioLoudThreshold;
    }

    public String getConfSetName() {
        return _confSetName;
    }

    /** Text-independent enrollment: a voiceprint is made from its latest segment alone. */
    public boolean isTIMode() {
        return _isTIMode;
    }

    public boolean isLangID() {
        return _isLangID;
    }

    public int getMinAudioLength() {
        return _minAudioLength;
    }

    public int getMaxAudioLength() {
        return _maxAudioLength;
    }

    public int getMinSpeechLength() {
        return _minSpeechLength;
    }

    public int getMaxSpeechLength() {
        return _maxSpeechLength;
    }

    /** The lowest signal-to-noise ratio accepted, in dB. */
    public int getAudioNoisyThreshold() {
        return _audioNoisyThreshold;
    }

    /** The lowest speech level accepted, in dB. */
    public int getAudioSoftThreshold() {
        return _audioSoftThreshold;
    }

    /** The highest share of saturated samples accepted, in percent. */
    public int getAudioLoudThreshold() {
        return _audioLoudThreshold;
    }

    public static class Builder {
        private final String _confSetName;
        private boolean _isTIMode;
        private boolean _isLangID;
        private int _minAudioLength = 500;
        private int _maxAudioLength = 20000;
        private int _minSpeechLength = 300;
        private int _maxSpeechLength = 15000;
        private int _audioNoisyThreshold = 10;
        private int _audioSoftThreshold = 40;
        private int _audioLoudThreshold = 5;

        public Builder(String confSetName) {
            Checker.checkStringArgForNullOrEmpty("confSetName", confSetName);
            _confSetName = confSetName;
        }

        public Builder setTIMode(boolean isTIMode) {
            _isTIMode = isTIMode;
            return this;
        }

        public Builder setLangID(boolean isLangID) {
            _isLangID = isLangID;
            return this;
        }

        public Builder setAudioLength(int minMs, int maxMs) {
            Checker.checkArgForCondition("maxMs", ">= minMs", maxMs >= minMs);
            _minAudioLength = minMs;
            _maxAudioLength = maxMs;
            return this;
        }

        public Builder setSpeechLength(int minMs, int maxMs) {
            Checker.checkArgForCondition("maxMs", ">= minMs", maxMs >= minMs);
            _minSpeechLength = minMs;
            _maxSpeechLength = maxMs;
            return this;
        }

        public Builder setThresholds(int noisyDb, int softDb, int loudPercent) {
            _audioNoisyThreshold = noisyDb;
            _audioSoftThreshold = softDb;
            _audioLoudThreshold = loudPercent;
            return this;
        }

        public NVSLConfig build() {
            return new NVSLConfig(this);
        }
    }
}
