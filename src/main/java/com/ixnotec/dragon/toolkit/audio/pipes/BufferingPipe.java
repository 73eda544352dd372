package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.List;

/**
 * Keeps every chunk of its input until a sink reads it, so a sink connected late still gets all the audio.
 */
public class BufferingPipe<T> extends ChunkQueuePipe<T, T> {
    private final AudioType _audioType;

    public BufferingPipe(AudioType audioType) {
        _audioType = audioType;
    }

    @Override
    protected void process(T chunk, List<T> output) {
        output.add(chunk);
    }

    @Override
    public AudioType getAudioType() {
        return _audioType;
    }
}
