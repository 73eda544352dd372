/*
 * Thin static wrapper for string values in one preferences file. Each call fetches the
 * SharedPreferences again from the Context it is given.
 */
package zykj.com.translate.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具类
 */
public class SPUtils {
    private static final String NAME = "translate_config";

    private static SharedPreferences sp(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 没有保存过时返回null */
    public static String getString(Context context, String key) {
        return sp(context).getString(key, null);
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() writes to disk in the background; getString sees the new value at once from
        // memory.
        sp(context).edit().putString(key, value).apply();
    }
}
