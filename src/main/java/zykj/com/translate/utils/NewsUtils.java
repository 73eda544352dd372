/*
 * Supplies the common request parameters for a news API: a session id fixed for the life of the
 * process, a user id kept in preferences, and the app's version code. getAccessToken puts the uid
 * and version into a token request and sends it on OkHttp's background thread. It parses the JSON
 * reply and, when errno is 0, switches to the main thread to store the token in
 * Config.ACCESS_TOKEN before calling back. Failures are only logged, so the callback never fires
 * for them.
 */
package zykj.com.translate.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import zykj.com.translate.Config;

/**
 * 360新闻接口的公共参数：access token、用户id、版本号和会话id
 */
public class NewsUtils {
    /** 本次启动的会话id */
    private static final String USID = UUID.randomUUID().toString().replace("-", "");

    public interface ITokenCallback {
        void backSuccess();
    }

    /** 获取access token存入Config.ACCESS_TOKEN，成功后在主线程回调 */
    public static void getAccessToken(Context context, final ITokenCallback callback) {
        // The query string is built by hand without escaping; a uid made by getUid is 32 hex
        // characters, which needs none.
        String url = "http://openapi.look.360.cn/v2/token?u=" + getUid(context)
                + "&sign=YOUR_SIGN"
                + "&version=" + getLocalVersion(context)
                + "&device=0";
        // Bound to the main looper whatever thread calls this, so the token write and the callback
        // both run on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only logged: backSuccess is not called, so a caller waiting on it gets no
                // signal.
                Log.e("NewsUtils", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // string() reads the whole body; a body that is not JSON ends in the
                    // JSONException branch below.
                    JSONObject object = new JSONObject(response.body().string());
                    // A non-zero errno is dropped without a log, and the callback is again not
                    // called.
                    if (object.getInt("errno") == 0) {
                        final String token = object.getJSONObject("data").getString("access_token");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Set before the callback runs so the callback can already read
                                // Config.ACCESS_TOKEN.
                                Config.ACCESS_TOKEN = token;
                                callback.backSuccess();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("NewsUtils", e.toString());
                }
            }
        });
    }

    /** 用户id：首次生成后保存 */
    public static String getUid(Context context) {
        // Null only until the first call stores an id, so the same id is reused across launches.
        String uid = SPUtils.getString(context, "newsUid");
        if (uid == null) {
            // Random UUID with its dashes removed: 36 characters become 32 hex digits.
            uid = UUID.randomUUID().toString().replace("-", "");
            SPUtils.putString(context, "newsUid", uid);
        }
        return uid;
    }

    public static int getLocalVersion(Context context) {
        try {
            // Falls back to 0 if the lookup of the app's own package throws.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getUsid() {
        return USID;
    }
}
