package com.ixnotec.dragon.toolkit.audio;

/**
 * A piece of audio with its time: PCM samples, or the bytes of encoded audio (one Speex frame or more).
 * Timestamps are in ms.
 */
public class AudioChunk {
    private static final short[] NO_SHORTS = new short[0];

    public final AudioType audioType;
    /** The PCM samples; empty for encoded audio. */
    public final short[] audioShorts;
    /** The encoded audio; null for PCM. */
    public final byte[] audioBytes;
    public final long audioTimestamp;
    public final long audioEndTimestamp;
    /** In ms. */
    public final int audioDuration;

    public AudioChunk(AudioType audioType, short[] audio) {
        this(audioType, audio, 0);
    }

    public AudioChunk(AudioType audioType, short[] audio, long timestamp) {
        this.audioType = audioType;
        this.audioShorts = audio;
        this.audioBytes = null;
        this.audioTimestamp = timestamp;
        this.audioDuration = (int) audioType.getDuration(audio.length);
        this.audioEndTimestamp = timestamp + audioDuration;
    }

    /** Encoded audio, whose duration the bytes don't tell. */
    public AudioChunk(AudioType audioType, byte[] audio, int durationMs, long timestamp) {
        this.audioType = audioType;
        this.audioShorts = NO_SHORTS;
        this.audioBytes = audio;
        this.audioTimestamp = timestamp;
        this.audioDuration = durationMs;
        this.audioEndTimestamp = timestamp + durationMs;
    }
}
