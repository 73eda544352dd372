package com.ixnotec.dragon.toolkit.oem.api;

/**
 * A handler that runs tasks on the thread it belongs to.
 */
public interface NMTHandler {
    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delayMillis);

    void removeCallbacks(Runnable runnable);

    /** Runs the task on the calling thread's looper. */
    boolean postToLooper(Runnable runnable);

    /** The platform handler behind this one. */
    Object getNativeHandler();
}
