/*
 * Exercises GetKeyUtils with WebServices.start() called before each test and the static Config
 * keys blanked. A success must stash the app id in SPUtils and Config and reset the usage count,
 * and a key that is used up or failed must be replaced by another one. A refused or unreachable
 * request must call error and store nothing. Both callbacks write into answer, which await polls
 * while running the main looper, then clears, so every GetKeyUtils call must be followed by
 * exactly one await before the next.
 */
package zykj.com.translate.utils;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import webservices.WebServices;
import zykj.com.translate.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The key gate the translators call: what each method stores and which callback it gives. */
@RunWith(RobolectricTestRunner.class)
public class GetKeyUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written only by the callbacks; null means no callback has come since the last await cleared
     * it.
     */
    private String answer;

    private final GetKeyUtils.MCallBck callBck = new GetKeyUtils.MCallBck() {
        @Override
        public void back() {
            // Looper.myLooper() is null on a thread without a looper, so any thread but the main
            // one gives "other"; every test expects "main", so GetKeyUtils must post back to the
            // main thread.
            answer = "back on " + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "other");
        }

        @Override
        public void error() {
            answer = "error";
        }
    };

    @Before
    public void setUp() {
        WebServices.start();
        // Config fields are static and outlive a test, so they are blanked here; the last
        // assertion of the second test relies on BAIDU_APP_ID still being "" after the failures.
        Config.BAIDU_APP_ID = "";
        Config.BAIDU_APP_SECRET = "";
    }

    private String await() throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep, about ten seconds; each round idles the main
        // looper so callbacks posted to it run, since Robolectric does not run them on its own
        // while the test thread waits.
        for (int i = 0; i < 1000 && answer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (answer == null) {
            fail("no callback");
        }
        String result = answer;
        // Cleared so the next await cannot return this same answer again.
        answer = null;
        return result;
    }

    @Test
    public void aNewKeyIsKeptWithItsLimitAndAFreshCount() throws Exception {
        // A nonzero count set beforehand; the "0" asserted below proves haveNoKey resets it rather
        // than leaving it alone.
        SPUtils.putString(context, "baidufanyiCount", "37");
        GetKeyUtils.haveNoKey(context, callBck);
        assertEquals("back on main", await());
        String first = SPUtils.getString(context, "baiduAppId");
        assertEquals(first, Config.BAIDU_APP_ID);
        assertNotEquals("", Config.BAIDU_APP_SECRET);
        assertEquals("0", SPUtils.getString(context, "baidufanyiCount"));
        // The limit comes back as a string; below, limit + 5 used characters is over it and 10 is
        // under it, which picks the used-up and the failed-under-limit cases.
        int limit = Integer.parseInt(SPUtils.getString(context, "baidufanyiLimit"));

        // a used-up key is exchanged for another one
        GetKeyUtils.keyRestLengthLess(context, first, limit + 5, limit, callBck);
        assertEquals("back on main", await());
        String second = SPUtils.getString(context, "baiduAppId");
        assertNotEquals(first, second);
        assertEquals(second, Config.BAIDU_APP_ID);

        // so is a key that failed under its limit
        GetKeyUtils.keyUnavailable(context, second, 10, limit, callBck);
        assertEquals("back on main", await());
        assertNotEquals(second, SPUtils.getString(context, "baiduAppId"));
    }

    @Test
    public void refusedOrUnansweredRequestsCallErrorAndKeepNothing() throws Exception {
        // a key with characters left is not exchanged as used up
        GetKeyUtils.keyRestLengthLess(context, "20190518000301", 10, 1000, callBck);
        // 10 of 1000 used is not used up, so this must be refused with error and must leave no app
        // id stored.
        assertEquals("error", await());
        assertNull(SPUtils.getString(context, "baiduAppId"));

        String port = System.getProperty("http.proxyPort");
        // Port 0 takes a free port, and closing the socket at the end of this try leaves nothing
        // listening there, so a connection made through the proxy on that port is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            GetKeyUtils.haveNoKey(context, callBck);
            assertEquals("error", await());
            // Both requests run while the proxy port is dead and each must end in error; the
            // property is put back in finally even if an assertion fails.
            GetKeyUtils.getOCRAppId(context, "", callBck);
            assertEquals("error", await());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // Nothing may have been stored by any failed request, neither the translation key nor the
        // OCR key.
        assertNull(SPUtils.getString(context, "baiduAppId"));
        assertNull(SPUtils.getString(context, "OCRAppId"));
        assertEquals("", Config.BAIDU_APP_ID);
    }
}
