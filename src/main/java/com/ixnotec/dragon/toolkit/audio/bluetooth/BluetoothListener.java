package com.ixnotec.dragon.toolkit.audio.bluetooth;

/**
 * What BluetoothManager reports; each status is one of {@link BluetoothManager.Status}.
 */
public interface BluetoothListener {
    void onBluetoothInitialized(int status);

    void onBluetoothReleased(int status);

    void onAudioConnected(int status);

    void onAudioDisconnected(int status);

    void onDeviceConnected(int status);

    void onDeviceDisconnected(int status);
}
