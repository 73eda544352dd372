/*
 * Stand-in for the iFlytek ad SDK, which is not served by any registry: a load with an empty ad unit id, or made
 * before IFLYAdSDK.init, fails through onAdFailed; otherwise the ad "arrives" on the main thread, built from the
 * request, and exposure, click, skip and time-over fire as the user or the caller acts.
 */
package com.iflytek.voiceads.conn;

import android.util.Log;
import android.view.View;

/** One native ad's data. */
public class NativeDataRef {
    private final String title;
    private final String desc;
    private final String imgUrl;
    private final String adSourceMark;

    public NativeDataRef(String title, String desc, String imgUrl, String adSourceMark) {
        this.title = title;
        this.desc = desc;
        this.imgUrl = imgUrl;
        this.adSourceMark = adSourceMark;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getAdSourceMark() {
        return adSourceMark;
    }

    public void onClick(View view) {
        Log.i("IFLYAd", "click " + title);
    }

    /** An exposure counts when the ad's view is on screen. */
    public boolean onExposure(View view) {
        return view != null && view.isShown();
    }
}
