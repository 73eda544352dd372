package webservices;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's own key service, which hands the app its Baidu translation key (app id, secret and
 * character limit) and its OCR app id. The keys are the pools of {@code stubs/data/keys.json}; the Baidu translation
 * and OCR stand-ins accept exactly these keys. A request names the key it gives up (empty when it has none) and is
 * answered with the first key of the pool other than that one. A Baidu key given up as used up must have reached its
 * limit, or the request is refused.
 */
final class KeyService {
    static final String HOST = "translate-api.example";
    static final String PATH = "/ZYTranslate-api/V1/keyController/";

    private KeyService() {
    }

    static void register() {
        WebServices.route(HOST, PATH + "getBaiduKey", request -> {
            String old = value(request.param("appid"));
            if ("used_up".equals(request.param("reason"))) {
                try {
                    if (Long.parseLong(request.param("count")) < Long.parseLong(request.param("limit"))) {
                        return refuse("the key has characters left");
                    }
                } catch (RuntimeException e) {
                    return refuse("count and limit are required");
                }
            }
            JSONArray pool = pools().getJSONArray("baidu");
            for (int i = 0; i < pool.length(); i++) {
                JSONObject key = pool.getJSONObject(i);
                if (!key.getString("appid").equals(old)) {
                    return WebServices.Response.json(new JSONObject().put("status", "0").put("data", key).toString());
                }
            }
            return refuse("no key left");
        });
        WebServices.route(HOST, PATH + "getOCRKey", request -> {
            String old = value(request.param("appid"));
            JSONArray pool = pools().getJSONArray("ocr");
            for (int i = 0; i < pool.length(); i++) {
                if (!pool.getString(i).equals(old)) {
                    JSONObject data = new JSONObject().put("appid", pool.getString(i));
                    return WebServices.Response.json(new JSONObject().put("status", "0").put("data", data).toString());
                }
            }
            return refuse("no key left");
        });
    }

    /** The secret of a Baidu app id handed out here, null for any other id. */
    static String baiduSecret(String appid) throws Exception {
        JSONArray pool = pools().getJSONArray("baidu");
        for (int i = 0; i < pool.length(); i++) {
            if (pool.getJSONObject(i).getString("appid").equals(appid)) {
                return pool.getJSONObject(i).getString("secret");
            }
        }
        return null;
    }

    /** Whether an OCR app id was handed out here. */
    static boolean isOcrAppId(String appid) throws Exception {
        JSONArray pool = pools().getJSONArray("ocr");
        for (int i = 0; i < pool.length(); i++) {
            if (pool.getString(i).equals(appid)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject pools() throws Exception {
        return new JSONObject(WebServices.data("keys.json"));
    }

    private static String value(String param) {
        return param == null ? "" : param;
    }

    private static WebServices.Response refuse(String msg) throws Exception {
        return WebServices.Response.json(new JSONObject().put("status", "1").put("msg", msg).toString());
    }
}
