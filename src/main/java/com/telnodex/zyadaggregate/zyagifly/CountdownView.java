/*
 * A skip button that counts down whole seconds on the main thread. timeStart shows maxTime at
 * once, then the tick runnable reposts itself every 1000 ms, decrementing remaining and redrawing
 * the number plus concatStr until it reaches zero and calls the end listener. The fluent setters
 * only store values. The three background setters also rebuild the drawable at once, while maxTime
 * and concatStr take effect on the next timeStart or tick.
 */
package com.telnodex.zyadaggregate.zyagifly;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 倒计时跳过按钮：显示剩余秒数加后缀，每秒减一，到 0 时回调结束监听
 */
public class CountdownView extends TextView {

    public enum BgStyle {
        FILL, STROKE
    }

    public interface CountdownEndListener {
        void countdownEnd();
    }

    /**
     * Bound to the main looper, so ticks and setText run on the UI thread whichever thread started
     * the countdown.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int maxTime = 5;
    private int remaining;
    private String concatStr = "";
    private BgStyle bgStyle = BgStyle.FILL;
    private int bgColor = Color.BLACK;
    private int bgCorner;
    private CountdownEndListener endListener;
    /**
     * Cleared by timeEnd and by the final tick; a tick that runs after it is cleared does nothing
     * and does not repost.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            remaining--;
            // With maxTime 5 the text reads 5, then 4 down to 1 at one-second steps, and 0 after
            // five seconds, when the listener fires once; with maxTime 0 or less the first tick
            // already ends it.
            if (remaining <= 0) {
                running = false;
                showRemaining();
                if (endListener != null) {
                    endListener.countdownEnd();
                }
            } else {
                showRemaining();
                handler.postDelayed(this, 1000);
            }
        }
    };

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public CountdownView setMaxTime(int seconds) {
        this.maxTime = seconds;
        return this;
    }

    public CountdownView setConcatStr(String concatStr) {
        this.concatStr = concatStr;
        return this;
    }

    public CountdownView setBgStyle(BgStyle bgStyle) {
        this.bgStyle = bgStyle;
        updateBackground();
        return this;
    }

    public CountdownView setBgColor(int bgColor) {
        this.bgColor = bgColor;
        updateBackground();
        return this;
    }

    public CountdownView setBgCorner(int bgCorner) {
        this.bgCorner = bgCorner;
        updateBackground();
        return this;
    }

    public CountdownView setEndListener(CountdownEndListener endListener) {
        this.endListener = endListener;
        return this;
    }

    /** 从 maxTime 开始倒计时 */
    public void timeStart() {
        // Dropping any pending tick first keeps a restart from running two chains at once, which
        // would count down twice per second.
        handler.removeCallbacks(tick);
        remaining = maxTime;
        running = true;
        showRemaining();
        handler.postDelayed(tick, 1000);
    }

    /** 停止倒计时，不回调结束监听 */
    public void timeEnd() {
        running = false;
        handler.removeCallbacks(tick);
    }

    private void showRemaining() {
        // Clamped so that a start from zero or from a negative maxTime never shows a negative
        // number.
        setText(Math.max(remaining, 0) + concatStr);
    }

    private void updateBackground() {
        // No background is set until one of the background setters runs. FILL paints bgColor under
        // white text; STROKE draws a 2-pixel outline and uses bgColor for the text.
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(bgCorner);
        if (bgStyle == BgStyle.FILL) {
            background.setColor(bgColor);
            setTextColor(Color.WHITE);
        } else {
            background.setStroke(2, bgColor);
            setTextColor(bgColor);
        }
        setBackground(background);
    }
}
