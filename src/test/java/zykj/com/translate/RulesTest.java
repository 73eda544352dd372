/*
 * Robolectric checks of the pieces the screen tests rely on. The first opens the main screen's
 * source picker and, for each language row, compares what the row shows with ConfigLgUtils.mapFlag
 * and with the Config fields set by configLuanguage and configPronunciation. The second shows an
 * MDialog on a plain FragmentActivity, clicks its view and dismisses it from a worker thread. The
 * third toggles the switches on a WebViewActivity, opens it again and reads the column table
 * directly.
 */
package zykj.com.translate;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zykj.com.translate.activity.MainActivity2;
import zykj.com.translate.activity.WebViewActivity;
import zykj.com.translate.bean.LanguageFlagBean;
import zykj.com.translate.utils.ConfigLgUtils;
import zykj.com.translate.utils.db.DBHelperImp;
import zykj.com.translate.view.MDialog.MDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the jobs rest on: ConfigLgUtils' mapping, MDialog's view, clicks and dismiss, and the local column table
 * behind WebViewActivity's toggles.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void everyPickerLabelMapsToItsFlagAndEngines() {
        TestApp.reset();
        MainActivity2 activity = TestApp.start().get();
        activity.findViewById(R.id.ll_from).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MDialog picker = (MDialog) activity.getSupportFragmentManager().findFragmentByTag("MNormalListDialog");
        List<View> rows = TestApp.rows((RecyclerView) picker.getView().findViewById(R.id.rv_language));
        Set<String> codes = new HashSet<>();
        ConfigLgUtils utils = ConfigLgUtils.getInstance();
        // Rows 0–3 are the headers and recent entries. Languages, auto-detect included, start at
        // row 4.
        for (View row : rows.subList(4, rows.size())) {
            String label = TestApp.text(row, R.id.tv_language);
            // A visible ll_no_vioce marks a language without dictation.
            boolean dictation = row.findViewById(R.id.ll_no_vioce).getVisibility() != View.VISIBLE;
            LanguageFlagBean bean = ConfigLgUtils.mapFlag.get(label);
            assertNotNull(label, bean);
            assertEquals(label, bean.getCh());
            assertEquals(label, shadowOf(((ImageView) row.findViewById(R.id.iv_flag)).getDrawable()).getCreatedFromResId(),
                    bean.getFlag());
            assertEquals(label, dictation, bean.getDictation());

            // Set as the source against Chinese, each label must yield a code not seen before. A
            // repeat fails with that label, and 29 distinct codes are expected in all.
            utils.configLuanguage(label, "中文");
            assertTrue(label, codes.add(Config.FROM));
            assertEquals("zh", Config.TO);
            assertEquals(label, Config.ocrFrom);
            boolean kdxf = Config.KDXF_FROM != null && !Config.KDXF_FROM.isEmpty();
            boolean nuance = Config.NAUANCE_LANGUAGE_FROM != null && !Config.NAUANCE_LANGUAGE_FROM.isEmpty();
            // Dictation is offered exactly when one engine field has a source code, and the two
            // are never both set.
            assertEquals(label, dictation, kdxf || nuance);
            assertFalse(label, kdxf && nuance);

            utils.configPronunciation(label);
            // The language counts as spoken if either voice field is non-empty, and this must
            // equal the bean's pronunciation flag.
            boolean speaks = !Config.KDXF_VOICE_NAME.isEmpty() || !Config.NAUANCE_LANGUAGE.isEmpty();
            assertEquals(label, bean.getPronunciation(), speaks);
        }
        assertEquals(29, codes.size());
        // configLuanguage also sets the target's pronunciation fields. Japanese as target fills
        // NAUANCE_LANGUAGE and leaves KDXF_VOICE_NAME empty; English as target fills
        // KDXF_VOICE_NAME instead.
        utils.configLuanguage("中文", "日语");
        assertEquals("", Config.KDXF_VOICE_NAME);
        assertEquals("jpn-JPN", Config.NAUANCE_LANGUAGE);
        utils.configLuanguage("日语", "英语");
        assertEquals("catherine", Config.KDXF_VOICE_NAME);
        assertEquals("", Config.KDXF_FROM);
    }

    @Test
    public void dialogShowsItsViewReportsClicksWithItselfAndDismissesFromAnyThread() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Any inflated layout serves as the dialog view. The assertSame below checks that
        // getView() returns this view rather than one inflated from setLayoutRes.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_news_tab, null);
        final MDialog[] clicked = new MDialog[1];
        final MDialog dialog = new MDialog.Builder(activity.getSupportFragmentManager())
                .setLayoutRes(R.layout.item_ad)
                .setDialogView(view)
                .setWidth(600)
                .addOnClickListener(R.id.tv_tab)
                .setOnViewClickListener((holder, v, d) -> clicked[0] = d)
                .create().show();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(view, dialog.getView());
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(600, dialog.getDialog().getWindow().getAttributes().width);
        // The click reaches the listener registered through addOnClickListener, which receives the
        // dialog itself as its third argument.
        view.performClick();
        assertSame(dialog, clicked[0]);

        // dismiss is called off the main thread and takes full effect once the main looper runs:
        // the dialog is gone and the fragment is no longer added.
        Thread worker = new Thread(dialog::dismiss);
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog.getDialog());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void articleCollectAndLikeStateIsKeptPerUrlInTheColumnTable() {
        TestApp.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "http://translate.example/ZYTranslate-api/V1/articleController/getArticleInfoById?id=7")
                .putExtra("tagName", "旅行").putExtra("id", 7).putExtra("like", 4);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("旅行", TestApp.text(page.getWindow().getDecorView(), R.id.tvTitle));
        // Collect once and like twice, so the like toggles on and off. The rebuilt page shows
        // collected (child 1) and not liked (child 0).
        page.findViewById(R.id.vsCollection).performClick();
        page.findViewById(R.id.vsLike).performClick();
        page.findViewById(R.id.vsLike).performClick();

        page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(1, ((ViewSwitcher) page.findViewById(R.id.vsCollection)).getDisplayedChild());
        assertEquals(0, ((ViewSwitcher) page.findViewById(R.id.vsLike)).getDisplayedChild());
        List<Map<String, Object>> rows = DBHelperImp.getInstance(page).queryListMap("select * from column", null);
        // Three toggles leave a single row for article 7, so toggles update it in place. likes
        // keeps the 4 from the intent.
        assertEquals(1, rows.size());
        assertEquals(7, rows.get(0).get("cid"));
        assertEquals(4, rows.get(0).get("likes"));
        assertEquals(1, rows.get(0).get("collection"));
    }
}
