/*
 * Lists the dictionary rows whose collection flag is 1, newest first. The edit label toggles the
 * static delete flag that the adapter reads. In delete mode the adapter's callbacks write
 * collection 0 or 1 straight to the database and redraw the row. The list keeps every word until
 * leaving delete mode calls load, which drops the words now marked 0.
 */
package zykj.com.translate.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zykj.com.translate.R;
import zykj.com.translate.adapter.GlossaryAdapter;
import zykj.com.translate.bean.dictionary.DictionaryRecordsBean;
import zykj.com.translate.utils.db.DBHelperImp;

/**
 * 生词本：词典里加入生词本的词。编辑时是删除模式：点一个词把它移出生词本（勾上），再点一次留下；
 * 点完成后列表只剩留下的词。
 */
public class GlossaryActivity extends AppCompatActivity {
    /** 删除模式，适配器每次都读 */
    public static boolean delete = false;
    private List<DictionaryRecordsBean> list = new ArrayList<>();
    private GlossaryAdapter adapter;
    private DBHelperImp db;
    private TextView tv_edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glossary);
        // The flag is static, so it outlives the activity; it is reset here and in onDestroy so
        // that a new page never opens in delete mode.
        delete = false;
        db = DBHelperImp.getInstance(this);
        RecyclerView rv_glossary = findViewById(R.id.rv_glossary);
        rv_glossary.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GlossaryAdapter(this, list);
        adapter.initCallback(new GlossaryAdapter.IDelCallback() {
            @Override
            public void delete(int position) {
                mark(position, 0);
            }

            @Override
            public void retain(int position) {
                mark(position, 1);
            }
        });
        rv_glossary.setAdapter(adapter);
        tv_edit = findViewById(R.id.tv_edit);
        tv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete = !delete;
                tv_edit.setText(delete ? "完成" : "编辑");
                if (delete) {
                    // Entering delete mode only redraws, so each row can show its marked state.
                    adapter.notifyDataSetChanged();
                } else {
                    load();
                }
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delete = false;
    }

    private void load() {
        list.clear();
        // The collection = 1 filter is what removes words marked 0 once load runs again.
        List<Map> rows = db.queryListMap("select * from dictionary where collection = 1 order by time desc", null);
        for (Map row : rows) {
            list.add(new DictionaryRecordsBean((String) row.get("fromstr"), (String) row.get("result"),
                    (String) row.get("details"), (String) row.get("type"), (Integer) row.get("collection")));
        }
        adapter.notifyDataSetChanged();
    }

    /** 设定一个词在不在生词本里，这一行按新状态重新显示 */
    private void mark(int position, int collection) {
        DictionaryRecordsBean bean = list.get(position);
        bean.setCollection(collection);
        // Matches by fromstr, so every dictionary row with the same word gets the new flag, not
        // only the one shown.
        db.getWritableDatabase().execSQL("UPDATE dictionary SET collection = ? WHERE fromstr = ?",
                new Object[]{collection, bean.getFromstr()});
        // Only the in-memory bean and this row change; the row stays listed until the next load.
        adapter.notifyItemChanged(position);
    }
}
