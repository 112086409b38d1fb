/*
 * Adds a count bound by overriding putMemory: after each store, the least recently used entries
 * are removed until at most maxCount remain.
 */
package com.tencent.qpaint.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.qpaint.util.AppUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * A BitmapCache of whole pictures, decoded to fit the screen, that keeps at most maxCount of
 * them in memory besides the KB bound.
 */
public class PictureCache extends BitmapCache {

    /**
     * Until setMaxCount is called, only the KB bound applies.
     */
    private int maxCount = Integer.MAX_VALUE;

    public PictureCache(Context context) {
        super(context, AppUtils.screenWidth(context), AppUtils.screenHeight(context));
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    void putMemory(String path, Bitmap bitmap) {
        super.putMemory(path, bitmap);
        if (memory == null) {
            return;
        }
        // The snapshot runs from the least recently used.
        Map<String, Bitmap> entries = memory.snapshot();
        Iterator<String> keys = entries.keySet().iterator();
        // Example: with maxCount 3 and five entries, the two least recently used are removed.
        // Bitmaps removed here are not recycled.
        for (int count = entries.size(); count > maxCount && keys.hasNext(); count--) {
            memory.remove(keys.next());
        }
    }
}
