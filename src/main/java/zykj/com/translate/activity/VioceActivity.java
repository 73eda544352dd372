/*
 * Hosts the voice translation fragment in fl_vioce under a back button that finishes the activity.
 */
package zykj.com.translate.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import zykj.com.translate.R;
import zykj.com.translate.fragment.VioceTranslateBaiduYoudaoFragment;

/**
 * 语音翻译：按住说话，百度或有道翻译，发音
 */
public class VioceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vioce);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // After recreation the fragment manager restores the fragment itself, so adding it only on
        // a fresh start avoids a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_vioce, new VioceTranslateBaiduYoudaoFragment())
                    .commit();
        }
    }
}
