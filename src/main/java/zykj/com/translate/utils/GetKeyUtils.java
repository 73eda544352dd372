/*
 * Requests Baidu translation keys and OCR app ids from the key service by HTTP POST. Each public
 * entry point builds a form and passes request() a KeyReceiver that knows how to store that
 * answer. request() parses the reply on OkHttp's worker thread, and post() then moves to the main
 * thread. There post() either runs the receiver and then back(), or calls error() when the
 * request, the status or the data fails.
 */
package zykj.com.translate.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import zykj.com.translate.Config;

/**
 * 翻译和文字识别的key：从应用的key服务获取。
 * 百度key（appid、密钥、字数上限）存在SP的baiduAppId、baidufanyiLimit和Config.BAIDU_APP_ID/BAIDU_APP_SECRET，
 * 换了key后已用字数baidufanyiCount从0算起；文字识别的appid存在SP的OCRAppId。
 * 回调都在主线程：拿到key时back()，继续翻译或识别；请求失败或服务拒绝时error()。
 */
public class GetKeyUtils {
    private static final String KEY_URL = "http://translate-api.example/ZYTranslate-api/V1/keyController/";
    /**
     * One shared client for all key requests, so connections are reused between calls.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public interface MCallBck {
        void back();

        void error();
    }

    /**
     * 还没有百度key时取一个
     */
    public static void haveNoKey(Context context, MCallBck callBck) {
        // Sends an empty appid with reason "none" and zero counts, since there is no current key
        // to report.
        getBaiduKey(context, "", "none", 0, 0, callBck);
    }

    /**
     * 当前key的字数用完了（已用字数不小于上限），换一个
     */
    public static void keyRestLengthLess(Context context, String appId, int usedCount, int limit, MCallBck callBck) {
        getBaiduKey(context, appId, "used_up", usedCount, limit, callBck);
    }

    /**
     * 字数没用完，翻译却出错了：这个key不能用，换一个
     */
    public static void keyUnavailable(Context context, String appId, int usedCount, int limit, MCallBck callBck) {
        getBaiduKey(context, appId, "unavailable", usedCount, limit, callBck);
    }

    /**
     * 取文字识别的appid；appId是不能用了的那个，没有时传""
     */
    public static void getOCRAppId(Context context, String appId, final MCallBck callBck) {
        // Keeping only the application context lets the saves in the receiver run after the
        // caller's screen is gone.
        final Context appContext = context.getApplicationContext();
        FormBody body = new FormBody.Builder().add("appid", appId == null ? "" : appId).build();
        request("getOCRKey", body, callBck, new KeyReceiver() {
            @Override
            public void receive(JSONObject data) throws JSONException {
                SPUtils.putString(appContext, "OCRAppId", data.getString("appid"));
            }
        });
    }

    private static void getBaiduKey(Context context, String appId, String reason, int usedCount, int limit, MCallBck callBck) {
        final Context appContext = context.getApplicationContext();
        FormBody body = new FormBody.Builder()
                .add("appid", appId == null ? "" : appId)
                .add("reason", reason)
                .add("count", String.valueOf(usedCount))
                .add("limit", String.valueOf(limit))
                .build();
        request("getBaiduKey", body, callBck, new KeyReceiver() {
            @Override
            public void receive(JSONObject data) throws JSONException {
                // All three values are read before anything is written, so a missing field throws
                // JSONException before any save and leaves the old key fully in place.
                String newAppId = data.getString("appid");
                String secret = data.getString("secret");
                // getInt also accepts a numeric string such as "5000", which is then stored as the
                // string "5000".
                String newLimit = String.valueOf(data.getInt("limit"));
                SPUtils.putString(appContext, "baiduAppId", newAppId);
                SPUtils.putString(appContext, "baidufanyiLimit", newLimit);
                // A new key starts with a used count of 0, so the used-up check measures only text
                // translated with this key.
                SPUtils.putString(appContext, "baidufanyiCount", "0");
                Config.BAIDU_APP_ID = newAppId;
                Config.BAIDU_APP_SECRET = secret;
            }
        });
    }

    private interface KeyReceiver {
        void receive(JSONObject data) throws JSONException;
    }

    /**
     * 服务返回status为"0"时data里是key，在主线程保存后回调back()
     */
    private static void request(String path, FormBody body, final MCallBck callBck, final KeyReceiver receiver) {
        // Every path is appended to the same base, and the form body turns the call into a POST.
        Request request = new Request.Builder().url(KEY_URL + path).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("GetKeyUtils", "key request failed", e);
                // A network failure passes null data, which post turns into error().
                post(callBck, null, receiver);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the worker thread; a non-JSON body ends in the JSONException
                // branch with data still null.
                String result = response.body().string();
                JSONObject data = null;
                try {
                    JSONObject json = new JSONObject(result);
                    // optString returns "" for a missing status, so an answer without a status
                    // counts as refused.
                    if ("0".equals(json.optString("status"))) {
                        data = json.getJSONObject("data");
                    } else {
                        Log.e("GetKeyUtils", "key refused: " + json.optString("msg"));
                    }
                } catch (JSONException e) {
                    Log.e("GetKeyUtils", "bad key answer: " + result);
                }
                // Called on every path, so the caller always gets exactly one callback, back() or
                // error().
                post(callBck, data, receiver);
            }
        });
    }

    private static void post(final MCallBck callBck, final JSONObject data, final KeyReceiver receiver) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (data != null) {
                    try {
                        // back() runs only after the receiver has saved the key, so the retried
                        // translation or recognition sees the new values.
                        receiver.receive(data);
                        callBck.back();
                        return;
                    } catch (JSONException e) {
                        // Falls through to error() below, so data missing a field is treated like
                        // a refused request.
                        Log.e("GetKeyUtils", "bad key data: " + data);
                    }
                }
                callBck.error();
            }
        });
    }
}
