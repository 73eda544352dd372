/*
 * Registers the native iFLYTEK splash as a platform of its own, with id 29 and analytics name
 * NativeIfly, while reusing ZYAGPlatformIfly's type name. ZYAGIflyNativeSplashAdapter is its only
 * adapter class. initSdk guards IFLYAdSDK.init with this class's own static flag. The native
 * adapter itself calls ZYAGPlatformIfly's initSdk rather than this one.
 */
package com.telnodex.zyadaggregate.zyagifly;

import android.app.Activity;

import com.iflytek.voiceads.IFLYAdSDK;
import com.iflytek.voiceads.config.Version;
import com.telnodex.zyadaggregate.ZYAGAdPlatform;

import java.util.ArrayList;

public class ZYAGPlatformNativeIfly extends ZYAGAdPlatform {
    private static ZYAGPlatformNativeIfly _instance = null;
    /**
     * Set before init, so repeated calls through this class initialise the SDK only once.
     */
    public static boolean isInitSdk = false;

    public static ZYAGPlatformNativeIfly instance() {
        if (_instance == null) {
            _instance = new ZYAGPlatformNativeIfly();
        }
        return _instance;
    }

    @Override
    public String typeEnumName() {
        return "ZYAGAdPlatformTypeIfly";
    }

    @Override
    public int typeId() {
        return 29;
    }

    @Override
    public String analyticsName() {
        return "NativeIfly";
    }

    @Override
    public  String sdkVersion(){
        return Version.getVersion();
    }

    @Override
    public ArrayList<Class> getAdapterClasses() {
        ArrayList<Class> adapterClasses = new ArrayList<Class>();
        // Only the native splash adapter is listed, so this platform offers splash ads alone.
        adapterClasses.add(ZYAGIflyNativeSplashAdapter.class);

        return adapterClasses;
    }

    public void initSdk(Activity activity) {
        if(!isInitSdk) {
            isInitSdk = true;
            IFLYAdSDK.init(activity.getApplicationContext());
        }
    }
}
