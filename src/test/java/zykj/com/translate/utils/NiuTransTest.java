/*
 * Exercises NiuTrans.niuTrans, with WebServices.start() called before each test. Each call gets
 * its result or failure recorded as one string that ends with the thread it arrived on. translate
 * clears that string, makes the call, and polls it while idling the main looper until a callback
 * lands.
 */
package zykj.com.translate.utils;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservices.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** NiuTrans: the translation in the target language, the language codes it is given, failures on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class NiuTransTest {
    private String answer;

    private final NiuTrans.ResultCallBack callBack = new NiuTrans.ResultCallBack() {
        @Override
        public void returnResult(String strFrom, String strTo) {
            // The expected strTo shows the target code in brackets before the text, so the test
            // also checks which code NiuTrans sent: "jp" must arrive as "ja".
            answer = strFrom + " -> " + strTo + main();
        }

        @Override
        public void transFailure() {
            answer = "failure" + main();
        }
    };

    private static String main() {
        // A thread without a looper has a null Looper.myLooper(), so it counts as " elsewhere".
        return Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere";
    }

    @Before
    public void setUp() {
        WebServices.start();
    }

    private String translate(String from, String to, String text) throws InterruptedException {
        // Reset before every call so a previous call's answer is not returned as this one's.
        answer = null;
        NiuTrans.niuTrans(from, to, text, callBack);
        // Up to 1000 rounds of 10 ms; idling the main looper each round lets a callback posted
        // there run while the test thread waits.
        for (int i = 0; i < 1000 && answer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (answer == null) {
            fail("no callback");
        }
        return answer;
    }

    @Test
    public void translatesIntoTheTargetLanguageUnderNiuTransCodes() throws Exception {
        assertEquals("你好 -> [en] 你好 on main", translate("zh", "en", "你好"));
        // Baidu's "jp" is NiuTrans's "ja"
        assertEquals("hello -> [ja] hello on main", translate("auto", "jp", "hello"));
    }

    @Test
    public void aRefusedLanguageOrEmptyTextFailsOnTheMainThread() throws Exception {
        // The source code "wyw" is refused, and so is an empty text; both must still reach
        // transFailure on the main thread.
        assertEquals("failure on main", translate("wyw", "en", "学而时习之"));
        assertEquals("failure on main", translate("zh", "en", ""));
    }
}
