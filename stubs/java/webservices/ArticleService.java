package webservices;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's own server (ZYTranslate-api) as far as its articles go: the column tags, articles by page
 * and by tag, an article's page, likeArticle and the tags' images on the file host. Tags and their articles come
 * from {@code stubs/data/articles.json}: a tag has {@code count} articles, newest first, the k-th taking its title,
 * body and base likes from the tag's seeds in turn (repeated titles get a number), id tag*1000+(count-k), dated k
 * days before {@code latest}. Likes posted are counted in memory and show in every later answer.
 * Answers carry status "0"; a request the server can't serve (bad page, unknown tag or article) gets status "1".
 */
final class ArticleService {
    private static final String API = "/ZYTranslate-api/V1/articleController/";
    private static final Map<Integer, Integer> LIKED = new HashMap<>();

    private ArticleService() {
    }

    static void register() {
        // the app names the same server under these hosts
        for (String host : new String[]{"api.example", "translate-api.example", "translate.example"}) {
            WebServices.route(host, API + "getAllTags", request -> {
                JsonArray tags = new JsonArray();
                for (JsonElement e : tags()) {
                    JsonObject tag = new JsonObject();
                    tag.add("id", e.getAsJsonObject().get("id"));
                    tag.add("tag_name", e.getAsJsonObject().get("tag_name"));
                    tags.add(tag);
                }
                return ok(tags);
            });
            WebServices.route(host, API + "getInformationByPageAndTagId", request -> {
                JsonObject tag = tag(number(request.param("tagId")));
                if (tag == null) {
                    return error("no such tag");
                }
                return page(articles(tag), request);
            });
            WebServices.route(host, API + "getInformationByPage", request -> {
                List<JsonObject> all = new ArrayList<>();
                for (JsonElement e : tags()) {
                    all.addAll(articles(e.getAsJsonObject()));
                }
                all.sort((a, b) -> {
                    int byDate = b.get("create_time").getAsString().compareTo(a.get("create_time").getAsString());
                    return byDate != 0 ? byDate : b.get("id").getAsInt() - a.get("id").getAsInt();
                });
                return page(all, request);
            });
            WebServices.route(host, API + "getArticleInfoById", request -> {
                JsonObject article = article(number(request.param("id")));
                if (article == null) {
                    return WebServices.Response.status(404, "no such article");
                }
                return WebServices.Response.html("<html><head><meta charset=\"utf-8\"><title>"
                        + article.get("title").getAsString() + "</title></head><body>"
                        + "<h1>" + article.get("title").getAsString() + "</h1>"
                        + "<p>" + article.get("tag_name").getAsString() + " · " + article.get("create_time").getAsString()
                        + " · " + article.get("likes").getAsInt() + "喜欢</p>"
                        + "<img src=\"http://files.translator.example" + article.get("tag_img").getAsString() + "\">"
                        + "<p>" + article.get("body").getAsString() + "</p>"
                        + "<div class=\"ad-footer\">广告</div></body></html>");
            });
            WebServices.route(host, API + "likeArticle", request -> {
                int id = number(request.param("id"));
                String type = request.param("type");
                if (article(id) == null || !("0".equals(type) || "1".equals(type))) {
                    return error("no such article or type");
                }
                int likes;
                synchronized (LIKED) {
                    likes = article(id).get("likes").getAsInt();
                    int step = "0".equals(type) ? 1 : (likes > 0 ? -1 : 0);
                    LIKED.merge(id, step, Integer::sum);
                    likes += step;
                }
                JsonObject data = new JsonObject();
                data.addProperty("id", id);
                data.addProperty("likes", likes);
                return ok(data);
            });
        }
        // the tags' images: one solid colour per image path
        WebServices.route("files.translator.example", "/upload/tag/", ArticleService::solidImage);
    }

    /** A small image of one solid colour computed from the request's path (the tags' and the news pictures). */
    static WebServices.Response solidImage(WebServices.Request request) throws Exception {
        BufferedImage image = new BufferedImage(220, 152, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(((request.path.hashCode() & 0x7fffffff) % 360) / 360f, 0.5f, 0.7f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new WebServices.Response(200, "image/png", png.toByteArray());
    }

    private static JsonObject data() {
        return new Gson().fromJson(WebServices.data("articles.json"), JsonObject.class);
    }

    private static JsonArray tags() {
        return data().getAsJsonArray("tags");
    }

    private static JsonObject tag(int id) {
        for (JsonElement e : tags()) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A tag's articles, newest first. */
    private static List<JsonObject> articles(JsonObject tag) {
        int tagId = tag.get("id").getAsInt();
        int count = tag.get("count").getAsInt();
        JsonArray seeds = tag.getAsJsonArray("seeds");
        LocalDate latest = LocalDate.parse(data().get("latest").getAsString());
        List<JsonObject> articles = new ArrayList<>();
        for (int k = 0; k < count; k++) {
            JsonObject seed = seeds.get(k % seeds.size()).getAsJsonObject();
            int id = tagId * 1000 + count - k;
            int round = k / seeds.size();
            JsonObject a = new JsonObject();
            a.addProperty("id", id);
            a.addProperty("title", seed.get("title").getAsString() + (round > 0 ? "（" + (round + 1) + "）" : ""));
            a.addProperty("tag_name", tag.get("tag_name").getAsString());
            a.addProperty("tag_img", "/upload/tag/" + tagId + ".png");
            synchronized (LIKED) {
                a.addProperty("likes", seed.get("likes").getAsInt() + round + LIKED.getOrDefault(id, 0));
            }
            a.addProperty("create_time", latest.minusDays(k).toString());
            a.addProperty("body", seed.get("body").getAsString());
            articles.add(a);
        }
        return articles;
    }

    private static JsonObject article(int id) {
        JsonObject tag = tag(id / 1000);
        if (tag == null) {
            return null;
        }
        for (JsonObject a : articles(tag)) {
            if (a.get("id").getAsInt() == id) {
                return a;
            }
        }
        return null;
    }

    private static WebServices.Response page(List<JsonObject> articles, WebServices.Request request) {
        int size = number(request.param("pageSize"));
        int no = number(request.param("pageNo"));
        if (size < 1 || no < 1) {
            return error("pageSize and pageNo must be positive");
        }
        JsonArray data = new JsonArray();
        for (int i = (no - 1) * size; i < Math.min(articles.size(), no * size); i++) {
            JsonObject row = articles.get(i).deepCopy();
            row.remove("body");
            data.add(row);
        }
        return ok(data);
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static WebServices.Response ok(JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("status", "0");
        body.add("data", data);
        return WebServices.Response.json(body.toString());
    }

    private static WebServices.Response error(String msg) {
        JsonObject body = new JsonObject();
        body.addProperty("status", "1");
        body.addProperty("msg", msg);
        return WebServices.Response.json(body.toString());
    }
}
