/*
 * Opens IMGEditActivity with the extras that PhotographAcitivty sends, then checks cropping,
 * recognition, translation, the stored keys and the translate button. Before each test, setUp
 * empties two Config credentials and saves an 英语 to 中文 pair in Hawk. The open helper assembles the
 * Intent, drag sends a down-move-move-up gesture, and until keeps the main looper running while
 * answers arrive from other threads. Pictures come from PhotoTests.picture in a temporary folder.
 */
package zykj.com.translate.activity;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import webservices.WebServices;
import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.utils.SPUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zykj.com.translate.activity.PhotoTests.until;

/** The picture screen of the photo translation, from the Intent PhotographAcitivty sends. */
@RunWith(RobolectricTestRunner.class)
public class IMGEditActivityTest {
    /**
     * Holds the generated PNG files and is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        WebServices.start();
        // The credentials start empty, so the tests can see what the activity loads into them and
        // stores.
        Config.BAIDU_APP_ID = "";
        Config.BAIDU_APP_SECRET = "";
        // the pair PhotographAcitivty saves
        Hawk.put("from_key", "英语");
        Hawk.put("to_key", "中文");
    }

    private static IMGEditActivity open(File pic, boolean rotate) {
        // A null file gives a null "pic" extra, which is the case covered by the missing picture
        // test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMGEditActivity.class)
                .putExtra("pic", pic == null ? null : pic.getAbsolutePath());
        // "rotate" is added only when asked for, so its absence, not a false value, marks an
        // unturned picture.
        if (rotate) {
            intent.putExtra("rotate", true);
        }
        return Robolectric.buildActivity(IMGEditActivity.class, intent).setup().get();
    }

    private static void drag(View view, float fromX, float toX, float y) {
        // All events share the down time t, with event times 10 ms apart; the first move goes to
        // the midpoint so the gesture passes through intermediate positions.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static String text(IMGEditActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cropsRecognisesAndTranslatesTheRotatedPhoto() throws Exception {
        IMGEditActivity activity = open(PhotoTests.picture(folder.getRoot(), "photo text", true), true);
        // The crop view is the first child of fl_picture.
        View crop = ((FrameLayout) activity.findViewById(R.id.fl_picture)).getChildAt(0);
        // the picture, 240 x 40 once turned, fills the width between 16 px margins: x 16 to 304
        float y = crop.getHeight() / 2f;
        // the frame dragged past the picture's left edge springs back onto it
        drag(crop, 160, 20, y);
        // Lets whatever the first drag scheduled on the main looper run through 300 ms of clock
        // before the second drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // then its right edge dragged to the middle: the frame the user leaves is the left half
        drag(crop, 303, 160, y);
        activity.findViewById(R.id.tv_translate).performClick();

        // The result text starts with "[" once the translation arrives, e.g. "[zh] photo".
        until(() -> text(activity, R.id.tv_result).startsWith("["));
        // "photo text" is 10 characters of 24 px, 240 px wide; the left half, 120 px, holds the
        // first 5 characters, "photo".
        assertEquals("photo", text(activity, R.id.tv_original));
        assertEquals("[zh] photo", text(activity, R.id.tv_result));
        // The saved source 英语 becomes the code "en".
        assertEquals("en", Config.FROM);
        // An OCR id was stored during the run; the check uses an empty default.
        assertNotEquals("", SPUtils.getString(activity, "OCRAppId", ""));
        // The id loaded into Config matches the one saved in the preferences.
        assertEquals(Config.BAIDU_APP_ID, SPUtils.getString(activity, "baiduAppId"));
        assertTrue(activity.findViewById(R.id.tv_translate).isEnabled());
    }

    @Test
    public void staleKeysAreReplacedAndTheRequestRepeated() throws Exception {
        // Every key starts as "retired", both in the preferences and in Config, so the test can
        // see each one replaced.
        SPUtils.putString(RuntimeEnvironment.getApplication(), "OCRAppId", "retired");
        SPUtils.putString(RuntimeEnvironment.getApplication(), "baiduAppId", "retired");
        SPUtils.putString(RuntimeEnvironment.getApplication(), "baidufanyiLimit", "1000");
        Config.BAIDU_APP_ID = "retired";
        Config.BAIDU_APP_SECRET = "retired";
        IMGEditActivity activity = open(PhotoTests.picture(folder.getRoot(), "Hi 2", false), false);
        activity.findViewById(R.id.tv_translate).performClick();

        until(() -> text(activity, R.id.tv_result).startsWith("["));
        // A full answer still arrives, which shows the request was repeated once the keys were
        // replaced.
        assertEquals("[zh] Hi 2", text(activity, R.id.tv_result));
        assertNotEquals("retired", SPUtils.getString(activity, "OCRAppId"));
        assertNotEquals("retired", Config.BAIDU_APP_ID);
    }

    @Test
    public void missingPictureShowsTheTipAndCannotTranslate() {
        IMGEditActivity activity = open(null, false);
        // Without a picture the tip is shown and translate stays disabled.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_tip).getVisibility());
        assertFalse(activity.findViewById(R.id.tv_translate).isEnabled());
    }
}
