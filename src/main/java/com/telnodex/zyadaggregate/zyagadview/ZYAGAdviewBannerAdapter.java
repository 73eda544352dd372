/*
 * Adapts the SDK's banner ad to the aggregator's banner adapter contract. loadAd checks the
 * config, initialises the SDK through the platform singleton, creates a banner manager, starts the
 * load and keeps the manager's layout in bannerView. The SDK then calls back through the listener
 * methods. Received, failed and clicked events go on to the delegate, while displayed and closed
 * are only logged.
 */
package com.telnodex.zyadaggregate.zyagadview;

import android.util.Log;
import android.view.ViewGroup;

import com.kuaiyou.open.AdManager;
import com.kuaiyou.open.BannerManager;
import com.kuaiyou.open.interfaces.AdViewBannerListener;
import com.telnodex.zyadaggregate.ZYAGAdPlatformBannerAdapter;
import com.telnodex.zyadaggregate.ZYAdAggregate;

public class ZYAGAdviewBannerAdapter extends ZYAGAdPlatformBannerAdapter implements AdViewBannerListener{
    private BannerManager bannerManager = null;
    /**
     * Lets the aggregator stop auto refresh for this banner, with 30 as the smallest refresh
     * interval it may use.
     */
    @Override
    public boolean autoRefreshStoppable() {
        return true;
    }

    @Override
    public float minAutoRefreshInterval() {
        return 30;
    }

    public void loadAd() {
        // While bannerView is set, further loadAd calls return without requesting anything.
        if (bannerView != null) {return;}
        // A missing config or an empty appId is reported as AdZoneIdEmpty and nothing is
        // requested; zoneId is not checked here.
        if (this.getConfig() == null || this.getConfig().appId == null || this.getConfig().appId.isEmpty()){
            this.getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.AdZoneIdEmpty);
            return;
        }
        //初始化
        ZYAGAdPlatformAdview.instance().initSdk();
        // The listener is attached after loadBannerAd, and the layout is captured at once, before
        // any ad has been received.
        bannerManager = AdManager.createBannerAd();
        bannerManager.loadBannerAd(this.getContainerActivity(),getConfig().appId, getConfig().zoneId,5);
        bannerManager.setShowCloseBtn(true);
        bannerManager.setBannerListener(this);
        bannerView = bannerManager.getBannerLayout();
    }


    @Override
    public void unload() {
        // Only the banner's child views are removed; bannerView itself stays assigned.
        if (bannerView != null){
            ((ViewGroup)bannerView).removeAllViews();
        }
    }

    @Override
    public void onAdClicked() {
        Log.i("AdViewBID","onAdClicked");
        getDelegate().onClicked(this);
    }

    @Override
    public void onAdDisplayed() {
        Log.i("AdViewBID","onAdDisplayed");
    }

    @Override
    public void onAdReceived() {
        Log.i("AdViewBID","onAdRecieved");
        getDelegate().onReceiveAd(this);
    }

    @Override
    public void onAdFailedReceived(String error) {
        Log.i("AdViewBID","onAdRecieveFailed");
        getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.PlatformAdFailed, error);
    }

    @Override
    public void onAdClosed() {
        Log.i("AdViewBID","onAdClosedAd");
    }

}
