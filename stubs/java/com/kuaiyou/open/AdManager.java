/*
 * Stand-in for the AdView (kuaiyou) ad SDK, which is not served by any registry: a request with an empty app id or
 * position id, or made before InitSDKManager.init, fails through the failure callback; otherwise the ad "arrives" on
 * the main thread, built from the request, and show, click and close fire as the user or the caller acts.
 */
package com.kuaiyou.open;

public class AdManager {
    public static BannerManager createBannerAd() {
        return new BannerManager();
    }

    public static InstlManager createInstlAd() {
        return new InstlManager();
    }

    public static NativeManager createNativeAd() {
        return new NativeManager();
    }

    public static SpreadManager createSpreadAd() {
        return new SpreadManager();
    }

    public static VideoManager createVideoAd() {
        return new VideoManager();
    }
}
