/*
 * Stand-in for the iFlytek ad SDK, which is not served by any registry: a load with an empty ad unit id, or made
 * before IFLYAdSDK.init, fails through onAdFailed; otherwise the ad "arrives" on the main thread, built from the
 * request, and exposure, click, skip and time-over fire as the user or the caller acts.
 */
package com.iflytek.voiceads.config;

public class AdError extends Exception {
    private final int errorCode;

    public AdError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
