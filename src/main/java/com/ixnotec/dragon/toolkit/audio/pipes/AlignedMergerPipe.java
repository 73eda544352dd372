/*
 * Merges a primary stream with a secondary stream into two-channel chunks whose channels line up
 * in time, cut into whole frames. Primary chunks arrive through the inherited sink and secondary
 * chunks through an inner sink. Each arrival runs checkAudio, which trims stale secondary audio,
 * may start a correlation, merges, flushes, and notifies downstream when output was queued. The
 * secondary offset is either fixed or, with a non-zero correlation window, estimated by native
 * code on a worker handler; the result is posted back to a Handler bound to the constructing
 * thread. Primary audio with no matching secondary passes through as single-channel chunks, and
 * the primary's close notice waits until any pending correlation finishes.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

public class AlignedMergerPipe extends SingleSinkPipe<AudioChunk, MultiChannelAudioChunk> {

    /**
     * Set to false by the static initializer when the native library behind guessAudioAlignment
     * fails to load; the failure is logged rather than thrown.
     */
    public static boolean LOAD_NATIVE_LIBRARY_SUCCESS = true;

    static {
        try {
            System.loadLibrary("dmt_native_utils");
        } catch(UnsatisfiedLinkError e) {
            Logger.error(AlignedMergerPipe.class, "Failed to load native library.", e);
            LOAD_NATIVE_LIBRARY_SUCCESS = false;
        }
    }

    private final AudioType _audioType;
    private final AsyncTaskHandler _workerHandler;
    private final Handler _mainHandler;

    private final Duration _frameSize;
    private final Duration _correlationWindow;
    private final Duration _minSecondaryAdjustment;
    private final Duration _maxSecondaryAdjustment;

    /**
     * Queues of contiguous chunks in timestamp order. Merging consumes both from the head, so each
     * head timestamp is the current read position of its stream.
     */
    private final LinkedList<AudioChunk> _primaryAudio;
    private final LinkedList<AudioChunk> _secondaryAudio;
    /**
     * Secondary chunks that arrived after a gap of more than 1 ms, kept in arrival order until the
     * contiguous secondary queue drains and loadExtraSecondaryAudio moves them over.
     */
    private final LinkedList<AudioChunk> _secondaryAudioExtra;
    /**
     * Output queue, read in FIFO order by getAudioChunk and counted by getChunksAvailable.
     */
    private final LinkedList<MultiChannelAudioChunk> _mergedAudio;

    private final AudioSink<AudioChunk> _secondarySink;
    private AudioSource<AudioChunk> _secondarySource;
    /**
     * Token of the correlation job in flight, or null when none runs. A result whose token no
     * longer matches is dropped, and while the token is non-null, flushing and the close notice
     * wait.
     */
    private Object _correlationDetermining;
    /**
     * Milliseconds added to a secondary timestamp to place it on the primary timeline. It starts
     * at the max adjustment and is replaced once correlation finishes.
     */
    private Duration _secondaryAdjustment;

    /**
     * Running sample totals of _primaryAudio and _secondaryAudio, with extras excluded. They are
     * updated with every add and removal so the frame arithmetic need not walk the lists.
     */
    private int _primarySampleCount;
    private int _secondarySampleCount;
    /**
     * True when merging may use _secondaryAdjustment. It is set at construction for a zero window
     * and otherwise only by the correlation callback.
     */
    private boolean _correlationDetermined;

    public AlignedMergerPipe(AudioType audioType, int frameLenMs, int secondaryOffsetMs) {
        // Fixed-offset form: the min and max offsets are equal and the window is 0, so no
        // correlation ever runs and the secondary is shifted by exactly secondaryOffsetMs.
        this(audioType, frameLenMs, secondaryOffsetMs, secondaryOffsetMs, 0);
    }

    public AlignedMergerPipe(AudioType audioType, int frameLenMs, int minSecondaryOffsetMs, int maxSecondaryOffsetMs, int correlationWindowMs) {
        super(null);
        Checker.checkArgForNull("audioType", audioType);
        Checker.checkArgForCondition("correlationWindowMs", "greater than or equal to 0", correlationWindowMs >= 0);
        Checker.checkArgForCondition("frameSizeMs", "greater than 0", frameLenMs > 0);
        Checker.checkArgForCondition("maxSecondaryOffsetMs", "greater than or equal to minSecondaryOffsetMs",
                maxSecondaryOffsetMs >= minSecondaryOffsetMs);
        this._workerHandler = new AsyncTaskHandler();
        this._mainHandler = new Handler();
        this._correlationWindow = new Duration(audioType, correlationWindowMs);
        this._minSecondaryAdjustment = new Duration(audioType, minSecondaryOffsetMs);
        this._maxSecondaryAdjustment = new Duration(audioType, maxSecondaryOffsetMs);
        // Until correlation settles, the adjustment sits at its upper bound, which is also what
        // trimSecondary uses while nothing is determined.
        this._secondaryAdjustment = this._maxSecondaryAdjustment;
        this._audioType = audioType;
        this._frameSize = new Duration(audioType, frameLenMs);
        this._primaryAudio = new LinkedList<AudioChunk>();
        this._secondaryAudio = new LinkedList<AudioChunk>();
        this._secondaryAudioExtra = new LinkedList<AudioChunk>();
        this._mergedAudio = new LinkedList<MultiChannelAudioChunk>();
        // A zero window disables correlation, so the initial max adjustment is final.
        if (correlationWindowMs == 0) {
            this._correlationDetermined = true;
        }
        this._secondarySink = new AudioSink<AudioChunk>(this._mainThreadHandler) {
            @Override
            public void chunksAvailable(AudioSource<AudioChunk> src) {
                boolean chunksAdded = false;
                // A chunk starting at most 1 ms after the last queued end joins the contiguous
                // queue; overlaps count, and with an empty queue any chunk is taken. A later one,
                // such as a chunk starting at 1050 after an end at 1000, goes to the extras, with
                // a warning logged only for the first one held.
                for (AudioChunk chunk : src.getAllAudioChunksForSink(this)) {
                    int diff = 0;
                    if (!AlignedMergerPipe.this._secondaryAudio.isEmpty()) {
                        diff = (int) (chunk.audioTimestamp - AlignedMergerPipe.this._secondaryAudio.getLast().audioEndTimestamp);
                    }

                    if (diff <= 1) {
                        AlignedMergerPipe.this._secondarySampleCount += chunk.audioShorts.length;
                        AlignedMergerPipe.this._secondaryAudio.add(chunk);
                    } else {
                        if (AlignedMergerPipe.this._secondaryAudioExtra.isEmpty()) {
                            Logger.warn(AlignedMergerPipe.this, "Got delayed secondary audio (" + diff + " missing)");
                        }
                        AlignedMergerPipe.this._secondaryAudioExtra.add(chunk);
                    }
                    chunksAdded = true;
                }

                if (chunksAdded) {
                    checkAudioAndNotify();
                }
            }

            @Override
            public void sourceClosed(AudioSource<AudioChunk> src) {
            }

            @Override
            public void framesDropped(AudioSource<AudioChunk> src) {
            }
        };
    }

    @Override
    public void connectAudioSource(AudioSource<AudioChunk> src) {
        // Reconnecting restarts the primary from scratch and forces a new correlation, because the
        // old primary timestamps no longer apply. The secondary queues are kept.
        this._primaryAudio.clear();
        this._primarySampleCount = 0;
        this.resetCorrelation();
        super.connectAudioSource(src);
    }

    @Override
    protected void sourceClosed(AudioSource<AudioChunk> src, AudioSink<AudioChunk> sink) {
        boolean hasChanges = false;
        // Pads the primary with zeros to a whole number of frames so the merge can consume all of
        // it. With 160-sample frames and 500 buffered samples, 140 zero samples are appended to
        // reach 640. A non-zero remainder implies a non-empty queue, so getLast is reached only
        // with data.
        int sampleCountLeft = this._primarySampleCount % this._frameSize.samples;
        if (sampleCountLeft > 0) {
            int sampleCount = this._frameSize.samples - sampleCountLeft;
            AudioChunk chunk = new AudioChunk(this._audioType, new short[sampleCount], this._primaryAudio.getLast().audioEndTimestamp);
            this._primaryAudio.add(chunk);
            this._primarySampleCount += sampleCount;
            hasChanges = true;
        }

        if (!this._primaryAudio.isEmpty()) {
            long endTimestampPrimary = this._primaryAudio.getLast().audioEndTimestamp;

            // Finds the first secondary chunk that starts after the primary end. That chunk and
            // all later ones are moved back to the front of the extras, walking from the end so
            // that addFirst keeps their order.
            int i;
            for (i = 0; i < this._secondaryAudio.size(); ++i) {
                AudioChunk chunk = this._secondaryAudio.get(i);
                if (chunk.audioTimestamp - endTimestampPrimary > 0) {
                    break;
                }
            }

            for (int i2 = this._secondaryAudio.size() - 1; i2 >= i; --i2) {
                AudioChunk chunk = this._secondaryAudio.remove(i2);
                this._secondarySampleCount -= chunk.audioShorts.length;
                this._secondaryAudioExtra.addFirst(chunk);
                hasChanges = true;
            }
            Assert.assertTrue(this._secondarySampleCount >= 0);
        }

        // Any remaining primary also needs a pass, so it can be merged or flushed now that the
        // source is closed.
        hasChanges = hasChanges || !this._primaryAudio.isEmpty();

        if (hasChanges) {
            this.checkAudioAndNotify();
        }

        // With a correlation in flight, the close notice is left to its callback, which sends it
        // after the final merge.
        if (this._correlationDetermining == null) {
            this.notifySourceClosed();
        }
    }

    @Override
    protected void framesDropped(AudioSource<AudioChunk> src, AudioSink<AudioChunk> sink) {
    }

    @Override
    protected void chunksAvailable(AudioSource<AudioChunk> src, AudioSink<AudioChunk> sink) {
        // Primary chunks are kept contiguous. An exact continuation is appended. A gap of deltaMs
        // is filled with that many milliseconds of zero samples, stamped at the previous end. An
        // overlapping chunk is dropped with a framesDropped notice.
        for (AudioChunk chunk : src.getAllAudioChunksForSink(sink)) {
            if (this._primaryAudio.isEmpty()) {
                this._primaryAudio.add(chunk);
                this._primarySampleCount += chunk.audioShorts.length;
            } else {
                long lastAudioEndTimestamp = this._primaryAudio.getLast().audioEndTimestamp;
                int deltaMs = (int) (chunk.audioTimestamp - lastAudioEndTimestamp);
                if (deltaMs == 0) {
                    this._primaryAudio.add(chunk);
                    this._primarySampleCount += chunk.audioShorts.length;
                } else if (deltaMs > 0) {
                    Logger.warn(this, "Inserting silence to preserve time alignment");
                    int sampleCount = this._audioType.getSampleCount(deltaMs);
                    AudioChunk silence = new AudioChunk(this._audioType, new short[sampleCount], lastAudioEndTimestamp);
                    this._primaryAudio.add(silence);
                    this._primarySampleCount += sampleCount;

                    this._primaryAudio.add(chunk);
                    this._primarySampleCount += chunk.audioShorts.length;
                } else {
                    Logger.error(this, "Discarding audio buffer because it overlaps previous buffer");
                    this.notifyFramesDropped();
                }
            }
        }

        this.checkAudioAndNotify();
    }

    public void connectSecondarySource(AudioSource<AudioChunk> src) {
        // The secondary must share the primary's audio type, since both are merged sample for
        // sample into one chunk.
        Checker.checkArgForCondition("source", "the correct audio type", src.getAudioType().equals(this._audioType));
        this._secondarySource = src;
        this._secondarySink.connectAudioSource(this._secondarySource);
    }

    public AudioSource<AudioChunk> disconnectSecondarySource() {
        this._secondarySource = null;
        return this._secondarySink.disconnectAudioSource();
    }

    @Override
    public AudioType getAudioType() {
        return this._audioType;
    }

    @Override
    protected MultiChannelAudioChunk getAudioChunk() {
        MultiChannelAudioChunk ret = null;
        // Returns merged chunks in FIFO order, or null when none are queued.
        if (!this._mergedAudio.isEmpty()) {
            ret = this._mergedAudio.remove();
        }
        return ret;
    }

    @Override
    public int getChunksAvailable() {
        return this._mergedAudio.size();
    }

    @Override
    public boolean isActive() {
        return this.isSourceActive();
    }

    private boolean isSecondaryActive() {
        // A missing secondary source counts as inactive, which lets merge pad the secondary or
        // pass the primary through instead of waiting.
        return this._secondarySource != null && this._secondarySource.isActive();
    }

    private boolean isPrimaryActive() {
        return this.isSourceActive();
    }

    /**
     * Returns true when any chunk was added to _mergedAudio. Trimming runs before correlation so
     * the window starts at aligned audio. Merging runs before flushing so whole frames leave as
     * two channels before the leftovers go out alone.
     */
    private boolean checkAudio() {
        boolean trimmed = false;
        // A trim that empties the secondary pulls in the next run of extras, which may itself be
        // stale. The loop repeats until a trim leaves samples behind or no secondary audio
        // remains.
        do {
            if (this._secondarySampleCount > 0) {
                this._secondarySampleCount -= AlignedMergerPipe.this.trimSecondary();
                Assert.assertTrue(this._secondarySampleCount >= 0);
                if (this._secondarySampleCount == 0) {
                    this.loadExtraSecondaryAudio();
                    trimmed = true;
                } else {
                    trimmed = false;
                }
            } else {
                trimmed = false;
            }
        } while (trimmed);

        AlignedMergerPipe.this.correlateIfNecessary();

        boolean mergedAudio = AlignedMergerPipe.this.merge();

        boolean flushedAudio = false;
        if (!this.isSourceActive()) {
            flushedAudio = this.flushPrimary();
        }

        boolean changed = (mergedAudio || flushedAudio);

        // This runs before the reload below, so extras it removes are never moved into the
        // secondary queue.
        this.cleanupSecondaryExtra();
        if (mergedAudio && (this._secondarySampleCount == 0)) {
            // the drained secondary takes the waiting extras, which the check below trims and merges
            this.loadExtraSecondaryAudio();
            if (this.checkAudio() || changed) {
                changed = true;
            } else {
                changed = false;
            }
        }

        return changed;
    }

    private void checkAudioAndNotify() {
        if (this.checkAudio()) {
            this.notifyChunksAvailable();
        }
    }

    private void resetCorrelation() {
        // A zero window means a fixed offset, so nothing is reset. Otherwise, clearing the token
        // orphans any pending result and the adjustment returns to its upper bound.
        if (this._correlationWindow.ms != 0) {
            this._correlationDetermined = false;
            this._correlationDetermining = null;
            this._secondaryAdjustment = this._maxSecondaryAdjustment;
        }
    }

    private void loadExtraSecondaryAudio() {
        // Callers must empty the contiguous queue first. The head extra is always taken, then
        // further extras only while each starts exactly at the previous end, so a gap stops the
        // run and leaves the rest waiting.
        Assert.assertTrue(this._secondaryAudio.isEmpty());
        while (!this._secondaryAudioExtra.isEmpty()) {
            AudioChunk chunk = this._secondaryAudioExtra.peek();
            if (this._secondaryAudio.isEmpty() || chunk.audioTimestamp == this._secondaryAudio.getLast().audioEndTimestamp) {
                this._secondaryAudio.add(this._secondaryAudioExtra.removeFirst());
                this._secondarySampleCount += chunk.audioShorts.length;
            } else {
                break;
            }
        }
    }

    private void cleanupSecondaryExtra() {
        // Acts only once the primary source is inactive. It removes each extra chunk that meets
        // two conditions. First, its end lies at least -_secondaryAdjustment ms before the last
        // extra's end, which every chunk meets when the adjustment is zero or positive. Second, no
        // primary is buffered, or the chunk starts at least the max adjustment after the buffered
        // primary's end.
        if (this.isPrimaryActive()) {
            return;
        }
        if (this._secondaryAudioExtra.isEmpty()) {
            return;
        }

        for (int i = 0; i < this._secondaryAudioExtra.size(); ++i) {
            AudioChunk chunk = this._secondaryAudioExtra.get(i);
            int diff = (int) (this._secondaryAudioExtra.getLast().audioEndTimestamp - chunk.audioEndTimestamp);
            if (diff >= -this._secondaryAdjustment.ms
                    && (this._primaryAudio.isEmpty() || ((int) (chunk.audioTimestamp - this._primaryAudio
                            .getLast().audioEndTimestamp) >= this._maxSecondaryAdjustment.ms))) {
                this._secondaryAudioExtra.remove(i);
                // Stepping back keeps the index on the element that shifted into the removed slot.
                --i;
            }
        }
    }

    private boolean flushPrimary() {
        boolean changed = false;
        // Emits everything left in the primary as one single-channel chunk, partial frame
        // included. It holds off while a correlation is pending so that result can still be
        // applied to this audio.
        if (!this._primaryAudio.isEmpty() && this._correlationDetermining == null) {
            AudioChunk primaryChunk = AlignedMergerPipe.removeAudio(this._primaryAudio, this._primarySampleCount);
            this._mergedAudio.add(new MultiChannelAudioChunk(primaryChunk));
            this._primarySampleCount = 0;
            changed = true;
        }
        return changed;
    }

    private int trimSecondary() {
        // Returns the number of secondary samples dropped so that checkAudio can lower
        // _secondarySampleCount; the list changes here, but the count does not.
        int discardedSamples = 0;

        if (this._secondaryAudio.isEmpty()) {
            // no discarding possible here.
        } else if (!this._primaryAudio.isEmpty()) {
            // Shifts the secondary head by the adjustment (the max bound before correlation) and
            // drops whatever lies before the primary head. With the primary at 1000 ms, the
            // secondary at 900 ms and a 50 ms adjustment, 50 ms of secondary are discarded, capped
            // at what is buffered.
            long secondary = this._secondaryAudio.peek().audioTimestamp
                    + (this._correlationDetermined ? this._secondaryAdjustment.ms : this._maxSecondaryAdjustment.ms);
            int msSecondaryBehind = (int) (this._primaryAudio.peek().audioTimestamp - secondary);
            if (msSecondaryBehind > 0) {
                int samplesBehind = this._audioType.getSampleCount(msSecondaryBehind);
                int actuallyDiscarded = (samplesBehind >= this._secondarySampleCount ? this._secondarySampleCount
                        : samplesBehind);
                discardedSamples = AlignedMergerPipe.removeAndDiscardAudio(this._secondaryAudio, actuallyDiscarded);
                this._secondaryAudio.isEmpty();
                Logger.warn(this, "Removing " + msSecondaryBehind + "ms from secondary audio");
            }
        } else if (!this.isPrimaryActive()) {
            // Keep only the allowed delay range (max - min adjustment) of
            // secondary audio, counted back from the latest secondary audio.
            int msAllowedDelayedSecondary = this._maxSecondaryAdjustment.ms - this._minSecondaryAdjustment.ms;
            // The latest end includes the extras when any exist. With max 200 and min 50, 150 ms
            // may be kept; with the latest end at 5000 and the head at 4700, the first 150 ms are
            // dropped.
            long latestSecondary = (this._secondaryAudioExtra.isEmpty() ? this._secondaryAudio.getLast().audioEndTimestamp
                    : this._secondaryAudioExtra.getLast().audioEndTimestamp);
            int msSecondaryBehind = (int) (latestSecondary - msAllowedDelayedSecondary - this._secondaryAudio
                    .getFirst().audioTimestamp);

            if (msSecondaryBehind > 0) {
                discardedSamples = AlignedMergerPipe.removeAndDiscardAudio(this._secondaryAudio,
                        this._audioType.getSampleCount(msSecondaryBehind));
            }
        }

        return discardedSamples;
    }

    private void correlateIfNecessary() {
        // Starts at most one job at a time, and only while no offset is settled and both streams
        // hold audio.
        if (!this._correlationDetermined && this._correlationDetermining == null
                && !this._secondaryAudio.isEmpty() && !this._primaryAudio.isEmpty()) {
            int sampleCount = this._correlationWindow.samples;
            // curSecondaryAdjustment is the offset the current heads already imply, and minOffset
            // and maxOffset give the allowed range relative to it. Heads at 1100 and 1000 with
            // bounds of 50 and 250 give 100, -50 and 150.
            int curSecondaryAdjustment = (int) (this._primaryAudio.peek().audioTimestamp - this._secondaryAudio
                    .peek().audioTimestamp);
            final int minOffset = this._minSecondaryAdjustment.ms - curSecondaryAdjustment;
            final int maxOffset = this._maxSecondaryAdjustment.ms - curSecondaryAdjustment;

            int secondarySampleCount = sampleCount;

            // The windows grow so every candidate offset fits. A negative minOffset adds that many
            // ms of secondary, and a positive maxOffset adds that many ms of primary; the example
            // above adds 50 ms to the secondary and 150 ms to the primary.
            if (minOffset < 0) {
                secondarySampleCount += this._audioType.getSampleCount(-minOffset);
            }

            if (maxOffset > 0) {
                sampleCount += this._audioType.getSampleCount(maxOffset);
            }

            // Once the secondary has stopped, whatever it holds is accepted as its window, so
            // correlation can run on a short tail instead of waiting for samples that will not
            // arrive.
            if (!this.isSecondaryActive()) {
                if (this._secondarySampleCount > 0 && this._secondarySampleCount < secondarySampleCount) {
                    secondarySampleCount = this._secondarySampleCount;
                }
            }

            // wait for enough samples
            if (this._primarySampleCount >= sampleCount && this._secondarySampleCount >= secondarySampleCount) {
                // The windows are copied without consuming audio, so the queues stay intact while
                // the job runs. Meanwhile merge passes through only the primary that precedes the
                // earliest allowed secondary position.
                AudioChunk primaryChunk = AlignedMergerPipe.peekAudio(this._primaryAudio, sampleCount);
                AudioChunk secondaryChunk = AlignedMergerPipe.peekAudio(this._secondaryAudio, secondarySampleCount);

                final short[] primaryAudio = primaryChunk.audioShorts;
                final short[] secondaryAudio = secondaryChunk.audioShorts;

                this._correlationDetermined = false;
                // A fresh token marks this job; resetCorrelation clears it so that a late result
                // is recognized as stale.
                final Object correlation = this._correlationDetermining = new Object();
                this._workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the worker. The result is relative to curSecondaryAdjustment and
                        // is handed back through _mainHandler, so pipe state changes on that
                        // handler's thread.
                        final int offset = guessAudioAlignment(primaryAudio, secondaryAudio,
                                AlignedMergerPipe.this._audioType.frequency, minOffset, maxOffset);
                        AlignedMergerPipe.this._mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // An out-of-range result falls back to the middle of the allowed
                                // range. With the example above, 100 + (-50 + 150) / 2 gives 150
                                // ms, midway between 50 and 250.
                                if ((offset < minOffset) || (offset > maxOffset)) {
                                    Logger.error(AlignedMergerPipe.this, "Got invalid alignment " + offset + " (expected between "
                                            + minOffset + " and " + maxOffset + ")");
                                    AlignedMergerPipe.this._secondaryAdjustment = new Duration(AlignedMergerPipe.this._audioType,
                                            curSecondaryAdjustment + (minOffset + maxOffset) / 2);
                                } else if (correlation != AlignedMergerPipe.this._correlationDetermining) {
                                    return;
                                } else {
                                    // Because offset lies within [minOffset, maxOffset], the sum
                                    // lands within the min and max adjustments.
                                    int newAdjustement = curSecondaryAdjustment + offset;
                                    Assert.assertTrue((AlignedMergerPipe.this._minSecondaryAdjustment.ms <= newAdjustement)
                                            && (newAdjustement <= AlignedMergerPipe.this._maxSecondaryAdjustment.ms));
                                    Logger.debug(AlignedMergerPipe.this, "New secondary adjustment: " + newAdjustement + "ms");
                                    AlignedMergerPipe.this._secondaryAdjustment = new Duration(AlignedMergerPipe.this._audioType,
                                            newAdjustement);
                                }

                                AlignedMergerPipe.this._correlationDetermined = true;
                                AlignedMergerPipe.this._correlationDetermining = null;
                                AlignedMergerPipe.this.checkAudioAndNotify();

                                // When the primary has already closed, the close notice is sent
                                // here, since sourceClosed skips it while a job is in flight.
                                if (!AlignedMergerPipe.this.isSourceActive()) {
                                    AlignedMergerPipe.this.notifySourceClosed();
                                }
                            }

                        });
                    }
                });
            }
        }
    }

    private boolean merge() {
        boolean changed = false;
        // Returns true when it queued output.
        if (this._primaryAudio.isEmpty()) {
            return false;
        }

        if (this._secondaryAudio.isEmpty()) {
            // An active secondary that is merely empty is waited for, while a stopped one lets the
            // primary pass alone. With 160-sample frames and 500 buffered samples, 480 are passed
            // and 20 are held for later audio or the final flush.
            if (this.isSecondaryActive()) {
                return false;
            }

            if (this._primarySampleCount > 0) {
                // secondary is definitively empty. Grab all whole frames of
                // primary audio.
                int sampleCount = this._primarySampleCount - this._primarySampleCount % this._frameSize.samples;
                if (sampleCount > 0) {
                    AudioChunk primaryChunk = AlignedMergerPipe.removeAudio(this._primaryAudio, sampleCount);
                    this._primarySampleCount -= primaryChunk.audioShorts.length;
                    this._mergedAudio.add(new MultiChannelAudioChunk(primaryChunk));
                    Logger.warn(this, "Passing primary audio through due to empty secondary audio");
                    changed = true;
                }
            }
            return changed;
        }

        long curTimestamp = this._primaryAudio.peek().audioTimestamp;

        // Before correlation, the min adjustment places the secondary as early as allowed, so only
        // primary that precedes every possible alignment is passed through alone.
        int secondaryTimeOffset = this._correlationDetermined ? this._secondaryAdjustment.ms : this._minSecondaryAdjustment.ms;
        // Milliseconds of primary that lie before the shifted secondary head.
        int discardInPrimary = (int) (this._secondaryAudio.peek().audioTimestamp + secondaryTimeOffset - curTimestamp);

        // step 1: pass excess primary audio through.
        if (discardInPrimary > 0) {
            int discardInPrimarySamples = this._audioType.getSampleCount(discardInPrimary);
            // Rounds the pass-through up to a whole frame by dropping the same number of secondary
            // samples, which keeps both heads aligned. For example, 300 samples with 160-sample
            // frames drop 20 secondary samples and pass 320. Without that much secondary, the
            // uneven count stands.
            int discardInPrimarySamplesAdjust = discardInPrimarySamples % this._frameSize.samples;
            if (discardInPrimarySamplesAdjust > 0) {
                // adjust discardability to full frame size.
                int sampleAdjust = this._frameSize.samples - discardInPrimarySamplesAdjust;
                if (sampleAdjust <= this._secondarySampleCount) {
                    int adjusted = AlignedMergerPipe.removeAndDiscardAudio(this._secondaryAudio, sampleAdjust);
                    Assert.assertEquals(adjusted, sampleAdjust);
                    discardInPrimarySamples += adjusted;
                    this._secondarySampleCount -= adjusted;
                }
            }
            // Never passes more than is buffered, and a capped count is rounded down to whole
            // frames.
            if (discardInPrimarySamples > this._primarySampleCount) {
                discardInPrimarySamples = this._primarySampleCount;
                discardInPrimarySamplesAdjust = discardInPrimarySamples % this._frameSize.samples;
                discardInPrimarySamples -= discardInPrimarySamplesAdjust;
            }

            if (discardInPrimarySamples > 0) {
                AudioChunk primaryChunk = AlignedMergerPipe.removeAudio(this._primaryAudio, discardInPrimarySamples);
                this._primarySampleCount -= primaryChunk.audioShorts.length;
                Assert.assertTrue(this._primarySampleCount >= 0);
                this._mergedAudio.add(new MultiChannelAudioChunk(primaryChunk));
                Logger.warn(this, "Passing " + primaryChunk.audioDuration + "ms excess primary audio through");
                changed = true;
            }
        }

        if (this._correlationDetermined) {
            // A stopped secondary shorter than one frame is padded with zeros, stamped at its end,
            // so the final frame can still merge.
            if (this._secondarySampleCount < this._frameSize.samples && !this.isSecondaryActive()) {
                // pad secondary audio with silence up to one full frame.
                int adjustAmount = this._frameSize.samples - this._secondarySampleCount;
                this._secondaryAudio.add(new AudioChunk(this._audioType, new short[adjustAmount], this._secondaryAudio
                        .getLast().audioEndTimestamp));
                this._secondarySampleCount = this._frameSize.samples;
            }

            // Both channels take the same whole-frame count from their heads. The secondary chunk
            // is restamped with the primary timestamp so the output carries one timeline.
            int bothSampleCount = Math.min(this._primarySampleCount, this._secondarySampleCount);
            if (bothSampleCount >= this._frameSize.samples) {
                int consumeSampleCount = bothSampleCount - bothSampleCount % this._frameSize.samples;

                AudioChunk primaryChunk = AlignedMergerPipe.removeAudio(this._primaryAudio, consumeSampleCount);
                AudioChunk secondaryChunk = AlignedMergerPipe.removeAudio(this._secondaryAudio,
                        primaryChunk.audioType, consumeSampleCount, primaryChunk.audioTimestamp);
                Assert.assertEquals(primaryChunk.audioShorts.length, consumeSampleCount);
                Assert.assertEquals(secondaryChunk.audioShorts.length, consumeSampleCount);

                this._primarySampleCount -= consumeSampleCount;
                this._secondarySampleCount -= consumeSampleCount;
                this._mergedAudio.add(new MultiChannelAudioChunk(primaryChunk, secondaryChunk));
                changed = true;
            }

            Assert.assertTrue(this._secondarySampleCount >= 0);
            Assert.assertTrue(this._primarySampleCount >= 0);
        }

        return changed;
    }

    /**
     * Removes up to len samples from the head into one chunk stamped with the given type and
     * timestamp. A chunk that straddles the cut is split, and its remainder is put back with its
     * timestamp advanced by the consumed duration. If the list runs short, the result is shortened
     * to what was found.
     */
    private static AudioChunk removeAudio(LinkedList<AudioChunk> list, AudioType audioType, int len, long timestamp) {
        short[] dest = new short[len];
        int pos = 0;
        while (!list.isEmpty() && pos < len) {
            int toAdd = len - pos;
            AudioChunk chunk = list.remove();
            if (chunk.audioShorts.length <= toAdd) {
                System.arraycopy(chunk.audioShorts, 0, dest, pos, chunk.audioShorts.length);
                pos += chunk.audioShorts.length;
            } else {
                System.arraycopy(chunk.audioShorts, 0, dest, pos, toAdd);
                pos += toAdd;

                short[] newAudioShorts = new short[chunk.audioShorts.length - toAdd];
                System.arraycopy(chunk.audioShorts, toAdd, newAudioShorts, 0, chunk.audioShorts.length - toAdd);
                list.addFirst(new AudioChunk(chunk.audioType, newAudioShorts, chunk.audioTimestamp
                        + chunk.audioType.getDuration(toAdd)));
                break;
            }
        }

        if (pos < len) {
            short[] newDest = new short[pos];
            System.arraycopy(dest, 0, newDest, 0, newDest.length);
            dest = newDest;
        }

        return new AudioChunk(audioType, dest, timestamp);
    }

    /**
     * Requires a non-empty list; the result takes the head chunk's type and timestamp.
     */
    private static AudioChunk removeAudio(LinkedList<AudioChunk> list, int len) {
        return AlignedMergerPipe.removeAudio(list, list.peek().audioType, len, list.peek().audioTimestamp);
    }

    /**
     * Copies up to len head samples without changing the list. If the list holds fewer, the tail
     * of the result stays zero instead of shrinking. Requires a non-empty list.
     */
    private static AudioChunk peekAudio(List<AudioChunk> list, int len) {
        short[] dest = new short[len];
        int pos = 0;
        AudioChunk firstChunk = list.get(0);
        for (AudioChunk chunk : list) {
            int toAdd = len - pos;
            if (toAdd > chunk.audioShorts.length) {
                toAdd = chunk.audioShorts.length;
            }
            System.arraycopy(chunk.audioShorts, 0, dest, pos, toAdd);
            pos += toAdd;
            if (pos >= len) {
                break;
            }
        }
        return new AudioChunk(firstChunk.audioType, dest, firstChunk.audioTimestamp);
    }

    /**
     * Drops up to len head samples, splitting a straddling chunk as removeAudio does. It returns
     * the count actually dropped, which is below len only when the list runs out.
     */
    private static int removeAndDiscardAudio(LinkedList<AudioChunk> list, int len) {
        int pos = 0;
        while (!list.isEmpty() && pos < len) {
            int toAdd = len - pos;
            AudioChunk chunk = list.remove();
            if (chunk.audioShorts.length <= toAdd) {
                pos += chunk.audioShorts.length;
            } else {
                short[] newAudioShorts = new short[chunk.audioShorts.length - toAdd];
                System.arraycopy(chunk.audioShorts, toAdd, newAudioShorts, 0, chunk.audioShorts.length - toAdd);
                list.addFirst(new AudioChunk(chunk.audioType, newAudioShorts, chunk.audioTimestamp
                        + chunk.audioType.getDuration(toAdd)));
                pos = len;
                break;
            }
        }
        return pos;
    }

    /**
     * Implemented in the native library loaded above. The caller accepts only results within
     * [minOffset, maxOffset] and adds them to millisecond adjustments.
     */
    native static int guessAudioAlignment(short[] refABuff, short[] bBuff, int rate, int minOffset, int maxOffset);

    /**
     * A length held both in ms and in samples of the pipe's audio type, so timestamp math and
     * sample math use the same figure.
     */
    private static final class Duration {
        final int ms;
        final int samples;

        Duration(AudioType audioType, int millis) {
            this.ms = millis;
            this.samples = audioType.getSampleCount(millis);
        }
    }
}
