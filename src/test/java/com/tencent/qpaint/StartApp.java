/*
 * Starts the app the way a launcher would. It asks the package manager for this package's
 * ACTION_MAIN / CATEGORY_LAUNCHER activity, loads that class, takes it through setup and idles the
 * main looper. It then requires that the activity has not finished, draws its decor view into an
 * ARGB bitmap with native graphics, and writes it as a PNG to a path relative to the working
 * directory.
 */
package com.tencent.qpaint;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * The start command (README): plays the host's part and no more. It resolves the manifest's
 * launcher activity through the package manager, takes it through its lifecycle under
 * Robolectric and writes a PNG of its window to target/launcher.png. It fails when the launcher
 * does not start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when no activity in this package matches, which the next
        // assertion reports.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no launcher activity in the manifest", info);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);

        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Runs work the activity posted during setup, so a launcher that finishes itself in a
        // posted step is caught by the next assertion.
        ShadowLooper.idleMainLooper();
        assertFalse("the launcher finished at start", activity.isFinishing());

        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this step also needs the window to have
        // been laid out during setup.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File out = new File("target/launcher.png");
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Launcher " + info.activityInfo.name + " started; window written to " + out.getAbsolutePath());
    }
}
