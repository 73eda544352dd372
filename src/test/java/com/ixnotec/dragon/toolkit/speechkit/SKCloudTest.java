package com.ixnotec.dragon.toolkit.speechkit;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.FeedSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.NcsAsrSpec;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tonecode.ToneCode;

@RunWith(RobolectricTestRunner.class)
public class SKCloudTest {

    private static Callable<Boolean> size(final List<?> list, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.size() >= n;
            }
        };
    }

    @Test
    public void recognizesToneCodedSpeechFromAPcmFileAfterItsPrompt() throws Exception {
        short[] speech = ToneCode.encode("call home", 16000);
        short[] pcm = new short[speech.length + 16000 * 2];
        System.arraycopy(speech, 0, pcm, 4800, speech.length);
        File file = File.createTempFile("speech", ".pcm");
        byte[] bytes = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            bytes[2 * i] = (byte) pcm[i];
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();

        CloudServices cloud = CloudTestSupport.cloud();
        NcsAsrSpec spec = new NcsAsrSpec("commands", "eng-USA");
        spec.setDictationType("Dictation");
        final List<String> events = new ArrayList<String>();
        SKCloudRecognizer recognizer = SKFactory.createCloudRecognizer(cloud, spec.createRecogSpec(),
                SKCloudRecognizer.EndPointerTypes.LONG, file.getPath(), false, new SKCloudRecognizer.Listener() {
                    @Override
                    public void onListeningStart(SKCloudRecognizer sender) {
                        events.add("listening");
                    }

                    @Override
                    public void onListeningStop(SKCloudRecognizer sender) {
                        events.add("stopped");
                    }

                    @Override
                    public void onResult(SKCloudRecognizer sender, CloudRecognitionResult result) {
                        events.add(result.getDictionary().getSequence("choices").getDictionary(0)
                                .getString("trans").value);
                    }

                    @Override
                    public void onError(SKCloudRecognizer sender, CloudRecognitionError error) {
                        events.add("error " + error);
                    }
                });
        FeedSource beep = new FeedSource();
        beep.feed(new short[1600], 0);
        beep.stopRecording();
        SKPrompt.Composite prompt = new SKPrompt.Composite();
        prompt.addPrompt(new SKPrompt.SourceAudio(beep));
        prompt.addPrompt(new SKPrompt() {
            @Override
            protected void onStart() {
                events.add("prompt");
                done();
            }

            @Override
            protected void onCancel() {
            }
        });
        recognizer.setPrompt(SKCloudRecognizer.PromptTypes.START_LISTENING, prompt);
        recognizer.start();
        await(size(events, 4));
        // the end of speech stops listening, the cloud's answer follows
        assertEquals("[prompt, listening, stopped, call home]", events.toString());
        cloud.release();
        file.delete();
    }

    @Test
    public void stopListeningDuringTheStartPromptCancelsItAndAFinishedPromptMayStartAgain() throws Exception {
        File file = File.createTempFile("silence", ".pcm");
        new FileOutputStream(file).close();
        CloudServices cloud = CloudTestSupport.cloud();
        NcsAsrSpec spec = new NcsAsrSpec("commands", "eng-USA");
        spec.setDictationType("Dictation");
        final List<String> events = new ArrayList<String>();
        SKCloudRecognizer recognizer = SKFactory.createCloudRecognizer(cloud, spec.createRecogSpec(),
                SKCloudRecognizer.EndPointerTypes.NONE, file.getPath(), false, new SKCloudRecognizer.Listener() {
                    @Override
                    public void onListeningStart(SKCloudRecognizer sender) {
                        events.add("listening");
                    }

                    @Override
                    public void onListeningStop(SKCloudRecognizer sender) {
                        events.add("stopped");
                    }

                    @Override
                    public void onResult(SKCloudRecognizer sender, CloudRecognitionResult result) {
                    }

                    @Override
                    public void onError(SKCloudRecognizer sender, CloudRecognitionError error) {
                    }
                });
        SKPrompt held = new SKPrompt() {
            @Override
            protected void onStart() {
                events.add("prompt");
            }

            @Override
            protected void onCancel() {
                events.add("cancelled");
            }
        };
        recognizer.setPrompt(SKCloudRecognizer.PromptTypes.START_LISTENING, held);
        recognizer.start();
        await(size(events, 1));
        recognizer.stopListening();
        held.done();
        assertEquals("[prompt, stopped, cancelled]", events.toString());
        cloud.release();
        file.delete();

        // the same prompt twice in a composite, and a vibration started again after a cancel
        events.clear();
        SKPrompt twice = new SKPrompt() {
            @Override
            protected void onStart() {
                events.add("twice");
                done();
            }

            @Override
            protected void onCancel() {
            }
        };
        SKPrompt.Composite composite = new SKPrompt.Composite();
        composite.addPrompt(twice);
        composite.addPrompt(twice);
        SKPrompt.Listener finished = new SKPrompt.Listener() {
            @Override
            public void onFinished(SKPrompt prompt) {
                events.add("finished");
            }
        };
        composite.start(finished);
        SKPrompt.Vibrate vibrate = new SKPrompt.Vibrate(RuntimeEnvironment.getApplication(), 100);
        vibrate.start(finished);
        vibrate.cancel();
        vibrate.start(finished);
        assertEquals("[twice, twice, finished]", events.toString());
        await(size(events, 4));
    }

    @Test
    public void speaksQueuedStringsInTurnAndFailsARequestTheCloudRefuses() throws Exception {
        CloudConfig config = CloudTestSupport.appKeyConfig().build();
        CloudServices cloud = CloudServices.createCloudServices(CloudTestSupport.context(), config);
        final List<String> events = new ArrayList<String>();
        SKCloudVocalizer vocalizer = SKFactory.createCloudVocalizer(cloud, config, new SKCloudVocalizer.Listener() {
            @Override
            public void onSpeakingBegin(SKCloudVocalizer sender, Object context) {
                events.add("begin " + context);
            }

            @Override
            public void onSpeakingDone(SKCloudVocalizer sender, boolean morePending, TransactionError error,
                                       Object context) {
                events.add("done " + context + " " + morePending + (error == null ? "" : " error " + error.getType()));
            }
        });
        vocalizer.speakString("hello", false, new SKCloudVocalizer.Language("eng-USA"), "a");
        vocalizer.speakString("<speak>world</speak>", true, new SKCloudVocalizer.Voice("Samantha"), "b");
        await(size(events, 4));
        assertEquals("[begin a, done a true, begin b, done b false]", events.toString());

        Data.Dictionary input = new Data.Dictionary();
        input.put("tts_input", "no voice");
        vocalizer.speakString(new TtsSpec("NVC_TTS_CMD", new Data.Dictionary(), "TEXT_TO_READ", input,
                AudioType.SPEEX_WB), "c");
        await(size(events, 5));
        assertEquals("done c false error 3", events.get(4));
        cloud.release();
    }
}
