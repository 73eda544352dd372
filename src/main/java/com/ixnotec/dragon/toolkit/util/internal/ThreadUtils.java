package com.ixnotec.dragon.toolkit.util.internal;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    /** Sleeps, keeping the thread's interrupt flag if it is interrupted. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
