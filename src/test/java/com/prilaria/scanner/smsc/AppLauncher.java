/*
 * Starts MainActivity under Robolectric with the phone qualifiers, or with tablet ones when the
 * app.tablet system property is true. It lets queued main-looper work run, prints the visible view
 * tree and saves the drawn window as a PNG under target/screenshots.
 */
package com.prilaria.scanner.smsc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Not a test (no *Test name): run by {@link StartApp} to start the app, print its screen and write a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        boolean tablet = Boolean.getBoolean("app.tablet");
        // Must come before buildActivity, so the activity inflates its resources for the landscape
        // tablet configuration.
        if (tablet) RuntimeEnvironment.setQualifiers("sw600dp-w1024dp-h600dp-land-mdpi");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup, so the dump and the picture show the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        dump(decor, "");
        // The bitmap is sized from the laid-out decor; the phone qualifiers, at xhdpi density 2,
        // give a 720x1280-pixel screen.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + (tablet ? "app-start-tablet" : "app-start") + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        // An invisible or gone view is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight()
                + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
        if (v instanceof ViewGroup) {
            // Each level nests two more spaces, so the printout reads as a tree.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
