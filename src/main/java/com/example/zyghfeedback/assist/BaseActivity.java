package com.example.zyghfeedback.assist;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResID());
        initView();
        initData();
        initAdapter();
    }
    protected abstract int layoutResID();
    protected abstract void initView();
    protected abstract void initData();
    protected abstract void initAdapter();




}
