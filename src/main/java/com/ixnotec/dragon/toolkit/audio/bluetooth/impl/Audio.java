package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.media.AudioManager;
import android.media.MediaRecorder;

/**
 * The audio streams and recording source speech uses with a headset.
 */
final class Audio {
    static final int VOICE_CALL_STREAM = AudioManager.STREAM_VOICE_CALL;
    static final int MUSIC_STREAM = AudioManager.STREAM_MUSIC;
    /** The platform's Bluetooth SCO stream (AudioManager.STREAM_BLUETOOTH_SCO, not public). */
    static final int BLUETOOTH_STREAM = 6;
    static final int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.DEFAULT;

    private Audio() {
    }
}
