/*
 * Shows a list inside an MDialog. The Builder gathers an adapter and a row-click listener
 * alongside the base dialog settings, and create() copies both onto a new dialog after apply() has
 * set the rest. When the dialog's view is bound, the first RecyclerView found in the view tree
 * gets a LinearLayoutManager, the adapter is handed the listener together with this dialog, and
 * the adapter is attached. If no RecyclerView is found or no adapter was set, the view is left as
 * inflated.
 */
package zykj.com.translate.view.MDialog.list;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import zykj.com.translate.view.MDialog.MDialog;
import zykj.com.translate.view.MDialog.base.TBaseAdapter;

/**
 * 列表对话框：把适配器放进对话框布局里的RecyclerView，行点击连同对话框一起回调。
 */
public class MNormalListDialog extends MDialog {
    private TBaseAdapter adapter;
    private TBaseAdapter.OnAdapterItemClickListener onAdapterItemClickListener;

    @Override
    @SuppressWarnings("unchecked")
    protected void bindView(View view) {
        // The dialog's view may be the list itself or hold it at any depth, so the list is
        // searched for instead of looked up by a fixed id.
        RecyclerView recyclerView = findRecyclerView(view);
        if (recyclerView != null && adapter != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
            // The listener is handed to the adapter along with this dialog, so the handler gets
            // both the row and the dialog it sits in. A null listener is passed on as it is.
            adapter.setOnAdapterItemClickListener(onAdapterItemClickListener, this);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Searches depth first in child order and returns the first match. For a LinearLayout holding
     * a TextView and then a FrameLayout that wraps a RecyclerView, the TextView yields null and
     * the FrameLayout branch returns the list. With no match anywhere the result is null.
     */
    private static RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecyclerView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static class Builder extends MDialog.Builder {
        private TBaseAdapter adapter;
        private TBaseAdapter.OnAdapterItemClickListener onAdapterItemClickListener;

        public Builder(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Each override only narrows the return type, so a chain of calls can still reach
         * setAdapter and setOnAdapterItemClickListener.
         */
        @Override
        public Builder setDialogView(View dialogView) {
            super.setDialogView(dialogView);
            return this;
        }

        @Override
        public Builder setScreenWidthAspect(Activity activity, float aspect) {
            super.setScreenWidthAspect(activity, aspect);
            return this;
        }

        @Override
        public Builder setScreenHeightAspect(Activity activity, float aspect) {
            super.setScreenHeightAspect(activity, aspect);
            return this;
        }

        @Override
        public Builder setGravity(int gravity) {
            super.setGravity(gravity);
            return this;
        }

        public Builder setAdapter(TBaseAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        /**
         * The listener is stored without its item type, just as the adapter is.
         */
        public <T> Builder setOnAdapterItemClickListener(TBaseAdapter.OnAdapterItemClickListener<T> listener) {
            this.onAdapterItemClickListener = listener;
            return this;
        }

        @Override
        public MNormalListDialog create() {
            // apply() fills in the base settings first. The two list fields are set afterwards and
            // are read only when the view is bound.
            MNormalListDialog dialog = apply(new MNormalListDialog());
            dialog.adapter = adapter;
            dialog.onAdapterItemClickListener = onAdapterItemClickListener;
            return dialog;
        }
    }
}
