/*
 * Loads bitmaps for ImageViews in two tiers. display first tries the in-memory LruCache under the
 * shown lock. On a miss, it queues readBitmap on the shared single thread, which tries the disk
 * copy before decoding the picture. The result is posted to the main thread, stored in memory, and
 * set on the view only if the view's tag still names the path. setup must run before the first
 * display, because readBitmap reads config. onTrimLevel, called from another thread, drops the
 * least used entries and recycles only bitmaps that no view holds, under the same lock as the
 * lookups.
 */
package com.tencent.qpaint.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.LruCache;
import android.widget.ImageView;

import com.tencent.qpaint.browser.CacheListener;
import com.tencent.qpaint.util.BitmapUtil;
import com.tencent.qpaint.util.Logger;
import com.tencent.qpaint.util.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows pictures as bitmaps decoded to fit width x height. A request is answered at once from
 * memory; otherwise the view shows the loading bitmap while one background thread reads the
 * bitmap from the disk folder or decodes the picture, and the main thread then sets it on the
 * view, unless the view has since been given another path (a recycled list row).
 */
public class BitmapCache implements CacheListener {

    static final String TAG = "BitmapCache";

    /**
     * Static, so every BitmapCache shares one thread and all loads run one at a time, in the order
     * they were asked for.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    final int width;

    final int height;

    /**
     * Bound to the main looper. Results are posted through it because an ImageView must be changed
     * on the UI thread.
     */
    final Handler mainHandler;

    Bitmap loadingBitmap;

    CacheConfig config;

    /** Sized in KB; null when the config keeps nothing in memory. */
    LruCache<String, Bitmap> memory;

    /** The bitmap each view got from this cache; guards memory against trims while it is read. */
    final Map<ImageView, Bitmap> shown = new WeakHashMap<ImageView, Bitmap>();

    public BitmapCache(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        mainHandler = new Handler(context.getMainLooper());
    }

    public BitmapCache(Context context, int size) {
        this(context, size, size);
    }

    /**
     * loadingBitmap is shown while a picture loads (null: an empty view).
     */
    public void setup(Bitmap loadingBitmap, CacheConfig config) {
        this.loadingBitmap = loadingBitmap;
        this.config = config;
        if (config.memoryCache) {
            // maxSize counts KB, because sizeOf reports KB.
            memory = new LruCache<String, Bitmap>(config.maxSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Example: a 200 x 200 ARGB_8888 bitmap has 160000 bytes and counts as 156 KB.
                    // A bitmap under 1 KB counts as 0.
                    return value.getByteCount() / 1024;
                }
            };
        }
    }

    public void load(String path, ImageView view) {
        display(path, view);
    }

    public void display(final String path, final ImageView view) {
        // The view asks for this path from now on: a slower answer for an earlier path is dropped.
        view.setTag(path);
        // The lookup and the record in shown happen under one lock, so a trim cannot recycle the
        // bitmap between get and show.
        synchronized (shown) {
            Bitmap bitmap = memory != null ? memory.get(path) : null;
            // A miss still shows loadingBitmap, which replaces the earlier picture in a recycled
            // view.
            show(view, bitmap != null ? bitmap : loadingBitmap);
            if (bitmap != null) {
                return;
            }
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = readBitmap(path);
                // The picture could not be read: the view keeps the loading bitmap and nothing is
                // cached.
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (shown) {
                            // Stored even when the view has moved on, so a later request for this
                            // path is a memory hit.
                            putMemory(path, bitmap);
                            if (path.equals(view.getTag())) {
                                show(view, bitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    private void show(ImageView view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
        // Overwrites the view's previous entry, so only what a view shows now protects a bitmap
        // from recycling. A view that is garbage-collected drops out of the WeakHashMap.
        shown.put(view, bitmap);
    }

    void putMemory(String path, Bitmap bitmap) {
        if (memory != null) {
            memory.put(path, bitmap);
        }
    }

    /**
     * On the background thread: the disk copy when there is one, else the picture decoded to fit
     * width x height and, with diskCache, written to the folder. Null when it can't be decoded.
     */
    Bitmap readBitmap(String path) {
        File file = null;
        if (config.diskCache) {
            // Named by the path and the picture's time, so a changed picture is decoded again.
            file = new File(config.cacheDir, Md5Util.md5(path + "_" + new File(path).lastModified()));
            // decodeFile returns null when the disk copy is absent or unreadable, and the code
            // then falls through to decoding the picture.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        Bitmap bitmap;
        try {
            // A decode that throws IllegalArgumentException counts as undecodable and gives null.
            bitmap = BitmapUtil.decodeBitmap(path, width, height, null);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bitmap != null && file != null) {
            // The folder is created on the first write.
            config.cacheDir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Logger.exception(TAG, "disk cache write failed: " + file, e);
                // A half-written file would be read first on the next request, so it is removed.
                file.delete();
            }
        }
        return bitmap;
    }

    /**
     * Codes 0 and 1 keep three quarters of maxSize, 2 (running critical) and 3 (UI hidden) half,
     * 4 to 6 (in the background) nothing; the least recently used go first.
     */
    @Override
    public void onTrimLevel(int level) {
        if (memory == null) {
            return;
        }
        // Example: with maxSize 4096 KB, codes 0 and 1 keep 3072 KB, codes 2 and 3 keep 2048 KB,
        // and codes 4 and above empty the cache.
        int keep = level >= 4 ? 0 : level >= 2 ? memory.maxSize() / 2 : memory.maxSize() * 3 / 4;
        synchronized (shown) {
            // The snapshot is a copy, so entries can be removed from memory inside the loop. The
            // size check stops the loop as soon as enough is gone.
            for (Map.Entry<String, Bitmap> entry : memory.snapshot().entrySet()) {
                if (memory.size() <= keep) {
                    break;
                }
                memory.remove(entry.getKey());
                // A bitmap still on a view is left to the garbage collector: drawing a recycled
                // bitmap fails.
                if (config.recycleOnTrim && !shown.containsValue(entry.getValue())) {
                    entry.getValue().recycle();
                }
            }
        }
    }
}
