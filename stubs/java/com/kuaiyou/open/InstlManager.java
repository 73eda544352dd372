/*
 * Stand-in for the AdView (kuaiyou) ad SDK, which is not served by any registry: a request with an empty app id or
 * position id, or made before InitSDKManager.init, fails through the failure callback; otherwise the ad "arrives" on
 * the main thread, built from the request, and show, click and close fire as the user or the caller acts.
 */
package com.kuaiyou.open;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kuaiyou.open.interfaces.AdViewInstlListener;

public class InstlManager {
    private AdViewInstlListener listener;
    private String posId;
    private boolean ready;
    private FrameLayout overlay;

    public void loadInstlAd(Activity activity, final String appId, final String posId, boolean closeable) {
        this.posId = posId;
        Ads.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                String refusal = Ads.refusal(appId, posId);
                if (refusal != null) {
                    listener.onAdFailedReceived(refusal);
                    return;
                }
                listener.onAdReceived();
                ready = true;
                listener.onAdReady();
            }
        });
    }

    public void setInstlListener(AdViewInstlListener listener) {
        this.listener = listener;
    }

    /** Lays the ad over the activity; each loaded ad shows once. */
    public void showInstl(Activity activity) {
        if (!ready || listener == null) {
            return;
        }
        ready = false;
        TextView ad = Ads.adView(activity, "AdView " + posId, posId);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked();
            }
        });
        TextView close = Ads.button(activity, "\u5173\u95ed", "close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ads.remove(overlay);
                overlay = null;
                listener.onAdClosed();
            }
        });
        overlay = Ads.overlay(activity, ad, 300, 250, close);
        listener.onAdDisplayed();
    }

    public void destroy() {
        Ads.remove(overlay);
        overlay = null;
        ready = false;
        listener = null;
    }
}
