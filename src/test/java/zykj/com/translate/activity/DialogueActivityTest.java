/*
 * Robolectric tests of the two-sided conversation screen and its delete mode. Each test registers
 * SpeechUtility, grants the audio permission and sets the pair to Chinese→English through
 * ConfigLgUtils before building an activity. A turn is played by SpeechSupport.hear queuing the
 * words, followed by a touch-down on a side's button, a wait until the bubble appears and a
 * touch-up. Rows are checked through the list's laid-out views and, for stored state, through
 * direct queries on the dialogue and collection tables of DBHelperImp.
 */
package zykj.com.translate.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.iflytek.cloud.SpeechUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import webservices.WebServices;
import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.utils.ConfigLgUtils;
import zykj.com.translate.utils.SpeechSupport;
import zykj.com.translate.utils.db.DBHelperImp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversation (a turn on each side, the bubble's popup) and its delete mode. */
@RunWith(RobolectricTestRunner.class)
public class DialogueActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used both to seed dialogue rows before an activity loads them and to check what the screens
     * wrote.
     */
    private DBHelperImp db;

    @Before
    public void setUp() {
        WebServices.start();
        // SpeechUtility must be created before the activity uses the speech engine, and
        // RECORD_AUDIO must be granted for a held button to record.
        SpeechUtility.createUtility(app, "appid=test");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Chinese→English makes the left button dictate Chinese and the right button dictate
        // English.
        ConfigLgUtils.getInstance().configLuanguage("中文", "英语");
        db = DBHelperImp.getInstance(app);
    }

    @After
    public void tearDown() {
        // Clears the audio source the shadow recorder reads, so queued speech cannot carry over
        // into the next test.
        ShadowAudioRecord.clearSource();
    }

    /**
     * A single event at (1,1) with no meta state goes through the view's own touch handling, as a
     * finger press would.
     */
    private static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    /** Holds a side's button while the microphone hears {@code text}, then waits for {@code rows} bubbles. */
    private void say(DialogueActivity activity, int button, String text, final int rows) throws Exception {
        SpeechSupport.hear(text);
        View v = activity.findViewById(button);
        touch(v, MotionEvent.ACTION_DOWN);
        final RecyclerView rv = activity.findViewById(R.id.rv_dialogue);
        // The button stays held until the bubble count reaches rows. After release, two seconds of
        // clock let the work after the turn finish.
        PhotoTests.until(() -> rv.getAdapter().getItemCount() == rows);
        touch(v, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    private static String text(RecyclerView rv, int row, int id) {
        // Zero specs measure unbounded, and a 5000-pixel layout attaches the few rows so
        // findViewByPosition can return them.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 5000);
        return ((TextView) rv.getLayoutManager().findViewByPosition(row).findViewById(id)).getText().toString();
    }

    private void insert(int type, String from, String to) {
        // Type 0 is a left turn stored as Chinese→English, and type 1 a right turn stored as
        // English→Chinese.
        db.insert("dialogue", new String[]{"type", "languageFrom", "languageTo", "strFrom", "strTo"},
                new Object[]{type, type == 0 ? "中文" : "英语", type == 0 ? "英语" : "中文", from, to});
    }

    @Test
    public void eachSideDictatesAndItsTranslationBecomesItsBubble() throws Exception {
        DialogueActivity activity = Robolectric.buildActivity(DialogueActivity.class).setup().get();
        assertEquals("按住 说英语", ((TextView) activity.findViewById(R.id.tv_right)).getText().toString());
        say(activity, R.id.tv_left, "你好", 1);
        say(activity, R.id.tv_right, "good morning", 2);
        RecyclerView rv = activity.findViewById(R.id.rv_dialogue);
        // The translation carries the target code in brackets, as the translate service used in
        // these tests answers.
        assertEquals("[en] 你好", text(rv, 0, R.id.tv_to));
        assertEquals("中", text(rv, 0, R.id.tv_language));
        assertEquals("good morning", text(rv, 1, R.id.tv_from));
        assertEquals("[zh] good morning", text(rv, 1, R.id.tv_to));
        // A right-side turn uses view type 1, a separate bubble layout from the left side's.
        assertEquals(1, rv.getAdapter().getItemViewType(1));
        // the app's own pair is back after the right side's turn
        assertEquals("zh", Config.FROM);
        assertEquals("英语", Config.ocrTo);
        // kept: a new screen shows the conversation
        RecyclerView again = Robolectric.buildActivity(DialogueActivity.class).setup().get().findViewById(R.id.rv_dialogue);
        assertEquals(2, again.getAdapter().getItemCount());
    }

    @Test
    public void thePopupCollectsWithTheSideAndDeleteOpensTheDeleteModeAtThatRow() throws Exception {
        insert(0, "你好", "hello");
        insert(1, "thanks", "谢谢");
        DialogueActivity activity = Robolectric.buildActivity(DialogueActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv_dialogue);
        // Called only to lay the list out, so row 1's view exists for the click below.
        text(rv, 1, R.id.tv_to);
        rv.getLayoutManager().findViewByPosition(1).findViewById(R.id.iv_more).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Collecting stores the row's side type and its translation, then closes the popup.
        popup.getContentView().findViewById(R.id.collection).performClick();
        List<Map> rows = db.queryListMap("select * from collection", null);
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).get("type"));
        assertEquals("谢谢", rows.get(0).get("strTo"));
        assertFalse(popup.isShowing());

        rv.getLayoutManager().findViewByPosition(1).findViewById(R.id.iv_more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.delet).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeleteDialogueActivity.class.getName(), intent.getComponent().getClassName());
        // Delete starts DeleteDialogueActivity and passes the pressed row's position under "delp".
        assertEquals(1, intent.getIntExtra("delp", -1));
    }

    @Test
    public void theDeleteModeTogglesRowsAndDeletesTheCheckedOnes() throws Exception {
        insert(0, "一", "one");
        insert(1, "two", "二");
        insert(0, "三", "three");
        Intent intent = new Intent(app, DeleteDialogueActivity.class).putExtra("delp", 1);
        ActivityController<DeleteDialogueActivity> controller = Robolectric.buildActivity(DeleteDialogueActivity.class, intent).setup();
        DeleteDialogueActivity activity = controller.get();
        RecyclerView rv = activity.findViewById(R.id.rv_dialogue);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 5000);
        CheckBox second = rv.getLayoutManager().findViewByPosition(1).findViewById(R.id.cb_checked);
        // The row named by delp starts out checked.
        assertTrue(second.isChecked());
        // Clicking a row toggles its check: row 0 becomes checked and row 1 unchecked. The
        // re-layout rebinds the rows so the boxes show the new state.
        rv.getLayoutManager().findViewByPosition(0).performClick();
        rv.getLayoutManager().findViewByPosition(1).performClick();
        rv.layout(0, 0, 1080, 5000);
        assertTrue(((CheckBox) rv.getLayoutManager().findViewByPosition(0).findViewById(R.id.cb_checked)).isChecked());
        assertFalse(((CheckBox) rv.getLayoutManager().findViewByPosition(1).findViewById(R.id.cb_checked)).isChecked());
        // Only the checked first row is deleted. The screen finishes, and "two" and "三" remain in
        // id order.
        activity.findViewById(R.id.tv_delete).performClick();
        assertTrue(activity.isFinishing());
        List<Map> rows = db.queryListMap("select strFrom from dialogue order by id", null);
        assertEquals("[{strFrom=two}, {strFrom=三}]", rows.toString());
    }

    @Test
    public void aRefusedTranslationOrALanguageWithoutDictationAddsNoBubble() throws Exception {
        // The translate service refuses this source language, so a held left button ends in the
        // failure toast rather than a bubble.
        ConfigLgUtils.getInstance().configLuanguage("文言文", "英语");
        DialogueActivity activity = Robolectric.buildActivity(DialogueActivity.class).setup().get();
        SpeechSupport.hear("学而时习之");
        touch(activity.findViewById(R.id.tv_left), MotionEvent.ACTION_DOWN);
        PhotoTests.until(() -> "翻译失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        touch(activity.findViewById(R.id.tv_left), MotionEvent.ACTION_UP);

        // The right side's language has no dictation, so pressing its button shows the toast at
        // once and records nothing.
        ConfigLgUtils.getInstance().configLuanguage("中文", "保加利亚语");
        activity = Robolectric.buildActivity(DialogueActivity.class).setup().get();
        touch(activity.findViewById(R.id.tv_right), MotionEvent.ACTION_DOWN);
        assertEquals("该语言暂不支持听写", ShadowToast.getTextOfLatestToast());
        touch(activity.findViewById(R.id.tv_right), MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Neither attempt stored a dialogue row.
        assertEquals(0, db.queryListMap("select * from dialogue", null).size());
    }
}
