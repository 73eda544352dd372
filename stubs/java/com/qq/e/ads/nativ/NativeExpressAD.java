package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Tencent GDT's NativeExpressAD (an ad service that can't be had here). A load with an empty app id or
 * placement id fails through onNoAD; otherwise the requested number of ads "arrive" on the main thread, each built
 * from the request (its placement, its size and its number).
 */
public class NativeExpressAD {
    public interface NativeExpressADListener {
        void onADLoaded(List<NativeExpressADView> list);

        void onNoAD(AdError adError);

        void onRenderSuccess(NativeExpressADView adView);

        void onADClicked(NativeExpressADView adView);
    }

    private final Context context;
    private final ADSize adSize;
    private final String appId;
    private final String posId;
    private final NativeExpressADListener listener;
    private int loaded;

    public NativeExpressAD(Context context, ADSize adSize, String appId, String posId, NativeExpressADListener listener) {
        this.context = context;
        this.adSize = adSize;
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD(final int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                    listener.onNoAD(new AdError(5004, "no ad for an empty app id or placement"));
                    return;
                }
                List<NativeExpressADView> ads = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    loaded++;
                    String size = (adSize.width == ADSize.FULL_WIDTH ? "full width" : adSize.width + "")
                            + " x " + (adSize.height == ADSize.AUTO_HEIGHT ? "auto height" : adSize.height + "");
                    ads.add(new NativeExpressADView(context, adSize, "广告 " + posId + " #" + loaded, size, listener));
                }
                listener.onADLoaded(ads);
            }
        });
    }
}
