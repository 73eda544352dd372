/*
 * Shows a paged list of articles for one tag, fetched by form POST, with native express ad views
 * mixed in at fixed slots. Once the view exists it reads the tagId argument, wires the list and
 * pull-to-refresh, and requests the first page. Scrolling to the last fully visible row requests
 * the next page. Each reply arrives on an OkHttp thread and is passed to the handler, which parses
 * it, appends rows and places any ads already loaded. The page, loading and noMore fields are
 * shared by the scroll listener, the refresh listener and the handler, and decide when another
 * request may start.
 */
package zykj.com.translate.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.adapter.ColumnTitleListAdapter;
import zykj.com.translate.bean.column.ColumnTitleBean;
import zykj.com.translate.utils.GDTUtils;

public class ColumnListFragment extends Fragment {

    private View rootView;
    private String tagId;
    private ColumnTitleListAdapter adapter;
    private RecyclerView recycler_view;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    /**
     * Last parsed reply; replaced on every successful response.
     */
    private ColumnTitleBean bean;
    /**
     * 1-based page number sent as pageNo; raised before a scroll-triggered load and stepped back
     * by one after a failure.
     */
    private int page = 1;
    private int pageSize = 20;
    // 有请求未返回时、或已加载到空页时不再加载下一页
    private boolean loading = false;
    private boolean noMore = false;

    /**
     * Holds both article beans and NativeExpressADView instances, so the adapter receives a mixed
     * list.
     */
    private List<Object> columnList = new ArrayList<>();


    /**
     * Ad views in the order they arrived; the ad at index i belongs at slot FIRST_AD_POSITION +
     * ITEMS_PER_AD * i.
     */
    private List<NativeExpressADView> adList = new ArrayList<>();
    /**
     * Records the list index each ad view was inserted at; shared with the adapter and checked
     * with containsValue so a slot never receives a second ad.
     */
    HashMap<NativeExpressADView, Integer> adMap = new HashMap<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_column_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires arguments holding "tagId"; without any arguments getArguments() returns null
        // and this line throws.
        tagId = getArguments().getString("tagId");
        initView();
        initData();

        // Ads load only when the flag is the string "1"; putting the literal first keeps the test
        // false rather than throwing when the flag is null.
        if ("1".equals(Config.SHOW_GDT_YUANSHENG)) {
            initAdvertisement();
        }
    }


    private void initView() {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        recycler_view = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(getContext());
        recycler_view.setLayoutManager(layoutManager);

        adapter = new ColumnTitleListAdapter(getContext(), columnList, adMap);
        recycler_view.setAdapter(adapter);
        recycler_view.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // A load starts only when the last row is fully visible, no request is pending and
                // the previous page was not empty; with 20 rows that means position 19.
                int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                if (lastPosition == (adapter.getItemCount() - 1) && !loading && !noMore) {
                    // The page is raised before the request so that the failure path in the
                    // handler can step it back.
                    page++;
                    initData();
                }
            }
        });

        refreshLayout.setColorSchemeColors(Color.RED, Color.BLUE);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh drops every row and ad slot and restarts from page 1. adList is kept, so
                // ads already loaded are placed again when the new first page arrives.
                columnList.clear();
                adMap.clear();
                adapter.notifyDataSetChanged();
                page = 1;
                noMore = false;
                initData();
            }
        });
    }

    private void initData() {
        // Set before enqueueing so scrolling cannot start a second request; the handler clears it
        // on both success and failure.
        loading = true;
        OkHttpClient client = new OkHttpClient();
        RequestBody body = new FormBody.Builder()
                .add("tagId", tagId)
                .add("pageSize", pageSize + "")
                .add("pageNo", page + "")
                .build();//创建RequestBody

        //创建一个Request
        final Request request = new Request.Builder()
                .url("http://api.example/ZYTranslate-api/V1/articleController/getInformationByPageAndTagId")
                .post(body)
                .build();
        //3.创建一个call对象,参数就是Request请求对象
        Call call = client.newCall(request);
        //4.请求加入调度
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // what 1 means failure. This callback runs off the main thread, so all UI work
                // goes through the handler.
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply closes the response and is treated the same way as a network
                // failure.
                if (!response.isSuccessful()) {
                    response.close();
                    handler.sendEmptyMessage(1);
                    return;
                }
                Message msg = new Message();
                // string() reads the whole body, so this happens here on the background thread and
                // only the text reaches the handler.
                msg.obj = response.body().string();
                msg.what = 0;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Created without a Looper, so it binds to the thread that constructs the fragment, and
     * handleMessage runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Cleared first so that either outcome lets the next scroll start a request.
            loading = false;
            if (msg.what == 1) {
                // 请求失败：下次仍加载这一页
                if (page > 1) {
                    // A failed page 3 sets page back to 2, so the next scroll raises it to 3 and
                    // retries; page 1 stays at 1.
                    page--;
                }
                refreshLayout.setRefreshing(false);
                Toast.makeText(getContext(), "网络访问错误", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 0) {
                if (msg.obj != null) {
                    Gson gson = new Gson();
                    bean = gson.fromJson(msg.obj.toString(), ColumnTitleBean.class);
                    // Only status "0" adds rows; for any other status nothing is added, but the
                    // spinner below still stops.
                    if (bean.getStatus().equals("0")) {
                        // An empty page sets noMore, which blocks scroll loads until a refresh
                        // resets it.
                        noMore = bean.getData().isEmpty();
                        for (int i = 0; i < bean.getData().size(); i++) {
                            columnList.add(bean.getData().get(i));
                        }

                        if ("1".equals(Config.SHOW_GDT_YUANSHENG) && adList != null) {
                            for (int i = 0; i < adList.size(); i++) {
                                // Slot for ad i. The ad goes in only once the list holds more than
                                // j entries, and each insert shifts every later row down by one.
                                int j = GDTUtils.FIRST_AD_POSITION + GDTUtils.ITEMS_PER_AD * i;
                                if (j < columnList.size() && !adMap.containsValue(j)) {
                                    NativeExpressADView adView = adList.get(i);
                                    columnList.add(j, adView);
                                    adMap.put(adView, j);
                                }
                                // When the slot of the last loaded ad already falls within the
                                // list, another batch is requested so that later pages also get
                                // ads.
                                if (j <= columnList.size()) {
                                    if (i == adList.size() - 1) {
                                        initAdvertisement();
                                    }
                                }
                            }
                        }

                        // A full notify is used because ads can be inserted at any index.
                        adapter.notifyDataSetChanged();
                    }
                    refreshLayout.setRefreshing(false);
                }
            }
        }
    };


    /**
     * Requests a batch of ads, appends it to adList, and inserts each ad whose slot already exists
     * in the list.
     */
    private void initAdvertisement() {
        GDTUtils.getInstances(getContext()).initNativeExpressAD(new GDTUtils.INativeExpressADCallback() {
            @Override
            public void onADLoaded(List<NativeExpressADView> adViewList) {
                // Appended rather than replaced, so index i keeps matching the slot formula across
                // batches.
                adList.addAll(adViewList);

                for (int i = 0; i < adList.size(); i++) {
                    int j = GDTUtils.FIRST_AD_POSITION + GDTUtils.ITEMS_PER_AD * i;
                    NativeExpressADView adView = adList.get(i);
                    if (j < columnList.size() && !adMap.containsValue(j)) {
                        columnList.add(j, adView);
                        adMap.put(adView, j);
                    }
                }


                // Nothing is notified while there are no articles; the handler places the ads once
                // the first page arrives.
                if (columnList.size() > 0) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNoAD() {

            }

        });
    }


}
