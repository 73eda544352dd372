package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A producer of audio chunks for any number of sinks. A subclass offers its chunks through getChunksAvailable() and
 * getAudioChunk() and calls the notify methods; each connected sink then reads every chunk once, at its own pace.
 * Chunks the subclass offers while no sink is connected wait in the subclass for the next sink. All calls are made
 * on the main thread.
 */
public abstract class AudioSource<T> {

    private static final class SinkQueue<T> {
        final AudioSink<T> sink;
        final LinkedList<T> chunks = new LinkedList<T>();
        boolean closeNotified;

        SinkQueue(AudioSink<T> sink) {
            this.sink = sink;
        }
    }

    protected final NMTHandler _mainThreadHandler;
    private final List<SinkQueue<T>> _sinks = new ArrayList<SinkQueue<T>>();
    private boolean _closed;

    /**
     * @param mainThreadHandler the handler sinks are notified through, or null for one on the main thread
     */
    protected AudioSource(NMTHandler mainThreadHandler) {
        _mainThreadHandler = mainThreadHandler != null ? mainThreadHandler : Factory.createNMTHandler();
    }

    public NMTHandler getMainThreadHandler() {
        return _mainThreadHandler;
    }

    public abstract AudioType getAudioType();

    /** Whether more audio may come. */
    public abstract boolean isActive();

    /** The next chunk the subclass offers, or null. */
    protected abstract T getAudioChunk();

    protected abstract int getChunksAvailable();

    public int getChunksAvailableForSink(AudioSink<T> sink) {
        SinkQueue<T> queue = pull(sink);
        return queue == null ? 0 : queue.chunks.size();
    }

    /** @return the sink's next chunk, or null if it has read them all */
    public T getAudioChunkForSink(AudioSink<T> sink) {
        SinkQueue<T> queue = pull(sink);
        return queue == null ? null : queue.chunks.poll();
    }

    public List<T> getAllAudioChunksForSink(AudioSink<T> sink) {
        SinkQueue<T> queue = pull(sink);
        List<T> chunks = new ArrayList<T>();
        if (queue != null) {
            chunks.addAll(queue.chunks);
            queue.chunks.clear();
        }
        return chunks;
    }

    /** Hands the subclass's new chunks to every connected sink, and returns the given sink's queue. */
    private SinkQueue<T> pull(AudioSink<T> sink) {
        if (!_sinks.isEmpty()) {
            while (getChunksAvailable() > 0) {
                T chunk = getAudioChunk();
                if (chunk == null) {
                    break;
                }
                for (SinkQueue<T> queue : _sinks) {
                    queue.chunks.add(chunk);
                }
            }
        }
        return find(sink);
    }

    private SinkQueue<T> find(AudioSink<T> sink) {
        for (SinkQueue<T> queue : _sinks) {
            if (queue.sink == sink) {
                return queue;
            }
        }
        return null;
    }

    void addSink(AudioSink<T> sink) {
        if (find(sink) == null) {
            _sinks.add(new SinkQueue<T>(sink));
        }
    }

    void removeSink(AudioSink<T> sink) {
        _sinks.remove(find(sink));
    }

    /** The number of connected sinks. */
    protected int getSinkCount() {
        return _sinks.size();
    }

    /** Whether the source has closed since it last (re)started. */
    protected boolean isSourceClosed() {
        return _closed;
    }

    protected void notifyChunksAvailable() {
        for (SinkQueue<T> queue : new ArrayList<SinkQueue<T>>(_sinks)) {
            if (_sinks.contains(queue)) {
                queue.sink.chunksAvailable(this);
            }
        }
    }

    /** Tells each sink once that no more audio will come. */
    protected void notifySourceClosed() {
        _closed = true;
        for (SinkQueue<T> queue : new ArrayList<SinkQueue<T>>(_sinks)) {
            notifySinkClosed(queue);
        }
    }

    protected void notifyFramesDropped() {
        for (SinkQueue<T> queue : new ArrayList<SinkQueue<T>>(_sinks)) {
            if (_sinks.contains(queue)) {
                queue.sink.framesDropped(this);
            }
        }
    }

    /** The source (re)starts: a later close is told to the sinks again. */
    protected void resetSourceClosed() {
        _closed = false;
        for (SinkQueue<T> queue : _sinks) {
            queue.closeNotified = false;
        }
    }

    /** Tells a newly connected sink what it missed: chunks waiting and an earlier close. */
    void catchUp(AudioSink<T> sink) {
        if (getChunksAvailableForSink(sink) > 0) {
            sink.chunksAvailable(this);
        }
        SinkQueue<T> queue = find(sink);
        if (_closed && queue != null) {
            notifySinkClosed(queue);
        }
    }

    private void notifySinkClosed(SinkQueue<T> queue) {
        if (_sinks.contains(queue) && !queue.closeNotified) {
            queue.closeNotified = true;
            queue.sink.sourceClosed(this);
        }
    }
}
