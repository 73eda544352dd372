/*
 * Loads every row of the dialogue table in id order into beans, pre-checking the row whose
 * position equals the "delp" extra, and shows them with check toggles. Taps only change the del
 * flag in memory. Nothing touches the database until delete, which removes each checked row by id
 * and closes the page. Cancel and back close without deleting.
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

import zykj.com.translate.R;
import zykj.com.translate.adapter.DeleteDialogueAdapter;
import zykj.com.translate.bean.DialogueItemBean;
import zykj.com.translate.utils.db.DBHelperImp;

/**
 * 删除对话：对话的每一句可勾选，进来时"delp"那一句已勾选；点一行切换勾选，删除勾选的句子。
 */
public class DeleteDialogueActivity extends AppCompatActivity {
    private List<DialogueItemBean> list = new ArrayList<>();
    private DeleteDialogueAdapter adapter;
    private DBHelperImp db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_dialogue);
        db = DBHelperImp.getInstance(this);
        // The value is -1 when the extra is absent; that matches no position, so no row starts
        // checked.
        int delp = getIntent().getIntExtra("delp", -1);
        List<Map> rows = db.queryListMap("select * from dialogue order by id", null);
        for (Map row : rows) {
            // list.size() is the index the new bean is about to get, so delp 2 checks the third
            // row read.
            list.add(new DialogueItemBean((Integer) row.get("id"), (Integer) row.get("type"),
                    (String) row.get("languageFrom"), (String) row.get("languageTo"),
                    (String) row.get("strFrom"), (String) row.get("strTo"), list.size() == delp ? 1 : 0));
        }
        RecyclerView rv_dialogue = findViewById(R.id.rv_dialogue);
        rv_dialogue.setLayoutManager(new LinearLayoutManager(this) {
            // 适配器不带父布局加载行，行宽由这里给成整行
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        adapter = new DeleteDialogueAdapter(this, list);
        adapter.setmOnItemClickListener(new DeleteDialogueAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                DialogueItemBean bean = list.get(position);
                // Flips the flag between 1 and 0 and redraws only that row.
                bean.setDel(bean.getDel() == 1 ? 0 : 1);
                adapter.notifyItemChanged(position);
            }
        });
        rv_dialogue.setAdapter(adapter);
        // Scrolls only when delp names an existing row, so an out-of-range index from the caller
        // is ignored.
        if (delp >= 0 && delp < list.size()) {
            rv_dialogue.scrollToPosition(delp);
        }
        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.iv_back).setOnClickListener(back);
        findViewById(R.id.tv_cancel).setOnClickListener(back);
        findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked the loop deletes nothing and the page simply closes;
                // DialogueActivity reloads the table in onResume either way.
                for (DialogueItemBean bean : list) {
                    if (bean.getDel() == 1) {
                        db.delete("dialogue", new String[]{"id"}, new String[]{String.valueOf(bean.getId())});
                    }
                }
                finish();
            }
        });
    }
}
