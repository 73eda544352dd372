/*
 * Tracks a Bluetooth headset's connection and audio state using only BluetoothHeadsetLegacy and
 * its broadcasts, and reports changes to the inherited listener.
 * AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH decides both the playback stream and whether
 * headset voice recognition is driven. When it is set, start and stop do nothing and audio goes to
 * the music stream. createHeadset wires the headset to a lazily made service listener that marks
 * the service up and reads the current state. The receiver then updates the inherited flags and
 * notifies only on a change, and close unregisters it and releases the headset.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;

/**
 * Implements Bluetooth device state monitoring.
 * <p>
 * Creates a state receiver to handle device connection state intents.
 */
class Bluetooth_2_0 extends Bluetooth
{
    /**
     * Created once and reused, so every headset built by createHeadset shares it.
     */
    private BluetoothHeadsetLegacy.ServiceListener mServiceListener;
    private BluetoothHeadsetLegacy mHeadset;
    /**
     * Kept so close can unregister the same instance.
     */
    private BroadcastReceiver mStateReceiver;

    /**
     * Bluetooth constructor.
     */
    public Bluetooth_2_0(Context context, HeadsetStateListener listener)
    {
        super(context, listener);
    }

    public int getHeadsetState()
    {
        // Returns the cached flag, set only by a service connect or a state broadcast.
        return mHeadsetConnected ? 1 : 0;
    }

    public int getAudioState()
    {
        return mAudioConnected ? 1 : 0;
    }

    public int getPlaybackStream()
    {
        // A set flag selects the music stream; otherwise the Bluetooth stream is used.
        if (AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH)
        {
            return Audio.MUSIC_STREAM;
        }
        else 
        {
            return Audio.BLUETOOTH_STREAM;
        }
    }

    public int getRecordingSource()
    {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    public boolean startBluetoothSco()
    {
        // Here mHeadset is used without a null check, so createHeadset must have run and close
        // must not have; stop, unlike start, checks for null. Both always report success.
        if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) 
        {
            mHeadset.startVoiceRecognition();
        }
        return true;
    }

    public void stopBluetoothSco()
    {
        if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) 
        {
            if (mHeadset != null) 
            {
                mHeadset.stopVoiceRecognition();
            }
        }
    }

    public void close()
    {
        // The flag is cleared before unregistering, so a second close skips this even if the first
        // unregister threw.
        if (mStateReceiverRegistered)
        {
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }
        if (mHeadset != null)
        {
            // Errors from closing are swallowed so the reference is still dropped and a repeat
            // close does nothing.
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
        if (adapter==null)
        {
            // no bluetooth hardware on this device
            return null;
        }
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices==null)
        {
            return null;
        }
        // One slot per bonded device; an unnamed device is listed by its address.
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
                    // A connect with no headset object is reported as unsupported, and
                    // mServiceConnected stays unchanged.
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
                        // Sends the starting headset state straight after the connect rather than
                        // waiting for a broadcast.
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
                    if (action.equals(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED))
                    {
                        // A missing extra gives -1, which counts as disconnected.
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
                    else if (action.equals(BluetoothHeadsetLegacy.ACTION_AUDIO_STATE_CHANGED))
                    {
                        int state = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_AUDIO_STATE, -1);
                        LOGD("Bluetooth audio state changed: " + state);
                        // Only the connected and disconnected audio states get through. Any other
                        // value, including one from a missing extra unless it equals one of these,
                        // returns without touching the flag or notifying.
                        if (state != BluetoothHeadsetLegacy.AUDIO_STATE_CONNECTED 
                                && state != BluetoothHeadsetLegacy.AUDIO_STATE_DISCONNECTED)
                        {
                            return;
                        }
                        boolean isConnected = (state == BluetoothHeadsetLegacy.AUDIO_STATE_CONNECTED);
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
        // Both actions tested in the receiver must be listed here, or that branch never runs.
        IntentFilter filter = new IntentFilter(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadsetLegacy.ACTION_AUDIO_STATE_CHANGED);
        return filter;
    }

    @Override
    protected void createHeadset()
    {
        mHeadset = new BluetoothHeadsetLegacy(mContext, getServiceListener());
    }
}
