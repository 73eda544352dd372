/*
 * Robolectric tests of the main screen: switching between the five tabs and the title bar that
 * goes with each, the drawer, pressing back twice to exit, the language-pair picker dialog, the
 * drawer's menu items and the interstitial shown on resume. Each test first calls TestApp.reset(),
 * which puts the static fields of Config and TranslateApp back to their starting values. It then
 * builds the activity through TestApp.start() and drives it by clicking views and idling the main
 * looper, so posted work has run before each assertion. Waits for answers that arrive on other
 * threads go through TestApp.waitUntil, which advances the looper clock while it polls.
 */
package zykj.com.translate;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.telnodex.zyadaggregate.IZYAdAggregateDelegate;
import com.telnodex.zyadaggregate.ZYAGAdPlatformConfig;
import com.telnodex.zyadaggregate.ZYAdAggregate;
import com.telnodex.zylib.ZYParamOnline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zykj.com.translate.activity.AboutUsActivity;
import zykj.com.translate.activity.FeedbackActivity;
import zykj.com.translate.activity.MainActivity2;
import zykj.com.translate.activity.TranslateCollectionActivity;
import zykj.com.translate.fragment.ColumnFragment;
import zykj.com.translate.fragment.DictionaryFragment;
import zykj.com.translate.fragment.DiscoverFragment;
import zykj.com.translate.fragment.PersonalFragment;
import zykj.com.translate.fragment.TranslateFragment;
import zykj.com.translate.utils.SPUtils;
import zykj.com.translate.view.MDialog.MDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {
    /**
     * Kept so a test can drive the lifecycle later, with pause/resume to trigger the resume-time
     * ad check or destroy before a restart.
     */
    private ActivityController<MainActivity2> controller;
    private MainActivity2 activity;

    /**
     * Config and TranslateApp hold static state that outlives a test, so each test restores it
     * before any activity is built.
     */
    @Before
    public void setUp() {
        TestApp.reset();
    }

    private void start() {
        controller = TestApp.start();
        activity = controller.get();
    }

    /**
     * Idling the main looper runs whatever the click posted, such as a fragment transaction, so
     * the assertions see the finished screen.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null title means the translate tab, which shows the language-exchange bar instead of the
     * plain title bar. Each of the five tab fragments must be hidden exactly when it is not of the
     * expected class. Any other fragment in the manager, such as the picker dialog, is skipped.
     */
    private void assertShown(Class<? extends Fragment> shown, String title) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TranslateFragment || f instanceof DictionaryFragment || f instanceof ColumnFragment
                    || f instanceof DiscoverFragment || f instanceof PersonalFragment) {
                // The fragment's simple name is the failure message, so a failure names the tab
                // that is in the wrong state.
                assertEquals(f.getClass().getSimpleName(), !shown.isInstance(f), f.isHidden());
            }
        }
        boolean translate = title == null;
        assertEquals(translate, activity.findViewById(R.id.ll_exchange).getVisibility() == View.VISIBLE);
        assertEquals(!translate, activity.findViewById(R.id.ll_normal).getVisibility() == View.VISIBLE);
        if (!translate) {
            assertEquals(title, TestApp.text(activity.getWindow().getDecorView(), R.id.tv_normal));
        }
    }

    @Test
    public void tabsShowTheirFragment_headImageTogglesDrawer_backTwiceFinishes() {
        start();
        assertShown(TranslateFragment.class, null);
        click(R.id.rb_dictionary);
        assertShown(DictionaryFragment.class, "词典");
        click(R.id.rb_column);
        assertShown(ColumnFragment.class, "专栏");
        click(R.id.rb_discovery);
        assertShown(DiscoverFragment.class, "发现");
        click(R.id.rb_personal);
        assertShown(PersonalFragment.class, "个人");
        click(R.id.rb_translate);
        assertShown(TranslateFragment.class, null);

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        View nav = activity.findViewById(R.id.nav);
        // Swiping cannot open the drawer; it is locked closed, so head_img is the only way in, as
        // the next steps check.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        click(R.id.head_img);
        // The open state changes only as the slide animation advances, and that happens only while
        // frames are drawn, so a click alone would leave the drawer closed.
        settle();
        assertTrue(drawer.isDrawerOpen(nav));
        click(R.id.head_img);
        settle();
        assertFalse(drawer.isDrawerOpen(nav));

        // Both presses come with no clock advance between them. The first only shows the exit hint
        // toast and keeps the activity; the second finishes it.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    /** The drawer slides as it is drawn: draws frames while the clock runs. */
    private void settle() {
        View root = activity.getWindow().getDecorView();
        // Sixty frames of 20 ms each give the animation 1.2 s of clock time, drawn onto a bitmap
        // the size of the decor view.
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(new Canvas(frame));
        }
    }

    private MDialog picker() {
        // Returns null when the picker is not showing, which the close check in the picker test
        // relies on.
        return (MDialog) activity.getSupportFragmentManager().findFragmentByTag("MNormalListDialog");
    }

    private List<View> pickerRows() {
        return TestApp.rows((RecyclerView) picker().getView().findViewById(R.id.rv_language));
    }

    /**
     * Only rows whose language name is visible can match, so header rows are never picked. A label
     * with no matching row throws, so a misspelt label fails loudly.
     */
    private void pick(String label) {
        for (View row : pickerRows()) {
            if (row.findViewById(R.id.tv_language).getVisibility() == View.VISIBLE
                    && label.equals(TestApp.text(row, R.id.tv_language))) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private void assertPair(String from, String to) {
        assertEquals(from, TestApp.text(activity.getWindow().getDecorView(), R.id.tv_form));
        assertEquals(to, TestApp.text(activity.getWindow().getDecorView(), R.id.tv_to));
    }

    @Test
    public void pickerChoosesSourceAndTarget_swapsAndKeepsAutoDetectAsSourceOnly_pairRestoredOnRestart() {
        start();
        click(R.id.ll_from);
        List<View> rows = pickerRows();
        // On the source side, rows 0 and 3 are section headers and the two rows between them sit
        // under the recently-used header. Row 4 is auto-detect, leaving 29 language rows from row
        // 4 on.
        assertEquals(33, rows.size());
        assertEquals("最近使用", TestApp.text(rows.get(0), R.id.title));
        assertEquals("自动检测", TestApp.text(rows.get(4), R.id.tv_language));
        // language rows show flag and name and no title line, also in rows reused after scrolling
        RecyclerView list = (RecyclerView) picker().getView().findViewById(R.id.rv_language);
        // A 600-pixel viewport attaches only some rows, so scrolling 20000 down and back up
        // rebinds recycled row views. A header's visibility left behind on a reused row would fail
        // here.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 600);
        for (int dy : new int[]{20000, -20000}) {
            list.scrollBy(0, dy);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                int position = list.getChildAdapterPosition(row);
                // The two header positions, matching the layout checked above.
                boolean section = position == 0 || position == 3;
                assertEquals(section, row.findViewById(R.id.title).getVisibility() == View.VISIBLE);
                assertEquals(!section, row.findViewById(R.id.iv_flag).getVisibility() == View.VISIBLE);
                assertEquals(!section, row.findViewById(R.id.tv_language).getVisibility() == View.VISIBLE);
            }
        }
        // The dialog opened from ll_from edits the source side, so only the source changes:
        // Chinese→English becomes Japanese→English.
        pick("日语");
        assertPair("日语", "英语");
        assertEquals("jp", Config.FROM);

        // iv_to moves editing to the target side. Its list has 32 rows, one fewer, and row 4 there
        // is Chinese, so auto-detect is offered only as a source.
        picker().getView().findViewById(R.id.iv_to).performClick();
        rows = pickerRows();
        assertEquals(32, rows.size());
        assertEquals("中文", TestApp.text(rows.get(4), R.id.tv_language));
        pick("德语");
        assertPair("日语", "德语");
        assertEquals("de", Config.TO);
        // the other side's language swaps the pair
        pick("日语");
        assertPair("德语", "日语");
        picker().getView().findViewById(R.id.ib_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing removes the dialog fragment, so the lookup by tag finds nothing.
        assertNull(picker());

        click(R.id.iv_exchange);
        assertPair("日语", "德语");
        assertEquals("jp", Config.FROM);

        click(R.id.ll_from);
        pick("自动检测");
        assertPair("自动检测", "德语");
        assertEquals("auto", Config.FROM);
        picker().getView().findViewById(R.id.iv_to).performClick();
        // Auto-detect is refused as a target, so the pair stays auto-detect→German.
        pick("自动检测");
        assertPair("自动检测", "德语");
        picker().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // With auto-detect as source, the exchange button changes nothing, because auto-detect
        // cannot move to the target side.
        click(R.id.iv_exchange);
        assertPair("自动检测", "德语");

        // Config.FROM is overwritten before the new activity starts, so the restored "auto" must
        // come from state the new activity loads, not from the static field.
        controller.pause().stop().destroy();
        Config.FROM = "zh";
        activity = TestApp.start().get();
        assertPair("自动检测", "德语");
        assertEquals("auto", Config.FROM);
        assertEquals("de", Config.TO);
    }

    @Test
    public void dialogSwapMovesTheEditedSideWithItsMarker() {
        start();
        click(R.id.ll_from);
        View dialog = picker().getView();
        // Swapping inside the dialog turns Chinese→English into English→Chinese and moves the
        // marker from left to right. The side being edited thus follows its language, and the next
        // pick replaces the target.
        dialog.findViewById(R.id.ib_exchange).performClick();
        assertPair("英语", "中文");
        assertEquals(View.GONE, dialog.findViewById(R.id.left_point).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.right_point).getVisibility());
        // the pick goes to the side the marker shows
        pick("日语");
        assertPair("英语", "日语");
    }

    /**
     * performIdentifierAction runs the item's handler as a tap would. The result is the next
     * started intent, or null if none was started yet.
     */
    private Intent select(int item) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav);
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenTheirScreens_rateOpensStoreAndClearsPraiseLater() {
        start();
        assertEquals(TranslateCollectionActivity.class.getName(), select(R.id.item_collection).getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), select(R.id.item_feedback).getComponent().getClassName());
        Intent about = select(R.id.item_about);
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        AboutUsActivity aboutUs = org.robolectric.Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        assertEquals("版本 1.0", TestApp.text(aboutUs.getWindow().getDecorView(), R.id.tv_version));

        // A one-element array lets the lambda store the intent. Rating may start the store page
        // only after a delay, so polling continues until one appears.
        final Intent[] store = {select(R.id.item_evaluate)};
        TestApp.waitUntil("the store page", () -> store[0] != null || (store[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, store[0].getAction());
        assertEquals("market://details?id=zykj.com.translate", store[0].getDataString());
        assertEquals("com.tencent.android.qqdownloader", store[0].getPackage());
        // The praise flag is still "1" right after the store opens. It drops to "0" within eight
        // seconds and is also written to preferences under "praise".
        assertEquals("1", Config.SHOU_PRAISE);
        TestApp.waitUntil("the praise flag cleared", 8000, () -> "0".equals(Config.SHOU_PRAISE));
        assertEquals("0", SPUtils.getString(activity, "praise"));
    }

    @Test
    public void onlineParametersReachConfig_interstitialOnResumeAtFanyicishuAfterShowAdTime() {
        // listens to the ad delegate the app sets in onCreate, before any ad event can arrive
        final List<String> ads = new CopyOnWriteArrayList<>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new LifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity created, Bundle savedInstanceState) {
                final IZYAdAggregateDelegate app = ZYAdAggregate.instance().delegate;
                ZYAdAggregate.instance().delegate = (IZYAdAggregateDelegate) Proxy.newProxyInstance(
                        getClass().getClassLoader(), new Class<?>[]{IZYAdAggregateDelegate.class}, (p, method, args) -> {
                            // Only calls whose first argument is a platform config are recorded,
                            // as "method zoneType". Every call is still forwarded to the app's
                            // delegate, so the app's own handling runs unchanged.
                            if (args != null && args[0] instanceof ZYAGAdPlatformConfig) {
                                ads.add(method.getName() + " " + ((ZYAGAdPlatformConfig) args[0]).zoneType);
                            }
                            return method.invoke(app, args);
                        });
            }
        });
        start();
        // The online parameters load asynchronously. Once SHOW_GDT_YUANSHENG is "1", fanyicishu
        // reads 3.
        TestApp.waitUntil("online parameters", () -> "1".equals(Config.SHOW_GDT_YUANSHENG));
        assertEquals("3", ZYParamOnline.getInstance().getParamOf("fanyicishu"));

        // The count reaches fanyicishu but only 10 s have passed since interval_times, so resume
        // shows nothing and keeps the count.
        TranslateApp.translate_times = 3;
        TranslateApp.interval_times = System.currentTimeMillis() - 10000;
        controller.pause().resume();
        assertEquals(3, TranslateApp.translate_times);

        // Now 31 s have passed but the count of 2 is below 3, so again nothing changes.
        TranslateApp.translate_times = 2;
        TranslateApp.interval_times = System.currentTimeMillis() - 31000;
        controller.pause().resume();
        assertEquals(2, TranslateApp.translate_times);

        TestApp.waitUntil("the interstitial loaded", () -> ads.contains("onAdReceived Interstitial"));
        // Loaded but not yet shown, since neither resume above met both conditions.
        assertFalse(interstitialShown());
        // Both hold now: the count is 3 and interval_times is still 31 s old. This resume shows
        // the interstitial, zeroes the count and restarts the interval at the current time.
        TranslateApp.translate_times = 3;
        controller.pause().resume();
        assertEquals(0, TranslateApp.translate_times);
        assertTrue(System.currentTimeMillis() - TranslateApp.interval_times < 5000);
        // the AdView interstitial (the first platform of the zone) over the main screen
        TestApp.waitUntil("the interstitial shown", this::interstitialShown);
    }

    /**
     * The interstitial is recognised by the text its view carries.
     */
    private boolean interstitialShown() {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "AdView adview-instl-01", View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Lifecycle callbacks with nothing to do but what a test overrides. */
    abstract static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    }
}
