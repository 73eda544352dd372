/*
 * Shows saved translations from the collection table in a vertical list and deletes one when its
 * row reports a click. onCreate wires the views and the adapter, then load fills the shared list.
 * delete removes the row from the database, clears the collection flag on the matching record,
 * sets Config.recordChanged and calls load again.
 */
package zykj.com.translate.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.adapter.CollectionAdapter;
import zykj.com.translate.bean.DialogueItemBean;
import zykj.com.translate.utils.db.DBHelperImp;

/**
 * 我的收藏
 */
public class TranslateCollectionActivity extends AppCompatActivity {
    /**
     * The adapter holds this same instance, so load refills it in place instead of replacing it.
     */
    private List<DialogueItemBean> list = new ArrayList<>();
    private CollectionAdapter adapter;
    private DBHelperImp db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translate_collection);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        db = DBHelperImp.getInstance(this);
        RecyclerView rv_collection = findViewById(R.id.rv_collection);
        rv_collection.setLayoutManager(new LinearLayoutManager(this) {
            // 适配器不带父布局加载行，行宽由这里给成整行
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        adapter = new CollectionAdapter(this, list);
        // delete treats the value passed to onItemClick as a collection id, not a list position.
        adapter.setmOnItemClickListener(new CollectionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int id) {
                delete(id);
            }
        });
        rv_collection.setAdapter(adapter);
        load();
    }

    private void load() {
        list.clear();
        // Rows come newest first because of the descending id order. The id and type columns are
        // cast to Integer, and the last bean argument is always 0.
        List<Map> rows = db.queryListMap("select * from collection order by id desc", null);
        for (Map row : rows) {
            list.add(new DialogueItemBean((Integer) row.get("id"), (Integer) row.get("type"),
                    (String) row.get("languageFrom"), (String) row.get("languageTo"),
                    (String) row.get("strFrom"), (String) row.get("strTo"), 0));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 按id删除一条收藏；同一译文的翻译记录不再标为已收藏，文本翻译页重新读取记录
     */
    private void delete(int id) {
        // The id must match a loaded bean, since that bean supplies the source and result text
        // used to find the record. An unknown id deletes nothing but still reloads.
        for (DialogueItemBean bean : list) {
            if (bean.getId() == id) {
                db.delete("collection", new String[]{"id"}, new String[]{String.valueOf(id)});
                db.getWritableDatabase().execSQL("UPDATE records SET collection = 0 WHERE fromstr = ? AND result = ?",
                        new Object[]{bean.getStrFrom(), bean.getStrTo()});
                // This is set only after a real deletion, and break stops after the first match.
                Config.recordChanged = true;
                break;
            }
        }
        load();
    }
}
