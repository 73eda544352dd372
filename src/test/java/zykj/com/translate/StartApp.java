package zykj.com.translate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import cloudgateway.CloudGateway;
import webservices.WebServices;
import zykj.com.translate.activity.MainActivity2;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), not a test: launches MainActivity2 as the launcher does, on Robolectric with the
 * web-services stand-in and the speech cloud gateway stand-in running, prints what the screen shows and writes it
 * to target/start-screen.png.
 * The normal test run leaves it out (pom.xml); {@code -Dtest=StartApp} runs it, and {@code -Dtab=discovery} (or
 * dictionary, column, personal) opens that tab first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        WebServices.start();
        // the speech cloud's settings point at the gateway stand-in (on loopback)
        zykj.com.translate.Config.NUANCE_HOST = CloudGateway.host();
        zykj.com.translate.Config.NUANCE_PORT = CloudGateway.start();
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        String tab = System.getProperty("tab");
        if (tab != null) {
            activity.findViewById(activity.getResources().getIdentifier("rb_" + tab, "id", activity.getPackageName()))
                    .performClick();
        }
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screen written to " + png.getPath() + " ===");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String line = null;
        if (view instanceof CompoundButton) {
            line = (((CompoundButton) view).isChecked() ? "(*) " : "( ) ") + ((TextView) view).getText();
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = ((TextView) view).getText().toString();
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            line = "[image]";
        }
        if (line != null) {
            System.out.println(indent + line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), line == null ? indent : indent + "  ");
            }
        }
    }
}
