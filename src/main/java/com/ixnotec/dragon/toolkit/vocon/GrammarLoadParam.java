package com.ixnotec.dragon.toolkit.vocon;

/**
 * How a grammar is loaded: whether the words of "name" slots are compiled into their contexts as they come (online
 * compilation, which also sends every word again), and the characters that split a word's surface form into words
 * (null: white space).
 */
public class GrammarLoadParam {
    private final boolean _onlineCompile;
    private final String _delimiters;

    private GrammarLoadParam(Builder builder) {
        _onlineCompile = builder._onlineCompile;
        _delimiters = builder._delimiters;
    }

    public boolean isOnlineCompile() {
        return _onlineCompile;
    }

    public String getDelimiters() {
        return _delimiters;
    }

    public static class Builder {
        private boolean _onlineCompile;
        private String _delimiters;

        public Builder setOnlineCompile(boolean onlineCompile) {
            _onlineCompile = onlineCompile;
            return this;
        }

        public Builder setDelimiters(String delimiters) {
            _delimiters = delimiters;
            return this;
        }

        public GrammarLoadParam build() {
            return new GrammarLoadParam(this);
        }
    }
}
