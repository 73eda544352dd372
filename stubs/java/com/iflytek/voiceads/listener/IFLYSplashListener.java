/*
 * Stand-in for the iFlytek ad SDK, which is not served by any registry: a load with an empty ad unit id, or made
 * before IFLYAdSDK.init, fails through onAdFailed; otherwise the ad "arrives" on the main thread, built from the
 * request, and exposure, click, skip and time-over fire as the user or the caller acts.
 */
package com.iflytek.voiceads.listener;

import com.iflytek.voiceads.config.AdError;

public interface IFLYSplashListener {
    void onConfirm();

    void onCancel();

    void onAdExposure();

    void onAdSkip();

    void onAdClick();

    void onAdTimeOver();

    void onAdLoaded();

    void onAdFailed(AdError error);
}
