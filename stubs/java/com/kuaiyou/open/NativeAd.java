/*
 * Stand-in for the AdView (kuaiyou) ad SDK, which is not served by any registry: a request with an empty app id or
 * position id, or made before InitSDKManager.init, fails through the failure callback; otherwise the ad "arrives" on
 * the main thread, built from the request, and show, click and close fire as the user or the caller acts.
 */
package com.kuaiyou.open;

import android.content.Context;
import android.util.Log;
import android.view.View;

/** One native ad: its title, its image (served by the ad server's stand-in at the requested size), its view. */
public class NativeAd {
    private final Context context;
    private final String posId;
    private final int number;
    private final int width;
    private final int height;
    private View nativeView;

    NativeAd(Context context, String posId, int number, int width, int height) {
        this.context = context;
        this.posId = posId;
        this.number = number;
        this.width = width;
        this.height = height;
    }

    public String getTitle() {
        return "AdView " + posId + " #" + number;
    }

    public String getAdImage() {
        return "http://ads.example/creative/adview-" + posId + "-" + number + ".png?w=" + width + "&h=" + height;
    }

    public View getNativeView() {
        if (nativeView == null) {
            nativeView = Ads.adView(context, getTitle(), posId);
        }
        return nativeView;
    }

    public void reportImpression(View view) {
        Log.i("AdView", "impression " + getTitle());
    }

    public void reportClick(View view, int x, int y) {
        Log.i("AdView", "click " + getTitle() + " at " + x + "," + y);
    }
}
