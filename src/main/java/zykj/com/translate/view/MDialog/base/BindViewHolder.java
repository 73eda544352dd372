/*
 * Finds child views by id the first time they are asked for and caches them in a SparseArray keyed
 * by id.
 */
package zykj.com.translate.view.MDialog.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

/**
 * 按id查找并缓存控件的ViewHolder，对话框本身和列表的每一行都用它。
 */
public class BindViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public BindViewHolder(View itemView) {
        super(itemView);
    }

    public View getView(int id) {
        View view = views.get(id);
        // A missing id is stored as null, which is not treated as cached, so it is searched for
        // again on every call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }
}
