/*
 * Loads an iFLYTEK native ad and draws the splash screen itself. loadAd checks the config,
 * initialises the SDK through ZYAGPlatformIfly, and creates the native ad; the request starts only
 * once the OAID callback has set the oaid parameter. onAdLoaded stores the returned data, and
 * showAD then inflates a layout that matches the orientation, loads the image with AQuery and
 * replaces the activity's content. A countdown then runs, and either its end or a tap on it
 * reports onComplete to the delegate. setADConfigure must run before the ad loads for its custom
 * view and duration to be used.
 */
package com.telnodex.zyadaggregate.zyagifly;

import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.iflytek.voiceads.IFLYNativeAd;
import com.iflytek.voiceads.config.AdError;
import com.iflytek.voiceads.conn.NativeDataRef;
import com.iflytek.voiceads.listener.IFLYNativeListener;
import com.simao.oaid.GetOAIDCallBack;
import com.simao.oaid.OaidAdapter;
import com.telnodex.zyadaggregate.ZYAGAdPlatformSplashAdapter;
import com.telnodex.zyadaggregate.ZYAdAggregate;

public class ZYAGIflyNativeSplashAdapter extends ZYAGAdPlatformSplashAdapter implements IFLYNativeListener {
    private final static String TAG = "ZYAGIflyNativeSplashAdapter";

    /**
     * Created in loadAd and then set up from inside the OAID callback; adItem is set in onAdLoaded
     * and read by showAD and by the image click handler.
     */
    private IFLYNativeAd nativeAd;
    private NativeDataRef adItem;
    private AQuery aQuery;
    /**
     * Root of the layout that showAD inflated; unload clears its children.
     */
    private View view;

    /**
     * Set by setADConfigure and read only in showAD; the custom view is used only in landscape.
     */
    private View customADView;
    /**
     * Countdown length passed to setMaxTime. It stays 5 unless setADConfigure changes it.
     */
    private int adShowTime = 5;

    @Override
    public void loadAd() {
        Log.e(TAG, "讯飞加载原生开屏");
        // A missing config, or an appId or zoneId that is null or empty, fails the request before
        // the SDK is touched: the delegate gets AdZoneIdEmpty and nothing else runs.
        if(getConfig() == null || getConfig().appId == null || getConfig().appId.isEmpty() || getConfig().zoneId == null || getConfig().zoneId.isEmpty()) {
            Log.e(TAG, "讯飞原生开屏广告请求发生错误");
            getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.AdZoneIdEmpty);
            return;
        }
        // showAD later finds and fills views through this AQuery, so loadAd must have run before
        // any ad loads.
        aQuery = new AQuery(getContainerActivity());
        ZYAGPlatformIfly.instance().initSdk(getContainerActivity());

        OaidAdapter.InitEntry(getContainerActivity().getApplication());

        nativeAd = new IFLYNativeAd(getContainerActivity().getApplicationContext(), getConfig().zoneId, this);
        //根据应用需求是否提示用户
        nativeAd.setParameter("download_alert", true);
        // nativeAd.loadAd is called only inside this callback, so no request is made until the
        // OAID arrives.
        OaidAdapter.InitSdk(getContainerActivity(), new GetOAIDCallBack() {
            @Override
            public void OAIDCallBack(String oaid) {
                Log.e(TAG, "OAID: " + oaid);
                // When the reported OAID equals this fixed pattern string, the IMEI from
                // DevicesUtil is sent under the oaid key instead.
                if("xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx".equals(oaid)) {
                    nativeAd.setParameter("oaid", DevicesUtil.getIMEI(getContainerActivity()));
                } else {
                    nativeAd.setParameter("oaid", oaid);
                }
                nativeAd.setParameter("debug_mode", false);
                nativeAd.loadAd();
            }

            @Override
            public void IsSupportedCallBack(boolean isSupport) {
                Log.e(TAG, "IsSupportedCallBack: " + isSupport);
            }
        });
    }

    @Override
    public void unload() {
        // Only the children of the inflated root are removed; nothing happens if showAD never ran.
        if(view != null) {
            ((ViewGroup)view).removeAllViews();
        }
    }

    @Override
    public boolean isAdAvailable() {
        return false;
    }

    @Override
    public void showAd() {

    }

    @Override
    public void onAdLoaded(NativeDataRef nativeDataRef) {
        Log.e(TAG, "讯飞加载原生开屏成功");
        adItem = nativeDataRef;
        // onReceiveAd is not reported here. The delegate hears onComplete from the countdown, or
        // onFailToReceiveAd from a failure.
        showAD();
    }

    private void showAD() {
        // Orientation picks the layout: landscape inflates the horizontal one, and portrait
        // inflates the vertical one.
        int ori = getContainerActivity().getResources().getConfiguration().orientation;
        if(Configuration.ORIENTATION_LANDSCAPE == ori) {
            view = LayoutInflater.from(getContainerActivity()).inflate(R.layout.activity_splash_native_hor, null);
            // Inside custom_seat_view the logo is removed and the caller's view is added in its
            // place.
            if(customADView != null) {
                LinearLayout linearLayout = view.findViewById(R.id.custom_seat_view);
                linearLayout.removeView(view.findViewById(R.id.logo));
                linearLayout.addView(customADView);
            }
        }
        if(Configuration.ORIENTATION_PORTRAIT == ori) {
            view = LayoutInflater.from(getContainerActivity()).inflate(R.layout.activity_splash_native, null);
        }

        // The image is requested only when the ad has a URL; otherwise ad_img keeps whatever the
        // layout gives it.
        if (adItem.getImgUrl() != null) {
            ImageOptions options=new ImageOptions();
            aQuery.id(view.findViewById(R.id.ad_img)).image(adItem.getImgUrl(),options);
        }

        // The whole activity content is replaced by the ad layout rather than overlaid.
        getContainerActivity().setContentView(view);

        // The countdown starts from adShowTime. When it ends, the whole ad view is hidden and the
        // delegate gets onComplete.
        CountdownView countdownView = view.findViewById(R.id.countdown_view);
        countdownView.setMaxTime(adShowTime)//设置倒计时时长
                .setConcatStr("s跳过")//设置后缀字符串
                .setBgStyle(CountdownView.BgStyle.FILL)//设置背景的填充样式
                .setBgColor(Color.BLACK)//设置背景的颜色
                .setBgCorner(40)//设置背景的角度
                .setEndListener(new CountdownView.CountdownEndListener() {
                    @Override
                    public void countdownEnd() {
                        //倒计时结束回调
                        view.setVisibility(View.GONE);
                        getDelegate().onComplete(ZYAGIflyNativeSplashAdapter.this);
                    }
                })
                .timeStart();

        // A tap on the countdown acts as a skip: it ends the timer, hides only the countdown view
        // and reports onComplete.
        countdownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countdownView.timeEnd();
                v.setVisibility(View.GONE);
                getDelegate().onComplete(ZYAGIflyNativeSplashAdapter.this);
            }
        });

        // Image clicks are passed to the ad data's onClick; the delegate's onClicked is not called
        // from this adapter.
        aQuery.id(R.id.ad_img).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adItem.onClick(v);
            }
        });
    }

    @Override
    public void onAdFailed(AdError error) {
        Log.e(TAG, "request failed:" + error.getErrorCode()
                + "," + error.getErrorDescription());
        // A failed request is reported as a failure, so the aggregate can try the zone's next
        // platform.
        getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.PlatformAdFailed, error.getErrorDescription());
    }

    /**
     * The download confirm and cancel callbacks are only logged.
     */
    @Override
    public void onConfirm() {
        Log.d(TAG, "onConfirm");
    }
    @Override
    public void onCancel() {
        Log.d(TAG, "onCancel");
    }

    @Override
    public void setADConfigure(View customADView, int adShowTime) {
        Log.e(TAG, "广告位View来了");
        this.customADView = customADView;
        this.adShowTime = adShowTime;
    }
}
