/*
 * Implemented by the caches, so that MemoryCacheManager can tell each one how hard to trim.
 */
package com.tencent.qpaint.browser;

/**
 * Told of memory pressure by MemoryCacheManager, with the trim code of MemoryTrimCallbacks:
 * 0 to 2 while the app runs (moderate, low, critical), 3 when its UI is hidden, 4 to 6 when it is
 * in the background (background, moderate, complete).
 */
public interface CacheListener {
	void onTrimLevel(int level);
}
