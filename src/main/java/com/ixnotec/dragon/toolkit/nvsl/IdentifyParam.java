package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Identification options: how many best voiceprints each speaker's result lists, whether each stretch of speech
 * gets its own speaker (multi-speaker identification), and how often, in ms of audio, a preliminary result comes
 * (0: only the final one).
 */
public class IdentifyParam {
    private final int _maxResults;
    private final boolean _isMultiIdentEnabled;
    private final int _partialResultTimerMs;

    private IdentifyParam(Builder b) {
        _maxResults = b._maxResults;
        _isMultiIdentEnabled = b._isMultiIdentEnabled;
        _partialResultTimerMs = b._partialResultTimerMs;
    }

    public int getMaxResults() {
        return _maxResults;
    }

    public boolean isMultiIdentEnabled() {
        return _isMultiIdentEnabled;
    }

    public int getPartialResultTimerMs() {
        return _partialResultTimerMs;
    }

    public static class Builder {
        private int _maxResults = 3;
        private boolean _isMultiIdentEnabled;
        private int _partialResultTimerMs;

        public Builder setMaxResults(int maxResults) {
            Checker.checkArgForCondition("maxResults", "> 0", maxResults > 0);
            _maxResults = maxResults;
            return this;
        }

        public Builder enableMultiIdent(boolean enable) {
            _isMultiIdentEnabled = enable;
            return this;
        }

        public Builder setPartialResultTimerMs(int ms) {
            Checker.checkArgForCondition("ms", ">= 0", ms >= 0);
            _partialResultTimerMs = ms;
            return this;
        }

        public IdentifyParam build() {
            return new IdentifyParam(this);
        }
    }
}
