/*
 * Each render clears the view and adds one text view sized from the ADSize, turning FULL_WIDTH and
 * AUTO_HEIGHT into MATCH_PARENT and WRAP_CONTENT.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.pi.AdData;

/**
 * Stand-in for Tencent GDT's NativeExpressADView (an ad service that can't be had here): one loaded ad. render()
 * shows its title and description and reports onRenderSuccess; a tap reports onADClicked.
 */
public class NativeExpressADView extends FrameLayout {
    private final ADSize adSize;
    private final AdData data;
    private final NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, ADSize adSize, String title, String desc,
                        NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.adSize = adSize;
        this.data = new AdData(title, desc);
        this.listener = listener;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NativeExpressADView.this.listener.onADClicked(NativeExpressADView.this);
            }
        });
    }

    public AdData getBoundData() {
        return data;
    }

    public void render() {
        removeAllViews();
        TextView text = new TextView(getContext());
        text.setText(data.getTitle() + "\n" + data.getDesc());
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.parseColor("#FFF3C4"));
        text.setPadding(24, 24, 24, 24);
        addView(text, new LayoutParams(adSize.width == ADSize.FULL_WIDTH ? ViewGroup.LayoutParams.MATCH_PARENT : adSize.width,
                adSize.height == ADSize.AUTO_HEIGHT ? ViewGroup.LayoutParams.WRAP_CONTENT : adSize.height));
        listener.onRenderSuccess(this);
    }
}
