/*
 * Hosts two swipeable translation pages in a ViewPager managed by the child fragment manager. When
 * this fragment becomes visible again, it tells MonitorUtils, because the nested pages do not get
 * onHiddenChanged themselves.
 */
package zykj.com.translate.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import zykj.com.translate.R;
import zykj.com.translate.utils.MonitorUtils;

/**
 * 翻译页：左右两页，百度/有道文本翻译和有道翻译，原文通过Config.content在两页间带过去
 */
public class TranslateFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_translate, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.vp_translate);
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when no fragment is stored yet for that
                // position, so each page is created once and is not rebuilt on every swipe.
                return position == 0 ? new TranslateBaiduYoudaoFragment() : new YouDaoTranslateFragment();
            }

            @Override
            public int getCount() {
                // Must stay in step with getItem: position 0 is the first page, and every other
                // position gets the second page type.
                return 2;
            }
        });
        return view;
    }

    /** 页面里的翻译界面收不到onHiddenChanged，由这里通知 */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Notifies only on showing, not on hiding, so listeners refresh when the page comes
            // back into view.
            MonitorUtils.getInstance().hidenChanged();
        }
    }
}
