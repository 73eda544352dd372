package webservices;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the 360 news open API: an access token per user id, the channel tabs and each channel's news list
 * from {@code stubs/data/news360.json}. Tabs and lists need the token issued for the same user; each list call of a
 * session (usid) and channel answers the next n items (the channel's items repeat, each under its own URL), with
 * showtime computed from the item's age and image URLs joined with '|'; each image is one solid colour computed from
 * its path.
 */
final class News360Service {
    private static final String HOST = "openapi.look.360.cn";
    private static final Map<String, Integer> CURSORS = new HashMap<>();

    private News360Service() {
    }

    static void register() {
        WebServices.route(HOST, "/v2/token", request -> {
            String uid = request.param("u");
            if (uid == null || uid.isEmpty() || request.param("sign") == null) {
                return error(1001, "u and sign are required");
            }
            JsonObject data = new JsonObject();
            data.addProperty("access_token", token(uid));
            return ok(data);
        });
        WebServices.route(HOST, "/v2/tabs", request -> {
            if (!authorised(request)) {
                return error(2001, "invalid access_token");
            }
            JsonArray tabs = new JsonArray();
            for (JsonElement e : channels()) {
                JsonObject tab = new JsonObject();
                tab.addProperty("c", e.getAsJsonObject().get("c").getAsString());
                tab.addProperty("t", e.getAsJsonObject().get("t").getAsString());
                tabs.add(tab);
            }
            return ok(tabs);
        });
        WebServices.route(HOST, "/v2/list", request -> {
            if (!authorised(request)) {
                return error(2001, "invalid access_token");
            }
            JsonObject channel = null;
            for (JsonElement e : channels()) {
                if (e.getAsJsonObject().get("c").getAsString().equals(request.param("c"))) {
                    channel = e.getAsJsonObject();
                }
            }
            if (channel == null) {
                return error(3001, "unknown channel");
            }
            String c = request.param("c");
            int n = request.param("n") == null ? 10 : Integer.parseInt(request.param("n"));
            JsonArray items = channel.getAsJsonArray("items");
            String key = request.param("u") + "/" + request.param("usid") + "/" + c;
            int start;
            synchronized (CURSORS) {
                start = CURSORS.getOrDefault(key, 0);
                CURSORS.put(key, start + n);
            }
            long now = System.currentTimeMillis() / 1000;
            JsonArray res = new JsonArray();
            for (int k = start; k < start + n; k++) {
                JsonObject item = items.get(k % items.size()).getAsJsonObject();
                JsonObject row = new JsonObject();
                row.addProperty("u", "http://news.look.360.example/" + c + "/" + k + ".html");
                row.addProperty("t", item.get("t").getAsString());
                row.addProperty("f", item.get("f").getAsString());
                row.addProperty("showtime", String.valueOf(now - item.get("age").getAsLong()));
                StringBuilder pics = new StringBuilder();
                for (int p = 0; p < item.get("pics").getAsInt(); p++) {
                    pics.append(p == 0 ? "" : "|").append("http://img.news.look.360.example/").append(c).append('/')
                            .append(k).append('_').append(p).append(".jpg");
                }
                row.addProperty("i", pics.toString());
                res.add(row);
            }
            JsonObject data = new JsonObject();
            data.add("res", res);
            return ok(data);
        });
        // the news pictures: one solid colour per path, as the tags' images
        WebServices.route("img.news.look.360.example", "/", ArticleService::solidImage);
    }

    private static JsonArray channels() {
        return new Gson().fromJson(WebServices.data("news360.json"), JsonObject.class).getAsJsonArray("channels");
    }

    private static boolean authorised(WebServices.Request request) throws Exception {
        String uid = request.param("u");
        return uid != null && token(uid).equals(request.param("access_token"));
    }

    static String token(String uid) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(("360news:" + uid).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            hex.append(String.format("%02x", digest[i]));
        }
        return hex.toString();
    }

    private static WebServices.Response ok(JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("errno", 0);
        body.add("data", data);
        return WebServices.Response.json(body.toString());
    }

    private static WebServices.Response error(int errno, String msg) {
        JsonObject body = new JsonObject();
        body.addProperty("errno", errno);
        body.addProperty("msg", msg);
        return WebServices.Response.json(body.toString());
    }
}
