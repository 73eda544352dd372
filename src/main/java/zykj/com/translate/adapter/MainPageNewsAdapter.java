/*
 * Feeds a RecyclerView whose first row is a history panel built from records; the remaining rows
 * come from list, where each element is an article bean, a news bean or an ad view.
 * getItemViewType picks the row kind, onCreateViewHolder inflates its layout and onBindViewHolder
 * dispatches to a bind method by holder class. Every list lookup subtracts one for the history
 * row. Clicks on history rows go out through HistoryCallback, while article and news clicks open
 * WebViewActivity directly.
 */
package zykj.com.translate.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import zykj.com.translate.R;
import zykj.com.translate.activity.WebViewActivity;
import zykj.com.translate.bean.News360Bean;
import zykj.com.translate.bean.RecordsBean;
import zykj.com.translate.bean.column.ColumnTitleBean;

/**
 * 翻译页下方的列表：第一行是历史记录（最近几条、查看全部），后面是专栏文章、360新闻和广点通原生广告
 */
public class MainPageNewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These are the view type codes; TYPE_AD is also the fallback layout in onCreateViewHolder.
     */
    private static final int TYPE_HISTORY = 0;
    private static final int TYPE_ARTICLE = 1;
    private static final int TYPE_NEWS = 2;
    private static final int TYPE_AD = 3;
    /** 历史记录行最多显示几条 */
    private static final int HISTORY_SHOWN = 3;

    private Context context;
    private List<Object> list;
    private List<RecordsBean> records;
    /**
     * Its keys are the ad views placed in list, and only membership is checked here.
     */
    private HashMap<NativeExpressADView, Integer> adMap;
    private HistoryCallback historyCallback;

    public interface HistoryCallback {
        void lookAll();

        void historyBack(String fromstr);
    }

    /**
     * Keeps the caller's lists by reference rather than copying them.
     */
    public MainPageNewsAdapter(Context context, List<Object> list, List<RecordsBean> records, HashMap<NativeExpressADView, Integer> adMap) {
        this.context = context;
        this.list = list;
        this.records = records;
        this.adMap = adMap;
    }

    public void initHistoryCallback(HistoryCallback historyCallback) {
        this.historyCallback = historyCallback;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the history panel, even when records is empty; in that case the
        // panel hides its content.
        if (position == 0) {
            return TYPE_HISTORY;
        }
        // Ads are tested first by map lookup. Any element that is neither an ad nor an article
        // bean is treated as news and cast to the news bean when bound.
        Object item = list.get(position - 1);
        if (adMap.containsKey(item)) {
            return TYPE_AD;
        }
        return item instanceof ColumnTitleBean.DataBean ? TYPE_ARTICLE : TYPE_NEWS;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_HISTORY) {
            return new HistoryHolder(inflater.inflate(R.layout.item_main_history, parent, false));
        }
        if (viewType == TYPE_ARTICLE) {
            return new ArticleHolder(inflater.inflate(R.layout.item_column_title, parent, false));
        }
        if (viewType == TYPE_NEWS) {
            return new NewsHolder(inflater.inflate(R.layout.item_discover0, parent, false));
        }
        return new AdHolder(inflater.inflate(R.layout.item_ad, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HistoryHolder) {
            bindHistory((HistoryHolder) holder);
        } else if (holder instanceof ArticleHolder) {
            // This uses the same offset as getItemViewType: with five list items there are six
            // rows, and row 3 shows list.get(2).
            bindArticle((ArticleHolder) holder, (ColumnTitleBean.DataBean) list.get(position - 1));
        } else if (holder instanceof NewsHolder) {
            bindNews((NewsHolder) holder, (News360Bean.DataBean.ResBean) list.get(position - 1));
        } else {
            FrameLayout container = ((AdHolder) holder).express_ad_container;
            NativeExpressADView ad = (NativeExpressADView) list.get(position - 1);
            // A container already holding this exact ad view is left alone, so scrolling back does
            // not render it again.
            if (container.getChildCount() > 0 && container.getChildAt(0) == ad) {
                return;
            }
            container.removeAllViews();
            // An Android view can have only one parent, so the ad is detached from any other
            // holder's container before it is added here.
            if (ad.getParent() != null) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }
            container.addView(ad);
            // render is called each time the ad is attached to a new container.
            ad.render();
        }
    }

    private void bindHistory(HistoryHolder holder) {
        // With no records the panel is hidden, and the rows below still bind normally.
        holder.ll_history.setVisibility(records.isEmpty() ? View.GONE : View.VISIBLE);
        // Holders are reused, so old rows are cleared before new ones are added. With 2 records
        // only 2 rows are built; with 10 records only 3.
        holder.ll_history_list.removeAllViews();
        for (int i = 0; i < records.size() && i < HISTORY_SHOWN; i++) {
            // Captured per row so that each click reports its own source text.
            final String fromstr = records.get(i).getFrom();
            TextView row = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, holder.ll_history_list, false);
            row.setText(fromstr);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback is optional; clicks before initHistoryCallback do nothing.
                    if (historyCallback != null) {
                        historyCallback.historyBack(fromstr);
                    }
                }
            });
            holder.ll_history_list.addView(row);
        }
        holder.tv_look_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (historyCallback != null) {
                    historyCallback.lookAll();
                }
            }
        });
    }

    private void bindArticle(ArticleHolder holder, final ColumnTitleBean.DataBean bean) {
        holder.tvTitle.setText(bean.getTitle());
        holder.tvLike.setText(bean.getLikes() + "喜欢");
        holder.tvTime.setText(bean.getCreate_time());
        // The image path from the bean is appended to a fixed host.
        Glide.with(context).load("http://files.translator.example" + bean.getTag_img()).into(holder.ivPic);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                // The article page is loaded by id; the other extras carry the header fields along
                // with it.
                intent.putExtra("url", "http://translate.example/ZYTranslate-api/V1/articleController/getArticleInfoById?id=" + bean.getId());
                intent.putExtra("tagName", bean.getTag_name());
                intent.putExtra("img", bean.getTag_img());
                intent.putExtra("like", bean.getLikes());
                intent.putExtra("title", bean.getTitle());
                intent.putExtra("createTime", bean.getCreate_time());
                intent.putExtra("id", bean.getId());
                context.startActivity(intent);
            }
        });
    }

    private void bindNews(NewsHolder holder, final News360Bean.DataBean.ResBean bean) {
        holder.tvTitle.setText(bean.getT());
        holder.tvAuthor.setText(bean.getF());
        // Showtime is parsed as seconds since the epoch and multiplied by 1000 for Date, so "90"
        // becomes 90000 ms. The text is formatted as year-month-day hour:minute.
        holder.tvTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(Long.parseLong(bean.getShowtime()) * 1000)));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", bean.getU());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The extra one is the history row, so an empty list still yields one row.
        return list.size() + 1;
    }

    /**
     * Holds the outer layout toggled by records, the inner layout that history rows are added to,
     * and the look-all link.
     */
    static class HistoryHolder extends RecyclerView.ViewHolder {
        LinearLayout ll_history, ll_history_list;
        TextView tv_look_all;

        HistoryHolder(View view) {
            super(view);
            ll_history = (LinearLayout) view.findViewById(R.id.ll_history);
            ll_history_list = (LinearLayout) view.findViewById(R.id.ll_history_list);
            tv_look_all = (TextView) view.findViewById(R.id.tv_look_all);
        }
    }

    static class ArticleHolder extends RecyclerView.ViewHolder {
        ImageView ivPic;
        TextView tvTitle, tvLike, tvTime;

        ArticleHolder(View view) {
            super(view);
            ivPic = (ImageView) view.findViewById(R.id.ivPic);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvLike = (TextView) view.findViewById(R.id.tvLike);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
        }
    }

    static class NewsHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvAuthor, tvTime;

        NewsHolder(View view) {
            super(view);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
        }
    }

    /**
     * Wraps a FrameLayout that receives the ad view at bind time.
     */
    static class AdHolder extends RecyclerView.ViewHolder {
        FrameLayout express_ad_container;

        AdHolder(View view) {
            super(view);
            express_ad_container = (FrameLayout) view.findViewById(R.id.express_ad_container);
        }
    }
}
