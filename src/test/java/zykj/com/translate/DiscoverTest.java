package zykj.com.translate;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.qq.e.ads.nativ.NativeExpressADView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import zykj.com.translate.activity.MainActivity2;
import zykj.com.translate.activity.WebViewActivity;
import zykj.com.translate.bean.News360Bean;
import zykj.com.translate.fragment.DiscoverFragment;
import zykj.com.translate.fragment.NewsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The discover tab's 360 news channels and lists, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    private MainActivity2 activity;

    @Before
    public void setUp() {
        TestApp.reset();
        // the online IsShowAd value as a start after the first one has it (the parameter path is in MainActivity2Test)
        Config.SHOW_GDT_YUANSHENG = "1";
        activity = TestApp.start().get();
        activity.findViewById(R.id.rb_discovery).performClick();
    }

    private NewsFragment page(int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        return (NewsFragment) pager.getAdapter().instantiateItem(pager, page);
    }

    private static Object item(NewsFragment page, int position) throws Exception {
        Field list = NewsFragment.class.getDeclaredField("list");
        list.setAccessible(true);
        return ((List<?>) list.get(page)).get(position);
    }

    private static String url(NewsFragment page, int position) throws Exception {
        return ((News360Bean.DataBean.ResBean) item(page, position)).getU();
    }

    /** One more scroll event of the list, as a touch scroll gives. */
    static void scrolled(View list) throws Exception {
        Method scrolled = View.class.getDeclaredMethod("onScrollChanged", int.class, int.class, int.class, int.class);
        scrolled.setAccessible(true);
        scrolled.invoke(list, 0, 0, 0, 0);
    }

    private void recreate(Fragment fragment) {
        FragmentManager manager = activity.getSupportFragmentManager();
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
    }

    @Test
    public void channelsListRowKindsPagingRefreshAdsAndOpeningAnArticle() throws Exception {
        final RecyclerView tabs = (RecyclerView) activity.findViewById(R.id.rv_title);
        TestApp.waitUntil("the channel tabs", () -> tabs.getAdapter().getItemCount() == 3
                && ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter() != null);
        assertEquals(1, tabs.getAdapter().getItemViewType(0));
        assertEquals(0, tabs.getAdapter().getItemViewType(1));

        NewsFragment first = page(0);
        final RecyclerView news = (RecyclerView) first.getView().findViewById(R.id.rv_news);
        // ten news and the first native ad at FIRST_AD_POSITION
        TestApp.waitUntil("the first page", () -> news.getAdapter().getItemCount() == 11);
        RecyclerView.Adapter<?> adapter = news.getAdapter();
        assertTrue(item(first, 3) instanceof NativeExpressADView);
        assertEquals(-2, adapter.getItemViewType(3));
        // row kinds follow the pictures of the data file's items: one, three, none, two
        assertEquals(5, adapter.getItemViewType(0));
        assertEquals(4, adapter.getItemViewType(1));
        assertEquals(0, adapter.getItemViewType(2));
        assertEquals(3, adapter.getItemViewType(4));
        // laid out tall enough to show its end, the list loads the next page, once however often it scrolls
        // there before the page comes; the pictures arrive: the one of row 0, the three of row 1, the two of row 4
        List<View> rows = TestApp.rows(news);
        scrolled(news);
        scrolled(news);
        TestApp.waitUntil("the pictures", () -> ((ImageView) rows.get(0).findViewById(R.id.img)).getDrawable() != null
                && ((ImageView) rows.get(1).findViewById(R.id.img3)).getDrawable() != null
                && ((ImageView) rows.get(4).findViewById(R.id.img2)).getDrawable() != null);
        // the second ad goes to 16 and shows there as the small ad, the news after it keeps its row
        TestApp.waitUntil("the second page", () -> news.getAdapter().getItemCount() == 22);
        assertTrue(item(first, 16) instanceof NativeExpressADView);
        assertEquals(-99, adapter.getItemViewType(16));
        assertEquals(3, adapter.getItemViewType(17));
        assertEquals("http://news.look.360.example/youlike/19.html", url(first, 21));

        // pull to refresh starts the list again with the channel's next items
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) ((View) news.getParent());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        TestApp.waitUntil("the refreshed list", () -> news.getAdapter().getItemCount() == 11);
        assertEquals("http://news.look.360.example/youlike/20.html", url(first, 0));

        // a channel tab moves the pager and the checked tab
        TestApp.rows(tabs).get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(0, tabs.getAdapter().getItemViewType(0));
        assertEquals(1, tabs.getAdapter().getItemViewType(1));

        // a tap on a news row opens it in WebViewActivity
        news.scrollToPosition(0);
        TestApp.rows(news).get(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://news.look.360.example/youlike/20.html", open.getStringExtra("url"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        assertEquals(open.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.llColumn).getVisibility());
    }

    @Test
    public void refreshWhileOfflineEndsAndEmptiesTheList() throws Exception {
        TestApp.waitUntil("the channel tabs", () -> ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter() != null);
        RecyclerView news = (RecyclerView) page(0).getView().findViewById(R.id.rv_news);
        TestApp.waitUntil("the first page", () -> news.getAdapter().getItemCount() == 11);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) news.getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        String port = System.getProperty("http.proxyPort");
        // nothing listens on port 1: the request fails; the list scrolls before the answer
        System.setProperty("http.proxyPort", "1");
        try {
            refresh.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
            news.scrollBy(0, 400);
            TestApp.waitUntil("the failed refresh", () -> !refresh.isRefreshing());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(0, news.getChildCount());
    }

    @Test
    public void aRecreatedViewShowsAPageATabAndAnExpiredTokenNoTabs() throws Exception {
        TestApp.waitUntil("the channel tabs", () -> ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter() != null);
        Fragment discover = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            discover = f instanceof DiscoverFragment ? f : discover;
        }
        recreate(discover);
        ViewPager pager = (ViewPager) discover.getView().findViewById(R.id.viewpager);
        TestApp.waitUntil("the channel tabs again", () -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());
        assertSame(pager, page(0).getView().getParent());

        // the server refuses a token it no longer knows: no tabs, and nothing fails on the way
        List<Throwable> failures = new ArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
        try {
            Config.ACCESS_TOKEN = "expired";
            recreate(discover);
            long end = System.currentTimeMillis() + 2000;
            TestApp.waitUntil("the tabs' answer", () -> System.currentTimeMillis() > end);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        assertEquals(new ArrayList<Throwable>(), failures);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_title)).getAdapter().getItemCount());
    }
}
