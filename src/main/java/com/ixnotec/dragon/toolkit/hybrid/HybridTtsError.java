package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;

/**
 * Why a {@link HybridVocalizer} request failed: the cloud's error (null when the cloud was not the last tried) and
 * whether the local vocalizer failed.
 */
public class HybridTtsError {
    private final TransactionError _cloudError;
    private final boolean _localError;

    public HybridTtsError(TransactionError cloudError, boolean localError) {
        _cloudError = cloudError;
        _localError = localError;
    }

    public TransactionError getCloudError() {
        return _cloudError;
    }

    public boolean isLocalError() {
        return _localError;
    }

    @Override
    public String toString() {
        return "HybridTtsError(" + _cloudError + ", local " + _localError + ")";
    }
}
