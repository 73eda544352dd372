/*
 * Checks network connectivity through ConnectivityManager, either returning a boolean or showing a
 * toast when no network is connected.
 */
package zykj.com.translate.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * 网络状态
 */
public class IsInternet {

    /** 没有网络时提示用户 */
    public static void checkNetwork(Context context) {
        // Only warns and returns nothing, so callers that must stop when offline should call
        // isNetworkAvalible themselves.
        if (!isNetworkAvalible(context)) {
            Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isNetworkAvalible(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, which is treated as having no network.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so that case yields
        // false, as does an active network that is not yet connected.
        return info != null && info.isConnected();
    }
}
