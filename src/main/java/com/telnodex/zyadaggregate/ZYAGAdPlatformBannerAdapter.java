package com.telnodex.zyadaggregate;

import android.view.View;

/**
 * A banner: the adapter puts its ad into bannerView, which the aggregate lays over the bottom of the activity.
 */
public abstract class ZYAGAdPlatformBannerAdapter extends ZYAGAdPlatformAdapter {
    protected View bannerView;

    public abstract boolean autoRefreshStoppable();

    public abstract float minAutoRefreshInterval();
}
