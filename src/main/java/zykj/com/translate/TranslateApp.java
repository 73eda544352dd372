/*
 * Initializes Hawk when the process starts, before any activity reads it, and restarts
 * interval_times there so that interstitial timing counts from launch.
 */
package zykj.com.translate;

import android.app.Application;

import com.orhanobut.hawk.Hawk;

/**
 * 应用入口：初始化Hawk，记录翻译次数和上次插屏的时间。
 */
public class TranslateApp extends Application {
    /** 上次插屏以来的翻译次数 */
    public static int translate_times = 0;
    /** 上次插屏（或启动）的时间，毫秒 */
    public static long interval_times = System.currentTimeMillis();

    @Override
    public void onCreate() {
        super.onCreate();
        Hawk.init(this).build();
        interval_times = System.currentTimeMillis();
    }
}
