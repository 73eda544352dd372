/*
 * Shows an iFLYTEK splash ad that the SDK renders into a container the adapter adds over the
 * activity. loadAd checks the config, adds the layout with countdown_view visible while loading,
 * and initialises the SDK. It then creates the splash ad with a listener and starts the request
 * only from the OAID callback. The listener hides countdown_view on load, failure or exposure. It
 * shows the ad in the container on load, reports load as onReceiveAd and failure as
 * onFailToReceiveAd, maps both skip and time-over to onComplete, and passes clicks on as
 * onClicked.
 */
package com.telnodex.zyadaggregate.zyagifly;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.iflytek.voiceads.IFLYSplashAd;
import com.iflytek.voiceads.config.AdError;
import com.iflytek.voiceads.listener.IFLYSplashListener;
import com.simao.oaid.GetOAIDCallBack;
import com.simao.oaid.OaidAdapter;
import com.telnodex.zyadaggregate.ZYAGAdPlatformSplashAdapter;
import com.telnodex.zyadaggregate.ZYAdAggregate;

public class ZYAGIflySplashAdapter extends ZYAGAdPlatformSplashAdapter {
    private final static String TAG = "ZYAGIflySplashAdapter";

    private IFLYSplashAd mSplashAd;
    private FrameLayout splashContainer;
    private TextView countdown_view;
    @Override
    public void loadAd() {
        // Fails with AdZoneIdEmpty before any view is added or the SDK is touched.
        if(getConfig() == null || getConfig().appId == null || getConfig().appId.isEmpty() || getConfig().zoneId == null || getConfig().zoneId.isEmpty()) {
            getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.AdZoneIdEmpty);
            return;
        }

        // FILL_PARENT is the older name for MATCH_PARENT, so the layout covers the whole activity.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);

        View view = LayoutInflater.from(getContainerActivity()).inflate(R.layout.activity_splash, null);
        // addContentView layers the layout on top of the existing content, unlike the native
        // adapter, which replaces it.
        getContainerActivity().addContentView(view, params);

        splashContainer = (FrameLayout) view.findViewById(R.id.splash_container);
        countdown_view = (TextView)  view.findViewById(R.id.countdown_view);
        // The countdown view is visible while the request is in flight; the load, failure and
        // exposure callbacks all hide it.
        countdown_view.setVisibility(View.VISIBLE);

        ZYAGPlatformIfly.instance().initSdk(getContainerActivity());

        OaidAdapter.InitEntry(getContainerActivity().getApplication());

        // The listener reads splashContainer and countdown_view, which is why both are looked up
        // before the ad is created.
        mSplashAd = new IFLYSplashAd(getContainerActivity().getApplicationContext(),
                getConfig().zoneId,
                new IFLYSplashListener() {

            @Override
            public void onConfirm() {
                Log.e(TAG, "开始下载...");
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "取消下载...");
            }

            @Override
            public void onAdExposure() {
                countdown_view.setVisibility(View.GONE);
                Log.e(TAG, "ad exposure...");
            }

            @Override
            public void onAdSkip() {
                Log.e(TAG, "ad skip...");
                // A skip finishes the splash in the same way as time-over.
                getDelegate().onComplete(ZYAGIflySplashAdapter.this);
            }

            @Override
            public void onAdClick() {
                Log.e(TAG, "ad click...");
                getDelegate().onClicked(ZYAGIflySplashAdapter.this);
            }

            @Override
            public void onAdTimeOver() {
                Log.e(TAG, "ad time over no jump...");
                getDelegate().onComplete(ZYAGIflySplashAdapter.this);
            }

            @Override
            public void onAdLoaded() {
                countdown_view.setVisibility(View.GONE);
                // The ad is shown in the container first, and only then is the delegate told it
                // was received.
                mSplashAd.showAd(splashContainer);
                getDelegate().onReceiveAd(ZYAGIflySplashAdapter.this);
            }

            @Override
            public void onAdFailed(AdError error) {
                countdown_view.setVisibility(View.GONE);
                Log.e(TAG, "ad failed..." + error.getErrorDescription());
                getDelegate().onFailToReceiveAd(ZYAGIflySplashAdapter.this, ZYAdAggregate.ErrorType.PlatformAdFailed, error.getErrorDescription());
            }
        });

        // As in the native adapter, mSplashAd.loadAd runs only inside this callback, so no request
        // is made until the OAID arrives.
        OaidAdapter.InitSdk(getContainerActivity(), new GetOAIDCallBack() {
            @Override
            public void OAIDCallBack(String oaid) {
                Log.e(TAG, "OAID: " + oaid);
                if("xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx".equals(oaid)) {
                    mSplashAd.setParameter("oaid", DevicesUtil.getIMEI(getContainerActivity()));
                } else {
                    mSplashAd.setParameter("oaid", oaid);
                }
                // As in the native adapter, debug mode is off. The OAID, debug mode and a fixed
                // count-down of 5 are all set before loadAd.
                mSplashAd.setParameter("debug_mode", false);
                //设置倒计时时间
                mSplashAd.setParameter("count_down", 5);
                mSplashAd.loadAd();
            }

            @Override
            public void IsSupportedCallBack(boolean isSupport) {
                Log.e(TAG, "IsSupportedCallBack: " + isSupport);
            }
        });
    }

    @Override
    public void unload() {
        // Only the ad container is emptied; the layout added in loadAd stays in the activity.
        if(splashContainer != null) {
            splashContainer.removeAllViews();
        }
    }

    @Override
    public boolean isAdAvailable() {
        return false;
    }

    @Override
    public void showAd() {

    }
}
