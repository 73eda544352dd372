package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A pipe that turns each input chunk into output chunks kept in a queue until its sink reads them.
 */
abstract class ChunkQueuePipe<I, O> extends SingleSinkPipe<I, O> {
    private final LinkedList<O> _output = new LinkedList<O>();

    ChunkQueuePipe() {
        super(null);
    }

    /** Adds the output for one input chunk. */
    protected abstract void process(I chunk, List<O> output);

    /** Adds the output still held back when the input ends. */
    protected void flush(List<O> output) {
    }

    @Override
    protected void chunksAvailable(AudioSource<I> source, AudioSink<I> sink) {
        List<O> output = new ArrayList<O>();
        for (I chunk : source.getAllAudioChunksForSink(sink)) {
            process(chunk, output);
        }
        deliver(output);
    }

    @Override
    protected void sourceClosed(AudioSource<I> source, AudioSink<I> sink) {
        List<O> output = new ArrayList<O>();
        for (I chunk : source.getAllAudioChunksForSink(sink)) {
            process(chunk, output);
        }
        flush(output);
        deliver(output);
        notifySourceClosed();
    }

    @Override
    protected void framesDropped(AudioSource<I> source, AudioSink<I> sink) {
        notifyFramesDropped();
    }

    void deliver(List<O> output) {
        if (!output.isEmpty()) {
            _output.addAll(output);
            notifyChunksAvailable();
        }
    }

    @Override
    protected O getAudioChunk() {
        return _output.poll();
    }

    @Override
    protected int getChunksAvailable() {
        return _output.size();
    }

    @Override
    public boolean isActive() {
        return isSourceActive();
    }
}
