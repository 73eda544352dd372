/*
 * Shows one news channel as a list that grows as the user scrolls, with native express ad views
 * mixed in at fixed slots. The channel comes from the "arg" argument, and each request asks for
 * ten items. Reaching the last fully visible row requests more, first fetching an access token if
 * none is held. The OkHttp callback forwards the raw body to the handler, which checks errno,
 * appends the items and places any loaded ads. The loading flag is shared by the scroll listener
 * and the handler and stops a second request from starting while one is pending.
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

import com.google.gson.Gson;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.adapter.NewsAdapter;
import zykj.com.translate.bean.News360Bean;
import zykj.com.translate.utils.GDTUtils;
import zykj.com.translate.utils.NewsUtils;

/**
 * 新闻列表的界面
 */

public class NewsFragment extends Fragment {

    private NewsAdapter adapter;
    private RecyclerView rv_news;
    LinearLayoutManager layoutManager;

    View rootView;
    private String channel;
    private SwipeRefreshLayout swiperefreshlayout;


    /**
     * Mixed list of news items and ad views, passed to the adapter by reference.
     */
    List<Object> list = new ArrayList<>();


    /**
     * Ads in arrival order; ad i belongs at slot FIRST_AD_POSITION + ITEMS_PER_AD * i.
     */
    private List<NativeExpressADView> adList = new ArrayList<>();
    /**
     * Records the index each ad was inserted at; containsValue stops a slot from receiving a
     * second ad.
     */
    HashMap<NativeExpressADView, Integer> adMap = new HashMap<>();


    int x = 0;

    /** 有请求未返回时不再加载下一页 */
    private boolean loading = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news, container, false);
        // Read here, before onViewCreated calls initData, which puts it in the URL.
        channel = getArguments().getString("arg");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initData();

        if ("1".equals(Config.SHOW_GDT_YUANSHENG)) {
            initAdvertisement();
        }
    }

    private void initView() {
        rv_news = (RecyclerView) rootView.findViewById(R.id.rv_news);
        swiperefreshlayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefreshlayout);

        layoutManager = new LinearLayoutManager(getContext());
        adapter = new NewsAdapter(getContext(), list, adMap);

        rv_news.setLayoutManager(layoutManager);
        rv_news.setAdapter(adapter);

        rv_news.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // The URL carries no page number, so every load sends the same parameters apart
                // from the current token.
                if (lastPosition == (adapter.getItemCount() - 1) && !loading) {

                    // The token is fetched first when missing, and the load then runs from its
                    // callback.
                    if (Config.ACCESS_TOKEN == null) {
                        NewsUtils.getAccessToken(getContext(), new NewsUtils.ITokenCallback() {
                            @Override
                            public void backSuccess() {
                                initData();
                            }
                        });
                    } else {
                        initData();
                    }
                }
            }
        });


        swiperefreshlayout.setColorSchemeColors(Color.RED, Color.BLUE);
        swiperefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Rows and ad slots are cleared, but adList is kept so the handler places those
                // ads again on the new rows.
                list.clear();
                adMap.clear();
                adapter.notifyDataSetChanged();
                initData();
            }
        });
    }


    private void initData() {
        // Set before the request; the handler clears it on success and on failure.
        loading = true;
        String url = "http://openapi.look.360.cn/v2/list?u=" + NewsUtils.getUid(getContext())
                + "&n=10"
                + "&sign=YOUR_SIGN"
                + "&access_token=" + Config.ACCESS_TOKEN
                + "&c=" + channel
                + "&f=json&version=" + NewsUtils.getLocalVersion(getContext())
                + "&device=0"
                + "&sv=1"
                + "&usid=" + NewsUtils.getUsid();

        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // what 0 means failure; it only stops the spinner and shows no message.
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read whatever the status code; the handler's errno check decides
                // whether anything is added.
                String result = response.body().string();
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        });

    }


    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loading = false;
            if (msg.what == 0) {
                swiperefreshlayout.setRefreshing(false);
            }
            if (msg.what == 1) {
                String result = (String) msg.obj;

                // Starts at -1 so that a body that cannot be parsed, or that lacks errno, skips
                // the append.
                int errno = -1;
                try {
                    JSONObject object = new JSONObject(result);
                    // getInt throws JSONException when errno is missing or not numeric, leaving
                    // errno at -1.
                    errno = object.getInt("errno");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (errno == 0) {
                    News360Bean newsJsonBean;
                    newsJsonBean = new Gson().fromJson(result, News360Bean.class);
                    // Items are appended after the existing rows, so each successful load grows
                    // the list by the size of res.
                    for (int i = 0; i < newsJsonBean.getData().getRes().size(); i++) {
                        list.add(newsJsonBean.getData().getRes().get(i));
                    }

                    if ("1".equals(Config.SHOW_GDT_YUANSHENG) && adList != null) {
                        for (int i = 0; i < adList.size(); i++) {
                            // Slot for ad i; the insert happens only once the list holds more than
                            // j entries, and it shifts later rows down by one.
                            int j = GDTUtils.FIRST_AD_POSITION + GDTUtils.ITEMS_PER_AD * i;
                            if (j < list.size() && !adMap.containsValue(j)) {
                                NativeExpressADView adView = adList.get(i);
                                list.add(j, adView);
                                adMap.put(adView, j);
                            }
                            // When the last loaded ad's slot already falls within the list,
                            // another batch is requested for the rows still to come.
                            if (j <= list.size()) {
                                if (i == adList.size() - 1) {
                                    initAdvertisement();
                                }
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
                // Stops the spinner for any what 1 reply, whether or not items were added.
                swiperefreshlayout.setRefreshing(false);

            }
        }
    };

    /**
     * Requests a batch of ads, appends it to adList, and inserts each ad whose slot already
     * exists.
     */
    private void initAdvertisement() {
        GDTUtils.getInstances(getContext()).initNativeExpressAD(new GDTUtils.INativeExpressADCallback() {
            @Override
            public void onADLoaded(List<NativeExpressADView> adViewList) {
                // Appending keeps index i matched to the same slot formula across batches.
                adList.addAll(adViewList);

                for (int i = 0; i < adList.size(); i++) {
                    int j = GDTUtils.FIRST_AD_POSITION + GDTUtils.ITEMS_PER_AD * i;
                    NativeExpressADView adView = adList.get(i);
                    if (j < list.size() && !adMap.containsValue(j)) {
                        list.add(j, adView);
                        adMap.put(adView, j);
                    }
                }


                // Skips the notify while the list is empty; the handler places the ads when the
                // first items arrive.
                if (list.size() > 0) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNoAD() {

            }

        });
    }

}
