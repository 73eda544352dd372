/*
 * Drives an ElvisRecognizer through grammar recognition, wakeup, endpointing, adaptation, logging
 * and model listing, all on synthetic audio. Before each test, setUp writes a model file through a
 * new FileManager, and recognizer() initializes against it. Audio is made by audio() as
 * alternating silence and tone spans and fed through a FeedSource by play(), which stamps 100 ms
 * chunks and then runs the main looper so listener results are in before the assertions. The
 * shared heard list records callback order. recognize() clears it and expects exactly one result
 * callback per utterance, and the expected phrase in these tests follows the number of tone bursts
 * in the audio.
 */
package com.ixnotec.dragon.toolkit.elvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.FeedSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.impl.ContextOem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ElvisRecognizerTest {
    /**
     * The file setUp writes under this name holds a language and a rate; initialize() at another
     * rate is expected to fail for it.
     */
    private static final String MODEL = "eng_usa_c1_16k.bin";
    /**
     * LOUD bursts are recognized without adaptation; QUIET ones only once an adaptation to them
     * has been loaded.
     */
    private static final int LOUD = 4000;
    private static final int QUIET = 1000;

    private FileManager fm;
    /**
     * Tests compare this list whole, so both which callbacks ran and their order are checked.
     */
    private final List<Object> heard = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        // A new file manager per test, followed right away by a freshly written model file.
        fm = Factory.createFileManager(new ContextOem(RuntimeEnvironment.getApplication()), ".bin", null, "elvis", null);
        write(MODEL, "eng-USA 16000");
    }

    private void write(String name, String text) throws Exception {
        FileOutputStream out = fm.openFileForWriting(name);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Alternating silence and tone, in ms, at 16 kHz. */
    private static short[] audio(int amplitude, int... ms) {
        // 16 samples per ms at 16 kHz, so a 200 ms span needs 3200 samples.
        int total = 0;
        for (int m : ms) total += m * 16;
        short[] s = new short[total];
        int pos = 0;
        for (int i = 0; i < ms.length; i++) {
            for (int k = 0; k < ms[i] * 16; k++, pos++) {
                // Even-indexed spans are silence and odd-indexed ones a 440 Hz sine; k restarts at
                // 0 in each span, so every tone begins at phase zero.
                s[pos] = i % 2 == 0 ? 0 : (short) (amplitude * Math.sin(2 * Math.PI * 440 * k / 16000.0));
            }
        }
        return s;
    }

    /** Feeds the audio in 100 ms chunks stamped from 1000 ms on, then closes the source. */
    private static void play(FeedSource source, short[] audio) {
        // 1600 samples make 100 ms. copyOfRange pads the last chunk with zeros when the audio is
        // not a multiple of that. Chunk i is stamped 1000 + 100·i ms, so audio at 300 ms carries
        // the stamp 1300.
        for (int i = 0; i * 1600 < audio.length; i++) {
            source.feed(Arrays.copyOfRange(audio, i * 1600, i * 1600 + 1600), 1000 + 100 * i);
        }
        source.stopRecording();
        // Runs the main looper's pending work before the caller inspects what the listeners
        // reported.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ElvisRecognizer recognizer() {
        ElvisRecognizer r = ElvisRecognizerFactory.createElvisRecognizer(fm);
        // Must succeed against the model setUp wrote; the failing cases are tested on their own.
        assertTrue(r.initialize("eng-USA", 16000, MODEL));
        return r;
    }

    /** Phrases, in order: call John, call Mary, call John, dial John, dial Mary, dial John. */
    private static Grammar grammar() {
        // cmd words then name words give the six listed phrases; the two John entries differ only
        // by user id, 1 and 3.
        WordSlot cmd = new WordSlot("cmd");
        cmd.addWords(Arrays.asList(new Word("call", null), new Word("dial", null)));
        WordSlot name = new WordSlot("name", WordSlot.Types.WORDSLOT_NAME);
        name.addWords(Arrays.asList(new Word(1, "John", null), new Word(7, "Mary", null), new Word(3, "John", null)));
        Constraint c = new Constraint("c");
        // A null source starts the path and a null target ends it, so constraint c accepts cmd
        // followed by name.
        c.addTransition(null, "cmd", 0);
        c.addTransition("cmd", "name", 0);
        c.addTransition("name", null, 0);
        // a generic slot no constraint uses: its seeded words must not grow as the grammar is copied
        WordSlot digits = new WordSlot("digits", WordSlot.Types.WORDSLOT_GENERIC_SHORT);
        return Grammar.createGrammar(Arrays.asList(cmd, name, digits), Collections.singletonList(c));
    }

    private ElvisResult recognize(ElvisRecognizer r, short[] audio) {
        // A one-element array lets the anonymous listener hand its result back.
        final ElvisResult[] result = {null};
        heard.clear();
        FeedSource source = new FeedSource();
        // Only constraint c is activated, and startRecognition must accept the source before any
        // audio is fed.
        assertTrue(r.startRecognition(Collections.singletonList("c"), source, new ElvisRecognizer.ResultListener() {
            @Override
            public void onResult(ElvisRecognizer recognizer, ElvisResult res) {
                heard.add("result");
                result[0] = res;
            }
        }));
        play(source, audio);
        // Exactly one result callback is expected, even when the result itself is null.
        assertEquals(Collections.singletonList("result"), heard);
        return result[0];
    }

    @Test
    public void recognizesTheGrammarPhraseAndReloadsTheSavedGrammar() {
        ElvisRecognizer r = recognizer();
        assertTrue(r.setGrammar(grammar()));
        // Two bursts, at 200–500 and 700–1000 ms, are expected to give the second phrase, call
        // Mary, whose name word carries user id 7.
        ElvisResult result = recognize(r, audio(LOUD, 200, 300, 200, 300, 600));
        assertEquals("call Mary", result.toString());
        ElvisNbestList.Entry best = result.getChoiceList().get(0);
        assertEquals(7, best.getWords().get(1).getUserId());
        assertEquals(Arrays.asList("cmd", "name"), best.getSlotIds());
        // Three choices are reported, though the grammar has six phrases.
        assertEquals(3, result.getChoiceCount());
        assertEquals(30, result.getConfidence());
        assertTrue(result.getGateConfidence() > 0);
        // seven bursts: more than the grammar has phrases
        assertNull(recognize(r, audio(LOUD, 100, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 600)));
        // Saved under the g/ prefix, so a new recognizer can load it and must end up with an equal
        // grammar.
        assertTrue(r.saveGrammar("g/"));

        ElvisRecognizer loaded = recognizer();
        assertTrue(loaded.loadGrammar("g/"));
        assertEquals(r.getGrammar(), loaded.getGrammar());
        // One burst gives the first phrase, call John.
        result = recognize(loaded, audio(LOUD, 200, 300, 600));
        // the second "call John" is filtered out of the choices
        assertEquals("call John", result.toString());
        assertEquals(2, result.getChoiceCount());
        // With one John dropped, call Mary moves up to the second choice.
        assertEquals("call Mary", result.getChoiceList().get(1).getText());
    }

    @Test
    public void wakeupReportsThePhraseThenTheCommandWithTheirTimes() {
        ElvisRecognizer r = recognizer();
        // Two wakeup phrases in command mode. Each callback records the text, the status and the
        // phrase and command timestamps, with -1 where a time is not yet set.
        WakeupParam param = new WakeupParam.Builder(Arrays.asList("hello there", "wake up now"))
                .setMode(WakeupParam.WakeupMode.WAKEUP_COMMAND).build();
        FeedSource source = new FeedSource();
        assertTrue(r.startWakeup(param, null, source, new ElvisRecognizer.WakeupListener() {
            @Override
            public void onWakeup(ElvisRecognizer recognizer, ElvisResult result) {
                heard.add(result.toString() + " " + result.getWakeupStatus() + " " + result.getWakeupStartTimestamp()
                        + "-" + result.getWakeupEndTimestamp() + " " + result.getWakeupCommandStartTimestamp() + "-"
                        + result.getWakeupCommandEndTimestamp());
            }
        }));
        // Tones at 300–600 and 1100–1500 ms are stamped 1300–1600 and 2100–2500. The first is
        // reported as the phrase. The command is reported first at its start and again with its
        // end, with statuses 0, 2 and 3.
        play(source, audio(LOUD, 300, 300, 500, 400, 1100));
        assertEquals(Arrays.asList("hello there 0 1300-1600 -1--1", "hello there 2 1300-1600 2100--1",
                "hello there 3 1300-1600 2100-2500"), heard);
    }

    @Test
    public void endpointingFindsTheStartAndTheEndOfSpeech() {
        ElvisRecognizer r = recognizer();
        final FeedSource source = new FeedSource();
        // Tone at 200–500 ms, a 100 ms gap, tone at 600–800 ms, then silence to 1600 ms; the gap
        // is shorter than the 300 ms end silence passed below, so both tones count as one stretch
        // of speech.
        final short[] audio = audio(LOUD, 200, 300, 100, 200, 800);
        assertTrue(r.startEndpointing(source, 0, 300, false, new SpeechDetectionListener() {
            @Override
            public void onStartOfSpeech() {
                heard.add("start");
            }

            @Override
            public void onEndOfSpeech() {
                heard.add("end");
            }
        }));
        // The chunk index is logged after each feed. start falls between 1 and 2 and end between
        // 10 and 11, so the callbacks fire inside feed itself, with no looper idling.
        for (int i = 0; i * 1600 < audio.length; i++) {
            source.feed(Arrays.copyOfRange(audio, i * 1600, i * 1600 + 1600), 1000 + 100 * i);
            heard.add(i);
        }
        // speech is found 50 ms into the burst at 200 ms, and its end after 300 ms of silence at 800 ms
        assertEquals(Arrays.<Object>asList(0, 1, "start", 2, 3, 4, 5, 6, 7, 8, 9, "end", 10, 11, 12, 13, 14, 15), heard);
    }

    @Test
    public void adaptationIsSavedAndLoadedAndLetsQuietSpeechThrough() {
        ElvisRecognizer r = recognizer();
        assertTrue(r.setGrammar(grammar()));
        // A single quiet burst, which the unadapted recognizer is expected to reject with a null
        // result.
        short[] quiet = audio(QUIET, 200, 400, 600);
        assertNull(recognize(r, quiet));
        final ElvisAdaptationResult[] adapted = {null};
        FeedSource source = new FeedSource();
        // Adapts to the same quiet audio, labelled as call John; the result's misc logging is
        // expected to name that phrase.
        assertTrue(r.startAdaptation("call John", source, new ElvisRecognizer.AdaptationListener() {
            @Override
            public void onAdapted(ElvisRecognizer recognizer, ElvisAdaptationResult result) {
                adapted[0] = result;
            }
        }));
        play(source, quiet);
        assertTrue(adapted[0].isSuccess());
        assertTrue(adapted[0].getMiscLogging().contains("call John"));
        assertTrue(r.saveAdaptation("a/"));

        ElvisRecognizer other = recognizer();
        // False before loading even though r already saved the files, so hasAdaptation reflects
        // this recognizer's state, not just whether files exist.
        assertFalse(other.hasAdaptation("a/"));
        assertTrue(other.loadAdaptation("a/"));
        assertTrue(other.hasAdaptation("a/"));
        assertTrue(other.setGrammar(grammar()));
        assertEquals("call John", recognize(other, quiet).toString());
        assertTrue(other.clearAdaptation("a/"));
        // The saved file's name joins the a/ prefix, the language and the rate; once it is
        // cleared, the quiet audio is rejected again.
        assertFalse(fm.exists("a/eng-USA16000.adp"));
        assertNull(recognize(other, quiet));
    }

    @Test
    public void recognitionLogsAndMiscInfoAreKeptAndCopied() {
        ElvisRecognizer r = recognizer();
        assertTrue(r.setGrammar(grammar()));
        assertEquals(0, r.getRecognitionLoggingStatus());
        // The status moves from 0 to 1 when logging is enabled, and to 2 once an utterance has
        // been logged.
        assertTrue(r.enableRecognitionLogging("run1_", 1, ""));
        assertEquals(1, r.getRecognitionLoggingStatus());
        assertTrue(r.logMiscInfo("app", "v1"));
        // the utterance ends with the audio: recognition hears all of it
        short[] audio = audio(LOUD, 200, 300, 500);
        ElvisResult result = recognize(r, audio);
        // Misc info logged before the utterance comes back in the result, followed by the burst
        // count.
        assertEquals("app=v1\nbursts=1\n", result.getMiscLogging());
        assertEquals(2, r.getRecognitionLoggingStatus());

        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logs");
        assertTrue(r.copyRecognitionLogs(folder.getPath(), "run1_"));
        for (String ext : new String[] {"psa", "rpr", "utt"}) {
            assertTrue(new File(folder, "run1_elvisdump." + ext).length() > 0);
        }
        // The .sph dump is expected to hold two bytes per sample: 1000 ms at 16 kHz is 16000
        // samples, so 32000 bytes.
        assertEquals(audio.length * 2, new File(folder, "run1_elvisdump.sph").length());
        // A prefix that was never enabled yields no copy.
        assertFalse(r.copyRecognitionLogs(folder.getPath(), "run2_"));
    }

    @Test
    public void listsTheModelsNamedAfterKnownLanguages() throws Exception {
        // Two extra files that should not be listed: one with a language code outside the known
        // set, and one that is not a .bin file.
        write("xxx_yyy_c1_16k.bin", "xxx-YYY 16000");
        write("eng_usa_c1_8k.txt", "eng-USA 8000");
        List<NativeModelInfo> models = ElvisRecognizerFactory.createElvisRecognizer(fm).getAvailableModels();
        assertEquals(1, models.size());
        NativeModelInfo model = models.get(0);
        assertEquals("eng-USA/c1/16k", model.toString());
        assertEquals(MODEL, model.getBinFileName());
        // The listed model's fields are enough to initialize a recognizer: a rate of 16 kHz times
        // 1000 gives the 16000 that initialize takes.
        assertTrue(ElvisRecognizerFactory.createElvisRecognizer(fm).initialize(model.getLanguage(),
                model.getRateKhz() * 1000, model.getBinFileName()));
    }

    @Test
    public void withoutAModelOrHandleNothingRuns() {
        ElvisRecognizer r = ElvisRecognizerFactory.createElvisRecognizer(fm);
        assertFalse(r.initialize("eng-USA", 16000, "missing.bin"));
        // a model of another rate
        assertFalse(r.initialize("eng-USA", 8000, MODEL));
        // After failed initialization, starting recognition and setting a grammar both fail, and
        // the listener must never be called.
        assertFalse(r.startRecognition(Collections.singletonList("c"), new FeedSource(), (rec, res) -> fail()));
        assertFalse(r.setGrammar(grammar()));

        // Calls NativeElvisImpl directly, without initializing it; the expected values are what
        // its methods return in that state.
        NativeElvisImpl elvis = new NativeElvisImpl(fm);
        assertTrue(ElvisRecognizer.isLibraryLoaded());
        assertEquals(3, elvis.processAudio(new short[160]));
        assertEquals(-1, elvis.getSoundLevel());
        assertEquals(2, elvis.addConstraint("c", 0, 0, false, false));
        assertNull(elvis.getResult(null));
        assertFalse(elvis.logMiscInfo("app", "v1"));
        // processAdaptation still returns an object, one that reports failure, rather than null.
        assertNotNull(elvis.processAdaptation());
        assertFalse(elvis.processAdaptation().isSuccess());
    }

    @Test
    public void constraintsKeepTheirOrderThroughJson() throws Exception {
        List<Constraint> constraints = new ArrayList<Constraint>();
        // The ids are in reverse alphabetical order, so any sorting during the round trip would
        // fail the check.
        for (String id : new String[] {"c", "b", "a"}) {
            Constraint c = new Constraint(id);
            c.addTransition(null, "cmd", 0);
            constraints.add(c);
        }
        // The grammar goes through toJSON and createFromJSON before its constraint ids are read
        // back.
        Grammar g = Grammar.createFromJSON(
                Grammar.createGrammar(Collections.singletonList(new WordSlot("cmd")), constraints).toJSON());
        List<String> ids = new ArrayList<String>();
        for (Constraint c : g.getConstraints()) {
            ids.add(c.getId());
        }
        assertEquals(Arrays.asList("c", "b", "a"), ids);
    }
}
