/*
 * Screen where the user writes feedback text, attaches up to three pictures from the system
 * picker, and posts everything as one form request. Each picked picture is read fully, shown in
 * the next free preview slot, and kept as Base64 in images, whose size is both the picture count
 * and the next slot index. A reply with code 0 records that feedback was sent, reports success to
 * the global manager's Feedback callback and closes the screen. Any other outcome re-enables the
 * send button and reports failure.
 */
package com.example.zyghfeedback.commits;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.zyghfeedback.R;
import com.example.zyghfeedback.assist.BaseActivity;
import com.example.zyghfeedback.assist.FeedbackGlobalManager;
import com.example.zyghfeedback.assist.MySharedPreferences;
import com.example.zyghfeedback.head.OkHttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * 提交反馈：文字、最多三张图片和附加信息，结果回调给 FeedbackGlobalManager.Feedback
 */
public class CommitsActivity extends BaseActivity {

    private String Commit_URL = "http://api.example/GameServer/app/v2/addFeedback";
    private static final int REQUEST_IMAGE = 2;
    private ImageView iv_back;
    private EditText et_content;
    /**
     * Preview slots are filled in order, and slot i shows the picture at index i of images.
     */
    private ImageView[] iv_pics = new ImageView[3];
    private TextView tv_add_pic;
    private TextView tv_commit;
    private List<String> images = new ArrayList<String>();//图片的 Base64

    @Override
    protected int layoutResID() {
        return R.layout.feedback_commits;
    }

    @Override
    protected void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_content = (EditText) findViewById(R.id.et_content);
        iv_pics[0] = (ImageView) findViewById(R.id.iv_pic1);
        iv_pics[1] = (ImageView) findViewById(R.id.iv_pic2);
        iv_pics[2] = (ImageView) findViewById(R.id.iv_pic3);
        tv_add_pic = (TextView) findViewById(R.id.tv_add_pic);
        tv_commit = (TextView) findViewById(R.id.tv_commit);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initAdapter() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_add_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit is checked here so the picker never opens while three pictures are
                // already held.
                if (images.size() >= 3) {
                    Toast.makeText(CommitsActivity.this, "最多添加三张图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_IMAGE);
            }
        });
        tv_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores results for other requests, cancelled picks and empty data; the size check also
        // keeps the slot index below three.
        if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null
                || images.size() >= 3) {
            return;
        }
        Uri uri = data.getData();
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // The loop copies the whole picture into memory before it is decoded.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            byte[] bytes = out.toByteArray();
            // images.size() is the next free slot: with one picture held, the new one goes to
            // iv_pics[1] and is only then added, which makes the size 2.
            iv_pics[images.size()].setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            iv_pics[images.size()].setVisibility(View.VISIBLE);
            // NO_WRAP gives Base64 without line breaks, so each picture is a single form value.
            images.add(Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (IOException | RuntimeException e) {
            // A failed read adds nothing to images.
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void commit() {
        String content = et_content.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled to block a second submit while the request is in flight; only failed turns it
        // back on, because success closes the screen.
        tv_commit.setEnabled(false);
        final FeedbackGlobalManager manager = FeedbackGlobalManager.getInstanse();
        // OkHttpUtil runs these callbacks on the main thread. Image params for empty slots are
        // null and are left out of the form, so with one picture only img1 is sent.
        OkHttpUtil.postDataAsync(Commit_URL, new OkHttpUtil.ResultCallback() {
            @Override
            public void onError(Request request, Exception e) {
                failed(manager);
            }

            @Override
            public void onResponse(Object response) {
                try {
                    // Success needs a JSON body whose code is 0; any other code, a missing code,
                    // or a body that is not JSON goes to failed.
                    if (new JSONObject(response.toString()).getInt("code") != 0) {
                        failed(manager);
                        return;
                    }
                } catch (JSONException e) {
                    failed(manager);
                    return;
                }
                //提交过一次后，再打开反馈进入列表
                MySharedPreferences.SharedPreferencesUtil.getInstance(CommitsActivity.this).saveData("is_first_start", false);
                Toast.makeText(CommitsActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                // The Feedback callback is optional, so it is checked for null on each use.
                if (manager.getFeedback() != null) {
                    manager.getFeedback().onSucess();
                }
                finish();
            }
        }, new OkHttpUtil.Param("zyno", manager.getZykey()),
                new OkHttpUtil.Param("userId", FeedbackGlobalManager.getAndroidID(this)),
                new OkHttpUtil.Param("content", content),
                new OkHttpUtil.Param("Add_Information", manager.getAdd_Information()),
                new OkHttpUtil.Param("img1", images.size() > 0 ? images.get(0) : null),
                new OkHttpUtil.Param("img2", images.size() > 1 ? images.get(1) : null),
                new OkHttpUtil.Param("img3", images.size() > 2 ? images.get(2) : null));
    }

    /**
     * Shared failure path for network errors, non-zero codes and unreadable replies: it lets the
     * user retry and passes the failure to the optional callback.
     */
    private void failed(FeedbackGlobalManager manager) {
        tv_commit.setEnabled(true);
        Toast.makeText(this, "提交失败", Toast.LENGTH_SHORT).show();
        if (manager.getFeedback() != null) {
            manager.getFeedback().onFailure();
        }
    }
}
