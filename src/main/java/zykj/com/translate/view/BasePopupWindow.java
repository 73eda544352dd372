/*
 * Sets the white background in the constructor, so every instance gets it without any setup by
 * callers.
 */
package zykj.com.translate.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;

import zykj.com.translate.R;

/**
 * 列表项的弹出菜单：白底，点外面或按返回键关闭。
 */
public class BasePopupWindow extends android.widget.PopupWindow {

    public BasePopupWindow(Context context) {
        super(context);
        // 有背景时点外面才能关闭
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.white)));
    }
}
