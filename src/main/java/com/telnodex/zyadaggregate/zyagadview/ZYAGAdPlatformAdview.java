/*
 * Registers one ad platform with the aggregation layer as a lazily created singleton. It lists the
 * banner, interstitial, video and splash adapter classes it supplies and reports fixed identifiers
 * for the platform. Every adapter in this package calls initSdk from its loadAd before creating an
 * SDK manager. The static isInitSdk flag makes that SDK initialisation run once per process, using
 * the activity the aggregate holds at that moment.
 */
package com.telnodex.zyadaggregate.zyagadview;

import com.kuaiyou.open.InitSDKManager;
import com.telnodex.zyadaggregate.ZYAGAdPlatform;
import com.telnodex.zyadaggregate.ZYAdAggregate;

import java.util.ArrayList;

public class ZYAGAdPlatformAdview extends ZYAGAdPlatform {
    private static ZYAGAdPlatformAdview _instance = null;
    /**
     * Creates the instance on the first call and returns that same object afterwards; the private
     * constructor makes this the only way to get one.
     */
    public static ZYAGAdPlatformAdview instance() {
        if (_instance == null) {
            _instance = new ZYAGAdPlatformAdview();
        }
        return _instance;
    }
    private ZYAGAdPlatformAdview() {

    }
    /**
     * Builds a new list on each call, so a caller that changes the returned list does not affect
     * later calls.
     */
    public ArrayList<Class> getAdapterClasses() {
        ArrayList<Class> adapterClasses = new ArrayList<>();
        adapterClasses.add(ZYAGAdviewBannerAdapter.class);
        adapterClasses.add(ZYAGAdviewIntertitialAdapter.class);
        adapterClasses.add(ZYAGAdviewVideoAdapter.class);
        adapterClasses.add(ZYAGAdviewSplashAdapter.class);
        return adapterClasses;
    }
    /**
     * Public and static, so one flag is shared by all adapters that call initSdk.
     */
    public static boolean isInitSdk = false;
    /**
     * Runs the SDK init only while isInitSdk is false and then sets it, so later calls return at
     * once; the activity used is whichever ZYAdAggregate holds at the first call.
     */
    public void initSdk(){
        //初始化
        if(!isInitSdk){
            InitSDKManager.getInstance().init(ZYAdAggregate.instance().getActivity());
            isInitSdk = true;
        }
    }

    /**
     * Fixed numeric identifier for this platform, distinct from the 25 returned by the native
     * entry.
     */
    public int typeId() {
        return 7;
    }

    public String analyticsName() {
        return "adview";
    }

    public String sdkVersion() {
        return "4.1.2";
    }

    public String typeEnumName() {
        return "ZYAGAdPlatformTypeAdview";
    }

}
