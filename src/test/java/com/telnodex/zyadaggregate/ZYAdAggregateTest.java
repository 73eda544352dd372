/*
 * Exercises the ZYAdAggregate ad aggregator and its platform adapters against web services started
 * in-process. start() initializes the aggregate with an app key and registers platforms, either
 * the app's own set or those given. It then installs a delegate that logs each callback to events,
 * refreshes the remote config and waits for the first event. Tests open banner, interstitial,
 * splash and video zones through ZYAGInitializer or the aggregate. They run the main looper or
 * advance the Robolectric clock, click views found by tag or id, and compare the logged events.
 * direct() sets up a single adapter without the aggregate, with a proxy delegate that logs method
 * names. The onRequest hook lets a test change a zone's config as it is requested, to force a
 * platform to fail.
 */
package com.telnodex.zyadaggregate;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.voiceads.config.AdError;
import com.telnodex.zyadaggregate.zyagadview.ZYAGAdPlatformNativeAdview;
import com.telnodex.zyadaggregate.zyagadview.ZYAGAdviewVideoAdapter;
import com.telnodex.zyadaggregate.zyagifly.ZYAGIflyNativeSplashAdapter;
import com.telnodex.zyadaggregate.zyagifly.ZYAGPlatformIfly;
import com.telnodex.zyadaggregate.zyagifly.ZYAGPlatformNativeIfly;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import webservices.WebServices;
import zykj.com.translate.R;
import zykj.com.translate.ZYAGInitializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZYAdAggregateTest {

    /** A plain activity the ads are shown in. */
    public static class Host extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The FrameLayout becomes the content frame's first child, which the banner test
            // measures against.
            setContentView(new FrameLayout(this));
        }
    }

    private final List<String> events = new ArrayList<>();
    /**
     * Called by the delegate's onAdRequest after logging, so a replacement can change
     * config.zoneId before the adapter loads with it.
     */
    private Consumer<ZYAGAdPlatformConfig> onRequest = config -> { };
    /**
     * Replaced in the other-activity test, so find() and direct() use whichever activity is
     * current.
     */
    private Activity activity;

    @Before
    public void setUp() {
        WebServices.start();
        activity = Robolectric.buildActivity(Host.class).setup().get();
    }

    /** init with the app key, the platforms (all four as the app registers them, or those given), the config. */
    private void start(String appKey, ZYAGAdPlatform... only) {
        // The aggregate gets the activity and app key before any platform is registered.
        ZYAdAggregate.instance().init(activity, appKey);
        // With no platforms given, the app's own registration is used.
        if (only.length == 0) {
            ZYAGInitializer.registerPlatforms(activity);
        }
        for (ZYAGAdPlatform platform : only) {
            ZYAdAggregate.instance().registerPlatform(platform);
        }
        ZYAdAggregate.instance().delegate = new IZYAdAggregateDelegate() {
            public void onRefreshRemoteConfigSucccess() {
                events.add("config");
            }

            public void onRefreshRemoteConfigFailed(String error) {
                events.add("config failed " + error);
            }

            public void onAdRequest(ZYAGAdPlatformConfig config) {
                // Requests are logged with zone type and id, for example "request Banner
                // adview-banner-01".
                events.add("request " + config.zoneType + " " + config.zoneId);
                onRequest.accept(config);
            }

            public void onAdReceived(ZYAGAdPlatformConfig config) {
                events.add("received " + config.zoneId);
            }

            public void onAdDisplay(ZYAGAdPlatformConfig config) {
                events.add("display " + config.zoneId);
            }

            public void onAdClick(ZYAGAdPlatformConfig config) {
                events.add("click " + config.zoneId);
            }

            public void onAdDisplayError(ZYAGAdPlatformConfig config) {
                events.add("display error " + config.zoneId);
            }

            public void onFailToReceiveAd(ZYAGAdPlatformConfig config, ZYAdAggregate.ErrorType errorType) {
                // The error type comes first; when a test has blanked the zone id, this gives a
                // line such as "AdZoneIdEmpty " with a trailing space.
                events.add(errorType + " " + config.zoneId);
            }

            public void onAdComplete(ZYAGAdPlatformConfig config) {
                events.add("complete " + config.zoneType + " " + config.zoneId);
            }

            public void onAdSkipped(ZYAGAdPlatformConfig config) {
                events.add("skipped " + config.zoneType + " " + config.zoneId);
            }
        };
        // The refresh reports through the delegate, as "config" or "config failed <error>".
        ZYAGInitializer.refreshRemoteConfigs();
        // The first event is the refresh outcome, which tests read as events.get(0).
        await(() -> !events.isEmpty());
    }

    private void await(BooleanSupplier condition) {
        // A wall-clock limit of 20 s; on timeout the failure message lists the events logged so
        // far.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; events " + events);
            }
            // Each pass runs what has been posted to the main looper, so callbacks from background
            // work are delivered while waiting.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void awaitEvent(String event) {
        await(() -> events.contains(event));
    }

    private void idleFor(int seconds) {
        // Advances the Robolectric clock, running delayed main-looper tasks such as splash timers
        // and countdowns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The adapter set up as the aggregate does, its delegate's calls noted in events by name. */
    private <T extends ZYAGAdPlatformAdapter> T direct(T adapter, String appId, String zoneId, ZYAdAggregate.ZoneType type) {
        // Sets the same fields the aggregate would: config, delegate and container activity.
        adapter.config = new ZYAGAdPlatformConfig(appId, zoneId, type);
        // A dynamic proxy logs the name of every delegate method called and returns null, so tests
        // can compare the exact sequence of calls.
        adapter.delegate = (ZYAGAdPlatformAdapterDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ZYAGAdPlatformAdapterDelegate.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                });
        adapter.containerActivity = activity;
        return adapter;
    }

    private View find(Object tag) {
        // Searches the current activity's whole window by view tag, such as "ad" or "close".
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void refreshFetchesTheZonesOfTheAppKey() {
        start("YOUR_ZY_APP_KEY");
        // The refresh for this key succeeds and comes before any request.
        assertEquals("config", events.get(0));
        // Each zone name given to the initializer is resolved through the fetched config to the
        // zone id that shows up in its request.
        ZYAGInitializer.initBanner("banner", activity);
        ZYAGInitializer.initInterstitial("插屏", activity);
        ZYAGInitializer.initVideo("视频", activity);
        // The last argument is the splash length in seconds, as the native splash countdown test
        // shows.
        ZYAdAggregate.instance().initSplash("开屏", activity, null, 5);
        // containsAll checks that all four requests happened, in any order.
        assertTrue(events.containsAll(Arrays.asList("request Banner adview-banner-01",
                "request Interstitial adview-instl-01", "request Video adview-video-01",
                "request Splash adview-splash-01")));

        events.clear();
        // Events were cleared, so get(0) is the outcome of this second refresh.
        start("");
        assertEquals("config failed appKey is empty", events.get(0));
    }

    @Test
    public void adviewBannerShowsAndHides() {
        start("YOUR_ZY_APP_KEY");
        ZYAGInitializer.initBanner("banner", activity);
        awaitEvent("display adview-banner-01");
        // The receive event comes right before the display event.
        assertEquals("received adview-banner-01", events.get(events.size() - 2));
        // The adview banner is a view tagged "ad" whose text names the zone.
        View ad = find("ad");
        assertEquals("AdView adview-banner-01", ((TextView) ad).getText().toString());
        assertTrue(ad.isShown());
        ad.performClick();
        assertTrue(events.contains("click adview-banner-01"));
        // the activity's own content ends above the banner, and has the room back once the banner goes
        ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = frame.getChildAt(0);
        // Advancing the clock lets layout run so that heights and positions are set.
        idleFor(1);
        assertTrue(frame.getChildAt(1).getHeight() > 0);
        // The content's bottom meets the banner's top, so the content was shrunk to make room.
        assertEquals(frame.getChildAt(1).getTop(), content.getBottom());

        ZYAGInitializer.hideBanner("banner");
        assertNull(find("ad"));
        idleFor(1);
        // With the banner gone, the content again reaches the frame's full height.
        assertEquals(frame.getHeight(), content.getBottom());
    }

    @Test
    public void iflyBannerShowsAndHides() {
        // Only the iFlytek platform is registered, so it serves the banner zone.
        start("YOUR_ZY_APP_KEY", ZYAGPlatformIfly.instance());
        ZYAGInitializer.initBanner("banner", activity);
        awaitEvent("display ifly-banner-01");
        View banner = activity.findViewById(R.id.native_ad_container);
        assertTrue(banner.isShown());
        assertEquals("iFlytek ifly-banner-01 #1", ((TextView) activity.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_bn).getVisibility());
        ImageView icon = (ImageView) activity.findViewById(R.id.icon_iv);
        // The icon is fetched in the background and set later, so it is awaited.
        await(() -> icon.getDrawable() != null);
        assertEquals(640, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        activity.findViewById(R.id.action_bn).performClick();
        assertTrue(events.contains("click ifly-banner-01"));

        ZYAGInitializer.hideBanner("banner");
        // Hiding removes the native container from the view tree.
        assertNull(activity.findViewById(R.id.native_ad_container));
    }

    @Test
    public void adviewInterstitialShowsClosesAndLoadsTheNext() {
        start("YOUR_ZY_APP_KEY");
        ZYAGInitializer.initInterstitial("插屏", activity);
        // The interstitial is shown only after it has been received.
        awaitEvent("received adview-instl-01");
        ZYAGInitializer.showInterstitial("插屏");
        find("close").performClick();
        assertTrue(events.contains("complete Interstitial adview-instl-01"));
        assertNull(find("close"));
        // Running the main looper lets the next interstitial load after the close.
        shadowOf(Looper.getMainLooper()).idle();
        // Two receive events: the first load and the one that follows the close.
        assertEquals(2, Collections.frequency(events, "received adview-instl-01"));
    }

    @Test
    public void adviewNativeInterstitialShowsAndCloses() {
        start("YOUR_ZY_APP_KEY", ZYAGAdPlatformNativeAdview.instance());
        ZYAGInitializer.initInterstitial("插屏", activity);
        awaitEvent("received adview-native-01");
        // This overload is passed the activity to show the interstitial in.
        ZYAGInitializer.showInterstitial("插屏", activity);
        View container = activity.findViewById(R.id.adview_inter_container);
        assertTrue(container.isShown());
        assertEquals("AdView adview-native-01 #1", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(events.contains("complete Interstitial adview-native-01"));
        // Closing removes the container from the view tree.
        assertNull(activity.findViewById(R.id.adview_inter_container));
    }

    @Test
    public void iflyInterstitialShowsAndCloses() {
        start("YOUR_ZY_APP_KEY", ZYAGPlatformIfly.instance());
        ZYAGInitializer.initInterstitial("插屏", activity);
        // Checked without waiting: this platform reports the interstitial received before
        // initInterstitial returns.
        assertTrue(events.contains("received ifly-instl-01"));
        ZYAGInitializer.showInterstitial("插屏");
        awaitEvent("display ifly-instl-01");
        assertTrue(activity.findViewById(R.id.img_inter).isShown());
        activity.findViewById(R.id.close_bn).performClick();
        assertTrue(events.contains("complete Interstitial ifly-instl-01"));
        // The container is hidden with GONE after the close, not removed.
        assertEquals(View.GONE, activity.findViewById(R.id.native_inter_container).getVisibility());
    }

    @Test
    public void iflyInterstitialShowsAgainAfterTheNextLoad() {
        start("YOUR_ZY_APP_KEY", ZYAGPlatformIfly.instance());
        ZYAGInitializer.initInterstitial("插屏", activity);
        ZYAGInitializer.showInterstitial("插屏");
        awaitEvent("display ifly-instl-01");
        activity.findViewById(R.id.close_bn).performClick();
        // Lets the reload after the close run before the second show.
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the log makes sure the awaited display is the second one.
        events.clear();
        ZYAGInitializer.showInterstitial("插屏");
        awaitEvent("display ifly-instl-01");
    }

    @Test
    public void interstitialAskedInAnotherActivityShowsThere() {
        start("YOUR_ZY_APP_KEY");
        ZYAGInitializer.initInterstitial("插屏", activity);
        awaitEvent("received adview-instl-01");
        Activity first = activity;
        // A second activity becomes current, so find() searches its window.
        activity = Robolectric.buildActivity(Host.class).setup().get();
        ZYAGInitializer.showInterstitial("插屏", activity);
        await(() -> find("close") != null);
        // The interstitial appears only in the activity it was asked for in.
        assertNull(first.getWindow().getDecorView().findViewWithTag("close"));
    }

    @Test
    public void adviewSplashCompletes() {
        start("YOUR_ZY_APP_KEY");
        ZYAdAggregate.instance().initSplash("开屏", activity, null, 5);
        awaitEvent("received adview-splash-01");
        // The splash layout is in place once the splash ad is received.
        assertNotNull(activity.findViewById(R.id.splashayout));
        // Advancing 5 s, the length passed to initSplash, completes the splash.
        idleFor(5);
        assertTrue(events.contains("complete Splash adview-splash-01"));
    }

    @Test
    public void iflySplashCompletes() {
        start("YOUR_ZY_APP_KEY", ZYAGPlatformIfly.instance());
        ZYAdAggregate.instance().initSplash("开屏", activity, null, 5);
        awaitEvent("received ifly-splash-01");
        assertTrue(find("ad").isShown());
        idleFor(5);
        assertTrue(events.contains("complete Splash ifly-splash-01"));
        // After completion the splash view is removed.
        assertNull(find("ad"));
    }

    @Test
    public void iflyNativeSplashCountsDownAndCompletes() {
        start("YOUR_ZY_APP_KEY", ZYAGPlatformNativeIfly.instance());
        ZYAdAggregate.instance().initSplash("开屏", activity, null, 3);
        await(() -> activity.findViewById(R.id.countdown_view) != null);
        TextView countdown = (TextView) activity.findViewById(R.id.countdown_view);
        // The countdown starts at the 3 s passed to initSplash.
        assertEquals("3s跳过", countdown.getText().toString());
        // One second of clock time lowers it by one.
        idleFor(1);
        assertEquals("2s跳过", countdown.getText().toString());
        // Two more seconds, 3 s in all, end the countdown and complete the splash.
        idleFor(2);
        assertTrue(events.contains("complete Splash ifly-native-splash-01"));
    }

    @Test
    public void videoWatchedToTheEndCompletesAndClosedEarlyIsSkipped() {
        start("YOUR_ZY_APP_KEY");
        ZYAGInitializer.initVideo("视频", activity);
        awaitEvent("received adview-video-01");
        ZYAdAggregate.instance().showVideo("视频");
        // Closing after 15 s of play counts as watching to the end.
        idleFor(15);
        find("close").performClick();
        assertTrue(events.contains("complete Video adview-video-01"));

        events.clear();
        // A new video loads after the close; events were cleared, so this waits for its own
        // receive event.
        awaitEvent("received adview-video-01");
        ZYAdAggregate.instance().showVideo("视频");
        // Closing after only 5 s is reported as skipped, the last event logged.
        idleFor(5);
        find("close").performClick();
        assertEquals("skipped Video adview-video-01", events.get(events.size() - 1));
    }

    @Test
    public void failedVideoAndNativeSplashAreNotReportedAsComplete() {
        // The aggregate is initialized but no platform is registered and no config is refreshed;
        // the adapters are driven directly.
        ZYAdAggregate.instance().init(activity, "YOUR_ZY_APP_KEY");
        ZYAGAdviewVideoAdapter video = direct(new ZYAGAdviewVideoAdapter(), "adview-app-3a71", "adview-video-01",
                ZYAdAggregate.ZoneType.Video);
        video.loadAd();
        awaitEvent("onReceiveAd");
        // A playback error must give onDisplayError and then onSkipped, and no completion.
        video.onPlayedError("decode error");
        // The exact list also rules out any other delegate call.
        assertEquals(Arrays.asList("onReceiveAd", "onDisplayError", "onSkipped"), events);
        // an unloaded video is no longer offered
        video.unload();
        assertFalse(video.isAdAvailable());

        events.clear();
        // The native splash adapter reports a failure as onFailToReceiveAd alone.
        direct(new ZYAGIflyNativeSplashAdapter(), "ifly-app-52c0", "ifly-native-splash-01", ZYAdAggregate.ZoneType.Splash)
                .onAdFailed(new AdError(70200, "no fill"));
        assertEquals(Collections.singletonList("onFailToReceiveAd"), events);
    }

    @Test
    public void emptyZoneIdFailsAndTheNextPlatformIsTried() {
        // Two platforms are registered, iFlytek and the native adview platform.
        start("YOUR_ZY_APP_KEY", ZYAGPlatformIfly.instance(), ZYAGAdPlatformNativeAdview.instance());
        // Only the native adview zone gets an empty id, so only that platform fails, with
        // AdZoneIdEmpty.
        onRequest = config -> config.zoneId = config.zoneId.equals("adview-native-01") ? "" : config.zoneId;
        ZYAGInitializer.initInterstitial("插屏", activity);
        // The interstitial still arrives from iFlytek.
        awaitEvent("received ifly-instl-01");
        assertTrue(events.contains("AdZoneIdEmpty "));
    }

    @Test
    public void sdkFailureMovesToTheZonesNextPlatform() {
        start("YOUR_ZY_APP_KEY");
        // With the default platforms, only the adview banner zone gets an empty id.
        onRequest = config -> config.zoneId = config.zoneId.equals("adview-banner-01") ? "" : config.zoneId;
        ZYAGInitializer.initBanner("banner", activity);
        // The iFlytek banner is displayed in place of the failed adview banner.
        awaitEvent("display ifly-banner-01");
        // Here the failure is logged as PlatformAdFailed rather than AdZoneIdEmpty.
        assertTrue(events.contains("PlatformAdFailed "));
        // No adview banner view remains after its platform failed.
        assertNull(find("ad"));
        // The banner's picture is fetched once per address at a time: it must arrive before the next test asks again.
        ImageView icon = (ImageView) activity.findViewById(R.id.icon_iv);
        await(() -> icon.getDrawable() != null);
    }
}
