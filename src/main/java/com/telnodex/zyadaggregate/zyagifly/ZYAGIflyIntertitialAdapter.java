/*
 * Shows an iFlytek native ad as a full-screen interstitial. loadAd checks the config, initializes
 * the SDK, creates the native ad object once and attaches an invisible layout to the activity. It
 * reports the adapter as ready right away, before any ad data exists. showAd then requests the ad,
 * and onAdLoaded fills, sizes and reveals the layout, while onAdFailed clears readiness and
 * reports a display error and then completion. The _isReady flag read by isAdAvailable is set by
 * loadAd and onAdLoaded and cleared by unload and onAdFailed.
 */
package com.telnodex.zyadaggregate.zyagifly;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.androidquery.AQuery;
import com.iflytek.voiceads.IFLYNativeAd;
import com.iflytek.voiceads.config.AdError;
import com.iflytek.voiceads.conn.NativeDataRef;
import com.iflytek.voiceads.listener.IFLYNativeListener;
import com.telnodex.zyadaggregate.ZYAGAdPlatformInterstitialAdapter;
import com.telnodex.zyadaggregate.ZYAdAggregate;

//讯飞广告实现插屏广告
public class ZYAGIflyIntertitialAdapter extends ZYAGAdPlatformInterstitialAdapter implements IFLYNativeListener {
    private boolean _isReady = false;

    private IFLYNativeAd interstitialAd;
    private AQuery mAQuery;
    private NativeDataRef adItem;
    Bitmap interstitialIcon;
    ViewGroup viewGroup;

    @Override
    public void loadAd() {
        if (getConfig() == null ||
                getConfig().appId == null ||
                getConfig().appId.isEmpty() ||
                getConfig().zoneId == null ||
                getConfig().zoneId.isEmpty()) {
            getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.AdZoneIdEmpty);
            return;
        }
        ZYAGPlatformIfly.instance().initSdk(getContainerActivity());
        if (interstitialAd == null) {
            interstitialAd = new IFLYNativeAd(getContainerActivity(), getConfig().zoneId, this);
        }
        // A view attached by an earlier load goes before the new one is attached.
        unload();
        viewGroup = (ViewGroup) LayoutInflater.from(getContainerActivity())
                .inflate(R.layout.activity_native_intertitial, null);

        mAQuery = new AQuery(getContainerActivity(), viewGroup);

        // The layout is added straight onto the activity content over the existing views, and it
        // stays invisible until onAdLoaded shows it.
        getContainerActivity().addContentView(viewGroup, new
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewGroup.setVisibility(View.INVISIBLE);
        // Readiness means the layout is attached, not that ad content has arrived, because the ad
        // is only requested in showAd.
        getDelegate().onReceiveAd(this);
        _isReady = true;
    }

    @Override
    public void showAd() {
        // Needs a prior successful loadAd, which creates interstitialAd. The SDK request happens
        // only here.
        interstitialAd.setParameter("download_alert", true);  // 下载前二次确认
        interstitialAd.setParameter("debug_mode", false);      // 无log日志模式
        interstitialAd.loadAd();
    }

    @Override
    public boolean isAdAvailable() {
        return _isReady;
    }

    /**
     * The flag is cleared and the attached view is taken off the activity. The SDK object is kept.
     */
    @Override
    public void unload() {
        _isReady = false;
        if (viewGroup != null && viewGroup.getParent() != null) {
            ((ViewGroup) viewGroup.getParent()).removeView(viewGroup);
        }
    }

    @Override
    public void onAdLoaded(NativeDataRef adItem) {
        _isReady = true;
        this.adItem = adItem;
        mAQuery.id(R.id.action_bn).visibility(View.VISIBLE);

        mAQuery.id(R.id.logo_tv).text(adItem.getAdSourceMark() + "|\u5e7f\u544a");
        if (adItem.getImgUrl() != null) {
            Log.d("NaTveAd", adItem.getImgUrl());
            Log.d("NaTveAd", adItem.getAdSourceMark());

            mAQuery.id(R.id.img_inter).image(adItem.getImgUrl(), false, true);
            interstitialIcon = mAQuery.getCachedImage(adItem.getImgUrl());
        }

        if (viewGroup != null) {
            viewGroup.setVisibility(View.VISIBLE);
        }

        // These defaults apply when no cached bitmap is available.
        int adWidth = 640;
        int adHeight = 960;
        if (interstitialIcon != null) {
            adHeight = interstitialIcon.getHeight();
            adWidth = interstitialIcon.getWidth();
        }

        float layoutViewRatio = (float) (viewGroup.getHeight()) / (float) (viewGroup
                .getWidth());
        float adViewRatio = (float) (adHeight) / (float) (adWidth);
        // A layout that is taller for its width than the image shows the image at half its pixel
        // size, so 640 by 960 becomes 320 by 480.
        if (layoutViewRatio > adViewRatio) {
            mAQuery.id(R.id.img_inter).height(adHeight / 2);
            mAQuery.id(R.id.img_inter).width(adWidth / 2);
        } else {
            // Otherwise the height works out to 300 for any nonzero adHeight, and the width keeps
            // the ratio: 640 by 960 gives 600 * 320 / 960 = 200.
            mAQuery.id(R.id.img_inter).width((int) (600 * ((float) adWidth / 2.0f) / (float) (adHeight)));
            mAQuery.id(R.id.img_inter).height((int) (600 * ((float) adHeight / 2.0f) / (float) (adHeight)));
        }

        mAQuery.id(R.id.img_inter).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDelegate().onClicked(ZYAGIflyIntertitialAdapter.this);
                adItem.onClick(v);
            }
        });

        mAQuery.id(R.id.close_bn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only hides the layout, which stays attached until unload or the next
                // loadAd removes it.
                getDelegate().onComplete(ZYAGIflyIntertitialAdapter.this);
                if (viewGroup != null) {
                    viewGroup.setVisibility(View.GONE);
                }
            }
        });

        // 检查曝光
        if (adItem.onExposure(getContainerActivity().findViewById(R.id.native_inter_container))) {
            // Display is reported only when the SDK accepts exposure of native_inter_container,
            // which is found through the activity.
            getDelegate().onDisplay(this);
            Log.d("", "曝光成功");
        }
    }

    @Override
    public void onAdFailed(AdError adError) {
        _isReady = false;
        // A failed request is reported as a display error and then as completion, since the
        // framework has already been told the ad was received.
        getDelegate().onDisplayError(this);
        getDelegate().onComplete(this);
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {

    }

}
