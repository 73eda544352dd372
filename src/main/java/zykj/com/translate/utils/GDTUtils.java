/*
 * Wraps loading native express ads: each call creates a NativeExpressAD for a full-width,
 * auto-height slot and requests AD_COUNT ads. The SDK listener forwards the loaded views or the
 * no-ad event to the caller's INativeExpressADCallback. FIRST_AD_POSITION and ITEMS_PER_AD are
 * public for the list code that places the ads.
 */
package zykj.com.translate.utils;

import android.content.Context;
import android.util.Log;

import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * 广点通原生模板广告：一次拉取AD_COUNT条，列表里从FIRST_AD_POSITION起每隔ITEMS_PER_AD条插一条。
 */
public class GDTUtils {
    private static final String APP_ID = "YOUR_GDT_APP_ID";
    private static final String POS_ID = "YOUR_GDT_POS_ID";
    /**
     * Passed to loadAD, so a single request returns at most this many ad views.
     */
    private static final int AD_COUNT = 3;

    /**
     * These are public and non-final, so any caller can change the ad layout for every list that
     * reads them.
     */
    public static int FIRST_AD_POSITION = 3;
    public static int ITEMS_PER_AD = 13;

    private Context context;

    public interface INativeExpressADCallback {
        void onADLoaded(List<NativeExpressADView> adViewList);

        void onNoAD();
    }

    private GDTUtils(Context context) {
        this.context = context;
    }

    public static GDTUtils getInstances(Context context) {
        // Despite its name, this returns a new object on each call and does not cache one.
        return new GDTUtils(context);
    }

    /** 拉取广告，结果在主线程回调 */
    public void initNativeExpressAD(final INativeExpressADCallback callback) {
        NativeExpressAD nativeExpressAD = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                APP_ID, POS_ID, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                callback.onADLoaded(list);
            }

            @Override
            public void onNoAD(AdError adError) {
                // The SDK's error code and message are only logged; the caller just learns that no
                // ad came.
                Log.e("GDTUtils", adError.getErrorCode() + " " + adError.getErrorMsg());
                callback.onNoAD();
            }

            // Render and click events are ignored, so the caller gets no notice when an ad view
            // finishes rendering.
            @Override
            public void onRenderSuccess(NativeExpressADView adView) {
            }

            @Override
            public void onADClicked(NativeExpressADView adView) {
            }
        });
        // The request is asynchronous; the result reaches the caller only through the listener
        // above.
        nativeExpressAD.loadAD(AD_COUNT);
    }
}
