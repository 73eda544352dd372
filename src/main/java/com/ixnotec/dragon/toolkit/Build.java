package com.ixnotec.dragon.toolkit;

/**
 * Build-time switches of the toolkit.
 */
public final class Build {
    /** Enables the toolkit's verbose debug logging. */
    public static boolean DEBUG = false;

    private Build() {
    }
}
