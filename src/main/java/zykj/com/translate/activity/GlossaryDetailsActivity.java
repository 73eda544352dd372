/*
 * Fills the word, pronunciation and meaning labels from the DictionaryRecordsBean passed as the
 * "detal" extra.
 */
package zykj.com.translate.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import zykj.com.translate.R;
import zykj.com.translate.bean.dictionary.BingBean;
import zykj.com.translate.bean.dictionary.DictionaryRecordsBean;
import zykj.com.translate.fragment.DictionaryFragment;

/**
 * 生词本里一个词的详情（"detal"）：词、音标和释义。
 */
public class GlossaryDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glossary_details);
        // The extra must be present, because the calls below use it without a null check.
        DictionaryRecordsBean bean = (DictionaryRecordsBean) getIntent().getSerializableExtra("detal");
        ((TextView) findViewById(R.id.tv_word)).setText(bean.getFromstr());
        // Details are parsed as a BingBean and turned into a pronunciation only for type "bing";
        // for any other type the pronunciation label is left untouched.
        if ("bing".equals(bean.getType())) {
            BingBean bing = new Gson().fromJson(bean.getDetails(), BingBean.class);
            ((TextView) findViewById(R.id.tv_pronunciation)).setText(DictionaryFragment.pronunciation(bing));
        }
        ((TextView) findViewById(R.id.tv_result)).setText(bean.getResult());
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
