package zykj.com.translate;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import webservices.WebServices;
import zykj.com.translate.activity.MainActivity2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app the way its launcher does, with the web-services stand-in running. */
final class TestApp {
    private TestApp() {
    }

    /** Process-wide state a fresh start of the app has. */
    static void reset() {
        WebServices.start();
        Config.ACCESS_TOKEN = null;
        Config.SHOW_GDT_YUANSHENG = null;
        Config.SHOU_PRAISE = "1";
        TranslateApp.translate_times = 0;
        TranslateApp.interval_times = System.currentTimeMillis();
    }

    static ActivityController<MainActivity2> start() {
        return Robolectric.buildActivity(MainActivity2.class).setup();
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds (network answers arrive on other threads). */
    static void waitUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, 10000, condition);
    }

    /** Lays the list out tall enough to hold every row and returns the row views in order. */
    static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
