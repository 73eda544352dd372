package com.telnodex.zylib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the rate-app library (it can't be had here): RateWithUrl opens the store page given by setJumpUrl;
 * when the activity resumes after that, the callback reports the return from the store.
 */
public class ZYIosRateApp {
    private final Activity activity;
    private String jumpUrl;
    private ZYIosRateCall pending;

    public ZYIosRateApp(Activity activity) {
        this.activity = activity;
    }

    public void setJumpUrl(String jumpUrl) {
        this.jumpUrl = jumpUrl;
    }

    public void RateWithUrl(ZYIosRateCall call) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jumpUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        pending = call;
    }

    public void onResume() {
        if (pending != null) {
            ZYIosRateCall call = pending;
            pending = null;
            call.rateGameCallBack();
        }
    }
}
