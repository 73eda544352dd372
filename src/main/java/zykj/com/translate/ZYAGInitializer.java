/*
 * Static pass-throughs to the ZYAdAggregate singleton. registerPlatforms adds four platform
 * singletons to it, and every other method forwards its zone name, plus the activity where one is
 * given, unchanged. Zones are only names here, so any handling of a zone happens inside the
 * aggregator.
 */
package zykj.com.translate;

import android.app.Activity;

import com.telnodex.zyadaggregate.ZYAdAggregate;
import com.telnodex.zyadaggregate.zyagadview.ZYAGAdPlatformAdview;
import com.telnodex.zyadaggregate.zyagadview.ZYAGAdPlatformNativeAdview;
import com.telnodex.zyadaggregate.zyagifly.ZYAGPlatformIfly;
import com.telnodex.zyadaggregate.zyagifly.ZYAGPlatformNativeIfly;

/**
 * 聚合广告的入口：注册本应用的广告平台，按广告位名称初始化、展示、隐藏广告
 */
public class ZYAGInitializer {

    /**
     * Registers the two ad-view platforms and the two Ifly platforms; the activity argument is not
     * passed on.
     */
    public static void registerPlatforms(Activity activity) {
        ZYAdAggregate.instance().registerPlatform(ZYAGAdPlatformAdview.instance());
        ZYAdAggregate.instance().registerPlatform(ZYAGAdPlatformNativeAdview.instance());
        ZYAdAggregate.instance().registerPlatform(ZYAGPlatformIfly.instance());
        ZYAdAggregate.instance().registerPlatform(ZYAGPlatformNativeIfly.instance());
    }

    public static void initBanner(String zone, Activity activity) {
        ZYAdAggregate.instance().initBanner(zone, activity);
    }

    public static void initInterstitial(String zone, Activity activity) {
        ZYAdAggregate.instance().initInterstitial(zone, activity);
    }

    public static void initVideo(String zone, Activity activity) {
        ZYAdAggregate.instance().initVideo(zone, activity);
    }

    public static void hideBanner(String zone) {
        ZYAdAggregate.instance().hideBanner(zone);
    }

    public static void refreshRemoteConfigs() {
        ZYAdAggregate.instance().refreshRemoteConfigs();
    }

    public static void showInterstitial(String zone) {
        ZYAdAggregate.instance().showInterstitial(zone);
    }

    /**
     * Same call as the one above, but the activity is also handed to the aggregator's two-argument
     * showInterstitial.
     */
    public static void showInterstitial(String zone, Activity activity) {
        ZYAdAggregate.instance().showInterstitial(zone, activity);
    }
}
