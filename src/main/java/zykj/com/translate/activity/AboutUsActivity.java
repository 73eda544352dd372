/*
 * Shows the installed app version and closes on the back icon.
 */
package zykj.com.translate.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import zykj.com.translate.R;

/**
 * 关于我们
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        try {
            // versionName comes from the installed package; if the lookup throws, the label is set
            // to an empty string.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText("版本 " + version);
        } catch (PackageManager.NameNotFoundException e) {
            tvVersion.setText("");
        }
    }
}
