package com.ixnotec.dragon.toolkit.vocon;

import java.util.Map;

/**
 * How a recognition runs: the front-end parameters, and whether the engine waits until each result has been handed
 * to the listener before it goes on.
 */
public class RecognitionParam {
    private final Map<VoconParam, Integer> _fxParams;
    private final boolean _blockingIssueResults;

    private RecognitionParam(Builder builder) {
        _fxParams = builder._fxParams;
        _blockingIssueResults = builder._blockingIssueResults;
    }

    public Map<VoconParam, Integer> getFxParams() {
        return _fxParams;
    }

    public boolean isBlockingIssueResults() {
        return _blockingIssueResults;
    }

    public static class Builder {
        private final Map<VoconParam, Integer> _fxParams;
        private boolean _blockingIssueResults;

        /** @param fxParams the front-end parameters; null for the engine's defaults */
        public Builder(Map<VoconParam, Integer> fxParams) {
            _fxParams = fxParams;
        }

        public Builder setBlockingIssueResults(boolean blocking) {
            _blockingIssueResults = blocking;
            return this;
        }

        public RecognitionParam build() {
            return new RecognitionParam(this);
        }
    }
}
