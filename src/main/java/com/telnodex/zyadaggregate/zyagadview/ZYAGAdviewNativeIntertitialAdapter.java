/*
 * Shows a native ad from the SDK as a full-screen interstitial built from the app's own layouts.
 * loadAd checks appId and zoneId, initialises the SDK, requests one native ad and at once inflates
 * a hidden overlay onto the activity. onNativeAdReceived keeps the first ad and tells the
 * delegate. showAd reveals the overlay and fills the inner layout with a title and either a
 * WebView image page or the ad's native view. It then reports the impression and wires click
 * reporting and a close button. unload drops the ad and removes the overlay from the activity.
 */
package com.telnodex.zyadaggregate.zyagadview;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kuaiyou.open.AdManager;
import com.kuaiyou.open.NativeAd;
import com.kuaiyou.open.NativeManager;
import com.kuaiyou.open.interfaces.AdViewNativeListener;
import com.telnodex.zyadaggregate.ZYAGAdPlatformInterstitialAdapter;
import com.telnodex.zyadaggregate.ZYAdAggregate;

import java.util.ArrayList;

public class ZYAGAdviewNativeIntertitialAdapter extends ZYAGAdPlatformInterstitialAdapter implements AdViewNativeListener {

    /**
     * The ad that showAd renders; whether it is set is all that isAdAvailable reports.
     */
    private NativeAd nativeAd;
    private NativeManager adViewNative;
    /**
     * Overlay inflated in loadAd and added over the activity's content; it stays hidden until
     * showAd and is detached in unload.
     */
    private ViewGroup nativeInterAdContainer;
    /**
     * Inner view of the overlay that receives each inflated ad layout and carries the click
     * listener.
     */
    private ViewGroup rootViewGroup;

    /**
     * This callback occur when the advertisement is prepared and IMAGE UI can be shown.
     * On this call, you can call function:reportImpression.
     */
    @Override
    public void onNativeAdReceived(ArrayList<NativeAd> nativeAds) {
        // Only the first ad is kept. A null or empty list leaves any earlier ad in place, and the
        // delegate is told whenever some ad is held.
        if (nativeAds != null && !nativeAds.isEmpty() ){
            nativeAd = nativeAds.get(0);
        }
        if (nativeAd != null) {
            getDelegate().onReceiveAd(this);
        }

    }

    /**
     * This callback occurs when error occur.
     * @param message Error message to describe what caused this error.
     */
    @Override
    public void onNativeAdReceiveFailed(String message) {
        getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.PlatformAdFailed, message);
    }

    /**
     * Define WEB html and image path, and use WebView to render the html ui.
     *
     * <div style = 'width:100% ; height:100%;' ><img src=\"image_path\" width=\"100%\" height=\"100%\" ></div>
     *
     * image_path will be replaced with real image path when showing ui.
     */
    public static String HTML="<meta charset='utf-8'>" +
            "<style type='text/css'>* { padding: 0px; margin: 0px;}" +
            "a:link { text-decoration: none;}" +
            "</style>" +
            "<div  style='width: 100%; height: 100%;'><img src=\"image_path\" width=\"100%\" height=\"100%\" ></div>";


    @Override
    public void loadAd() {
        // Both appId and zoneId must be non-empty, a stricter check than the banner's; otherwise
        // AdZoneIdEmpty is reported and no overlay is inflated.
        if (this.getConfig() == null || this.getConfig().appId == null || this.getConfig().appId.isEmpty() || this.getConfig().zoneId == null || this.getConfig().zoneId.isEmpty()){
            this.getDelegate().onFailToReceiveAd(this, ZYAdAggregate.ErrorType.AdZoneIdEmpty);
            return;
        }
        //初始化
        ZYAGAdPlatformAdview.instance().initSdk();
        adViewNative = AdManager.createNativeAd();
        adViewNative.loadNativeAd(getContainerActivity(), getConfig().appId, getConfig().zoneId);
        //set expected ad size
        adViewNative.setAdSize(1080, 400);
        //set adview native ad listener
        adViewNative.setNativeListener(this);
        // request ad
        adViewNative.requestAd(1);

        // Layouts and ids are looked up by name at run time, so the app must ship
        // activity_adview_interstitial and adview_inter_container; an unknown name gives id 0, and
        // inflating id 0 throws.
        nativeInterAdContainer = (ViewGroup) LayoutInflater.from(getContainerActivity()).inflate(getContainerActivity().getResources().getIdentifier("activity_adview_interstitial", "layout",getContainerActivity().getPackageName()),null);
        // The overlay is added at full size over the existing content and hidden two lines later,
        // so it exists before any ad arrives.
        getContainerActivity().addContentView(nativeInterAdContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootViewGroup = (ViewGroup)nativeInterAdContainer.findViewById(getContainerActivity().getResources().getIdentifier("adview_inter_container","id",getContainerActivity().getPackageName()));
        nativeInterAdContainer.setVisibility(View.GONE);
    }

    @Override
    public void showAd() {
        // Does nothing when loadAd has not inflated the overlay.
        if (nativeInterAdContainer != null){
            nativeInterAdContainer.setVisibility(View.VISIBLE);
            // Each call inflates a fresh adview_native_inter layout, found by name like the
            // overlay, and appends it to rootViewGroup.
            View innerLayout = LayoutInflater.from(getContainerActivity()).inflate(getContainerActivity().getResources().getIdentifier("adview_native_inter", "layout", getContainerActivity().getPackageName()), null);
            WebView webView = (WebView) innerLayout.findViewById(getContainerActivity().getResources().getIdentifier("web", "id", getContainerActivity().getPackageName()));
            ViewGroup viewGroup = (ViewGroup) innerLayout.findViewById(getContainerActivity().getResources().getIdentifier("adview_image", "id", getContainerActivity().getPackageName()));
            ViewGroup webGroup = (ViewGroup) innerLayout.findViewById(getContainerActivity().getResources().getIdentifier("adview_webimage", "id", getContainerActivity().getPackageName()));
            TextView titleView = (TextView) innerLayout.findViewById(getContainerActivity().getResources().getIdentifier("title", "id", getContainerActivity().getPackageName()));
            TextView button = (TextView) innerLayout.findViewById(getContainerActivity().getResources().getIdentifier("btn_close", "id", getContainerActivity().getPackageName()));
            rootViewGroup.addView(innerLayout);

            // One-element holder for the ad; the click listener below reads the nativeAd field
            // again when the click happens.
            final NativeAd[] ad = new NativeAd[1];
            if ( nativeAd != null ){
                titleView.setText(nativeAd.getTitle());
                // When there is an image URL and a WebView, the image is shown through the HTML
                // page and the native-view group is hidden. Otherwise the SDK's own native view is
                // added and the web group is hidden.
                if (!TextUtils.isEmpty(nativeAd.getAdImage()) && null != webView) {
                    webView.loadData(HTML.replace("image_path",nativeAd.getAdImage()), "text/html; charset=UTF-8", null);
                    webGroup.setVisibility(View.VISIBLE);
                    viewGroup.setVisibility(View.GONE);
                } else {
                    viewGroup.addView(nativeAd.getNativeView());
                    webGroup.setVisibility(View.GONE);
                    viewGroup.setVisibility(View.VISIBLE);
                }
                ad[0] = nativeAd;
                // The impression is reported against the whole overlay as soon as it becomes
                // visible.
                ad[0].reportImpression(nativeInterAdContainer);
            }
            if (rootViewGroup != null){
                // A tap anywhere on rootViewGroup reports a click to the SDK with that view's own
                // getX/getY position in its parent, not the touch point. The delegate is told even
                // when no ad is held.
                rootViewGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (nativeAd != null) {
                            ad[0] = nativeAd;
                            ad[0].reportClick(nativeInterAdContainer,(int)v.getX(),(int)v.getY());
                        }

                        getDelegate().onClicked(ZYAGAdviewNativeIntertitialAdapter.this);
                    }
                });
            }
            // Closing empties and hides the overlay but leaves it attached and keeps nativeAd, so
            // isAdAvailable stays true until unload.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nativeInterAdContainer.removeAllViews();
                    nativeInterAdContainer.setVisibility(View.GONE);
                    getDelegate().onComplete(ZYAGAdviewNativeIntertitialAdapter.this);
                }
            });
        }

    }

    @Override
    public boolean isAdAvailable() {
        // Depends only on a received ad, not on the overlay having been inflated.
        return nativeAd != null;
    }

    @Override
    public void unload() {
        // unload drops the ad, empties the container and takes the container off the activity.
        if ( nativeAd != null) {
            nativeAd = null;
        }
        if (nativeInterAdContainer != null){
            nativeInterAdContainer.removeAllViews();
            // The parent check skips removal when the container was never attached or is already
            // detached.
            if (nativeInterAdContainer.getParent() != null){
                ((ViewGroup) nativeInterAdContainer.getParent()).removeView(nativeInterAdContainer);
            }
        }
    }
}
