/*
 * Keeps the feedback module's key-value settings in its own private preferences file, reached
 * through one shared helper. getInstance hands out a helper bound to the application context.
 * saveData and getData choose the typed preference call from the runtime type of the value or the
 * default, so a key should be read with a default of the same type it was saved with.
 */
package com.example.zyghfeedback.assist;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 反馈模块自己的 SharedPreferences（如 is_first_start）
 */
public class MySharedPreferences {

    private static final String FILE_NAME = "zyghfeedback";

    public static class SharedPreferencesUtil {

        private static SharedPreferencesUtil instance;
        private final Context context;
        private final SharedPreferences sp;

        private SharedPreferencesUtil(Context context) {
            this.context = context;
            sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }

        public static synchronized SharedPreferencesUtil getInstance(Context context) {
            Context app = context.getApplicationContext();
            // Because the helper holds the application context, one helper serves all activities.
            // A new helper is built only on first use or when the application context differs.
            if (instance == null || instance.context != app) {
                instance = new SharedPreferencesUtil(app);
            }
            return instance;
        }

        /**
         * 按值的类型保存
         */
        public void saveData(String key, Object data) {
            SharedPreferences.Editor editor = sp.edit();
            if (data instanceof Boolean) {
                editor.putBoolean(key, (Boolean) data);
            } else if (data instanceof Integer) {
                editor.putInt(key, (Integer) data);
            } else if (data instanceof Long) {
                editor.putLong(key, (Long) data);
            } else if (data instanceof Float) {
                editor.putFloat(key, (Float) data);
            } else {
                // Any other type, including null, is stored as its string form, so a null value is
                // saved as the text "null".
                editor.putString(key, String.valueOf(data));
            }
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a later getData sees the new value.
            editor.apply();
        }

        /**
         * 按默认值的类型读取
         */
        public Object getData(String key, Object defValue) {
            if (defValue instanceof Boolean) {
                return sp.getBoolean(key, (Boolean) defValue);
            } else if (defValue instanceof Integer) {
                return sp.getInt(key, (Integer) defValue);
            } else if (defValue instanceof Long) {
                return sp.getLong(key, (Long) defValue);
            } else if (defValue instanceof Float) {
                return sp.getFloat(key, (Float) defValue);
            }
            // Other defaults fall through to getString, and a null default stays null instead of
            // becoming "null".
            return sp.getString(key, defValue == null ? null : String.valueOf(defValue));
        }
    }
}
