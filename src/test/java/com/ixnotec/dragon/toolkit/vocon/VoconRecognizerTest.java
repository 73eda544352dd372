/*
 * Drives a VoconRecognizer end to end on files written through a FileManager. The tests initialize
 * recognizers, compile contexts, load grammars with word slots, recognize speech, wake up, detect
 * speech, and save and load adaptation. All audio is generated tone code fed through a FeedSource.
 * The engine answers on its own thread through listeners, and every listener appends to the shared
 * heard list. Each helper clears that list, starts one job and runs the main looper until enough
 * entries arrive, so jobs run one at a time and the first entry is the job's answer.
 */
package com.ixnotec.dragon.toolkit.vocon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.FeedSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.language.Languages;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.impl.ContextOem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tonecode.ToneCode;

@RunWith(RobolectricTestRunner.class)
public class VoconRecognizerTest {
    private FileManager fm;
    /**
     * Collects everything the listeners report: init successes, results, file names, "rebuilt"
     * markers and Integer reason codes. Every helper clears it before starting its job.
     */
    private final List<Object> heard = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        fm = Factory.createFileManager(new ContextOem(RuntimeEnvironment.getApplication()), ".dat", null, "vocon", null);
        // Names follow language, kind and size. xxx-YYY is a language the toolkit does not know,
        // so the model listing test expects it left out. Each file only has to exist, so it just
        // holds the word "model".
        for (String name : new String[] {"eng-USA_acmod_3000k.dat", "eng-USA_acmod_5000k.dat", "xxx-YYY_acmod_9000k.dat",
                "eng-USA_clc_cfg3.dat", "eng-USA_clc_vadvde.dat"}) {
            write(name, "model");
        }
        // Start rule <main> is a <verb> (call or dial) followed by <name>. <name> has no rule
        // here; the first test fills it from the "name" word slot and then recognizes with the
        // context cmd.fcf.
        write("cmd.bnf", "!start <main>;\n<main>: <verb> <name>; // a call\n<verb>: call | dial;\n");
    }

    private void write(String name, String text) throws Exception {
        FileOutputStream out = fm.openFileForWriting(name);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Runs the main looper until the condition holds (the engine works on its own thread). */
    private static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls at most 2000 times, about 10 s of sleep in all. Each round idles the main looper
        // so listener callbacks posted there run, and sleeps 5 ms to give the engine thread time.
        // The final assert fails the test if the condition never held.
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(condition.call());
    }

    private void awaitHeard(final int count) throws Exception {
        await(() -> heard.size() >= count);
    }

    /** 200 ms of silence, the text's tone code (scaled), then silence, fed in 100 ms chunks from 1000 ms on. */
    private static void say(FeedSource source, String text, double gain, int silenceAfterMs, boolean close) {
        // Audio is 16 kHz, so 16 samples make one millisecond. 3200 samples are the 200 ms of
        // leading silence, and silenceAfterMs * 16 is the trailing silence.
        short[] tones = ToneCode.encode(text, 16000);
        short[] audio = new short[3200 + tones.length + silenceAfterMs * 16];
        for (int i = 0; i < tones.length; i++) {
            // Only the tone part is scaled. A gain of 0.25 or 0.08 makes the quiet speaker of the
            // adaptation test, and the cast truncates toward zero.
            audio[3200 + i] = (short) (tones[i] * gain);
        }
        // Chunks of 1600 samples are 100 ms each, stamped 1000, 1100, 1200 ms and so on.
        // copyOfRange pads the last chunk with zeros past the end, so every chunk has full length.
        // The tones start 200 ms into the feed, which is why the wakeup test expects a start
        // timestamp of 1200.
        for (int i = 0; i * 1600 < audio.length; i++) {
            source.feed(Arrays.copyOfRange(audio, i * 1600, i * 1600 + 1600), 1000 + 100 * i);
        }
        if (close) {
            // Stopping the source after the last chunk marks the end of the audio. The speech
            // detection test passes false so it can feed the same source again later.
            source.stopRecording();
        }
    }

    private VoconRecognizer recognizer(VoconLanguage language, boolean expected) throws Exception {
        VoconRecognizer r = VoconRecognizerFactory.createVoconRecognizer(fm);
        heard.clear();
        // initialize reports a boolean success through its callback. That value is checked and
        // removed from heard, so heard is empty when the recognizer is returned.
        r.initialize(new VoconConfig(language), "state.json", (rec, success) -> heard.add(success));
        awaitHeard(1);
        assertEquals(expected, heard.remove(0));
        return r;
    }

    private VoconRecognizer recognizer() throws Exception {
        return recognizer(Languages.ENGLISH_US.getVoconLanguage(), true);
    }

    /**
     * Adds either the result object or the Integer reason code. Callers tell the two apart by
     * type: they cast to VoconResult or compare with a number.
     */
    private final VoconRecognizer.ResultListener results = new VoconRecognizer.ResultListener() {
        @Override
        public void onResult(VoconResult result) {
            heard.add(result);
        }

        @Override
        public void onError(VoconError error) {
            heard.add(error.getReasonCode());
        }
    };

    /**
     * Marks a successful grammar or state load with the string "rebuilt"; the grammar and skipped
     * words are not looked at.
     */
    private final VoconRecognizer.RebuildListener rebuilt = new VoconRecognizer.RebuildListener() {
        @Override
        public void onComplete(Grammar grammar, List<SkippedWord> skippedWords) {
            heard.add("rebuilt");
        }

        @Override
        public void onError(VoconError error) {
            heard.add(error.getReasonCode());
        }
    };

    private Object recognize(VoconRecognizer r, VoconContext context, String text, double gain) throws Exception {
        heard.clear();
        FeedSource source = new FeedSource();
        // Starts with exactly one context and null for the two middle arguments. The audio is fed
        // only after the start call, with 600 ms of trailing silence, and the source is closed.
        r.startRecognition(source, Collections.singletonList(context), null, null, results);
        say(source, text, gain, 600, true);
        awaitHeard(1);
        return heard.get(0);
    }

    private Object compile(VoconRecognizer r, String bnf) throws Exception {
        heard.clear();
        // On success the listener gets a file name back; the first test expects it to be the BNF
        // file name it passed in.
        r.compileBnfContext(bnf, new VoconRecognizer.CompileListener() {
            @Override
            public void onComplete(String fileName) {
                heard.add(fileName);
            }

            @Override
            public void onError(VoconError error) {
                heard.add(error.getReasonCode());
            }
        });
        awaitHeard(1);
        return heard.get(0);
    }

    private Object load(VoconRecognizer r, Grammar g) throws Exception {
        heard.clear();
        r.loadGrammar(g, rebuilt);
        awaitHeard(1);
        return heard.get(0);
    }

    @Test
    public void recognizesThePhraseOfAContextWhoseSlotWasRebuiltWithWords() throws Exception {
        VoconRecognizer r = recognizer();
        assertEquals("cmd.bnf", compile(r, "cmd.bnf"));
        // Ids 1 and 3 are both "John", so a spoken "john" first gets two choices, the first with
        // user id 1. Once id 1 is removed, only id 3 is left.
        Words names = new Words();
        names.change(new Word(1, "John", null), true);
        names.change(new Word(3, "John", null), true);
        names.change(new Word(5, "Anna Lee", null), true);
        Grammar g = new Grammar();
        VoconContext cmd = VoconContext.createVoconContext("cmd.fcf", Collections.singletonList("name"));
        // The context lists its slot as "name", the same id the word slot is added with and the
        // word list is attached to.
        g.addContext(cmd, true);
        g.addWordSlot(new DynamicSlot("name", DynamicSlot.DOMAIN_NAME), true);
        assertTrue(g.attachWordList(names, "name"));
        assertEquals("rebuilt", load(r, g));

        // toString gives the words, each followed by a space. "John" is capitalized as in the word
        // list, not as spoken.
        VoconResult result = (VoconResult) recognize(r, cmd, "call john", 1);
        assertEquals("call John ", result.toString());
        assertEquals(2, result.getChoiceCount());
        assertEquals(1, result.getUserID());
        // _startRule of the best choice names the context file the phrase came from.
        assertEquals("cmd.fcf", result.getChoiceList().getJSONObject(0).getString("_startRule"));
        assertEquals(5, ((VoconResult) recognize(r, cmd, "dial anna lee", 1)).getUserID());

        // only the changes go in: John 1 out, Mary in
        names.change(new Word(1, "John", null), false);
        // fullUpdateRequired is false in Words, so this load can take just the two pending actions
        // from getModifiedIterator.
        names.change(new Word(7, "Mary", null), true);
        assertEquals("rebuilt", load(r, g));
        assertEquals(7, ((VoconResult) recognize(r, cmd, "call mary", 1)).getUserID());
        result = (VoconResult) recognize(r, cmd, "call john", 1);
        assertEquals(1, result.getChoiceCount());
        assertEquals(3, result.getUserID());
        // Peter is in no word list, so the audio still counts as speech but is out of grammar with
        // no choices.
        result = (VoconResult) recognize(r, cmd, "call peter", 1);
        assertTrue(result.isSpeech());
        assertTrue(result.isOutOfGrammar());
        assertEquals(0, result.getChoiceCount());

        // the state keeps the grammar and the words for the next run
        VoconRecognizer next = recognizer();
        heard.clear();
        // The new recognizer was initialized with the same state.json file, and loadState alone
        // brings back what the old one loaded.
        next.loadState(rebuilt);
        awaitHeard(1);
        assertEquals("rebuilt", heard.get(0));
        // "dial mary" uses the other verb and the word added in the incremental load, so both the
        // compiled context and the changed slot came back.
        assertEquals(7, ((VoconResult) recognize(next, cmd, "dial mary", 1)).getUserID());
    }

    @Test
    public void onlineCompiledNameSlotLeavesNoWordsToTheNextSlot() throws Exception {
        VoconRecognizer r = recognizer();
        Words names = new Words();
        names.change(new Word(1, "John", null), true);
        Words cities = new Words();
        cities.change(new Word(2, "Paris", null), true);
        Grammar g = new Grammar();
        g.addWordSlot(new DynamicSlot("name", DynamicSlot.DOMAIN_NAME), true);
        g.addWordSlot(new DynamicSlot("city", "city"), true);
        assertTrue(g.attachWordList(names, "name"));
        assertTrue(g.attachWordList(cities, "city"));
        heard.clear();
        // With the extra true flag, loading two dynamic slots must still end with "rebuilt" rather
        // than a reason code. One slot is of the name domain and the other of a "city" domain.
        r.loadGrammar(g, true, rebuilt);
        awaitHeard(1);
        assertEquals("rebuilt", heard.get(0));
    }

    private Object wakeup(VoconRecognizer r, List<String> phrases, int threshold, String text) throws Exception {
        heard.clear();
        FeedSource source = new FeedSource();
        // threshold is the confidence bar for wakeup mode; these tests pass 0 and -5000.
        r.startWakeupMode(source, phrases, threshold, results);
        say(source, text, 1, 600, true);
        awaitHeard(1);
        return heard.get(0);
    }

    @Test
    public void wakeupTakesThePhraseHeardWithEnoughConfidence() throws Exception {
        VoconRecognizer r = recognizer();
        List<String> phrases = Arrays.asList("hello there", "wake up");
        // The misheard "hello thera" still wakes at threshold 0, reporting the listed phrase with
        // confidence 9090.
        VoconResult result = (VoconResult) wakeup(r, phrases, 0, "hello thera");
        assertEquals("hello there", result.getRecognizedWakeupPhrase());
        assertEquals(9090, result.getConfidence());
        assertEquals(VoconResult.WakeupType.REGULAR, result.getWakeupType());
        // one character off is not enough when the bar is raised
        assertEquals(2, wakeup(r, phrases, -5000, "hello thera"));
        // Start 1200 is the first chunk's 1000 ms plus the 200 ms of leading silence that say puts
        // before the tones.
        result = (VoconResult) wakeup(r, phrases, -5000, "wake up");
        assertEquals("wake up", result.getRecognizedWakeupPhrase());
        assertEquals(1200, result.getWakeupStartTimestamp());
        assertEquals(2020, result.getWakeupEndTimestamp());

        heard.clear();
        // checkWakeupPhrases grades each phrase. The expected string lists the phrases in the
        // order passed: 16 for "hi" and 91 for "hello there".
        r.checkWakeupPhrases(Arrays.asList("hi", "hello there"), new VoconRecognizer.WakeupCheckListener() {
            @Override
            public void onComplete(WakeupCheckResult result) {
                heard.add(result.getPhraseQualities().toString());
            }

            @Override
            public void onError(VoconError error) {
                heard.add(error);
            }
        });
        awaitHeard(1);
        assertEquals("{hi=16, hello there=91}", heard.get(0));
    }

    @Test
    public void speechDetectionReportsTheStartAndTheEndOfSpeechOnly() throws Exception {
        VoconRecognizer r = recognizer();
        final List<Float> energies = new ArrayList<Float>();
        FeedSource source = new FeedSource();
        // The SpeechDetectionListener records start and end of speech in heard. The SignalListener
        // collects each update's energyDb, and warnings are ignored.
        r.startSpeechDetection(source, 300, new SpeechDetectionListener() {
            @Override
            public void onStartOfSpeech() {
                heard.add("start");
            }

            @Override
            public void onEndOfSpeech() {
                heard.add("end");
            }
        }, new VoconRecognizer.SignalListener() {
            @Override
            public void onUpdate(VoconAudioInfo audioInfo) {
                energies.add(audioInfo.energyDb);
            }

            @Override
            public void onWarning(VoconWarning warning) {
            }
        });
        // The source stays open so the second say below can feed more speech after detection has
        // ended.
        say(source, "ok", 1, 500, false);
        awaitHeard(2);
        assertEquals(Arrays.<Object>asList("start", "end"), heard);
        // 0.2 s of silence, then speech: the signal updates come every 100 ms
        assertTrue(energies.get(0) < 1 && energies.get(2) > 60);
        // the detection is over: more speech is not heard
        say(source, "ok", 1, 500, true);
        // No awaitHeard here, since nothing more is expected. The test waits 100 ms, runs the
        // looper once and checks that heard still holds only start and end.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
    }

    @Test
    public void fuzzyMatchContextIsCompiledAndAnswersTheClosestRows() throws Exception {
        VoconRecognizer r = recognizer();
        List<FuzzyMatchData> rows = new ArrayList<FuzzyMatchData>();
        // Each row has a speakable city and an integer id of 1, 2 or 3, taken from the list size
        // before the row is added. Both values pass 0 as their third argument.
        for (String city : new String[] {"paris", "berlin", "parma"}) {
            FuzzyMatchData row = new FuzzyMatchData();
            row.data.put("city", new FuzzyMatchData.Value(FuzzyMatchData.Type.SPEAKABLE, city, 0));
            row.data.put("id", new FuzzyMatchData.Value(FuzzyMatchData.Type.INTEGER, rows.size() + 1, 0));
            rows.add(row);
        }
        heard.clear();
        r.compileFuzzyMatchContext(rows, "cities.zcf", new VoconRecognizer.CompileListener() {
            @Override
            public void onComplete(String fileName) {
                heard.add(fileName);
            }

            @Override
            public void onError(VoconError error) {
                heard.add(error.getReasonCode());
            }
        });
        awaitHeard(1);
        assertEquals("cities.zcf", heard.get(0));

        heard.clear();
        FeedSource source = new FeedSource();
        r.startFuzzyMatchRecognition(source, new VoconContext("cities.zcf"), null, null, results);
        // "pariss" with 800 ms of trailing silence is closest to paris. Two interpretations come
        // back, the best first, with id 1 and _conf 8333.
        say(source, "pariss", 1, 800, true);
        awaitHeard(1);
        VoconResult result = (VoconResult) heard.get(0);
        assertEquals(2, result.getInterpretationCount());
        JSONObject best = result.getInterpretationList().getJSONObject(0);
        assertEquals(1, best.getInt("id"));
        assertEquals(8333, best.getInt("_conf"));

        // a BNF file with a syntax error leaves no compiled context behind
        write("bad.bnf", "<main> call;");
        // A stale bad.fcf is written first, so the assertFalse shows that the failed compile
        // removes an existing file, not just that it creates none.
        write("bad.fcf", "stale");
        assertEquals(15, compile(r, "bad.bnf"));
        assertFalse(fm.exists("bad.fcf"));
    }

    private Object fileOperation(VoconRecognizer r, String what, String file) throws Exception {
        heard.clear();
        // Both listeners put the operation's result, SUCCESS or FAILURE, into heard.
        VoconRecognizer.FileSaveListener saved = (rec, res) -> heard.add(res.getResult());
        VoconRecognizer.FileLoadListener loaded = (rec, res) -> heard.add(res.getResult());
        // what selects the job: "save" and "load" work on the acoustic model adaptation, and any
        // other value loads the file as an Fx adaptation.
        if (what.equals("save")) {
            r.saveAcousticModelAdaptation(file, saved);
        } else if (what.equals("load")) {
            r.loadAcousticModelAdaptation(file, loaded);
        } else {
            r.loadFxAdaptation(file, loaded);
        }
        awaitHeard(1);
        return heard.get(0);
    }

    @Test
    public void adaptationToAQuietSpeakerIsSavedAndLoaded() throws Exception {
        // The context file is plain text holding the one phrase, and the recognizer is given it by
        // file name.
        write("quiet.fcf", "call home\n");
        VoconContext context = new VoconContext("quiet.fcf");
        VoconRecognizer r = recognizer();
        // r recognizes the speaker at gain 0.25 before its acoustic model adaptation is saved to
        // user.adp.
        assertEquals("call home ", recognize(r, context, "call home", 0.25).toString());
        assertEquals(FileOperationResult.OperationResult.SUCCESS, fileOperation(r, "save", "user.adp"));

        VoconRecognizer other = recognizer();
        // At gain 0.08 a fresh recognizer hears no speech at all. Loading a missing file fails,
        // and so does loading user.adp as an Fx adaptation. Only the acoustic model load makes the
        // same audio recognized.
        assertFalse(((VoconResult) recognize(other, context, "call home", 0.08)).isSpeech());
        assertEquals(FileOperationResult.OperationResult.FAILURE, fileOperation(other, "load", "none.adp"));
        assertEquals(FileOperationResult.OperationResult.FAILURE, fileOperation(other, "fx", "user.adp"));
        assertEquals(FileOperationResult.OperationResult.SUCCESS, fileOperation(other, "load", "user.adp"));
        assertEquals("call home ", recognize(other, context, "call home", 0.08).toString());
    }

    @Test
    public void listsTheInstalledModelsOfKnownLanguages() throws Exception {
        VoconRecognizer r = VoconRecognizerFactory.createVoconRecognizer(fm);
        // The two eng-USA acoustic models are listed as language/size and xxx-YYY is not, without
        // any initialize call first. German has no model files, so its list is empty.
        assertEquals("[eng-USA/3000k, eng-USA/5000k]", r.getAvailableModels().toString());
        assertEquals(0, r.getAvailableModels(Languages.GERMAN.getVoconLanguage()).size());
    }

    @Test
    public void withoutEngineOrWordListOrStateTheJobsFail() throws Exception {
        // Only English models are written, so the German initialize reports false, and a grammar
        // load on that recognizer gives reason code 8.
        VoconRecognizer german = recognizer(Languages.GERMAN.getVoconLanguage(), false);
        Grammar g = new Grammar();
        g.addWordSlot(new DynamicSlot("name", DynamicSlot.DOMAIN_NAME), true);
        assertEquals(8, load(german, g));

        VoconRecognizer r = recognizer();
        // a dynamic slot needs a word list
        assertEquals(7, load(r, g));
        heard.clear();
        // After its grammar load failed, loadState on r gives reason code 6.
        r.loadState(rebuilt);
        awaitHeard(1);
        assertEquals(6, heard.get(0));
        // a context whose file is missing can't start
        assertEquals(3, recognize(r, new VoconContext("missing.fcf"), "ok", 1));
    }

    /** A word list of the words added and removed since the last accepted state. */
    static class Words extends WordList {
        /**
         * accepted is the word list as of the last acceptChanges. changes holds, in order, the add
         * and remove actions made since then.
         */
        private final List<Word> accepted = new ArrayList<Word>();
        private final List<WordAction> changes = new ArrayList<WordAction>();

        void change(Word word, boolean added) {
            changes.add(new WordAction(word, added));
        }

        /**
         * Replays the changes on a copy of accepted. Adding does not check for duplicates, and
         * remove drops the first element equal to the word by equals.
         */
        private List<Word> current() {
            List<Word> words = new ArrayList<Word>(accepted);
            for (WordAction change : changes) {
                if (change.isAdded()) {
                    words.add(change.getWord());
                } else {
                    words.remove(change.getWord());
                }
            }
            return words;
        }

        @Override
        public boolean fullUpdateRequired() {
            return false;
        }

        @Override
        public int getAcceptedChecksum() {
            // The list hashCode depends on element order and on each Word's hashCode.
            return accepted.hashCode();
        }

        @Override
        public WordIterator getFullIterator() {
            // Every current word is offered as an add action.
            List<WordAction> all = new ArrayList<WordAction>();
            for (Word word : current()) {
                all.add(new WordAction(word, true));
            }
            return iterator(all);
        }

        @Override
        public WordIterator getModifiedIterator() {
            // The list is copied, so changes made after this call do not alter what the iterator
            // hands out; the action objects themselves are shared.
            return iterator(new ArrayList<WordAction>(changes));
        }

        private WordIterator iterator(final List<WordAction> actions) {
            return new WordIterator() {
                int next;

                public boolean hasNext() {
                    return next < actions.size();
                }

                public WordAction next() {
                    // Past the end it returns null instead of throwing.
                    return hasNext() ? actions.get(next++) : null;
                }

                public void remove() {
                }

                // Folds the pending changes into accepted and empties changes, so the next
                // modified iterator is empty. It recomputes current() rather than using this
                // iterator's actions, so a change made after the iterator was created is accepted
                // too.
                public void acceptChanges() {
                    List<Word> words = current();
                    accepted.clear();
                    accepted.addAll(words);
                    changes.clear();
                }

                public void discardChanges() {
                }

                public int getCount() {
                    return actions.size();
                }

                public int getChecksum() {
                    // Checksum of the actions handed out, from the list's hashCode.
                    return actions.hashCode();
                }
            };
        }
    }
}
