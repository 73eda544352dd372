/*
 * Renders a feed that mixes article entries and native express ad views in one List<Object>.
 * getItemViewType decides each row: -99 for positions recorded in adMap that fall in odd blocks of
 * 15, 0 for article beans, and 1 for any other object, which is shown in the full-width ad layout.
 * Article rows open WebViewActivity with the article's fields. Both ad types move the ad view into
 * their container and render it. Because the list holds the ad views themselves, each ad can sit
 * in only one container at a time, and the bind code keeps to that.
 */
package zykj.com.translate.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.HashMap;
import java.util.List;

import zykj.com.translate.R;
import zykj.com.translate.activity.WebViewActivity;
import zykj.com.translate.bean.column.ColumnTitleBean;

/**
 * 对应resource的列表
 */
public class ColumnTitleListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Every element must be a ColumnTitleBean.DataBean or a NativeExpressADView; any other class
     * would fail the casts in onBindViewHolder.
     */
    private List<Object> list;
    /**
     * Maps each ad view to its list position; only the values are consulted here.
     */
    private HashMap<NativeExpressADView, Integer> adMap;

    public ColumnTitleListAdapter(Context context, List<Object> list, HashMap<NativeExpressADView, Integer> adMap) {
        this.context = context;
        this.list = list;
        this.adMap = adMap;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //新闻
        if (viewType == -99) {
            // The -99 and type 1 layouts are inflated without a parent, so their root layout
            // params are not resolved against the RecyclerView.
            View view = View.inflate(context, R.layout.ad_small_layout, null);
            return new AdSmallViewHolder(view);
        }
        //原章节
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_column_title, parent, false);
            return new TitleViewHolder(view);
        }
        //广点通   banner 图片
        View view = View.inflate(context, R.layout.item_ad, null);
        return new ADViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == -99) {
            // A -99 row shows its own ad in the small layout, since adMap marks this slot as an ad.
            NativeExpressADView data = (NativeExpressADView) list.get(position);
            // Both log calls read getBoundData, so a -99 entry must already have its data bound.
            Log.e("data", data.getBoundData().getTitle());
            Log.e("data", data.getBoundData().getDesc());

            AdSmallViewHolder holder1 = (AdSmallViewHolder) holder;
            holder1.tvTitle.setText(data.getBoundData().getTitle());
            holder1.tvIntro.setText(data.getBoundData().getDesc());
            // If this same ad view is already attached to this holder, re-adding and re-rendering
            // it is skipped.
            if (holder1.ivPic.getChildCount() > 0 && holder1.ivPic.getChildAt(0) == data) {
                return;
            }
            if (holder1.ivPic.getChildCount() > 0) {
                holder1.ivPic.removeAllViews();
            }

            // A view can have only one parent, so the ad is detached from the row that last showed
            // it; addView would otherwise throw IllegalStateException.
            if (data.getParent() != null) {
                ((ViewGroup) data.getParent()).removeView(data);
            }
            holder1.ivPic.addView(data);
            data.render();
            return;
        }
        if (getItemViewType(position) == 0) {
            TitleViewHolder holder1 = (TitleViewHolder) holder;

            holder1.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The article id is appended as a query parameter. The extras below carry the
                    // list fields so the detail screen can show them without another lookup.
                    String URL = "http://translate.example/ZYTranslate-api/V1/articleController/getArticleInfoById?id=" + ((ColumnTitleBean.DataBean) list.get(position)).getId();
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", URL);
                    intent.putExtra("tagName", ((ColumnTitleBean.DataBean) list.get(position)).getTag_name());
                    intent.putExtra("img", ((ColumnTitleBean.DataBean) list.get(position)).getTag_img());
                    intent.putExtra("like", ((ColumnTitleBean.DataBean) list.get(position)).getLikes());
                    intent.putExtra("title", ((ColumnTitleBean.DataBean) list.get(position)).getTitle());
                    intent.putExtra("createTime", ((ColumnTitleBean.DataBean) list.get(position)).getCreate_time());
                    intent.putExtra("id", ((ColumnTitleBean.DataBean) list.get(position)).getId());
                    context.startActivity(intent);
                }
            });

            holder1.tvTitle.setText(((ColumnTitleBean.DataBean) list.get(position)).getTitle());
            holder1.tvLike.setText(((ColumnTitleBean.DataBean) list.get(position)).getLikes() + "喜欢");
            holder1.tvTime.setText(((ColumnTitleBean.DataBean) list.get(position)).getCreate_time());
            // tag_img is used as a path appended to a fixed file host.
            Glide.with(context)
                    .load("http://files.translator.example" + ((ColumnTitleBean.DataBean) list.get(position)).getTag_img())
                    .into(holder1.ivPic);

        }
        // Reached with a match only when neither earlier branch applied, since the types are
        // exclusive.
        if (getItemViewType(position) == 1) {
            ADViewHolder holder1 = (ADViewHolder) holder;
            NativeExpressADView data = (NativeExpressADView) list.get(position);
            if (holder1.express_ad_container.getChildCount() > 0 && holder1.express_ad_container.getChildAt(0) == data) {
                return;
            }

            if (holder1.express_ad_container.getChildCount() > 0) {
                holder1.express_ad_container.removeAllViews();
            }

            if (data.getParent() != null) {
                ((ViewGroup) data.getParent()).removeView(data);
            }
            holder1.express_ad_container.addView(data);
            data.render();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();

    }

    @Override
    public int getItemViewType(int position) {
        //为新闻格式广告
        if (position != 0 && (position / 15) % 2 != 0 && adMap.containsValue(position)) {
            return -99;
        }
        // Any non-article element, whatever its class, is reported as type 1.
        if (list.get(position) instanceof ColumnTitleBean.DataBean) {
            return 0;
        }
        //为图片广告
        return 1;
    }

    class TitleViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView ivPic;
        TextView tvTitle, tvLike, tvTime;

        public TitleViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            ivPic = view.findViewById(R.id.ivPic);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvLike = view.findViewById(R.id.tvLike);
            tvTime = view.findViewById(R.id.tvTime);
        }
    }

    class ADViewHolder extends RecyclerView.ViewHolder {
        FrameLayout express_ad_container;

        public ADViewHolder(View itemView) {
            super(itemView);
            express_ad_container = itemView.findViewById(R.id.express_ad_container);
        }
    }

    class AdSmallViewHolder extends RecyclerView.ViewHolder {
        FrameLayout ivPic;
        TextView tvTitle, tvIntro;
        View view;

        public AdSmallViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            ivPic = this.view.findViewById(R.id.ivPic);
            tvTitle = this.view.findViewById(R.id.tvTitle);
            tvIntro = this.view.findViewById(R.id.tvIntro);
        }
    }
}
