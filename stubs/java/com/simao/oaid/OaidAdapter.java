/*
 * Stand-in for the OAID helper library (the device advertising id), which is not served by any registry. The id
 * is derived from the device's ANDROID_ID; without one, or before InitEntry, the device counts as unsupported and
 * the all-x placeholder is handed back. Callbacks come on the main thread.
 */
package com.simao.oaid;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class OaidAdapter {
    private static Application application;

    public static void InitEntry(Application application) {
        OaidAdapter.application = application;
    }

    public static void InitSdk(final Activity activity, final GetOAIDCallBack callBack) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                boolean supported = application != null && androidId != null && !androidId.isEmpty();
                callBack.IsSupportedCallBack(supported);
                callBack.OAIDCallBack(supported
                        ? UUID.nameUUIDFromBytes(("oaid:" + androidId).getBytes(StandardCharsets.UTF_8)).toString()
                        : "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx");
            }
        });
    }
}
