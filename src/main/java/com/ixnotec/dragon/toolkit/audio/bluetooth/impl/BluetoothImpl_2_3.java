/*
 * Tracks whether a Bluetooth headset is connected and whether its SCO audio link is up, and
 * reports each change to the inherited listener. createHeadset builds a BluetoothHeadsetLegacy
 * wired to a lazily made service listener. When the service connects, that listener marks the
 * service up and reads the headset's current state. After that, the receiver from
 * getStateReceiver, which handles the actions listed by createFilter, updates the inherited
 * mHeadsetConnected and mAudioConnected flags and notifies only when a value changes. SCO audio is
 * started and stopped through AudioManager, and close unregisters the receiver and releases the
 * headset.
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
 * Implements Bluetooth device state monitoring.
 * <p>
 * Creates a state receiver to handle device connection state intents.
 */
class BluetoothImpl_2_3 extends Bluetooth
{
    /**
     * Looked up once in the constructor from the context's audio service; only the SCO start and
     * stop calls use it.
     */
    private AudioManager mAudioManager;
    /**
     * Created on first use and then reused, so every headset built by createHeadset shares one
     * listener object.
     */
    private BluetoothHeadsetLegacy.ServiceListener mServiceListener;
    private BluetoothHeadsetLegacy mHeadset;
    /**
     * Kept so that close can unregister the same instance that was handed out for registration.
     */
    private BroadcastReceiver mStateReceiver;


    /**
     * Bluetooth constructor.
     */
    public BluetoothImpl_2_3(Context context, HeadsetStateListener listener)
    {
        super(context, listener);
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Reads the cached flag rather than the headset, so it returns 1 only after a service connect
     * or a state broadcast has set the flag.
     */
    public int getHeadsetState()
    {
        return mHeadsetConnected ? 1 : 0;
    }

    public int getAudioState()
    {
        return mAudioConnected ? 1 : 0;
    }

    public int getPlaybackStream()
    {
        return Audio.VOICE_CALL_STREAM;
    }

    public int getRecordingSource()
    {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    /**
     * Always reports true, because the AudioManager call returns nothing; whether the link
     * actually came up is learned later from the SCO audio broadcast.
     */
    public boolean startBluetoothSco()
    {
        mAudioManager.startBluetoothSco();
        LOGD("called void mAudioManager.startBluetoothSco");
        return true;
    }

    public void stopBluetoothSco()
    {
        mAudioManager.stopBluetoothSco();
    }

    @Override
    public void close()
    {
        // The flag is cleared before unregistering, so a second close skips this step even if the
        // first unregister threw.
        if (mStateReceiverRegistered)
        {
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }
        if (mHeadset != null)
        {
            // Any failure while closing is swallowed so the reference is still dropped, and a
            // repeat close then does nothing here.
            try
            {
                mHeadset.close();
            }
            catch (Throwable t)
            {}
            mHeadset = null;
        }
    }

    @Override
    public String[] getBondedDevices()
    {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null)
        {
            // device has no bluetooth hardware
            return null;
        }
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices==null)
        {
            return null;
        }
        // One slot per bonded device, and an unnamed device is listed by its address; for example,
        // two bonded devices, one without a name, give its partner's name and its own address.
        String [] names = new String[devices.size()];
        int index = 0;
        for (BluetoothDevice device : devices)
        {
            String name = device.getName();
            names[index++] = name != null ? name : device.getAddress();
        }
        return names;
    }

    private BluetoothHeadsetLegacy.ServiceListener getServiceListener()
    {
        if (mServiceListener == null)
        {
            mServiceListener = new BluetoothHeadsetLegacy.ServiceListener()
            {
                public void onServiceConnected()
                {
                    LOGD("BluetoothHeadset service connected");
                    // A connect callback that arrives with no headset object is reported to the
                    // listener as unsupported, and mServiceConnected is left unchanged.
                    if (mHeadset == null)
                    {
                        /* Bluetooth not supported */
                        if (mListener != null)
                        {
                            mListener.onServiceConnected(false);
                        }
                        return;
                    }
                    mServiceConnected = true;
                    // update headset state
                    mHeadsetConnected = mHeadset.getState() == BluetoothHeadsetLegacy.STATE_CONNECTED;
                    if (mListener != null)
                    {
                        mListener.onServiceConnected(true);
                        // Sent right after the connect so the listener gets the starting headset
                        // state without waiting for a broadcast.
                        mListener.onConnectionStateChanged(getHeadsetState());
                    }
                }
                public void onServiceDisconnected()
                {
                    LOGD("BluetoothHeadset service disconnected");
                    if (mListener != null)
                    {
                        mListener.onServiceDisconnected();
                    }
                    mServiceConnected = false;
                }
            };
        }
        return mServiceListener;
    }

    /**
     * Receiver to get Bluetooth Headset status updates and broadcast connection or disconnection.
     */
    protected BroadcastReceiver getStateReceiver()
    {
        if (mStateReceiver == null)
        {
            mStateReceiver = new BroadcastReceiver()
            {
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    LOGD("onReceive(), action = " + action);
                    if (action.equals(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED))
                    {
                        // A missing extra yields -1, which does not equal STATE_CONNECTED, so such
                        // a broadcast counts as disconnected.
                        int state = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_STATE, -1);
                        LOGD("Bluetooth state changed: " + state);
                        boolean isConnected = (state == BluetoothHeadsetLegacy.STATE_CONNECTED);
                        // Only a change notifies, so repeated broadcasts with the same state are
                        // ignored.
                        if (mHeadsetConnected != isConnected)
                        {
                            mHeadsetConnected = isConnected;
                            if (mListener != null) mListener.onConnectionStateChanged(getHeadsetState());
                        }
                    }
                    else if (action.equals("android.media.SCO_AUDIO_STATE_CHANGED"))
                    {
                        int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                        LOGD("Bluetooth audio state changed: " + state);
                        // only connected (1), disconnected (0) and error (-1) are handled
                        if (state != 1 && state != 0 
                                && state != -1)
                        {
                            return;
                        }
                        // The error value -1 passes the check above and counts as disconnected.
                        // For example, states 1 then -1 give the listener 1 and then 0, while 2
                        // (connecting) returns early and changes nothing.
                        boolean isConnected = (state == 1);
                        if (mAudioConnected != isConnected)
                        {
                            mAudioConnected = isConnected;
                            if (mListener != null) mListener.onAudioStateChanged(getAudioState());
                        }
                    }
                }
            };
        }
        return mStateReceiver;
    }

    @Override
    protected void createHeadset()
    {
        mHeadset = new BluetoothHeadsetLegacy(mContext, getServiceListener());
    }

    @Override
    protected IntentFilter createFilter()
    {
        // The filter must carry both actions tested in the receiver, or the matching branch never
        // runs.
        IntentFilter filter = new IntentFilter(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED);
        filter.addAction("android.media.SCO_AUDIO_STATE_CHANGED");
        return filter;
    }
}
