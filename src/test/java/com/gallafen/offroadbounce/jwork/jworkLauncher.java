package com.gallafen.offroadbounce.jwork;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric is the host that starts the game, as a device would. It runs the engine
 * until the main menu is built, writes what the screen shows to target/screen.png and prints which
 * screen it reached. Run by the README's start command, outside the default test run. It never
 * destroys the activity, whose onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class jworkLauncher {
    @Test
    public void start() throws Exception {
        // setup() only posts the engine's first frame, so the menu is built only as the loop below
        // runs the main looper.
        jworkNativeActivity game = Robolectric.buildActivity(jworkNativeActivity.class).setup().get();
        // Gives up after 500 rounds and still writes the shot. Each round sleeps 5 ms of real time
        // for the game's Timer threads and runs 16 ms of looper time.
        for (int i = 0; i < 500 && game.menuLayer == null; ++i) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // the popup's content is drawn as the screen shows it
        View screen = game.contentView;
        // The view is measured and laid out at the screen's size here, so that it fills the w by h
        // bitmap.
        int w = (int) game.scrW, h = (int) game.scrH;
        screen.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; without a target folder there the stream
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + (game.menuLayer != null ? "main menu" : "loading screen")
                + ", written to target/screen.png");
    }
}
