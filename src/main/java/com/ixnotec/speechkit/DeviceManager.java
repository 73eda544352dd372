package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.audio.bluetooth.BluetoothManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * The audio devices recognition uses.
 */
public final class DeviceManager {
    private static final DeviceManager INSTANCE = new DeviceManager();

    private DeviceManager() {
    }

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Closes the Bluetooth headset's audio link once recording ends, if the app has the toolkit's BluetoothManager
     * initialized and the link open.
     */
    public void releaseBluetoothSupport() {
        BluetoothManager bluetooth = BluetoothManager.getInstance();
        try {
            if (bluetooth.isAudioConnected()) {
                bluetooth.disconnectAudio();
            }
        } catch (IllegalStateException e) {
            // not initialized, or the link is already closing
            Logger.debug(this, "No Bluetooth audio to release: " + e.getMessage());
        }
    }
}
