package com.ixnotec.dragon.toolkit.audio.nat;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * Creates the native audio device (library dmt_audio) and players on it.
 */
public final class NativeAudioFactory {
    private NativeAudioFactory() {
    }

    /** A native audio device; call initialize() before creating recorders and players. */
    public static NativeAudio createNativeAudio() {
        return new NativeAudioImpl();
    }

    /** A player sink playing through the device; its polling runs on the thread that starts it. */
    public static PlayerSink createPlayerSink(AudioType audioType, NativeAudio audio, NMTHandler handler) {
        return new NativePlayerSink(audioType, audio, handler);
    }
}
