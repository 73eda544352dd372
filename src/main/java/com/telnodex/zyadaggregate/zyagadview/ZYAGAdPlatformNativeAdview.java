/*
 * Registers a second platform entry, a lazily created singleton that supplies only the native
 * interstitial adapter and has its own fixed identifiers. It has no initSdk of its own, because
 * its adapter initialises the SDK through ZYAGAdPlatformAdview, so both entries share one
 * initialisation flag.
 */
package com.telnodex.zyadaggregate.zyagadview;

import com.telnodex.zyadaggregate.ZYAGAdPlatform;

import java.util.ArrayList;

public class ZYAGAdPlatformNativeAdview extends ZYAGAdPlatform{

    private static ZYAGAdPlatformNativeAdview _instance = null;
    public static ZYAGAdPlatformNativeAdview instance() {
        if (_instance == null) {
            _instance = new ZYAGAdPlatformNativeAdview();
        }
        return _instance;
    }
    private ZYAGAdPlatformNativeAdview() {

    }

    /**
     * A fresh single-element list on every call.
     */
    public ArrayList<Class> getAdapterClasses() {
        ArrayList<Class> adapterClasses = new ArrayList<>();
        adapterClasses.add(ZYAGAdviewNativeIntertitialAdapter.class);
        return adapterClasses;
    }


    public int typeId() {
        return 25;
    }
    public String analyticsName() {
        return "nativeAdview";
    }

    public String sdkVersion() {
        return "4.1.2";
    }

    public String typeEnumName() {
        return "ZYAGAdPlatformTypeNativeAdview";
    }
}
