/*
 * Translates text through an HTTP form POST on one shared OkHttpClient. Before sending, the app's
 * language codes are mapped to the service's codes through a static table. The reply is parsed on
 * OkHttp's thread. Only a 200 status with tgt_text and no error_code counts as success; network
 * errors, error replies and bodies that are not JSON all lead to failure(). A single static
 * Handler moves each outcome onto the main thread.
 */
package zykj.com.translate.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 小牛翻译：把文本从from译成to（百度的语言代码，这里换成小牛的）。
 * 两个回调都在主线程：成功时returnResult(原文, 译文)，网络错误、服务报错或没有译文时transFailure()。
 */
public class NiuTrans {
    private static final String URL = "http://api.niutrans.com/NiuTransServer/translation";
    private static final String APIKEY = "YOUR_NIUTRANS_APIKEY";
    /**
     * One client for all calls, so connections and threads are reused between requests.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** 百度代码 → 小牛代码，其余两边相同 */
    private static final Map<String, String> codes = new HashMap<>();

    static {
        // Only codes that differ are listed: "jp" is sent as "ja", while a code absent from the
        // table, such as "en", passes through code() unchanged.
        String[][] pairs = {{"jp", "ja"}, {"kor", "ko"}, {"fra", "fr"}, {"spa", "es"}, {"ara", "ar"}, {"bul", "bg"},
                {"est", "et"}, {"dan", "da"}, {"fin", "fi"}, {"rom", "ro"}, {"slo", "sl"}, {"swe", "sv"}, {"vie", "vi"}};
        for (String[] pair : pairs) {
            codes.put(pair[0], pair[1]);
        }
    }

    public interface ResultCallBack {
        void returnResult(String strFrom, String strTo);

        void transFailure();
    }

    /**
     * Returns at once; the request runs asynchronously. text is sent as src_text and handed back
     * unchanged as strFrom.
     */
    public static void niuTrans(String from, String to, final String text, final ResultCallBack callBack) {
        FormBody body = new FormBody.Builder()
                .add("from", code(from))
                .add("to", code(to))
                .add("apikey", APIKEY)
                .add("src_text", text)
                .build();
        client.newCall(new Request.Builder().url(URL).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("NiuTrans", "onFailure " + e.getMessage());
                failure(callBack);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the try so the raw text can still be logged when it is
                // not JSON.
                String json = response.body().string();
                try {
                    JSONObject object = new JSONObject(json);
                    // A non-200 status or an error_code field means failure even when tgt_text is
                    // present.
                    if (response.code() == 200 && !object.has("error_code") && object.has("tgt_text")) {
                        final String result = object.getString("tgt_text");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.returnResult(text, result);
                            }
                        });
                        // This return skips the failure() call below, so success and failure are
                        // never both reported for one response.
                        return;
                    }
                    Log.e("NiuTrans", json);
                } catch (JSONException e) {
                    Log.e("NiuTrans", "not json: " + json);
                }
                // Reached on a non-200 status, an error_code, a missing tgt_text or an unparsable
                // body.
                failure(callBack);
            }
        });
    }

    /**
     * Looks the code up in the table; a code with no entry is returned as given.
     */
    private static String code(String baidu) {
        String code = codes.get(baidu);
        return code == null ? baidu : code;
    }

    /**
     * Posted so that transFailure, like returnResult, runs on the main thread.
     */
    private static void failure(final ResultCallBack callBack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.transFailure();
            }
        });
    }
}
