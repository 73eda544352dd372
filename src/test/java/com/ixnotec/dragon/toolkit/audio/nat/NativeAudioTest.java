/*
 * Exercises the native audio layer under Robolectric: a recorder from the factory must hand back
 * contiguous timed chunks, and a NativePlayerSink must play a fed, closed source, report each
 * chunk it played and fire started then stopped for every run. Playback is observed through
 * collectingSink, which turns the sink's played-chunk callback into a list the tests inspect. The
 * last test swaps in a hand-written player to pin down when the sink counts audio as played.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.FeedSource;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.oem.api.Factory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAudioTest {

    @Test
    public void recorderHandsBackTimedSilence() throws Exception {
        NativeAudio audio = NativeAudioFactory.createNativeAudio();
        assertTrue(audio.initialize());
        // a recorder the device can't make is none
        assertNull(audio.createRecorder(0));
        NativeAudio.Recorder recorder = audio.createRecorder(16000);
        assertTrue(recorder.start());
        List<AudioChunk> chunks = new ArrayList<AudioChunk>();
        // Polls up to 200 times with a 10 ms sleep after each empty read, so the test gives up
        // after roughly 2 s of real time instead of hanging when fewer than two chunks come.
        for (int i = 0; i < 200 && chunks.size() < 2; i++) {
            AudioChunk chunk = recorder.read();
            if (chunk != null) chunks.add(chunk);
            else Thread.sleep(10);
        }
        assertEquals(2, chunks.size());
        // Each chunk must cover one recorder buffer, and the second must start exactly where the
        // first ends, so the timestamps form an unbroken timeline; a zero sample checks that the
        // audio is silence.
        assertEquals(recorder.getBufferSizeMs(), chunks.get(0).audioDuration);
        assertEquals(chunks.get(0).audioEndTimestamp, chunks.get(1).audioTimestamp);
        assertEquals(0, chunks.get(1).audioShorts[0]);
        assertTrue(recorder.stop());
        recorder.release();
        audio.release();
    }

    // a native player sink that collects the chunks it reports as played
    private static PlayerSink collectingSink(NativeAudio audio, final List<AudioChunk> played) {
        // Only handleChunksPlayed is overridden, so the rest of playback stays the real sink's
        // behaviour.
        return new NativePlayerSink(AudioType.PCM_16k, audio, Factory.createNMTHandler()) {
            @Override
            protected void handleChunksPlayed(List<AudioChunk> chunks) {
                played.addAll(chunks);
            }
        };
    }

    @Test
    public void playerSinkPlaysItsSourceAndStopsWhenDone() throws Exception {
        NativeAudio audio = NativeAudioFactory.createNativeAudio();
        audio.initialize();
        final List<AudioChunk> played = new ArrayList<AudioChunk>();
        PlayerSink sink = collectingSink(audio, played);
        FeedSource source = new FeedSource();
        sink.connectAudioSource(source);
        // Three 1600-sample chunks at 16 kHz are 100 ms each, stamped 1000, 1100 and 1200, for 300
        // ms in all; the source is closed before playback starts so the sink can reach its stopped
        // state.
        for (int i = 0; i < 3; i++) {
            source.feed(new short[1600], 1000 + 100 * i);
        }
        source.stopRecording();
        final List<String> events = new ArrayList<String>();
        PlayerSink.Listener listener = new PlayerSink.Listener() {
            @Override
            public void onStarted(PlayerSink player) {
                events.add("started");
            }

            @Override
            public void onStopped(PlayerSink player) {
                events.add("stopped");
            }
        };
        sink.startPlaying(listener);
        // Each pass sleeps 20 ms of real time and advances the main looper by 100 ms so posted
        // callbacks run; the loop ends once stopped is seen or after 100 passes.
        for (int i = 0; i < 100 && !events.contains("stopped"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("[started, stopped]", events.toString());
        int duration = 0;
        // Sums durations while walking the played chunks: each must start at the first one's
        // timestamp plus all the audio before it, e.g. 1000, 1100, 1200, which also shows none
        // were dropped or repeated.
        for (AudioChunk chunk : played) {
            assertEquals(played.get(0).audioTimestamp + duration, chunk.audioTimestamp);
            duration += chunk.audioDuration;
        }
        assertEquals(300, duration);
        assertNotNull(audio.createPlayer(16000));

        // played again from a new source, it starts afresh
        source = new FeedSource();
        sink.connectAudioSource(source);
        source.feed(new short[1600], 2000);
        source.stopRecording();
        // Clearing played keeps only the second run's chunks, while events keeps growing, so the
        // loop below waits for its fourth entry.
        played.clear();
        sink.startPlaying(listener);
        for (int i = 0; i < 100 && events.size() < 4; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("[started, stopped, started, stopped]", events.toString());
        assertEquals(1, played.size());
        audio.release();
    }

    @Test
    public void playerSinkReportsAudioPlayedAfterItsLastWrite() {
        // this player knows a chunk as played only from the poll after the one that wrote it
        final LinkedList<AudioChunk> queued = new LinkedList<AudioChunk>();
        // write marks the next poll as fresh, so getPlayedAudio returns null once after each write
        // and only on the following poll dequeues the chunk; isStalled is true once the queue is
        // empty.
        final NativeAudio.Player player = new NativeAudio.Player() {
            boolean fresh;
            public boolean start() { return true; }
            public boolean stop() { return true; }
            public int write(short[] buffer) {
                fresh = true;
                queued.add(new AudioChunk(AudioType.PCM_16k, buffer, 1000));
                return buffer.length;
            }
            public AudioChunk getPlayedAudio() {
                if (fresh) { fresh = false; return null; }
                return queued.poll();
            }
            public boolean isStalled() { return queued.isEmpty(); }
            public void release() { }
        };
        // Hands out the fake player for any sample rate.
        NativeAudio audio = new NativeAudio() {
            public boolean initialize() { return true; }
            public void release() { }
            public Recorder createRecorder(int sampleRate) { return null; }
            public Player createPlayer(int sampleRate) { return player; }
        };
        final List<AudioChunk> played = new ArrayList<AudioChunk>();
        final List<String> events = new ArrayList<String>();
        PlayerSink sink = collectingSink(audio, played);
        FeedSource source = new FeedSource();
        sink.connectAudioSource(source);
        source.feed(new short[1600], 1000);
        source.stopRecording();
        sink.startPlaying(new PlayerSink.Listener() {
            public void onStarted(PlayerSink p) { events.add("started"); }
            public void onStopped(PlayerSink p) { events.add("stopped"); }
        });
        // Two seconds of virtual looper time, with no real sleeps, must let the sink poll past the
        // null after its single write, collect the chunk and stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[started, stopped]", events.toString());
        assertEquals(1, played.size());
    }
}
