/*
 * Tracks a Bluetooth headset's connection and its SCO audio link through BluetoothHeadset_4_3 and
 * the platform broadcasts, and reports changes to the inherited listener. createHeadset wires the
 * headset to a lazily made service listener, which treats a false connect flag or a missing
 * headset as no support. Otherwise it marks the service up and sends the current state. The
 * receiver updates the inherited flags only on a change. Unlike the cached reads elsewhere,
 * getHeadsetState asks the headset each time. SCO start and stop also switch AudioManager's SCO
 * flag, and the playback stream comes from a reflected AudioManager field.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Implements Bluetooth device state monitoring.
 * <p>
 * Creates a state receiver to handle device connection state intents.
 */
class BluetoothImpl_4_3 extends Bluetooth
{
    private AudioManager mAudioManager;
    /**
     * Created on first use and reused across every createHeadset call.
     */
    private BluetoothHeadset_4_3.ServiceListener mServiceListener;
    private BluetoothHeadset_4_3 mHeadset;
    /**
     * Kept so close unregisters the very instance that was handed out.
     */
    private BroadcastReceiver mStateReceiver;

    
    /**
     * Bluetooth constructor.
     */
    public BluetoothImpl_4_3(Context context, HeadsetStateListener listener) 
    {
        super(context, listener);
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected void createHeadset() { mHeadset = new BluetoothHeadset_4_3(mContext, getServiceListener()); }
    
    public int getHeadsetState()
    {
        // Queries the headset on each call and overwrites the cached flag, so the result follows
        // the headset itself rather than the last broadcast; mHeadset must be non-null, which no
        // longer holds after close.
        mHeadsetConnected = mHeadset.getState() == BluetoothHeadset_4_3.STATE_CONNECTED;
        return mHeadsetConnected ? 1 : 0;
    }

    public int getAudioState()
    {
        return mAudioConnected ? 1 : 0;
    }

    public int getPlaybackStream()
    {
        int returnVal = Audio.VOICE_CALL_STREAM;
        try
        {
            // Reads the static int STREAM_BLUETOOTH_SCO from AudioManager, and getInt(null) is
            // valid because the field is static. Any exception leaves the VOICE_CALL_STREAM
            // default, so this method does not throw.
            Field f = ReflectionFactory.getField("android.media.AudioManager", "STREAM_BLUETOOTH_SCO");
            returnVal = f.getInt(null);
        }
        catch(Exception e)
        {
            LOGD("getPlaybackStream, problem finding field STREAM_BLUETOOTH_SCO in class AudioManager");
        }

        LOGD("getPlaybackStream returns = " + returnVal);
        return returnVal;

    }

    public int getRecordingSource()
    {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    public boolean startBluetoothSco()
    {
        // The SCO flag is turned on before the link is requested and, in stopBluetoothSco, off
        // before it is stopped. The result is always true; the real link state comes later by
        // broadcast.
        mAudioManager.setBluetoothScoOn(true);
        mAudioManager.startBluetoothSco();
        LOGD("called void mAudioManager.startBluetoothSco");
        return true;
    }

    public void stopBluetoothSco()
    {
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.stopBluetoothSco();
    }

    @Override
    public void close()
    {
        LOGD("close()");
        // The flag is cleared before unregistering, so a second close skips this even if the first
        // unregister threw.
        if (mStateReceiverRegistered)
        {
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }
        if (mHeadset != null)
        {
            // Failures are swallowed so the reference is still dropped.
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
        // One slot per bonded device; a device with no name is listed by its address instead.
        String [] names = new String[devices.size()];
        int index = 0;
        for (BluetoothDevice device : devices)
        {
            String name = device.getName();
            names[index++] = name != null ? name : device.getAddress();
        }
        return names;
    }

    private BluetoothHeadset_4_3.ServiceListener getServiceListener()
    {
        if (mServiceListener == null)
        {
            mServiceListener = new BluetoothHeadset_4_3.ServiceListener()
            {
                public void onServiceConnected(boolean service_connected)
                {
                    LOGD("onServiceConnected(), BluetoothHeadset_4_3 service connected");
                    LOGD("onServiceConnected(), mHeadset = " + mHeadset + ", mListener = " + mListener);
                    // Either a missing headset or a false flag from the service is reported as
                    // unsupported, and mServiceConnected is not set.
                    if (mHeadset == null || !service_connected)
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
                    mHeadsetConnected = mHeadset.getState() == BluetoothHeadset_4_3.STATE_CONNECTED;
                    if (mListener != null)
                    {
                        mListener.onServiceConnected(true);
                        // getHeadsetState queries the headset again here, so the value sent
                        // matches the headset at this moment.
                        mListener.onConnectionStateChanged(getHeadsetState());
                    }
                }
                public void onServiceDisconnected()
                {
                    LOGD("BluetoothHeadset_4_3 service disconnected");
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
                    if (action.equals(BluetoothHeadset_4_3.ACTION_STATE_CHANGED))
                    {
                        // A missing extra gives -1, which counts as not connected.
                        int state = intent.getIntExtra(BluetoothHeadset_4_3.EXTRA_STATE, -1);
                        LOGD("Bluetooth state changed: " + state);
                        boolean isConnected = (state == BluetoothHeadset_4_3.STATE_CONNECTED);
                        if (mHeadsetConnected != isConnected)
                        {
                            mHeadsetConnected = isConnected;
                            // The value passed on comes from getHeadsetState, which re-reads the
                            // headset and may overwrite the flag just set from the intent.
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
                        // -1 (error) counts as disconnected. For example, 1 then -1 notifies 1 and
                        // then 0, while 2 (connecting) returns early and changes nothing.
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
    protected IntentFilter createFilter()
    {
        // Must list both actions the receiver tests, or the matching branch never fires.
        IntentFilter filter = new IntentFilter(BluetoothHeadset_4_3.ACTION_STATE_CHANGED);
        filter.addAction("android.media.SCO_AUDIO_STATE_CHANGED");
        return filter;
    }
}
