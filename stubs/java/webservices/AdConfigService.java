package webservices;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the ad servers: the maker's ad zone configuration (each zone's type and its platforms in the order
 * they are tried, from {@code stubs/data/adconfig.json}) and the ad SDKs' creative images, one solid colour of the
 * requested size taken from the creative's name.
 */
final class AdConfigService {

    private AdConfigService() {
    }

    static void register() {
        WebServices.route("api.example", "/zyadaggregate/getAdConfig", request -> {
            String appKey = request.param("appKey");
            JSONObject answer = new JSONObject();
            if (appKey == null || appKey.isEmpty()) {
                return WebServices.Response.json(answer.put("code", 1).put("msg", "appKey is empty").toString());
            }
            JSONObject config = new JSONObject(WebServices.data("adconfig.json"));
            return WebServices.Response.json(answer.put("code", 0).put("msg", "ok").put("appKey", appKey)
                    .put("zones", config.getJSONArray("zones")).toString());
        });
        WebServices.route("ads.example", "/creative/", request -> {
            int width = size(request.param("w"));
            int height = size(request.param("h"));
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB(((request.path.hashCode() & 0x7fffffff) % 360) / 360f, 0.6f, 0.55f);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return new WebServices.Response(200, "image/png", png.toByteArray());
        });
    }

    private static int size(String value) {
        try {
            return Math.max(1, Math.min(2000, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return 300;
        }
    }
}
