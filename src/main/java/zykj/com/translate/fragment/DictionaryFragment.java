/*
 * Builds the dictionary screen: a trimmed word is sent to a Bing dictionary service, and the
 * answer is parsed into BingBean on the main thread. A successful lookup shows the word, its
 * pronunciation and its definitions, then upserts a row into the dictionary table. The add button
 * flags the last shown word in that table as collected, and the glossary button opens
 * GlossaryActivity. The word field links the lookup to the add button: it is updated only after a
 * lookup finds definitions.
 */
package zykj.com.translate.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import zykj.com.translate.R;
import zykj.com.translate.activity.GlossaryActivity;
import zykj.com.translate.bean.dictionary.BingBean;
import zykj.com.translate.utils.db.DBHelperImp;

/**
 * 词典页：用必应词典查词，显示音标和释义并记入表dictionary；查到的词可以加入生词本，也可以打开生词本。
 */
public class DictionaryFragment extends Fragment {
    private static final String BING_URL = "http://xtk.azurewebsites.net/BingDictService.aspx?Word=";
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main Looper, so show can update views even though OkHttp delivers its callbacks
     * on a worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EditText et_word;
    private View ll_result;
    private TextView tv_word, tv_pronunciation, tv_result;
    private DBHelperImp db;
    /** 显示着的词 */
    private String word;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dictionary, container, false);
        db = DBHelperImp.getInstance(getContext());
        et_word = view.findViewById(R.id.et_word);
        ll_result = view.findViewById(R.id.ll_result);
        tv_word = view.findViewById(R.id.tv_word);
        tv_pronunciation = view.findViewById(R.id.tv_pronunciation);
        tv_result = view.findViewById(R.id.tv_result);
        view.findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(et_word.getText().toString().trim());
            }
        });
        view.findViewById(R.id.tv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only marks a row that a successful lookup has already inserted. Before any such
                // lookup word is null, the comparison fromstr = NULL matches no row, and only the
                // toast appears.
                db.getWritableDatabase().execSQL("UPDATE dictionary SET collection = 1 WHERE fromstr = ?", new Object[]{word});
                Toast.makeText(getContext(), "已加入生词本", Toast.LENGTH_SHORT).show();
            }
        });
        view.findViewById(R.id.tv_glossary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), GlossaryActivity.class));
            }
        });
        return view;
    }

    private void search(final String text) {
        // The text is already trimmed by the caller, so input made only of spaces also stops here
        // without a request.
        if (text.length() == 0) {
            Toast.makeText(getContext(), "请输入要查的词", Toast.LENGTH_SHORT).show();
            return;
        }
        // Uri.encode percent-escapes the word, so spaces, Chinese characters and & cannot break
        // the query string.
        client.newCall(new Request.Builder().url(BING_URL + Uri.encode(text)).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("dictionary", "onFailure " + e.getMessage());
                // A network failure is reported the same way as an unusable answer: null details
                // leads to the "query failed" toast.
                show(text, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any status other than 200 yields null without reading the body, so error pages
                // are never parsed as JSON.
                show(text, response.code() == 200 ? response.body().string() : null);
            }
        });
    }

    /** details为null时是没能查询 */
    private void show(final String text, final String details) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null context means the fragment was detached while the request was in flight;
                // the toasts and views need a context, so the update is skipped.
                if (getContext() == null) {
                    return;
                }
                BingBean bean = null;
                try {
                    // Gson throws a RuntimeException subclass on malformed JSON; catching it
                    // leaves bean null, so a non-JSON reply shows the failure toast instead of
                    // crashing.
                    bean = details == null ? null : new Gson().fromJson(details, BingBean.class);
                } catch (RuntimeException e) {
                    Log.e("dictionary", "not a dictionary answer: " + details);
                }
                if (bean == null) {
                    Toast.makeText(getContext(), "查询失败，请检查网络", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A parsed answer without definitions counts as "word not found": the result panel
                // is hidden and nothing is written to the table.
                if (bean.getDefs() == null || bean.getDefs().isEmpty()) {
                    ll_result.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "没有查到这个词", Toast.LENGTH_SHORT).show();
                    return;
                }
                String result = result(bean);
                // word changes only here, after definitions were found, so the add button always
                // targets the word whose result is on screen.
                word = text;
                tv_word.setText(text);
                tv_pronunciation.setText(pronunciation(bean));
                tv_result.setText(result);
                ll_result.setVisibility(View.VISIBLE);
                // The subquery reads the stored collection flag for this word, so a glossary word
                // keeps 1 across repeat lookups and a new word starts at 0. The stored time is
                // System.currentTimeMillis, and type is fixed to 'bing'.
                db.getWritableDatabase().execSQL("INSERT OR REPLACE INTO dictionary (fromstr, result, details, type, collection, time) "
                                + "VALUES (?, ?, ?, 'bing', COALESCE((SELECT collection FROM dictionary WHERE fromstr = ?), 0), ?)",
                        new Object[]{text, result, details, text, System.currentTimeMillis()});
            }
        });
    }

    /** 英美音标，中文词没有 */
    public static String pronunciation(BingBean bean) {
        BingBean.PronunciationBean p = bean.getPronunciation();
        // For BrE "a" and AmE "b" this returns "英 [a]  美 [b]", with two spaces between the parts.
        return p == null ? "" : "英 [" + p.getBrE() + "]  美 [" + p.getAmE() + "]";
    }

    /** 每个词性一行 */
    private static String result(BingBean bean) {
        StringBuilder result = new StringBuilder();
        // Relies on show having already checked that defs is non-null and non-empty; on a null
        // list this loop would throw.
        for (BingBean.DefsBean def : bean.getDefs()) {
            // Adds a newline before every entry except the first, so there is no leading or
            // trailing line break.
            if (result.length() > 0) {
                result.append('\n');
            }
            // For defs (pos "n.", def "book") and (pos "", def "notebook") the result is "n.
            // book\nnotebook".
            result.append(def.getPos() == null || def.getPos().isEmpty() ? "" : def.getPos() + " ").append(def.getDef());
        }
        return result.toString();
    }
}
