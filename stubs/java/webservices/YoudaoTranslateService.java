package webservices;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Youdao's open translation API ({@code fanyi.youdao.com/openapi.do}, over http and https). It checks
 * the request as the callers build it: keyfrom and key present, type=data, doctype=json, version=1.1, q. Like the
 * real service it picks the direction itself: text holding Chinese characters (and no kana or hangul) goes into
 * English, anything else into Chinese. It answers Youdao's JSON: {@code errorCode} 0 with {@code query} and
 * {@code translation} (one entry), or 50 (key missing), 40 (another type, format or version) or 30 (no text). The
 * translation is the plain stand-in of {@link BaiduTranslateService#translate} ({@code [en] 你好}).
 */
final class YoudaoTranslateService {
    private YoudaoTranslateService() {
    }

    static void register() {
        WebServices.route("fanyi.youdao.com", "/openapi.do", request -> {
            String q = request.param("q");
            if (isEmpty(request.param("keyfrom")) || isEmpty(request.param("key"))) {
                return error(50);
            }
            if (!"data".equals(request.param("type")) || !"json".equals(request.param("doctype"))
                    || !"1.1".equals(request.param("version"))) {
                return error(40);
            }
            if (q == null || q.trim().isEmpty()) {
                return error(30);
            }
            boolean chinese = q.matches("(?s).*[\\u4e00-\\u9fff].*") && !q.matches("(?s).*[\\u3040-\\u30ff\\uac00-\\ud7af].*");
            String to = chinese ? "en" : "zh";
            return WebServices.Response.json(new JSONObject().put("errorCode", 0).put("query", q)
                    .put("translation", new JSONArray().put(BaiduTranslateService.translate(q, to))).toString());
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static WebServices.Response error(int code) throws Exception {
        return WebServices.Response.json(new JSONObject().put("errorCode", code).toString());
    }
}
