/*
 * Seeds three favourites and one matching history row, opens the favourites screen from
 * MainActivity2's drawer, and checks its order, speech, copying and deletion. Speech is observed
 * through a SpeechSupport.Speaker that captures played tracks, which ToneCode decodes back to
 * text. The row menu is a popup read from Robolectric's latest popup window. Deleting the 你好
 * favourite removes its collection row, clears the flag on the matching history row, and sets
 * Config.recordChanged.
 */
package zykj.com.translate.activity;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.iflytek.cloud.SpeechUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import tonecode.ToneCode;
import webservices.WebServices;
import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.utils.SpeechSupport;
import zykj.com.translate.utils.db.DBHelperImp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's favourites: the list, speaking a row, copying, deleting by id. */
@RunWith(RobolectricTestRunner.class)
public class TranslateCollectionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheCollectedRowsSpeaksCopiesAndDeletesById() throws Exception {
        // The speech library is initialised before any row can be spoken.
        SpeechUtility.createUtility(app, "appid=test");
        DBHelperImp db = DBHelperImp.getInstance(app);
        // The column order matches each Object array below.
        String[] columns = {"type", "languageFrom", "languageTo", "strFrom", "strTo"};
        db.insert("collection", columns, new Object[]{0, "中文", "保加利亚语", "早上好", "Добро утро"});
        db.insert("collection", columns, new Object[]{0, "中文", "英语", "你好", "hello"});
        db.insert("collection", columns, new Object[]{1, "英语", "中文", "thanks", "谢谢"});
        // A history row for the same phrase, flagged as collected; its flag is what the delete
        // should clear.
        db.execSQL("INSERT INTO records (fromstr, result, languageFrom, languageTo, collection, time) "
                + "VALUES ('你好', 'hello', '中文', '英语', 1, '1')");
        // Cleared here so the final assertion proves that the delete set it.
        Config.recordChanged = false;

        WebServices.start();
        Config.ACCESS_TOKEN = null; // a fresh start: the news token belongs to one device
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav)).getMenu().performIdentifierAction(R.id.item_collection, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        TranslateCollectionActivity activity = Robolectric.buildActivity(TranslateCollectionActivity.class, intent).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv_collection);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 5000);
        assertEquals(3, rv.getAdapter().getItemCount());
        // the newest first
        View hello = rv.getLayoutManager().findViewByPosition(1);
        assertEquals("你好", ((TextView) hello.findViewById(R.id.tv_from)).getText().toString());
        // The target language appears in a one-character form.
        assertEquals("英", ((TextView) hello.findViewById(R.id.tv_language_to)).getText().toString());

        // speaking: the translation in the target language's voice
        final SpeechSupport.Speaker speaker = new SpeechSupport.Speaker();
        try {
            hello.findViewById(R.id.ll_pronunciation).performClick();
            // An English target selects this voice.
            assertEquals("catherine", Config.KDXF_VOICE_NAME);
            // Exactly one track is played, and at 16000 Hz it decodes to "hello", the translation
            // rather than the source text.
            PhotoTests.until(() -> speaker.tracks() == 1 && ToneCode.decode(speaker.played(0), 16000).equals("hello"));
        } finally {
            speaker.close();
        }
        // a language without a voice: told so, and the loading dialog goes
        rv.getLayoutManager().findViewByPosition(2).findViewById(R.id.ll_pronunciation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("该语言暂不支持发音", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        hello.findViewById(R.id.iv_more).performClick();
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        // The collect option is hidden, since every row here is already a favourite.
        assertEquals(View.GONE, menu.findViewById(R.id.collection).getVisibility());
        menu.findViewById(R.id.cp_translation).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getText().toString());

        hello.findViewById(R.id.iv_more).performClick();
        // Deletes the 你好 favourite through the popup's delete item.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.delet).performClick();
        List<Map> rows = db.queryListMap("select strFrom from collection", null);
        // The remaining rows come back in insertion order, and the adapter drops to two rows as
        // well.
        assertEquals("[{strFrom=早上好}, {strFrom=thanks}]", rows.toString());
        assertEquals(2, rv.getAdapter().getItemCount());
        // The matching history row loses its collected flag, and Config.recordChanged is set.
        assertEquals("[{collection=0}]", db.queryListMap("select collection from records", null).toString());
        assertTrue(Config.recordChanged);
    }
}
