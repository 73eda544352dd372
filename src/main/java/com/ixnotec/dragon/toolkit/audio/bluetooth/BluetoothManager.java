package com.ixnotec.dragon.toolkit.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ixnotec.dragon.toolkit.Build;
import com.ixnotec.dragon.toolkit.audio.bluetooth.impl.Bluetooth;

public class BluetoothManager implements Bluetooth.HeadsetStateListener {
	private static final boolean DEBUG = Build.DEBUG;
	private static final String TAG = "DMT-" + BluetoothManager.class.getSimpleName();

	/**
	 * Codes passed as the status argument of every BluetoothListener callback.
	 */
	public class Status {
		public static final int SUCCESS = 0;
		public static final int TIMEOUT = 1;
		public static final int UNSPECIFIED_REASON = 2;
		public static final int DEVICE_NOT_CONNECTED = 3;
		public static final int ABORTED_BY_CALLER = 4;

	}

	/**
	 * DISCONNECTED goes to CONNECTING in connectAudio(), to CONNECTED on the audio event, and to
	 * DISCONNECTING in disconnectAudio(). It returns to DISCONNECTED on the next audio-off event
	 * or a timeout. CONNECTING may also go straight to DISCONNECTING (abort) or to DISCONNECTED
	 * (timeout or loss).
	 */
	private class AudioState {
		private static final int DISCONNECTED = 0;
		private static final int CONNECTING = 1;
		private static final int CONNECTED = 2;
		private static final int DISCONNECTING = 3;
	}

	/**
	 * Created eagerly. Every caller shares this one instance and its listener, handler and audio
	 * state.
	 */
	private static final BluetoothManager sInstance = new BluetoothManager();

	private Bluetooth mBluetoothImpl;

	private BluetoothListener mListener;
	private boolean mIsInitialized;
	private Handler mHandler; // post/msg handler for delayed releasing
	private int mAudioState = AudioState.DISCONNECTED; //Initial audio state
	private int mConnectAudioTimeoutSec;

	private Runnable mConnectAudioTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (mIsInitialized) {
				mBluetoothImpl.stopBluetoothSco();
				mAudioState = AudioState.DISCONNECTED;
				notifyAudioConnected(Status.TIMEOUT);
			}
		}
	};

	private Runnable mDisconnectAudioTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			mAudioState = AudioState.DISCONNECTED;
			notifyAudioDisconnected(Status.TIMEOUT);
		}
	};

	private Runnable mOnBluetoothReleasedRunnable = new Runnable() {

		@Override
		public void run() {

			finish();
		}
	};

	/**
	 * The BluetoothManager singleton.
	 * @return the instance
	 */
	public static BluetoothManager getInstance() {
		return sInstance;
	}

	private BluetoothManager() {

	}

	/**
	 * Initialize the Bluetooth Manager in order to use it
	 * @param context Required <code>Context</code> object
	 * @param listener required <code>BluetoothListener</code>	where to report status changes
	 * @throws IllegalStateException when already initialized
	 */
	public void initialize(Context context, BluetoothListener listener) {
		if(DEBUG)Log.d(TAG,"initialize(), context = " + context);
		if (context == null) {
			throw new IllegalArgumentException("The context argument is null");
		}

		if (listener == null) {
			throw new IllegalArgumentException("The listener argument is null");
		}

		if (mIsInitialized) {//do not allow double initialization
			throw new IllegalStateException("Attempt at double-initialization of Bluetooth manager, it has been already initialized");
		}

		registerListener(listener);
		// new Handler() binds to the calling thread's Looper, so timeouts and onBluetoothReleased
		// run on the thread that called initialize(). That thread must have a Looper or this
		// throws.
		mHandler = new Handler();

		//protocol encapsulating the calls
		mBluetoothImpl = Bluetooth.createInstance(context, this);
		mAudioState = AudioState.DISCONNECTED; //Initial audio state

		if(DEBUG)Log.d(TAG,"init(), returning mBluetoothImpl = " + mBluetoothImpl);
	}

	/**
	 * Release connection with Bluetooth Manager.
	 * If Bluetooth audio is connected, then it discouraged to release it without disconnecting - better disconnect before that
	 * Will be released immediately.<br\>
	 * On slow devices, you may get onBluetoothReleased notification later on
	 * @throws IllegalStateException if the Bluetooth Manager is not active
	 */
	public void release() {
		if(DEBUG)Log.d(TAG,"release()");

		if (!mIsInitialized) {
			throw new IllegalStateException("release() - BluetoothManager is not active.");
		}

		// Cleared first so that a connect timeout still queued on the handler sees the flag and
		// does nothing once the implementation below is closed and set to null.
		mIsInitialized = false;

		//clean up the audio state
		int audioState = mAudioState;
		// SCO is stopped without any audio callback. The only notification after release() is
		// onBluetoothReleased.
		if (audioState == AudioState.CONNECTED || audioState == AudioState.CONNECTING) {
			Log.w(TAG, "release(), disconnecting audio: recommended to disconnect BT audio before calling release()");
			//disconnect audio immediately. Do not post results when audio is being released since it is being released anyway.
			mBluetoothImpl.stopBluetoothSco();
		}
		mAudioState = AudioState.DISCONNECTED;

		//uninitialize API
		mBluetoothImpl.close();
		mBluetoothImpl = null;

		//release immediately
		if (mHandler != null) {
			// queued timeouts belong to this session, not to one initialized after it
			mHandler.removeCallbacks(mConnectAudioTimeoutRunnable);
			mHandler.removeCallbacks(mDisconnectAudioTimeoutRunnable);
			mHandler.post(mOnBluetoothReleasedRunnable); // onBluetoothReleased is delivered asynchronously
		}

	}

	/**
	 * Runs on the handler after release(). It drops the handler, so initialize() must create a new
	 * one before the manager is used again. A manager initialized again in the meantime keeps its
	 * new handler and listener.
	 */
	private void finish() {
		if(DEBUG)Log.d(TAG,"finish()");
		if (mBluetoothImpl != null)
			return;
		//uninitialize API
		mHandler = null;

		if (mListener != null) {
			BluetoothListener listener = mListener;
			mListener = null;//to prevent double release bugs being invoked by client
			listener.onBluetoothReleased(Status.SUCCESS);
		}
	}

	/**
	 * This is the method to check BUILTIN bluetooth adapter enabled state
	 * Note: there are specific cases when we can use external BT dongles. They are NOT supported.
	 * @return true iff BT service is enabled or possibly getting enabled
	 */
	public static boolean isAdapterEnabled() {
		boolean enabled = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			enabled = adapter.isEnabled();
		}
		return enabled;
	}

	/**
	 * Tells whether Bluetooth headset is connected
	 * @return true iff it is connected
	 */
	public boolean isDeviceConnected() {
		checkInitialized();
		// 1 means connected, following the headset state mapping of the Bluetooth implementation.
		boolean connected = (mBluetoothImpl.getHeadsetState() == 1);
		if(DEBUG)Log.d(TAG,"isDeviceConnected() returning " + connected);
		return connected;
	}

	/**
	 * Tells whether Bluetooth audio is connected
	 * @return true iff Bluetooth audio is connected
	 */
	public boolean isAudioConnected() {
		if(DEBUG)Log.d(TAG,"isAudioConnected(), mBluetoothImpl = " + mBluetoothImpl);
		checkInitialized();
		boolean connected = (mBluetoothImpl.getAudioState() == 1);
		if(DEBUG)Log.d(TAG,"isAudioConnected() returning " + connected);
		return connected;
	}

	/**
	 * Connect to a bluetooth audio device
	 * <ul>
	 * <li>Asynchronous</li>
	 * <li>If successful, will cause audio notification to be thrown</li>
	 * </ul>
	 * @param timeoutSecValue the number of seconds to wait before returning a timeout. Cannot be &lt 1
	 */
	public void connectAudio(int timeoutSecValue) {
		if(DEBUG)Log.d(TAG,"connectAudio()");
		checkInitialized();

		// One second is the minimum. connectAudio() without arguments uses 5.
		if (timeoutSecValue < 1) {
			throw new IllegalArgumentException("Connection timeout cannot be 0 or negative");
		}
		mConnectAudioTimeoutSec = timeoutSecValue;

		//check that device is connected
		boolean deviceConnected = isDeviceConnected();
		boolean audioConnected = isAudioConnected();
		if(DEBUG)Log.d(TAG,"connectAudio(), deviceConnected = <" + deviceConnected + ">, audioConnected = <" + audioConnected + ">");

		// Reported synchronously, before connectAudio() returns, and the audio state is left
		// unchanged.
		if (!deviceConnected) {
			notifyAudioConnected(Status.DEVICE_NOT_CONNECTED);
		} else  {
			switch (mAudioState) {
				case AudioState.DISCONNECTED:
					// onAudioConnected() only promotes to CONNECTED from CONNECTING. A connect
					// event handled in any other state is just logged.
					mAudioState = AudioState.CONNECTING; // set this state BEFORE starting SCO
					boolean scoConnectEarly = mBluetoothImpl.startBluetoothSco();
					// The listener always hears the result asynchronously: SUCCESS from the audio
					// broadcast, or TIMEOUT from the runnable, which also stops SCO and resets the
					// state. With the default of 5 s, the delay is 5 * 1000 = 5000 ms.
					if (scoConnectEarly) {
						// if SCO start succeeded, wait for the system to notify us, but not longer than timeout
						mHandler.postDelayed(mConnectAudioTimeoutRunnable, mConnectAudioTimeoutSec * 1000);
					} else {
						// if SCO start failed, report it as a timeout right now
						mHandler.post(mConnectAudioTimeoutRunnable);
					}
					break;
				case AudioState.CONNECTING:
					throw new IllegalStateException("connectAudio() called twice");
				case AudioState.CONNECTED:
					throw new IllegalStateException("connectAudio() called twice, already connected");
				case AudioState.DISCONNECTING:
					throw new IllegalStateException("connectAudio() should not be called until the disconnectAudio() has been acknowledged");
				default:
					throw new IllegalStateException("connectAudio() - illegal audio state, mAudioState = " + mAudioState);
			}
		}
	}

	/**
	 * Connect to a bluetooth audio device, allowing up to 5 seconds for a timeout
	 * <ul>
	 * <li>Asynchronous</li>
	 * <li>If successful, will cause audio notification to be thrown</li>
	 * </ul>
	 */
	public void connectAudio() {
		connectAudio(5);
	}

	/**
	 * Disconnect a Bluetooth audio device
	 * <ul>
	 * <li>Asynchronous</li>
	 * <li>The listener will be notified when it is actually disconnected,
	 * and then it is safe for client to restore the previous audio settings.</li>
	 * </ul>
	 */
	public void disconnectAudio() {
		if(DEBUG)Log.d(TAG,"disconnectAudio()");
		checkInitialized();

		switch (mAudioState) {
			case AudioState.DISCONNECTED:
				throw new IllegalStateException("disconnectAudio() - audio already disconnected");
			case AudioState.CONNECTED:
				mAudioState = AudioState.DISCONNECTING;
				break;
			case AudioState.CONNECTING:
				// The pending connect gets ABORTED_BY_CALLER synchronously here. The disconnection
				// itself is reported later through onAudioDisconnected(), or as TIMEOUT after 1
				// second.
				notifyAudioConnected(Status.ABORTED_BY_CALLER);//let the caller know his audio connection gets canceled
				mHandler.removeCallbacks(mConnectAudioTimeoutRunnable);
				mAudioState = AudioState.DISCONNECTING;
				break;
			case AudioState.DISCONNECTING:
				throw new IllegalStateException("calling disconnectAudio() twice");
			default:
				throw new IllegalStateException("disconnectAudio() - illegal audio state, mAudioState = " + mAudioState);
		}
		// SCO is stopped only after the state is DISCONNECTING, so the resulting audio-off event
		// is reported as SUCCESS rather than as an unexpected loss.
		mBluetoothImpl.stopBluetoothSco();
		// if no audio disconnected notification arrives, mark audio as disconnected after 1 sec
		mHandler.postDelayed(mDisconnectAudioTimeoutRunnable, 1000);
	}

	/**
	 * Get speech playback stream
	 * @return playback stream
	 */
	public int getPlaybackStream() {
		if(DEBUG)Log.d(TAG,"getPlaybackStream(), mBluetoothImpl = " + mBluetoothImpl);
		checkInitialized();
		return mBluetoothImpl.getPlaybackStream();
	}

	//Internal private implementation methods/////////////////////////

	private void registerListener(BluetoothListener listener) {
		mListener = listener;
	}

	private void checkInitialized() {
		if (!mIsInitialized)
			throw new IllegalStateException("Attempt at using uninitialized BluetoothManager");
	}

	private void notifyAudioDisconnected(int status) {
		if (mListener != null)
			mListener.onAudioDisconnected(status);
	}

	private void notifyAudioConnected(int status) {
		if (mListener != null)
			mListener.onAudioConnected(status);
	}

	private void notifyDeviceDisconnected(int status) {
		if (mListener != null)
			mListener.onDeviceDisconnected(status);
	}

	private void notifyDeviceConnected(int status) {
		if (mListener != null)
			mListener.onDeviceConnected(status);
	}

	private void onAudioConnected() {
		switch (mAudioState) {
			case AudioState.CONNECTING:
				mAudioState = AudioState.CONNECTED;
				notifyAudioConnected(Status.SUCCESS);
				break;
			// Duplicate or late connect events leave the state unchanged. For example, one
			// arriving after a timeout has already reset the state to DISCONNECTED is ignored.
			case AudioState.CONNECTED:case AudioState.DISCONNECTING:
			case AudioState.DISCONNECTED:
				Log.w(TAG, "onAudioStateChanged(), possible state error, mAudioState = " + mAudioState);
				break;
			default:
				throw new IllegalStateException("onAudioConnected() - illegal audio state, mAudioState = " + mAudioState);

		}
	}

	private void onAudioDisconnected() {
		switch (mAudioState) {
			case AudioState.DISCONNECTED:
				// Nothing to do here, just ignore it
				break;
			case AudioState.CONNECTING:case AudioState.CONNECTED:
				// connection lost unexpectedly: act as if the audio session had been ended
				mHandler.removeCallbacks(mConnectAudioTimeoutRunnable);
				mBluetoothImpl.stopBluetoothSco();
				mAudioState = AudioState.DISCONNECTED;
				notifyAudioDisconnected(Status.UNSPECIFIED_REASON);
				break;
			case AudioState.DISCONNECTING:
				// user-scenario: we disconnected this audiosession by ourselves
				mAudioState = AudioState.DISCONNECTED;
				notifyAudioDisconnected(Status.SUCCESS);
				break;
			default:
				throw new IllegalStateException("onAudioDisconnected() - illegal audio state, mAudioState = " + mAudioState);
		}
	}

	@Override
	public void onConnectionStateChanged(int state) {
		if(DEBUG)Log.d(TAG,"onConnectionStateChanged(), state = " + state);

		// headset states: 1 = connected, 0 = disconnected
		if (state == 1)
			notifyDeviceConnected(Status.SUCCESS); // No specific reason for connection/disconnection
		if (state == 0)
			notifyDeviceDisconnected(Status.UNSPECIFIED_REASON);
	}

	@Override
	public void onAudioStateChanged(int audioState) {
		if(DEBUG)Log.d(TAG,"onAudioStateChanged(), state = " + audioState + ", mListener = " + mListener);

		// audio states: 1 = connected, 0 = disconnected
		if (audioState == 1) {
			// Removed before the state update so that a queued connect timeout cannot report
			// TIMEOUT after SUCCESS has been delivered.
			mHandler.removeCallbacks(mConnectAudioTimeoutRunnable);// avoid the timeout as it is not needed anymore
			onAudioConnected();
		}
		if (audioState == 0) {
			// Removed so that the 1-second disconnect fallback cannot report a second, TIMEOUT
			// disconnection after this one.
			mHandler.removeCallbacks(mDisconnectAudioTimeoutRunnable);
			onAudioDisconnected();
		}
	}

	@Override
	public void onServiceConnected(boolean success) {
		if (success) {
			// The manager becomes usable only here, not in initialize(). Until the service reports
			// success, every method that calls checkInitialized() throws.
			mIsInitialized = true;
			if (mListener != null)
				mListener.onBluetoothInitialized(Status.SUCCESS);
		} else {
			mIsInitialized = false;
			if (mListener != null)
				mListener.onBluetoothInitialized(Status.UNSPECIFIED_REASON);
		}
	}
	@Override
	public void onServiceDisconnected() {
		// After the service drops, methods that call checkInitialized() throw until
		// onServiceConnected(true) arrives again.
		mIsInitialized = false;

		if (mListener != null)
			mListener.onBluetoothReleased(Status.SUCCESS);
	}
}
