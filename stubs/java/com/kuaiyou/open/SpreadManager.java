/*
 * Stand-in for the AdView (kuaiyou) ad SDK, which is not served by any registry: a request with an empty app id or
 * position id, or made before InitSDKManager.init, fails through the failure callback; otherwise the ad "arrives" on
 * the main thread, built from the request, and show, click and close fire as the user or the caller acts.
 */
package com.kuaiyou.open;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kuaiyou.open.interfaces.AdViewSpreadListener;

/** The splash: drawn into the caller's layout, closed by the user's skip or after SHOW_MS. */
public class SpreadManager {
    static final int SHOW_MS = 5000;
    private AdViewSpreadListener listener;
    private RelativeLayout container;
    private int backgroundColor = Color.WHITE;
    private int notifyType;

    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onAdClosed();
            }
        }
    };

    public void loadSpreadAd(final Activity activity, final String appId, final String posId, RelativeLayout layout) {
        this.container = layout;
        Ads.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                String refusal = Ads.refusal(appId, posId);
                if (refusal != null || container == null) {
                    listener.onAdFailedReceived(refusal != null ? refusal : "no container");
                    return;
                }
                container.setBackgroundColor(backgroundColor);
                TextView ad = Ads.adView(activity, "AdView " + posId, posId);
                ad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAdClicked();
                    }
                });
                container.addView(ad, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                TextView skip = Ads.button(activity, "\u8df3\u8fc7", "skip");
                skip.setGravity(Gravity.CENTER);
                skip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Ads.MAIN.removeCallbacks(timeUp);
                        listener.onAdClosedByUser();
                    }
                });
                RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                skipParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                container.addView(skip, skipParams);
                listener.onAdReceived();
                listener.onRenderSuccess();
                listener.onAdDisplayed();
                Ads.MAIN.postDelayed(timeUp, SHOW_MS);
            }
        });
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setSpreadNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public void setSpreadListener(AdViewSpreadListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        Ads.MAIN.removeCallbacks(timeUp);
        listener = null;
        if (container != null) {
            container.removeAllViews();
        }
    }
}
