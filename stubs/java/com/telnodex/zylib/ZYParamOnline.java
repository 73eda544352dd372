package com.telnodex.zylib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the online-parameter library (it can't be had here). The constructor makes the instance that
 * getInstance() returns and loads the parameters kept from the last fetch; initParam fetches the app's parameters
 * from the parameter server (answered by the web-services stand-in), keeps them and hands them to the callback on
 * the main thread; getParamOf answers "" for a parameter it does not have.
 */
public class ZYParamOnline {
    static final String PARAM_URL = "http://params.zylib.example/zylib/v1/params";
    private static ZYParamOnline instance;

    private final SharedPreferences store;
    private final String appKey;
    private final String packageName;
    private final Map<String, String> params = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public ZYParamOnline(Context context, String appKey) {
        this.store = context.getSharedPreferences("zylib_params", Context.MODE_PRIVATE);
        this.appKey = appKey;
        this.packageName = context.getPackageName();
        for (Map.Entry<String, ?> e : store.getAll().entrySet()) {
            params.put(e.getKey(), String.valueOf(e.getValue()));
        }
        instance = this;
    }

    public static ZYParamOnline getInstance() {
        return instance;
    }

    public void initParam(final ZYParamCall call) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> fetched = new HashMap<>();
                String error = null;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(PARAM_URL + "?appkey="
                            + URLEncoder.encode(appKey, "UTF-8") + "&pkg=" + URLEncoder.encode(packageName, "UTF-8"))
                            .openConnection();
                    InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; in != null && (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                    }
                    JSONObject json = new JSONObject(body.toString("UTF-8"));
                    if (json.optInt("code", -1) == 0) {
                        JSONObject data = json.getJSONObject("data");
                        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            fetched.put(key, data.getString(key));
                        }
                    } else {
                        error = json.optString("msg", "error " + json.optInt("code", -1));
                    }
                } catch (Exception e) {
                    error = String.valueOf(e);
                }
                final String failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            call.paramErrorCallback(failure);
                            return;
                        }
                        params.clear();
                        params.putAll(fetched);
                        SharedPreferences.Editor editor = store.edit().clear();
                        for (Map.Entry<String, String> e : fetched.entrySet()) {
                            editor.putString(e.getKey(), e.getValue());
                        }
                        editor.apply();
                        call.paramCallBack(new HashMap<>(fetched));
                    }
                });
            }
        }, "zylib-params").start();
    }

    public String getParamOf(String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }
}
