/*
 * Runs the home gallery under Robolectric against a fake media store that holds two blank PNGs
 * from a temporary folder. Setup registers the two pictures with different dates, launches the
 * activity and polls until the list shows both rows, so every test starts with the newer picture
 * at position 0 and the older at position 1. The tests then check which Intent a tap, a long press
 * and the bottom bar's returned result each start. They also check that Back finishes the activity
 * only through the positive button of its confirmation dialog.
 */
package com.tencent.qpaint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.browser.BrowserActivity;
import com.tencent.qpaint.gallery.GalleryActivity;
import com.tencent.qpaint.testing.FakeMediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home: the device's pictures newest first, a picture opens the editor, Back asks before quitting. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * File paths of the two pictures; which one counts as older is decided only by the date passed
     * to addImage below, not by the files themselves.
     */
    private String older, newer;
    private GalleryActivity activity;
    private RecyclerView list;

    @Before
    public void launchWithTwoPictures() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        older = picture("old.png");
        newer = picture("new.png");
        // Only the order of the two dates matters: 2000000 is later than 1000000, so the newer
        // picture must sort first in the list.
        store.addImage(older, "1", "Camera", 1000000L, 0, 0);
        store.addImage(newer, "1", "Camera", 2000000L, 0, 0);
        activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.horizontal_recycler_view);
        // GalleryLoadTask queries on a background thread and fills the list on the main one.
        for (int i = 0; i < 500 && list.getChildCount() < 2; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void tapOpensEditorOnThatPictureAndBackQuitsOnlyOnConfirm() {
        // With the list newest first, child 1 is the older picture, so the editor must be started
        // with the older path under "uri".
        list.getChildAt(1).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(older, editor.getStringExtra("uri"));

        // The first Back shows the confirmation dialog, and its negative button must leave the
        // activity running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出吗?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        // Back again opens a new dialog, which is why the latest dialog is fetched a second time
        // rather than reusing the dismissed one.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newestFirstLongPressAndAlbumResultOpenEditor() {
        View first = list.getChildAt(0);
        // performLongClick returns true only when a long-click listener handled the press, so this
        // also checks that one is set.
        assertTrue(first.performLongClick());
        assertEquals(newer, shadowOf(activity).getNextStartedActivity().getStringExtra("uri"));

        // The bottom bar must start the browser for a result, in single mode; receiveResult then
        // plays the browser's reply, and the gallery has to pass the returned path on to the
        // editor.
        activity.findViewById(R.id.bottom_bar).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent browser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertTrue(browser.getBooleanExtra("single", false));

        shadow.receiveResult(browser, Activity.RESULT_OK, new Intent().putExtra("uri", older));
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(older, editor.getStringExtra("uri"));
    }

    /**
     * Writes a 30x40 blank RGB PNG with desktop ImageIO and returns its path; the content is never
     * inspected, only the file's existence and path.
     */
    private String picture(String name) throws Exception {
        File file = folder.newFile(name);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 40,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }
}
