package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Stand-in for SmartRefreshLayout 1.x's RefreshLayout (the library is not served by any registry):
 * only the members the feedback module calls.
 */
public interface RefreshLayout {

    RefreshHeader getRefreshHeader();

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener);

    /** Pulls the header down by itself and starts a refresh; false while a refresh or load is running. */
    boolean autoRefresh();

    /** Ends the running refresh after {@code delayed} ms. */
    RefreshLayout finishRefresh(int delayed);

    /** Ends the running load-more after {@code delayed} ms. */
    RefreshLayout finishLoadMore(int delayed);
}
