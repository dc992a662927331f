/*
 * Runs the app once under Robolectric as a single test. Host starts everything around the app,
 * connects it to a speaker, closes the new-speaker prompt and pumps for two seconds. The test then
 * prints the page chain and, when a track name is shown, that name. It draws the top window into a
 * bitmap saved as target/screen.png. Host.stop runs in finally, so teardown happens even if a step
 * throws.
 */
package com.mi.umi.controlpoint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The program's start (README: mvn -q test -Dtest=AppHost): prints the page that shows and saves the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        Host.start();
        try {
            // The result is not checked: if the launch stops early, the printed page shows where
            // it stopped.
            Host.launchConnected();
            Host.pump(() -> false, 2000);
            View track = Host.view(R.id.playing_audio_name);
            System.out.println("page: " + Host.page() + (track == null ? "" : ", playing: " + ((TextView) track).getText()));
            View v = Host.top().getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            try (OutputStream o = new FileOutputStream("target/screen.png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("screen: target/screen.png");
        } finally {
            Host.stop();
        }
    }
}
