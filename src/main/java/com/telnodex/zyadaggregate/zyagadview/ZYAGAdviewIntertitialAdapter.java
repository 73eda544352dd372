/*
 * Adapts the SDK's interstitial ad to the aggregator's interstitial contract. loadAd checks the
 * config, initialises the SDK, creates an interstitial manager and requests an ad. Readiness is
 * tracked in _isReady: onAdReady sets it, and a failed load or unload clears it. isAdAvailable
 * reports that flag. onAdReady, not onAdReceived, tells the delegate an ad arrived, and closing
 * the ad reports completion.
 */
package com.telnodex.zyadaggregate.zyagadview;

import android.util.Log;

import com.kuaiyou.open.AdManager;
import com.kuaiyou.open.InstlManager;
import com.kuaiyou.open.interfaces.AdViewInstlListener;
import com.telnodex.zyadaggregate.ZYAGAdPlatformInterstitialAdapter;
import com.telnodex.zyadaggregate.ZYAdAggregate;

public class ZYAGAdviewIntertitialAdapter extends ZYAGAdPlatformInterstitialAdapter implements AdViewInstlListener{

    private InstlManager adInstlBIDView = null;
    private boolean _isReady = false;
    /**
     * Uses the manager created by the last loadAd, so callers should check isAdAvailable first.
     */
    @Override
    public void showAd() {
        adInstlBIDView.showInstl(this.getContainerActivity());
    }

    @Override
    public boolean isAdAvailable() {
        return _isReady;
    }

    @Override
    public void onAdClicked() {
        Log.i("AdViewBID","onAdClicked");
        getDelegate().onClicked(this);
    }

    @Override
    public void onAdDisplayed() {
        Log.i("AdViewBID","onDisplayed");
    }

    /**
     * Only logged; the delegate is told later, in onAdReady, once the ad can actually be shown.
     */
    @Override
    public void onAdReceived() {
        Log.i("AdViewBID","onAdRecieved");
    }

    @Override
    public void onAdFailedReceived(String error) {
        _isReady = false;
        Log.i("AdViewBID","onAdRecieveFailed\uff1a"+error);
        getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.PlatformAdFailed, error);
    }

    @Override
    public void onAdClosed() {
        Log.i("AdViewBID","onAdClosedAd");
        getDelegate().onComplete(this);
    }

    @Override
    public void onAdReady() {
        _isReady = true;
        Log.i("AdViewBID","onAdReady");
        getDelegate().onReceiveAd(this);
    }

    @Override
    public void loadAd() {
        if (this.getConfig() == null || this.getConfig().appId == null || this.getConfig().appId.isEmpty()){
            this.getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.AdZoneIdEmpty);
            return;
        }
        ZYAGAdPlatformAdview.instance().initSdk();
        adInstlBIDView = AdManager.createInstlAd();
        adInstlBIDView.loadInstlAd(this.getContainerActivity(), getConfig().appId, getConfig().zoneId,true);
        adInstlBIDView.setInstlListener(this);
    }

    @Override
    public void unload() {
        // Readiness is cleared before the manager is destroyed, so isAdAvailable returns false
        // from here on; the manager reference itself is kept.
        _isReady = false;
        if (adInstlBIDView != null){
            adInstlBIDView.destroy();
        }
    }
}
