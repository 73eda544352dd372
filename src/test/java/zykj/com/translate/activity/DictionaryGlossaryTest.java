/*
 * Drives the dictionary tab of MainActivity2 and the glossary screens under Robolectric, checking
 * both the widgets and the rows of the dictionary table after each action. The tab tests build a
 * fresh main activity through dictionary(), type a word with lookUp, and wait with
 * PhotoTests.until because the look-up answer arrives off the main thread. The glossary test seeds
 * rows directly with keep, then checks the list order, the Intent to the details screen, and the
 * delete mode. In delete mode a tap changes a row's collection flag in the database at once, and
 * after the edit button's second press the list holds only the rows still flagged.
 */
package zykj.com.translate.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import webservices.WebServices;
import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.bean.dictionary.DictionaryRecordsBean;
import zykj.com.translate.fragment.DictionaryFragment;
import zykj.com.translate.utils.db.DBHelperImp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dictionary tab's look-up and glossary button, the glossary's two modes, the details screen. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryGlossaryTest {
    /**
     * The Robolectric application, used to get the database helper that the assertions query.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DBHelperImp db;
    /**
     * Set by dictionary(), so a test can read the Intents this activity recorded; null until that
     * method runs.
     */
    private MainActivity2 main;

    @Before
    public void setUp() {
        // Started before each test, ahead of any activity being built.
        WebServices.start();
        // The helper whose dictionary table both the app code and the SQL checks below work on.
        db = DBHelperImp.getInstance(app);
    }

    /** The dictionary tab of the app's main screen. */
    private View dictionary() {
        Config.ACCESS_TOKEN = null; // a fresh start: the news token belongs to one device
        main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // Switching to the dictionary tab only queues the fragment change; the idle on the next
        // line runs it so the fragment list includes DictionaryFragment.
        main.findViewById(R.id.rb_dictionary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DictionaryFragment) {
                return f.getView();
            }
        }
        // Reached only when no attached fragment is a DictionaryFragment, so a missing tab fails
        // the test instead of returning a null view.
        throw new AssertionError("no dictionary tab");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Looks the id up in the activity's whole window, through its decor view.
     */
    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Only starts the look-up; callers wait for the answer themselves.
     */
    private void lookUp(View tab, String word) {
        ((EditText) tab.findViewById(R.id.et_word)).setText(word);
        tab.findViewById(R.id.tv_search).performClick();
    }

    @Test
    public void looksAWordUpKeepsItAddsItToTheGlossaryAndOpensTheGlossary() throws Exception {
        final View tab = dictionary();
        lookUp(tab, "Hello");
        // The result block turning visible is the sign that the answer has been shown.
        PhotoTests.until(() -> tab.findViewById(R.id.ll_result).getVisibility() == View.VISIBLE);
        assertEquals("n. [zh] Hello", text(tab, R.id.tv_result));
        assertEquals("英 [hello]  美 [hello]", text(tab, R.id.tv_pronunciation));
        // A plain look-up stores the word with collection 0: it is kept, but not yet in the
        // glossary.
        assertEquals("[{collection=0, type=bing}]", db.queryListMap("select collection, type from dictionary", null).toString());
        tab.findViewById(R.id.tv_add).performClick();
        // The query has no filter, so this also proves tv_add flagged the same row instead of
        // inserting a second one.
        assertEquals("[{collection=1}]", db.queryListMap("select collection from dictionary", null).toString());
        // looking it up again keeps it in the glossary
        lookUp(tab, "Hello");
        // Exactly one flagged row after the repeated look-up: it neither cleared the flag nor
        // added a second glossary row.
        PhotoTests.until(() -> db.queryListMap("select time from dictionary where collection = 1", null).size() == 1);
        tab.findViewById(R.id.tv_glossary).performClick();
        // Robolectric records the Intent instead of starting the glossary, so only its target
        // class is checked.
        assertEquals(GlossaryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWordNotFoundIsNotKept() throws Exception {
        View tab = dictionary();
        lookUp(tab, "12345");
        // A failed look-up shows up only as this toast, so the wait polls the toast text.
        PhotoTests.until(() -> "没有查到这个词".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, tab.findViewById(R.id.ll_result).getVisibility());
        // No row at all: an unknown word is not stored.
        assertEquals(0, db.queryListMap("select * from dictionary", null).size());
    }

    private static void lay(RecyclerView rv) {
        // Zero specs measure unbounded. The tall layout makes the RecyclerView bind every row so
        // findViewByPosition finds it, which is why this is repeated after each change.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 5000);
    }

    /**
     * Writes a glossary row with SQL, bypassing the look-up. The time value sets the list order:
     * apple, with time 2, lists before 书, with time 1.
     */
    private void keep(String word, String result, String details, long time) {
        db.getWritableDatabase().execSQL("INSERT INTO dictionary (fromstr, result, details, type, collection, time) "
                + "VALUES (?, ?, ?, 'bing', 1, ?)", new Object[]{word, result, details, time});
    }

    @Test
    public void theGlossaryOpensDetailsAndItsDeleteModeRemovesTheCheckedWords() throws Exception {
        // The pronunciation in these details is what the details screen formats as "英 [..]  美
        // [..]".
        keep("apple", "n. 苹果", "{\"word\":\"apple\",\"pronunciation\":{\"AmE\":\"ˈæpl\",\"BrE\":\"ˈæpl\"},"
                + "\"defs\":[{\"pos\":\"n.\",\"def\":\"苹果\"}]}", 2);
        keep("书", "book", "{\"word\":\"书\",\"pronunciation\":null,\"defs\":[{\"pos\":\"\",\"def\":\"book\"}]}", 1);
        GlossaryActivity activity = Robolectric.buildActivity(GlossaryActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv_glossary);
        lay(rv);
        // apple, the larger time, is at position 0, so the newest rows come first.
        assertEquals("apple", text(rv.getLayoutManager().findViewByPosition(0), R.id.tv_from));

        rv.getLayoutManager().findViewByPosition(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GlossaryDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded Intent is fed to a new activity so the details screen starts with the same
        // extras.
        GlossaryDetailsActivity details = Robolectric.buildActivity(GlossaryDetailsActivity.class, intent).setup().get();
        assertEquals("apple", text(details, R.id.tv_word));
        assertEquals("英 [ˈæpl]  美 [ˈæpl]", text(details, R.id.tv_pronunciation));
        assertEquals("n. 苹果", text(details, R.id.tv_result));
        // The record travels as a DictionaryRecordsBean under the extra "detal".
        assertTrue(intent.getSerializableExtra("detal") instanceof DictionaryRecordsBean);

        activity.findViewById(R.id.tv_edit).performClick();
        // The mode is a static field of GlossaryActivity, so it is read straight off the class.
        assertTrue(GlossaryActivity.delete);
        lay(rv);
        // a tap takes a word out of the glossary (checked), a second tap keeps it
        rv.getLayoutManager().findViewByPosition(0).performClick();
        rv.getLayoutManager().findViewByPosition(1).performClick();
        lay(rv);
        // The layout pass rebinds the rows, so the checkbox shows the state set by the tap.
        assertTrue(((CheckBox) rv.getLayoutManager().findViewByPosition(0).findViewById(R.id.cb)).isChecked());
        rv.getLayoutManager().findViewByPosition(1).performClick();
        lay(rv);
        assertFalse(((CheckBox) rv.getLayoutManager().findViewByPosition(1).findViewById(R.id.cb)).isChecked());
        // While still in delete mode, only 书 keeps collection 1: the checked apple row is already
        // unflagged in the database.
        assertEquals("[{fromstr=书}]", db.queryListMap("select fromstr from dictionary where collection = 1", null).toString());

        activity.findViewById(R.id.tv_edit).performClick();
        assertFalse(GlossaryActivity.delete);
        lay(rv);
        // Leaving delete mode drops the unflagged apple row from the list, leaving one row.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("书", text(rv.getLayoutManager().findViewByPosition(0), R.id.tv_from));
    }
}
