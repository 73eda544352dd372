package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * An audio source fed by another source: it takes I chunks and offers O chunks.
 */
public abstract class AudioPipe<I, O> extends AudioSource<O> {

    protected AudioPipe(NMTHandler mainThreadHandler) {
        super(mainThreadHandler);
    }

    public abstract void connectAudioSource(AudioSource<I> source);

    /** @return the source that was connected, or null */
    public abstract AudioSource<I> disconnectAudioSource();
}
