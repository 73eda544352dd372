/*
 * Interstitial adapter; Zone.show calls showAd only while isAdAvailable is true.
 */
package com.telnodex.zyadaggregate;

public abstract class ZYAGAdPlatformInterstitialAdapter extends ZYAGAdPlatformAdapter {

    public abstract void showAd();

    public abstract boolean isAdAvailable();
}
