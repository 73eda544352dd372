package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for SmartRefreshLayout 1.x's ClassicsHeader: a title telling the refresh state and a line with the last
 * update time, written with the time format set on it. A finished refresh makes the current time the last update.
 */
public class ClassicsHeader extends LinearLayout implements RefreshHeader {

    private final TextView title;
    private final TextView lastUpdate;
    private DateFormat timeFormat = new SimpleDateFormat("上次更新 MM-dd HH:mm", Locale.CHINA);
    private Date lastUpdateTime;

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    /**
     * This stub builds only a title and a last-update line, while the library's ClassicsHeader
     * also shows an arrow and a progress image beside the text.
     */
    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
        title = new TextView(context);
        lastUpdate = new TextView(context);
        lastUpdate.setTextSize(12);
        lastUpdate.setVisibility(GONE);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(lastUpdate, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        onStateChanged(STATE_PULL_DOWN);
    }

    public ClassicsHeader setLastUpdateTime(Date time) {
        lastUpdateTime = time;
        lastUpdate.setText(timeFormat.format(time));
        lastUpdate.setVisibility(VISIBLE);
        return this;
    }

    public ClassicsHeader setTimeFormat(DateFormat format) {
        timeFormat = format;
        if (lastUpdateTime != null) {
            setLastUpdateTime(lastUpdateTime);
        }
        return this;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * The library passes the layout together with the old and new RefreshState values; this stub
     * takes a single int constant instead.
     */
    @Override
    public void onStateChanged(int state) {
        switch (state) {
            case STATE_RELEASE_TO_REFRESH:
                title.setText("释放立即刷新");
                break;
            case STATE_REFRESHING:
                title.setText("正在刷新...");
                break;
            case STATE_FINISHED:
                title.setText("刷新完成");
                setLastUpdateTime(new Date());
                break;
            default:
                title.setText("下拉可以刷新");
        }
    }
}
