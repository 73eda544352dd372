/*
 * Reads the device's ANDROID_ID from system settings and returns the fixed text emulator when the
 * setting is null.
 */
package com.example.zyghfeedback.assist;

import android.app.Activity;
import android.provider.Settings;

public class ZyagUtils {

    /**
     * 设备的 ANDROID_ID，取不到时为 "emulator"
     */
    public static String getAndroidID(Activity mActivity) {
        String ANDROID_ID = Settings.Secure.getString(mActivity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (ANDROID_ID == null)
            ANDROID_ID = "emulator";
        return ANDROID_ID;
    }
}
