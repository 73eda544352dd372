/*
 * Lists dialogue entries for multi-select deletion and lays each one out as a left or right bubble
 * according to the entry's own type field. On bind, each row's check box mirrors the item's del
 * flag. A tap flips the box and hands the view and position to the OnItemClickListener, which owns
 * the actual selection state. The list is shared by reference, so the listener must update the del
 * flag for the check to survive rebinding.
 */
package zykj.com.translate.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import zykj.com.translate.R;
import zykj.com.translate.bean.DialogueItemBean;

/**
 * 删除对话
 */
public class DeleteDialogueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Each entry's getType must be 0 or 1 because it is used directly as the view type.
     */
    private List<DialogueItemBean> list;
    private OnItemClickListener mOnItemClickListener;

    public DeleteDialogueAdapter(Context context, List<DialogueItemBean> list) {
        this.context = context;
        this.list = list;
    }

    public OnItemClickListener getmOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setmOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return getViewHolderByViewType(viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (getItemViewType(position) == 0) {
            LeftHolder holder1 = (LeftHolder) holder;
            // Only the first character of the source language name is shown; an empty name would
            // throw StringIndexOutOfBoundsException.
            holder1.tv_language.setText(list.get(position).getLanguageFrom().substring(0, 1));
            holder1.tv_from.setText(list.get(position).getStrFrom());
            holder1.tv_to.setText(list.get(position).getStrTo());
            // del == 1 means selected; any other value shows the box unchecked.
            if (list.get(position).getDel() == 1) {
                holder1.cb_checked.setChecked(true);
            } else {
                holder1.cb_checked.setChecked(false);
            }
            holder1.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box is flipped from the item's del flag, not from the box's own state,
                    // and the flag itself is left unchanged. The listener must write the new value
                    // back, or the next tap produces the same state again.
                    if (list.get(position).getDel() == 1) {
                        ((LeftHolder) holder).cb_checked.setChecked(false);
                    } else {
                        ((LeftHolder) holder).cb_checked.setChecked(true);
                    }
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, position);
                    }
                }
            });

        } else {
            // Right-side rows bind the same fields and follow the same toggle rule as left-side
            // rows.
            RightHolder holder1 = (RightHolder) holder;
            holder1.tv_language.setText(list.get(position).getLanguageFrom().substring(0, 1));
            holder1.tv_from.setText(list.get(position).getStrFrom());
            holder1.tv_to.setText(list.get(position).getStrTo());
            if (list.get(position).getDel() == 1) {
                holder1.cb_checked.setChecked(true);
            } else {
                holder1.cb_checked.setChecked(false);
            }
            holder1.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (list.get(position).getDel() == 1) {
                        ((RightHolder) holder).cb_checked.setChecked(false);
                    } else {
                        ((RightHolder) holder).cb_checked.setChecked(true);
                    }
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, position);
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
        return list.get(position).getType();
    }

    /**
     * Both layouts are inflated on every call, but only the one matching viewType is wrapped; a
     * type other than 0 or 1 leaves the holder null.
     */
    private RecyclerView.ViewHolder getViewHolderByViewType(int viewType) {
        RecyclerView.ViewHolder holder = null;
        View leftView = View.inflate(context, R.layout.item_delete_dialogue_left, null);
        View rightView = View.inflate(context, R.layout.item_delete_dialogue_right, null);
        switch (viewType) {
            case 0:
                holder = new LeftHolder(leftView);
                break;
            case 1:
                holder = new RightHolder(rightView);
                break;
            default:
                break;
        }
        return holder;
    }

    class LeftHolder extends RecyclerView.ViewHolder {
        public TextView tv_language, tv_from, tv_to;
        public CheckBox cb_checked;
        public View view;

        public LeftHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            tv_language = (TextView) itemView.findViewById(R.id.tv_language);
            tv_from = (TextView) itemView.findViewById(R.id.tv_from);
            tv_to = (TextView) itemView.findViewById(R.id.tv_to);
            cb_checked = (CheckBox) itemView.findViewById(R.id.cb_checked);
        }
    }

    class RightHolder extends RecyclerView.ViewHolder {
        public TextView tv_language, tv_from, tv_to;
        public CheckBox cb_checked;
        public View view;

        public RightHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            tv_language = (TextView) itemView.findViewById(R.id.tv_language);
            tv_from = (TextView) itemView.findViewById(R.id.tv_from);
            tv_to = (TextView) itemView.findViewById(R.id.tv_to);
            cb_checked = (CheckBox) itemView.findViewById(R.id.cb_checked);
        }
    }

    /**
     * Receives the tapped row view and the position captured at bind time; the implementer is
     * expected to update that item's del flag.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
