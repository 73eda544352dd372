/*
 * Turns each Speex wide band chunk into a 16 kHz PCM chunk with the same timestamp, using one
 * decoder for the whole life of the pipe. A packet the decoder rejects is logged and reported
 * downstream as dropped frames. After release, every further chunk is ignored.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import org.xiph.speex.SpeexDecoder;

import java.io.StreamCorruptedException;
import java.util.List;

/**
 * Decodes Speex wide band audio, one frame a chunk, to 16 kHz PCM.
 */
public class SpeexDecoderPipe extends ChunkQueuePipe<AudioChunk, AudioChunk> {
    private SpeexDecoder _decoder;

    public SpeexDecoderPipe() {
        _decoder = new SpeexDecoder();
        _decoder.init(1, AudioType.SPEEX_WB.frequency, 1, true);
    }

    @Override
    protected void process(AudioChunk chunk, List<AudioChunk> output) {
        // A released pipe has a null decoder, and an empty chunk holds no packet, so neither one
        // produces output.
        if (_decoder == null || chunk.audioBytes == null || chunk.audioBytes.length == 0) {
            return;
        }
        try {
            _decoder.processData(chunk.audioBytes, 0, chunk.audioBytes.length);
            // The buffer holds at least 20 ms of samples plus 320 spare ones. A 20 ms frame at 16
            // kHz is 320 samples, so a one-frame chunk gets room for two frames.
            short[] pcm = new short[AudioType.PCM_16k.getSampleCount(Math.max(chunk.audioDuration, 20)) + 320];
            // The decoder reports how many samples it wrote, and only that many are copied into
            // the outgoing chunk.
            int n = _decoder.getProcessedData(pcm, 0);
            short[] exact = new short[n];
            System.arraycopy(pcm, 0, exact, 0, n);
            output.add(new AudioChunk(AudioType.PCM_16k, exact, chunk.audioTimestamp));
        } catch (StreamCorruptedException e) {
            Logger.error(this, "Dropping a corrupted Speex packet", e);
            notifyFramesDropped();
        }
    }

    @Override
    public AudioType getAudioType() {
        return AudioType.PCM_16k;
    }

    public void release() {
        _decoder = null;
    }
}
