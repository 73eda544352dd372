/*
 * Tracks whether a Bluetooth headset is connected and whether its SCO audio link is up, and
 * reports each change to a listener. A broadcast receiver watches the headset state-change action
 * and the SCO audio-state action. It updates the inherited connected flags and notifies the
 * listener only when a flag actually flips. The headset object is built with a shared service
 * listener, which reads the headset's current state once its service connects. Both the playback
 * stream and whether SCO is started follow the same static flag: with the music stream, SCO is
 * never touched. close() unregisters the receiver and then closes the headset.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.Set;

/**
 * Implementation of Bluetooth class for Android 2.2
 */
class Bluetooth_2_2 extends Bluetooth {
    /**
     * Created lazily by getServiceListener and reused for every headset that createHeadset builds
     * afterwards.
     */
    private BluetoothHeadsetLegacy.ServiceListener mServiceListener;
    /**
     * Set by createHeadset and cleared by close. If it is still null when the service connects,
     * the connection is reported as failed.
     */
    private BluetoothHeadsetLegacy mHeadset;
    /**
     * Created once and kept, so that close unregisters the same instance that was registered.
     */
    private BroadcastReceiver mStateReceiver;
    private AudioManager        mAudioManager;

    public Bluetooth_2_2(Context context, HeadsetStateListener listener) {
        super(context, listener);
        mAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        LOGD("Bluetooth 2.2 created");
    }

    /**
     * Maps the connected flag to 1 or 0, which is the value passed to onConnectionStateChanged.
     */
    @Override
    public int getHeadsetState() {
        if (mHeadsetConnected) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Maps the SCO audio flag to 1 or 0, which is the value passed to onAudioStateChanged.
     */
    @Override
    public int getAudioState() {
        if (mAudioConnected) {
            return 1;
        } else {
            return 0;
        }
    }
    
    /**
     * Uses the music stream when Bluetooth audio is routed over it; otherwise uses the voice call
     * stream, which goes with SCO.
     */
    @Override
    public int getPlaybackStream() {
        final int playbackStream;
        if (AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
        	playbackStream = Audio.MUSIC_STREAM;
        	LOGD("Bluetooth 2.2 playback stream = MUSIC_STREAM");
        } else {
        	playbackStream = Audio.VOICE_CALL_STREAM;
        	LOGD("Bluetooth 2.2 playback stream = VOICE_CALL_STREAM");
        }
        return playbackStream;
    }
    
    @Override
    public int getRecordingSource() {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }
    
    /**
     * Returns true in both branches, whether or not SCO was actually requested.
     */
    @Override
    public boolean startBluetoothSco() {
        if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
            mAudioManager.startBluetoothSco();
        } else {
            // intentionally do nothing
        }
        return true;
    }

    @Override
    public void stopBluetoothSco() {
        if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
            mAudioManager.stopBluetoothSco();
        } else {
            // intentionally do nothing
        }
    }

    /**
     * Unregisters the receiver before closing the headset, so no state broadcast is handled during
     * teardown. Any exception from the headset's close is swallowed, so mHeadset is still cleared.
     * A second call does nothing, because both steps check their state first.
     */
    @Override
    public void close() {
        if (mStateReceiverRegistered) {
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }
        if (mHeadset != null) {
            try {
                mHeadset.close();
            } catch (Throwable t) {
            }
            mHeadset = null;
        }
    }

    /**
     * Returns one string per bonded device: its name, or its address when the name is null.
     * Iteration follows the set's order, so two devices named "A" and unnamed give "A" and that
     * device's address. Returns null when there is no adapter or the set is null.
     */
    @Override
    public String[] getBondedDevices() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            return null;
        }
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if (bondedDevices == null) {
            return null;
        }
        String[] result = new String[bondedDevices.size()];
        int index = 0;
        for(BluetoothDevice device : bondedDevices) {
            String name = device.getName();
            result[index++] = name != null ? name : device.getAddress();
        }
        return result;
    }

    private BluetoothHeadsetLegacy.ServiceListener getServiceListener() {

        if (mServiceListener == null) {
            mServiceListener = new BluetoothHeadsetLegacy.ServiceListener() {
                @Override
                public void onServiceConnected() {

                    LOGD("BluetoothHeadset service connected mHeadset = "
                            + mHeadset);

                    // Covers a service that connects after close has cleared mHeadset, or before
                    // one was set. It reports failure and leaves mServiceConnected unchanged.
                    if (mHeadset == null) {
                        if (mListener != null) {
                            mListener.onServiceConnected(false);
                        }
                    } else {
                        mServiceConnected = true;
                        // Seeds the flag from the headset's current state, so the listener gets a
                        // starting value right after the service connects.
                        mHeadsetConnected = mHeadset.getState() == BluetoothHeadsetLegacy.STATE_CONNECTED;
                        if (mListener != null) {
                            mListener.onServiceConnected(true);
                            mListener.onConnectionStateChanged(getHeadsetState());
                        }
                    }
                }

                @Override
                public void onServiceDisconnected() {

                    LOGD("BluetoothHeadset service disconnected");
                    // The listener runs before the flag is cleared, so during the callback
                    // mServiceConnected still reads true.
                    if (mListener != null) {
                        mListener.onServiceDisconnected();
                    }
                    mServiceConnected = false;
                }
            };
        }
        return mServiceListener;
    }

    /**
     * One receiver is created and reused; the actions it gets are exactly those added in
     * createFilter.
     */
    @Override
    protected BroadcastReceiver getStateReceiver() {

        if (mStateReceiver == null) {
            mStateReceiver = new BroadcastReceiver() {

                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();

                    if (action.equals(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED)) {
                        // A missing extra yields -1, which falls under the not-connected rule
                        // below.
                        final int state = intent.getIntExtra(
                                BluetoothHeadsetLegacy.EXTRA_STATE, -1);
                        LOGD("Bluetooth state changed: " + state);
                        // any state other than connected counts as disconnected
                        final boolean connected = state == BluetoothHeadsetLegacy.STATE_CONNECTED;
                        // Repeated broadcasts of the same state cause no second notification.
                        if (mHeadsetConnected != connected) {
                            mHeadsetConnected = connected;
                            if (mListener != null) {
                                mListener.onConnectionStateChanged(getHeadsetState());
                            }
                        }
                    } else if (action.equals("android.media.SCO_AUDIO_STATE_CHANGED")) {
                        // The code treats 1 as linked, and both 0 and a missing extra (-1) as
                        // unlinked. Any other value leaves mAudioConnected unchanged.
                        final int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                        LOGD("Bluetooth audio state changed: " + state);
                        switch (state) {
                        case 1:
                            if (!mAudioConnected) {
                                mAudioConnected = true;
                                if (mListener != null) {
                                    mListener.onAudioStateChanged(getAudioState());
                                }
                            }
                            break;
                        case 0:
                        case -1:
                            if (mAudioConnected) {
                                mAudioConnected = false;
                                if (mListener != null) {
                                    mListener.onAudioStateChanged(getAudioState());
                                }
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            };
        }
        return mStateReceiver;
    }

    @Override
    protected IntentFilter createFilter() {

        // Covers the same two actions that onReceive compares against.
        IntentFilter filter = new IntentFilter(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED);
        filter.addAction("android.media.SCO_AUDIO_STATE_CHANGED");
        return filter;
    }

    @Override
    protected void createHeadset() {
        // Passes the shared service listener, whose callbacks read mHeadset after this assignment.
        mHeadset = new BluetoothHeadsetLegacy(mContext, getServiceListener());
    }
}
