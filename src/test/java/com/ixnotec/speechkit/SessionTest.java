/*
 * Drives a speech Session end to end against a gateway started in-process, with samples that
 * ToneCode.encode builds from text. Microphone input comes from ShadowAudioRecord fed by a Mic.
 * File input is a temporary file of 16-bit little-endian PCM. Every listener callback and every
 * earcon play appends a line to the shared events list. The tests poll that list with
 * await(heard(...)) and compare it, whole or filtered by only(...), with the expected order. Some
 * tests call transaction callbacks directly to feed answers the gateway would not give. tearDown
 * releases the last session's cloud services, deletes the temporary files and clears the audio
 * source.
 */
package com.ixnotec.speechkit;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cloudgateway.CloudGateway;
import tonecode.ToneCode;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * The log shared by the transaction listener and the earcon listener; heard and only read it.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Keyed by identity, so a player callback is labelled only when it passes the very Audio
     * instance that options() gave to setEarcons.
     */
    private final Map<Audio, String> earcons = new IdentityHashMap<Audio, String>();
    /**
     * Temporary audio files made by audio(), deleted in tearDown.
     */
    private final List<File> files = new ArrayList<File>();
    /**
     * The session last built by session(); tearDown releases only this one, so tests that build a
     * second session release the first themselves.
     */
    private Session session;
    /**
     * The last Recognition delivered to the listener, kept for the file test's detail checks.
     */
    private Recognition recognition;

    @After
    public void tearDown() {
        // session is null when a test never built one.
        if (session != null) {
            ((SessionImpl) session).getCloudServices().release();
        }
        for (File f : files) {
            f.delete();
        }
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recognizesSpeechFromTheMicrophoneForAServiceBetweenItsEarcons() throws Exception {
        // The microphone delivers 300 ms of zeros, then the tones for the text, then zeros for as
        // long as it is read.
        ShadowAudioRecord.setSource(new Mic(speech("hello world")));
        // Short detection plus earcons: recording and the stop earcon are driven by the
        // end-pointer, not by the test.
        Transaction t = session(new byte[]{1}).recognizeWithService("notes", null,
                options(DetectionType.Short, true), listener);
        // The player listener is attached right after the transaction is created, before anything
        // is awaited.
        listenToEarcons(t);
        // Both the result and the stop earcon are awaited, so the two filtered sequences below are
        // complete before they are compared.
        await(heard("success"));
        await(heard("end stop"));
        // recording waits for the start earcon; the end of speech stops it
        assertEquals("[begin start, end start, started, finished, begin stop, end stop]",
                only("begin", "end", "started", "finished").toString());
        assertEquals("[recognition hello world, interpretation notes/eng-USA/hello world, "
                        + "response {\"context_tag\":\"notes\",\"language\":\"eng-USA\",\"literal\":\"hello world\","
                        + "\"appserver_data\":{}}, success]",
                only("recognition", "interpretation", "response", "success").toString());
    }

    @Test
    public void recognizesTheSpeechOfAFileUntilItsEnd() throws Exception {
        // 300 ms of leading silence followed by the tones for the text.
        short[] pcm = speech("call home");
        // No detection, so recording runs until the audio file is used up.
        session(new byte[]{1}).recognize(audio(pcm), options(DetectionType.None, false), listener);
        await(heard("success"));
        // the file's end ends the recording
        assertEquals("[started, finished, recognition call home, success]", events.toString());
        // binary dictation results: a word a token, timed within the audio
        RecognizedPhrase phrase = recognition.getDetails().get(0);
        // The phrase is read as a list of tokens; subList over its whole size gives one entry per
        // word.
        assertEquals("[call, home]", phrase.subList(0, phrase.size()).toString());
        // pcm.length / 16 turns samples at 16 kHz into milliseconds, for example 16000 samples
        // into 1000 ms, so each token's end must lie within the audio.
        assertEquals(true, phrase.get(0).getEndTime() <= phrase.get(1).getStartTime()
                && phrase.get(1).getEndTime() <= pcm.length / 16);
    }

    @Test
    public void stopRecordingEndsTheSpeechAndCancelEndsTheTransaction() throws Exception {
        final Mic mic = new Mic(speech("yes"));
        ShadowAudioRecord.setSource(mic);
        Transaction t = session(new byte[]{1}).recognize(options(DetectionType.None, false), listener);
        // Waits until the whole utterance plus 3200 samples, 200 ms of silence at 16 kHz, has been
        // read, so the speech is fully recorded before recording is stopped by hand.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mic.position > mic.pcm.length + 3200;
            }
        });
        // Runs the callbacks posted to the main looper before stopRecording is called.
        shadowOf(Looper.getMainLooper()).idle();
        // With DetectionType.None nothing else ends the recording; stopRecording ends it.
        t.stopRecording();
        await(heard("success"));
        assertEquals("[started, finished, recognition yes, success]", events.toString());

        events.clear();
        // A second transaction on the same session, this time with earcons, is cancelled while
        // recording.
        ShadowAudioRecord.setSource(new Mic(speech("no")));
        t = session.recognize(options(DetectionType.None, true), listener);
        listenToEarcons(t);
        await(heard("started"));
        t.cancel();
        await(heard("end cancel"));
        // no stop earcon and no result: the cancel earcon follows the error
        assertEquals("[begin start, end start, started, finished, "
                + "error RecognitionException The transaction was cancelled / , begin cancel, end cancel]",
                events.toString());
    }

    @Test
    public void aServiceTransactionGivesTheServiceAnswer() throws Exception {
        // The JSON object travels as the service's data and comes back under appserver_data in the
        // response.
        JSONObject data = new JSONObject();
        data.put("city", "Paris");
        // A service transaction without audio, so the interpretation's literal is empty.
        session(new byte[]{1}).transactionWithService("weather", data, options(DetectionType.None, false), listener);
        await(heard("success"));
        assertEquals("[interpretation weather/eng-USA/, response {\"context_tag\":\"weather\",\"language\":\"eng-USA\","
                + "\"literal\":\"\",\"appserver_data\":{\"city\":\"Paris\"}}, success]", events.toString());
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        // no speech in the audio: the gateway's query error
        session(new byte[]{1}).recognize(audio(new short[16000]), options(DetectionType.None, false), listener);
        await(heard("error"));
        assertEquals("[started, finished, error RecognitionException No speech recognized in the audio / "
                + "Verify network connection and that your parameters are set properly]", events.toString());
        ((SessionImpl) session).getCloudServices().release();

        // a gateway refusing the connection
        events.clear();
        // An empty app key makes the gateway refuse the connection; t is kept for the direct
        // callback below.
        Transaction t = session(new byte[0]).transactionWithService("weather", new JSONObject(),
                options(DetectionType.None, false), listener);
        await(heard("error"));
        // The suggestion is null here and is printed as such by the listener.
        assertEquals("[error ServerException not authorized / null]", events.toString());

        // a service answer without its literal can't be interpreted
        events.clear();
        Data.Dictionary answer = new Data.Dictionary();
        answer.put("context_tag", "weather");
        answer.put("language", "eng-USA");
        Data.Dictionary contents = new Data.Dictionary();
        contents.put("appserver_results", answer);
        ((ServiceTransaction) t).onTransactionResult(null, new TransactionResult(contents, true), true);
        assertEquals("[error ServerException The service results hold no literal / Check your request parameters]",
                events.toString());
    }

    @Test
    public void aFailedTransactionStopsTheMicrophone() throws Exception {
        // a final answer that can't be interpreted, while recording without detection
        ShadowAudioRecord.setSource(new Mic(speech("yes")));
        // Recording without detection, so only the transaction's failure can stop the microphone.
        Transaction t = session(new byte[]{1}).recognizeWithService("notes", null,
                options(DetectionType.None, false), listener);
        await(heard("started"));
        Data.Dictionary contents = new Data.Dictionary();
        // An empty appserver_results dictionary is a final answer that can't be interpreted.
        contents.put("appserver_results", new Data.Dictionary());
        ((RecogTransaction) t).onResult(new CloudRecognitionResult(contents, true));
        // onFinishedRecording arriving shows that the failure stopped the recording.
        await(heard("finished"));
        ((SessionImpl) session).getCloudServices().release();

        // a refused connection with no listener set
        events.clear();
        // With a null listener, the earcon events are the only lines that can appear.
        t = session(new byte[0]).recognize(options(DetectionType.None, true), null);
        listenToEarcons(t);
        // The stop earcon still plays to its end after the connection is refused.
        await(heard("end stop"));
    }

    /** A microphone hearing the samples, then silence. */
    private static final class Mic implements ShadowAudioRecord.AudioRecordSource {
        final short[] pcm;
        /**
         * Written by whichever thread reads the AudioRecord and read by the stop test's await
         * condition; volatile makes each new value visible there.
         */
        volatile int position;

        Mic(short[] pcm) {
            this.pcm = pcm;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                // Beyond the end of pcm the microphone yields zeros.
                data[offset + i] = position + i < pcm.length ? pcm[position + i] : 0;
            }
            // position keeps growing past the samples, which the stop test's threshold relies on.
            position += size;
            // The full size is returned on every read, so the source never signals an end.
            return size;
        }
    }

    private static short[] speech(String text) {
        short[] tones = ToneCode.encode(text, 16000);
        // 4800 samples at 16 kHz put 300 ms of silence before the tones.
        short[] pcm = new short[4800 + tones.length];
        System.arraycopy(tones, 0, pcm, 4800, tones.length);
        return pcm;
    }

    private Audio audio(short[] pcm) throws IOException {
        File file = File.createTempFile("audio", ".pcm");
        files.add(file);
        // Two bytes per sample, low byte first: 0x1234 is written as 0x34, 0x12, and -2 (0xFFFE)
        // as 0xFE, 0xFF.
        byte[] bytes = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            bytes[2 * i] = (byte) pcm[i];
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        // Audio is built from the file's path.
        return new Audio(file.getPath());
    }

    private Session session(byte[] appKey) {
        // The config points at the in-process gateway, with the given app key, SPEEX_WB audio both
        // ways and a fixed device id. Tests use {1} for a key the gateway accepts and an empty key
        // for one it refuses.
        session = Session.Factory.session(RuntimeEnvironment.getApplication(), new CloudConfig.Builder(
                CloudGateway.host(), CloudGateway.start(), "test-nmaid", appKey, AudioType.SPEEX_WB,
                AudioType.SPEEX_WB).setDeviceId("device").build());
        return session;
    }

    private Transaction.Options options(DetectionType detection, boolean withEarcons) throws IOException {
        Transaction.Options options = new Transaction.Options();
        options.setLanguage(new Language("eng-USA"));
        options.setDetection(detection);
        if (withEarcons) {
            // The names follow the order of setEarcons' arguments: start, stop, error, cancel.
            String[] names = {"start", "stop", "error", "cancel"};
            Audio[] audio = new Audio[4];
            for (int i = 0; i < 4; i++) {
                // Each call writes four new files, so each earcon is a distinct Audio instance for
                // the identity map.
                audio[i] = audio(ToneCode.encode("" + i, 16000));
                earcons.put(audio[i], names[i]);
            }
            options.setEarcons(audio[0], audio[1], audio[2], audio[3]);
        }
        return options;
    }

    private final Transaction.Listener listener = new Transaction.Listener() {
        @Override
        public void onStartedRecording(Transaction transaction) {
            events.add("started");
        }

        @Override
        public void onFinishedRecording(Transaction transaction) {
            events.add("finished");
        }

        @Override
        public void onRecognition(Transaction transaction, Recognition recognition) {
            events.add("recognition " + recognition.getText());
            // Kept so the file test can inspect the recognized words and their times.
            SessionTest.this.recognition = recognition;
        }

        @Override
        public void onInterpretation(Transaction transaction, Interpretation interpretation) {
            events.add("interpretation " + interpretation.getServiceId() + "/" + interpretation.getLanguage() + "/"
                    + interpretation.getLiteral());
        }

        @Override
        public void onServiceResponse(Transaction transaction, JSONObject response) {
            events.add("response " + response);
        }

        @Override
        public void onSuccess(Transaction transaction, String suggestion) {
            events.add("success");
        }

        @Override
        public void onError(Transaction transaction, String suggestion, TransactionException e) {
            // Lines read "error <class> <message> / <suggestion>"; a null suggestion prints as
            // "null".
            events.add("error " + e.getClass().getSimpleName() + " " + e.getMessage() + " / " + suggestion);
        }
    };

    private void listenToEarcons(Transaction transaction) {
        ((RecogTransaction) transaction).setAudioPlayerListener(new AudioPlayer.Listener() {
            @Override
            public void onBeginPlaying(AudioPlayer player, Audio audio) {
                // Audio not registered in options() would be logged as "begin null".
                events.add("begin " + earcons.get(audio));
            }

            @Override
            public void onFinishedPlaying(AudioPlayer player, Audio audio) {
                events.add("end " + earcons.get(audio));
            }
        });
    }

    private Callable<Boolean> heard(final String event) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String e : events) {
                    // Matches by prefix, so "error" matches any error line, whatever its message.
                    if (e.startsWith(event)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /** The events of the given kinds, in order. */
    private List<String> only(String... kinds) {
        List<String> list = new ArrayList<String>();
        for (String e : events) {
            // An event starting with more than one of the kinds would be added once per matching
            // kind.
            for (String kind : kinds) {
                if (e.startsWith(kind)) {
                    list.add(e);
                }
            }
        }
        return list;
    }
}
