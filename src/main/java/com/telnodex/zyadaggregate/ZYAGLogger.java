package com.telnodex.zyadaggregate;

import android.util.Log;

/**
 * The aggregate's log, reached through ZYAdAggregate.getLogger().
 */
public class ZYAGLogger {
    private static final String TAG = "ZYAdAggregate";

    public void log(String message) {
        Log.i(TAG, message);
    }
}
