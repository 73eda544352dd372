package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.List;

/**
 * Converts 16-bit PCM to the sample rate of the output type, by linear interpolation across chunk borders.
 */
public class ResamplerPipe extends ChunkQueuePipe<AudioChunk, AudioChunk> {
    private final AudioType _outType;
    private double _nextPos;   // input position of the next output sample, counted from the first input sample
    private long _chunkStart;  // input position of the current chunk's first sample
    private short _last;       // the input sample before the current chunk
    private boolean _released;

    public ResamplerPipe(AudioType outType) {
        _outType = outType;
    }

    @Override
    protected void process(AudioChunk chunk, List<AudioChunk> output) {
        if (_released || chunk.audioType.encoding != AudioType.Encoding.PCM_16) {
            Logger.error(this, "Dropping audio the resampler can't take: " + chunk.audioType);
            return;
        }
        short[] in = chunk.audioShorts;
        if (chunk.audioType.frequency == _outType.frequency || in.length == 0) {
            output.add(new AudioChunk(_outType, in, chunk.audioTimestamp));
            return;
        }
        double step = (double) chunk.audioType.frequency / _outType.frequency;
        long end = _chunkStart + in.length - 1;
        short[] out = new short[(int) ((end - _nextPos) / step) + 2];
        int n = 0;
        while (_nextPos <= end) {
            long i = (long) Math.floor(_nextPos);
            double f = _nextPos - i;
            int a = i < _chunkStart ? _last : in[(int) (i - _chunkStart)];
            int b = i + 1 <= end ? in[(int) (i + 1 - _chunkStart)] : a;
            out[n++] = (short) Math.round(a + f * (b - a));
            _nextPos += step;
        }
        _chunkStart += in.length;
        _last = in[in.length - 1];
        short[] exact = new short[n];
        System.arraycopy(out, 0, exact, 0, n);
        output.add(new AudioChunk(_outType, exact, chunk.audioTimestamp));
    }

    @Override
    public AudioType getAudioType() {
        return _outType;
    }

    public void release() {
        _released = true;
    }
}
