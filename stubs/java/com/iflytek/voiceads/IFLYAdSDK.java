/*
 * Stand-in for the iFlytek ad SDK, which is not served by any registry: a load with an empty ad unit id, or made
 * before IFLYAdSDK.init, fails through onAdFailed; otherwise the ad "arrives" on the main thread, built from the
 * request, and exposure, click, skip and time-over fire as the user or the caller acts.
 */
package com.iflytek.voiceads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.voiceads.config.AdError;

public class IFLYAdSDK {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static Context context;

    public static void init(Context context) {
        IFLYAdSDK.context = context.getApplicationContext();
    }

    /** The error a load of this ad unit gets, or null when it can be served. */
    static AdError refusal(String adUnitId) {
        if (context == null) {
            return new AdError(71001, "sdk not initialized");
        }
        if (adUnitId == null || adUnitId.isEmpty()) {
            return new AdError(71002, "ad unit id is empty");
        }
        return null;
    }
}
