/*
 * Lets one handler serve several dialog views: it receives the view holder, the clicked view and
 * the dialog.
 */
package zykj.com.translate.view.MDialog.listener;

import android.view.View;

import zykj.com.translate.view.MDialog.MDialog;
import zykj.com.translate.view.MDialog.base.BindViewHolder;

/**
 * 对话框里由addOnClickListener登记的控件被点击
 */
public interface OnViewClickListener {
    void onViewClick(BindViewHolder viewHolder, View view, MDialog dialog);
}
