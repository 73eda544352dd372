/*
 * Builds the column screen: a horizontal tag strip above a ViewPager with one ColumnListFragment
 * per tag. The tag list is requested over HTTP on an OkHttp worker thread, and the raw body is
 * passed through a Handler to the UI thread. That thread parses the body, fills listTags (which
 * the strip adapter shares), and then creates the pages. Taps on the strip and page swipes both go
 * through checkTag, so the highlighted tag and the visible page stay in step.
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

import zykj.com.translate.R;
import zykj.com.translate.adapter.ColumnTagsAdapter;
import zykj.com.translate.bean.column.TagsBean;

/**
 * 专栏页：文章标签和列表
 * 顶部是服务器返回的标签，每个标签一个ColumnListFragment（参数tagId），点标签或左右滑动切换，选中的标签随之移动。
 */
public class ColumnFragment extends Fragment {
    private View rootView;

    private ColumnTagsAdapter tagsAdapter = null;
    private RecyclerView rv_tags;
    private ViewPager vp_column;
    private LinearLayoutManager layoutManager;

    /**
     * The adapter is built over this same list object, so the handler must refill it in place with
     * clear/addAll rather than replace it, or the strip would keep showing the old list.
     */
    private List<TagsBean.DataBean> listTags = new ArrayList<>();
    private List<ColumnListFragment> fragments = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_column, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first: the response handler uses tagsAdapter and vp_column, and both
        // are assigned only in initView.
        initView();
        initData();
    }

    private void initView() {
        rv_tags = (RecyclerView) rootView.findViewById(R.id.rv_tags);
        vp_column = (ViewPager) rootView.findViewById(R.id.vp_column);

        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_tags.setLayoutManager(layoutManager);

        tagsAdapter = new ColumnTagsAdapter(getContext(), listTags, new ColumnTagsAdapter.ITagsCallback() {
            @Override
            public void checkedCallback(int position) {
                // Highlights the tapped tag first and then moves the pager; setCurrentItem fires
                // onPageSelected, which runs checkTag again with the same position and changes
                // nothing further.
                checkTag(position);
                vp_column.setCurrentItem(position);
            }
        });
        rv_tags.setAdapter(tagsAdapter);

        vp_column.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                checkTag(position);
            }
        });
    }

    // 适配器只记下位置，选中的标签由这里移动并刷新
    private void checkTag(int position) {
        tagsAdapter.initCheckedPosition(position);
        tagsAdapter.notifyDataSetChanged();
        // Both calls return RecyclerView.NO_POSITION (-1) while nothing is laid out, so with first
        // = last = -1 any position ≥ 0 falls outside and triggers a scroll.
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (position < first || position > last) {
            // Scrolls only when the tag is off screen; for example, with tags 0–4 visible,
            // selecting 7 scrolls it into view, while selecting 3 leaves the strip where it is.
            rv_tags.scrollToPosition(position);
        }
    }

    private void initData() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("http://api.example/ZYTranslate-api/V1/articleController/getAllTags")
                .build();
        // enqueue runs the call on OkHttp's worker thread, so neither callback may touch views;
        // onResponse therefore forwards the body through the handler instead of parsing and
        // updating views here.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("----", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = new Message();
                // The body is read into a String here, on the worker thread, because reading it on
                // the UI thread would block it.
                msg.obj = response.body().string();
                msg.what = 0;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * handleMessage runs on the UI thread only when the fragment is built there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // isAdded() drops answers that arrive after the fragment has left its activity, when
            // getChildFragmentManager and getContext could no longer be used.
            if (msg.what == 0 && isAdded()) {
                TagsBean bean = new Gson().fromJson(msg.obj.toString(), TagsBean.class);
                // Any other status, or a missing data array, leaves the current tags and pages
                // untouched.
                if ("0".equals(bean.getStatus()) && bean.getData() != null) {
                    listTags.clear();
                    listTags.addAll(bean.getData());
                    // Resets the highlight to the first tag to match setCurrentItem(0) in
                    // initFragments.
                    tagsAdapter.initCheckedPosition(0);
                    tagsAdapter.notifyDataSetChanged();
                    initFragments();
                }
            }
        }
    };

    private void initFragments() {
        fragments.clear();
        for (int i = 0; i < listTags.size(); i++) {
            ColumnListFragment fragment = new ColumnListFragment();
            Bundle bundle = new Bundle();
            // Position i in fragments matches position i in listTags, which is what lets a tag
            // index and a page index be used interchangeably.
            bundle.putString("tagId", listTags.get(i).getId() + "");
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
        // Builds a new adapter over the child fragment manager on every successful load, so nested
        // pages follow this fragment's lifecycle.
        vp_column.setAdapter(new TagFragmentPagerAdapter(getChildFragmentManager(), fragments));
        vp_column.setCurrentItem(0);
    }

    // ViewPager适配器
    class TagFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the same list as ColumnFragment.fragments, not a copy, so getCount reflects
         * whatever that list holds when the ViewPager asks.
         */
        private List<ColumnListFragment> mlist;

        public TagFragmentPagerAdapter(FragmentManager fm, List<ColumnListFragment> mlist) {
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
