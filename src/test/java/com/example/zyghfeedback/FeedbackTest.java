/*
 * Runs the feedback module end to end under Robolectric. Each test opens the app's
 * FeedbackActivity, which finishes at once after starting either the submit page or the thread
 * list, depending on whether the first-start flag is still set. The test then drives that page
 * through its views and checks the logged callbacks, the toasts and what the server now holds. The
 * helpers server() and submit() call the server directly over OkHttp to seed threads and read
 * results back, and FeedbackService.staffReply adds staff messages. waitFor keeps draining the
 * main looper until a condition holds, and later() moves the looper's clock forward for delayed UI
 * steps.
 */
package com.example.zyghfeedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.zyghfeedback.assist.FeedbackGlobalManager;
import com.example.zyghfeedback.assist.MySharedPreferences;
import com.example.zyghfeedback.commits.CommitsActivity;
import com.example.zyghfeedback.feebacklist.FeedbackList;
import com.example.zyghfeedback.feebacklist.MyAdapter;
import com.example.zyghfeedback.feebacklist.MyFeedbackModel;
import com.example.zyghfeedback.feedbackdetetails.FeedbackDetails;
import com.example.zyghfeedback.feedbackdetetails.MyDetailsAdapter;
import com.example.zyghfeedback.feedbackdetetails.MyFeedbackDetailsModel;
import com.example.zyghfeedback.head.OtherActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import webservices.FeedbackService;
import webservices.WebServices;
import zykj.com.translate.activity.FeedbackActivity;
import zykj.com.translate.activity.MainActivity2;

/** The feedback module's jobs, opened through the app's FeedbackActivity, against the feedback server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Root of every endpoint. Image links returned by the server also begin with it, as the
     * picture test checks.
     */
    private static final String BASE = "http://api.example/GameServer/app/v2/";

    @Rule
    public final TestName name = new TestName();
    /**
     * The host built by the most recent open(). getCountDeliversTheUnreadCount passes it to
     * getCount as the context.
     */
    private FeedbackActivity host;
    /**
     * Also written as the device's ANDROID_ID, so the module's own requests and those from
     * server() belong to the same user.
     */
    private String user;
    /**
     * Holds the default head image. It serves as the picked picture and the base64 upload, and its
     * length is compared with what the server sends back.
     */
    private byte[] png;
    /**
     * Filled by the getCount callback in the order the values arrive.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        WebServices.start();
        // each test is another device, so that the server's threads of one test don't show in another
        user = name.getMethodName();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                user);
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.mipmap.default_head)) {
            png = new byte[in.available()];
            // The array is sized from available(), and this check fails the setup if a single
            // read() did not fill it.
            assertEquals(png.length, in.read(png));
        }
    }

    private static void firstStartDone() {
        MySharedPreferences.SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication())
                .saveData("is_first_start", false);
    }

    /** Opens FeedbackActivity as the drawer's feedback item does and returns the page the module opened. */
    private <T extends Activity> T open(Class<T> expected) {
        // setup() runs the activity up to resume. The host decides at that point, so it must
        // already be finishing with the next page queued.
        host = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertTrue(host.isFinishing());
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Builds the page from the exact Intent the host started, so any extras the host set reach
        // the page.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** What the app's Feedback callback reported. */
    private static List<String> callbacks() {
        List<String> logged = new ArrayList<>();
        // The app's Feedback callback writes each outcome to the log under this tag. The log is
        // read afresh on every call, so a caller can poll it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FeedbackActivity")) {
            logged.add(item.msg);
        }
        return logged;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 15 seconds. Each round runs the main-looper tasks posted by background
        // threads and then tests the condition. A result that needs a network answer followed by a
        // UI post therefore turns true only once both have happened.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The short sleep gives background threads time to progress between rounds.
            Thread.sleep(10);
        }
    }

    private static void later(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due, such
        // as the list header's automatic pull. later(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Calls the feedback server directly (seeding and checking what reached it). */
    private JSONObject server(String op, String... params) throws Exception {
        // Every call carries the app key and this test's user, then the params taken as name/value
        // pairs. For example, "pageNum","1","pageSize","10" adds two fields. An odd count would
        // throw at params[i + 1].
        FormBody.Builder form = new FormBody.Builder().add("zyno", "YOUR_ZY_APP_KEY").add("userId", user);
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        try (Response response = new OkHttpClient().newCall(
                new Request.Builder().url(BASE + op).post(form.build()).build()).execute()) {
            // A non-success answer fails here instead of turning into a JSON parse error on the
            // next line.
            assertTrue(response.isSuccessful());
            return new JSONObject(response.body().string());
        }
    }

    private String submit(String content, String... params) throws Exception {
        List<String> all = new ArrayList<>();
        all.add("content");
        all.add(content);
        for (String p : params) {
            all.add(p);
        }
        // The returned serial number names the new thread in later calls and in the extras of the
        // details page.
        return server("addFeedback", all.toArray(new String[0])).getString("serialNumber");
    }

    private static View row(RecyclerView list, int position) {
        // A row has a view holder only once it is laid out, so the list scrolls to the position
        // and drains the looper first. Without this, findViewHolderForAdapterPosition returns null
        // for rows off screen.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerFeedbackOpensTheSubmitPageFirstThenTheList() {
        // Fires the drawer item the way a tap would. FeedbackActivity is then built from the
        // Intent that MainActivity2 started.
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ((NavigationView) main.findViewById(zykj.com.translate.R.id.nav)).getMenu()
                .performIdentifierAction(zykj.com.translate.R.id.item_feedback, 0);
        shadowOf(Looper.getMainLooper()).idle();
        FeedbackActivity host = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // On a first start the host hands the module the app key and an information string
        // starting with version 1.0 and a channel label, then opens the submit page.
        assertEquals(CommitsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals("YOUR_ZY_APP_KEY", FeedbackGlobalManager.getInstanse().getZykey());
        assertTrue(FeedbackGlobalManager.getInstanse().getAdd_Information().startsWith("版本:1.0 渠道:"));
        // Once the flag is cleared, the same entry leads to the list.
        firstStartDone();
        open(FeedbackList.class);
    }

    @Test
    public void submitSendsTextPictureAndInformationThenCallsOnSucess() throws Exception {
        CommitsActivity commits = open(CommitsActivity.class);
        ((EditText) commits.findViewById(R.id.et_content)).setText("翻译结果不对");
        commits.findViewById(R.id.tv_add_pic).performClick();
        // Adding a picture starts a content picker. The picked URI is fed back as the result, and
        // the shadow resolver serves png as that URI's stream.
        Intent pick = shadowOf(commits).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(commits.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png));
        shadowOf(commits).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        commits.findViewById(R.id.tv_commit).performClick();
        // The commit runs off the main thread, so the test waits for the logged callback.
        waitFor(() -> !callbacks().isEmpty());

        assertEquals("[feedback sent]", callbacks().toString());
        assertTrue(commits.isFinishing());
        // The newest thread on page 1 is the one just sent. The unused second image slot comes
        // back as the string "null", and the first image is a png of the same length as the picked
        // bytes.
        JSONObject thread = server("getMyFeedbackByPage", "pageNum", "1", "pageSize", "10")
                .getJSONArray("data").getJSONObject(0);
        assertEquals("翻译结果不对", thread.getString("content"));
        assertEquals("null", thread.getString("img2"));
        try (Response image = new OkHttpClient().newCall(
                new Request.Builder().url(thread.getString("img1")).build()).execute()) {
            assertTrue(thread.getString("img1").endsWith(".png"));
            assertEquals(png.length, image.body().bytes().length);
        }
        // the first-start flag is cleared: feedback now opens the list
        open(FeedbackList.class);
    }

    @Test
    public void submitFailureAndEmptyTextKeepTheFirstStartFlag() throws Exception {
        CommitsActivity commits = open(CommitsActivity.class);
        // With no text, committing only shows the toast asking for content.
        commits.findViewById(R.id.tv_commit).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        // without an app key the server refuses the feedback
        FeedbackGlobalManager.getInstanse().setZykey(null);
        ((EditText) commits.findViewById(R.id.et_content)).setText("无法发音");
        // With the key cleared, the server refuses the feedback. The page stays open and its
        // commit button stays enabled for another try.
        commits.findViewById(R.id.tv_commit).performClick();
        waitFor(() -> !callbacks().isEmpty());
        assertEquals("[feedback failed]", callbacks().toString());
        assertFalse(commits.isFinishing());
        assertTrue(commits.findViewById(R.id.tv_commit).isEnabled());
        // The first-start flag is still set, so the host again opens the submit page and not the
        // list.
        open(CommitsActivity.class);
    }

    @Test
    public void listShowsThreadsWithBadgesAndPagesOnRefreshAndLoadMore() throws Exception {
        // Seeds twelve threads, one more than the first page holds, so loading more has something
        // to add.
        List<String> serials = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            serials.add(submit("反馈" + i));
        }
        // Replies go to the three newest threads: two text replies and one picture link.
        FeedbackService.staffReply(serials.get(11), "0", "已经修复");
        FeedbackService.staffReply(serials.get(10), "0", "请更新版本");
        // Fetching serials[10]'s details before the list opens makes its reply show as read, while
        // serials[11] stays unread.
        server("getFeedbackDetails", "serialNumber", serials.get(10));
        FeedbackService.staffReply(serials.get(9), "1", "http://api.example/shot.png");
        firstStartDone();

        FeedbackList list = open(FeedbackList.class);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Only ten of the twelve threads show at first, so the list loads by pages.
        waitFor(() -> rows.getAdapter().getItemCount() == 10);
        // A thread added after the first load appears only when the header's automatic refresh
        // reloads page 1. The count is still ten, with the new thread on top.
        String newest = submit("反馈13");
        later(300); // the header's automatic pull: the refresh reloads page 1
        waitFor(() -> rows.getAdapter().getItemCount() == 10);
        assertEquals("反馈13", text(row(rows, 0), R.id.tv_text));
        // Row order is newest first. Row 0 has no reply, so its badge is hidden and the
        // placeholder text shows. Rows 1 and 2 carry the unread and the read staff text. Row 3's
        // picture reply is shown as a placeholder label instead of its link.
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.rl_new).getVisibility());
        assertEquals("暂无回复", text(row(rows, 0), R.id.tv_text2));
        assertEquals("客服:", text(row(rows, 1), R.id.tv_who1));
        assertEquals("已经修复", text(row(rows, 1), R.id.tv_text1));
        assertEquals("未读", text(row(rows, 1), R.id.tv_reply1));
        assertEquals("已读", text(row(rows, 2), R.id.tv_reply1));
        assertEquals("[图片]", text(row(rows, 3), R.id.tv_text1));

        later(2000); // the refresh ends
        row(rows, 9);
        View layout = list.findViewById(R.id.srl_layout);
        // With the last row on screen, a synthetic upward drag on the refresh layout goes down at
        // y 400, moves to 380 and 250, and lifts at 150, 16 ms apart. This pulls the footer and
        // loads page 2, bringing the count to all 13 threads.
        long t = SystemClock.uptimeMillis();
        float[] ys = {400, 380, 250, 150};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action, 100, ys[i], 0));
        }
        waitFor(() -> rows.getAdapter().getItemCount() == 13);

        // Tapping the top row starts the details page for a result, passing that thread's serial
        // number.
        row(rows, 0).performClick();
        Intent details = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(FeedbackDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(newest, details.getStringExtra("serialNumber"));
    }

    @Test
    public void listShowsPageOneOnceAndEmptiesCleanlyOnReturnFromDetails() throws Exception {
        // Checks that page 1 is shown once even when the first load and the automatic refresh both
        // fetch it. It also checks that returning from details and scrolling while page 1 reloads
        // settles at ten rows.
        for (int i = 1; i <= 12; i++) {
            submit("反馈" + i);
        }
        firstStartDone();
        FeedbackList list;
        RecyclerView rows;
        // While this lock is held, the server's answers wait. Both requests for page 1 are
        // therefore out before either answer arrives.
        synchronized (FeedbackService.class) { // the server answers once the automatic refresh has begun
            list = open(FeedbackList.class);
            rows = list.findViewById(R.id.recycler_view);
            later(300);
        }
        waitFor(() -> rows.getAdapter().getItemCount() == 10);
        // The sleep and later(0) let the second answer land and be posted. The count must still be
        // ten, not twenty.
        Thread.sleep(500); // the second load of page 1 lands as well
        later(0);
        assertEquals(10, rows.getAdapter().getItemCount());

        row(rows, 0).performClick();
        Intent details = shadowOf(list).getNextStartedActivityForResult().intent;
        // Coming back from details reloads page 1. The scroll by 2000 px runs while that reload is
        // held back, so the list is scrolled as its content is replaced.
        synchronized (FeedbackService.class) { // back from the details, scrolling before page 1 is in again
            shadowOf(list).receiveResult(details, Activity.RESULT_CANCELED, null);
            rows.scrollBy(0, 2000);
        }
        waitFor(() -> rows.getAdapter().getItemCount() == 10);
    }

    @Test
    public void reboundRowsShowOnlyTheirOwnItem() {
        // One view holder is bound to item 0 and then to item 1. The second binding must clear the
        // reply badge's text and background left by the first.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        MyAdapter list = new MyAdapter(Arrays.asList(
                new MyFeedbackModel("1", "0", 0, "已经修复", "反馈1", "0", "0", "1", 0, "null", "null", "null"),
                new MyFeedbackModel("2", "0", 0, "补充一下", "反馈2", "1", "0", "0", 0, "null", "null", "null")));
        MyAdapter.ViewHolder item = list.onCreateViewHolder(parent, 0);
        list.onBindViewHolder(item, 0);
        list.onBindViewHolder(item, 1);
        assertEquals("", text(item.itemView, R.id.tv_reply1));
        assertNull(item.itemView.findViewById(R.id.tv_reply1).getBackground());

        // Likewise, a staff holder first bound to a picture message and then to a text message
        // must show the text and hide the photo view.
        MyDetailsAdapter thread = new MyDetailsAdapter(Arrays.asList(
                new MyFeedbackDetailsModel("1", "1", "0", 0, "http://api.example/shot.png", 0, "null", "null", "null"),
                new MyFeedbackDetailsModel("1", "0", "0", 0, "已经修复", 0, "null", "null", "null")), activity);
        RecyclerView.ViewHolder staff = thread.onCreateViewHolder(parent, thread.getItemViewType(0));
        thread.onBindViewHolder(staff, 0);
        thread.onBindViewHolder(staff, 1);
        assertEquals(View.VISIBLE, staff.itemView.findViewById(R.id.tv_text).getVisibility());
        assertEquals(View.GONE, staff.itemView.findViewById(R.id.iv_photo).getVisibility());
    }

    /** The device's media index, answering every lookup with the rows it holds. */
    public static class MediaIndex extends ContentProvider {
        /**
         * A single-column cursor of image ids. The same instance answers every query, so isClosed
         * shows whether the caller closed it.
         */
        final MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media._ID});

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void avatarLookupClosesTheMediaCursor() {
        // Runs twice. With one row of id 7, the lookup returns the content URI built from that id.
        // With no rows it returns null. In both runs the cursor must be closed afterwards.
        for (boolean indexed : new boolean[] {true, false}) {
            MediaIndex media = new MediaIndex();
            if (indexed) {
                media.rows.addRow(new Object[] {7});
            }
            // Registered under the "media" authority, so MediaStore URIs reach this provider.
            ShadowContentResolver.registerProviderInternal("media", media);
            assertEquals(indexed ? Uri.parse("content://media/external/images/media/7") : null,
                    MyDetailsAdapter.getImageContentUri(RuntimeEnvironment.getApplication(), "/sdcard/head.png"));
            assertTrue(media.rows.isClosed());
        }
    }

    /** Opens the details of the newest thread through the list, as a tap on it does. */
    private FeedbackDetails details() throws Exception {
        firstStartDone();
        FeedbackList list = open(FeedbackList.class);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Threads are listed newest first, so tapping the first row opens the thread submitted
        // last.
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        row(rows, 0).performClick();
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FeedbackDetails.class, intent).setup().get();
    }

    @Test
    public void detailsShowTheThreadPostRepliesAndTheTipsYes() throws Exception {
        // A thread with one staff reply shows two rows: the post, with its image block hidden, and
        // the reply.
        String serial = submit("听写没有声音");
        FeedbackService.staffReply(serial, "0", "请检查麦克风权限");
        FeedbackDetails details = details();
        RecyclerView rows = details.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("听写没有声音", text(row(rows, 0), R.id.tv_text));
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.ll_img).getVisibility());
        assertEquals("请检查麦克风权限", text(row(rows, 1), R.id.tv_text));

        ((EditText) details.findViewById(R.id.et_reply)).setText("已经打开了");
        // Sending a reply appends it as a third row on the same page.
        details.findViewById(R.id.tv_send).performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 3 && rows.findViewHolderForAdapterPosition(2) != null);
        assertEquals("已经打开了", text(row(rows, 2), R.id.tv_text));

        // A staff message of kind "2" makes the freshly opened details page show the solve prompt
        // and hide the input bar. Answering yes hides the prompt, and the thread's state on the
        // server becomes 1.
        FeedbackService.staffReply(serial, "2", "问题解决了吗？");
        FeedbackDetails again = details();
        RecyclerView rows2 = again.findViewById(R.id.recycler_view);
        waitFor(() -> rows2.getAdapter().getItemCount() == 4 && rows2.findViewHolderForAdapterPosition(3) != null);
        View tip = row(rows2, 3);
        assertEquals(View.VISIBLE, tip.findViewById(R.id.ll_solve).getVisibility());
        // rl_input is static, so it holds the input bar of the details page created most recently.
        assertEquals(View.GONE, FeedbackDetails.rl_input.getVisibility());
        tip.findViewById(R.id.tv_yes).performClick();
        assertEquals(View.GONE, tip.findViewById(R.id.ll_solve).getVisibility());
        waitFor(() -> server("getMyFeedbackByPage", "pageNum", "1", "pageSize", "10")
                .getJSONArray("data").getJSONObject(0).getInt("state") == 1);
    }

    @Test
    public void answeringNoReopensTheInputBar() throws Exception {
        // Answering no shows the input bar again at once. On the server the prompt message turns
        // invalid, and the thread's state stays 0. Once the page reloads, the prompt row is drawn
        // without the solve buttons.
        String serial = submit("拍照翻译失败");
        FeedbackService.staffReply(serial, "2", "问题解决了吗？");
        FeedbackDetails details = details();
        RecyclerView rows = details.findViewById(R.id.recycler_view);
        waitFor(() -> rows.findViewHolderForAdapterPosition(1) != null);
        row(rows, 1).findViewById(R.id.tv_no).performClick();
        assertEquals(View.VISIBLE, FeedbackDetails.rl_input.getVisibility());
        waitFor(() -> "0".equals(server("getFeedbackDetails", "serialNumber", serial)
                .getJSONArray("data").getJSONObject(0).getString("isValid")));
        waitFor(() -> rows.findViewHolderForAdapterPosition(1) != null
                && row(rows, 1).findViewById(R.id.ll_solve).getVisibility() == View.GONE);
        assertEquals(0, server("getMyFeedbackByPage", "pageNum", "1", "pageSize", "10")
                .getJSONArray("data").getJSONObject(0).getInt("state"));
    }

    @Test
    public void tappingAPictureOpensItFullScreen() throws Exception {
        // The picture is uploaded as base64 in img1, and the server serves it as serial_1.png.
        // Tapping the thumbnail opens OtherActivity with that address and the shared-element name,
        // and the image loads there.
        String serial = submit("截图", "img1", android.util.Base64.encodeToString(png, 0));
        FeedbackDetails details = details();
        RecyclerView rows = details.findViewById(R.id.recycler_view);
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        row(rows, 0).findViewById(R.id.iv_img1).performClick();
        Intent photo = shadowOf(details).getNextStartedActivity();
        assertEquals(OtherActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(BASE + "image/" + serial + "_1.png", photo.getStringExtra("photo"));
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class, photo).setup().get();
        ImageView full = other.findViewById(R.id.iv_photo);
        assertEquals("sharedView", full.getTransitionName());
        waitFor(() -> full.getDrawable() != null);
    }

    @Test
    public void getCountDeliversTheUnreadCount() throws Exception {
        // A text reply and a picture reply, both unread, make getCount report 2.
        String serial = submit("收藏丢失");
        FeedbackService.staffReply(serial, "0", "已恢复");
        FeedbackService.staffReply(serial, "1", "http://api.example/a.jpg");
        open(CommitsActivity.class);
        FeedbackGlobalManager.getInstanse().getCount(host, num -> results.add(num));
        waitFor(() -> !results.isEmpty());
        assertEquals("[2]", results.toString());
    }
}
