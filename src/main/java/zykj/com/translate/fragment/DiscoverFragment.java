/*
 * Builds a news screen from a horizontal strip of tabs above a ViewPager that holds one
 * NewsFragment per tab. After the view is created it makes sure Config.ACCESS_TOKEN is set,
 * fetching a token first if needed, and then requests the tab list. The reply is turned into
 * checkable tab items on the OkHttp thread and passed to the handler. The handler fills listTabs
 * and builds the pages, giving each one its channel value as the "arg" argument. Tab clicks and
 * page swipes both update the checked flags in listTabs so that the strip highlights the current
 * page.
 */
package zykj.com.translate.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.adapter.NewsTabAdapter;
import zykj.com.translate.bean.NewsTabBean;
import zykj.com.translate.bean.NewsTabBeanComprehensive;
import zykj.com.translate.utils.NewsUtils;

/**
 * 新闻主界面
 */

public class DiscoverFragment extends Fragment {
    private View rootView;

    /**
     * Holds listTabs by reference; the list is changed in place and then notified.
     */
    private NewsTabAdapter tabAdapter = null;
    private RecyclerView rv_title;
    private ViewPager viewpager;
    private LinearLayoutManager layoutManager;
    private TabFragmentPagerAdapter fragmentPagerAdapter = null;

    /**
     * Tab items in display order; index i matches pager page i.
     */
    private List<NewsTabBeanComprehensive> listTabs = new ArrayList<>();
    /**
     * Pages in the same order as listTabs.
     */
    private List<NewsFragment> fragments = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_discover, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initVeiw();
        initData();
    }

    private void initVeiw() {
        rv_title = (RecyclerView) rootView.findViewById(R.id.rv_title);
        viewpager = (ViewPager) rootView.findViewById(R.id.viewpager);

        // 设置RecyclerView 布局
        layoutManager = new LinearLayoutManager(getContext());
        // Horizontal, so the tabs scroll sideways in a single row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_title.setLayoutManager(layoutManager);

        tabAdapter = new NewsTabAdapter(getContext(), listTabs, new NewsTabAdapter.ITabsCallback() {
            @Override
            public void callback(int position) {
                // Every flag is cleared before the clicked tab is marked, because a click can jump
                // any distance. setCurrentItem then also triggers onPageSelected.
                for (int i = 0; i < listTabs.size(); i++) {
                    listTabs.get(i).setChecked(false);
                }
                listTabs.get(position).setChecked(true);
                viewpager.setCurrentItem(position);
                tabAdapter.notifyDataSetChanged();
            }
        });
        rv_title.setAdapter(tabAdapter);

        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the immediate neighbours are unchecked, because a swipe moves one page at a
                // time and so the previously checked tab is adjacent. Click jumps were already
                // cleared in the tab callback.
                if (position > 0 && listTabs.get(position - 1).isChecked()) {
                    listTabs.get(position - 1).setChecked(false);
                } else if (position < listTabs.size() - 1 && listTabs.get(position + 1).isChecked()) {
                    listTabs.get(position + 1).setChecked(false);
                }
                listTabs.get(position).setChecked(true);

                tabAdapter.notifyDataSetChanged();

                // The strip scrolls only when the selected tab is off screen; with tabs 2 to 5
                // visible, selecting page 7 calls scrollToPosition(7).
                int first = layoutManager.findFirstVisibleItemPosition();
                int last = layoutManager.findLastVisibleItemPosition();
                if (position < first) {
                    rv_title.scrollToPosition(position);
                } else if (position > last) {
                    rv_title.scrollToPosition(position);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    private void initData() {
        // The token is part of the tabs URL, so when it is null the tabs load from the token
        // callback instead.
        if (Config.ACCESS_TOKEN == null) {
            NewsUtils.getAccessToken(getContext(), new NewsUtils.ITokenCallback() {
                @Override
                public void backSuccess() {
                    getTabs();
                }
            });
        } else {
            getTabs();
        }
    }

    private void getTabs() {
        // Cleared at the start so that calling this again does not duplicate tabs; the handler
        // refills it.
        listTabs.clear();

        String url = "http://openapi.look.360.cn/v2/tabs?u=" + NewsUtils.getUid(getContext())
                + "&sign=YOUR_SIGN"
                + "&access_token=" + Config.ACCESS_TOKEN
                + "&version=" + NewsUtils.getLocalVersion(getContext())
                + "&device=0";

        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A failure is only logged, and the strip and pager stay empty.
                Log.e("----", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                String result = response.body().string();
                NewsTabBean tabJsonBean = new Gson().fromJson(result, NewsTabBean.class);
                // A reply without data leaves the screen empty, with no message.
                if (tabJsonBean.getData() == null) {
                    return;
                }
                // Built in a local list on the background thread; only the handler touches
                // listTabs, on its own thread.
                List<NewsTabBeanComprehensive> tabs = new ArrayList<>();
                for (int i = 0; i < tabJsonBean.getData().size(); i++) {
                    NewsTabBeanComprehensive tabComprehensive = new NewsTabBeanComprehensive();
                    // The first tab starts checked, matching the pager's initial item 0.
                    if (i == 0) {
                        tabComprehensive.setChecked(true);
                    } else {
                        tabComprehensive.setChecked(false);
                    }
                    tabComprehensive.setDataBean(tabJsonBean.getData().get(i));
                    tabs.add(tabComprehensive);
                }
                // what 1 carries the finished tab list as obj.
                handler.obtainMessage(1, tabs).sendToTarget();
            }
        });
    }


    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // The cast holds because msg.obj is the list built in onResponse.
                listTabs.addAll((List<NewsTabBeanComprehensive>) msg.obj);
                tabAdapter.notifyDataSetChanged();
                initFragments();
            }
        }
    };

    private void initFragments() {
        // One page per tab, in the same order, so a page position always indexes the matching tab.
        fragments.clear();
        for (int i = 0; i < listTabs.size(); i++) {
            NewsFragment fragment = new NewsFragment();
            Bundle bundle = new Bundle();
            // The tab's getC() value becomes the channel that NewsFragment reads from "arg".
            bundle.putString("arg", listTabs.get(i).getDataBean().getC());
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
        // The child fragment manager is used because the pages are nested inside this fragment.
        fragmentPagerAdapter = new TabFragmentPagerAdapter(getChildFragmentManager(), fragments);
        viewpager.setAdapter(fragmentPagerAdapter);
        viewpager.setCurrentItem(0);
    }

    // ViewPager适配器
    class TabFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * The same list instance as fragments, so count and items follow that list.
         */
        private List<NewsFragment> mlist;

        public TabFragmentPagerAdapter(FragmentManager fm, List<NewsFragment> mlist) {
            super(fm);
            this.mlist = mlist;
        }

        @Override
        public Fragment getItem(int position) {
            return mlist.get(position);
        }

        @Override
        public int getCount() {
            return mlist.size();
        }
    }

}
