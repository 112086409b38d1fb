/*
 * Tests ImageDbChangeListener, the service that watches the fake media store. The gallery starts
 * it, and on each store change it looks at the newest image, posting a notification only when that
 * image is a screenshot it has not announced before. Notifications are read through the shadow
 * notification manager, and the saved Intent of a notification's content PendingIntent shows what
 * a tap opens. Store changes reach the service through the main looper, so each change is followed
 * by idling it.
 */
package com.tencent.qpaint;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.tencent.qpaint.gallery.GalleryActivity;
import com.tencent.qpaint.testing.FakeMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The screenshot monitor: started by the home screen, it announces each new screenshot once. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotMonitorTest {
    /**
     * A screenshot path that exists only as a row in the fake store; nothing is written to disk.
     */
    private static final String SHOT = "/sdcard/Pictures/Screenshots/Screenshot_20240101-120000.png";

    private final Application app = RuntimeEnvironment.getApplication();
    private FakeMediaStore store;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        store = FakeMediaStore.install();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
    }

    @Test
    public void homeStartsMonitorAndScreenshotNotificationOpensEditor() {
        Robolectric.buildActivity(GalleryActivity.class).setup();
        // The gallery's start request is captured, and the service is then built from that same
        // Intent, so it runs exactly as the gallery asked.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ImageDbChangeListener.class.getName(), start.getComponent().getClassName());
        // Starts the command with flags 0 and start id 1.
        Robolectric.buildService(ImageDbChangeListener.class, start).create().startCommand(0, 1);

        store.addImage(SHOT, "2", "Screenshots", 3000000L, 0, 0);
        ShadowLooper.idleMainLooper();
        // The announcement is expected under notification id 0, and tapping it must open the
        // editor with the screenshot path under "uri_screenshot".
        Notification notification = notifications.getNotification(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(SHOT, open.getStringExtra("uri_screenshot"));
    }

    @Test
    public void onlyANewScreenshotIsAnnounced() {
        Robolectric.buildService(ImageDbChangeListener.class).create().startCommand(0, 1);
        // A camera photo changes the store but is not a screenshot, so nothing may be posted.
        store.addImage("/sdcard/DCIM/Camera/IMG_20240101.jpg", "1", "Camera", 1000000L, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications.size());

        // Its date is later than the camera photo's, so the screenshot becomes the newest image
        // and is announced once.
        store.addImage(SHOT, "2", "Screenshots", 2000000L, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, notifications.size());

        // The store changes again while that screenshot is still the newest picture.
        manager.cancelAll();
        // A change with no new row: the newest image is the same screenshot, already announced.
        // Because cancelAll cleared the first notification, a count of 0 proves nothing was posted
        // again.
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications.size());
    }

    @Test
    public void homeDoesNotStartMonitorWhenPrefOffOrAlreadyRunning() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With the preference off, opening home must start no service; commit writes the value at
        // once, before the activity reads it.
        prefs.edit().putBoolean("screenshot_monitor", false).commit();
        Robolectric.buildActivity(GalleryActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean("screenshot_monitor", true).commit();
        // With the preference on but the activity manager reporting the service as running by its
        // component name, home must again start nothing.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ImageDbChangeListener.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        Robolectric.buildActivity(GalleryActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
