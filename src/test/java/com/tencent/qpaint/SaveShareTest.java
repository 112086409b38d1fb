/*
 * Opens the editor on a solid-colour 300x200 PNG, draws a three-point doodle stroke across it,
 * then presses save or one of the four share entries. Each test checks what lands in the public
 * Pictures directory, the fake media store, the toasts and the started Intents. AsyncTask work is
 * forced to run on the calling thread, so the file is already written when the click returns, but
 * the task's result is still delivered through the main looper; that is why every click and share
 * idles it. Installed share targets are faked with the shadow package manager, a missing network
 * with the shadow connectivity manager, and an unresolvable Intent with checkActivities.
 */
package com.tencent.qpaint;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.element.Brush;
import com.tencent.qpaint.testing.FakeMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Save and the four shares, from the editor's buttons with a picture open and a doodle drawn on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {
    /**
     * Opaque fill colour of the test picture; the save test needs at least one pixel of the saved
     * file equal to it exactly, which holds because the PNG round trip is lossless.
     */
    private static final int PICTURE = 0xFF2040C0;
    private final Application app = RuntimeEnvironment.getApplication();
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    private MainActivity activity;
    /**
     * Event clock in milliseconds, raised by 20 on every touch so the stroke's events carry
     * strictly increasing times.
     */
    private long time;

    @Before
    public void setUp() throws IOException {
        FakeMediaStore.install();
        // The background write runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        File png = new File(app.getCacheDir(), "picture.png");
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(PICTURE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("uri", png.getPath())).setup().get();
        QPaintView view = (QPaintView) activity.findViewById(R.id.sv_pic);
        // The SurfaceHolder callbacks are called directly, with the view's own laid-out size, so
        // the view is set up as if its surface existed before anything is drawn.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        idle();
        // A doodle across the middle of the picture, still open when a button is pressed.
        click(R.id.iv_doodle);
        // The stroke goes down at 30% of the width, bends 10 px lower at the middle and ends at
        // 70%, a short line through the centre of the view that lies over the picture.
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * 0.3f, y);
        touch(view, MotionEvent.ACTION_MOVE, view.getWidth() * 0.5f, y + 10);
        touch(view, MotionEvent.ACTION_MOVE, view.getWidth() * 0.7f, y);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() * 0.7f, y);
        idle();
    }

    private void touch(QPaintView view, int action, float x, float y) {
        time += 20;
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        // One pointer, down time 0, the running clock as event time, precision 1 on both axes and
        // a touchscreen source, so the view treats it as an ordinary finger touch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 1, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Opens the share menu first and then clicks the entry in the newest popup window; without the
     * first click, getLatestPopupWindow would return an older popup or none.
     */
    private void share(int id) {
        click(R.id.iv_top_share_menu);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle();
    }

    /**
     * Registers a package with only its name and version code; the Moments test relies on a second
     * install of the same name replacing the first.
     */
    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Fails unless the Pictures directory exists and holds exactly one file, which is returned as
     * the saved picture.
     */
    private File written() {
        File[] files = pictures.listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        return files[0];
    }

    private String text(int res) {
        return app.getString(res);
    }

    @Test
    public void saveCommitsTheDoodleWritesThePictureAndAddsItToTheMediaStore() {
        // After setup's stroke, paintConfig holds the still-open doodle as a Brush; its identity
        // is compared after saving.
        Brush brush = (Brush) activity.paintConfig;
        click(R.id.iv_save);
        // Committed once: it is ended, and the next stroke goes into a fresh brush.
        assertFalse(brush.isDrawing());
        assertNotSame(brush, activity.paintConfig);

        File file = written();
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        boolean picture = false, doodle = false;
        // Scans every pixel for the exact picture colour and for a strongly red, low-blue one.
        // PICTURE has red 0x20 (32) and blue 0xC0 (192), so it can never meet the doodle test, and
        // only drawn stroke pixels can.
        for (int x = 0; x < saved.getWidth(); x++) {
            for (int y = 0; y < saved.getHeight(); y++) {
                int c = saved.getPixel(x, y);
                picture |= c == PICTURE;
                doodle |= Color.red(c) > 150 && Color.blue(c) < 100;
            }
        }
        assertTrue("picture kept", picture);
        assertTrue("doodle drawn into the file", doodle);
        assertEquals(text(R.string.toast_save_succeed), ShadowToast.getTextOfLatestToast());
        // The save button must be enabled again once the task has reported back; the failure test
        // checks the same.
        assertTrue(activity.findViewById(R.id.iv_save).isEnabled());
        // Looks up the media store row whose DATA column equals the saved file's path; a count of
        // exactly 1 means the file was inserted once.
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + " = ?", new String[]{file.getPath()}, null)) {
            assertEquals(1, row.getCount());
        }
    }

    @Test
    public void saveThatCannotWriteToastsTheFailure() throws IOException {
        // Pictures is a folder no one may create files in.
        Path storage = Files.createDirectory(new File(app.getCacheDir(), "storage").toPath());
        // Pointing the public storage root at this folder makes the app's save resolve its
        // Pictures directory to the symbolic link, so the write fails and the failure path runs.
        Files.createSymbolicLink(storage.resolve(Environment.DIRECTORY_PICTURES), Paths.get("/proc"));
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);

        click(R.id.iv_save);

        assertEquals(text(R.string.toast_save_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.iv_save).isEnabled());
    }

    @Test
    public void shareMenuOpensClosesAndNeedsTheNetwork() {
        click(R.id.iv_top_share_menu);
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        click(R.id.iv_arrow);
        assertFalse(menu.isShowing());

        // With no active network, each of the four entries must only toast the no-network text;
        // the toast is reset first so that each assertion sees the toast of the entry just
        // pressed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        for (int id : new int[]{R.id.top_tv_share_to_wechat, R.id.top_tv_share_to_friends, R.id.top_tv_share_to_qq,
                R.id.top_tv_share_to_wework}) {
            ShadowToast.reset();
            share(id);
            assertEquals(text(R.string.err_no_network), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        // Passes if Pictures is absent or empty, proving that no share without a network saved
        // anything.
        assertFalse(pictures.exists() && pictures.listFiles().length > 0);
    }

    @Test
    public void sharesToAbsentAppsOpenTheirStorePages() {
        // Without the target apps installed, each entry must open a web page with ACTION_VIEW
        // instead of sharing; each started Intent is consumed in turn.
        share(R.id.top_tv_share_to_wechat);
        assertEquals("http://a.app.qq.com/o/dom/detail/index.jsp?pkgname=com.tencent.mm",
                shadowOf(app).getNextStartedActivity().getDataString());
        share(R.id.top_tv_share_to_qq);
        assertEquals("http://a.app.qq.com/o/dom/detail/index.jsp?pkgname=com.tencent.mobileqq",
                shadowOf(app).getNextStartedActivity().getDataString());
        share(R.id.top_tv_share_to_wework);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://admin.wework.qq.com/d/AxpJCA", store.getDataString());

        // Nothing can open the store page: the app's name is toasted instead.
        shadowOf(app).checkActivities(true);
        share(R.id.top_tv_share_to_wechat);
        assertEquals(text(R.string.wx_uninstall), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatGetsThePictureForChatAndMoments() {
        // This version code is accepted for both chat (scene 0) and Moments (scene 1); the lower
        // one installed below must be refused for Moments.
        install("com.tencent.mm", 0x21020001);
        share(R.id.top_tv_share_to_wechat);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", chat.getPackage());
        assertEquals(0, chat.getIntExtra("wx_scene", -1));
        assertEquals(written().getPath(), chat.getStringExtra("wx_image_path"));
        // Whatever the picture's aspect, the thumbnail bytes must decode to an image whose longer
        // side is 100 px.
        byte[] thumbData = chat.getByteArrayExtra("wx_thumb_data");
        Bitmap thumb = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
        assertEquals(100, Math.max(thumb.getWidth(), thumb.getHeight()));

        share(R.id.top_tv_share_to_friends);
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("wx_scene", -1));

        // A WeChat too old for Moments.
        install("com.tencent.mm", 0x21020000);
        share(R.id.top_tv_share_to_friends);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(text(R.string.wx_supprot_timeline), ShadowToast.getTextOfLatestToast());
        // The dialog the share showed must be closed again after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareOfAVanishedFileSaysSo() {
        install("com.tencent.mm", 0x21020001);
        install("com.tencent.mobileqq", 1);
        // The file is gone by the time the share gets its result.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
                assertTrue(written().delete());
            }
        });
        for (int id : new int[]{R.id.top_tv_share_to_wechat, R.id.top_tv_share_to_qq}) {
            ShadowToast.reset();
            share(id);
            // Only the toast's prefix is compared, because more text may follow the message.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(text(R.string.send_img_file_not_exist)));
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /**
     * Polls for a started activity for about five seconds without running the main looper, and
     * returns null if none came.
     */
    private Intent waitForStart() throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void qqGetsThePictureAndItsErrorIsToasted() throws InterruptedException {
        install("com.tencent.mobileqq", 1);
        share(R.id.top_tv_share_to_qq);
        Intent qq = waitForStart();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        // The QQ Intent must carry the saved file's path and req_type 5.
        assertEquals(5, qq.getIntExtra("req_type", 0));
        assertEquals(written().getPath(), qq.getStringExtra("imageLocalUrl"));

        // QQ can't take it: the SDK's error comes back as message 200 and is toasted.
        shadowOf(app).checkActivities(true);
        share(R.id.top_tv_share_to_qq);
        String failed = text(R.string.toast_share_fail) + " : QQ can't take the request";
        // Idles the looper in each round so the posted message can be handled, and gives up after
        // about five seconds, leaving the final assertEquals to report the last toast.
        for (int i = 0; i < 500 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weworkGetsThePictureFromTheMediaStore() {
        // The share must reference the picture by a content Uri, not by its path; querying that
        // Uri's DATA column must yield the saved file, which proves it was inserted into the media
        // store first.
        install("com.tencent.wework", 1);
        share(R.id.top_tv_share_to_wework);
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.wework", send.getPackage());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (Cursor row = app.getContentResolver().query(stream, new String[]{MediaStore.Images.Media.DATA}, null,
                null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(written().getPath(), row.getString(0));
        }
    }
}
