package webservices;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for Baidu's general text translation ({@code api.fanyi.baidu.com/api/trans/vip/translate}, over http and
 * https). It checks the request as the callers build it: q, from, to, appid, salt and sign, where appid must be a key
 * of the key service and sign the MD5 (32 lowercase hex digits) of appid + q + salt + secret. It answers Baidu's JSON:
 * {@code trans_result} with one src/dst pair per line of q, or {@code error_code} 54000 (a field missing),
 * 52003 (unknown app id) or 54001 (wrong sign). The translation is the plain stand-in of {@link #translate}.
 */
final class BaiduTranslateService {
    private BaiduTranslateService() {
    }

    static void register() {
        WebServices.route("api.fanyi.baidu.com", "/api/trans/vip/translate", request -> {
            String q = request.param("q");
            String from = request.param("from");
            String to = request.param("to");
            String appid = request.param("appid");
            String salt = request.param("salt");
            String sign = request.param("sign");
            if (q == null || from == null || to == null || appid == null || salt == null || sign == null) {
                return error("54000", "PARAM_FROM_TO_OR_Q_EMPTY");
            }
            String secret = KeyService.baiduSecret(appid);
            if (secret == null) {
                return error("52003", "UNAUTHORIZED USER");
            }
            if (!md5(appid + q + salt + secret).equals(sign)) {
                return error("54001", "Invalid Sign");
            }
            if ("auto".equals(from)) {
                from = q.matches("(?s).*[\\u4e00-\\u9fff].*") ? "zh" : "en";
            }
            JSONArray results = new JSONArray();
            for (String line : q.split("\n")) {
                results.put(new JSONObject().put("src", line).put("dst", translate(line, to)));
            }
            return WebServices.Response.json(new JSONObject().put("from", from).put("to", to)
                    .put("trans_result", results).toString());
        });
    }

    /** The plain stand-in translation: the text marked with the target language, "[en] 你好" for 你好 into en. */
    static String translate(String text, String to) {
        return "[" + to + "] " + text;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static WebServices.Response error(String code, String msg) throws Exception {
        return WebServices.Response.json(new JSONObject().put("error_code", code).put("error_msg", msg).toString());
    }
}
