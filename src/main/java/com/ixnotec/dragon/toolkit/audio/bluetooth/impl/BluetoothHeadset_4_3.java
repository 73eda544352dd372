/*
 * Requests the headset profile proxy from the default adapter and keeps it once the service
 * connects. The connected device, the connection state and the subclass's voice recognition all go
 * through that proxy. Both service callbacks and the failure report are posted to the main looper,
 * so the listener runs on the main thread and never before the constructor returns. close clears
 * the listener before releasing the proxy, so callbacks still queued are ignored.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * The headset profile of the default adapter (Android's BluetoothHeadset proxy). The service's connection is
 * reported to the listener on the main thread, after the constructor has returned.
 */
class BluetoothHeadset_4_3 {
    static final int STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;
    static final String ACTION_STATE_CHANGED = android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED;
    static final String EXTRA_STATE = BluetoothProfile.EXTRA_STATE;

    interface ServiceListener {
        void onServiceConnected(boolean success);

        void onServiceDisconnected();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter mAdapter;
    /**
     * Not final, because close nulls it and every posted callback checks it before calling.
     */
    private ServiceListener mListener;
    protected android.bluetooth.BluetoothHeadset mProxy;

    BluetoothHeadset_4_3(Context context, ServiceListener listener) {
        mListener = listener;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean requested = false;
        try {
            // A null adapter (no Bluetooth) short-circuits to false without a request.
            // getProfileProxy returns false when the request can't be made.
            requested = mAdapter != null && mAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, final BluetoothProfile proxy) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The cast holds because only the HEADSET profile was requested.
                            mProxy = (android.bluetooth.BluetoothHeadset) proxy;
                            if (mListener != null) {
                                mListener.onServiceConnected(true);
                            }
                        }
                    });
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With the proxy cleared, getDevice returns null, so the state reads
                            // disconnected and voice recognition fails until the service connects
                            // again.
                            mProxy = null;
                            if (mListener != null) {
                                mListener.onServiceDisconnected();
                            }
                        }
                    });
                }
            }, BluetoothProfile.HEADSET);
        } catch (SecurityException e) {
            // A denied permission is handled like a refused request.
            requested = false;
        }
        if (!requested) {
            // The failure is posted rather than called directly, so the listener hears it after
            // construction, just as it hears success.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onServiceConnected(false);
                    }
                }
            });
        }
    }

    /** The connected headset, or null. */
    protected BluetoothDevice getDevice() {
        if (mProxy == null) {
            return null;
        }
        try {
            List<BluetoothDevice> devices = mProxy.getConnectedDevices();
            // Only the first connected device is used, and an empty list means there is no
            // headset.
            return devices.isEmpty() ? null : devices.get(0);
        } catch (SecurityException e) {
            return null;
        }
    }

    int getState() {
        return getDevice() != null ? STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
    }

    void close() {
        mListener = null;
        if (mProxy != null && mAdapter != null) {
            // Releases the proxy through the adapter that supplied it. mProxy is nulled
            // afterwards, so a second close does nothing.
            mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mProxy);
        }
        mProxy = null;
    }
}
