/*
 * Shows a mixed feed of news items and native express ad views in one RecyclerView. The list holds
 * both kinds of object, and adMap's values record the positions where ad views sit.
 * getItemViewType uses those positions to pick a full or a small ad layout. Otherwise it picks a
 * news layout from how many '|'-separated image URLs the item's image field holds. News holders
 * fill in the title, source and a relative time, and open the item's link in WebViewActivity on
 * tap, while ad rows move the ad view into the holder's container and render it.
 */
package zykj.com.translate.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zykj.com.translate.R;
import zykj.com.translate.activity.WebViewActivity;
import zykj.com.translate.bean.News360Bean;

/**
 * 资讯新闻的适配器。
 */

public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to inflate rows, load images with Glide and start WebViewActivity.
     */
    private Context                    context;
    /**
     * Holds News360Bean.DataBean.ResBean items and NativeExpressADView objects side by side, by
     * reference. Every index that holds an ad must appear as a value in adMap, or the casts during
     * binding fail.
     */
    private List<Object>               list  = null;
    /**
     * Only the values are read, through containsValue, which scans the whole map, so each type
     * lookup costs more as ads are added.
     */
    HashMap<NativeExpressADView, Integer> adMap = null;

    /**
     * 新闻列表适配器
     *
     * @param context
     * @param list
     */
    public NewsAdapter(Context context, List<Object> list, HashMap<NativeExpressADView, Integer> adMap) {
        this.context = context;
        this.list = list;
        this.adMap = adMap;
    }

    /**
     * 创建Viewholder返回每个item的布局
     *
     * @param parent
     * @param viewType
     * @return
     */

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The types are -99 for a small ad, -2 for a full ad and 0 to 5 for news layouts. Any type
        // not matched above, including 5, falls through to the item_discover5 layout.
        if (viewType == -99) {
            View view = View.inflate(context, R.layout.ad_small_layout, null);
            return new AdSmallViewHolder(view);

        } else if (viewType == -2) {
            View view = View.inflate(context, R.layout.item_ad, null);
            return new ADViewHolder(view);

        } else if (viewType == 0) {
            View view = View.inflate(context, R.layout.item_discover0, null);
            return new ViewHolderDiscover0(view);
        } else if (viewType == 1) {
            View view = View.inflate(context, R.layout.item_discover1, null);
            return new ViewHolderDiscover1(view);
        } else if (viewType == 2) {
            View view = View.inflate(context, R.layout.item_discover2, null);
            return new ViewHolderDiscover2(view);
        } else if (viewType == 3) {
            View view = View.inflate(context, R.layout.item_discover3, null);
            return new ViewHolderDiscover3(view);
        } else if (viewType == 4) {
            View view = View.inflate(context, R.layout.item_discover4, null);
            return new ViewHolderDiscover4(view);
        } else {
            View view = View.inflate(context, R.layout.item_discover5, null);
            return new ViewHolderDiscover5(view);
        }

    }

    /**
     * 对每个item进行处理，比如item中具体控件的赋值等函数
     *
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The -99 block is a separate if. After it runs, the -2 test and the news chain below
        // match nothing more for that row.
        if (getItemViewType(position) == -99) {
            // A -99 row shows its own ad in the small layout, since adMap marks this slot as an ad.
            NativeExpressADView ad            = (NativeExpressADView) list.get(position);
            // Title and description come from the ad's bound data and are set on every bind,
            // before the early return for an ad that is already attached.
            Log.e("data", ad.getBoundData().getTitle());
            Log.e("data", ad.getBoundData().getDesc());
            AdSmallViewHolder adViewHolder = (AdSmallViewHolder) holder;
            adViewHolder.tvTitle.setText(ad.getBoundData().getTitle());
            adViewHolder.tvIntro.setText(ad.getBoundData().getDesc());

            // If the container already holds this same ad, it is left as rendered and render is
            // not called again.
            if (adViewHolder.ivPic.getChildCount() > 0 && adViewHolder.ivPic.getChildAt(0) == ad) {
                return;
            }
            // An ad from an earlier binding of this recycled holder is dropped first, so the
            // container holds one ad at a time.
            if (adViewHolder.ivPic.getChildCount() > 0) {
                adViewHolder.ivPic.removeAllViews();
            }
            // A view can have only one parent. addView throws if the ad is still inside another
            // container, such as a recycled holder.
            if (ad.getParent() != null) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }
            adViewHolder.ivPic.addView(ad);
            // render runs only after the ad is attached to its new container.
            ad.render();
        }
        if (getItemViewType(position) == -2) {
            ADViewHolder      viewHolder = (ADViewHolder) holder;
            NativeExpressADView ad   = (NativeExpressADView) list.get(position);

            // Same rule as the small ad: an ad that is already attached here is left alone.
            if (viewHolder.express_ad_container.getChildCount() > 0
                    && viewHolder.express_ad_container.getChildAt(0)
                    == ad) {
                return;
            }

            if (viewHolder.express_ad_container.getChildCount() > 0) {
                viewHolder.express_ad_container.removeAllViews();
            }

            // Detaches the ad from any other container before adding it, as in the small-ad
            // branch.
            if (ad.getParent() != null) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }

            viewHolder.express_ad_container.addView(ad);
            ad.render();
        } else if (getItemViewType(position) == 0) {
            ViewHolderDiscover0 viewHolder = (ViewHolderDiscover0) holder;
            // The news branches cast to ResBean, which works because getItemViewType returns 0 to
            // 5 only for positions not listed among adMap's values.
            viewHolder.initData((News360Bean.DataBean.ResBean) list.get(position));

        } else if (getItemViewType(position) == 1) {
            ViewHolderDiscover1 viewHolder = (ViewHolderDiscover1) holder;
            viewHolder.initData((News360Bean.DataBean.ResBean) list.get(position));

        } else if (getItemViewType(position) == 2) {
            ViewHolderDiscover2 viewHolder = (ViewHolderDiscover2) holder;
            viewHolder.initData((News360Bean.DataBean.ResBean) list.get(position));

        } else if (getItemViewType(position) == 3) {
            ViewHolderDiscover3 viewHolder = (ViewHolderDiscover3) holder;
            viewHolder.initData((News360Bean.DataBean.ResBean) list.get(position));
        } else if (getItemViewType(position) == 4) {
            ViewHolderDiscover4 viewHolder = (ViewHolderDiscover4) holder;
            viewHolder.initData((News360Bean.DataBean.ResBean) list.get(position));
        } else if (getItemViewType(position) == 5) {
            ViewHolderDiscover5 viewHolder = (ViewHolderDiscover5) holder;
            viewHolder.initData((News360Bean.DataBean.ResBean) list.get(position));
        }

    }


    /**
     * 返回需要展示多少条item
     *
     * @return
     */
    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The -99 check runs before the -2 check. An ad slot becomes the small ad only inside odd
        // blocks of 15. For an ad at 16, 16 / 15 = 1, which is odd, so -99. For an ad at 3, 3 / 15
        // gives 0, which is even, so that ad keeps the full layout.
        if (position != 0 && position / 15 %2 != 0 && adMap.containsValue(position)) {
            return -99;
        }
        if (adMap.containsValue(position)) {
            return -2;
        }
        return switchItemShow(position);
    }

    private int switchItemShow(int position) {
        // Only news items reach here, and the cast fails on an ad object. The type follows the
        // count of '|' in the image field: null or empty gives 0, no separator gives 5, one gives
        // 3, and two or more give 4.
        News360Bean.DataBean.ResBean item = (News360Bean.DataBean.ResBean) list.get(position);
        int                   num  = picNum(item.getI());
        if (num >= 2) {
            return 4;
        } else if (num == 1) {
            return 3;
        } else if (num == -1) {
            return 0;
        } else {
            return 5;
        }
    }

    /**
     * Counts '|' characters by comparing lengths before and after removing them. For "a|b|c", 5 -
     * 3 gives 2. Null or empty returns -1, which keeps that case apart from zero separators.
     */
    private int picNum(String str) {
        if (str == null || str.length() == 0) {

            return -1;
        }
        return str.length() - str.replace("|", "").length();
    }


    /**
     * Splits the field into num + 1 pieces by walking indexOf from lastIndex, and the last piece
     * takes the rest of the string. "a|b|c" gives "a", "b", "c", and "a||b" keeps an empty middle
     * piece. For null or empty input num is -1, the loop never runs, and the list comes back
     * empty.
     */
    private List<String> getPicture(String str) {
        List<String> list      = new ArrayList<>();
        int          num       = picNum(str);
        int          lastIndex = 0;
        for (int j = 0; j <= num; j++) {
            if (j != num) {
                int index = str.indexOf("|", lastIndex);
                list.add(str.substring(lastIndex, index));
                lastIndex = index + 1;
            } else {
                list.add(str.substring(lastIndex));
            }
        }
        return list;
    }

    /**
     * Turns a time in seconds into a relative label, using 30-day months and 360-day years. A gap
     * of 7,200 seconds gives "2小时前". For 5,000,000 seconds, 5,000,000 / 3600 / 24 / 30 is 1, so
     * the label is "1个月前". Gaps under a minute and negative gaps, from times in the future, both
     * give "刚刚".
     */
    private String convertTimeToFormat(long time) {
        String info        = "刚刚";
        // Divided by 1000 so both sides are in seconds. The argument must also be in seconds,
        // because a millisecond value makes the gap a large negative number.
        long   currentTime = System.currentTimeMillis() / 1000;
        long   timeGap     = currentTime - time;//与现在时间相差秒数
        if (timeGap < 60 && timeGap >= 0) {
            info = "刚刚";
        } else if (timeGap >= 60 && timeGap < 3600) {
            info = timeGap / 60 + "分钟前";
        } else if (timeGap >= 3600 && timeGap < 86400) {
            info = timeGap / 3600 + "小时前";
        } else if (timeGap >= 86400 && timeGap < 2592000) { //86400 * 30
            info = timeGap / 3600 / 24 + "天前";
        } else if (timeGap >= 2592000 && timeGap < 31104000) { //86400 * 30 *12
            info = timeGap / 3600 / 24 / 30 + "个月前";
        } else if (timeGap >= 31104000) {
            info = timeGap / 3600 / 24 / 30 / 12 + "年前";
        } else {
            info = "刚刚";
        }
        return info;
    }


    /**
     * 继承ViewHolder的内部类
     */
    class ViewHolderDiscover0 extends RecyclerView.ViewHolder {
        View     view;
        TextView tvTitle;
        TextView tvAuthor;
        TextView tvTime;

        public ViewHolderDiscover0(View v) {
            super(v);
            view = v;
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
        }

        /**
         * Type 0 is chosen when the image field is null or empty, so this layout loads no image.
         * showtime must be a decimal string, or Long.parseLong throws NumberFormatException.
         */
        public void initData(final News360Bean.DataBean.ResBean bean) {
            // The listener is set again on each bind and captures this bean, so a recycled row
            // opens the link of the item it now shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", bean.getU());
                    context.startActivity(intent);
                }
            });
            tvTitle.setText(bean.getT());
            tvAuthor.setText(bean.getF());
            tvTime.setText(convertTimeToFormat(Long.parseLong(bean.getShowtime())));
        }
    }

    class ADViewHolder extends RecyclerView.ViewHolder {
        FrameLayout express_ad_container;

        public ADViewHolder(View itemView) {
            super(itemView);

            // The ad view is added into this FrameLayout during onBindViewHolder, not by the
            // layout.
            express_ad_container = (FrameLayout) itemView.findViewById(R.id.express_ad_container);
        }
    }

    class AdSmallViewHolder extends RecyclerView.ViewHolder {
        View        view;
        TextView    tvTitle;
        TextView    tvIntro;
        /**
         * A FrameLayout that receives the ad view itself during binding.
         */
        FrameLayout ivPic;

        public AdSmallViewHolder(View v) {
            super(v);
            view = v;
            ivPic = (FrameLayout) view.findViewById(R.id.ivPic);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvIntro = (TextView) view.findViewById(R.id.tvIntro);

        }
    }

    /**
     * 继承ViewHolder的内部类
     */
    class ViewHolderDiscover1 extends RecyclerView.ViewHolder {
        View      view;
        TextView  tvTitle;
        TextView  tvAuthor;
        TextView  tvTime;
        ImageView img;

        public ViewHolderDiscover1(View v) {
            super(v);
            view = v;
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
            img = (ImageView) view.findViewById(R.id.img);
        }

        /**
         * Loads the whole image field with Glide as a single URL.
         */
        public void initData(final News360Bean.DataBean.ResBean bean) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", bean.getU());
                    context.startActivity(intent);
                }
            });
            tvTitle.setText(bean.getT());
            tvAuthor.setText(bean.getF());
            tvTime.setText(convertTimeToFormat(Long.parseLong(bean.getShowtime())));
            Glide.with(context).load(bean.getI()).into(img);
        }
    }

    /**
     * 继承ViewHolder的内部类
     */
    class ViewHolderDiscover2 extends RecyclerView.ViewHolder {
        View      view;
        TextView  tvTitle;
        TextView  tvAuthor;
        TextView  tvTime;
        ImageView img;

        public ViewHolderDiscover2(View v) {
            super(v);
            view = v;
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
            img = (ImageView) view.findViewById(R.id.img);
        }

        /**
         * Also loads the whole image field as one URL.
         */
        public void initData(final News360Bean.DataBean.ResBean bean) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", bean.getU());
                    context.startActivity(intent);
                }
            });
            tvTitle.setText(bean.getT());
            tvAuthor.setText(bean.getF());
            tvTime.setText(convertTimeToFormat(Long.parseLong(bean.getShowtime())));
            Glide.with(context).load(bean.getI()).into(img);
        }
    }

    /**
     * 继承ViewHolder的内部类
     */
    class ViewHolderDiscover3 extends RecyclerView.ViewHolder {
        View      view;
        TextView  tvTitle;
        TextView  tvAuthor;
        TextView  tvTime;
        ImageView img1;
        ImageView img2;

        public ViewHolderDiscover3(View v) {
            super(v);
            view = v;
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
            img1 = (ImageView) view.findViewById(R.id.img1);
            img2 = (ImageView) view.findViewById(R.id.img2);
        }

        /**
         * Reached when the image field has exactly one '|', so getPicture returns two pieces and
         * indexes 0 and 1 both exist.
         */
        public void initData(final News360Bean.DataBean.ResBean bean) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", bean.getU());
                    context.startActivity(intent);
                }
            });
            tvTitle.setText(bean.getT());
            tvAuthor.setText(bean.getF());
            tvTime.setText(convertTimeToFormat(Long.parseLong(bean.getShowtime())));
            List<String> list = getPicture(bean.getI());
            Glide.with(context).load(list.get(0)).into(img1);
            Glide.with(context).load(list.get(1)).into(img2);
        }
    }

    /**
     * 继承ViewHolder的内部类
     */
    class ViewHolderDiscover4 extends RecyclerView.ViewHolder {
        View      view;
        TextView  tvTitle;
        TextView  tvAuthor;
        TextView  tvTime;
        ImageView img1;
        ImageView img2;
        ImageView img3;

        public ViewHolderDiscover4(View v) {
            super(v);
            view = v;
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
            img1 = (ImageView) view.findViewById(R.id.img1);
            img2 = (ImageView) view.findViewById(R.id.img2);
            img3 = (ImageView) view.findViewById(R.id.img3);
        }

        /**
         * Reached for two or more '|', so getPicture returns at least three pieces. Only the first
         * three are shown.
         */
        public void initData(final News360Bean.DataBean.ResBean bean) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", bean.getU());
                    context.startActivity(intent);
                }
            });
            tvTitle.setText(bean.getT());
            tvAuthor.setText(bean.getF());
            tvTime.setText(convertTimeToFormat(Long.parseLong(bean.getShowtime())));
            List<String> list = getPicture(bean.getI());
            Glide.with(context).load(list.get(0)).into(img1);
            Glide.with(context).load(list.get(1)).into(img2);
            Glide.with(context).load(list.get(2)).into(img3);
        }
    }

    /**
     * 继承ViewHolder的内部类
     */
    class ViewHolderDiscover5 extends RecyclerView.ViewHolder {
        View      view;
        TextView  tvTitle;
        TextView  tvAuthor;
        TextView  tvTime;
        ImageView img;

        public ViewHolderDiscover5(View v) {
            super(v);
            view = v;
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
            img = (ImageView) view.findViewById(R.id.img);
        }

        /**
         * Reached when the image field is non-empty with no '|', so the whole field is loaded as
         * one URL.
         */
        public void initData(final News360Bean.DataBean.ResBean bean) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", bean.getU());
                    context.startActivity(intent);
                }
            });
            tvTitle.setText(bean.getT());
            tvAuthor.setText(bean.getF());
            tvTime.setText(convertTimeToFormat(Long.parseLong(bean.getShowtime())));
            Glide.with(context).load(bean.getI()).into(img);
        }
    }

}
