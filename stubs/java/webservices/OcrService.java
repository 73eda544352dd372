package webservices;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Stand-in for the OCR engine the photo translation calls ({@code aip.baidubce.com}, general text recognition). It
 * takes the form fields {@code appid} (an OCR app id of the key service) and {@code image} (a JPEG or PNG, base64) and
 * answers {@code words_result}, one entry per line of text, or {@code error_code} 110 for an unknown app id and
 * 216201 for a missing or unreadable image.
 * <p>
 * Its rule, a plain colour code instead of letter shapes: every colour is reduced to four levels per channel
 * (0, 85, 170, 255) and read as the code r*16+g*4+b; code 63 (white) is the paper and every other code is the
 * character at that place of {@link #ALPHABET} (code 0, black, is a space). A line of text is a band of rows holding
 * something other than paper; along the band's middle row each run of one colour at least 3 pixels wide is one
 * character, and paper or a change of colour ends it.
 */
final class OcrService {
    static final String ALPHABET = " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int PAPER = 63;
    private static final int MIN_RUN = 3;

    private OcrService() {
    }

    static void register() {
        WebServices.route("aip.baidubce.com", "/rest/2.0/ocr/v1/general_basic", request -> {
            if (!KeyService.isOcrAppId(request.param("appid"))) {
                return error(110, "Access token invalid or no longer valid");
            }
            BufferedImage image = null;
            try {
                image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(request.param("image"))));
            } catch (RuntimeException ignored) {
                // no image or no base64: answered below
            }
            if (image == null) {
                return error(216201, "image format error");
            }
            JSONArray words = new JSONArray();
            for (String line : read(image)) {
                words.put(new JSONObject().put("words", line));
            }
            return WebServices.Response.json(new JSONObject().put("log_id", request.param("image").hashCode() & 0x7fffffff)
                    .put("words_result_num", words.length()).put("words_result", words).toString());
        });
    }

    private static java.util.List<String> read(BufferedImage image) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        int y = 0;
        while (y < image.getHeight()) {
            if (!inked(image, y)) {
                y++;
                continue;
            }
            int top = y;
            while (y < image.getHeight() && inked(image, y)) {
                y++;
            }
            StringBuilder text = new StringBuilder();
            int middle = (top + y - 1) / 2;
            int x = 0;
            while (x < image.getWidth()) {
                int c = code(image.getRGB(x, middle));
                int start = x;
                while (x < image.getWidth() && code(image.getRGB(x, middle)) == c) {
                    x++;
                }
                if (c != PAPER && x - start >= MIN_RUN) {
                    text.append(ALPHABET.charAt(c));
                }
            }
            String line = text.toString().trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static boolean inked(BufferedImage image, int y) {
        for (int x = 0; x < image.getWidth(); x++) {
            if (code(image.getRGB(x, y)) != PAPER) {
                return true;
            }
        }
        return false;
    }

    private static int code(int rgb) {
        return level(rgb >> 16) * 16 + level(rgb >> 8) * 4 + level(rgb);
    }

    private static int level(int channel) {
        return ((channel & 0xff) + 42) / 85;
    }

    private static WebServices.Response error(int code, String msg) throws Exception {
        return WebServices.Response.json(new JSONObject().put("error_code", code).put("error_msg", msg).toString());
    }
}
