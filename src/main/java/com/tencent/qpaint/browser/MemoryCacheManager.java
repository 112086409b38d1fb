/*
 * Process-wide owner of three lazily built image caches and a background handler thread, and the
 * bridge from system memory-pressure callbacks to that handler and to registered listeners. init
 * must run first, because it creates the handler, the listener map and the callbacks; before that,
 * post and notifyTrimLevel do nothing. Each cache getter builds its cache on first call under its
 * own lock, sizing it from total memory or screen size. Trim levels reach CacheHandler as message
 * codes and reach listeners through onTrimLevel.
 */
package com.tencent.qpaint.browser;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.qpaint.QPaintApplication;
import com.tencent.qpaint.cache.BitmapCache;
import com.tencent.qpaint.cache.CacheConfig;
import com.tencent.qpaint.cache.PictureCache;
import com.tencent.qpaint.util.AppContext;
import com.tencent.qpaint.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class MemoryCacheManager {
    /**
     * There is one lock per cache, so building one cache never blocks callers of another.
     */
    static final Object materialLock = new Object();
	static final Object pictureLock = new Object();
	private static final Object sharedLock = new Object();
	private static final Object thumbnailLock = new Object();
	private static MemoryCacheManager instance;
	
	BitmapCache materialCache;
	PictureCache pictureCache;
	private BitmapCache thumbnailCache;
	/**
	 * Holds CacheListener values and is created in init. While it is null or empty,
	 * notifyTrimLevel does nothing.
	 */
	private Map listeners;
	
	private HandlerThread handlerThread;
	Handler handler;
	private MemoryTrimCallbacks trimCallbacks;
	private LowMemoryCallback callback;
	
	void notifyTrimLevel(int level){
		if (listeners != null && listeners.size() != 0){
			for (Object key : listeners.keySet()){
				((CacheListener)listeners.get(key)).onTrimLevel(level);
			}
		}
	}
	
	public static MemoryCacheManager getInstance() {
		if (instance == null){
			synchronized(MemoryCacheManager.class){
				if (instance == null){
					instance = new MemoryCacheManager();
				}
			}
		}
		return instance;
	}
	
	@TargetApi(14)
	public void init(){
		// The looper thread runs at maximum priority and backs CacheHandler, which receives both
		// trim messages and the runnables given to post.
		handlerThread = new HandlerThread("mT");
		handlerThread.setPriority(Thread.MAX_PRIORITY);
		handlerThread.start();
		handler = new CacheHandler(this, handlerThread.getLooper());
		listeners = new HashMap();
		// Where ComponentCallbacks2 is available, the system calls MemoryTrimCallbacks directly.
		// Otherwise the application object is given a LowMemoryCallback to relay memory pressure.
		if (AppUtils.hasComponentCallbacks2()){
			trimCallbacks = new MemoryTrimCallbacks(this);
			try {
				AppContext.getContext().registerComponentCallbacks(trimCallbacks);
			} catch(Exception e){
				e.printStackTrace();
			}
		} else {
			callback = new MemoryLevelCallbackImpl(this);
			((QPaintApplication)AppContext.getContext()).setCallback(callback);
		}
	}
	
	public BitmapCache getMaterialCache(){
		synchronized(materialLock){
			if (materialCache == null){
				materialCache = new BitmapCache(AppContext.getContext(), 150, 200);
				CacheConfig config = new CacheConfig(AppContext.getContext(), "material_cache");
				// The size is total memory shifted right by 10 bits, times 0.15, capped at 10240.
				// For example, a total of 2,097,152 gives 2048 * 0.15 = 307. A result of zero or
				// less falls back to 10240.
				config.maxSize = (int)Math.min(10240f, (AppUtils.totalMemory() >> 10) * 0.15f);
				if (config.maxSize <= 0){
					config.maxSize = 10240;
				}
				config.diskCache = true;
				config.memoryCache = true;
				config.recycleOnTrim = true;
				materialCache.setup(null, config);
			}
			return materialCache;
		}
	}
	
	public PictureCache getPictureCache(){
	    synchronized(pictureLock) {
	        if (pictureCache == null) {
	            pictureCache = new PictureCache(AppContext.getContext());
	            CacheConfig config = new CacheConfig(AppContext.getContext());
	            // Same formula at 0.12, held in memory only, and the cache also keeps at most 150
	            // entries.
	            config.maxSize = (int)Math.min(10240f, (AppUtils.totalMemory() >> 10) * 0.12f);
	            if (config.maxSize <= 0){
	                config.maxSize = 10240;
	            }
	            config.diskCache = false;
	            config.memoryCache = true;
	            pictureCache.setMaxCount(150);
	            pictureCache.setup(null, config);
	        }
	        return pictureCache;
	    }
	}
	
	public BitmapCache getThumbnailCache(){
	    synchronized(thumbnailLock) {
    		if (thumbnailCache == null){
    			Context context = AppContext.getContext();
    			// The shorter screen side sets the thumbnail size. The budget is
    			// size*size*4*3/1024, so a side of 720 gives 6075.
    			int size = Math.min(AppUtils.screenWidth(context), AppUtils.screenHeight(context));
    			thumbnailCache = new BitmapCache(context, size);
    			CacheConfig config = new CacheConfig(AppContext.getContext());
    			config.maxSize = size * size * 4 * 3 / 1024;
    			config.diskCache = false;
    			config.memoryCache = true;
                thumbnailCache.setup(null, config);
    		}
    		return thumbnailCache;
	    }
	}
	
	/**
	 * A null runnable, or a call made before init has created the handler, is dropped without
	 * notice.
	 */
	public void post(Runnable runnable){
		if (runnable != null
				&& handler != null){
			handler.post(runnable);
		}
	}
}
