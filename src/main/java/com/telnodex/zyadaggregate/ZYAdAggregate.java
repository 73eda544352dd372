/*
 * Runs named ad zones over several ad platforms. A background thread fetches the zone
 * configuration as JSON and swaps it into zoneConfigs under a lock. initZone then builds a Zone,
 * which walks its configured platforms in order, creates the adapter class of the first registered
 * platform that serves the zone's type, and calls loadAd. Each Zone is its adapter's delegate and
 * drops callbacks from any adapter it no longer holds. It posts moves to the next platform,
 * deferred shows and reloads to the main thread. Banners are added to the activity's content
 * frame, and the content's bottom margin is kept equal to the banner's height.
 */
package com.telnodex.zyadaggregate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad aggregate. The host initialises it with its activity and app key, registers the platforms and
 * fetches the remote configuration, which names each zone, its type and its platforms in the order they
 * are tried. Zones are then created, loaded, shown and hidden by name; when a platform fails, the zone
 * moves on to its next platform.
 */
public class ZYAdAggregate {

    /**
     * Constant names must match the type strings of the remote configuration exactly, because they
     * are read with valueOf.
     */
    public enum ZoneType {
        Banner, Interstitial, Splash, Video
    }

    /**
     * Passed from adapters through to the host's onFailToReceiveAd.
     */
    public enum ErrorType {
        AdZoneIdEmpty, PlatformAdFailed
    }

    /** The maker's ad configuration server. */
    private static final String CONFIG_URL = "http://api.example/zyadaggregate/getAdConfig";

    /**
     * Created on the first call to instance() and reused after that.
     */
    private static ZYAdAggregate _instance = null;
    private static final ZYAGLogger logger = new ZYAGLogger();

    /**
     * Host listener; every use checks it for null, so it may stay unset.
     */
    public IZYAdAggregateDelegate delegate;

    private Activity activity;
    private String appKey;
    /**
     * Main-thread handler: the config result and every deferred zone step are posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by typeId, the number a configuration entry names its platform by; registering a
     * second platform with the same id replaces the first.
     */
    private final Map<Integer, ZYAGAdPlatform> platforms = new LinkedHashMap<>();
    /**
     * Written by the config thread, so every access locks on the map itself.
     */
    private final Map<String, ZoneConfig> zoneConfigs = new HashMap<>();
    /**
     * Zones by name; a name holds at most one zone, and initZone closes the zone it replaces.
     */
    private final Map<String, Zone> zones = new HashMap<>();

    public static ZYAdAggregate instance() {
        if (_instance == null) {
            _instance = new ZYAdAggregate();
        }
        return _instance;
    }

    public static ZYAGLogger getLogger() {
        return logger;
    }

    private ZYAdAggregate() {
    }

    /**
     * Starts the aggregate for this activity and app key. Registered platforms, the configuration and the
     * zones of an earlier start are dropped.
     */
    public void init(Activity activity, String appKey) {
        // Each old zone unloads its adapter and takes its banner off the screen before the maps
        // are cleared.
        for (Zone zone : new ArrayList<>(zones.values())) {
            zone.close();
        }
        zones.clear();
        platforms.clear();
        synchronized (zoneConfigs) {
            zoneConfigs.clear();
        }
        this.activity = activity;
        this.appKey = appKey;
        logger.log("init " + appKey);
    }

    public Activity getActivity() {
        return activity;
    }

    public void registerPlatform(ZYAGAdPlatform platform) {
        platforms.put(platform.typeId(), platform);
        logger.log("platform " + platform.analyticsName() + " (" + platform.typeEnumName() + ", " + platform.typeId()
                + ") sdk " + platform.sdkVersion());
    }

    /**
     * Fetches the zone configuration of the app key; the delegate hears the result on the main thread.
     */
    public void refreshRemoteConfigs() {
        // Read before the thread starts, so an init during the fetch does not change which key is
        // requested.
        final String key = appKey;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    Map<String, ZoneConfig> loaded = fetchConfig(key);
                    synchronized (zoneConfigs) {
                        // The map is replaced as a whole and only on success; a failed fetch keeps
                        // the previous configuration.
                        zoneConfigs.clear();
                        zoneConfigs.putAll(loaded);
                    }
                } catch (Exception e) {
                    // String.valueOf turns a missing message into the text null, so the failure
                    // callback always gets a string.
                    error = String.valueOf(e.getMessage());
                }
                final String failure = error;
                // Posted so the host delegate is always called on the main thread, never on the
                // fetch thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The delegate is checked when the result arrives, not when the fetch
                        // began.
                        if (delegate == null) {
                            return;
                        }
                        if (failure == null) {
                            delegate.onRefreshRemoteConfigSucccess();
                        } else {
                            delegate.onRefreshRemoteConfigFailed(failure);
                        }
                    }
                });
            }
        }, "zyadaggregate-config").start();
    }

    private static Map<String, ZoneConfig> fetchConfig(String key) throws Exception {
        // A null app key is sent as an empty appKey parameter; other keys are URL-encoded as
        // UTF-8.
        URL url = new URL(CONFIG_URL + "?appKey=" + URLEncoder.encode(key == null ? "" : key, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connecting and each read give up after 15 seconds, and the timeout exception fails the
        // refresh.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200 fails the refresh; for example, 404 becomes the message
            // HTTP 404.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            // The expected body has code, msg and zones; each zone has name, type and platforms,
            // and each platform has typeId, appId and zoneId.
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            // A non-zero code fails the refresh with the server's msg, or with an empty message
            // when msg is absent.
            if (json.getInt("code") != 0) {
                throw new Exception(json.optString("msg"));
            }
            Map<String, ZoneConfig> result = new HashMap<>();
            JSONArray zoneArray = json.getJSONArray("zones");
            for (int i = 0; i < zoneArray.length(); i++) {
                JSONObject z = zoneArray.getJSONObject(i);
                // A missing name or type, or a type that is not a ZoneType constant such as
                // Banner, throws and fails the whole refresh.
                ZoneConfig config = new ZoneConfig(z.getString("name"), ZoneType.valueOf(z.getString("type")));
                JSONArray platformArray = z.getJSONArray("platforms");
                for (int j = 0; j < platformArray.length(); j++) {
                    JSONObject p = platformArray.getJSONObject(j);
                    // Entries keep the server's order, which is the order load tries them in; a
                    // missing appId or zoneId becomes an empty string.
                    config.entries.add(new Entry(p.getInt("typeId"), p.optString("appId"), p.optString("zoneId")));
                }
                // When a zone name is repeated, the later zone is kept.
                result.put(config.name, config);
            }
            return result;
        } finally {
            // Runs on every path, including the early HTTP failure and JSON errors.
            connection.disconnect();
        }
    }

    public void initBanner(String zoneName, Activity activity) {
        initZone(zoneName, ZoneType.Banner, activity, null, 0);
    }

    public void initInterstitial(String zoneName, Activity activity) {
        initZone(zoneName, ZoneType.Interstitial, activity, null, 0);
    }

    public void initVideo(String zoneName, Activity activity) {
        initZone(zoneName, ZoneType.Video, activity, null, 0);
    }

    /**
     * Loads a splash, which shows as soon as it arrives; customADView and adShowTime go to the adapters
     * that draw their splash themselves.
     */
    public void initSplash(String zoneName, Activity activity, View customADView, int adShowTime) {
        initZone(zoneName, ZoneType.Splash, activity, customADView, adShowTime);
    }

    public void showInterstitial(String zoneName) {
        showInterstitial(zoneName, null);
    }

    /**
     * Shows the zone's interstitial. Given another activity than the one the zone was loaded in, the zone
     * loads again there and shows as soon as its ad arrives.
     */
    public void showInterstitial(String zoneName, Activity activity) {
        Zone zone = liveZone(zoneName, ZoneType.Interstitial);
        if (zone == null) {
            return;
        }
        // showWhenReady is set before restart, so the first accepted onReceiveAd of the new load,
        // made in the new activity, posts the show.
        if (activity != null && activity != zone.activity) {
            zone.activity = activity;
            zone.showWhenReady = true;
            zone.restart();
        } else {
            zone.show();
        }
    }

    public void showVideo(String zoneName) {
        Zone zone = liveZone(zoneName, ZoneType.Video);
        if (zone != null) {
            zone.show();
        }
    }

    public void hideBanner(String zoneName) {
        Zone zone = liveZone(zoneName, ZoneType.Banner);
        if (zone != null) {
            // Removed before closing, so the name must be passed to initBanner again before it can
            // show a banner.
            zones.remove(zoneName);
            zone.close();
        }
    }

    private Zone liveZone(String zoneName, ZoneType type) {
        Zone zone = zones.get(zoneName);
        // A name created with another type counts as absent; for example, showVideo on a banner
        // zone only logs.
        if (zone == null || zone.config.type != type) {
            logger.log("no " + type + " zone " + zoneName + " was created");
            return null;
        }
        return zone;
    }

    private void initZone(String zoneName, ZoneType type, Activity activity, View customADView, int adShowTime) {
        ZoneConfig config;
        synchronized (zoneConfigs) {
            config = zoneConfigs.get(zoneName);
        }
        // Zones can be created only after refreshRemoteConfigs has stored a zone with this name
        // and type.
        if (config == null || config.type != type) {
            logger.log("the remote configuration has no " + type + " zone " + zoneName);
            return;
        }
        Zone old = zones.remove(zoneName);
        if (old != null) {
            // The replaced zone's adapter is unloaded and set to null, so that adapter's later
            // callbacks are ignored.
            old.close();
        }
        Zone zone = new Zone(config, activity);
        // Set before load so that a splash adapter receives them through setADConfigure.
        zone.customADView = customADView;
        zone.adShowTime = adShowTime;
        zones.put(zoneName, zone);
        zone.load(0);
    }

    /**
     * Maps a zone type to the base class a platform's adapter must extend to serve it; Video is
     * handled by the default branch.
     */
    private static Class<?> adapterBase(ZoneType type) {
        switch (type) {
            case Banner:
                return ZYAGAdPlatformBannerAdapter.class;
            case Interstitial:
                return ZYAGAdPlatformInterstitialAdapter.class;
            case Splash:
                return ZYAGAdPlatformSplashAdapter.class;
            default:
                return ZYAGAdPlatformVideoAdapter.class;
        }
    }

    /** One platform of a zone in the remote configuration. */
    private static final class Entry {
        final int typeId;
        final String appId;
        final String zoneId;

        Entry(int typeId, String appId, String zoneId) {
            this.typeId = typeId;
            this.appId = appId;
            this.zoneId = zoneId;
        }
    }

    /** A zone of the remote configuration. */
    private static final class ZoneConfig {
        final String name;
        final ZoneType type;
        /**
         * Platforms in the order they are tried.
         */
        final List<Entry> entries = new ArrayList<>();

        ZoneConfig(String name, ZoneType type) {
            this.name = name;
            this.type = type;
        }
    }

    /** A created zone: the adapter of the platform it is on, and what its callbacks do. */
    private final class Zone implements ZYAGAdPlatformAdapterDelegate, View.OnLayoutChangeListener {
        final ZoneConfig config;
        Activity activity;
        View customADView;
        int adShowTime;
        /**
         * Set only by showInterstitial for another activity; the next accepted onReceiveAd clears
         * it and posts a show.
         */
        boolean showWhenReady;
        /**
         * Position in config.entries of the current adapter, so a failure resumes at index + 1.
         */
        int index;
        /**
         * Null when nothing is loaded; callbacks from any other adapter are ignored.
         */
        ZYAGAdPlatformAdapter adapter;

        Zone(ZoneConfig config, Activity activity) {
            this.config = config;
            this.activity = activity;
        }

        /** Loads the first platform from position {@code from} on that is registered and serves this type. */
        void load(int from) {
            // Example: with entries A, B, C where B is unregistered, load(0) loads A, and when A
            // fails, load(1) skips B and loads C.
            for (int i = from; i < config.entries.size(); i++) {
                Entry entry = config.entries.get(i);
                // Entries naming a platform that was not registered since the last init are
                // skipped.
                ZYAGAdPlatform platform = platforms.get(entry.typeId);
                if (platform == null) {
                    logger.log(config.name + ": platform " + entry.typeId + " is not registered");
                    continue;
                }
                Class<?> adapterClass = null;
                // When several classes fit the type, the last one listed is kept.
                for (Class c : platform.getAdapterClasses()) {
                    if (adapterBase(config.type).isAssignableFrom(c)) {
                        adapterClass = c;
                    }
                }
                if (adapterClass == null) {
                    logger.log(config.name + ": " + platform.analyticsName() + " has no " + config.type + " adapter");
                    continue;
                }
                ZYAGAdPlatformAdapter next;
                try {
                    // Created reflectively, which needs an accessible no-argument constructor; a
                    // failure is thrown out as IllegalStateException rather than moving on to the
                    // next platform.
                    next = (ZYAGAdPlatformAdapter) adapterClass.newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException(adapterClass.getName(), e);
                }
                // Each adapter gets a config built from its entry, and the same object is what the
                // host's delegate receives.
                next.config = new ZYAGAdPlatformConfig(entry.appId, entry.zoneId, config.type);
                next.delegate = this;
                next.containerActivity = activity;
                // index and adapter are set before loadAd, so a callback fired from inside loadAd
                // passes the a == adapter checks.
                index = i;
                adapter = next;
                logger.log(config.name + ": requesting " + platform.analyticsName());
                if (delegate != null) {
                    delegate.onAdRequest(next.config);
                }
                if (next instanceof ZYAGAdPlatformSplashAdapter) {
                    ((ZYAGAdPlatformSplashAdapter) next).setADConfigure(customADView, adShowTime);
                }
                next.loadAd();
                return;
            }
            // With no platform left, the zone stays in the map but holds no adapter, so show only
            // logs.
            adapter = null;
            logger.log(config.name + ": no platform left");
        }

        /** Drops the current ad and loads the zone again from its first platform. */
        void restart() {
            close();
            load(0);
        }

        void show() {
            // Only interstitial and video adapters are shown here, and only while they report an
            // ad; banner and splash zones only log.
            if (adapter instanceof ZYAGAdPlatformInterstitialAdapter
                    && ((ZYAGAdPlatformInterstitialAdapter) adapter).isAdAvailable()) {
                ((ZYAGAdPlatformInterstitialAdapter) adapter).showAd();
            } else if (adapter instanceof ZYAGAdPlatformVideoAdapter
                    && ((ZYAGAdPlatformVideoAdapter) adapter).isAdAvailable()) {
                ((ZYAGAdPlatformVideoAdapter) adapter).showAd();
            } else {
                logger.log(config.name + ": no ad ready");
            }
        }

        void close() {
            // Cleared before unload, so any callback the adapter makes while unloading is ignored.
            ZYAGAdPlatformAdapter old = adapter;
            adapter = null;
            if (old != null) {
                old.unload();
                removeBanner(old);
            }
        }

        private void removeBanner(ZYAGAdPlatformAdapter old) {
            if (old instanceof ZYAGAdPlatformBannerAdapter) {
                View view = ((ZYAGAdPlatformBannerAdapter) old).bannerView;
                // Only a banner that onReceiveAd attached has a parent; removing it also resets
                // the content's bottom margin to 0.
                if (view != null && view.getParent() != null) {
                    view.removeOnLayoutChangeListener(this);
                    ViewGroup frame = (ViewGroup) view.getParent();
                    frame.removeView(view);
                    setContentBottom(frame, 0);
                }
            }
        }

        /** A shown banner keeps the activity's own content (the content frame's first child) above it. */
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
            // The margin equals the banner's height; a banner laid out from 1800 to 1950 pixels
            // gives the content a bottom margin of 150.
            setContentBottom((ViewGroup) v.getParent(), bottom - top);
        }

        private void setContentBottom(ViewGroup frame, int margin) {
            // Child 0 is taken as the activity's own content with margin layout params, because
            // addContentView places banners after it.
            View content = frame.getChildAt(0);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
            // Compared first, so a banner whose height did not change does not set the params
            // again and request another layout.
            if (params.bottomMargin != margin) {
                params.bottomMargin = margin;
                content.setLayoutParams(params);
            }
        }

        @Override
        public void onReceiveAd(ZYAGAdPlatformAdapter a) {
            // The report comes from an adapter that was already closed or replaced.
            if (a != adapter) {
                return;
            }
            if (delegate != null) {
                delegate.onAdReceived(a.config);
            }
            if (a instanceof ZYAGAdPlatformBannerAdapter) {
                View view = ((ZYAGAdPlatformBannerAdapter) a).bannerView;
                // A banner that reports again while attached, for example on refresh, is neither
                // added twice nor reported as displayed again.
                if (view != null && view.getParent() == null) {
                    activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                    // Lets the content's bottom margin follow the banner's height on every layout.
                    view.addOnLayoutChangeListener(this);
                    if (delegate != null) {
                        delegate.onAdDisplay(a.config);
                    }
                }
            }
            if (showWhenReady) {
                // Cleared before posting so that a second ad report cannot queue a second show.
                showWhenReady = false;
                // posted, so an adapter that reports its ad from inside loadAd has finished loading first
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows only if the zone still holds this adapter when the post runs.
                        if (adapter == a) {
                            show();
                        }
                    }
                });
            }
        }

        @Override
        public void onFailToReceiveAd(ZYAGAdPlatformAdapter a, ErrorType errorType) {
            onFailToReceiveAd(a, errorType, null);
        }

        @Override
        public void onFailToReceiveAd(final ZYAGAdPlatformAdapter a, ErrorType errorType, String message) {
            // Ignores failures from an adapter that was already closed or replaced.
            if (a != adapter) {
                return;
            }
            logger.log(config.name + ": " + errorType + (message == null ? "" : " " + message));
            if (delegate != null) {
                delegate.onFailToReceiveAd(a.config, errorType);
            }
            // the next platform starts once the failing adapter has returned
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If the zone was closed or restarted in the meantime, the stale failure moves
                    // nothing.
                    if (adapter == a) {
                        close();
                        // The failing adapter is unloaded first, then the search continues after
                        // its position.
                        load(index + 1);
                    }
                }
            });
        }

        @Override
        public void onClicked(ZYAGAdPlatformAdapter a) {
            if (a == adapter && delegate != null) {
                delegate.onAdClick(a.config);
            }
        }

        @Override
        public void onComplete(ZYAGAdPlatformAdapter a) {
            if (a != adapter) {
                return;
            }
            if (delegate != null) {
                delegate.onAdComplete(a.config);
            }
            // Completed and skipped ads both end the same way.
            finished(a);
        }

        @Override
        public void onSkipped(ZYAGAdPlatformAdapter a) {
            if (a != adapter) {
                return;
            }
            if (delegate != null) {
                delegate.onAdSkipped(a.config);
            }
            finished(a);
        }

        /** A shown interstitial or video loads the next one; a splash ends its zone. */
        private void finished(final ZYAGAdPlatformAdapter a) {
            // A splash ends its zone for good: the adapter is unloaded and the zone leaves the
            // map.
            if (config.type == ZoneType.Splash) {
                close();
                // A newer zone with the same name, from a later initSplash, is left in place.
                if (zones.get(config.name) == this) {
                    zones.remove(config.name);
                }
            } else if (config.type != ZoneType.Banner) {
                // Interstitial and video zones reload from their first platform; the reload is
                // posted so it runs after the adapter's callback returns. Banners do nothing here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter == a) {
                            restart();
                        }
                    }
                });
            }
        }

        @Override
        public void onDisplay(ZYAGAdPlatformAdapter a) {
            if (a == adapter && delegate != null) {
                delegate.onAdDisplay(a.config);
            }
        }

        @Override
        public void onDisplayError(ZYAGAdPlatformAdapter a) {
            if (a == adapter && delegate != null) {
                delegate.onAdDisplayError(a.config);
            }
        }
    }
}
