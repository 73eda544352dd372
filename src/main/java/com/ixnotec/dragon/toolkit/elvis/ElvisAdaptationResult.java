package com.ixnotec.dragon.toolkit.elvis;

/**
 * The outcome of adapting the Elvis model to one utterance.
 */
public final class ElvisAdaptationResult {
    private final boolean _success;
    private final String _miscLogging;

    ElvisAdaptationResult(boolean success, String miscLogging) {
        _success = success;
        _miscLogging = miscLogging;
    }

    /** @return true if the utterance was used to adapt the model */
    public boolean isSuccess() {
        return _success;
    }

    /** @return the engine's miscellaneous logging, or null */
    public String getMiscLogging() {
        return _miscLogging;
    }
}
