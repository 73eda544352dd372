/*
 * Stand-in for the AdView (kuaiyou) ad SDK, which is not served by any registry: a request with an empty app id or
 * position id, or made before InitSDKManager.init, fails through the failure callback; otherwise the ad "arrives" on
 * the main thread, built from the request, and show, click and close fire as the user or the caller acts.
 */
package com.kuaiyou.open;

import android.app.Activity;
import android.content.Context;

public class InitSDKManager {
    private static final InitSDKManager INSTANCE = new InitSDKManager();
    Context context;

    public static InitSDKManager getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        context = activity.getApplicationContext();
    }
}
