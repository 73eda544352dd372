/*
 * Shows a web page and lets the user like or collect it, keeping both flags in the local "column"
 * table keyed by the page URL. onCreate reads the row into isLike and collected, and switchShow
 * mirrors them on two ViewSwitchers. A tap first updates or inserts the row and then flips the
 * field, so the two stay in step. Likes are also posted to a server; the OkHttp callback reports
 * back through the handler, which puts the like back on failure. Article pages, detected by their
 * URL, get a title bar and the like/collect row, plus metadata that is stored when a row is first
 * inserted.
 */
package zykj.com.translate.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import zykj.com.translate.R;
import zykj.com.translate.utils.IsInternet;
import zykj.com.translate.utils.db.DBHelperImp;

public class WebViewActivity extends AppCompatActivity {
    private DBHelperImp db;
    private WebView webView;

    /**
     * Page address from the intent's "url" extra; it is also the urlStr key for every query and
     * update on the column table.
     */
    private String url;
    private ViewSwitcher vsCollection;
    private ViewSwitcher vsLike;
    /**
     * In-memory copies of the stored collection and like flags, where the string "1" means set.
     */
    private boolean collected;
    private int downX = 0;
    private boolean isLike;
    private LinearLayout llColumn;
    private ImageView iv_close;
    private TextView tvTitle;
    /**
     * Filled only for article URLs; for any other page they stay null or 0, and those values are
     * what gets inserted into a new row.
     */
    private String tagName;
    private String img;
    private int likes;
    private String title;
    private String createTime;
    private int id;
    /**
     * The OkHttp callback runs off the main thread and sends messages here so toasts are shown on
     * the UI thread. What 0 means an unlike was sent and 1 means a like was sent; 2 means the
     * request failed, and the like goes back to the state it had before the tap (its obj).
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                showToast("取消成功");
            } else if (msg.what == 1) {
                showToast("点赞成功");
            } else if (msg.what == 2) {
                // obj is the type string sent to the server, which is the like flag as it was
                // before the tap.
                String before = (String) msg.obj;
                // Unlike the other statements, this one binds its values as arguments, so the URL
                // needs no quoting.
                db.getWritableDatabase().execSQL("UPDATE column SET like = ? WHERE urlStr = ?", new Object[]{before, url});
                isLike = before.equals("1");
                switchShow();
                showToast("网络访问错误");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        if (getSupportActionBar() != null){
            getSupportActionBar().hide();
        }
        db = DBHelperImp.getInstance(this);
        url = getIntent().getStringExtra("url");
        webView = (WebView) findViewById(R.id.webView);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        llColumn = (LinearLayout) findViewById(R.id.llColumn);
        vsLike = (ViewSwitcher) findViewById(R.id.vsLike);
        vsCollection = (ViewSwitcher) findViewById(R.id.vsCollection);
        if (url.contains("http://translate.example/ZYTranslate-api/V1/articleController/getArticleInfoById?id=")) {
            tvTitle.setVisibility(View.VISIBLE);
            llColumn.setVisibility(View.VISIBLE);
            tagName = getIntent().getStringExtra("tagName");
            img = getIntent().getStringExtra("img");
            likes = getIntent().getIntExtra("like", 0);
            title = getIntent().getStringExtra("title");
            createTime = getIntent().getStringExtra("createTime");
            id = getIntent().getIntExtra("id", 0);
            tvTitle.setText(tagName);
        } else {
            tvTitle.setVisibility(View.GONE);
            llColumn.setVisibility(View.GONE);
        }
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With no row, both flags start false; a row is created on the first like or collect tap.
        List<Map<String, Object>> listMap = db.queryListMap("select like,collection from column where urlStr = \"" + quoteSql(url) + "\" ", null);
        if (listMap.size() > 0) {
            if (listMap.get(0).get("like").toString().equals("1")) {
                isLike = true;
            } else {
                isLike = false;
            }
            if (listMap.get(0).get("collection").toString().equals("1")) {
                collected = true;
            } else {
                collected = false;
            }
        } else {
            collected = false;
            isLike = false;
        }
        switchShow();
        vsLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // urlLike reads the stored flag before isLike is flipped, so the database and the
                // field change together.
                urlLike();
                isLike = !isLike;
                switchShow();
            }
        });
        //collection
        vsCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlCollect();
                collected = !collected;
                switchShow();
            }
        });
        // JavaScript must be on for the script injected in onPageFinished to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        IsInternet.checkNetwork(this);
        // Without a connection nothing is loaded and no WebViewClient is set, so the page stays
        // blank.
        if (IsInternet.isNetworkAvalible(this)) {
            webView.loadUrl(url);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs after each page finishes and hides the element with class ad-footer.
                    view.loadUrl("javascript:" +
                            "function setTop(){" +
                            "document.querySelector('.ad-footer').style.display=\"none\";" +
                            "}" +
                            "setTop();");
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning false lets the WebView load followed links itself instead of
                    // handing them to another app.
                    return false;
                }
            });
        }

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        int upX = (int) event.getX();
                        drawTouch(upX, downX);
                        break;
                }
                // Returning false leaves the event to the WebView, so scrolling and taps still
                // work while the swipe is tracked.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    private void switchShow() {
        // Child 1 shows the active icon and child 0 the inactive one, for both switchers.
        if (isLike) {
            vsLike.setDisplayedChild(1);
        } else {
            vsLike.setDisplayedChild(0);
        }
        if (collected) {
            vsCollection.setDisplayedChild(1);
        } else {
            vsCollection.setDisplayedChild(0);
        }
    }

    // A swipe of more than 300 px to the right closes the page
    private void drawTouch(int upX, int downX) {
        // Only a rightward move counts. For example, down at 100 and up at 450 gives 350 and
        // closes the page, while a leftward swipe gives a negative distance.
        int distance = upX - downX;

        if (distance > 300) {
            finish();
        }
    }

    // Escapes double quotes so the value can sit inside a double-quoted SQL literal
    private static String quoteSql(String value) {
        // Doubling is how SQL escapes a quote inside a quoted literal. For example, a"b becomes
        // a""b.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Flips the stored collection flag. If there is no row yet, it inserts one with collection "1"
     * and like "0", along with the article metadata.
     */
    private void urlCollect() {
        List<Map<String, Object>> listMap = db.queryListMap("select collection from column where urlStr = \"" + quoteSql(url) + "\" ", null);
        if (listMap.size() > 0) {
            if (listMap.get(0).get("collection").toString().equals("1")) {
                db.execSQL("UPDATE column SET collection = 0 WHERE urlStr=\"" + quoteSql(url) + "\"");
                showToast("取消收藏成功");
            } else {
                db.execSQL("UPDATE column SET collection = 1 WHERE urlStr=\"" + quoteSql(url) + "\"");
                showToast("收藏成功");
            }
        } else {
            db.insert("column", new String[]{"urlStr", "collection", "like", "tagName", "img", "likes", "title", "createTime", "cid"},
                    new Object[]{url, "1", "0", tagName, img, likes, title, createTime, id});
            showToast("收藏成功");
        }

    }

    /**
     * Flips the stored like flag, or inserts a row with like "1", and then reports the change to
     * the server.
     */
    private void urlLike() {
        List<Map<String, Object>> listMap = db.queryListMap("select like from column where urlStr = \"" + quoteSql(url) + "\" ", null);
        if (listMap.size() > 0) {
            if (listMap.get(0).get("like").toString().equals("1")) {
                db.execSQL("UPDATE column SET like = 0 WHERE urlStr=\"" + quoteSql(url) + "\"");
                // "1" tells the server to remove the like; both other branches send "0" to add
                // one.
                dianzan("1");
            } else {
                db.execSQL("UPDATE column SET like = 1 WHERE urlStr=\"" + quoteSql(url) + "\"");
                dianzan("0");
            }
        } else {
            db.insert("column", new String[]{"urlStr", "collection", "like", "tagName", "img", "likes", "title", "createTime", "cid"},
                    new Object[]{url, "0", "1", tagName, img, likes, title, createTime, id});
            dianzan("0");
        }
    }

    /**
     * Posts the article id and the type to the like endpoint on a background thread. All UI work
     * is handed to the handler, because the callbacks do not run on the main thread.
     */
    private void dianzan(final String type) {
        OkHttpClient client = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("id", id + "")
                .add("type", type)
                .build();
        client.newCall(new Request.Builder()
                .url("http://translate.example/ZYTranslate-api/V1/articleController/likeArticle").
                        post(formBody).build()).enqueue(new okhttp3.Callback() {
            // type is the stored like flag before the tap ("1" sends an unlike).
            @Override
            public void onFailure(Call call, IOException e) {
                // Any network failure restores the like flag to type, in both the database and the
                // icon.
                handler.obtainMessage(2, type).sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response body is read here only for logging; the status code is not checked,
                // so any response counts as success.
                Log.e("-----", response.body().string());
                if (type.equals("1")) {
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }
    private void showToast(String mes) {
        Toast toast = Toast.makeText(this, mes, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
