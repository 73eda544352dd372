/*
 * Checks NVSLIdentifier: enrolment, adaptation, speaker identification (alone, in a group and
 * across stretches), language detection, group files, JSON round trips, and the error code each
 * refused operation reports. Every test gets its own file manager and builds identifiers through
 * identifier(), which waits for initialisation to succeed. Audio is synthetic: voice() makes a
 * sine tone followed by silence, and source() feeds the parts with millisecond timestamps and then
 * ends the stream. Operations report to an Events collector, and waitFor keeps running the main
 * looper until that collector is done.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.FeedSource;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.impl.ContextOem;
import com.ixnotec.dragon.toolkit.util.internal.Pair;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class NVSLIdentifierTest {
    /**
     * Sample rate of the synthetic audio, in samples per second; voice() and source() both use it
     * to turn milliseconds into samples and back.
     */
    private static final int RATE = 16000;
    /**
     * Rebuilt before every test, with a name that System.nanoTime makes different each time.
     */
    private FileManager fm;

    /** Collects what an operation reports; done at its end. */
    static class Events implements NVSLIdentifier.EnrollmentListener, NVSLIdentifier.ResultListener,
            NVSLIdentifier.SignalListener {
        final List<String> log = new ArrayList<String>();
        final List<NVSLResult> results = new ArrayList<NVSLResult>();
        final List<NVSLAudioInfo> updates = new ArrayList<NVSLAudioInfo>();
        /**
         * Set by completion and by an error, while a result sets it to that result's isFinal.
         * Updates leave it unchanged, so partial results and progress do not end the wait.
         */
        boolean done;

        @Override
        public void onComplete() {
            log.add("complete");
            done = true;
        }

        @Override
        public void onError(NVSLError error) {
            // Errors are logged by their reason text, which the tests compare against
            // reason(code).
            log.add(error.getReason());
            done = true;
        }

        @Override
        public void onResult(NVSLResult result) {
            results.add(result);
            done = result.isFinal();
        }

        @Override
        public void onUpdate(NVSLAudioInfo info) {
            updates.add(info);
        }
    }

    @Before
    public void setUp() {
        fm = Factory.createFileManager(new ContextOem(RuntimeEnvironment.getApplication()), "", null,
                "nvsl" + System.nanoTime(), null);
    }

    /**
     * Each round runs the main looper, where callbacks are posted, then sleeps 5 ms, for up to
     * 4000 rounds, which is at least 20 s of sleep. The last assertion fails the test if the
     * condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Segment files are named by the second: a speaker's next recording must wait for the next one. */
    private static void nextSecond() throws InterruptedException {
        // Sleeps to 1 ms past the next whole second. At a clock reading ending in 234 ms, it
        // sleeps 1001 - 234 = 767 ms and wakes at ms 1 of the next second.
        Thread.sleep(1001 - System.currentTimeMillis() % 1000);
    }

    private static String reason(int code) {
        // Formats a single reason like a one-element list, so it can be compared with
        // Events.log.toString().
        return "[" + new NVSLError(code).getReason() + "]";
    }

    /** The test's voices: a tone (frequency, amplitude, clipped to 16 bits) for ms, then silence. */
    private static short[] voice(int hz, int amplitude, int ms, int silenceMs) {
        // For voice(200, 3000, 1500, 0) the array has 1500 * 16 = 24000 samples. The samples after
        // the tone stay 0, which is the silence. The clamp matters for amplitudes above 32767,
        // such as 40000, which would otherwise wrap when cast to short.
        short[] s = new short[(ms + silenceMs) * RATE / 1000];
        for (int i = 0; i < ms * RATE / 1000; i++) {
            double v = amplitude * Math.sin(2 * Math.PI * hz * i / RATE);
            s[i] = (short) Math.max(-32768, Math.min(32767, v));
        }
        return s;
    }

    private static FeedSource source(short[]... parts) {
        FeedSource source = new FeedSource();
        long timestamp = 0;
        for (short[] part : parts) {
            source.feed(part, timestamp);
            // Converts each part's length to milliseconds: a part of 16000 samples moves the next
            // timestamp on by 1000.
            timestamp += part.length * 1000 / RATE;
        }
        // Ending the stream lets the operation reach its end without an explicit stop.
        source.stopRecording();
        return source;
    }

    private static NVSLConfig.Builder config() {
        // Every configuration uses the set name "cs", which reappears in voiceprint file names
        // such as "alice_cs.svm".
        return new NVSLConfig.Builder("cs");
    }

    private NVSLIdentifier identifier(NVSLConfig config) throws InterruptedException {
        NVSLIdentifier id = NVSLIdentifierFactory.createNVSLIdentifier(fm);
        final List<Boolean> loaded = new ArrayList<Boolean>();
        // Initialisation reports asynchronously, so the loaded flag is awaited before success is
        // asserted.
        id.initialize(config, (identifier, success) -> loaded.add(success));
        waitFor(() -> !loaded.isEmpty());
        assertTrue(loaded.get(0));
        return id;
    }

    private Events enrol(NVSLIdentifier id, NVSLVoiceprint vp, AudioSource<AudioChunk> source, EnrollParam param)
            throws InterruptedException {
        Events e = new Events();
        // The same Events object is passed as the signal listener and as the enrollment listener.
        id.startEnrollment(source, vp, param, e, e);
        waitFor(() -> e.done);
        return e;
    }

    private Events enrol(NVSLIdentifier id, NVSLVoiceprint vp, AudioSource<AudioChunk> source)
            throws InterruptedException {
        return enrol(id, vp, source, new EnrollParam.Builder().build());
    }

    private Events adapt(NVSLIdentifier id, NVSLVoiceprint vp, AudioSource<AudioChunk> source)
            throws InterruptedException {
        Events e = new Events();
        id.startAdaptation(source, vp, e, e);
        waitFor(() -> e.done);
        return e;
    }

    private Events identify(NVSLIdentifier id, List<NVSLVoiceprint> vps, IdentifyParam param,
            AudioSource<AudioChunk> source) throws InterruptedException {
        Events e = new Events();
        id.startIdentification(source, vps, param, e, e);
        waitFor(() -> e.done);
        return e;
    }

    private NVSLGroup group(NVSLIdentifier id, String name, String op, NVSLGroup group) throws InterruptedException {
        final List<Object> done = new ArrayList<Object>();
        NVSLIdentifier.GroupListener listener = (g, success) -> done.addAll(Arrays.asList(g, success));
        // "create" with the name of a saved group loads that group, as the group test shows with a
        // second identifier.
        if (op.equals("create")) id.createGroup(name, listener);
        else if (op.equals("save")) id.saveGroup(group, listener);
        else id.deleteGroup(group, listener);
        waitFor(() -> !done.isEmpty());
        // The listener adds the group and then the success flag, so index 1 decides whether the
        // group or null is returned.
        return (Boolean) done.get(1) ? (NVSLGroup) done.get(0) : null;
    }

    private String read(String name) throws IOException {
        InputStream in = fm.openFileForReading(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        in.close();
        // ISO-8859-1 maps each byte to one character, so two files compare equal only when their
        // bytes are equal.
        return out.toString("ISO-8859-1");
    }

    @Test
    public void enrolsASpeakerAndAdaptsTheVoiceprint() throws Exception {
        NVSLIdentifier id = identifier(config().build());
        NVSLVoiceprint vp = new NVSLVoiceprint("alice");
        Events e = enrol(id, vp, source(voice(200, 3000, 1500, 0)));
        assertEquals("[complete]", e.log.toString());
        // The last progress update counts all 1500 ms of the fed audio.
        assertEquals(1500, e.updates.get(e.updates.size() - 1).processedAudio);
        assertEquals("alice_cs.svm", vp.getVpFileName());
        assertEquals("cs", vp.getConfigSetName());
        // The first segment file holds the raw audio: 1500 ms at 16 samples per ms, two bytes per
        // sample, is 48000 bytes.
        assertEquals(1500 * RATE / 1000 * 2, fm.getSize(vp.getAudioSegFiles().get(0)));
        String enrolled = read(vp.getVpFileName());

        // The adaptation's segment would otherwise get the same one-second name as the
        // enrolment's.
        nextSecond();
        e = adapt(id, vp, source(voice(230, 3000, 1000, 0)));
        assertEquals("[complete]", e.log.toString());
        assertEquals(2, vp.getNumOfAudioSegFiles());
        // Adapting rewrites the voiceprint file, so its bytes differ from what enrolment wrote.
        assertNotEquals(enrolled, read(vp.getVpFileName()));
    }

    @Test
    public void identifiesTheSpeakerAmongVoiceprintsAndInAGroup() throws Exception {
        NVSLIdentifier id = identifier(config().build());
        NVSLGroup group = group(id, "home", "create", null);
        NVSLVoiceprint alice = group.createSpeaker("alice").createVoiceprint("v");
        NVSLVoiceprint bob = group.createSpeaker("bob").createVoiceprint("v");
        enrol(id, alice, source(voice(120, 3000, 1000, 0)));
        enrol(id, bob, source(voice(1000, 6000, 1000, 0)));
        // A group's voiceprint file lives in the group's directory and joins speaker, voiceprint
        // and configuration-set names.
        assertEquals("home/bob_v_cs.svm", bob.getVpFileName());

        // The 950 Hz test tone is close to bob's 1000 Hz enrolment, so bob is expected to rank
        // first with the higher mapped score.
        Events e = identify(id, Arrays.asList(alice, bob), new IdentifyParam.Builder().build(),
                source(voice(950, 6000, 800, 0)));
        NVSLResult.Speaker speaker = e.results.get(0).getSpeakers().get(0);
        assertEquals("bob_v", speaker.getIdentEntries().get(0).voiceId);
        assertEquals("alice_v", speaker.getIdentEntries().get(1).voiceId);
        assertTrue(speaker.getIdentEntries().get(0).mappedScore > speaker.getIdentEntries().get(1).mappedScore);
        assertEquals('F', speaker.getGenderChar());
        // The speaker's stretch runs from 0 to 0.8 s, matching the 800 ms of audio.
        assertEquals(new NVSLResult.Interval(0, 0.8f), speaker.getIntervals().get(0));

        Events inGroup = new Events();
        // This overload identifies against all of the group's voiceprints and takes no identify
        // parameters.
        id.startIdentification(source(voice(130, 3000, 800, 0)), group, inGroup, inGroup);
        waitFor(() -> inGroup.done);
        speaker = inGroup.results.get(0).getSpeakers().get(0);
        assertEquals("alice_v", speaker.getIdentEntries().get(0).voiceId);
        assertEquals('M', speaker.getGenderChar());
    }

    @Test
    public void detectsTheLanguageOnlyWhenTheConfigurationOffersIt() throws Exception {
        Events e = new Events();
        identifier(config().setLangID(true).build()).startLanguageDetection(source(voice(620, 3000, 800, 0)), e, e);
        waitFor(() -> e.done);
        List<NVSLResult.Language> languages = e.results.get(0).getLanguages();
        // Four scored languages are expected, best first, with en_US on top.
        assertEquals(4, languages.size());
        assertEquals("en_US", languages.get(0).langCode);
        assertTrue(languages.get(0).score > languages.get(1).score);

        Events refused = new Events();
        identifier(config().build()).startLanguageDetection(source(voice(620, 3000, 800, 0)), refused, refused);
        // No wait is needed: without language detection in the configuration, the error is
        // reported before startLanguageDetection returns.
        assertEquals(reason(5), refused.log.toString());
    }

    @Test
    public void createsSavesLoadsAndDeletesAGroup() throws Exception {
        // Group operations work on an identifier that was never initialised.
        NVSLIdentifier id = NVSLIdentifierFactory.createNVSLIdentifier(fm);
        NVSLGroup group = group(id, "family", "create", null);
        assertTrue(fm.exists("family"));
        group.createSpeaker("carol").createVoiceprint("v");
        // Saving returns the same group and writes its JSON file into the group's directory.
        assertEquals(group, group(id, null, "save", group));
        assertTrue(fm.exists("family/family.json"));

        // A second identifier's "create" finds the saved file and loads the same speakers.
        NVSLGroup loaded = group(NVSLIdentifierFactory.createNVSLIdentifier(fm), "family", "create", null);
        assertEquals(group.getSpeakers(), loaded.getSpeakers());
        // Deletion removes the directory and also empties the loaded group's speaker list.
        assertEquals(loaded, group(id, null, "delete", loaded));
        assertFalse(fm.exists("family"));
        assertTrue(loaded.getSpeakers().isEmpty());

        FileOutputStream out = fm.openFileForWriting("broken/broken.json");
        out.write("no json".getBytes());
        out.close();
        // A group file that is not valid JSON makes "create" fail, so group() returns null.
        assertNull(group(id, "broken", "create", null));
    }

    @Test
    public void deletingTheCurrentGroupWithoutAListenerLeavesEnrolmentAtTheTop() throws Exception {
        NVSLIdentifier id = identifier(config().build());
        NVSLGroup group = group(id, "club", "create", null);
        // The listener is null, so the test can only wait for the directory to disappear.
        id.deleteGroup(group, null);
        waitFor(() -> !fm.exists("club"));
        Thread.sleep(50);
        NVSLVoiceprint vp = new NVSLVoiceprint("jane");
        assertEquals("[complete]", enrol(id, vp, source(voice(200, 3000, 1000, 0))).log.toString());
        // After the current group is deleted, the new segment is not placed under its directory.
        assertFalse(vp.getAudioSegFiles().get(0).startsWith("club"));
    }

    @Test
    public void voiceprintsAndResultsSurviveTheirJson() throws Exception {
        NVSLGroup group = new NVSLGroup("g");
        NVSLVoiceprint vp = group.createSpeaker("dave").createVoiceprint("v");
        vp.setConfigSetName("cs");
        vp.setVpFileName("g/dave_v_cs.svm");
        // Each segment is stored as a pair of an audio file and its noise file, with the audio
        // type.
        vp.addAudioSegFile(new Pair<String, String>("g/a.pcm", "g/a_Noise.pcm"), AudioType.PCM_16k);
        assertEquals(vp, NVSLVoiceprint.createFromJSON(new JSONObject(vp.toJSON().toString())));
        assertEquals(group.getSpeakers(),
                NVSLGroup.createFromJSON(new JSONObject(group.toJSON().toString())).getSpeakers());

        ResultJni jni = new ResultJni(false);
        jni.addSpeaker('M', 40);
        jni.addIdentEntry("g/dave_v_cs.svm", -120, 89);
        jni.addInterval(0.1f, 1.5f);
        jni.addLanguage("en_US", "English", 80);
        NVSLResult result = jni.createNVSLResult("cs");
        // The voice id comes from the file path: "g/dave_v_cs.svm" becomes "dave_v".
        assertEquals("dave_v", result.getSpeakers().get(0).getIdentEntries().get(0).voiceId);
        assertEquals(result, NVSLResult.createFromJSON(new JSONObject(result.toJSON().toString())));
        // A ResultJni built with true yields no result.
        assertNull(new ResultJni(true).createNVSLResult("cs"));
    }

    @Test
    public void enrolmentAudioOutsideTheConfiguredBoundsIsDropped() throws Exception {
        // Each case breaks one limit and expects its own code: 1000 ms of audio against a 2000 ms
        // minimum, 1000 ms against an 800 ms maximum, 500 ms of speech against a 1000 ms speech
        // minimum, a tone of amplitude 60, a tone of 40000 clipped to 16 bits, and custom
        // thresholds.
        Object[][] cases = {
            {config().setAudioLength(2000, 20000), voice(200, 3000, 1000, 0), 11},
            {config().setAudioLength(0, 800), voice(200, 3000, 1000, 0), 12},
            {config().setSpeechLength(1000, 15000), voice(200, 3000, 500, 1000), 16},
            {config(), voice(200, 60, 1000, 0), 13},
            {config(), voice(200, 40000, 1000, 0), 14},
            {config().setThresholds(100, 40, 5), voice(200, 3000, 1000, 0), 15},
        };
        for (Object[] c : cases) {
            NVSLVoiceprint vp = new NVSLVoiceprint("erin");
            Events e = enrol(identifier(((NVSLConfig.Builder) c[0]).build()), vp, source((short[]) c[1]));
            assertEquals(reason((Integer) c[2]), e.log.toString());
            assertEquals(0, vp.getNumOfAudioSegFiles());
            // After a refusal, no .pcm or .svm file is left anywhere, and findFiles returns null
            // when nothing matches.
            assertNull(fm.findFiles(Pattern.compile(".*\\.(pcm|svm)")));
        }
    }

    @Test
    public void droppedFramesEndAnEnrolmentAndTheNextIsCheckedWithoutASignalListener() throws Exception {
        NVSLIdentifier id = identifier(config().setAudioLength(2000, 20000).build());
        FeedSource dropping = new FeedSource() {
            @Override
            public void feed(short[] samples, long timestamp) {
                super.feed(samples, timestamp);
                // Every feed reports dropped frames right after the audio, so the enrolment ends
                // on the first chunk.
                notifyFramesDropped();
            }
        };
        Events dropped = new Events();
        id.startEnrollment(dropping, new NVSLVoiceprint("ivan"), dropped, dropped);
        dropping.feed(voice(200, 3000, 100, 0), 0);
        waitFor(() -> dropped.done);
        assertEquals(reason(1), dropped.log.toString());

        NVSLVoiceprint vp = new NVSLVoiceprint("ivan");
        Events e = new Events();
        // The signal listener is null. The 1000 ms input still fails the 2000 ms minimum with the
        // same code as the first bounds case.
        id.startEnrollment(source(voice(200, 3000, 1000, 0)), vp, new EnrollParam.Builder().build(), null, e);
        waitFor(() -> e.done);
        assertEquals(reason(11), e.log.toString());
        assertEquals(0, vp.getNumOfAudioSegFiles());
    }

    @Test
    public void enrolmentRefusesAnotherVoiceAnotherAudioTypeAndAnotherConfigurationSet() throws Exception {
        NVSLIdentifier id = identifier(config().build());
        NVSLVoiceprint vp = new NVSLVoiceprint("fred");
        enrol(id, vp, source(voice(200, 3000, 1000, 0)));
        nextSecond();
        // A 1500 Hz voice is offered for a voiceprint enrolled at 200 Hz, so adaptation is
        // refused.
        Events e = adapt(id, vp, source(voice(1500, 3000, 1000, 0)));
        assertEquals(reason(9), e.log.toString());
        assertEquals(1, vp.getNumOfAudioSegFiles());
        // The refused audio leaves no segment file behind: only the enrolment's .pcm remains.
        assertEquals(1, fm.findFiles(Pattern.compile(".*\\.pcm")).length);

        // An 8 kHz source is refused for a voiceprint built from 16 kHz audio.
        e = adapt(id, vp, new BurstFileRecorderSource(AudioType.PCM_8k, "x.pcm", fm, false));
        assertEquals(reason(3), e.log.toString());

        // An identifier built with another configuration set refuses a voiceprint made under "cs".
        e = adapt(identifier(new NVSLConfig.Builder("other").build()), vp, source(voice(200, 3000, 1000, 0)));
        assertEquals(reason(7), e.log.toString());
    }

    @Test
    public void tiModeEnrolsFromTheLatestSegmentOnly() throws Exception {
        NVSLIdentifier id = identifier(config().setTIMode(true).build());
        NVSLVoiceprint vp = new NVSLVoiceprint("gina");
        enrol(id, vp, source(voice(200, 3000, 1000, 0)));
        String first = vp.getAudioSegFiles().get(0);
        nextSecond();
        assertEquals("[complete]", adapt(id, vp, source(voice(1500, 3000, 1000, 0))).log.toString());
        // In this mode the adaptation replaces the earlier segment, whose file is deleted.
        assertEquals(1, vp.getNumOfAudioSegFiles());
        assertFalse(fm.exists(first));
    }

    @Test
    public void noiseIsMixedIntoASecondSegmentThatEnrolmentUses() throws Exception {
        FileOutputStream out = fm.openFileForWriting("noise.pcm");
        for (int i = 0; i < 8000; i++) {
            // Writes 8000 bytes of varying values to serve as the noise file.
            out.write((i * 7919) & 0xff);
        }
        out.close();
        NVSLVoiceprint vp = new NVSLVoiceprint("hank");
        Events e = enrol(identifier(config().build()), vp, source(voice(200, 3000, 1000, 0)),
                new EnrollParam.Builder().addNoisyFile("noise.pcm").setDegradationLevel(6).build());
        assertEquals("[complete]", e.log.toString());
        String noisy = vp.getAudioNoiseFiles().get(0);
        // The noisy copy has the same size as the clean segment but different bytes.
        assertEquals(fm.getSize(vp.getAudioSegFiles().get(0)), fm.getSize(noisy));
        assertNotEquals(read(vp.getAudioSegFiles().get(0)), read(noisy));
    }

    @Test
    public void identificationGivesPartialResultsSpeakersPerStretchAndErrors() throws Exception {
        NVSLIdentifier id = identifier(config().build());
        NVSLGroup group = group(id, "office", "create", null);
        NVSLVoiceprint alice = group.createSpeaker("alice").createVoiceprint("v");
        NVSLVoiceprint bob = group.createSpeaker("bob").createVoiceprint("v");
        enrol(id, alice, source(voice(200, 3000, 1000, 0)));
        enrol(id, bob, source(voice(1000, 6000, 1000, 0)));
        List<NVSLVoiceprint> both = Arrays.asList(alice, bob);

        // Partial results every 500 ms, one speaker per stretch, and at most one identity entry
        // per speaker.
        IdentifyParam multi = new IdentifyParam.Builder().enableMultiIdent(true).setPartialResultTimerMs(500)
                .setMaxResults(1).build();
        // Alice speaks 0 to 1 s, then 500 ms of silence, then bob from 1.5 s to 2.5 s, which is
        // the interval checked below for the second speaker.
        Events e = identify(id, both, multi, source(voice(200, 3000, 1000, 500), voice(1000, 6000, 1000, 0)));
        // With the partial-result timer, the first result arrives before the end and is not final.
        assertFalse(e.results.get(0).isFinal());
        List<NVSLResult.Speaker> speakers = e.results.get(e.results.size() - 1).getSpeakers();
        assertEquals(2, speakers.size());
        assertEquals("alice_v", speakers.get(0).getIdentEntries().get(0).voiceId);
        assertEquals(1, speakers.get(0).getIdentEntries().size());
        assertEquals(new NVSLResult.Interval(1.5f, 2.5f), speakers.get(1).getIntervals().get(0));

        // A zero-length tone followed by 1000 ms of silence gives audio with no speech.
        e = identify(id, both, multi, source(voice(200, 0, 0, 1000)));
        assertEquals(reason(2), e.log.toString());

        // The voiceprints were made under "cs", so an identifier with the "other" set refuses
        // them.
        e = identify(identifier(new NVSLConfig.Builder("other").build()), both, multi, source(voice(200, 3000, 500, 0)));
        assertEquals(reason(3), e.log.toString());

        // This source is never stopped, so the identification ends only when stopListening is
        // called.
        FeedSource open = new FeedSource();
        Events stopped = new Events();
        id.startIdentification(open, both, stopped, stopped);
        open.feed(voice(1000, 6000, 500, 0), 0);
        // The first update shows that audio is being processed before the stop is requested.
        waitFor(() -> !stopped.updates.isEmpty());
        id.stopListening();
        waitFor(() -> stopped.done);
        assertEquals("bob_v", stopped.results.get(0).getSpeakers().get(0).getIdentEntries().get(0).voiceId);

        Events canceled = new Events();
        id.startIdentification(new FeedSource(), both, canceled, canceled);
        id.cancel();
        // Cancelling reports its error before cancel returns, so no wait is needed.
        assertEquals(reason(0), canceled.log.toString());
    }
}
