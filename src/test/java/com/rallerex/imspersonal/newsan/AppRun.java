package com.rallerex.imspersonal.newsan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.server.mediastore.MediaStoreProvider;

/**
 * The start command (.ci/start, not part of the tests): the app on the Phone of .ci/test's network
 * namespace, with the phone's media from stubs/server/data/media, started as the launcher does; follows each activity the app starts, writes
 * target/screens/NN-Activity.png of each screen and prints its texts. A run ends when the app has
 * started nothing for app.wait seconds (default 20).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void phone() throws Exception {
        run();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tablet() throws Exception {
        run();
    }

    private void run() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        for (File f : dir.listFiles())
            f.delete();
        long wait = Long.getLong("app.wait", 20) * 1000, start = System.currentTimeMillis();
        MediaStoreProvider.register(new File("stubs/server/data/media"));
        Activity screen = phone.launch();
        for (int n = 1; screen != null; n++) {
            Intent next = loop(2000);
            System.out.printf("== %.1f s: %s%n", (System.currentTimeMillis() - start) / 1000.0, screen.getClass().getName());
            show(screen, new File(dir, String.format("%02d-%s.png", n, screen.getClass().getSimpleName())));
            if (next == null)
                next = loop(wait);
            screen = next == null ? null : phone.open(next);
        }
    }

    /** Runs the main looper for up to ms, until the app starts an activity (returned). */
    private Intent loop(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(phone.app).getNextStartedActivity();
            if (next != null)
                return next;
        }
        return null;
    }

    private static void show(Activity screen, File png) throws Exception {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   " + png);
        texts(decor);
    }

    private static void texts(View v) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("   " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i));
    }
}
