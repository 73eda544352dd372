/*
 * Keeps the pull as one offset, spinner, which puts the content at it and the header just above
 * it. Every change jumps straight there through a relayout. SmartRefreshLayout instead animates
 * this offset, so releasing, autoRefresh and the finish calls here move the content with no
 * animation.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Stand-in for SmartRefreshLayout 1.x (not served by any registry): a layout holding a header and one content view.
 * Dragging down while the content is at its top, or up while it is at its end, moves the content; released past the
 * header's height it starts a refresh or a load-more and calls the listener. {@link #autoRefresh()} does the same by
 * itself after the pull's duration; the finish calls end them and put the content back.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private static final int PULL_DURATION = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private RefreshHeader header;
    private View content;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private int spinner;
    private boolean refreshing;
    private boolean loading;
    private boolean dragging;
    private boolean pullingDown;
    private float downY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (header == null && child instanceof RefreshHeader) {
                header = (RefreshHeader) child;
            } else if (content == null) {
                content = child;
            }
        }
    }

    @Override
    public RefreshHeader getRefreshHeader() {
        if (header == null) {
            ClassicsHeader classics = new ClassicsHeader(getContext());
            addView(classics, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            header = classics;
        }
        return header;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public boolean autoRefresh() {
        if (refreshing || loading) {
            return false;
        }
        refreshing = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRefresh();
            }
        }, PULL_DURATION);
        return true;
    }

    @Override
    public RefreshLayout finishRefresh(int delayed) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshing) {
                    refreshing = false;
                    getRefreshHeader().onStateChanged(RefreshHeader.STATE_FINISHED);
                    moveSpinner(0);
                }
            }
        }, delayed);
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore(int delayed) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    loading = false;
                    moveSpinner(0);
                }
            }
        }, delayed);
        return this;
    }

    private void startRefresh() {
        refreshing = true;
        getRefreshHeader().onStateChanged(RefreshHeader.STATE_REFRESHING);
        moveSpinner(threshold());
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        loading = true;
        moveSpinner(-threshold());
        loadMoreListener.onLoadMore(this);
    }

    /** How far a pull must go to start: the header's height, at least 48dp. */
    private int threshold() {
        int min = (int) (48 * getResources().getDisplayMetrics().density);
        return Math.max(min, header == null ? 0 : header.getView().getMeasuredHeight());
    }

    private void moveSpinner(int value) {
        spinner = value;
        requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDrag(event.getY() - downY);
                break;
            default:
                break;
        }
        return dragging;
    }

    private void checkDrag(float dy) {
        if (dragging || refreshing || loading || content == null || Math.abs(dy) <= touchSlop) {
            return;
        }
        if (dy > 0 && !content.canScrollVertically(-1)) {
            dragging = true;
        } else if (dy < 0 && loadMoreListener != null && !content.canScrollVertically(1)) {
            dragging = true;
        }
        pullingDown = dy > 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                drag(event.getY() - downY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    drag(event.getY() - downY);
                    dragging = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && spinner >= threshold()) {
                        startRefresh();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP && spinner <= -threshold()) {
                        startLoadMore();
                    } else {
                        moveSpinner(0);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void drag(float dy) {
        checkDrag(dy);
        if (dragging) {
            // The offset is half the finger's travel along a straight line, so a 200px drag gives
            // 100px. SmartRefreshLayout instead damps the drag along a curve that levels off
            // toward a maximum.
            int pulled = pullingDown ? Math.max(0, (int) (dy / 2)) : Math.min(0, (int) (dy / 2));
            if (pullingDown) {
                getRefreshHeader().onStateChanged(pulled >= threshold()
                        ? RefreshHeader.STATE_RELEASE_TO_REFRESH : RefreshHeader.STATE_PULL_DOWN);
            }
            moveSpinner(pulled);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == content) {
                child.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            } else {
                child.measure(exactWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int h = child.getMeasuredHeight();
            if (child == content) {
                child.layout(0, spinner, width, spinner + height);
            } else if (header != null && child == header.getView()) {
                child.layout(0, spinner - h, width, spinner);
            } else {
                child.layout(0, height + spinner, width, height + spinner + h);
            }
        }
    }
}
