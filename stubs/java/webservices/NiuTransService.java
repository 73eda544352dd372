package webservices;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for NiuTrans's text translation ({@code http://api.niutrans.com/NiuTransServer/translation}).
 * It takes from, to, apikey and src_text and answers NiuTrans's JSON: {@code from}, {@code to} and {@code tgt_text}, or {@code error_code} 13001 (no apikey), 10000 (no text) or 10005 (a language it does not
 * translate, such as Baidu's "wyw"; the app then falls back to Baidu). The translation is the plain stand-in of
 * {@link BaiduTranslateService#translate}.
 */
final class NiuTransService {
    private static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList("auto", "zh", "cht", "yue", "en", "ja",
            "ko", "fr", "es", "th", "ar", "ru", "pt", "de", "it", "el", "nl", "pl", "bg", "et", "da", "fi", "cs", "ro",
            "sl", "sv", "hu", "vi"));

    private NiuTransService() {
    }

    static void register() {
        WebServices.route("api.niutrans.com", "/NiuTransServer/translation", request -> {
            String from = request.param("from");
            String to = request.param("to");
            String text = request.param("src_text");
            if (request.param("apikey") == null || request.param("apikey").isEmpty()) {
                return error("13001", "apikey is empty");
            }
            if (text == null || text.trim().isEmpty()) {
                return error("10000", "src_text is empty");
            }
            if (from == null || to == null || !LANGUAGES.contains(from) || !LANGUAGES.contains(to) || "auto".equals(to)) {
                return error("10005", "language direction not supported");
            }
            return WebServices.Response.json(new JSONObject().put("from", from).put("to", to)
                    .put("tgt_text", BaiduTranslateService.translate(text, to)).toString());
        });
    }

    private static WebServices.Response error(String code, String msg) throws Exception {
        return WebServices.Response.json(new JSONObject().put("error_code", code).put("error_msg", msg).toString());
    }
}
