/*
 * Checks application start under Robolectric: AppContext must hold the running Application,
 * startup work must run on the MemoryCacheManager thread and log one line under the
 * StartupListener tag, and a low-RAM device must log none. afterCacheThreadWork posts a marker
 * Runnable behind any queued work and waits for it, so these checks hold only if that thread runs
 * its tasks in posting order.
 */
package com.tencent.qpaint;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.tencent.qpaint.browser.MemoryCacheManager;
import com.tencent.qpaint.util.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The application's start: the shared context and the startup work on the cache thread. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startSetsContextAndRunsStartupWorkOnCacheThread() throws Exception {
        // The cast also fails if AppContext returns something other than a QPaintApplication.
        assertSame(app, (QPaintApplication) AppContext.getContext());
        // The marker reports the name of the thread it ran on, so this shows that post hands work
        // to the thread named "mT" and not the test thread.
        assertEquals("mT", afterCacheThreadWork());
        assertEquals(1, startupLogs());
    }

    @Test
    public void lowRamDeviceSkipsStartupWork() throws Exception {
        // Robolectric already ran onCreate before this test, so low RAM applies only to the second
        // onCreate below.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        // Drains the work from the first start, so the log clear that follows removes its line
        // before onCreate runs again.
        afterCacheThreadWork();
        ShadowLog.clear();
        app.onCreate();
        afterCacheThreadWork();
        assertEquals(0, startupLogs());
    }

    /** Waits until the work already queued on the cache thread is done; returns the thread's name. */
    private static String afterCacheThreadWork() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final String[] thread = new String[1];
        MemoryCacheManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                thread[0] = Thread.currentThread().getName();
                done.countDown();
            }
        });
        // Fails after 10 seconds instead of hanging when the cache thread never runs the marker.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return thread[0];
    }

    private static int startupLogs() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StartupListener")) {
            // Only exact matches count, so a second startup would give 2 and fail the first test.
            if (item.msg.equals("Material cache ready for com.photomark.paint.jing")) {
                count++;
            }
        }
        return count;
    }
}
