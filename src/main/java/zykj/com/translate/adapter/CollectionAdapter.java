/*
 * Binds saved translation pairs into list rows and drives the actions on each row. Each row shows
 * the first character of both language names and both texts. Tapping the pronunciation area speaks
 * the translated text through one of two speech engines while a modal loading dialog is shown. The
 * more icon opens a popup for copying either text or deleting the item. Deletion is not done here:
 * the adapter only hands the item's id to the registered OnItemClickListener, so the owner must
 * remove the item from the shared list and refresh.
 */
package zykj.com.translate.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.hawk.Hawk;

import java.util.List;

import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.bean.DialogueItemBean;
import zykj.com.translate.utils.ConfigLgUtils;
import zykj.com.translate.utils.kdxf.KDXFUtils;
import zykj.com.translate.utils.nuance.NuanceSpeechUtils;
import zykj.com.translate.view.BasePopupWindow;
import zykj.com.translate.view.MDialog.MDialog;

/**
 * 收藏列表
 */
public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.CollectionHolder> {
    /**
     * This is a FragmentActivity rather than a plain Context because the loading dialog is built
     * from its support fragment manager.
     */
    private FragmentActivity mContext;
    private OnItemClickListener mOnItemClickListener;
    /**
     * The caller's list is held by reference and read directly by getItemCount and binding, so any
     * change to it must be followed by a notify call.
     */
    private List<DialogueItemBean> list = null;
    /**
     * Holds only the most recently shown loading dialog; each speech callback dismisses whatever
     * this field holds at the moment it fires.
     */
    private MDialog dialog;
    private ConfigLgUtils configLgUtils = ConfigLgUtils.getInstance();
    public CollectionAdapter(FragmentActivity activity, List<DialogueItemBean> list) {
        this.list = list;
        mContext = activity;
    }

    public OnItemClickListener getmOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setmOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public CollectionAdapter.CollectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(mContext, R.layout.item_collection, null);
        return new CollectionHolder(view);
    }

    @Override
    public void onBindViewHolder(CollectionAdapter.CollectionHolder holder, int position) {
        DialogueItemBean itemBean = list.get(position);
        // substring(0, 1) keeps only the first character, so a name "English" shows "E"; an empty
        // name would throw StringIndexOutOfBoundsException.
        holder.tv_language_from.setText(itemBean.getLanguageFrom().substring(0, 1));
        holder.tv_language_to.setText(itemBean.getLanguageTo().substring(0, 1));
        holder.tv_from.setText(itemBean.getStrFrom());
        holder.tv_to.setText(itemBean.getStrTo());

        //发音
        holder.ll_pronunciation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pronunciation is configured for the target language because the text spoken
                // below is the translation.
                configLgUtils.configPronunciation(itemBean.getLanguageTo());
                View inflate = LayoutInflater.from(mContext).inflate(R.layout.dialog_loading1, null);
                ((TextView) inflate.findViewById(R.id.tv)).setText("正在合成。。。。");
                // Touching outside the dialog does not close it but the back key does; otherwise
                // it stays until the speech callback dismisses it.
                dialog = new MDialog.Builder(mContext.getSupportFragmentManager())
                        .setDialogView(inflate)
                        .setHeight(400).setWidth(600)
                        .setCancelableOutside(false).setCancelable(true)
                        .create().show();
                // An empty KDXF voice name selects the Nuance engine; any other value selects
                // KDXF.
                if (Config.KDXF_VOICE_NAME.equals("")) {
                    NuanceSpeechUtils.getInstances(mContext).speak(itemBean.getStrTo(), new NuanceSpeechUtils.OnNuanceFinishCallBack() {
                        @Override
                        public void onBack() {
                            dialog.dismiss();
                        }
                    });
                } else {
                    // The third argument is the KDXF_VS preference read through Hawk, which falls
                    // back to the string "50" when nothing is saved.
                    KDXFUtils.getInstance(mContext).speak(itemBean.getStrTo(), new KDXFUtils.OnKDXFFinishCallback() {
                        @Override
                        public void onBack() {
                            dialog.dismiss();
                        }
                    }, Hawk.get("KDXF_VS", "50"));
                }
            }
        });

        holder.iv_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View contentView = LayoutInflater.from(mContext).inflate(R.layout.popupwindow_main, null);
                TextView tv_original = (TextView) contentView.findViewById(R.id.cp_original);
                TextView tv_translation = (TextView) contentView.findViewById(R.id.cp_translation);
                TextView tv_collection = (TextView) contentView.findViewById(R.id.collection);
                TextView tv_delet = (TextView) contentView.findViewById(R.id.delet);
                View v1 = contentView.findViewById(R.id.view1);
                // The popup is 300 px wide with content height and is shown below the icon,
                // shifted 70 px left. Outside touch and focus let it close on a tap elsewhere or
                // on back.
                final BasePopupWindow popupWindow = new BasePopupWindow(mContext);
                popupWindow.setWidth(300);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setContentView(contentView);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.showAsDropDown(v, -70, 0);

                // The collect entry and its divider are hidden because the items in this list are
                // already collected.
                tv_collection.setVisibility(View.GONE);
                v1.setVisibility(View.GONE);

                tv_original.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the text currently displayed in the row rather than re-reading
                        // the bean.
                        cmb.setText(holder.tv_from.getText());
                        Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
                        popupWindow.dismiss();

                    }
                });
                tv_translation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(holder.tv_to.getText());
                        Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
                        popupWindow.dismiss();
                    }
                });
                tv_delet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            // Passes the bean's id, not its adapter position, so the listener must
                            // find the item by id.
                            mOnItemClickListener.onItemClick(itemBean.getId());
                        }
                        popupWindow.dismiss();
                    }
                });

            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches the row's views once per inflated item so that binding avoids repeated lookups.
     */
    class CollectionHolder extends RecyclerView.ViewHolder {
        public TextView tv_language_from, tv_language_to, tv_from, tv_to;
        public ImageView iv_more;
        public LinearLayout ll_pronunciation;

        public CollectionHolder(View itemView) {
            super(itemView);
            tv_language_from = itemView.findViewById(R.id.tv_language_from);
            tv_language_to = itemView.findViewById(R.id.tv_language_to);
            tv_from = itemView.findViewById(R.id.tv_from);
            tv_to = itemView.findViewById(R.id.tv_to);
            iv_more = itemView.findViewById(R.id.iv_more);
            ll_pronunciation = (LinearLayout) itemView.findViewById(R.id.ll_pronunciation);
        }
    }

    /**
     * Callback for the delete action, which receives the collected item's id.
     */
    public interface OnItemClickListener {
        void onItemClick(int id);
    }
}
