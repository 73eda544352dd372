/*
 * Shows a horizontal strip of tag names in which only the row at checkedPostion uses the
 * highlighted layout. Selection is driven from outside: a tap only reports the position through
 * ITagsCallback. The owner is expected to call initCheckedPosition and refresh so that the
 * highlight moves. Both holder types carry the same text view and click wiring, and only their
 * layouts differ.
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
import zykj.com.translate.bean.column.TagsBean;

/**
 * 横向resource
 */
public class ColumnTagsAdapter extends RecyclerView.Adapter {
    private List<TagsBean.DataBean> list = null;
    private Context context = null;
    ITagsCallback iTagsCallback = null;
    public interface ITagsCallback {
        void checkedCallback(int position);
    }
    /**
     * Defaults to 0, so the first tag is highlighted until the owner sets another index.
     */
    private int checkedPostion = 0;
    public ColumnTagsAdapter(Context context, List<TagsBean.DataBean> list, ITagsCallback iTagsCallback) {
        this.context = context;
        this.list = list;
        this.iTagsCallback = iTagsCallback;
    }

    /**
     * Only stores the index; without a later notify call, rows that are already bound keep their
     * old layout.
     */
    public void initCheckedPosition(int checkedPostion) {
        this.checkedPostion = checkedPostion;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is returned by getItemViewType only for the checked position; every other row
        // gets the plain tab layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_news_tab_checked, parent, false);
            return new TabCheckedHolder(view);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_news_tab, parent, false);
        return new TabHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            TabCheckedHolder holder1 = (TabCheckedHolder) holder;
            holder1.tv_tab.setText(list.get(position).getTag_name());
            // The callback receives the index captured when this row was bound.
            holder1.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(iTagsCallback != null) {
                        iTagsCallback.checkedCallback(position);
                    }
                }
            });
        } else {
            TabHolder holder1 = (TabHolder) holder;
            holder1.tv_tab.setText(list.get(position).getTag_name());
            holder1.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(iTagsCallback != null) {
                        iTagsCallback.checkedCallback(position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // At most one row gets type 1; an index outside the list highlights no row.
        if (position == checkedPostion) {
            return 1;
        }
        return 0;
    }

    class TabCheckedHolder extends RecyclerView.ViewHolder {
        TextView tv_tab;
        View view;

        public TabCheckedHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            tv_tab = (TextView) view.findViewById(R.id.tv_tab);
        }
    }

    class TabHolder extends RecyclerView.ViewHolder {
        TextView tv_tab;
        View view;

        public TabHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            tv_tab = (TextView) view.findViewById(R.id.tv_tab);
        }
    }
}
