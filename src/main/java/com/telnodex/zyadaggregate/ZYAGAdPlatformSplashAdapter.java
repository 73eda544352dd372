package com.telnodex.zyadaggregate;

import android.view.View;

public abstract class ZYAGAdPlatformSplashAdapter extends ZYAGAdPlatformAdapter {

    public abstract void showAd();

    public abstract boolean isAdAvailable();

    /**
     * The host's own view for the splash and how many seconds it shows; the aggregate hands them on before
     * loadAd. Adapters that draw their splash themselves use them.
     */
    public void setADConfigure(View customADView, int adShowTime) {
    }
}
