package com.scwang.smartrefresh.layout.api;

import android.view.View;

/**
 * Stand-in for SmartRefreshLayout 1.x's RefreshHeader: the view shown above the content while it is pulled down,
 * told each change of the refresh state.
 */
public interface RefreshHeader {

    int STATE_PULL_DOWN = 0;
    int STATE_RELEASE_TO_REFRESH = 1;
    int STATE_REFRESHING = 2;
    int STATE_FINISHED = 3;

    View getView();

    void onStateChanged(int state);
}
