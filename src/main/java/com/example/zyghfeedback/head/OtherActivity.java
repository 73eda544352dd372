/*
 * Full-screen picture viewer: it loads the photo extra with Glide into a single ImageView and
 * closes when the picture is tapped.
 */
package com.example.zyghfeedback.head;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.example.zyghfeedback.R;
import com.example.zyghfeedback.assist.BaseActivity;

/**
 * 全屏查看图片（共享元素 "sharedView"），点击返回
 */
public class OtherActivity extends BaseActivity {

    private ImageView iv_photo;

    @Override
    protected int layoutResID() {
        return R.layout.feedback_photo;
    }

    @Override
    protected void initView() {
        iv_photo = (ImageView) findViewById(R.id.iv_photo);
    }

    @Override
    protected void initData() {
        Glide.with(this).load(getIntent().getStringExtra("photo")).into(iv_photo);
    }

    @Override
    protected void initAdapter() {
        iv_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing this way runs the shared-element return transition before the screen
                // closes, instead of closing at once.
                supportFinishAfterTransition();
            }
        });
    }
}
