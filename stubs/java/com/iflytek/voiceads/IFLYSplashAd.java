/*
 * Stand-in for the iFlytek ad SDK, which is not served by any registry: a load with an empty ad unit id, or made
 * before IFLYAdSDK.init, fails through onAdFailed; otherwise the ad "arrives" on the main thread, built from the
 * request, and exposure, click, skip and time-over fire as the user or the caller acts.
 */
package com.iflytek.voiceads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.iflytek.voiceads.config.AdError;
import com.iflytek.voiceads.listener.IFLYSplashListener;

import java.util.HashMap;
import java.util.Map;

/** A splash the SDK draws into the caller's container, shown for "count_down" seconds (5 unless set). */
public class IFLYSplashAd {
    private final Context context;
    private final String adUnitId;
    private final IFLYSplashListener listener;
    private final Map<String, Object> parameters = new HashMap<>();
    private boolean loaded;

    private final Runnable timeOver = new Runnable() {
        @Override
        public void run() {
            listener.onAdTimeOver();
        }
    };

    public IFLYSplashAd(Context context, String adUnitId, IFLYSplashListener listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public void loadAd() {
        IFLYAdSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                AdError error = IFLYAdSDK.refusal(adUnitId);
                if (error != null) {
                    listener.onAdFailed(error);
                    return;
                }
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    public void showAd(ViewGroup container) {
        if (!loaded) {
            return;
        }
        loaded = false;
        TextView ad = new TextView(context);
        ad.setText("iFlytek " + adUnitId);
        ad.setTextColor(Color.WHITE);
        ad.setGravity(android.view.Gravity.CENTER);
        ad.setBackgroundColor(0xff2e5d8a);
        ad.setTag("ad");
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClick();
            }
        });
        TextView skip = new TextView(context);
        skip.setText("\u8df3\u8fc7");
        skip.setTextColor(Color.WHITE);
        skip.setBackgroundColor(0x99000000);
        skip.setPadding(16, 16, 16, 16);
        skip.setTag("skip");
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IFLYAdSDK.MAIN.removeCallbacks(timeOver);
                listener.onAdSkip();
            }
        });
        container.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP | android.view.Gravity.END));
        listener.onAdExposure();
        Object seconds = parameters.get("count_down");
        IFLYAdSDK.MAIN.postDelayed(timeOver, 1000L * (seconds instanceof Integer ? (Integer) seconds : 5));
    }
}
