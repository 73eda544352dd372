/*
 * Shows the user's own feedback entries in a pull-to-refresh list, fetched page by page from a
 * server, and opens a detail screen when a row is tapped. onCreate finds the views in setInit,
 * then setOnclick wires the adapter and listeners; setOnclick relies on the views setInit looked
 * up. Every load goes through getData, whose asynchronous response appends rows to the shared
 * myFeedback list and posts a message to handler, which redraws the adapter. A page-1 response
 * always replaces the list, so refresh, auto-refresh and returning from the detail screen all
 * reset to the first page. getUnreadMessage separately reports an unread count through
 * FeedbackGlobalManager.
 */
package com.example.zyghfeedback.feebacklist;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.zyghfeedback.R;
import com.example.zyghfeedback.assist.DynamicTimeFormat;
import com.example.zyghfeedback.assist.FeedbackGlobalManager;
import com.example.zyghfeedback.assist.ZyagUtils;
import com.example.zyghfeedback.commits.CommitsActivity;
import com.example.zyghfeedback.feedbackdetetails.FeedbackDetails;
import com.example.zyghfeedback.head.OkHttpUtil;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackList extends Activity implements AdapterView.OnItemClickListener {

	private String Get_URL = "http://api.example/GameServer/app/v2/getMyFeedbackByPage";
	private String Count_URL = "http://api.example/GameServer/app/v2/getUnreadMessageCount";
	private RecyclerView recycler_view;
	private RefreshLayout srl_layout;
	/**
	 * One-based page index sent as pageNum; refresh resets it to 1 and load-more increments it
	 * before fetching.
	 */
	private int pageNum = 1;
	/**
	 * Being static, it survives across instances in the same process, so only the first screen
	 * opened after process start takes the first-entry branch.
	 */
	private static boolean isFirstEnter = true;// 是否第一次进入应用程序
	private int pageSize = 10;
	private ImageView iv_back;
	private ImageView iv_add;
	private View include;
	private ClassicsHeader mClassicsHeader;
	Date delta = null;
	/**
	 * Backing list shared by reference with MyAdapter, so adding or clearing here and then calling
	 * notifyDataSetChanged is what updates the screen.
	 */
	private List<MyFeedbackModel> myFeedback = new ArrayList<MyFeedbackModel>();
	private MyAdapter mAdapter;
	/**
	 * Holds the last parsed unread count; it keeps its previous value when a later response fails
	 * to parse.
	 */
	String count;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		int oriention = getResources().getConfiguration().orientation;
		// Locks the screen to whatever orientation it was opened in, so rotating the device does
		// not recreate the activity.
		if (oriention == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.feedback_list);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (oriention == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.feedback_list);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setInit();
		setOnclick();
	}

	/*
	 * 初始化控件
	 */
	private void setInit() {
		// Starts the first page request before the views are found; this is possible because the
		// response only reaches the views later through handler.
		getData();
		srl_layout = (RefreshLayout) findViewById(R.id.srl_layout);
		mClassicsHeader = (ClassicsHeader) srl_layout.getRefreshHeader();
		Date lastUpdateTime = new Date(System.currentTimeMillis());
		if (isFirstEnter) {//首次进入，显示当前时间
			mClassicsHeader.setLastUpdateTime(lastUpdateTime);
			delta = lastUpdateTime;
			isFirstEnter = false;
		} else {
			if (delta == null) {
				mClassicsHeader.setLastUpdateTime(lastUpdateTime);
				delta = lastUpdateTime;
			} else {
				delta = new Date(System.currentTimeMillis() - delta.getTime());
				mClassicsHeader.setLastUpdateTime(delta);
			}

    }
		//设置刷新头显示时间格式
		mClassicsHeader.setTimeFormat(new SimpleDateFormat("更新于 MM-dd HH:mm", Locale.CHINA));
		//当设置 setTimeFormat 后自动开启显示更新时间
		mClassicsHeader.setTimeFormat(new DynamicTimeFormat("最后更新： %s"));
		include = findViewById(R.id.include);
		iv_back = (ImageView) include.findViewById(R.id.iv_back);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		recycler_view = (RecyclerView) findViewById(R.id.recycler_view);
		LinearLayoutManager linearLayoutmanager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recycler_view.setLayoutManager(linearLayoutmanager);
	}

	/*
	 * 控件的监听事件
	 */
	private void setOnclick() {
		// 实例化
		mAdapter = new MyAdapter(myFeedback);
		// The adapter is attached before autoRefresh below, which triggers onRefresh and so a
		// second page-1 request alongside the one from setInit.
		recycler_view.setAdapter(mAdapter);
		// 刷新
		srl_layout.autoRefresh();
		recycler_view.setItemAnimator(new DefaultItemAnimator());

		srl_layout.setOnRefreshListener(new OnRefreshListener() {// 刷新

			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
				// Clearing first means this notifyDataSetChanged shows an empty list; the new rows
				// appear only when the async response posts to handler.
				myFeedback.clear();
				pageNum = 1;
				getData();
				mAdapter.notifyDataSetChanged();
				// The argument is a delay in milliseconds before the refresh header closes,
				// independent of when the data actually arrives.
				refreshLayout.finishRefresh(2000);
			}
		});
		srl_layout.setOnLoadMoreListener(new OnLoadMoreListener() {

			@Override
			public void onLoadMore(RefreshLayout refreshLayout) {
				pageNum++;
				getData();
				mAdapter.notifyDataSetChanged();
				refreshLayout.finishLoadMore(2000);
			}
		});

		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FeedbackList.this, CommitsActivity.class);
				startActivity(intent);
			}
		});
		// 设置点击事件
		mAdapter.setOnItemClickLitener(new MyAdapter.OnItemClickLitener() {
			// 设置点击事件
			@Override
			public void onItemClick(View view, int position) {
				// The position comes from the holder's layout position, so it indexes myFeedback
				// as currently shown.
				MyFeedbackModel myFeedbackModel = myFeedback.get(position);
				Intent i = new Intent(FeedbackList.this, FeedbackDetails.class);
				i.putExtra("content", myFeedbackModel.getContent());
				i.putExtra("source", myFeedbackModel.getSource());
				i.putExtra("serialNumber", myFeedbackModel.getSerialNumber());
				i.putExtra("feedbackTime", myFeedbackModel.getFeedbackTime());
				i.putExtra("img1", myFeedbackModel.getImg1());
				i.putExtra("img2", myFeedbackModel.getImg2());
				i.putExtra("img3", myFeedbackModel.getImg3());
				i.putExtra("state", myFeedbackModel.getState());
				FeedbackList.this.startActivityForResult(i, 1);
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 请求码1：从详情页返回后重新加载第一页
		if (requestCode == 1) {
			// Any return from request code 1 reloads page 1, whatever the result code, so state
			// changes made on the detail screen show up.
			myFeedback.clear();
			mAdapter.notifyDataSetChanged();
			pageNum = 1;
			getData();
		}
	}

	/*
	 * 根据页数从服务器获取数据
	 *
	 */
	private void getData() {
		// Captured now so the response checks the page it was requested for, even if a refresh or
		// load-more changes pageNum before it arrives.
		final int page = pageNum;
		OkHttpUtil.postDataAsync(Get_URL, new OkHttpUtil.ResultCallback() {
			@Override
			public void onError(Request request, Exception e) {
				Toast.makeText(FeedbackList.this, "加载失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(Object response) {
				try {
					JSONObject object = new JSONObject(response.toString());
					//获取数据
					JSONArray jsonArray = object.getJSONArray("data");
					// The value is discarded, but a missing totalNum key throws JSONException and
					// drops the whole page.
					object.getString("totalNum");
					// 第一页的结果取代列表：打开时的加载和自动刷新的加载都回来时不重复
					if (page == 1) {
						myFeedback.clear();
					}
					// A missing or mistyped field in any entry throws, which stops the loop:
					// entries already added stay in the list, the rest are skipped and no redraw
					// message is sent.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject myfeedack = jsonArray.getJSONObject(i);
						String serialNumber = myfeedack.getString("serialNumber");
						String createTime = myfeedack.getString("createTime");
						int state = myfeedack.getInt("state");
						String message = myfeedack.getString("message");
						String content = myfeedack.getString("content");
						String read = myfeedack.getString("read");
						String type = myfeedack.getString("type");
						String source = myfeedack.getString("source");
						long feedbackTime = myfeedack.getLong("feedbackTime");
						String img1 = myfeedack.getString("img1");
						String img2 = myfeedack.getString("img2");
						String img3 = myfeedack.getString("img3");
						myFeedback.add(
								new MyFeedbackModel(serialNumber, createTime, state, message, content, read, type, source,
										feedbackTime, img1, img2, img3));
					}
					// Redrawing is routed through handler, which was created on the main thread,
					// so adapter updates run on its looper whatever thread the callback uses.
					Message msg = Message.obtain();
					msg.what = 100;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}, new OkHttpUtil.Param("zyno", FeedbackGlobalManager.getInstanse().getZykey()),
				new OkHttpUtil.Param("userId", ZyagUtils.getAndroidID(FeedbackList.this)),
				new OkHttpUtil.Param("pageNum", pageNum + ""),
				new OkHttpUtil.Param("pageSize", pageSize + ""));
	}

	/**
	 * Reacts to every message regardless of what, so any posted message triggers a full redraw.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mAdapter.notifyDataSetChanged();
			super.handleMessage(msg);
		}
	};
	public void getUnreadMessage(String mUserId){
		OkHttpUtil.postDataAsync(Count_URL, new OkHttpUtil.ResultCallback() {
			@Override
			public void onError(Request request, Exception e) {
			}

			@Override
			public void onResponse(Object response) {
				try {
					JSONObject object = new JSONObject(response.toString());
					//获取数据
					count=object.getString("count");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A null count, from no successful response yet, is reported as "0".
				if (count==null){
					FeedbackGlobalManager.getInstanse().getNum().onnum("0");
				}else{
					FeedbackGlobalManager.getInstanse().getNum().onnum(count);
				}

			}

		}, new OkHttpUtil.Param("zyno", FeedbackGlobalManager.getInstanse().getZykey()),
				new OkHttpUtil.Param("userId", mUserId));
	}
}
