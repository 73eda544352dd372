package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

/**
 * Per-device Bluetooth choices for Android 2.x.
 */
public final class AndroidVersion {
    /**
     * Play speech on the music stream (A2DP) instead of opening the headset's SCO link; for devices whose SCO audio
     * can't be used.
     */
    public static boolean USE_MUSIC_STREAM_FOR_BLUETOOTH = false;

    private AndroidVersion() {
    }
}
