/*
 * Exercises KDXFUtils speaking and listening, creating the iFlytek SpeechUtility before each test.
 * SpeechSupport.Speaker records what each audio track plays, and SpeechSupport.hear feeds
 * tone-coded speech to the microphone. Spoken text is checked by decoding the played samples with
 * ToneCode, and heard text by what the callback collects. Progress and errors are read from
 * ShadowLog entries under the tags KDXFUtils logs with.
 */
package zykj.com.translate.utils.kdxf;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.iflytek.cloud.SpeechUtility;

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

import tonecode.ToneCode;
import zykj.com.translate.Config;
import zykj.com.translate.utils.SpeechSupport;

@RunWith(RobolectricTestRunner.class)
public class KDXFUtilsTest {
    /**
     * A new Speaker is registered with ShadowAudioTrack for each test instance; tearDown removes
     * it so tracks of one test do not land in another's speaker.
     */
    private final SpeechSupport.Speaker speaker = new SpeechSupport.Speaker();
    private final List<String> heard = new ArrayList<String>();
    private final KDXFUtils.OnKDXFCallback callback = new KDXFUtils.OnKDXFCallback() {
        @Override
        public void onCallBack(String content) {
            heard.add(content);
        }
    };

    @Before
    public void setUp() {
        SpeechUtility.createUtility(RuntimeEnvironment.getApplication(), "appid=test");
    }

    @After
    public void tearDown() {
        speaker.close();
        // Clears the microphone source so a later test does not read this test's samples.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void speaksTheTextWithTheVoiceAndCallsBackOnceItIsSpoken() throws Exception {
        Config.KDXF_VOICE_NAME = "xiaoyan";
        // One-element arrays, because the anonymous callback can only change state it reaches
        // through final references.
        final int[] backs = {0};
        final long[] spokenAtBack = {-1};
        KDXFUtils.getInstance(RuntimeEnvironment.getApplication()).speak("你好", new KDXFUtils.OnKDXFFinishCallback() {
            @Override
            public void onBack() {
                backs[0]++;
                // Snapshot of how many progress entries were logged by the time onBack ran.
                spokenAtBack[0] = progressReports();
            }
        }, "50");
        await(() -> backs[0] > 0);
        assertEquals("你好", ToneCode.decode(speaker.played(0), 16000));
        // not as the speech begins: after all of it has been spoken
        assertTrue(spokenAtBack[0] > 0);
        // The count after the wait equals the snapshot, so no progress was logged after onBack; it
        // came only once the speech was done.
        assertEquals(progressReports(), spokenAtBack[0]);
        // Waiting and idling the main looper once more gives a second onBack the chance to arrive;
        // the count must still be 1.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, backs[0]);
    }

    private static long progressReports() {
        // Counts the "onSpeakProgress" messages logged under the tag KDXFUtils uses.
        return ShadowLog.getLogsForTag("---------KDXFUtils>>").stream().filter(l -> l.msg.equals("onSpeakProgress")).count();
    }

    @Test
    public void listensForTheTextSpokenIntoTheMicrophoneDroppingTheLastSegment() throws Exception {
        SpeechSupport.hear("hello world");
        // The one-argument listen is given its language through Config.KDXF_FROM here, while the
        // other test passes language and accent directly.
        Config.KDXF_FROM = "en_us";
        KDXFUtils.getInstance(RuntimeEnvironment.getApplication()).listen(callback);
        await(() -> !heard.isEmpty());
        // the last ("ls") result holds only the closing "." and gives no text
        assertEquals("[hello world]", heard.toString());
    }

    @Test
    public void noSpeechIsAnErrorWithNoText() throws Exception {
        SpeechSupport.hear("");
        KDXFUtils.getInstance(RuntimeEnvironment.getApplication()).listen("zh_cn", "mandarin", callback);
        // No speech gives no callback, so the error is seen only in the "kdxf" log; after any
        // onError appears, the exact message with code 10118 is checked.
        await(() -> ShadowLog.getLogsForTag("kdxf").stream().anyMatch(l -> l.msg.startsWith("onError")));
        assertTrue(ShadowLog.getLogsForTag("kdxf").stream().anyMatch(l -> l.msg.equals("onError您好像没有说话哦10118")));
        assertEquals(0, heard.size());
    }
}
