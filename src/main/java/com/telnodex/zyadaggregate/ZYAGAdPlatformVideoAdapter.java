/*
 * Video adapter; Zone.show calls showAd only while isAdAvailable is true.
 */
package com.telnodex.zyadaggregate;

public abstract class ZYAGAdPlatformVideoAdapter extends ZYAGAdPlatformAdapter {

    public abstract void showAd();

    public abstract boolean isAdAvailable();
}
