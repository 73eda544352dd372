/*
 * Robolectric tests of the main screen's column tab: its server-supplied tags, the article list of
 * each tag with ads, paging and pull-to-refresh, and an article opened in WebViewActivity with its
 * like and collect controls. Each test starts from the setUp state: the column tab open, three
 * tags laid out and the pager's adapter set. The helpers list, row and refresh let tests read rows
 * and trigger refreshes without touch input. Some tests rely on the http.proxyPort system property
 * to cut the network, and restore it afterwards.
 */
package zykj.com.translate;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ViewSwitcher;

import com.qq.e.ads.nativ.NativeExpressADView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import zykj.com.translate.activity.MainActivity2;
import zykj.com.translate.activity.WebViewActivity;
import zykj.com.translate.fragment.ColumnListFragment;
import zykj.com.translate.utils.db.DBHelperImp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The column tab's tags and article lists, and an article opened from it. */
@RunWith(RobolectricTestRunner.class)
public class ColumnTest {
    private MainActivity2 activity;
    private RecyclerView tags;

    @Before
    public void setUp() {
        TestApp.reset();
        activity = TestApp.start().get();
        // ads come with the online IsShowAd "1"
        TestApp.waitUntil("the online parameters", () -> "1".equals(Config.SHOW_GDT_YUANSHENG));
        activity.findViewById(R.id.rb_column).performClick();
        tags = (RecyclerView) activity.findViewById(R.id.rv_tags);
        // Both conditions are needed: tags can show before the pager gets its adapter, and pager()
        // is dereferenced at once by list().
        TestApp.waitUntil("the server's tags", () -> tags.getChildCount() == 3 && pager().getAdapter() != null);
    }

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.vp_column);
    }

    /** The article list of the tag at {@code page}, once it shows {@code count} rows. */
    private RecyclerView list(int page, int count) {
        ViewPager pager = pager();
        // Asks the pager adapter for the fragment at this page rather than searching the fragment
        // manager; the wait below also covers the fragment's view not existing yet.
        final ColumnListFragment fragment = (ColumnListFragment) pager.getAdapter().instantiateItem(pager, page);
        TestApp.waitUntil("the articles", () -> fragment.getView() != null && ((RecyclerView) fragment.getView()
                .findViewById(R.id.recycler_view)).getAdapter().getItemCount() == count);
        return (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
    }

    /** A row of the list as its adapter binds it. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding a fresh holder gives a row for any position, including ones never
        // laid out on screen, but it is a new view on each call and not the one the list shows.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static void refresh(RecyclerView list) throws Exception {
        // The listener is private, so reflection calls onRefresh directly in place of a pull
        // gesture; list.getParent() must be the SwipeRefreshLayout, or listener.get throws
        // IllegalArgumentException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
    }

    @Test
    public void tagsArticlesPagingRefreshAndAds() throws Exception {
        assertEquals("旅行英语", TestApp.text(tags.getChildAt(0), R.id.tv_tab));
        // In the tag adapter, view type 1 marks the checked tag and 0 the others, as the later
        // asserts after a tap and a swipe show.
        assertEquals(1, tags.getAdapter().getItemViewType(0));

        // twenty articles of the first tag, newest first, and native ads at 3 and 16
        RecyclerView list = list(0, 22);
        View first = row(list, 0);
        assertEquals("机场值机常用的十句英语", TestApp.text(first, R.id.tvTitle));
        assertEquals("2019-06-28", TestApp.text(first, R.id.tvTime));
        // Row types here: 1 for the ad at 3, -99 for the small ad, 0 for an article row; 22 rows
        // are twenty articles plus two ads.
        assertEquals(1, list.getAdapter().getItemViewType(3));
        // the ad at 16 lies in an odd block of fifteen: the small ad in its own row, the article after it keeps its row
        assertEquals(-99, list.getAdapter().getItemViewType(16));
        assertEquals(0, list.getAdapter().getItemViewType(17));
        // The ad row holds the NativeExpressADView as the first child of its ivPic container.
        assertTrue(((ViewGroup) row(list, 16).findViewById(R.id.ivPic)).getChildAt(0) instanceof NativeExpressADView);

        // the end of the list loads the next page, with more ads
        list.scrollToPosition(21);
        // The second page doubles the count to 44, with ads again at 29 and 42 of the combined
        // list.
        TestApp.waitUntil("the second page", () -> list.getAdapter().getItemCount() == 44);
        assertEquals(-99, list.getAdapter().getItemViewType(29));
        assertEquals(1, list.getAdapter().getItemViewType(42));
        assertEquals("问路时听懂方向的关键词（8）", TestApp.text(row(list, 25), R.id.tvTitle));

        // pull to refresh starts again at the first page
        refresh(list);
        TestApp.waitUntil("the refreshed list", () -> list.getAdapter().getItemCount() == 22);
        assertEquals("机场值机常用的十句英语", TestApp.text(row(list, 0), R.id.tvTitle));

        // a tap on a tag, or a swipe, shows its articles and moves the checked tag
        tags.getChildAt(1).performClick();
        // Running the main looper lets the posted work of the tag click reach the pager before its
        // current item is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager().getCurrentItem());
        assertEquals(0, tags.getAdapter().getItemViewType(0));
        assertEquals(1, tags.getAdapter().getItemViewType(1));
        assertEquals("见面寒暄的几种自然说法", TestApp.text(row(list(1, 22), 0), R.id.tvTitle));
        // Setting the pager's item stands for a swipe; the checked tag follows it from 1 to 2.
        pager().setCurrentItem(2);
        assertEquals(1, tags.getAdapter().getItemViewType(2));
        assertEquals(0, tags.getAdapter().getItemViewType(1));
    }

    @Test
    public void articleOpensWithItsTitleLikeAndCollect() throws Exception {
        RecyclerView list = list(0, 22);
        String likes = TestApp.text(row(list, 1), R.id.tvLike);
        // Drops the two-character suffix of the like text, e.g. "12喜欢" gives 12, so the count
        // after a like can be compared as count + 1.
        int count = Integer.parseInt(likes.substring(0, likes.length() - 2));
        row(list, 1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://translate.example/ZYTranslate-api/V1/articleController/getArticleInfoById?id=1044",
                open.getStringExtra("url"));
        // Builds the activity from the captured intent, so it gets the same url extra the list row
        // put in.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        assertEquals(open.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.llColumn).getVisibility());
        assertEquals("旅行英语", TestApp.text(page.getWindow().getDecorView(), R.id.tvTitle));

        // a like is posted to the server, which counts it
        page.findViewById(R.id.vsLike).performClick();
        // The switcher shows child 1 once liked; the server's answer then arrives as a toast.
        assertEquals(1, ((ViewSwitcher) page.findViewById(R.id.vsLike)).getDisplayedChild());
        TestApp.waitUntil("the like answer", () -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        // Refreshing the list reloads counts from the server, which is how the posted like becomes
        // visible in row 1.
        refresh(list);
        TestApp.waitUntil("the counted like", () -> list.getAdapter().getItemCount() == 22
                && TestApp.text(row(list, 1), R.id.tvLike).equals((count + 1) + "喜欢"));

        // collect is stored with the article
        page.findViewById(R.id.vsCollection).performClick();
        assertEquals(1, ((ViewSwitcher) page.findViewById(R.id.vsCollection)).getDisplayedChild());
        // Collecting writes to the local column table; exactly one row for cid 1044 must exist.
        List<Map<String, Object>> rows = DBHelperImp.getInstance(page)
                .queryListMap("select collection, like, title from column where cid = 1044", null);
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).get("collection"));
        assertEquals("酒店入住时怎样询问早餐时间", rows.get(0).get("title"));
    }

    @Test
    public void closedArticleDestroysItsWebView() throws Exception {
        Intent open = new Intent(activity, WebViewActivity.class).putExtra("url",
                "http://translate.example/ZYTranslate-api/V1/articleController/getArticleInfoById?id=1044");
        org.robolectric.android.controller.ActivityController<WebViewActivity> page =
                Robolectric.buildActivity(WebViewActivity.class, open).setup();
        WebView web = (WebView) page.get().findViewById(R.id.webView);
        // Drives the activity through its full teardown so onDestroy runs; the WebView shadow
        // records whether destroy was called.
        page.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void serverErrorAndEmptyPageLeaveTheListAsItIs() throws Exception {
        // a tag the server no longer has: status "1", nothing shown, refreshing ends
        ColumnListFragment gone = new ColumnListFragment();
        Bundle args = new Bundle();
        // Tag id 9 is not among the three tags the server listed, so its request answers with an
        // error.
        args.putString("tagId", "9");
        gone.setArguments(args);
        // commitNow attaches the fragment synchronously, so its view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fl_content, gone).commitNow();
        SwipeRefreshLayout goneRefresh = (SwipeRefreshLayout) gone.getView().findViewById(R.id.refreshLayout);
        // Set on by hand so the wait below can see the error path switch refreshing off.
        goneRefresh.setRefreshing(true);
        TestApp.waitUntil("the error answer", () -> !goneRefresh.isRefreshing());
        assertEquals(0, ((RecyclerView) gone.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        // the last tag has eight articles (and one ad); the page after them is empty
        tags.getChildAt(2).performClick();
        RecyclerView list = list(2, 9);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        refresh.setRefreshing(true);
        // Scrolling to the last row asks for the next page; it comes back empty, so the count
        // stays 9.
        list.scrollToPosition(8);
        TestApp.waitUntil("the empty page", () -> !refresh.isRefreshing());
        assertEquals(9, list.getAdapter().getItemCount());
        assertEquals("每天十五分钟的单词复习法（8）", TestApp.text(row(list, 8), R.id.tvTitle));
    }

    @Test
    public void aFailedPageEndsTheRefreshAndTheNextPageLoadsOnce() throws Exception {
        RecyclerView list = list(0, 22);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        // Saved so the finally block can put the proxy port back for later tests.
        String port = System.getProperty("http.proxyPort");
        // offline (nothing listens on port 1), then a gateway answering 502 with a page of its own
        try (ServerSocket gateway = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true) {
                    try (Socket s = gateway.accept()) {
                        // Content-Length 16 matches the body: "<html>" 6 + "502" 3 + "</html>" 7.
                        s.getOutputStream().write(("HTTP/1.1 502 Bad Gateway\r\nContent-Type: text/html\r\n"
                                + "Content-Length: 16\r\n\r\n<html>502</html>").getBytes(StandardCharsets.US_ASCII));
                        s.shutdownOutput();
                        // Drains the request until the client closes, so the connection is not
                        // reset before the client reads the answer.
                        while (s.getInputStream().read() >= 0) {
                        }
                    } catch (Exception closed) {
                        return;
                    }
                }
            }).start();
            // Two failing rounds: port 1, where nothing listens, refuses the connection; the
            // gateway port answers 502.
            for (String proxy : new String[]{"1", String.valueOf(gateway.getLocalPort())}) {
                System.setProperty("http.proxyPort", proxy);
                // Cleared each round so the toast asserted is the one from this round's failure.
                ShadowToast.reset();
                refresh.setRefreshing(true);
                refresh(list);
                TestApp.waitUntil("the failed page", () -> !refresh.isRefreshing());
                assertEquals("网络访问错误", ShadowToast.getTextOfLatestToast());
            }
        } finally {
            System.setProperty("http.proxyPort", port);
        }

        // back online: scroll events at the end while the next page is on its way load it once
        refresh(list);
        TestApp.waitUntil("the first page", () -> list.getAdapter().getItemCount() == 22);
        TestApp.rows(list);
        // Two scroll events arrive while the next page is still loading; the assert after the
        // one-second wait checks only one page was appended, since a second load would give 66.
        DiscoverTest.scrolled(list);
        DiscoverTest.scrolled(list);
        TestApp.waitUntil("the second page", () -> list.getAdapter().getItemCount() == 44);
        long end = System.currentTimeMillis() + 1000;
        // The condition only turns true once the deadline passes, giving late duplicate loads a
        // second to show.
        TestApp.waitUntil("a second", () -> System.currentTimeMillis() > end);
        assertEquals(44, list.getAdapter().getItemCount());
    }
}
