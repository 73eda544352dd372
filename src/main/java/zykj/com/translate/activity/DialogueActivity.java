/*
 * Two-sided voice translation, where each side has a press-to-talk label bound to a TalkListener
 * with its side number. On press, listen switches the shared Config pair to that side's direction,
 * picks Nuance or KDXF from the resulting settings, starts recognition and restores the original
 * pair. One second after release the chosen engine is stopped and the listening dialog dismissed.
 * Recognized text goes to NiuTrans, each result is inserted into the dialogue table, and load
 * rebuilds the list from the table and scrolls to the newest bubble. onResume also calls load, so
 * deletions made on the delete page appear.
 */
package zykj.com.translate.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.adapter.DialogueAdapter;
import zykj.com.translate.bean.DialogueItemBean;
import zykj.com.translate.utils.ConfigLgUtils;
import zykj.com.translate.utils.NiuTrans;
import zykj.com.translate.utils.PermisionUtils;
import zykj.com.translate.utils.db.DBHelperImp;
import zykj.com.translate.utils.kdxf.KDXFUtils;
import zykj.com.translate.utils.nuance.NuanceSpeechUtils;
import zykj.com.translate.view.MDialog.MDialog;

/**
 * 对话翻译：左边的人说当前语言对的源语言，右边的人说目标语言。按住自己的按钮听写，
 * 听到的话用小牛翻译译成对方的语言，作为这一边的气泡显示，并存入表dialogue。
 */
public class DialogueActivity extends AppCompatActivity {
    private List<DialogueItemBean> list = new ArrayList<>();
    private DialogueAdapter adapter;
    private RecyclerView rv_dialogue;
    private DBHelperImp db;
    private ConfigLgUtils configLgUtils = ConfigLgUtils.getInstance();
    private MDialog dialog;
    /** 两边的语言（中文名） */
    private String languageLeft, languageRight;
    /** 正在听写的引擎 */
    private KDXFUtils kdxf;
    /**
     * True when the last listen chose Nuance; together with kdxf it tells the delayed release
     * which engine to stop.
     */
    private boolean nuance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialogue);
        db = DBHelperImp.getInstance(this);
        // 自动检测不能作为对方的目标语言，这时左边说中文
        languageLeft = Config.ocrFrom.equals("自动检测") ? "中文" : Config.ocrFrom;
        languageRight = Config.ocrTo;
        TextView tv_left = findViewById(R.id.tv_left);
        TextView tv_right = findViewById(R.id.tv_right);
        tv_left.setText("按住 说" + languageLeft);
        tv_right.setText("按住 说" + languageRight);
        // Side 0 speaks languageLeft and is translated into languageRight; side 1 is the reverse.
        tv_left.setOnTouchListener(new TalkListener(0));
        tv_right.setOnTouchListener(new TalkListener(1));
        rv_dialogue = findViewById(R.id.rv_dialogue);
        rv_dialogue.setLayoutManager(new LinearLayoutManager(this) {
            // 适配器不带父布局加载行，行宽由这里给成整行
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        adapter = new DialogueAdapter(this, list);
        rv_dialogue.setAdapter(adapter);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从删除页回来时重新读取
        load();
    }

    private void load() {
        list.clear();
        List<Map> rows = db.queryListMap("select * from dialogue order by id", null);
        for (Map row : rows) {
            // The del flag is always 0 here; only the delete page uses it.
            list.add(new DialogueItemBean((Integer) row.get("id"), (Integer) row.get("type"),
                    (String) row.get("languageFrom"), (String) row.get("languageTo"),
                    (String) row.get("strFrom"), (String) row.get("strTo"), 0));
        }
        adapter.notifyDataSetChanged();
        // Keeps the newest bubble in view; an empty table skips the scroll, since there is no
        // position to go to.
        if (list.size() > 0) {
            rv_dialogue.scrollToPosition(list.size() - 1);
        }
    }

    /**
     * 按下开始听写，松开1秒后停止；type是说话的一边（0左1右）
     */
    private class TalkListener implements View.OnTouchListener {
        private final int type;

        TalkListener(int type) {
            this.type = type;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
                // Without recording permission listen is skipped, but the release still runs its
                // delayed stop using whatever nuance and kdxf hold.
                if (PermisionUtils.vertifySoundRecording(DialogueActivity.this)) {
                    listen(type);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                // nuance, kdxf and dialog are read when the delay ends, not at release, so a new
                // press within that second changes what gets stopped.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (nuance) {
                            NuanceSpeechUtils.getInstances(DialogueActivity.this).stopRecording();
                        } else if (kdxf != null) {
                            kdxf.onStop();
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                }, 1000);
            }
            // Consuming every event keeps the UP and CANCEL events coming to this listener after
            // the DOWN.
            return true;
        }
    }

    private void listen(final int type) {
        // from is what this side speaks and to is the other side's language; both are display
        // names.
        final String from = type == 0 ? languageLeft : languageRight;
        final String to = type == 0 ? languageRight : languageLeft;
        // 这一边的语言对设好听写引擎和翻译代码，开始听写后恢复原来的语言对
        String pairFrom = Config.ocrFrom;
        String pairTo = Config.ocrTo;
        configLgUtils.configLuanguage(from, to);
        // Read right after configuring this side's direction and held in finals, so translate uses
        // them even though the shared pair is switched back at the end of listen.
        final String codeFrom = Config.FROM;
        final String codeTo = Config.TO;
        // Nuance wins whenever it has a recognition language for this source; KDXF is only the
        // fallback.
        nuance = Config.NAUANCE_LANGUAGE_FROM != null && !Config.NAUANCE_LANGUAGE_FROM.equals("");
        // Reset so that when Nuance or neither engine is used, the release does not stop a KDXF
        // session from an earlier press.
        kdxf = null;
        if (nuance) {
            showListening();
            NuanceSpeechUtils.getInstances(this).recognize(new NuanceSpeechUtils.OnNuanceCallBack() {
                @Override
                public void onBack(String text) {
                    translate(type, from, to, codeFrom, codeTo, text);
                }
            });
        } else if (Config.KDXF_FROM == null || Config.KDXF_FROM.length() == 0) {
            Toast.makeText(this, "该语言暂不支持听写", Toast.LENGTH_LONG).show();
        } else {
            showListening();
            kdxf = KDXFUtils.getInstance(this);
            kdxf.listen(new KDXFUtils.OnKDXFCallback() {
                @Override
                public void onCallBack(String text) {
                    translate(type, from, to, codeFrom, codeTo, text);
                }
            });
        }
        // Restores the pair by display names, so other pages see the same pair as before the
        // press.
        configLgUtils.configLuanguage(pairFrom, pairTo);
    }

    private void showListening() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_loading1, null);
        ((TextView) view.findViewById(R.id.tv_text)).setText("正在倾听。。。。");
        dialog = new MDialog.Builder(getSupportFragmentManager())
                .setDialogView(view).setHeight(400).setWidth(600)
                .setCancelableOutside(false)
                .setCancelable(true).create().show();
    }

    /**
     * 译成对方的语言，成为说话这一边的气泡
     */
    private void translate(final int type, final String from, final String to, String codeFrom, String codeTo, String text) {
        // A null or blank recognition result sends no request and stores no row.
        if (text == null || text.trim().length() == 0) {
            return;
        }
        NiuTrans.niuTrans(codeFrom, codeTo, text.trim(), new NiuTrans.ResultCallBack() {
            @Override
            public void returnResult(String strFrom, String strTo) {
                // type stores the speaking side (0 left, 1 right); from and to are display names,
                // while strFrom and strTo come from the NiuTrans callback.
                db.insert("dialogue", new String[]{"type", "languageFrom", "languageTo", "strFrom", "strTo"},
                        new Object[]{type, from, to, strFrom, strTo});
                // Reloads the whole table rather than appending, so the list and the table stay in
                // the same order.
                load();
            }

            @Override
            public void transFailure() {
                Toast.makeText(DialogueActivity.this, "翻译失败，请检查网络", Toast.LENGTH_LONG).show();
            }
        });
    }
}
