/*
 * Stand-in for the AdView (kuaiyou) ad SDK, which is not served by any registry: a request with an empty app id or
 * position id, or made before InitSDKManager.init, fails through the failure callback; otherwise the ad "arrives" on
 * the main thread, built from the request, and show, click and close fire as the user or the caller acts.
 */
package com.kuaiyou.open;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** What the managers share: the main thread, the request check and the views an ad is drawn with. */
final class Ads {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Ads() {
    }

    /** Why a request is refused, or null. */
    static String refusal(String appId, String posId) {
        if (InitSDKManager.getInstance().context == null) {
            return "sdk not initialized";
        }
        if (appId == null || appId.isEmpty()) {
            return "app id is empty";
        }
        if (posId == null || posId.isEmpty()) {
            return "position id is empty";
        }
        return null;
    }

    /** The ad itself: its text on a colour taken from the position id, dark enough for white text. */
    static TextView adView(Context context, String text, String posId) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.HSVToColor(new float[]{(posId.hashCode() & 0x7fffffff) % 360, 0.6f, 0.5f}));
        view.setTag("ad");
        return view;
    }

    /** A button of the ad (close, skip), found by its tag. */
    static TextView button(Context context, String text, String tag) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0x99000000);
        int pad = dp(context, 6);
        view.setPadding(pad, pad, pad, pad);
        view.setTag(tag);
        return view;
    }

    /** A full-screen layer over the activity holding the ad in its middle and a close button at its top right. */
    static FrameLayout overlay(Activity activity, View ad, int widthDp, int heightDp, View close) {
        FrameLayout layer = new FrameLayout(activity);
        layer.setBackgroundColor(0x99000000);
        layer.setClickable(true);
        layer.addView(ad, new FrameLayout.LayoutParams(dp(activity, widthDp), dp(activity, heightDp), Gravity.CENTER));
        layer.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        activity.addContentView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return layer;
    }

    static void remove(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
