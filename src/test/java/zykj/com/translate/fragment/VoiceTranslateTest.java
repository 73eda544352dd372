/*
 * Tests voice translation in VioceActivity, reached the way the user does. setUp starts the app
 * with TranslateTabTest.start, grants the microphone permission, clicks the translate page's voice
 * button and builds VioceActivity from the intent that click started. The tests then dictate
 * through the voice input button, translate with either engine by switching
 * Config.type_of_vioce_translation, and check the speech or the refusal. tearDown closes the
 * captured speaker and clears the recorder source.
 */
package zykj.com.translate.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import tonecode.ToneCode;
import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.activity.MainActivity2;
import zykj.com.translate.activity.VioceActivity;
import zykj.com.translate.utils.ConfigLgUtils;
import zykj.com.translate.utils.SPUtils;
import zykj.com.translate.utils.SpeechSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zykj.com.translate.fragment.TranslateTabTest.noticeShown;
import static zykj.com.translate.fragment.TranslateTabTest.text;
import static zykj.com.translate.fragment.TranslateTabTest.until;

/** Voice translation, VioceActivity opened from the translate tab's voice button. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTranslateTest {
    private final SpeechSupport.Speaker speaker = new SpeechSupport.Speaker();
    private MainActivity2 main;
    private Fragment voice;
    private View page;

    @Before
    public void setUp() {
        main = TranslateTabTest.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Fragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TranslateFragment) {
                // Keeps the first child page of the translate tab, the one holding the voice
                // button.
                tab = f.getChildFragmentManager().getFragments().get(0);
            }
        }
        tab.getView().findViewById(R.id.llVoice).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric only records started activities, so the screen is built here from the same
        // intent.
        VioceActivity activity = Robolectric.buildActivity(VioceActivity.class, intent).setup().get();
        voice = activity.getSupportFragmentManager().getFragments().get(0);
        page = voice.getView();
    }

    @After
    public void tearDown() {
        speaker.close();
        ShadowAudioRecord.clearSource();
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        // A raw touch at (10, 10) on the voice input: down starts dictation and up ends it, and
        // queued main-thread work then runs.
        page.findViewById(R.id.iv_voice_input).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String translate(int type) {
        // Types 0 and 1 select the two engines named in the test below. The result is cleared
        // first so the wait cannot accept the previous text.
        Config.type_of_vioce_translation = type;
        ((android.widget.TextView) page.findViewById(R.id.tv_result)).setText("");
        page.findViewById(R.id.tv_translate).performClick();
        until("the result", () -> text(page, R.id.tv_result).length() > 0);
        return text(page, R.id.tv_result);
    }

    @Test
    public void dictatesTranslatesWithBaiduAndYoudaoAndSpeaks() {
        // The phrase the dictation is expected to put into ed_original.
        SpeechSupport.hear("你好");
        touch(MotionEvent.ACTION_DOWN);
        until("the dictation", () -> text(page, R.id.ed_original).equals("你好"));
        touch(MotionEvent.ACTION_UP);
        // Lets a second of delayed work after the release run before translating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("[en] 你好", translate(0));
        // The type 0 translation must have fetched and stored a Baidu key.
        assertNotNull("Baidu's key fetched", SPUtils.getString(main, "baiduAppId"));
        assertEquals("[en] 你好", translate(1));
        page.findViewById(R.id.iv_pronunciation).performClick();
        until("the speech", () -> speaker.tracks() == 1 && ToneCode.decode(speaker.played(0), 16000).equals("[en] 你好"));
    }

    @Test
    public void noDictationForALanguageWithoutOneAndNoYoudaoForARefusedPair() {
        // A source language without dictation, so pressing the input only shows a toast.
        ConfigLgUtils.getInstance().configLuanguage("保加利亚语", "中文");
        touch(MotionEvent.ACTION_DOWN);
        assertEquals("该语言暂不支持听写", ShadowToast.getTextOfLatestToast());
        touch(MotionEvent.ACTION_UP);
        ((android.widget.EditText) page.findViewById(R.id.ed_original)).setText("здравей");
        // Type 1 with this pair must show the notice instead of a result.
        Config.type_of_vioce_translation = 1;
        page.findViewById(R.id.tv_translate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(noticeShown(voice.getFragmentManager()));
    }
}
