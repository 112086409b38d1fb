/*
 * Set up once per cache and read by BitmapCache.setup and readBitmap. Only cacheDir is fixed at
 * construction; the other fields are public and are set before setup.
 */
package com.tencent.qpaint.cache;

import android.content.Context;

import java.io.File;

/**
 * How a cache keeps its pictures: in memory up to maxSize KB, and on disk in a folder of its own
 * name under the app's cache folder.
 */
public class CacheConfig {

    public int maxSize;

    public boolean diskCache;

    public boolean memoryCache = true;

    /** Recycle the bitmaps a memory trim drops (those no view shows). */
    public boolean recycleOnTrim;

    /**
     * Only named here: BitmapCache creates the folder when it first writes to it.
     */
    final File cacheDir;

    public CacheConfig(Context context) {
        this(context, "image_cache");
    }

    public CacheConfig(Context context, String name) {
        cacheDir = new File(context.getCacheDir(), name);
    }
}
