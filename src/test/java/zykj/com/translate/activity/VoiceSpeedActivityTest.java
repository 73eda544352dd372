/*
 * Exercises the voice speed setting from two sides. The personal tab of the main screen must start
 * VoiceSpeedActivity. Inside that screen, the stored option preselects its radio button, a click
 * stores and posts the new option, and the audition control writes the speed values and plays the
 * sample through the captured speaker. The test object subscribes to the default EventBus only in
 * the second test, so tearDown unregisters only when registered and always closes the speaker.
 */
package zykj.com.translate.activity;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;

import com.iflytek.cloud.SpeechUtility;
import com.ixnotec.speechkit.DetectionType;
import com.orhanobut.hawk.Hawk;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tonecode.ToneCode;
import webservices.WebServices;
import zykj.com.translate.R;
import zykj.com.translate.utils.SpeechSupport;

@RunWith(RobolectricTestRunner.class)
public class VoiceSpeedActivityTest {
    /**
     * Integer options delivered to onOption, in arrival order; the second test expects exactly
     * one, the value 1.
     */
    private final List<Integer> posted = new ArrayList<Integer>();
    private final SpeechSupport.Speaker speaker = new SpeechSupport.Speaker();

    @Subscribe
    public void onOption(Integer option) {
        // Receives every Integer posted on the default bus while this test object is registered.
        posted.add(option);
    }

    @After
    public void tearDown() {
        speaker.close();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void thePersonalTabOpensTheSpeedSetting() {
        WebServices.start();
        MainActivity2 activity = Robolectric.setupActivity(MainActivity2.class);
        activity.findViewById(R.id.rb_personal).performClick();
        // Runs the tab switch's pending main-thread work so the speed entry exists and can be
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.tv_voice_speed).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoiceSpeedActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theSavedOptionIsCheckedAPickIsSavedAndPostedAndAuditionSpeaksAtItsSpeed() throws Exception {
        SpeechUtility.createUtility(RuntimeEnvironment.getApplication(), "appid=test");
        // Option 3 is stored before the activity is built, so rb3 must start checked and rb1
        // unchecked.
        Hawk.put("option", 3);
        VoiceSpeedActivity activity = Robolectric.setupActivity(VoiceSpeedActivity.class);
        RadioButton r1 = activity.findViewById(R.id.rb1);
        RadioButton r3 = activity.findViewById(R.id.rb3);
        assertTrue(r3.isChecked());
        assertFalse(r1.isChecked());

        // Registered only after setup, so posted holds just what the click on rb1 posts.
        EventBus.getDefault().register(this);
        r1.performClick();
        assertTrue(r1.isChecked());
        assertFalse(r3.isChecked());
        assertEquals(1, (int) Hawk.<Integer>get("option"));
        assertEquals("[1]", posted.toString());
        // picking changes no speed yet
        assertFalse(Hawk.contains("KDXF_VS"));

        activity.findViewById(R.id.audition_tv).performClick();
        // Audition is what writes both speed keys: for option 1 the test expects "10" and
        // DetectionType.Short.
        assertEquals("10", Hawk.get("KDXF_VS"));
        assertEquals(DetectionType.Short, Hawk.get("NUANCE_VS"));
        String sample = "How Are You?";
        // Polls until exactly one track was played and it decodes at 16000 back to the sample
        // text.
        await(() -> speaker.tracks() == 1 && ToneCode.decode(speaker.played(0), 16000).equals(sample));
        // speed 10: each character's tones followed by a 180 ms pause
        assertEquals(sample.length() * (ToneCode.encode("a", 16000).length + 2880), speaker.played(0).length);
    }
}
