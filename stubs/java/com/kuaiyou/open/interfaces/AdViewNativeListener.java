/*
 * Stand-in for the AdView (kuaiyou) ad SDK, which is not served by any registry: a request with an empty app id or
 * position id, or made before InitSDKManager.init, fails through the failure callback; otherwise the ad "arrives" on
 * the main thread, built from the request, and show, click and close fire as the user or the caller acts.
 */
package com.kuaiyou.open.interfaces;

import com.kuaiyou.open.NativeAd;

import java.util.ArrayList;

public interface AdViewNativeListener {
    void onNativeAdReceived(ArrayList<NativeAd> nativeAds);

    void onNativeAdReceiveFailed(String message);
}
