/*
 * Checks the BluetoothManager singleton under Robolectric. initialize() gives the shadow adapter a
 * headset proxy, with or without a connected device, and the listener records each callback with
 * its status as text. Each test then compares the whole sequence of events. Changes to SCO audio
 * are simulated by broadcasting the platform's SCO state action, and delayed work such as connect
 * timeouts runs when the main looper's clock is advanced. Each test ends with release() and a
 * drained looper, leaving the shared instance released.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
    /**
     * Callbacks in the order they arrived, for example "audio connected 0".
     */
    private final List<String> events = new ArrayList<String>();
    private final Application app = RuntimeEnvironment.getApplication();

    private final BluetoothListener listener = new BluetoothListener() {
        public void onBluetoothInitialized(int status) { events.add("initialized " + status); }
        public void onBluetoothReleased(int status) { events.add("released " + status); }
        public void onAudioConnected(int status) { events.add("audio connected " + status); }
        public void onAudioDisconnected(int status) { events.add("audio disconnected " + status); }
        public void onDeviceConnected(int status) { events.add("device connected " + status); }
        public void onDeviceDisconnected(int status) { events.add("device disconnected " + status); }
    };

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothManager initialize(boolean headsetConnected) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        android.bluetooth.BluetoothHeadset headset = Shadow.newInstanceOf(android.bluetooth.BluetoothHeadset.class);
        if (headsetConnected) {
            shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        }
        // The proxy is set before initialize, so the manager's headset lookup gets this headset.
        // The idle() that follows runs the posted answer, so the initialized and device events are
        // already recorded on return.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        BluetoothManager manager = BluetoothManager.getInstance();
        manager.initialize(app, listener);
        idle();
        return manager;
    }

    /**
     * The state rides in the extra of the SCO broadcast, and idle() delivers it to the registered
     * receivers.
     */
    private void scoState(int state) {
        app.sendBroadcast(new Intent("android.media.SCO_AUDIO_STATE_CHANGED")
                .putExtra("android.media.extra.SCO_AUDIO_STATE", state));
        idle();
    }

    @Test
    public void connectsAndDisconnectsTheHeadsetAudio() {
        BluetoothManager manager = initialize(true);
        assertEquals("[initialized 0, device connected 0]", events.toString());
        assertTrue(manager.isDeviceConnected());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // connectAudio turns SCO on right away, but the manager counts the audio as connected only
        // after a broadcast with state 1.
        manager.connectAudio();
        assertTrue(audio.isBluetoothScoOn());
        scoState(1);
        assertTrue(manager.isAudioConnected());
        assertEquals(6, manager.getPlaybackStream());

        // Disconnecting works the same way: SCO goes off at once, and the audio counts as lost at
        // state 0.
        manager.disconnectAudio();
        assertFalse(audio.isBluetoothScoOn());
        scoState(0);
        assertFalse(manager.isAudioConnected());
        manager.release();
        idle();
        assertEquals("[initialized 0, device connected 0, audio connected 0, audio disconnected 0, released 0]",
                events.toString());
    }

    @Test
    public void initializeRightAfterReleaseKeepsTheNewHandlerAndListener() {
        // The release posts work that has not run when initialize is called again. The second
        // session's events still arrive, so that late release does not replace the new handler or
        // listener.
        BluetoothManager manager = initialize(true);
        manager.release();
        events.clear();
        // the release is still queued when the manager is initialized again
        manager = initialize(true);
        manager.connectAudio();
        scoState(1);
        assertEquals("[initialized 0, device connected 0, audio connected 0]", events.toString());
        manager.release();
        idle();
    }

    @Test
    public void aConnectEndedBeforeItsTimeoutReportsNoTimeout() {
        BluetoothManager manager = initialize(true);
        events.clear();
        manager.connectAudio(2);
        manager.disconnectAudio();
        // Each wait outlasts the 2-second timeout of the connect before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the headset's audio comes up on its own, then drops while a connect waits for it
        scoState(1);
        manager.connectAudio(2);
        scoState(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Only these three events appear, so neither connect that ended early reports a timeout
        // later.
        assertEquals("[audio connected 4, audio disconnected 1, audio disconnected 2]", events.toString());
        manager.release();
        idle();
    }

    @Test
    public void reportsMissingHeadsetTimeoutAndLostAudio() {
        // With no connected device, initialize reports the device missing, and connectAudio
        // answers at once without waiting.
        BluetoothManager manager = initialize(false);
        manager.connectAudio();
        // no headset: reported at once, the audio state is left as it was
        assertEquals("[initialized 0, device disconnected 2, audio connected 3]", events.toString());
        events.clear();
        manager.release();
        idle();

        manager = initialize(true);
        events.clear();
        // With a device but no SCO broadcast, the 1-second wait alone yields "audio connected 1"
        // and turns SCO off again.
        manager.connectAudio(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[audio connected 1]", events.toString());
        assertFalse(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isBluetoothScoOn());

        // Audio that comes up and then drops gives a connected event followed by a disconnected
        // event with status 2.
        manager.connectAudio(1);
        scoState(1);
        scoState(0);
        assertEquals("[audio connected 1, audio connected 0, audio disconnected 2]", events.toString());
        manager.release();
        idle();
    }
}
