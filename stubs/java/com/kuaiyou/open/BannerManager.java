/*
 * Stand-in for the AdView (kuaiyou) ad SDK, which is not served by any registry: a request with an empty app id or
 * position id, or made before InitSDKManager.init, fails through the failure callback; otherwise the ad "arrives" on
 * the main thread, built from the request, and show, click and close fire as the user or the caller acts.
 */
package com.kuaiyou.open;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kuaiyou.open.interfaces.AdViewBannerListener;

public class BannerManager {
    private FrameLayout layout;
    private AdViewBannerListener listener;
    private boolean showCloseBtn;

    /** The layout exists from the request on; the ad goes into it when it arrives. */
    public void loadBannerAd(final Activity activity, final String appId, final String posId, int adSize) {
        layout = new FrameLayout(activity);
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
                TextView ad = Ads.adView(activity, "AdView " + posId, posId);
                ad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAdClicked();
                    }
                });
                layout.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ads.dp(activity, 50)));
                if (showCloseBtn) {
                    TextView close = Ads.button(activity, "\u00d7", "close");
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            layout.removeAllViews();
                            listener.onAdClosed();
                        }
                    });
                    layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
                }
                listener.onAdReceived();
                if (layout.isAttachedToWindow()) {
                    listener.onAdDisplayed();
                } else {
                    layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            layout.removeOnAttachStateChangeListener(this);
                            listener.onAdDisplayed();
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                        }
                    });
                }
            }
        });
    }

    public void setShowCloseBtn(boolean showCloseBtn) {
        this.showCloseBtn = showCloseBtn;
    }

    public void setBannerListener(AdViewBannerListener listener) {
        this.listener = listener;
    }

    public View getBannerLayout() {
        return layout;
    }
}
