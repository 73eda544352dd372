/*
 * Stand-in for the AdView (kuaiyou) ad SDK, which is not served by any registry: a request with an empty app id or
 * position id, or made before InitSDKManager.init, fails through the failure callback; otherwise the ad "arrives" on
 * the main thread, built from the request, and show, click and close fire as the user or the caller acts.
 */
package com.kuaiyou.open;

import android.app.Activity;

import com.kuaiyou.open.interfaces.AdViewNativeListener;

import java.util.ArrayList;

public class NativeManager {
    private Activity activity;
    private String appId;
    private String posId;
    private int width = 600;
    private int height = 300;
    private AdViewNativeListener listener;

    public void loadNativeAd(Activity activity, String appId, String posId) {
        this.activity = activity;
        this.appId = appId;
        this.posId = posId;
    }

    public void setAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setNativeListener(AdViewNativeListener listener) {
        this.listener = listener;
    }

    /** Requests {@code count} ads of the set size; they arrive together. */
    public void requestAd(final int count) {
        Ads.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                String refusal = Ads.refusal(appId, posId);
                if (refusal != null) {
                    listener.onNativeAdReceiveFailed(refusal);
                    return;
                }
                ArrayList<NativeAd> ads = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    ads.add(new NativeAd(activity, posId, i, width, height));
                }
                listener.onNativeAdReceived(ads);
            }
        });
    }
}
