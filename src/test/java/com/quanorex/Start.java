package com.quanorex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the phone's launcher opens LaunchActivity; each activity the app opens in turn
 * is followed, and each screen reached is saved as a PNG under target/start. Run only by
 * mvn test -Dtest=Start (its name is outside the tests' default includes).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        File folder = new File("target/start");
        folder.mkdirs();
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        for (int screen = 1; activity != null; screen++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            File picture = new File(folder, screen + "-" + activity.getClass().getSimpleName() + ".png");
            View view = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream stream = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println(activity.getClass().getSimpleName() + " " + picture.getAbsolutePath());

            Intent next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                next = shadowOf(activity).getNextStartedActivity();
            }
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }
}
