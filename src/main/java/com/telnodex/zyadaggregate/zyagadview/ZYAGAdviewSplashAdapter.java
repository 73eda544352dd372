/*
 * Adapts the SDK's splash ad to the aggregator's splash contract. loadAd checks appId and zoneId,
 * replaces the activity's content with the app's splash layout, initialises the SDK and loads the
 * splash into that layout's RelativeLayout. After that the SDK callbacks take over. onAdReceived
 * marks the ad ready and notifies the delegate, a failed load reports the error, and each of three
 * close callbacks reports completion. The failure and close paths also destroy the manager. showAd
 * and unload are empty.
 */
package com.telnodex.zyadaggregate.zyagadview;

import android.graphics.Color;
import android.util.Log;
import android.widget.RelativeLayout;

import com.kuaiyou.open.AdManager;
import com.kuaiyou.open.SpreadManager;
import com.kuaiyou.open.interfaces.AdViewSpreadListener;
import com.telnodex.zyadaggregate.ZYAGAdPlatformSplashAdapter;
import com.telnodex.zyadaggregate.ZYAdAggregate;
import com.telnodex.zyadaggregate.zyagmi.zyagadview.R;

public class ZYAGAdviewSplashAdapter extends ZYAGAdPlatformSplashAdapter implements AdViewSpreadListener {

    private SpreadManager adSpreadBIDView = null;
    private int count = 1;
    private boolean _isReady = false;
    @Override
    public void showAd() {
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
        Log.i("AdViewBID","onAdDisplayed");
    }

    /**
     * 能接收到数据时回调
     */
    @Override
    public void onAdReceived() {
        _isReady = true;
        getDelegate().onReceiveAd(this);
        Log.i("AdViewBID","onAdRecieved");
    }

    @Override
    public void onAdFailedReceived(String error) {
        // The manager is released on failure as on every close path, but its field is not cleared.
        _isReady = false;
        Log.i("AdViewBID","onAdRecieveFailed");
        getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.PlatformAdFailed, error);
        if (adSpreadBIDView != null) {
            adSpreadBIDView.destroy();
        }
    }

    @Override
    public void onAdClosed() {
        Log.i("AdViewBID","onAdClosedAd");
        getDelegate().onComplete(this);
        if (adSpreadBIDView != null) {
            adSpreadBIDView.destroy();
        }
    }


    /**
     * Each of onAdClosed, onAdSpreadPrepareClosed and onAdClosedByUser reports completion on its
     * own, so if the SDK fires more than one of them the delegate receives onComplete more than
     * once.
     */
    @Override
    public void onAdSpreadPrepareClosed() {

        Log.i("AdViewBID","onAdSpreadPrepareClosed");
        getDelegate().onComplete(this);
        if (adSpreadBIDView != null) {
            adSpreadBIDView.destroy();
        }

    }

    @Override
    public void onAdClosedByUser() {
        Log.i("AdViewBID","onAdClosedByUser");
        getDelegate().onComplete(this);
        if (adSpreadBIDView != null) {
            adSpreadBIDView.destroy();
        }
    }

    @Override
    public void loadAd() {
        if (this.getConfig() == null || this.getConfig().appId == null || this.getConfig().appId.isEmpty() || this.getConfig().zoneId == null || this.getConfig().zoneId.isEmpty()){
            this.getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.AdZoneIdEmpty);
            return;
        }
        // Must run before the findViewById below, because the splash is loaded into the
        // RelativeLayout with id splashayout that exists only in this layout; the activity's
        // previous content is replaced.
        this.getContainerActivity().setContentView(R.layout.splash_layout);
        ZYAGAdPlatformAdview.instance().initSdk();
        adSpreadBIDView = AdManager.createSpreadAd();
        adSpreadBIDView.loadSpreadAd(this.getContainerActivity(), getConfig().appId, getConfig().zoneId, (RelativeLayout)this.getContainerActivity().findViewById(R.id.splashayout));
        adSpreadBIDView.setBackgroundColor(Color.WHITE);
        adSpreadBIDView.setSpreadNotifyType(1);
        adSpreadBIDView.setSpreadListener(this);
    }

    @Override
    public void unload() {

    }

    @Override
    public void onRenderSuccess() {
    }

}
