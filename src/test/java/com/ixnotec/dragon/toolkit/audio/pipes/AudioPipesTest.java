/*
 * Tests the audio pipes by wiring FeedSource inputs through one or more pipes into a
 * FeedSource.Collector and checking the chunks that arrive. Wiring and delivery are driven by
 * running the Robolectric main looper through idle(), so the tests idle after connecting and after
 * feeding. Covered are the aligned merger that pairs a primary with a secondary channel, the Speex
 * encoder, end pointer and decoder chain, and a buffering pipe that replays closed audio to a
 * resampler attached later.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.FeedSource;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPipesTest {

    /**
     * Runs the tasks already posted to the main looper; the tests call it after wiring and feeding
     * so that posted work is done before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Deterministic pseudo-random samples: each step is a linear congruential update, and the
     * upper bits are reduced modulo 8000, so values stay within -7999..7999 and a given seed
     * always yields the same array.
     */
    private static short[] noise(int samples, int seed) {
        short[] s = new short[samples];
        int x = seed;
        for (int i = 0; i < samples; i++) {
            x = x * 1103515245 + 12345;
            s[i] = (short) ((x >> 16) % 8000);
        }
        return s;
    }

    @Test
    public void alignedMergerFindsTheSecondaryDelayAndPairsTheChannels() throws Exception {
        // the secondary channel stamps its audio 80 ms earlier than the primary hears the same audio
        short[] signal = noise(16000 * 2, 7);
        short[] primary = new short[signal.length];
        // Copying the signal 1280 samples later into primary delays it by 1280 / 16 = 80 ms at 16
        // kHz; the first 1280 primary samples stay zero.
        System.arraycopy(signal, 0, primary, 1280, signal.length - 1280);
        AlignedMergerPipe merger = new AlignedMergerPipe(AudioType.PCM_16k, 20, 0, 200, 500);
        FeedSource mic = new FeedSource();
        FeedSource reference = new FeedSource();
        FeedSource.Collector<MultiChannelAudioChunk> out = new FeedSource.Collector<MultiChannelAudioChunk>();
        merger.connectAudioSource(mic);
        merger.connectSecondarySource(reference);
        out.connectAudioSource(merger);
        idle();
        // Twenty 100 ms chunks of 1600 samples per channel, both stamped 1000 + 100 t, so the two
        // sources claim the same times while their contents are 80 ms apart.
        for (int t = 0; t < 20; t++) {
            mic.feed(Arrays.copyOfRange(primary, t * 1600, t * 1600 + 1600), 1000 + 100 * t);
            reference.feed(Arrays.copyOfRange(signal, t * 1600, t * 1600 + 1600), 1000 + 100 * t);
            idle();
        }
        // Waits up to about 2 s, idling between 10 ms sleeps, until at least three merged chunks
        // have arrived.
        for (int i = 0; i < 200 && out.chunks.size() < 3; i++) {
            Thread.sleep(10);
            idle();
        }
        int paired = 0;
        for (MultiChannelAudioChunk chunk : out.chunks) {
            if (chunk.channels.length == 2) {
                // Identical channels mean the merger shifted the secondary by the 80 ms delay;
                // paired sums the sample counts of the two-channel chunks, and at least 16000 of
                // them, one of the two seconds fed, must come out paired.
                assertArrayEquals(chunk.channels[0].audioShorts, chunk.channels[1].audioShorts);
                paired += chunk.audioShorts.length;
            } else {
                // only the primary audio before the delayed secondary starts goes through alone
                assertTrue(chunk.audioTimestamp < 1080);
            }
        }
        assertTrue("paired " + paired, paired >= 16000);
    }

    private static FeedSource.Collector<MultiChannelAudioChunk> merge(AlignedMergerPipe merger, FeedSource mic, FeedSource reference) {
        FeedSource.Collector<MultiChannelAudioChunk> out = new FeedSource.Collector<MultiChannelAudioChunk>();
        merger.connectAudioSource(mic);
        merger.connectSecondarySource(reference);
        out.connectAudioSource(merger);
        idle();
        return out;
    }

    @Test
    public void alignedMergerPadsTheLastFrameAndMergesDelayedSecondaryAudio() {
        // 20 ms frames of 320 samples; the secondary has ended and 40 samples of each are left at the close
        FeedSource mic = new FeedSource();
        FeedSource reference = new FeedSource();
        // 1000 samples are three full 320-sample frames (960) plus 40; the expected second chunk
        // is that remainder padded to a full frame, its secondary stamped 1000 + 960 / 16 = 1060
        // ms.
        FeedSource.Collector<MultiChannelAudioChunk> out = merge(new AlignedMergerPipe(AudioType.PCM_16k, 20, 0), mic, reference);
        reference.feed(noise(1000, 3), 1000);
        reference.stopRecording();
        mic.feed(noise(1000, 4), 1000);
        mic.stopRecording();
        idle();
        assertEquals(2, out.chunks.size());
        assertEquals(2, out.chunks.get(1).channels.length);
        assertEquals(320, out.chunks.get(1).audioShorts.length);
        assertEquals(1060, out.chunks.get(1).channels[1].audioTimestamp);

        // the secondary's second chunk comes 20 ms late and waits until the first is merged
        mic = new FeedSource();
        reference = new FeedSource();
        out = merge(new AlignedMergerPipe(AudioType.PCM_16k, 20, 0), mic, reference);
        // The secondary covers 1000 to 1020 and 1040 to 1060 ms, leaving a gap at 1020 to 1040
        // while the primary runs from 1000 to 1060; expected are a paired frame, the gap frame
        // with the primary alone, then a pair holding the late chunk.
        reference.feed(noise(320, 5), 1000);
        reference.feed(noise(320, 6), 1040);
        mic.feed(noise(960, 7), 1000);
        idle();
        assertEquals(3, out.chunks.size());
        assertEquals(1, out.chunks.get(1).channels.length);
        assertArrayEquals(noise(320, 6), out.chunks.get(2).channels[1].audioShorts);
    }

    @Test
    public void encoderMarksSpeechTheEndPointerReportsAndTheDecoderRestoresIt() {
        FeedSource mic = new FeedSource();
        SpeexEncoderPipe encoder = new SpeexEncoderPipe(1, 0, 50, 15, 7, 0, 25, 5, 35);
        final List<String> events = new ArrayList<String>();
        EndPointerPipe endPointer = new EndPointerPipe(new SpeechDetectionListener() {
            @Override
            public void onStartOfSpeech() {
                events.add("start");
            }

            @Override
            public void onEndOfSpeech() {
                events.add("end");
            }
        });
        SpeexDecoderPipe decoder = new SpeexDecoderPipe();
        FeedSource.Collector<AudioChunk> out = new FeedSource.Collector<AudioChunk>();
        encoder.connectAudioSource(mic);
        endPointer.connectAudioSource(encoder);
        decoder.connectAudioSource(endPointer);
        out.connectAudioSource(decoder);
        idle();
        // 440 Hz at 16 kHz gives exactly 44 cycles in 1600 samples, so the same array fed back to
        // back joins without a phase jump.
        short[] tone = new short[1600];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
        }
        for (int t = 0; t < 30; t++) {
            // Chunks 5 to 14 carry the tone, i.e. 500 to 1500 ms; by t == 10 the tone has run 500
            // ms and only the start of speech may have been reported.
            mic.feed(t >= 5 && t < 15 ? tone : new short[1600], 100 * t);
            if (t == 10) assertEquals("[start]", events.toString());
        }
        assertEquals("[start, end]", events.toString());
        int loud = 0;
        long end = 0;
        for (AudioChunk chunk : out.chunks) {
            assertEquals(AudioType.PCM_16k, chunk.audioType);
            // Each frame must be 320 samples, 20 ms, so the second of tone spans 50 frames;
            // counting those above 60 dB and requiring 45 lets a few edge frames fall short.
            assertEquals(320, chunk.audioShorts.length);
            if (AudioEnergyCalculatorPipe.energyDb(chunk.audioShorts, 0, 320) > 60) loud++;
            end = chunk.audioEndTimestamp;
        }
        // 1 s of tone comes back; the audio stops soon after the end of speech
        assertTrue("loud frames " + loud, loud >= 45);
        assertTrue("ends at " + end, end > 1500 && end < 2500);
        // Closing the microphone must pass through encoder, end pointer and decoder and close the
        // collector, checked here without any idle.
        mic.stopRecording();
        assertTrue(out.closed);
    }

    @Test
    public void bufferingPipeKeepsAudioForALateSinkAndResamplerConverts() {
        FeedSource tts = new FeedSource();
        // The buffer is wired, fed and its source closed before anything reads from it, so it must
        // hold both chunks and the close for the resampler attached afterwards.
        BufferingPipe<AudioChunk> buffer = new BufferingPipe<AudioChunk>(AudioType.PCM_16k);
        buffer.connectAudioSource(tts);
        idle();
        tts.feed(noise(1600, 1), 0);
        tts.feed(noise(1600, 2), 100);
        tts.stopRecording();
        ResamplerPipe resampler = new ResamplerPipe(AudioType.PCM_8k);
        FeedSource.Collector<AudioChunk> out = new FeedSource.Collector<AudioChunk>();
        resampler.connectAudioSource(buffer);
        out.connectAudioSource(resampler);
        idle();
        assertTrue(out.closed);
        assertEquals(2, out.chunks.size());
        assertEquals(AudioType.PCM_8k, out.chunks.get(1).audioType);
        // Converting 16 kHz to 8 kHz halves each 1600-sample chunk to 800; output sample 1 must
        // equal input sample 2 of the same chunk, the sample at the same moment.
        assertEquals(800, out.chunks.get(0).audioShorts.length);
        assertEquals(800, out.chunks.get(1).audioShorts.length);
        short[] second = noise(1600, 2);
        assertEquals(second[2], out.chunks.get(1).audioShorts[1]);
    }
}
