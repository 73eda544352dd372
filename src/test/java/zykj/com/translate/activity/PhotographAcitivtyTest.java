/*
 * Exercises PhotographAcitivty on Robolectric's shadow camera and external storage: taking a
 * picture, picking one from the gallery, the language pair dialog, the torch, and the OCR key
 * fetch at start-up. open stores an "OCRAppId" value before building the screen, and the last test
 * builds it without one to cover the fetch. Results are read from the Intents Robolectric records,
 * from Hawk, from Config and from view texts. The dialog tests find the dialog's RecyclerView with
 * find and lay it out 2000 px tall, so every row is bound before a position is clicked.
 */
package zykj.com.translate.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import webservices.WebServices;
import zykj.com.translate.R;
import zykj.com.translate.utils.SPUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zykj.com.translate.activity.PhotoTests.until;

/** The camera screen of the photo translation. */
@RunWith(RobolectricTestRunner.class)
public class PhotographAcitivtyTest {
    /**
     * Holds the file handed back as the gallery pick.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        WebServices.start();
        // The taken picture is written under external storage, so it is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static PhotographAcitivty open() {
        // Stores an OCR id before building the screen; the missing key test shows that without one
        // the screen fetches a key and finishes.
        SPUtils.putString(org.robolectric.RuntimeEnvironment.getApplication(), "OCRAppId", "15836201");
        return Robolectric.buildActivity(PhotographAcitivty.class).setup().get();
    }

    @Test
    public void takenPictureOpensTheEditorRotated() {
        PhotographAcitivty activity = open();
        // Pressing the shutter only asks for autofocus; invoking the focus callback with success
        // is what continues to the capture.
        activity.findViewById(R.id.rb_take_pic).performClick();
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(IMGEditActivity.class.getName(), editor.getComponent().getClassName());
        String pic = editor.getStringExtra("pic");
        // A camera picture is saved to a fixed path, zykj/aa.jpg, under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "zykj/aa.jpg").getAbsolutePath(), pic);
        assertTrue(new File(pic).isFile());
        // Camera pictures carry rotate=true; gallery picks carry no rotate extra at all.
        assertTrue(editor.getBooleanExtra("rotate", false));
    }

    @Test
    public void galleryPickOpensTheEditorWithItsPath() throws Exception {
        PhotographAcitivty activity = open();
        activity.findViewById(R.id.rb_album).performClick();
        // The pick is started for a result, so it is read from Robolectric's for-result record.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        File file = folder.newFile("chosen.jpg");
        // Returns a file Uri as the pick result; its absolute path becomes the "pic" extra.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(IMGEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), editor.getStringExtra("pic"));
        assertFalse(editor.hasExtra("rotate"));
    }

    @Test
    public void pairPickerChangesTheTargetAndSavesThePair() throws Exception {
        PhotographAcitivty activity = open();
        activity.findViewById(R.id.ll_to).performClick();
        // The pair dialog is added as a fragment through the fragment manager, so the test waits
        // until it is attached.
        until(() -> activity.getSupportFragmentManager().getFragments().size() > 0);
        View dialog = activity.getSupportFragmentManager().getFragments().get(0).getView();
        RecyclerView list = find(dialog, RecyclerView.class);
        // rows: header, the pair, header, 中文, 英语, 粤语, 文言文, 日语; a tall layout shows them all
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        list.findViewHolderForAdapterPosition(8).itemView.performClick();
        assertEquals("日语", ((TextView) activity.findViewById(R.id.tv_to)).getText().toString());
        assertEquals("日语", Hawk.get("to_key"));
        // Picking 日语 shows it as the target, saves it under "to_key" and sets Config.TO to "jp".
        assertEquals("jp", zykj.com.translate.Config.TO);

        // After the swap 日语 is the source and the saved target is 中文.
        activity.findViewById(R.id.iv_exchange).performClick();
        assertEquals("日语", ((TextView) activity.findViewById(R.id.tv_from)).getText().toString());
        assertEquals("中文", Hawk.get("to_key"));
    }

    @Test
    public void autoDetectStaysTheSourceOnEitherSwap_dialogSwapMovesTheMarker() throws Exception {
        // The static pair is set before the screen reads it; the finally block puts 中文 and 英语 back
        // for later tests in the same JVM.
        zykj.com.translate.Config.ocrFrom = "自动检测";
        zykj.com.translate.Config.ocrTo = "英语";
        try {
            PhotographAcitivty activity = open();
            // The screen's own swap leaves 自动检测 as the source.
            activity.findViewById(R.id.iv_exchange).performClick();
            assertPair(activity, "自动检测", "英语");
            activity.findViewById(R.id.ll_from).performClick();
            until(() -> activity.getSupportFragmentManager().getFragments().size() > 0);
            View dialog = activity.getSupportFragmentManager().getFragments().get(0).getView();
            // The dialog's swap keeps 自动检测 as the source too, and the saved target stays 英语.
            dialog.findViewById(R.id.ib_exchange).performClick();
            assertPair(activity, "自动检测", "英语");
            assertEquals("英语", Hawk.get("to_key"));

            // with 中文 as the source the swap moves the edited side and its marker to the target
            RecyclerView list = find(dialog, RecyclerView.class);
            list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 320, 2000);
            list.findViewHolderForAdapterPosition(4).itemView.performClick();
            dialog.findViewById(R.id.ib_exchange).performClick();
            assertPair(activity, "英语", "中文");
            assertEquals(View.GONE, dialog.findViewById(R.id.left_point).getVisibility());
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.right_point).getVisibility());
        } finally {
            zykj.com.translate.Config.ocrFrom = "中文";
            zykj.com.translate.Config.ocrTo = "英语";
        }
    }

    private static void assertPair(Activity activity, String from, String to) {
        assertEquals(from, ((TextView) activity.findViewById(R.id.tv_from)).getText().toString());
        assertEquals(to, ((TextView) activity.findViewById(R.id.tv_to)).getText().toString());
    }

    /**
     * Depth-first search: it returns the view itself if it matches, otherwise the first match
     * among its children in order, and null if there is none.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void lightingButtonTogglesTheTorch() {
        PhotographAcitivty activity = open();
        // The camera is read from the activity's mCamera field by reflection, so its shadow
        // parameters can be checked.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        activity.findViewById(R.id.rb_lighting).performClick();
        // The first press sets torch mode, and the second turns the flash off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        activity.findViewById(R.id.rb_lighting).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        // The notice is the latest toast after the torch is turned off.
        assertEquals("拍照或退出该页面后灯光会自动关闭", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingOcrKeyIsFetchedAndTheScreenClosesEitherWay() throws Exception {
        // The controller is built but not set up, so the activity reference exists before onCreate
        // runs inside withoutServer.
        ActivityController<PhotographAcitivty> controller = Robolectric.buildActivity(PhotographAcitivty.class);
        PhotographAcitivty activity = controller.get();
        PhotoTests.withoutServer(() -> {
            // With the http proxy pointed at a closed port, the key request fails.
            controller.setup();
            until(activity::isFinishing);
        });
        // The screen finishes even though the fetch failed, and no key is stored.
        assertNull(SPUtils.getString(activity, "OCRAppId"));

        // With the proxy restored, a second screen fetches the key and stores it before finishing.
        PhotographAcitivty second = Robolectric.buildActivity(PhotographAcitivty.class).setup().get();
        until(second::isFinishing);
        assertNotNull(SPUtils.getString(second, "OCRAppId"));
    }
}
