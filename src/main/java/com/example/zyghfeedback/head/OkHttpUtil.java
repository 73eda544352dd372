/*
 * Sends form-encoded POST requests through one lazily created OkHttpClient and reports each
 * outcome to a ResultCallback on the main thread. postDataAsync builds the body from the non-null
 * params and enqueues the call. On OkHttp's background thread it either reads the body or turns
 * the failure into an exception, then posts the result to a main-looper handler, so callbacks may
 * touch views.
 */
package com.example.zyghfeedback.head;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 表单 POST 请求，结果在主线程回调
 */
public class OkHttpUtil {

    private static OkHttpClient mClient;
    /**
     * Created together with mClient, so it exists before any request's callback uses it.
     */
    private static Handler mHandler;

    private static synchronized OkHttpClient getClient() {
        if (mClient == null) {
            mClient = new OkHttpClient();
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mClient;
    }

    /**
     * 异步 POST，值为 null 的参数不发送
     */
    public static void postDataAsync(String url, final ResultCallback callback, Param... params) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Param param : params) {
            // Null values are skipped; Param("img2", null) adds no img2 field at all.
            if (param.value != null) {
                builder.add(param.key, param.value);
            }
        }
        final Request request = new Request.Builder().url(url).post(builder.build()).build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailure(request, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status is reported through onError as an IOException whose message
                    // is HTTP plus the code, such as HTTP 500.
                    if (!response.isSuccessful()) {
                        sendFailure(request, new IOException("HTTP " + response.code()), callback);
                        return;
                    }
                    // The body is read here, off the main thread, and only the resulting String is
                    // passed to onResponse.
                    final String body = response.body().string();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(body);
                        }
                    });
                } catch (IOException e) {
                    sendFailure(request, e, callback);
                } finally {
                    // Closing in finally releases the response on every path, including after a
                    // failure was posted.
                    response.close();
                }
            }
        });
    }

    private static void sendFailure(final Request request, final Exception e, final ResultCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(request, e);
            }
        });
    }

    public static abstract class ResultCallback {
        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(Object response);
    }

    public static class Param {
        String key;
        String value;

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
