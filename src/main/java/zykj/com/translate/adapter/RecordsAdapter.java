/*
 * Lists translation records, each showing source and result text with a two-state star switcher.
 * Row clicks pass the source text to onback. Star clicks pass the position to onCollectionBack,
 * then rebind that row so the star reflects the new collection value.
 */
package zykj.com.translate.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.List;

import zykj.com.translate.R;
import zykj.com.translate.bean.RecordsBean;

/**
 * 翻译历史记录：点一行重新翻译原文，点星号收藏或取消收藏
 */
public class RecordsAdapter extends RecyclerView.Adapter<RecordsAdapter.RecordsViewHolder> {
    private Context context;
    private List<RecordsBean> list;
    private RecordsClickCallback callback;

    /**
     * Set through initCallback; until then, both clicks are ignored apart from the row refresh.
     */
    public interface RecordsClickCallback {
        void onback(String fromstr);

        void onCollectionBack(int position);
    }

    public RecordsAdapter(Context context, List<RecordsBean> list) {
        this.context = context;
        this.list = list;
    }

    public void initCallback(RecordsClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public RecordsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_records, parent, false);
        return new RecordsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecordsViewHolder holder, int position) {
        RecordsBean bean = list.get(position);
        holder.tv_from.setText(bean.getFrom());
        holder.tv_result.setText(bean.getResult());
        // A collection value of 0 shows child 0; any other value, such as 1, shows child 1.
        holder.vs_collection.setDisplayedChild(bean.getCollection() == 0 ? 0 : 1);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // The bean is fetched again at click time by its current adapter position, so
                    // the text matches the row even after the list shifts.
                    callback.onback(list.get(holder.getAdapterPosition()).getFrom());
                }
            }
        });
        holder.vs_collection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (callback != null) {
                    // 回调里改了收藏状态，这里刷新星号
                    callback.onCollectionBack(pos);
                }
                // This runs even without a callback, and the row is redrawn from whatever the list
                // now holds at pos.
                notifyItemChanged(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class RecordsViewHolder extends RecyclerView.ViewHolder {
        TextView tv_from;
        TextView tv_result;
        ViewSwitcher vs_collection;

        RecordsViewHolder(View itemView) {
            super(itemView);
            tv_from = (TextView) itemView.findViewById(R.id.tv_from);
            tv_result = (TextView) itemView.findViewById(R.id.tv_result);
            vs_collection = (ViewSwitcher) itemView.findViewById(R.id.vs_collection);
        }
    }
}
