/*
 * Starts the launcher activity inside a Robolectric JVM test with native graphics, so real layout
 * and drawing happen. It then dumps every visible on-screen text to standard output and saves a
 * PNG of the whole window. The calls must run in order: TestHost first, then activity setup, then
 * a wait for image loading, and only then the text walk and the draw.
 */
package com.normevo.store805;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): runs the launcher under Robolectric with the shipped store data, or the file
 * named by -Dstore.data, prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1100dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Done before buildActivity, because setup() drives the activity through create, start and
        // resume in one call.
        TestHost.registerService();
        MainMenuTypeThree activity = Robolectric.buildActivity(MainMenuTypeThree.class).setup().get();
        // Picasso loads the images on its own threads and hands them over in timed batches: give it
        // a moment of real and of Robolectric's time, then draw.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The decor view holds the whole window, including the action bar, so both the dump and
        // the picture cover everything shown.
        View root = activity.getWindow().getDecorView();
        System.out.println("---- " + activity.getTitle() + " ----");
        print(root);
        // The size comes from layout. The qualifiers set a 360 by 1100 dp screen at xhdpi, which
        // is about 720 by 2200 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory. FileOutputStream throws if the
        // target folder does not exist.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first in child order. A view that is not VISIBLE is skipped together with all its
     * children, so hidden texts never print. Empty texts are left out.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
