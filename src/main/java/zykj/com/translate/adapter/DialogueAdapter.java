/*
 * Shows translation entries in a RecyclerView, using a left or a right row layout depending on
 * each item's type value (0 or 1). Each row shows the first character of the source language, the
 * source text and the translated text. The "more" icon opens a popup that can copy either text,
 * save the entry into the "collection" table, or open DeleteDialogueActivity with the row's
 * position. Tapping the pronunciation area shows a loading dialog and speaks the translated text
 * through one of two speech engines. The engine's finish callback then dismisses that dialog
 * through the shared dialog field.
 */
package zykj.com.translate.adapter;

import android.content.ClipboardManager;
import android.content.Intent;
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
import zykj.com.translate.activity.DeleteDialogueActivity;
import zykj.com.translate.bean.DialogueItemBean;
import zykj.com.translate.utils.ConfigLgUtils;
import zykj.com.translate.utils.db.DBHelperImp;
import zykj.com.translate.utils.kdxf.KDXFUtils;
import zykj.com.translate.utils.nuance.NuanceSpeechUtils;
import zykj.com.translate.view.BasePopupWindow;
import zykj.com.translate.view.MDialog.MDialog;

public class DialogueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private FragmentActivity mContext;
    /**
     * The caller's list is stored as is, not copied, so getItemCount, getItemViewType and binding
     * all read the caller's current contents; changes made elsewhere must be followed by the
     * adapter's notify calls.
     */
    private List<DialogueItemBean> list;
    /**
     * One field is shared by every row's pronunciation tap; each tap replaces it, and the finish
     * callbacks read it only when they run, so they dismiss whichever dialog was shown last.
     */
    private MDialog dialog;
    /**
     * Fetched once in the constructor and used only by the "collection" menu entries.
     */
    private DBHelperImp db;
    /**
     * Used to set up pronunciation for the target language before any speech starts.
     */
    private ConfigLgUtils configLgUtils = ConfigLgUtils.getInstance();

    public DialogueAdapter(FragmentActivity mContext, List<DialogueItemBean> list) {
        this.mContext = mContext;
        this.list = list;
        db = DBHelperImp.getInstance(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewtype) {
        return getViewHolderByViewType(viewtype);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        int type = getItemViewType(position);
        final DialogueItemBean itemBean = list.get(position);
        // Left rows (type 0). The right branch below repeats this logic with a different popup
        // offset and collection type.
        if (type == 0) {
            final LeftHolder holder=(LeftHolder)viewHolder;
                // Shows only the first character of the source language name, e.g. "English" gives
                // "E"; an empty name makes substring throw StringIndexOutOfBoundsException.
                holder.tv_language.setText(itemBean.getLanguageFrom().substring(0, 1));
                holder.tv_from.setText(itemBean.getStrFrom());
                holder.tv_to.setText(itemBean.getStrTo());
                holder.iv_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // A new popup and content view are built on every tap, so listeners never
                        // carry state between taps.
                        View contentlayout = LayoutInflater.from(mContext).inflate(R.layout.popupwindow_main, null);
                        TextView cp_original = contentlayout.findViewById(R.id.cp_original);
                        TextView cp_translation = contentlayout.findViewById(R.id.cp_translation);
                        TextView collection = contentlayout.findViewById(R.id.collection);
                        TextView delet = contentlayout.findViewById(R.id.delet);
                        final BasePopupWindow popupWindow = new BasePopupWindow(mContext);
                        // setWidth takes pixels, so the menu is 300 px wide on every screen
                        // density, while its height follows its content.
                        popupWindow.setWidth(300);
                        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        popupWindow.setContentView(contentlayout);
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setFocusable(true);
                        // Anchored under the tapped icon and shifted 30 px left; right rows shift
                        // 70 px instead.
                        popupWindow.showAsDropDown(v, -30 , 0);
                        cp_original.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ClipboardManager c = (ClipboardManager) mContext.getSystemService(mContext.CLIPBOARD_SERVICE);
                                // Copies the text currently shown in the row's TextView rather
                                // than reading the bean, so it matches what the user sees.
                                c.setText(holder.tv_from.getText());
                                Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
                               popupWindow.dismiss();
                            }
                        });
                        cp_translation.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ClipboardManager c = (ClipboardManager) mContext.getSystemService(mContext.CLIPBOARD_SERVICE);
                                c.setText(holder.tv_to.getText());
                                Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
                                popupWindow.dismiss();
                            }
                        });
                        collection.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The column names and values are matched by position; the leading
                                // 0 records that the saved entry came from a left row.
                                db.insert("collection", new String[]{"type", "languageFrom", "languageTo", "strFrom", "strTo"},
                                new Object[]{0, itemBean.getLanguageFrom(),itemBean.getLanguageTo(),itemBean.getStrFrom(),itemBean.getStrTo()});
                                popupWindow.dismiss();
                            }
                        });
                        delet.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only the position is handed over under the "delp" key; this
                                // adapter removes nothing itself, so the receiving activity must
                                // map the index back onto the same list.
                                Intent intent=new Intent(mContext, DeleteDialogueActivity.class);
                                intent.putExtra("delp",position);
                                mContext.startActivity(intent);
                                popupWindow.dismiss();
                            }
                        });
                    }
                });
                holder.ll_pronunciation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The target language is configured first, so the engine speaks the
                        // translation in the right language.
                        configLgUtils.configPronunciation(itemBean.getLanguageTo());
                        //加载loading
                        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_loading1, null);
                        TextView tv_text = (TextView) view.findViewById(R.id.tv_text);
                        tv_text.setText("正在合成。。。。");
                        // A fixed 600 by 400 loading dialog; the back key can cancel it, but a
                        // touch outside cannot.
                        dialog = new MDialog.Builder(mContext.getSupportFragmentManager())
                                .setDialogView(view).setHeight(400).setWidth(600)
                                .setCancelableOutside(false)
                                .setCancelable(true).create().show();
                        // When KDXF_VOICE_NAME is empty the Nuance engine speaks; otherwise the
                        // KDXF engine speaks with the value stored under the Hawk key "KDXF_VS",
                        // or "50" when nothing is stored.
                        if (Config.KDXF_VOICE_NAME.equals("")) {
                            NuanceSpeechUtils.getInstances(mContext).speak(itemBean.getStrTo(), new NuanceSpeechUtils.OnNuanceFinishCallBack() {
                                @Override
                                public void onBack() {
                                    // The dialog stays up until the engine reports completion
                                    // through this callback.
                                    dialog.dismiss();
                                }
                            });
                        }else{
                            KDXFUtils.getInstance(mContext).speak(itemBean.getStrTo(), new KDXFUtils.OnKDXFFinishCallback() {
                                @Override
                                public void onBack() {
                                    dialog.dismiss();
                                }
                            },Hawk.get("KDXF_VS","50"));
                        }
                    }
                });
        }else if (type == 1) {
            // Right rows (type 1). Texts are read through list.get(position), which is the same
            // object as itemBean.
            final RightHolder holder=(RightHolder)viewHolder;
            holder.tv_language.setText(list.get(position).getLanguageFrom().substring(0, 1));
            holder.tv_from.setText(list.get(position).getStrFrom());
            holder.tv_to.setText(list.get(position).getStrTo());
            holder.iv_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    View contentlayout = LayoutInflater.from(mContext).inflate(R.layout.popupwindow_main, null);
                    TextView cp_original = contentlayout.findViewById(R.id.cp_original);
                    TextView cp_translation = contentlayout.findViewById(R.id.cp_translation);
                    TextView collection = contentlayout.findViewById(R.id.collection);
                    TextView delet = contentlayout.findViewById(R.id.delet);
                    final BasePopupWindow popupWindow = new BasePopupWindow(mContext);
                    popupWindow.setWidth(300);
                    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setContentView(contentlayout);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setFocusable(true);
                    // A larger leftward shift than left rows, 70 px instead of 30 px.
                    popupWindow.showAsDropDown(v, -70, 0);
                    cp_original.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ClipboardManager c = (ClipboardManager) mContext.getSystemService(mContext.CLIPBOARD_SERVICE);
                            c.setText(holder.tv_from.getText());
                            Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
                            popupWindow.dismiss();
                        }
                    });
                    cp_translation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ClipboardManager c = (ClipboardManager) mContext.getSystemService(mContext.CLIPBOARD_SERVICE);
                            c.setText(holder.tv_to.getText());
                            Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
                            popupWindow.dismiss();
                        }
                    });
                    collection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The leading 1 marks the saved entry as coming from a right row,
                            // mirroring the 0 used by left rows.
                            db.insert("collection", new String[]{"type", "languageFrom", "languageTo", "strFrom", "strTo"},
                                    new Object[]{1, itemBean.getLanguageFrom(),itemBean.getLanguageTo(),itemBean.getStrFrom(),itemBean.getStrTo()});
                            popupWindow.dismiss();
                        }
                    });
                    delet.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent=new Intent(mContext, DeleteDialogueActivity.class);
                            // As with left rows, only the bound position is passed to the delete
                            // screen.
                            intent.putExtra("delp",position);
                            mContext.startActivity(intent);
                            popupWindow.dismiss();
                        }
                    });
                }
            });
            holder.ll_pronunciation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pronunciation language is set from the target language before the dialog and
                    // speech start.
                    configLgUtils.configPronunciation(itemBean.getLanguageTo());
                    //加载loading
                    View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_loading1, null);
                    TextView tv_text = (TextView) view.findViewById(R.id.tv_text);
                    tv_text.setText("正在合成。。。。");
                    dialog = new MDialog.Builder(mContext.getSupportFragmentManager())
                            .setDialogView(view).setHeight(400).setWidth(600)
                            .setCancelableOutside(false)
                            .setCancelable(true).create().show();
                    // The same engine choice as left rows: an empty voice name picks Nuance,
                    // otherwise KDXF.
                    if (Config.KDXF_VOICE_NAME.equals("")) {
                        NuanceSpeechUtils.getInstances(mContext).speak(itemBean.getStrTo(), new NuanceSpeechUtils.OnNuanceFinishCallBack() {
                            @Override
                            public void onBack() {
                                dialog.dismiss();
                            }
                        });
                    }else{
                        KDXFUtils.getInstance(mContext).speak(itemBean.getStrTo(), new KDXFUtils.OnKDXFFinishCallback() {
                            @Override
                            public void onBack() {
                                dialog.dismiss();
                            }
                        },Hawk.get("KDXF_VS","50"));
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
     * Caches the views of item_dialogue_speak_left so binding does not repeat findViewById calls.
     */
    class LeftHolder  extends  RecyclerView.ViewHolder{
            public TextView tv_language, tv_from, tv_to;
            /**
             * iv_pronunciation is looked up but never read by this adapter; taps are handled on
             * ll_pronunciation.
             */
            public ImageView iv_pronunciation, iv_more;
            public LinearLayout ll_pronunciation;
            public LeftHolder(View view) {
                super(view);
                tv_language = (TextView) view.findViewById(R.id.tv_language);
                tv_from = (TextView) view.findViewById(R.id.tv_from);
                tv_to = (TextView) view.findViewById(R.id.tv_to);
                iv_pronunciation = (ImageView) view.findViewById(R.id.iv_pronunciation);
                iv_more = (ImageView) view.findViewById(R.id.iv_more);
                ll_pronunciation = view.findViewById(R.id.ll_pronunciation);
            }
        }

    /**
     * Looks up the same view ids as LeftHolder, but in item_dialogue_speak_right, so both layouts
     * must define all six ids.
     */
    class RightHolder extends  RecyclerView.ViewHolder{
            public TextView tv_language, tv_from, tv_to;
            public ImageView iv_pronunciation, iv_more;
            public LinearLayout ll_pronunciation;

            public RightHolder(View view) {
                super(view);
                tv_language = (TextView) view.findViewById(R.id.tv_language);
                tv_from = (TextView) view.findViewById(R.id.tv_from);
                tv_to = (TextView) view.findViewById(R.id.tv_to);
                iv_pronunciation = (ImageView) view.findViewById(R.id.iv_pronunciation);
                iv_more = (ImageView) view.findViewById(R.id.iv_more);
                ll_pronunciation = (LinearLayout) view.findViewById(R.id.ll_pronunciation);
            }
    }

    /**
     * Both row layouts are inflated on every call and only the one matching viewtype is wrapped.
     * The other view is discarded. For any type other than 0 or 1, null is returned.
     */
    private RecyclerView.ViewHolder getViewHolderByViewType(int viewtype) {
        View holderView = null;
        RecyclerView.ViewHolder viewHolder= null;
        View holderView2 = null;
            // View.inflate is given no parent, so the layouts are created unattached, and
            // RecyclerView adds them to the list itself.
            holderView=View.inflate(mContext, R.layout.item_dialogue_speak_left, null);
            holderView2 = View.inflate(mContext, R.layout.item_dialogue_speak_right, null);
        switch (viewtype) {
            case 0:
                viewHolder=new LeftHolder(holderView);
                break;
            case 1:
                viewHolder=new RightHolder(holderView2);
                break;
        }
        // May be null when viewtype matched neither case above.
        return viewHolder;
    }
}
