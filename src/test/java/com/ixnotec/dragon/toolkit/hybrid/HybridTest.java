/*
 * Checks the hybrid vocalizer, which tries cloud speech first and falls back to a local spec, and
 * the hybrid recognition result, which combines local and remote recognitions and round-trips
 * through JSON. ToneVocalizer speaks by encoding the text as tone code, so decoding the collected
 * audio gives the spoken text back. Each TTS test records listener outcomes in request order,
 * collects audio with FeedSource collectors, and waits until enough has arrived. The local
 * vocalizer produces 8 kHz audio, but every chunk reaching a collector must be PCM_16k, so the
 * tests decode at 16000.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.FeedSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import tonecode.ToneCode;

@RunWith(RobolectricTestRunner.class)
public class HybridTest {

    /** A local vocalizer speaking the tone code at 8 kHz. */
    static final class ToneVocalizer implements Vocalizer {
        @Override
        public AudioType getAudioType() {
            // The hybrid vocalizer sees 8 kHz audio from this engine, yet pcm() requires 16 kHz at
            // the output.
            return AudioType.PCM_8k;
        }

        @Override
        public AudioSource<AudioChunk> generateTts(Data.Dictionary spec, TtsListener listener, Object userData) {
            // Reads the text to speak from the spec's "tts_input" entry, the same key the tests
            // fill in their local dictionaries.
            return generateTts(spec.getString("tts_input").value, listener, userData);
        }

        @Override
        public AudioSource<AudioChunk> generateTts(String text, TtsListener listener, Object userData) {
            // like an engine, it reports the end later
            Feed8k source = new Feed8k();
            // The whole utterance is queued at once, and stopRecording then ends the source, so a
            // consumer gets all the audio followed by its close.
            source.put(ToneCode.encode(text, 8000));
            source.stopRecording();
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Reports success with the text and user data it was given.
                    listener.ttsGenerationFinished(text, userData, ToneVocalizer.this, true);
                }
            });
            return source;
        }

        /**
         * Does nothing, so the errors seen after cancelTts in the tests are reported by
         * HybridVocalizer itself.
         */
        @Override
        public void cancelTts() {
        }
    }

    /**
     * A FeedSource that declares 8 kHz audio and lets the tone vocalizer push a full sample array
     * as one chunk with offset 0.
     */
    static final class Feed8k extends FeedSource {
        @Override
        public AudioType getAudioType() {
            return AudioType.PCM_8k;
        }

        void put(short[] samples) {
            handleNewAudio(new AudioChunk(AudioType.PCM_8k, samples, 0));
        }
    }

    /**
     * The language option is added only when one is given; the tests pass null to get a request
     * the gateway refuses. The requested audio type is SPEEX_WB.
     */
    private static TtsSpec cloudSpec(String text, String language) {
        Data.Dictionary input = new Data.Dictionary();
        input.put("tts_input", text);
        input.put("tts_type", "text");
        Data.Dictionary options = new Data.Dictionary();
        if (language != null) {
            options.put("tts_language", language);
        }
        return new TtsSpec("NVC_TTS_CMD", options, "TEXT_TO_READ", input, AudioType.SPEEX_WB);
    }

    /**
     * Two passes: the first sums the chunk lengths to size the array, and the second copies each
     * chunk after the previous one. For chunks of 160 and 320 shorts, the result has 480 shorts
     * and the second chunk starts at index 160.
     */
    private static short[] pcm(List<AudioChunk> chunks) {
        int n = 0;
        for (AudioChunk c : chunks) {
            n += c.audioShorts.length;
        }
        short[] all = new short[n];
        n = 0;
        for (AudioChunk c : chunks) {
            // Fails the test if any chunk arrives in a format other than 16 kHz PCM.
            assertEquals(AudioType.PCM_16k, c.audioType);
            System.arraycopy(c.audioShorts, 0, all, n, c.audioShorts.length);
            n += c.audioShorts.length;
        }
        return all;
    }

    @Test
    public void cloudSpeechFirstAndTheLocalVocalizerWhenTheCloudFails() throws Exception {
        CloudServices cloud = CloudTestSupport.cloud();
        HybridVocalizer vocalizer = new HybridVocalizer(new ToneVocalizer(), cloud);
        final List<Object> outcomes = new ArrayList<Object>();
        HybridVocalizer.Listener listener = new HybridVocalizer.Listener() {
            @Override
            public void onError(HybridTtsError error) {
                outcomes.add(error);
            }

            @Override
            public void onSuccess(boolean fromCloud) {
                outcomes.add(fromCloud ? "cloud" : "local");
            }
        };
        Data.Dictionary local = new Data.Dictionary();
        local.put("tts_input", "本地");
        final FeedSource.Collector<AudioChunk> first = new FeedSource.Collector<AudioChunk>();
        final FeedSource.Collector<AudioChunk> second = new FeedSource.Collector<AudioChunk>();
        final FeedSource.Collector<AudioChunk> third = new FeedSource.Collector<AudioChunk>();
        // This request has a language, so the cloud should speak it.
        first.connectAudioSource(vocalizer.generateTts(new HybridTtsSpec(cloudSpec("from the cloud", "eng-USA"), local), listener));
        // no language: the gateway refuses it, the local spec speaks
        second.connectAudioSource(vocalizer.generateTts(new HybridTtsSpec(cloudSpec("x", null), local), listener));
        // With no language and no local spec, nothing can speak: the listener gets an error and
        // the collector receives no audio.
        third.connectAudioSource(vocalizer.generateTts(new HybridTtsSpec(cloudSpec("x", null), null), listener));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the first two collectors must be closed; the third is checked just for
                // having received no chunks.
                return first.closed && second.closed && outcomes.size() == 3;
            }
        });
        assertEquals("cloud", outcomes.get(0));
        assertEquals("local", outcomes.get(1));
        HybridTtsError error = (HybridTtsError) outcomes.get(2);
        // The hybrid error carries the cloud's error, whose type here is a query error.
        assertEquals(TransactionError.TYPE_QUERY, error.getCloudError().getType());
        assertEquals("from the cloud", ToneCode.decode(pcm(first.chunks), 16000));
        assertEquals("本地", ToneCode.decode(pcm(second.chunks), 16000));
        assertEquals(0, third.chunks.size());
        cloud.release();
    }

    @Test
    public void hybridResultCombinesAndComesBackFromJson() throws Exception {
        InterpretedRecognition local = new InterpretedRecognition();
        // The local recognition has one choice with score 70 and one recognised phrase.
        local.addChoice("call home", "LOCAL", 70, Collections.singletonList(new InterpretedRecognition.Phrase(
                "cmd", "call home", Collections.singletonList(new InterpretedRecognition.Word("call home", null, null,
                        10, 20)), null, true)), null);
        // The remote recognition has a prompt but no choices.
        InterpretedRecognition remote = new InterpretedRecognition("prompt");
        // Takes the remote recognition only when it has at least one choice, otherwise the local
        // one.
        InterpretedRecognitionCombiner preferRemote = new InterpretedRecognitionCombiner() {
            @Override
            public InterpretedRecognition combine(InterpretedRecognition l, InterpretedRecognition r) {
                return r != null && r.getChoiceCount() > 0 ? r : l;
            }
        };
        HybridRecognitionResult result = new HybridRecognitionResult(local, remote, preferRemote,
                Arrays.asList("contacts"));
        // The remote recognition has no choices, so the combined result is the local recognition.
        assertEquals(local, result.getResult());
        HybridRecognitionResult back = HybridRecognitionResult.createFromJSON(result.toJSON());
        assertEquals(result, back);
        assertEquals("call home", back.getResult().toString());
        assertEquals(Arrays.asList("contacts"), back.getSlotsToUpdate());

        // With everything null, the local result comes back null after the round trip, but the
        // combined result is a recognition with zero choices, not null.
        HybridRecognitionResult none = HybridRecognitionResult.createFromJSON(
                new HybridRecognitionResult(null, null, null, null).toJSON());
        assertNull(none.getLocalResult());
        assertEquals(0, none.getResult().getChoiceCount());
        try {
            // The combiner runs inside the constructor, so its exception reaches the caller from
            // the constructor itself.
            new HybridRecognitionResult(local, null, new InterpretedRecognitionCombiner() {
                @Override
                public InterpretedRecognition combine(InterpretedRecognition l, InterpretedRecognition r)
                        throws InterpretException {
                    throw new InterpretException("no match");
                }
            }, null);
            // Reached only when construction did not throw.
            throw new AssertionError("combiner failure not passed on");
        } catch (InterpretException expected) {
            assertEquals("no match", expected.getMessage());
        }
    }

    @Test
    public void anEarlierRequestKeepsItsAudioAndACancelledListenerMayAskAgain() throws Exception {
        CloudServices cloud = CloudTestSupport.cloud();
        final HybridVocalizer vocalizer = new HybridVocalizer(new ToneVocalizer(), cloud);
        final List<Object> outcomes = new ArrayList<Object>();
        final Data.Dictionary local = new Data.Dictionary();
        local.put("tts_input", "本地");
        final HybridVocalizer.Listener listener = new HybridVocalizer.Listener() {
            @Override
            public void onError(HybridTtsError error) {
                outcomes.add("error");
            }

            @Override
            public void onSuccess(boolean fromCloud) {
                outcomes.add(fromCloud ? "cloud" : "local");
            }
        };
        // the next request speaks locally at once, while the first one's audio is on its way
        final FeedSource.Collector<AudioChunk> first = new FeedSource.Collector<AudioChunk>();
        first.connectAudioSource(vocalizer.generateTts(new HybridTtsSpec(cloudSpec("from the cloud", "eng-USA"), local), listener));
        // A request with no cloud spec goes straight to the local vocalizer. The test then
        // requires that the earlier cloud request still delivers its full audio.
        vocalizer.generateTts(new HybridTtsSpec(null, local), listener);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first.closed && outcomes.size() == 2;
            }
        });
        assertEquals("from the cloud", ToneCode.decode(pcm(first.chunks), 16000));

        // a pending request's listener asks again from its onError
        outcomes.clear();
        // The tone vocalizer posts its finish to the main looper, so these three requests are all
        // still pending when cancelTts runs on the same thread.
        vocalizer.generateTts(new HybridTtsSpec(null, local), listener);
        vocalizer.generateTts(new HybridTtsSpec(null, local), new HybridVocalizer.Listener() {
            @Override
            public void onError(HybridTtsError error) {
                listener.onError(error);
                // This new request is made while the cancellation is reporting its errors.
                vocalizer.generateTts(new HybridTtsSpec(null, local), listener);
            }

            @Override
            public void onSuccess(boolean fromCloud) {
            }
        });
        vocalizer.generateTts(new HybridTtsSpec(null, local), listener);
        vocalizer.cancelTts();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outcomes.size() == 4;
            }
        });
        // Cancelling reports an error to each of the three pending requests, in the order they
        // were made. The request issued from inside onError is not cancelled and finishes locally,
        // which gives three errors and then "local".
        assertEquals(Arrays.asList("error", "error", "error", "local"), outcomes);
        cloud.release();
    }

    @Test
    public void resolvingAPhraseLeavesTheCandidatesExtrasAlone() {
        InterpretedRecognition current = new InterpretedRecognition();
        Data.Dictionary extraA = new Data.Dictionary();
        extraA.put("a", "1");
        Data.Dictionary extraB = new Data.Dictionary();
        extraB.put("b", "2");
        // Each candidate choice carries its own extras dictionary: "a" on alpha, "b" on beta.
        current.addChoice("alpha", "LOCAL", 60, Collections.singletonList(
                new InterpretedRecognition.Phrase("a", "alpha", Collections.singletonList(
                        new InterpretedRecognition.Word("alpha", null, null, 0, 0)), null, true)), extraA);
        current.addChoice("beta", "LOCAL", 50, Collections.singletonList(
                new InterpretedRecognition.Phrase("b", "beta", Collections.singletonList(
                        new InterpretedRecognition.Word("beta", null, null, 0, 0)), null, true)), extraB);
        InterpretedRecognition open = new InterpretedRecognition();
        // Both phrases of the open choice are unrecognised, with tags "a" and "b".
        open.addChoice("? ?", "LOCAL", 40, Arrays.asList(new InterpretedRecognition.Phrase("a", "?", null, null, false),
                new InterpretedRecognition.Phrase("b", "?", null, null, false)), null);
        // Each "?" phrase is filled from the current recognition's choices, giving "alpha beta".
        InterpretedRecognition.Choice resolved = open.getFirstChoice().resolveUnrecognizedPhrases(current, false);
        assertEquals("alpha beta", resolved.toString());
        // The resolved choice gains the "b" extra from the beta candidate.
        assertEquals("2", resolved.getExtra().getString("b").value);
        // The alpha candidate's own extras still lack "b", so the merge wrote into a separate
        // dictionary.
        assertNull(current.getChoice(0).getExtra().get("b"));
    }
}
