/*
 * Exercises BrowserActivity against a fake store of three PNGs: two tall camera pictures two
 * minutes apart, and a wide screenshot from the day before. AsyncTask work runs inline, and the
 * helpers idle the main looper so loaded results reach the views. The tests read the photo list's
 * group rows (a header followed by lines of image views), the bucket drawer, the preview pager and
 * the result set on finish. One test starts the browser from the editor's album button and feeds
 * the picked result back to it.
 */
package com.tencent.qpaint.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.MainActivity;
import com.tencent.qpaint.QPaintView;
import com.tencent.qpaint.testing.FakeMediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The album browser as the editor and home start it: recent pictures, buckets, preview and pick. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Paths of the three pictures; camera2 is the newest and the screenshot the oldest, as set by
     * the dates below.
     */
    private String camera1, camera2, screenshot;

    @Before
    public void threePictures() throws Exception {
        // BucketLoadTask queries at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        FakeMediaStore store = FakeMediaStore.install();
        camera1 = picture("c1.png", 30, 40);
        camera2 = picture("c2.png", 30, 40);
        screenshot = picture("s.png", 60, 20);
        // Camera: two pictures two minutes apart on May 2nd; Screenshots: one the day before.
        store.addImage(screenshot, "shots", "Screenshots", time(1, 9, 0), 0, 0);
        store.addImage(camera1, "cam", "Camera", time(2, 10, 0), 0, 0);
        store.addImage(camera2, "cam", "Camera", time(2, 10, 2), 0, 0);
    }

    @Test
    public void opensOnRecentPicturesInGroupsAndBackCancels() {
        BrowserActivity activity = start();
        assertEquals("最近照片", activity.titleBar.getText().toString());
        assertEquals(BrowserActivity.PageType.PAGE_RECENT, activity.pageType);
        ListView list = (ListView) activity.findViewById(R.id.photo_list);
        // Two rows, not three: the two camera pictures fall into one group and the screenshot into
        // another.
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: the camera pair, then the screenshot (header + one line of images).
        assertEquals(2, images(list.getChildAt(0)));
        assertEquals(1, images(list.getChildAt(1)));

        // With no preview open, Back must finish the activity with RESULT_CANCELED.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void drawerListsBucketsAndChoosingOneShowsItsPictures() {
        BrowserActivity activity = start();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View drawer = activity.findViewById(R.id.content_frame);
        // The switch button opens the drawer; drawFrames lets its animation finish so that
        // isDrawerOpen reports the final state.
        activity.findViewById(R.id.switch_btn).performClick();
        drawFrames(activity);
        assertTrue(drawerLayout.isDrawerOpen(drawer));
        assertEquals("相册", activity.titleBar.getText().toString());
        assertTrue(activity.bucketFragment.isAdded());

        // Recent first, then the newest bucket.
        ListView buckets = (ListView) activity.bucketFragment.getView();
        // Three entries: the recent pseudo-bucket first, then Camera, whose cover is its newest
        // picture (camera2), then Screenshots.
        assertEquals(3, buckets.getAdapter().getCount());
        assertEquals(BrowserActivity.RECENT_ID, ((BucketInfo) buckets.getAdapter().getItem(0)).getId());
        assertEquals("Camera", ((BucketInfo) buckets.getAdapter().getItem(1)).getName());
        assertEquals(camera2, ((BucketInfo) buckets.getAdapter().getItem(1)).getCoverPath());

        // Clicks position 2 with id 2, the Screenshots bucket; the drawer must close and the list
        // switch to that single album.
        buckets.performItemClick(buckets.getChildAt(2), 2, 2);
        drawFrames(activity);
        assertFalse(drawerLayout.isDrawerOpen(drawer));
        assertEquals(BrowserActivity.PageType.PAGE_SINGLE_ALBUM, activity.pageType);
        assertEquals("Screenshots", activity.titleBar.getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.photo_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, images(list.getChildAt(0)));
    }

    @Test
    public void longPressOnARecentPictureOffersItsBucket() {
        BrowserActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.photo_list);
        // Row 1 is the screenshot group; its child 0 is the header and child 1 the line of images,
        // whose first child is the screenshot.
        View screenshotImage = ((ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(1)).getChildAt(0);
        assertTrue(screenshotImage.performLongClick());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("打开相册：Screenshots", ((TextView) popup.getContentView()).getText().toString());
        popup.getContentView().performClick();
        assertFalse(popup.isShowing());
        assertEquals(BrowserActivity.PageType.PAGE_SINGLE_ALBUM, activity.pageType);
        assertEquals("Screenshots", activity.titleBar.getText().toString());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void tapOpensPreviewBackLeavesItAndSelectReturnsThePicture() {
        BrowserActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.preview_pager);
        // Index 1, counted newest first over all groups, is camera1, so the pager must open on
        // item 1.
        tapPicture(activity, 1);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(1, pager.getCurrentItem());
        // Back while the preview is showing only hides the pager and keeps the activity alive.
        activity.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());
        assertFalse(activity.isFinishing());

        tapPicture(activity, 1);
        // Pager pages are tagged with their position; the select button on page 1 must finish with
        // RESULT_OK and camera1's path under "uri".
        pager.findViewWithTag(1).findViewById(R.id.image_selected_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(camera1, shadowOf(activity).getResultIntent().getStringExtra("uri"));
    }

    @Test
    public void editorAlbumButtonOpensThePickedPicture() {
        // Started without a "uri" extra, the editor loads the newest picture, camera2 at 30x40, so
        // its bitmap is taller than it is wide.
        MainActivity editor = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        QPaintView paintView = (QPaintView) editor.findViewById(R.id.sv_pic);
        // It opens on the newest picture, a tall one from the camera.
        assertTrue(paintView.getPicInfo().bitmap.getWidth() < paintView.getPicInfo().bitmap.getHeight());
        editor.findViewById(R.id.iv_local_album).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(BrowserActivity.class.getName(), started.intent.getComponent().getClassName());

        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The screenshot is the oldest picture: last in the recent list.
        tapPicture(browser, 2);
        ViewPager pager = (ViewPager) browser.findViewById(R.id.preview_pager);
        pager.findViewWithTag(2).findViewById(R.id.image_selected_button).performClick();
        // Hands the browser's result code and Intent to the editor as its activity result; the
        // editor must then show the wide screenshot.
        shadowOf(editor).receiveResult(started.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(paintView.getPicInfo().bitmap.getWidth() > paintView.getPicInfo().bitmap.getHeight());
    }

    private BrowserActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("single", true);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    // Taps the index-th picture of the list, counted over all groups.
    private static void tapPicture(BrowserActivity activity, int index) {
        ListView list = (ListView) activity.findViewById(R.id.photo_list);
        for (int row = 0; row < list.getChildCount(); ++row) {
            ViewGroup group = (ViewGroup) list.getChildAt(row);
            for (int i = 0; i < group.getChildCount(); ++i) {
                if (group.getChildAt(i) instanceof ViewGroup) {
                    ViewGroup line = (ViewGroup) group.getChildAt(i);
                    if (index < line.getChildCount()) {
                        line.getChildAt(index).performClick();
                        ShadowLooper.idleMainLooper();
                        return;
                    }
                    index -= line.getChildCount();
                }
            }
        }
        throw new AssertionError("no such picture");
    }

    // Robolectric draws no frames: the test draws the window so that the drawer slides to its end.
    private static void drawFrames(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; ++i) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            window.draw(canvas);
        }
    }

    /**
     * Sums the children of every ViewGroup child of a group row, so the header and any other plain
     * view are not counted as images.
     */
    private static int images(View groupView) {
        int count = 0;
        ViewGroup group = (ViewGroup) groupView;
        for (int i = 0; i < group.getChildCount(); ++i) {
            if (group.getChildAt(i) instanceof ViewGroup) {
                count += ((ViewGroup) group.getChildAt(i)).getChildCount();
            }
        }
        return count;
    }

    /**
     * clear() zeroes seconds and milliseconds, so times differ only by the given day, hour and
     * minute, in the default time zone.
     */
    private static long time(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MAY, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    /**
     * Writes a blank RGB PNG of the given size; the tall and wide shapes let the editor test tell
     * a camera picture from the screenshot.
     */
    private String picture(String name, int width, int height) throws Exception {
        File file = folder.newFile(name);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }
}
