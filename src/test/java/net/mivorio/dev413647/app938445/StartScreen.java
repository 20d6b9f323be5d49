/*
 * Launches the activity named by the screen property through a ScreenDriver and waits until its
 * list has rows. It can tap one row, then renders the whole window into a PNG under target. The
 * driver's host advances time between steps, so the image shows the state after those pauses.
 */
package net.mivorio.dev413647.app938445;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches one screen under Robolectric, as the host, and writes a PNG of its
 * window to target/. Not a test (surefire's default includes skip it):
 * mvn -q test -Dtest=StartScreen -Dscreen=Audio500664 [-Dplay=0]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartScreen {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio500664");
        // The name is resolved in this class's own package. An unknown name throws
        // ClassNotFoundException, and the generic cast is not checked here.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
        ScreenDriver<? extends Activity> driver = new ScreenDriver<>(screen);
        // A playlist manager may still be loading or expanding the playlist on its own thread.
        driver.host.pumpUntil(() -> driver.rowCount() > 0);
        String play = System.getProperty("play");
        if (play != null) {
            // The play value is a row index parsed as an int, and a non-numeric value throws
            // NumberFormatException.
            driver.tapRow(Integer.parseInt(play));
            driver.advance(1000);
        }
        driver.advance(100);

        View root = driver.activity.getWindow().getDecorView().getRootView();
        // The bitmap takes its size from the decor view's laid-out dimensions, and a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory is not created here, so it must already exist.
        File png = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + " drawn to " + png.getAbsolutePath());
    }
}
