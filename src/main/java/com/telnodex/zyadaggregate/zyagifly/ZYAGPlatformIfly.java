/*
 * Registers the iFLYTEK platform with the aggregate as a lazily created singleton. It supplies
 * type name, id 11, analytics name, runtime SDK version and the banner, interstitial and splash
 * adapter classes. initSdk calls IFLYAdSDK.init with the application context at most once per
 * flag.
 */
package com.telnodex.zyadaggregate.zyagifly;

import android.app.Activity;

import com.iflytek.voiceads.IFLYAdSDK;
import com.iflytek.voiceads.config.Version;
import com.telnodex.zyadaggregate.ZYAGAdPlatform;

import java.util.ArrayList;

public class ZYAGPlatformIfly extends ZYAGAdPlatform {
    private static ZYAGPlatformIfly _instance = null;
    /**
     * Set before init, so later calls skip it. The flag is separate from ZYAGPlatformNativeIfly's,
     * so each class guards its own init.
     */
    public static boolean isInitSdk = false;

    public static ZYAGPlatformIfly instance() {
        if (_instance == null) {
            _instance = new ZYAGPlatformIfly();
        }
        return _instance;
    }

    @Override
    public String typeEnumName() {
        return "ZYAGAdPlatformTypeIfly";
    }

    @Override
    public int typeId() {
        return 11;
    }

    @Override
    public String analyticsName() {
        return "ifly";
    }

    @Override
    public  String sdkVersion(){
        // Read at runtime from the SDK's Version class, not fixed here.
        return Version.getVersion();
    }

    @Override
    public ArrayList<Class> getAdapterClasses() {
        // A fresh list is built on every call.
        ArrayList<Class> adapterClasses = new ArrayList<Class>();
        adapterClasses.add(ZYAGIflyBannerAdapter.class);
        adapterClasses.add(ZYAGIflyIntertitialAdapter.class);
        adapterClasses.add(ZYAGIflySplashAdapter.class);

        return adapterClasses;
    }

    public void initSdk(Activity activity) {
        if(!isInitSdk) {
            isInitSdk = true;
            IFLYAdSDK.init(activity.getApplicationContext());
        }
    }
}
