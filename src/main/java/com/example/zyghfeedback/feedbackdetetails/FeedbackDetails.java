/*
 * Shows the conversation for one feedback item: the opening entry is built from intent extras, and
 * the server's messages are appended after it. Every server call (load, reply, answer to a tips
 * entry) is a form POST carrying the module key, the device id and the serial number. After a
 * reply or an answer, the whole list is reloaded rather than patched. The adapter calls ontv_yes
 * and ontv_no when the user answers a tips entry.
 */
package com.example.zyghfeedback.feedbackdetetails;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.zyghfeedback.R;
import com.example.zyghfeedback.assist.BaseActivity;
import com.example.zyghfeedback.assist.FeedbackGlobalManager;
import com.example.zyghfeedback.head.OkHttpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * 一条反馈的详情：标题、客服和用户的消息、tips 的是/否、回复
 */
public class FeedbackDetails extends BaseActivity implements MyDetailsAdapter.OnItemClickListener {

    private String Details_URL = "http://api.example/GameServer/app/v2/getFeedbackDetails";
    private String Reply_URL = "http://api.example/GameServer/app/v2/replyFeedback";
    private String Solve_URL = "http://api.example/GameServer/app/v2/solveFeedback";
    /**
     * Static, so it outlives this screen and is reassigned by each details screen's initView.
     */
    public static RelativeLayout rl_input;//下面获取键盘的横条
    private ImageView iv_back;
    private RecyclerView recycler_view;
    private EditText et_reply;
    private TextView tv_send;
    private String serialNumber;
    /**
     * Kept apart from details so that each reload can put it back at position 0.
     */
    private MyFeedbackDetailsModel title;
    /**
     * The adapter shares this list, and it is changed in place so the adapter keeps seeing the
     * same list.
     */
    private List<MyFeedbackDetailsModel> details = new ArrayList<MyFeedbackDetailsModel>();
    private MyDetailsAdapter mAdapter;

    @Override
    protected int layoutResID() {
        return R.layout.feedback_details;
    }

    @Override
    protected void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        recycler_view = (RecyclerView) findViewById(R.id.recycler_view);
        rl_input = (RelativeLayout) findViewById(R.id.rl_input);
        et_reply = (EditText) findViewById(R.id.et_reply);
        tv_send = (TextView) findViewById(R.id.tv_send);
        recycler_view.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // Identifies the item in every request below; if the extra is missing, the calls send no
        // serialNumber, because OkHttpUtil drops null values.
        serialNumber = intent.getStringExtra("serialNumber");
        // A missing state extra defaults to 0, which leaves the input bar visible.
        int state = intent.getIntExtra("state", 0);
        //标题：用户提交的内容和图片
        title = new MyFeedbackDetailsModel("3", "0", "0", state, intent.getStringExtra("content"),
                intent.getLongExtra("feedbackTime", 0), intent.getStringExtra("img1"),
                intent.getStringExtra("img2"), intent.getStringExtra("img3"));
        // details starts with only the title, so the title shows before the network reply arrives.
        details.add(title);
        //已解决的反馈不能再回复
        rl_input.setVisibility(state == 1 ? View.GONE : View.VISIBLE);
        getDetails();
    }

    @Override
    protected void initAdapter() {
        mAdapter = new MyDetailsAdapter(details, this);
        mAdapter.setOnItemClickListener(this);
        recycler_view.setAdapter(mAdapter);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReply();
            }
        });
    }

    /*
     * 从服务器获取这条反馈的全部消息（客服的消息随之标为已读）
     */
    private void getDetails() {
        OkHttpUtil.postDataAsync(Details_URL, new OkHttpUtil.ResultCallback() {
            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(FeedbackDetails.this, "加载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Object response) {
                try {
                    // Expects a data array whose elements each have source, type, isValid, state,
                    // message and createTime; if any is missing, the whole load is abandoned with
                    // a JSONException.
                    JSONArray jsonArray = new JSONObject(response.toString()).getJSONArray("data");
                    List<MyFeedbackDetailsModel> messages = new ArrayList<MyFeedbackDetailsModel>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        messages.add(new MyFeedbackDetailsModel(item.getString("source"), item.getString("type"),
                                item.getString("isValid"), item.getInt("state"), item.getString("message"),
                                item.getLong("createTime"), "null", "null", "null"));
                    }
                    // Messages are parsed into a separate list first, so a parse error leaves the
                    // previous contents on screen. The list is then rebuilt as the title followed
                    // by the fresh messages.
                    details.clear();
                    details.add(title);
                    details.addAll(messages);
                    mAdapter.notifyDataSetChanged();
                    // Jumps to the newest entry; with a title and four messages, that is position
                    // 4.
                    recycler_view.scrollToPosition(details.size() - 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpUtil.Param("zyno", FeedbackGlobalManager.getInstanse().getZykey()),
                new OkHttpUtil.Param("userId", FeedbackGlobalManager.getAndroidID(this)),
                new OkHttpUtil.Param("serialNumber", serialNumber));
    }

    private void sendReply() {
        final String message = et_reply.getText().toString().trim();
        if (message.isEmpty()) {
            Toast.makeText(this, "请输入回复内容", Toast.LENGTH_SHORT).show();
            return;
        }
        OkHttpUtil.postDataAsync(Reply_URL, new OkHttpUtil.ResultCallback() {
            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(FeedbackDetails.this, "发送失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Object response) {
                // The reply box is cleared and the list reloaded without reading the response, so
                // the sent reply appears only if the server returns it.
                et_reply.setText("");
                getDetails();
            }
        }, new OkHttpUtil.Param("zyno", FeedbackGlobalManager.getInstanse().getZykey()),
                new OkHttpUtil.Param("userId", FeedbackGlobalManager.getAndroidID(this)),
                new OkHttpUtil.Param("serialNumber", serialNumber),
                new OkHttpUtil.Param("message", message));
    }

    /*
     * tips 的是/否：1 已解决，0 未解决
     */
    private void postSolve(String isSolve) {
        OkHttpUtil.postDataAsync(Solve_URL, new OkHttpUtil.ResultCallback() {
            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(FeedbackDetails.this, "提交失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Object response) {
                // The list is reloaded whatever the response body says.
                getDetails();
            }
        }, new OkHttpUtil.Param("zyno", FeedbackGlobalManager.getInstanse().getZykey()),
                new OkHttpUtil.Param("userId", FeedbackGlobalManager.getAndroidID(this)),
                new OkHttpUtil.Param("serialNumber", serialNumber),
                new OkHttpUtil.Param("isSolve", isSolve));
    }

    @Override
    public void ontv_no(View view) {
        //未解决：收起是/否，可以继续回复
        ((View) view.getParent()).setVisibility(View.GONE);
        // Shows the reply bar again, even for an item whose state had hidden it.
        rl_input.setVisibility(View.VISIBLE);
        postSolve("0");
    }

    @Override
    public void ontv_yes(MyDetailsAdapter.ViewHolderLeft holder) {
        // Hides the yes/no buttons at once, before the request finishes.
        holder.ll_solve.setVisibility(View.GONE);
        int position = holder.getAdapterPosition();
        // getAdapterPosition returns NO_POSITION when the holder has no bound position, so the
        // model is updated only when a position is known.
        if (position != RecyclerView.NO_POSITION) {
            details.get(position).setNo(false);
        }
        postSolve("1");
    }
}
