/*
 * Stand-in for the iFlytek ad SDK, which is not served by any registry: a load with an empty ad unit id, or made
 * before IFLYAdSDK.init, fails through onAdFailed; otherwise the ad "arrives" on the main thread, built from the
 * request, and exposure, click, skip and time-over fire as the user or the caller acts.
 */
package com.iflytek.voiceads;

import android.content.Context;

import com.iflytek.voiceads.config.AdError;
import com.iflytek.voiceads.conn.NativeDataRef;
import com.iflytek.voiceads.listener.IFLYNativeListener;

import java.util.HashMap;
import java.util.Map;

/** A native ad: the SDK hands back its data and the caller draws it. */
public class IFLYNativeAd {
    private final String adUnitId;
    private final IFLYNativeListener listener;
    private final Map<String, Object> parameters = new HashMap<>();
    private int loads;

    public IFLYNativeAd(Context context, String adUnitId, IFLYNativeListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public void loadAd() {
        final int number = ++loads;
        IFLYAdSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                AdError error = IFLYAdSDK.refusal(adUnitId);
                if (error != null) {
                    listener.onAdFailed(error);
                    return;
                }
                listener.onAdLoaded(new NativeDataRef("iFlytek " + adUnitId + " #" + number, "ad unit " + adUnitId,
                        "http://ads.example/creative/ifly-" + adUnitId + "-" + number + ".png?w=640&h=320",
                        "iFlytek"));
            }
        });
    }
}
