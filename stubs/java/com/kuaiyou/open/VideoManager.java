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

import com.kuaiyou.open.interfaces.AdViewVideoListener;

/** The rewarded video: plays for PLAY_MS over the activity; the close button ends it at any time. */
public class VideoManager {
    static final int PLAY_MS = 15000;
    private AdViewVideoListener listener;
    private String posId;
    private boolean ready;
    private int orientation = 1;
    private FrameLayout overlay;

    private final Runnable finished = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onVideoFinished();
            }
        }
    };

    public void loadVideoAd(Activity activity, final String appId, final String posId) {
        this.posId = posId;
        Ads.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                String refusal = Ads.refusal(appId, posId);
                if (refusal != null) {
                    listener.onFailedReceivedVideo(refusal);
                    return;
                }
                ready = true;
                listener.onReceivedVideo();
                listener.onVideoReady();
            }
        });
    }

    public void setVideoListener(AdViewVideoListener listener) {
        this.listener = listener;
    }

    /** 1 portrait, 0 landscape. */
    public void setVideoOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void playVideo(Activity activity) {
        if (!ready || listener == null) {
            return;
        }
        ready = false;
        TextView video = Ads.adView(activity, "AdView video " + posId, posId);
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onVideoClicked();
            }
        });
        TextView close = Ads.button(activity, "\u5173\u95ed", "close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ads.MAIN.removeCallbacks(finished);
                Ads.remove(overlay);
                overlay = null;
                listener.onVideoClosed();
            }
        });
        overlay = orientation == 1 ? Ads.overlay(activity, video, 320, 180, close) : Ads.overlay(activity, video, 480, 270, close);
        listener.onVideoStartPlayed();
        Ads.MAIN.postDelayed(finished, PLAY_MS);
    }
}
