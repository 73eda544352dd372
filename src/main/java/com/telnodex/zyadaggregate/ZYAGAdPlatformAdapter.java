package com.telnodex.zyadaggregate;

import android.app.Activity;

/**
 * One platform's ad in one zone. The aggregate creates it, hands it its config, its delegate and the
 * activity it shows in, then calls loadAd.
 */
public abstract class ZYAGAdPlatformAdapter {
    ZYAGAdPlatformConfig config;
    ZYAGAdPlatformAdapterDelegate delegate;
    Activity containerActivity;

    public ZYAGAdPlatformConfig getConfig() {
        return config;
    }

    public ZYAGAdPlatformAdapterDelegate getDelegate() {
        return delegate;
    }

    public Activity getContainerActivity() {
        return containerActivity;
    }

    public abstract void loadAd();

    public abstract void unload();
}
