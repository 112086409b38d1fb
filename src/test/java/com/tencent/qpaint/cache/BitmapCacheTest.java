/*
 * Checks BitmapCache and PictureCache end to end with native graphics. PNGs written to a temporary
 * folder are passed to display together with an ImageView. A picture appears only after
 * BitmapCache.EXECUTOR has decoded it and the main looper has run what the decode posted, so
 * settle waits for both. trim sends a memory level and waits for the MemoryCacheManager thread,
 * and bitmapOf reads what a view shows. The tests cover thumbnail size, out-of-order loads into a
 * reused view, the disk copy, trimming by level and PictureCache's count limit.
 */
package com.tencent.qpaint.cache;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.tencent.qpaint.browser.MemoryCacheManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCacheTest {
    /**
     * TemporaryFolder creates a new folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The home list's way: the thumbnail comes after the background decode and the main looper. */
    @Test
    public void materialCacheShowsThumbnailAtItsSize() throws Exception {
        // A 600x800 picture comes back as 150x200, a quarter of each side. Pixel (75, 100) is the
        // centre of the thumbnail.
        String path = png(Color.RED, 600, 800);
        ImageView view = new ImageView(app);
        MemoryCacheManager.getInstance().getMaterialCache().display(path, view);
        // Still null right after display, because the decode is not done on the calling thread.
        assertNull(bitmapOf(view));
        settle();
        Bitmap thumbnail = bitmapOf(view);
        assertEquals(150, thumbnail.getWidth());
        assertEquals(200, thumbnail.getHeight());
        assertEquals(Color.RED, thumbnail.getPixel(75, 100));
    }

    @Test
    public void recycledRowShowsItsOwnPictureAndMemoryHitIsAtOnce() throws Exception {
        BitmapCache cache = MemoryCacheManager.getInstance().getMaterialCache();
        String late = png(Color.BLUE, 60, 80), own = png(Color.GREEN, 60, 80);
        ImageView other = new ImageView(app), row = new ImageView(app);
        // Loading own into another view first puts it into memory, so the later request for it is
        // a memory hit.
        cache.display(own, other);
        settle();
        // The row asks for late and then at once for own, as a reused list row does. The memory
        // hit shows own right away, as the very same Bitmap object that other shows.
        cache.display(late, row);
        cache.display(own, row);
        assertNotNull(bitmapOf(row));
        assertSame(bitmapOf(other), bitmapOf(row));
        settle();
        // After the decode of late finishes, the row still shows green, so the stale result does
        // not overwrite the newer request.
        assertEquals(Color.GREEN, bitmapOf(row).getPixel(0, 0));
    }

    @Test
    public void secondCacheReadsTheDiskCopy() throws Exception {
        String path = png(Color.RED, 60, 80);
        ImageView first = new ImageView(app), second = new ImageView(app);
        // diskCache() builds a new BitmapCache on each call with the same "disk_test" directory,
        // so the second cache can only share what the first wrote to disk.
        diskCache().display(path, first);
        settle();
        // Another picture under the same path and time: only the disk copy can still be red.
        long time = new File(path).lastModified();
        write(path, Color.BLUE, 60, 80);
        assertTrue(new File(path).setLastModified(time));
        diskCache().display(path, second);
        settle();
        // Red can only come from the first cache's disk copy, because the file itself is now blue.
        assertEquals(Color.RED, bitmapOf(second).getPixel(0, 0));
    }

    @Test
    public void trimKeepsMostWhileRunningAndRecyclesOnlyUnshownInBackground() throws Exception {
        BitmapCache cache = MemoryCacheManager.getInstance().getMaterialCache();
        String gone = png(Color.RED, 60, 80), kept = png(Color.GREEN, 60, 80);
        ImageView view = new ImageView(app);
        cache.display(gone, view);
        settle();
        Bitmap goneBitmap = bitmapOf(view);
        cache.display(kept, view);
        settle();
        Bitmap keptBitmap = bitmapOf(view);

        // At TRIM_MEMORY_RUNNING_MODERATE both bitmaps stay in memory.
        trim(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertNotNull(cache.memory.get(gone));
        assertNotNull(cache.memory.get(kept));

        // At TRIM_MEMORY_BACKGROUND memory is emptied. Only goneBitmap, which no view shows any
        // more, is recycled; keptBitmap is still in the view and stays usable.
        trim(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertNull(cache.memory.get(gone));
        assertNull(cache.memory.get(kept));
        assertTrue(goneBitmap.isRecycled());
        assertFalse(keptBitmap.isRecycled());
    }

    @Test
    public void pictureCacheKeepsAtMostMaxCount() throws Exception {
        PictureCache cache = new PictureCache(app);
        CacheConfig config = new CacheConfig(app);
        config.maxSize = 10240;
        cache.setMaxCount(1);
        cache.setup(null, config);
        String first = png(Color.RED, 60, 80), second = png(Color.GREEN, 60, 80);
        // Both requests are queued before settle. Afterwards only the second is in memory, so with
        // a count limit of 1 the older entry is evicted.
        cache.display(first, new ImageView(app));
        cache.display(second, new ImageView(app));
        settle();
        assertNull(cache.memory.get(first));
        assertNotNull(cache.memory.get(second));
    }

    /**
     * Builds 150x200 thumbnails like the material cache, with the disk copy turned on under
     * "disk_test".
     */
    private BitmapCache diskCache() {
        BitmapCache cache = new BitmapCache(app, 150, 200);
        CacheConfig config = new CacheConfig(app, "disk_test");
        config.maxSize = 1024;
        config.diskCache = true;
        cache.setup(null, config);
        return cache;
    }

    /** Sends the level as the system does and waits for the cache thread to handle it. */
    private void trim(int level) throws InterruptedException {
        // The latch falls only when the cache thread reaches the posted task. The 5-second await
        // fails the test instead of hanging it.
        app.onTrimMemory(level);
        final CountDownLatch done = new CountDownLatch(1);
        MemoryCacheManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static void settle() throws Exception {
        // Waits up to 5 seconds for an empty task placed behind the decodes already queued on
        // EXECUTOR. It then idles the main looper so the results posted there reach their views.
        BitmapCache.EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Null while the view shows nothing. */
    private static Bitmap bitmapOf(ImageView view) {
        // The cast assumes that the caches always set a BitmapDrawable on the view.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private String png(int color, int width, int height) throws Exception {
        // newFile creates an empty file, and appending ".png" names a second file next to it,
        // which write creates.
        String path = folder.newFile().getPath() + ".png";
        write(path, color, width, height);
        return path;
    }

    /**
     * Fills the bitmap with one colour and saves it as PNG at quality 100, so the colour reads
     * back exactly after decoding.
     */
    private static void write(String path, int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
