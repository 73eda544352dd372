/*
 * Shows an iFlytek native ad as a banner for the aggregate framework. loadAd checks the config,
 * initializes the platform SDK and creates the native ad object once. It then inflates the banner
 * layout and hands that layout to the base class as bannerView before any ad content arrives. The
 * SDK then calls onAdLoaded, which reports success and fills the layout through the AQuery bound
 * in loadAd, while onAdFailed reports failure.
 */
package com.telnodex.zyadaggregate.zyagifly;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.iflytek.voiceads.IFLYNativeAd;
import com.iflytek.voiceads.config.AdError;
import com.iflytek.voiceads.conn.NativeDataRef;
import com.iflytek.voiceads.listener.IFLYNativeListener;
import com.telnodex.zyadaggregate.ZYAGAdPlatformBannerAdapter;
import com.telnodex.zyadaggregate.ZYAdAggregate;

//讯飞广告实现banner广告
public class ZYAGIflyBannerAdapter extends ZYAGAdPlatformBannerAdapter
        implements IFLYNativeListener {
    private IFLYNativeAd bannerAd;
    private NativeDataRef adItem;
    private AQuery mAQuery;
    Bitmap bannerIcon;

    @Override
    public void loadAd() {
        // A banner already built is kept, so repeat calls do nothing while bannerView is set.
        if (bannerView != null) {
            return;
        }
        // A missing config, app ID or zone ID ends the load with AdZoneIdEmpty before the SDK is
        // touched.
        if (getConfig() == null ||
                getConfig().appId == null ||
                getConfig().appId.isEmpty() ||
                getConfig().zoneId == null ||
                getConfig().zoneId.isEmpty()) {
            getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.AdZoneIdEmpty);
            return;
        }
        ZYAGPlatformIfly.instance().initSdk(getContainerActivity());
        if (bannerAd == null) {
            bannerAd = new IFLYNativeAd(getContainerActivity(), getConfig().zoneId, this);
        }
        ViewGroup bannerContainer = (ViewGroup) LayoutInflater.from(getContainerActivity())
                .inflate(R.layout.activity_native_banner, null);

        // AQuery is bound to the inflated layout so that showAD later finds its child views by ID.
        mAQuery = new AQuery(getContainerActivity(), bannerContainer);


        bannerAd.setParameter("download_alert", true);  // 下载前二次确认
        bannerAd.setParameter("debug_mode", false);      // 无log日志模式
        bannerAd.loadAd();
        bannerView = bannerContainer;
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onAdLoaded(NativeDataRef adItem) {
        // The ad data is kept because showAD and both click listeners read it. The delegate hears
        // of success before the views are filled.
        this.adItem = adItem;
        getDelegate().onReceiveAd(this);
        Log.d("NaTveAd", "success-->" + this.adItem.getImgUrl());
        showAD();
        mAQuery.id(R.id.action_bn).visibility(View.VISIBLE);
    }

    @Override
    public void onAdFailed(AdError error) {
        Log.d("onAdFailed", error.getErrorDescription());
        getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.PlatformAdFailed, error.getMessage());
    }

    // 立即展示广告
    private void showAD() {

        mAQuery.id(R.id.logo_tv).text(adItem.getAdSourceMark() + "|\u5e7f\u544a");

        if (adItem.getImgUrl() != null) {
            mAQuery.id(R.id.icon_iv).image(adItem.getImgUrl(), false, true, 0, 0, null, AQuery.FADE_IN, AQuery.RATIO_PRESERVE);

            // The image request allows memory caching, so the cached copy is read back here, which
            // can be null if the image has not loaded yet. When the URL is null, the field keeps
            // any bitmap from an earlier ad.
            bannerIcon = mAQuery.getCachedImage(adItem.getImgUrl());

        }
        if (bannerIcon != null) {
            int iconHeight = bannerIcon.getHeight();
            int iconWidth = bannerIcon.getWidth();
            // Keeps the icon's aspect ratio at a height of 57. A 200 by 100 bitmap gives 200 * 57
            // / 100 = 114 in integer math.
            mAQuery.id(R.id.icon_iv).width(iconWidth * 57 / iconHeight);
        }

        mAQuery.id(R.id.title_tv).text(adItem.getTitle());
        mAQuery.id(R.id.desc_tv).text(adItem.getDesc());
        Log.i("获取banner的标题和信息", "title:" + adItem.getTitle() + "  desc:" + adItem.getDesc());
        mAQuery.id(R.id.action_bn).text("查看详情 >");
        mAQuery.id(R.id.action_bn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adItem.onClick(v);
                getDelegate().onClicked(ZYAGIflyBannerAdapter.this);
            }
        });
        mAQuery.id(R.id.click_ad_bn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adItem.onClick(v);
                getDelegate().onClicked(ZYAGIflyBannerAdapter.this);
            }
        });
        // These lookups go through the activity rather than the inflated layout, so the block runs
        // only when click_ad_bn is already attached to the activity.
        if (getContainerActivity().findViewById(R.id.click_ad_bn) != null) {
            getContainerActivity().findViewById(R.id.click_ad_bn).setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                    }
                    // Returning false leaves each touch unconsumed, so the click listener set
                    // through AQuery still fires.
                    return false;
                }
            });
            // 检查曝光
            if (adItem.onExposure(getContainerActivity().findViewById(R.id.native_ad_container))) {
                // A successful exposure is only logged; the delegate is not told of a display.
                Log.d("", "曝光成功");
            }
        }

    }

    @Override
    public void unload() {
    }

    @Override
    public boolean autoRefreshStoppable() {
        return true;
    }

    @Override
    public float minAutoRefreshInterval() {
        // Reports 30.0 as the shortest auto-refresh interval the framework may use.
        return 30.0f;
    }
}
