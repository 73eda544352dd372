package webservices;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Bing dictionary look-up ({@code http://xtk.azurewebsites.net/BingDictService.aspx?Word=...}).
 * It answers the service's JSON: {@code word}, {@code pronunciation} ({@code AmE}, {@code BrE}) and {@code defs}
 * (one {@code pos}/{@code def} pair). A word in Latin letters is looked up into Chinese: its pronunciation is the
 * lower-cased word and its definition the plain stand-in translation into "zh"; a word holding Chinese characters
 * has no pronunciation and is defined by its translation into "en" (see {@link BaiduTranslateService#translate}).
 * Anything else (digits, signs, an empty word) is not found: pronunciation and defs are null.
 */
final class BingDictService {
    private BingDictService() {
    }

    static void register() {
        WebServices.route("xtk.azurewebsites.net", "/BingDictService.aspx", request -> {
            String word = request.param("Word") == null ? "" : request.param("Word").trim();
            JSONObject answer = new JSONObject().put("word", word);
            if (word.matches("[A-Za-z][A-Za-z '-]*")) {
                String sound = word.toLowerCase();
                answer.put("pronunciation", new JSONObject().put("AmE", sound).put("BrE", sound));
                answer.put("defs", new JSONArray().put(new JSONObject().put("pos", "n.")
                        .put("def", BaiduTranslateService.translate(word, "zh"))));
            } else if (word.matches("(?s).*[\\u4e00-\\u9fff].*")) {
                answer.put("pronunciation", JSONObject.NULL);
                answer.put("defs", new JSONArray().put(new JSONObject().put("pos", "")
                        .put("def", BaiduTranslateService.translate(word, "en"))));
            } else {
                answer.put("pronunciation", JSONObject.NULL).put("defs", JSONObject.NULL);
            }
            return WebServices.Response.json(answer.toString());
        });
    }
}
