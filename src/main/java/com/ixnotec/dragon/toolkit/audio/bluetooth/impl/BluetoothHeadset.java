/*
 * Adds starting and stopping voice recognition on the connected headset to the profile proxy
 * wrapper. It also exposes the platform's connection state, audio state and broadcast names under
 * short names. Both voice recognition calls return false when there is no proxy or headset, or
 * when the platform throws SecurityException.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * The headset profile with voice recognition, which opens and closes the headset's audio (Android 3.0 to 4.2).
 */
class BluetoothHeadset extends BluetoothHeadset_4_3 {
    static final int STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;
    static final int AUDIO_STATE_DISCONNECTED = android.bluetooth.BluetoothHeadset.STATE_AUDIO_DISCONNECTED;
    static final int AUDIO_STATE_CONNECTING = android.bluetooth.BluetoothHeadset.STATE_AUDIO_CONNECTING;
    static final int AUDIO_STATE_CONNECTED = android.bluetooth.BluetoothHeadset.STATE_AUDIO_CONNECTED;
    static final String ACTION_STATE_CHANGED = android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED;
    static final String ACTION_AUDIO_STATE_CHANGED = android.bluetooth.BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED;
    static final String EXTRA_STATE = BluetoothProfile.EXTRA_STATE;

    /**
     * Adds no methods; it lets callers name the listener through this class.
     */
    interface ServiceListener extends BluetoothHeadset_4_3.ServiceListener {
    }

    BluetoothHeadset(Context context, ServiceListener listener) {
        super(context, listener);
    }

    boolean startVoiceRecognition() {
        BluetoothDevice device = getDevice();
        try {
            // The null check short-circuits, so the proxy is called only when getDevice found a
            // headset, which also means the proxy is set.
            return device != null && mProxy.startVoiceRecognition(device);
        } catch (SecurityException e) {
            return false;
        }
    }

    boolean stopVoiceRecognition() {
        BluetoothDevice device = getDevice();
        try {
            return device != null && mProxy.stopVoiceRecognition(device);
        } catch (SecurityException e) {
            return false;
        }
    }
}
