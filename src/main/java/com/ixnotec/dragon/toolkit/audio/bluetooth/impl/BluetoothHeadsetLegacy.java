/*
 * Presents BluetoothHeadset under the Android 2.x state values, extras and broadcast action
 * strings. It forwards voice recognition and close to the inner headset, and maps its connection
 * state onto the old value. The old service listener takes no arguments, so the inner success flag
 * is not passed on.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.content.Context;

/**
 * The headset as Android 2.x names its states and broadcasts. Its service reports only that it connected (with or
 * without a headset) or disconnected.
 */
class BluetoothHeadsetLegacy {
    static final int STATE_CONNECTED = 2;
    static final int AUDIO_STATE_DISCONNECTED = 0;
    static final int AUDIO_STATE_CONNECTED = 1;
    static final String ACTION_STATE_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";
    static final String ACTION_AUDIO_STATE_CHANGED = "android.bluetooth.headset.action.AUDIO_STATE_CHANGED";
    static final String EXTRA_STATE = "android.bluetooth.headset.extra.STATE";
    static final String EXTRA_AUDIO_STATE = "android.bluetooth.headset.extra.AUDIO_STATE";

    interface ServiceListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    private final BluetoothHeadset mHeadset;

    BluetoothHeadsetLegacy(Context context, final ServiceListener listener) {
        // The adapter forwards only the two service callbacks. onServiceConnected reaches the old
        // listener for both a true and a false success flag.
        mHeadset = new BluetoothHeadset(context, new BluetoothHeadset.ServiceListener() {
            @Override
            public void onServiceConnected(boolean success) {
                listener.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected() {
                listener.onServiceDisconnected();
            }
        });
    }

    int getState() {
        // The inner state is only connected or disconnected. Connected maps to the old value 2,
        // and anything else maps to 0.
        return mHeadset.getState() == BluetoothHeadset.STATE_CONNECTED ? STATE_CONNECTED : 0;
    }

    boolean startVoiceRecognition() {
        return mHeadset.startVoiceRecognition();
    }

    boolean stopVoiceRecognition() {
        return mHeadset.stopVoiceRecognition();
    }

    /**
     * The inner close clears its listener first, so service callbacks still queued on the main
     * thread no longer reach the old listener.
     */
    void close() {
        mHeadset.close();
    }
}
