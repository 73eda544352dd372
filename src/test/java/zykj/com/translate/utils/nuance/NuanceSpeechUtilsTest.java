package zykj.com.translate.utils.nuance;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotec.speechkit.DetectionType;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cloudgateway.CloudGateway;
import tonecode.ToneCode;
import zykj.com.translate.Config;
import zykj.com.translate.utils.SpeechSupport;

@RunWith(RobolectricTestRunner.class)
public class NuanceSpeechUtilsTest {
    private final SpeechSupport.Speaker speaker = new SpeechSupport.Speaker();
    private final List<String> heard = new ArrayList<String>();
    private final NuanceSpeechUtils.OnNuanceCallBack callBack = new NuanceSpeechUtils.OnNuanceCallBack() {
        @Override
        public void onBack(String text) {
            heard.add(text);
        }
    };
    private NuanceSpeechUtils nuance;
    /**
     * Counts onBack calls from every speak in the test; a test that speaks twice would need to
     * wait for 2.
     */
    private int finished;

    @Before
    public void setUp() {
        // CloudGateway.start() starts the listener only once and returns the same port on later
        // calls, so every test shares one gateway.
        Config.NUANCE_HOST = CloudGateway.host();
        Config.NUANCE_PORT = CloudGateway.start();
        Config.NUANCE_APP_KEY = "key";
        Config.NAUANCE_LANGUAGE = "jpn-JPN";
        Config.NAUANCE_LANGUAGE_FROM = "eng-USA";
        nuance = NuanceSpeechUtils.getInstances(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        speaker.close();
        ShadowAudioRecord.clearSource();
    }

    private void speak(String text) {
        nuance.speak(text, new NuanceSpeechUtils.OnNuanceFinishCallBack() {
            @Override
            public void onBack() {
                finished++;
            }
        });
    }

    @Test
    public void speaksTheTextAndCallsBackWhenDone() throws Exception {
        speak("good night");
        await(() -> finished == 1);
        assertEquals("good night", ToneCode.decode(speaker.played(0), 16000));
    }

    @Test
    public void recognizesTheSpeechUntilTheStoredEndOfSpeechDetectionStopsIt() throws Exception {
        // With Short detection recognition stops on its own after the speech, so no stopRecording
        // call is needed.
        Hawk.put("NUANCE_VS", DetectionType.Short);
        SpeechSupport.hear("good morning");
        nuance.recognize(callBack);
        await(() -> !heard.isEmpty());
        assertEquals("[good morning]", heard.toString());
    }

    @Test
    public void failuresStillEndTheSpeakingAndGiveNoText() throws Exception {
        // recording until stopRecording (no end-of-speech detection) hears no speech
        Hawk.put("NUANCE_VS", DetectionType.None);
        AtomicInteger quiet = SpeechSupport.hear("");
        nuance.recognize(callBack);
        // hear("") gives 0.3 s of quiet and then more quiet; waiting for more than 16000 quiet
        // samples, one second at 16 kHz, ensures recording has run well past any speech before it
        // is stopped.
        await(() -> quiet.get() > 16000);
        // With detection set to None, only this call ends the recording; the gateway then finds no
        // tone code and answers with a query error.
        nuance.stopRecording();
        await(() -> ShadowLog.getLogsForTag("NuanceSpeechUtils").size() > 0);
        // The gateway's error text "No speech recognized in the audio" reaches the log after the
        // "recognize error" prefix.
        assertTrue(ShadowLog.getLogsForTag("NuanceSpeechUtils").get(0).msg
                .startsWith("recognize error No speech recognized"));
        assertEquals(0, heard.size());

        // a cloud refusing the app key: the callback still comes, with nothing played
        Config.NUANCE_APP_KEY = "";
        speak("refused");
        // finished is still 0 from the first half of this test, so 1 means the refused speak
        // called back once.
        await(() -> finished == 1);
        // No track was written at all, not even an empty one.
        assertEquals(0, speaker.tracks());
    }
}
