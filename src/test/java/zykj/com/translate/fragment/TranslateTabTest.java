/*
 * Drives the translate tab of MainActivity2 end to end under Robolectric: typed text and its
 * results, history, favourites, the article feed, ads and the Youdao page. The static start builds
 * a fresh main screen after resetting the shared Config statics, and setUp keeps that screen
 * together with the root view of its first translate page. VoiceTranslateTest also uses the static
 * helpers until, text, shown and noticeShown. Most steps click and then run the main looper, and
 * they wait with until for results produced on other threads.
 */
package zykj.com.translate.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.telnodex.zyadaggregate.IZYAdAggregateDelegate;
import com.telnodex.zyadaggregate.ZYAGAdPlatformConfig;
import com.telnodex.zyadaggregate.ZYAdAggregate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;

import cloudgateway.CloudGateway;
import webservices.WebServices;
import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.TranslateApp;
import zykj.com.translate.activity.DialogueActivity;
import zykj.com.translate.activity.MainActivity2;
import zykj.com.translate.activity.PhotographAcitivty;
import zykj.com.translate.activity.VioceActivity;
import zykj.com.translate.utils.ConfigLgUtils;
import zykj.com.translate.utils.SPUtils;
import zykj.com.translate.utils.db.DBHelperImp;
import zykj.com.translate.view.MDialog.MDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The translate tab (TranslateBaiduYoudaoFragment and YouDaoTranslateFragment) from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTabTest {
    /**
     * Set by setUp; the two ad tests replace it with a screen they build themselves.
     */
    MainActivity2 activity;
    /**
     * Root view of the TranslateBaiduYoudaoFragment page, replaced together with activity.
     */
    View page;

    /** A fresh start of the app, on the translate tab's first page. */
    static MainActivity2 start() {
        // Config fields are static and shared by every screen, so each start sets the ones the
        // tests touch back to known values before the screen is built.
        WebServices.start();
        Config.SHOU_PRAISE = "1";
        Config.type_of_translation = 0;
        Config.type_of_vioce_translation = 0;
        // Results allowed before an interstitial; anInterstitialAfterTranslateCountResults lowers
        // it to "2".
        Config.translateCount = "5";
        Config.SHOW_GDT_YUANSHENG = null;
        // No Baidu key at start; the tests that need one store their own.
        Config.BAIDU_APP_ID = "";
        Config.BAIDU_APP_SECRET = "";
        TranslateApp.translate_times = 0;
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // Chinese to English is set after the build, so expected results carry the [en] tag unless
        // a test changes the pair.
        ConfigLgUtils.getInstance().configLuanguage("中文", "英语");
        return activity;
    }

    static void until(String what, BooleanSupplier condition) {
        // Ten seconds of wall time. Each round advances the main looper by 10 ms and also sleeps
        // 10 ms, so network threads can finish and post their results.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id does not name a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(View root, int id) {
        // Checks the view's own visibility only, so a visible view inside a hidden parent still
        // counts as shown.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The notice for a pair Youdao does not translate. */
    static boolean noticeShown(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            // A notice is an MDialog fragment whose view holds tv_cancel; dialogs without that
            // button do not count.
            if (f instanceof MDialog && f.getView() != null && f.getView().findViewById(R.id.tv_cancel) != null) {
                return true;
            }
        }
        return false;
    }

    TranslateFragment tab() {
        // The first TranslateFragment in the activity's support fragment manager; finding none
        // fails the test.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TranslateFragment) {
                return (TranslateFragment) f;
            }
        }
        throw new AssertionError("no translate tab");
    }

    <T extends Fragment> T pageOf(Class<T> type) {
        // Searches the tab's child fragment manager for the first instance of the requested type;
        // finding none fails the test.
        for (Fragment f : tab().getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Before
    public void setUp() {
        activity = start();
        page = pageOf(TranslateBaiduYoudaoFragment.class).getView();
    }

    void click(View root, int id) {
        root.findViewById(id).performClick();
        // Runs the work the click queued on the main thread, so the next assertion sees its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text as the user does (tap the input, type, the bar's translate) and waits for the result page. */
    String translate(String text) {
        // Tapping the input opens the operation bar. The bar lives in the window's decor view, not
        // the page, so it and its translate button are looked up there.
        click(page, R.id.rlOperation);
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.ll_operation));
        ((EditText) page.findViewById(R.id.et_content)).setText(text);
        ((TextView) page.findViewById(R.id.tv_result)).setText("");
        click(activity.getWindow().getDecorView(), R.id.tv_translate);
        // The result was cleared just above, so this waits for the new result rather than
        // accepting the previous translation; the result panel must also be visible.
        until("the result", () -> shown(page, R.id.ll_result) && text(page, R.id.tv_result).length() > 0);
        return text(page, R.id.tv_result);
    }

    List<Map> records() {
        // Each row of the records table as a map from column name to value.
        return DBHelperImp.getInstance(activity).queryListMap("select * from records", null);
    }

    @Test
    public void translatesThroughNiuTransAndKeepsTheHistory() {
        // The expected result is the input tagged with the target language's code, and one records
        // row keeps the text, the result and the target language name.
        assertEquals("[en] 你好", translate("你好"));
        assertEquals("你好", text(page, R.id.tv_from));
        List<Map> rows = records();
        assertEquals(1, rows.size());
        assertEquals("你好", rows.get(0).get("fromstr"));
        assertEquals("[en] 你好", rows.get(0).get("result"));
        assertEquals("英语", rows.get(0).get("languageTo"));
        // collect the result, then a tap on a history row translates it again
        click(page, R.id.vs_collection);
        // Child 1 of the star switcher means collected: the records row is flagged and a
        // collection row is added for the result.
        assertEquals(1, ((ViewSwitcher) page.findViewById(R.id.vs_collection)).getDisplayedChild());
        assertEquals(1, records().get(0).get("collection"));
        assertEquals(1, DBHelperImp.getInstance(activity).queryListMap("select * from collection where strTo = \"[en] 你好\"", null).size());
        // The target is switched to Japanese before the history row is tapped, so the [ja] result
        // shows the current pair is used, not the stored one.
        ConfigLgUtils.getInstance().configLuanguage("中文", "日语");
        click(page, R.id.iv_close);
        assertTrue(shown(page, R.id.ll_records));
        RecyclerView rv = (RecyclerView) page.findViewById(R.id.rv_records);
        // Measured and laid out by hand at 480 by 800 so the list creates its row views and
        // getChildAt(0) is not null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        assertEquals("你好", text(rv.getChildAt(0), R.id.tv_from));
        rv.getChildAt(0).performClick();
        until("the new result", () -> text(page, R.id.tv_result).equals("[ja] 你好"));
        // spoken through Nuance: the loading dialog goes, with no "can't be spoken" notice
        Config.NUANCE_HOST = CloudGateway.host();
        Config.NUANCE_PORT = CloudGateway.start();
        click(page, R.id.iv_pronunciation);
        // The loading dialog is the latest dialog, and the wait ends when it hides.
        until("the speech", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNotEquals("该语言暂不支持发音", ShadowToast.getTextOfLatestToast());
        click(page, R.id.tv_clear_all);
        // Clearing empties both the table and the list's adapter.
        assertEquals(0, records().size());
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void fallsBackToBaiduWhenNiuTransFailsFetchingTheKey() {
        // No key is stored yet; the fallback must fetch one and store it.
        assertNull(SPUtils.getString(activity, "baiduAppId"));
        // NiuTrans does not translate into classical Chinese, Baidu does
        ConfigLgUtils.getInstance().configLuanguage("中文", "文言文");
        assertEquals("[wyw] 你好", translate("你好"));
        assertNotEquals("", SPUtils.getString(activity, "baiduAppId"));
    }

    @Test
    public void aRefusedBaiduKeyIsReplacedAndTheTextSentAgain() {
        // A stored key with a large limit but a secret the service refuses; the test expects the
        // key to be replaced and the text still translated.
        SPUtils.putString(activity, "baiduAppId", "20190518000301");
        SPUtils.putString(activity, "baidufanyiLimit", "2000000");
        Config.BAIDU_APP_ID = "20190518000301";
        Config.BAIDU_APP_SECRET = "wrong secret";
        ConfigLgUtils.getInstance().configLuanguage("中文", "文言文");
        assertEquals("[wyw] 早上好", translate("早上好"));
        assertNotEquals("20190518000301", SPUtils.getString(activity, "baiduAppId"));
        // the new key works, so the next text is translated with it, not given up as well
        String key = SPUtils.getString(activity, "baiduAppId");
        assertEquals("[wyw] 晚安", translate("晚安"));
        assertEquals(key, SPUtils.getString(activity, "baiduAppId"));
    }

    @Test
    public void offlineTranslationsShowNoResultAndCloseTheirDialogs() throws Exception {
        assertEquals("[en] 你好", translate("你好"));
        String port = System.getProperty("http.proxyPort");
        // The socket is closed when the try block ends, so its port now refuses connections and
        // requests through the proxy fail. The old proxy port is restored in finally.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            // NiuTrans and Baidu unreachable: the last result is not shown again as this one's
            Dialog before = ShadowDialog.getLatestDialog();
            click(page, R.id.rlOperation);
            ((EditText) page.findViewById(R.id.et_content)).setText("再见");
            click(activity.getWindow().getDecorView(), R.id.tv_translate);
            until("Baidu's failure", () -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
            // One more idle lets any late posts run before checking that no result panel shows.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(shown(page, R.id.ll_result));
            // the Youdao page's loading dialog goes as well
            ((ViewPager) tab().getView().findViewById(R.id.vp_translate)).setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            View youdao = pageOf(YouDaoTranslateFragment.class).getView();
            ((EditText) youdao.findViewById(R.id.ed_original)).setText("早上好");
            Dialog seen = ShadowDialog.getLatestDialog();
            click(youdao, R.id.bt_translate);
            // Same rule as above: a new dialog must appear and then close.
            until("the Youdao dialog closed", () -> ShadowDialog.getLatestDialog() != seen && !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void aUsedUpQuotaGetsANewKeyFirst() {
        // A limit of 10 with 8 already counted: the test expects a new key before translating and
        // the count set back to "0".
        SPUtils.putString(activity, "baiduAppId", "20190518000302");
        SPUtils.putString(activity, "baidufanyiLimit", "10");
        SPUtils.putString(activity, "baidufanyiCount", "8");
        Config.BAIDU_APP_ID = "20190518000302";
        Config.BAIDU_APP_SECRET = "Hc7aOf4iVz4AeR4n";
        ConfigLgUtils.getInstance().configLuanguage("中文", "文言文");
        assertEquals("[wyw] 你好吗", translate("你好吗"));
        assertNotEquals("20190518000302", SPUtils.getString(activity, "baiduAppId"));
        assertEquals("0", SPUtils.getString(activity, "baidufanyiCount"));
    }

    @Test
    public void youdaoTranslatesAllowedPairsAndRefusesOthers() {
        // Type 1 chooses Youdao, and Chinese to English is a pair it translates.
        Config.type_of_translation = 1;
        assertEquals("[en] 你好", translate("你好"));
        ConfigLgUtils.getInstance().configLuanguage("中文", "德语");
        // Closes the result panel so the input can be used again.
        click(page, R.id.iv_close);
        ((EditText) page.findViewById(R.id.et_content)).setText("再见");
        click(activity.getWindow().getDecorView(), R.id.tv_translate);
        // Chinese to German is refused with the notice, and no second record is written.
        assertTrue(noticeShown(pageOf(TranslateBaiduYoudaoFragment.class).getFragmentManager()));
        assertEquals(1, records().size());
    }

    @Test
    public void theToolButtonsOpenTheirScreens() {
        ShadowActivity shadow = shadowOf(activity);
        click(page, R.id.llVoice);
        // Started activities are only recorded; each assertion takes the next one off the queue.
        assertEquals(VioceActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        click(page, R.id.ivTalk1);
        // The dialogue screen is started for a result, so it is read from the for-result queue.
        ShadowActivity.IntentForResult talk = shadow.getNextStartedActivityForResult();
        assertEquals(DialogueActivity.class.getName(), talk.intent.getComponent().getClassName());
        click(page, R.id.ivPic1);
        Intent asked = shadow.getNextStartedActivity();
        // Without the camera and storage permissions, the button starts nothing or only an intent
        // with no component.
        assertTrue("no picture screen without the camera", asked == null || asked.getComponent() == null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(page, R.id.ivPic1);
        Intent pic = shadow.getNextStartedActivity();
        assertEquals(PhotographAcitivty.class.getName(), pic.getComponent().getClassName());
    }

    /** A finger's tap on the screen where the view shows. */
    void tap(View target) {
        // Finds the view's centre in window coordinates. For example, a view at (100, 200) sized
        // 80 by 40 is hit at (140, 220). It then sends down, and up 50 ms later, through the decor
        // view, so the touch reaches whatever view takes it there, unlike performClick on the
        // target.
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fixed screen size and density, so the row and tool positions compared below do not depend
     * on the default device.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theFeedPagesArticlesAndItsHistoryHeaderLeadsBack() {
        RecyclerView feed = (RecyclerView) page.findViewById(R.id.recycler_view);
        // More than 20 rows means the first page of articles has arrived.
        until("the articles", () -> feed.getAdapter().getItemCount() > 20);
        // at rest the feed's first row lies under the tools, which take taps through it; no small tools, no grey line
        View line = page.findViewById(R.id.llLine);
        View smallTools = page.findViewById(R.id.ll_document);
        int grey = activity.getResources().getColor(R.color.T_DB);
        View first = feed.getLayoutManager().findViewByPosition(0);
        assertTrue(first.getTop() >= page.findViewById(R.id.line1).getBottom());
        assertFalse(smallTools.isShown());
        assertNotEquals(grey, ((ColorDrawable) line.getBackground()).getColor());
        tap(page.findViewById(R.id.llVoice));
        assertEquals(VioceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // scrolled up over the tools, the small tools come in and the line greys; scrolled back, they go again
        int over = first.getTop();
        feed.scrollBy(0, over);
        // 300 ms of looper time lets the show and hide changes finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(smallTools.isShown());
        assertEquals(grey, ((ColorDrawable) line.getBackground()).getColor());
        feed.scrollBy(0, -over);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Hidden here means moved above the top edge: bottom plus translationY at or below 0.
        assertTrue(smallTools.getBottom() + smallTools.getTranslationY() <= 0);
        assertNotEquals(grey, ((ColorDrawable) line.getBackground()).getColor());
        int count = feed.getAdapter().getItemCount();
        feed.scrollToPosition(count - 1);
        // Scrolling to the last row loads the next page, at least 20 more rows.
        until("the next page", () -> feed.getAdapter().getItemCount() >= count + 20);
        translate("谢谢");
        // Two closes take the page from the result back to the feed.
        click(page, R.id.iv_close);
        click(page, R.id.iv_close);
        assertTrue(shown(page, R.id.recycler_view));
        feed.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        View header = feed.getLayoutManager().findViewByPosition(0);
        assertTrue(shown(header, R.id.ll_history));
        // the praise gate: no history while praise is pending and Youdao is chosen
        Config.type_of_translation = 1;
        click(header, R.id.tv_look_all);
        assertFalse(shown(page, R.id.ll_records));
        Config.type_of_translation = 0;
        // A real touch this time, sent through the decor view.
        tap(header.findViewById(R.id.tv_look_all));
        assertTrue(shown(page, R.id.ll_records));
        click(page, R.id.iv_close);
        ((TextView) page.findViewById(R.id.tv_result)).setText("");
        ((android.view.ViewGroup) header.findViewById(R.id.ll_history_list)).getChildAt(0).performClick();
        // The first history entry translates its text again; tv_result was emptied just before, so
        // only the new result ends the wait.
        until("the history translated", () -> text(page, R.id.tv_result).equals("[en] 谢谢"));
    }

    @Test
    public void nativeAdsAreMixedIntoTheFeed() {
        // Set before building the new screen and again after it, so the value is "1" both during
        // and after construction.
        Config.SHOW_GDT_YUANSHENG = "1";
        activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        Config.SHOW_GDT_YUANSHENG = "1";
        page = pageOf(TranslateBaiduYoudaoFragment.class).getView();
        RecyclerView feed = (RecyclerView) page.findViewById(R.id.recycler_view);
        until("an ad", () -> {
            for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
                // View type 3 is what the test counts as an ad row.
                if (feed.getAdapter().getItemViewType(i) == 3) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void theYoudaoPageTranslatesAllowedPairsAndCarriesTheText() {
        ViewPager pager = (ViewPager) tab().getView().findViewById(R.id.vp_translate);
        // Config.content carries text between pages: the Youdao page shows it on arrival, and
        // leaving the page writes its input back.
        Config.content = "早上好";
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View youdao = pageOf(YouDaoTranslateFragment.class).getView();
        assertEquals("早上好", text(youdao, R.id.ed_original));
        click(youdao, R.id.bt_translate);
        until("the Youdao result", () -> text(youdao, R.id.tv_result).equals("[en] 早上好"));
        ConfigLgUtils.getInstance().configLuanguage("日语", "中文");
        ((EditText) youdao.findViewById(R.id.ed_original)).setText("おはよう");
        click(youdao, R.id.bt_translate);
        // Japanese to Chinese gives a result tagged zh.
        until("the Youdao result", () -> text(youdao, R.id.tv_result).equals("[zh] おはよう"));
        ConfigLgUtils.getInstance().configLuanguage("中文", "法语");
        click(youdao, R.id.bt_translate);
        // Chinese to French is refused with the notice.
        assertTrue(noticeShown(pageOf(YouDaoTranslateFragment.class).getFragmentManager()));
        ((EditText) youdao.findViewById(R.id.ed_original)).setText("晚安");
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("晚安", Config.content);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theFeedAsksOnceForTheNextPageAndTakesItOnTheMainThread() throws Exception {
        TranslateBaiduYoudaoFragment fragment = pageOf(TranslateBaiduYoudaoFragment.class);
        RecyclerView feed = (RecyclerView) page.findViewById(R.id.recycler_view);
        // Also waits until the fragment's HTTP client has no running calls, so the paging below
        // starts from rest.
        until("the articles", () -> feed.getAdapter().getItemCount() > 20 && fragment.client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        int count = feed.getAdapter().getItemCount();
        feed.scrollToPosition(count - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // scrolled on at the end while the page is on its way
        for (int i = 0; i < 3; i++) {
            feed.scrollBy(0, -1);
            feed.scrollBy(0, 1);
        }
        int seen = feed.getAdapter().getItemCount();
        // Sleeps without running the main looper until the requests finish. If the rows reached
        // the adapter off the main thread, the count would already have changed.
        while (fragment.client.dispatcher().runningCallsCount() > 0) {
            Thread.sleep(10);
        }
        assertEquals("the page reaches the list on the main thread", seen, feed.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper runs, exactly 20 rows are added, so the repeated triggers asked for one
        // page only.
        assertEquals(count + 20, feed.getAdapter().getItemCount());
    }

    @Test
    public void theYoudaoPageClosesItsDialogWithoutAVoiceAndOnACancelledTouch() {
        ((ViewPager) tab().getView().findViewById(R.id.vp_translate)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View youdao = pageOf(YouDaoTranslateFragment.class).getView();
        // Chinese to Bulgarian has no voice: the toast shows and the loading dialog is not left
        // open.
        ConfigLgUtils.getInstance().configLuanguage("中文", "保加利亚语");
        click(youdao, R.id.img_pronunciation);
        assertEquals("该语言暂不支持发音", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // push-to-talk whose touch a swipe takes over
        View voice = youdao.findViewById(R.id.rb_voice);
        long t = SystemClock.uptimeMillis();
        voice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the voice button shows the recording dialog, and the cancel that a swipe sends
        // must close it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        voice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recordsChangedElsewhereAreReadAgainWhenTheTabShows() {
        translate("一");
        click(page, R.id.vs_collection);
        translate("二");
        ViewSwitcher star = (ViewSwitcher) page.findViewById(R.id.vs_collection);
        assertEquals(0, star.getDisplayedChild());
        // the favourites take "二" in and mark the change
        DBHelperImp.getInstance(activity).execSQL("UPDATE records SET collection = 1 WHERE fromstr = '二'");
        Config.recordChanged = true;
        click(activity.getWindow().getDecorView(), R.id.rb_dictionary);
        click(activity.getWindow().getDecorView(), R.id.rb_translate);
        assertFalse(Config.recordChanged);
        assertEquals(1, star.getDisplayedChild());
        DBHelperImp.getInstance(activity).execSQL("UPDATE records SET collection = 0 WHERE fromstr = '二'");
        Config.recordChanged = true;
        click(activity.getWindow().getDecorView(), R.id.rb_dictionary);
        click(activity.getWindow().getDecorView(), R.id.rb_translate);
        // Undoing the change and showing the tab again puts the star back.
        assertEquals(0, star.getDisplayedChild());
    }

    @Test
    public void anInterstitialAfterTranslateCountResults() {
        // a second start, whose ad delegate reports to the test from its onCreate on
        final List<String> ads = new CopyOnWriteArrayList<>();
        // Stopped after onCreate so the ad delegate installed there can be wrapped before the rest
        // of the lifecycle runs.
        ActivityController<MainActivity2> second = Robolectric.buildActivity(MainActivity2.class).create();
        final IZYAdAggregateDelegate app = ZYAdAggregate.instance().delegate;
        // The proxy logs "method zoneType" for every call whose first argument is a platform
        // config and forwards each call unchanged to the app's delegate. Args is null for calls
        // without parameters, hence the check.
        ZYAdAggregate.instance().delegate = (IZYAdAggregateDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IZYAdAggregateDelegate.class}, (p, method, args) -> {
                    if (args != null && args[0] instanceof ZYAGAdPlatformConfig) {
                        ads.add(method.getName() + " " + ((ZYAGAdPlatformConfig) args[0]).zoneType);
                    }
                    return method.invoke(app, args);
                });
        activity = second.start().postCreate(null).resume().visible().get();
        page = pageOf(TranslateBaiduYoudaoFragment.class).getView();
        until("the interstitial loaded", () -> ads.contains("onAdReceived Interstitial"));
        // With translateCount "2", the first result shows no interstitial and the second shows
        // one.
        Config.translateCount = "2";
        translate("一");
        assertEquals(0, interstitials());
        translate("二");
        until("the interstitial shown", () -> interstitials() == 1);
    }

    /** The AdView interstitials shown over the main screen. */
    private int interstitials() {
        ArrayList<View> found = new ArrayList<>();
        // Counts views whose text contains the AdView interstitial label; the match ignores case.
        activity.getWindow().getDecorView().findViewsWithText(found, "AdView adview-instl-01", View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }
}
