/*
 * Hands off to the feedback module with an app key and a device summary, then finishes itself
 * right away; the success and failure callbacks only log.
 */
package zykj.com.translate.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.example.zyghfeedback.assist.FeedbackGlobalManager;

import zykj.com.translate.R;

/**
 * 意见反馈
 */
public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 打开反馈模块（首次进入提交页，否则进入我的反馈），本页随即关闭
        FeedbackGlobalManager.getInstanse().showFeedBack(this, "YOUR_ZY_APP_KEY", "", getInformation(),
                new FeedbackGlobalManager.Feedback() {
                    @Override
                    public void onSucess() {
                        Log.i("FeedbackActivity", "feedback sent");
                    }

                    @Override
                    public void onFailure() {
                        Log.i("FeedbackActivity", "feedback failed");
                    }
                });
        // Runs as soon as showFeedBack returns, so this page does not stay behind the module's
        // screens.
        finish();
    }

    /**
     * 附加信息：版本、渠道、机型、系统版本
     */
    private String getInformation() {
        // Stays empty when the package lookup throws, giving for example "版本: 渠道:..." instead of
        // failing.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "版本:" + version + " 渠道:" + getString(R.string.app_channel) + " 机型:" + Build.MODEL
                + " 系统:Android " + Build.VERSION.RELEASE;
    }
}
