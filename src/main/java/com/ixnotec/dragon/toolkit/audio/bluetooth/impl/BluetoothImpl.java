/*
 * Adapts a BluetoothHeadset object to the Bluetooth base class. createHeadset builds it with a
 * lazily created service listener, and a broadcast receiver filtered on the headset state and
 * audio state actions keeps the inherited mHeadsetConnected and mAudioConnected flags current.
 * Flag changes and service connect or disconnect events are forwarded to the inherited
 * HeadsetStateListener, with states given as 1 or 0. Audio is started and stopped through the
 * headset's voice recognition calls. close unregisters the receiver only if the inherited
 * registration flag is set, then closes and drops the headset.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Bluetooth class implementation based on the BluetoothHeadset service.
 */
class BluetoothImpl extends Bluetooth {
	
	private BluetoothHeadset mHeadset;
	private BluetoothHeadset.ServiceListener mServiceListener;
	private BroadcastReceiver mStateReceiver;
	
	public BluetoothImpl(Context context, HeadsetStateListener listener) {
		super(context, listener);
	}
	
	@Override
	protected void createHeadset() {
		mHeadset = new BluetoothHeadset(mContext, getServiceListener());
	}
	
	@Override
	public int getHeadsetState() {
		// Queries the headset on every call and refreshes the cached flag as a side effect, so the
		// result reflects live state, not just the last broadcast.
		mHeadsetConnected = mHeadset.getState() == BluetoothHeadset.STATE_CONNECTED;
		return mHeadsetConnected ? 1 : 0;
	}
	
	@Override
	public int getAudioState() {
		// Unlike the headset state, this is only the cached flag set by the receiver; nothing is
		// queried.
		return mAudioConnected ? 1 : 0;
	}
	
	@Override
	public int getPlaybackStream() {
		int playbackStream = Audio.VOICE_CALL_STREAM;
		try {
			// Looked up by reflection; if the field cannot be found or read, the voice call stream
			// set above is returned.
			Field bluetoothStream = ReflectionFactory.getField("android.media.AudioManager","STREAM_BLUETOOTH_SCO");
			playbackStream = bluetoothStream.getInt(null);
		} catch (Exception e) {
            LOGD("getPlaybackStream, problem finding field STREAM_BLUETOOTH_SCO in class AudioManager");
		}
        LOGD("getPlaybackStream returns = " + playbackStream);
		return playbackStream;
	}
	
	@Override
	public int getRecordingSource() {
		return Audio.DEFAULT_AUDIO_SOURCE;
	}
	
	@Override
	public boolean startBluetoothSco() {
		// BluetoothManager treats a false result here as an immediate connect timeout.
		boolean success = mHeadset.startVoiceRecognition();
		LOGD("mHeadset.startVoiceRecognition() returned " + success);
		return success;
	}
	
	@Override
	public void stopBluetoothSco() {
		boolean success = mHeadset.stopVoiceRecognition(); 
		LOGD("mHeadset.stopVoiceRecognition() returned " + success);
	}
	
	@Override
	public void close() {
		LOGD("close()");
		// unregisterReceiver throws for a receiver that is not registered, so the flag guards it
		// and is cleared first.
		if(mStateReceiverRegistered) {
			mStateReceiverRegistered = false;
			mContext.unregisterReceiver(mStateReceiver);
		}
		if (mHeadset != null) {
			try {
				mHeadset.close();
			} catch (Throwable e) {
				// failures while closing the headset are ignored
			}
			mHeadset = null;
		}
	}
	
	@Override
	public String[] getBondedDevices() {
		BluetoothAdapter adapter = getBluetoothAdapter();
		
		if (adapter == null)
			return null;

		Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
		
		if (bondedDevices == null)
			return null;
		
		String[] out = new String[bondedDevices.size()];
		int it = 0;
		
		for (BluetoothDevice device : bondedDevices) {
			String deviceName = device.getName();
			// Falls back to the address when the name is null; the array is sized from the set, so
			// every slot gets filled.
			out[it++] = (deviceName != null) ? deviceName : device.getAddress();
		}
		
		return out;
	}
	
	private BluetoothHeadset.ServiceListener getServiceListener() { // Lazy initialization
		if(mServiceListener == null) {
		mServiceListener = new BluetoothHeadset.ServiceListener() {

			public void onServiceConnected(boolean success) {

				LOGD("onServiceConnected(), BluetoothHeadset service connected");
				LOGD("onServiceConnected(), mHeadset = " + mHeadset + ", mListener = " + mListener);
				// Both a live headset and a successful connect are needed; otherwise failure is
				// reported.
				if (mHeadset != null && success) {
					mServiceConnected = true;
					mHeadsetConnected = mHeadset.getState() == BluetoothHeadset.STATE_CONNECTED;
					if (mListener != null) {
						mListener.onServiceConnected(true);
						// Reports the headset state right after connecting, so the listener starts
						// from a known state.
						mListener.onConnectionStateChanged(getHeadsetState());
					}
				} else {
					if (mListener != null) {
						mListener.onServiceConnected(false);
					}
				}
			}

			public void onServiceDisconnected() {

				LOGD("BluetoothHeadset service disconnected");

				if (mListener != null) {
					mListener.onServiceDisconnected();
				}

				mServiceConnected = false;
			}
		};
		}
		return mServiceListener;
	}
	
	@Override
	protected BroadcastReceiver getStateReceiver() {
		if(mStateReceiver == null) {
		mStateReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				String action = intent.getAction();
				
				if (action.equals(BluetoothHeadset.ACTION_STATE_CHANGED)) {
					int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
					
					LOGD("Bluetooth state changed: " + state);

					// Any other value, including the -1 default for a missing extra, counts as
					// disconnected.
					boolean connected = (state == BluetoothHeadset.STATE_CONNECTED);
					
					if (mHeadsetConnected != connected) {
						mHeadsetConnected = connected;
						
						if (mListener != null) {
							mListener.onConnectionStateChanged(getHeadsetState());
						}
					}
					
				} else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
					int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
					
					LOGD("Bluetooth audio state changed: " + state);
					
					//Asynchronous notifications
					if (state == BluetoothHeadset.AUDIO_STATE_DISCONNECTED
							|| state == BluetoothHeadset.AUDIO_STATE_CONNECTED
							|| state == BluetoothHeadset.AUDIO_STATE_CONNECTING ) {
						
						// CONNECTING maps to inactive, so CONNECTED followed by CONNECTING reports
						// 0; values outside the three checked states, such as -1, are ignored.
						boolean active = (state == BluetoothHeadset.AUDIO_STATE_CONNECTED);
						// Notifies only on a change, so repeated broadcasts of the same state
						// produce no duplicate callbacks.
						if (mAudioConnected != active) {
							mAudioConnected = active;
							
							if (mListener != null) {
								mListener.onAudioStateChanged(getAudioState());
							}
						}
					}
				}
			}
		};
		}
		return mStateReceiver;
	}
	
	@Override
	protected IntentFilter createFilter() {
		IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		return filter;
	}
}
