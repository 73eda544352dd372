/*
 * Binds news channel tabs, choosing the layout from each item's checked flag and reporting clicked
 * positions through ITabsCallback.
 */
package zykj.com.translate.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import zykj.com.translate.R;
import zykj.com.translate.bean.NewsTabBeanComprehensive;

/**
 * 新闻频道的横向标签，选中的频道用item_news_tab_checked
 */
public class NewsTabAdapter extends RecyclerView.Adapter<NewsTabAdapter.TabHolder> {
    private Context context;
    private List<NewsTabBeanComprehensive> list;
    private ITabsCallback iTabsCallback;

    public interface ITabsCallback {
        void callback(int position);
    }

    /**
     * The callback is fixed at construction and cannot be set later.
     */
    public NewsTabAdapter(Context context, List<NewsTabBeanComprehensive> list, ITabsCallback iTabsCallback) {
        this.context = context;
        this.list = list;
        this.iTabsCallback = iTabsCallback;
    }

    @Override
    public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Checked items get view type 1 and the checked layout. RecyclerView reuses holders only
        // within a view type, so a row whose flag changes needs a notify before it swaps layouts.
        int layout = viewType == 1 ? R.layout.item_news_tab_checked : R.layout.item_news_tab;
        return new TabHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final TabHolder holder, int position) {
        holder.tv_tab.setText(list.get(position).getDataBean().getT());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured in bind, so it stays
                // right after items shift. The callback is called without a null check.
                iTabsCallback.callback(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).isChecked() ? 1 : 0;
    }

    class TabHolder extends RecyclerView.ViewHolder {
        TextView tv_tab;

        TabHolder(View itemView) {
            super(itemView);
            tv_tab = (TextView) itemView.findViewById(R.id.tv_tab);
        }
    }
}
