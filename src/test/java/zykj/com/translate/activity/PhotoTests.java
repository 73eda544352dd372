package zykj.com.translate.activity;

import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the photo translation tests share: waiting for network answers, pictures of text, a dead server. */
final class PhotoTests {
    /** The OCR stand-in's colour code: the character at index r*16+g*4+b, levels of 85. */
    private static final String ALPHABET = " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    interface Body {
        void run() throws Exception;
    }

    private PhotoTests() {
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * A PNG of one line of text in the colour code, 24 pixels a character and 40 high; {@code sideways} stores it
     * turned a quarter to the left, as a camera sensor does.
     */
    static File picture(File dir, String text, boolean sideways) throws IOException {
        int width = text.length() * 24;
        BufferedImage image = new BufferedImage(sideways ? 40 : width, sideways ? width : 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < 40; y++) {
                int code = ALPHABET.indexOf(text.charAt(x / 24));
                boolean ink = x % 24 >= 4 && x % 24 < 20 && y >= 8 && y < 32;
                int rgb = ink ? ((code >> 4) * 85) << 16 | ((code >> 2 & 3) * 85) << 8 | (code & 3) * 85 : 0xffffff;
                if (sideways) {
                    image.setRGB(y, width - 1 - x, rgb);
                } else {
                    image.setRGB(x, y, rgb);
                }
            }
        }
        File file = new File(dir, text.replace(' ', '_') + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Points the JVM's http proxy at a closed port while {@code body} runs: no server answers. */
    static void withoutServer(Body body) throws Exception {
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        try {
            body.run();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }
}
