package com.ixnotec.dragon.toolkit.oem.api;

/**
 * A handler that runs tasks on the thread it belongs to.
 */
public interface NMTHandler {
    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delayMillis);

    void removeCallbacks(Runnable runnable);

    /** Runs the task on this handler's looper: at once when called there, else posted to it. */
    boolean postToLooper(Runnable runnable);

    /** The platform handler behind this one. */
    Object getNativeHandler();
}
