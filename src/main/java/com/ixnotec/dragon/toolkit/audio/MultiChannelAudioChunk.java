package com.ixnotec.dragon.toolkit.audio;

/**
 * Audio of one or two time-aligned channels. As an AudioChunk it is the first (primary) channel.
 */
public class MultiChannelAudioChunk extends AudioChunk {
    /** The channels, primary first. */
    public final AudioChunk[] channels;

    public MultiChannelAudioChunk(AudioChunk primary) {
        super(primary.audioType, primary.audioShorts, primary.audioTimestamp);
        channels = new AudioChunk[] {primary};
    }

    public MultiChannelAudioChunk(AudioChunk primary, AudioChunk secondary) {
        super(primary.audioType, primary.audioShorts, primary.audioTimestamp);
        channels = new AudioChunk[] {primary, secondary};
    }
}
