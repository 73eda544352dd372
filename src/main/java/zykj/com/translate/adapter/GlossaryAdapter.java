/*
 * Binds glossary records to a RecyclerView in two modes, chosen by the static
 * GlossaryActivity.delete flag. In normal mode each row shows the source text and result, opens
 * GlossaryDetailsActivity on tap, and speaks the source text with a voice picked from the record's
 * stored details. In delete mode each row shows a checkbox whose starting state comes from the
 * record's collection value, and taps report positions to an IDelCallback set through
 * initCallback.
 */
package zykj.com.translate.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import zykj.com.translate.R;
import zykj.com.translate.activity.GlossaryActivity;
import zykj.com.translate.activity.GlossaryDetailsActivity;
import zykj.com.translate.bean.dictionary.BingBean;
import zykj.com.translate.bean.dictionary.DictionaryRecordsBean;
import zykj.com.translate.utils.kdxf.KDXFUtils;

/**
 * 词典生词本适配器。
 */
public class GlossaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to inflate rows, start the details activity and get the KDXFUtils instance.
     */
    private Context            context;
    /**
     * Held by reference as passed in, so changes the caller makes show up only after the caller
     * notifies the adapter.
     */
    private List<DictionaryRecordsBean> list    = null;
    /**
     * Stays null until initCallback is called; every use checks for null, so taps before then
     * report nothing.
     */
    IDelCallback               callback;

    //这里可以做一个回调传给activity调用
    public interface IDelCallback {
        /**
         * Called when an unchecked delete-mode row is tapped, with the position captured when the
         * row was last bound.
         */
        void delete(int position);

        /**
         * Called when a checked delete-mode row is tapped, after its checkbox has been cleared.
         */
        void retain(int position);
    }

    /**
     * 生词本的适配器
     *
     * @param context
     * @param list
     */
    public GlossaryAdapter(Context context, List<DictionaryRecordsBean> list) {
        this.context = context;
        this.list = list;
    }

        /**
         * 创建Viewholder返回每个item的布局
         *
         * @param parent
         * @param viewType
         * @return
         */

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent,int viewType){
            // Both delete-mode types share one layout and holder, and only the checkbox state set
            // in onBindViewHolder tells them apart. Every other type gets the normal layout with
            // the pronunciation icon.
            if (viewType == -1) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_glossary_delete, parent, false);
                return new GlossaryDeleteHolder(view);
            } else if (viewType == 0) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_glossary_delete, parent, false);
                return new GlossaryDeleteHolder(view);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.item_glossary, parent, false);
                return new GlossaryHolder(view);
            }

        }

        /**
         * 对每个item进行处理，比如item中具体控件的赋值等函数
         *
         * @param holder
         * @param position
         */
        @Override
        public void onBindViewHolder (RecyclerView.ViewHolder holder,final int position){
            // The type is worked out again here, so the static flag and the record's collection
            // value must not change between create and bind, or the holder cast no longer matches.
            if (getItemViewType(position) == 0) {
                GlossaryDeleteHolder deleteHolder = (GlossaryDeleteHolder) holder;
                //可以对item中的每个控件进行赋值，比如textview
                deleteHolder.tv_from.setText(list.get(position).getFromstr());
                deleteHolder.tv_result.setText(list.get(position).getResult());
                deleteHolder.cb.setChecked(false);
                // The checkbox is not toggled here. A tap on an unchecked row only reports its
                // position through delete, and a tap while it is checked does nothing.
                deleteHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (((GlossaryDeleteHolder) holder).cb.isChecked()) {

                        } else {
                            if (callback != null) {
                                callback.delete(position);
                            }
                        }
                    }
                });

            } else if (getItemViewType(position) == -1) {
                GlossaryDeleteHolder deleteHolder = (GlossaryDeleteHolder) holder;
                //可以对item中的每个控件进行赋值，比如textview
                deleteHolder.tv_from.setText(list.get(position).getFromstr());
                deleteHolder.tv_result.setText(list.get(position).getResult());
                // Type -1 means collection is 0, so these rows start checked.
                deleteHolder.cb.setChecked(true);
                deleteHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A tap on a checked row clears it and reports retain. A tap on an
                        // unchecked row only checks it again and calls nothing.
                        if (((GlossaryDeleteHolder) holder).cb.isChecked()) {
                            ((GlossaryDeleteHolder) holder).cb.setChecked(false);
                            if (callback != null) {
                                callback.retain(position);
                            }
                        } else {
                            ((GlossaryDeleteHolder) holder).cb.setChecked(true);
                        }

                    }
                });

            } else {
                GlossaryHolder searchHolder = (GlossaryHolder) holder;
                //可以对item中的每个控件进行赋值，比如textview
                searchHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, GlossaryDetailsActivity.class);
                        // The record is Serializable, and it travels under the key "detal".
                        intent.putExtra("detal", list.get(position));
                        context.startActivity(intent);
                    }
                });
                searchHolder.iv_pronunciation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        DictionaryRecordsBean bean  = list.get(position);
                        String                details  = bean.getDetails();
                        JSONObject        jsonObject = null;
                        try {
                            jsonObject = new JSONObject(details);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // For a "bing" record, a parsed BingBean with no pronunciation counts as
                        // Chinese. For other records, details JSON without an "exchange" key
                        // counts as Chinese. Chinese text is spoken with "xiaoyan" and anything
                        // else with "catherine".
                        boolean bing = bean.getType().equals("bing");
                        boolean chinese = bing ? new Gson().fromJson(details, BingBean.class).getPronunciation() == null : !jsonObject.has("exchange");
                        String speaker = chinese ? "xiaoyan" : "catherine";
                        KDXFUtils.getInstance(context).speak(bean.getFromstr(), speaker, null);
                    }
                });

                searchHolder.tv_from.setText(list.get(position).getFromstr());
                searchHolder.tv_result.setText(list.get(position).getResult());
            }


        }


        /**
         * 返回需要展示多少条item
         *
         * @return
         */
        @Override
        public int getItemCount () {
            return list.size();
        }

        @Override
        public int getItemViewType ( int position){
            // The flag is static, so it switches every instance of this adapter at once. The types
            // are -1 for delete mode with collection 0, 0 for delete mode with any other
            // collection value, and 1 for normal mode.
            if (GlossaryActivity.delete) {
                if (list.get(position).getCollection() == 0) {
                    return -1;
                } else {
                    return 0;
                }
            } else {
                return 1;
            }

        }


        /**
         * 继承ViewHolder的内部类
         */
        class GlossaryHolder extends RecyclerView.ViewHolder {
            TextView  tv_from;
            TextView  tv_result;
            ImageView iv_pronunciation;
            View      view;

            public GlossaryHolder(View v) {
                super(v);
                view = v;
                tv_from = (TextView) view.findViewById(R.id.tv_from);
                tv_result = (TextView) view.findViewById(R.id.tv_result);
                iv_pronunciation = (ImageView) view.findViewById(R.id.iv_pronunciation);

            }
        }

        /**
         * 继承ViewHolder的内部类
         */
        class GlossaryDeleteHolder extends RecyclerView.ViewHolder {
            TextView tv_from;
            TextView tv_result;
            View     view;
            /**
             * Its starting state is set again on every bind from the view type.
             */
            CheckBox cb;

            public GlossaryDeleteHolder(View v) {
                super(v);
                view = v;
                tv_from = (TextView) view.findViewById(R.id.tv_from);
                tv_result = (TextView) view.findViewById(R.id.tv_result);
                cb = (CheckBox) view.findViewById(R.id.cb);
            }
        }

        //自定义的回调
        public void initCallback (IDelCallback callback){
            // Replaces any earlier callback. Passing null stops taps from being reported.
            this.callback = callback;
        }

    }
