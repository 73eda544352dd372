/*
 * Generic RecyclerView adapter that inflates one layout per row and lets subclasses fill each row
 * through onBind. It forwards row clicks, with the item and the owning MDialog, to a single
 * listener.
 */
package zykj.com.translate.view.MDialog.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import zykj.com.translate.view.MDialog.MDialog;

/**
 * 列表对话框的适配器。保存调用者传入的同一个List，调用者改了List后notifyDataSetChanged即可。
 */
public abstract class TBaseAdapter<T> extends RecyclerView.Adapter<BindViewHolder> {
    private final int layoutRes;
    private final List<T> datas;
    private OnAdapterItemClickListener<T> onAdapterItemClickListener;
    /**
     * Only handed back through click events; the adapter neither shows nor dismisses it.
     */
    private MDialog dialog;

    public interface OnAdapterItemClickListener<T> {
        void onItemClick(BindViewHolder holder, int position, T item, MDialog dialog);
    }

    public TBaseAdapter(int layoutRes, List<T> datas) {
        this.layoutRes = layoutRes;
        this.datas = datas;
    }

    protected abstract void onBind(BindViewHolder holder, int position, T item);

    /** 由列表对话框设置，点击时把对话框一起传出去 */
    public void setOnAdapterItemClickListener(OnAdapterItemClickListener<T> listener, MDialog dialog) {
        this.onAdapterItemClickListener = listener;
        this.dialog = dialog;
    }

    @Override
    public BindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BindViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final BindViewHolder holder, int position) {
        // Each bind sets a new click listener, which replaces the one from the row's previous
        // item.
        onBind(holder, position, datas.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at bind time, so after inserts
                // or removals it points at the current item. NO_POSITION, reported while the row
                // has no current position, is ignored.
                int p = holder.getAdapterPosition();
                if (onAdapterItemClickListener != null && p != RecyclerView.NO_POSITION) {
                    onAdapterItemClickListener.onItemClick(holder, p, datas.get(p), dialog);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }
}
