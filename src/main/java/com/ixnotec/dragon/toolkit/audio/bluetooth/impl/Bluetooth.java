package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.ixnotec.dragon.toolkit.Build;

/**
 * Access to a Bluetooth headset for speech audio. Each Android version has its own implementation; createInstance
 * picks it, registers its state receiver and creates its headset, whose service reports to the listener.
 */
public abstract class Bluetooth {
    private static final String TAG = "DMT-Bluetooth";

    public interface HeadsetStateListener {
        /** @param state 1 connected, 0 disconnected */
        void onConnectionStateChanged(int state);

        /** @param audioState 1 connected, 0 disconnected */
        void onAudioStateChanged(int audioState);

        void onServiceConnected(boolean success);

        void onServiceDisconnected();
    }

    protected final Context mContext;
    protected final HeadsetStateListener mListener;
    protected boolean mHeadsetConnected;
    protected boolean mAudioConnected;
    protected boolean mServiceConnected;
    protected boolean mStateReceiverRegistered;

    protected Bluetooth(Context context, HeadsetStateListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * @return the implementation for this Android version (4.3 and later, 3.0, 2.3, 2.2, older), started
     */
    public static Bluetooth createInstance(Context context, HeadsetStateListener listener) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        Bluetooth bluetooth;
        if (sdk >= 18) {
            bluetooth = new BluetoothImpl_4_3(context, listener);
        } else if (sdk >= 11) {
            bluetooth = new BluetoothImpl(context, listener);
        } else if (sdk >= 9) {
            bluetooth = new BluetoothImpl_2_3(context, listener);
        } else if (sdk >= 8) {
            bluetooth = new Bluetooth_2_2(context, listener);
        } else {
            bluetooth = new Bluetooth_2_0(context, listener);
        }
        bluetooth.start();
        return bluetooth;
    }

    private void start() {
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            // the headset and SCO broadcasts come from the system's services
            mContext.registerReceiver(getStateReceiver(), createFilter(), Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(getStateReceiver(), createFilter());
        }
        mStateReceiverRegistered = true;
        createHeadset();
    }

    /** 1 if a headset is connected, else 0. */
    public abstract int getHeadsetState();

    /** 1 if the headset's audio is connected, else 0. */
    public abstract int getAudioState();

    public abstract int getPlaybackStream();

    public abstract int getRecordingSource();

    /** Asks for the headset's audio; the answer comes as an audio state change. */
    public abstract boolean startBluetoothSco();

    public abstract void stopBluetoothSco();

    public abstract void close();

    /** The names (or addresses) of the bonded devices, or null without an adapter. */
    public abstract String[] getBondedDevices();

    protected abstract void createHeadset();

    protected abstract BroadcastReceiver getStateReceiver();

    protected abstract IntentFilter createFilter();

    protected BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    protected void LOGD(String msg) {
        if (Build.DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
