/*
 * Trims the app's memory caches off the main thread. A trim code sent as a message reaches
 * handleMessage on the manager's looper, which passes it on to each cache that has been built. The
 * two static locks are taken one after the other and never together.
 */
package com.tencent.qpaint.browser;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs on the manager's thread. A message's what is a trim code (0 to 6, as mapped in
 * MemoryTrimCallbacks); it trims the material and picture caches that have been built, each under
 * its own lock. The thumbnail cache is left alone.
 */
class CacheHandler extends Handler {
	final MemoryCacheManager manager;
	
	CacheHandler(MemoryCacheManager manager, Looper looper){
		super(looper);
		this.manager = manager;
	}
	
	@Override
	public void handleMessage(Message msg) {
		synchronized(MemoryCacheManager.materialLock){
			if (manager.materialCache != null){
				manager.materialCache.onTrimLevel(msg.what);
			}
		}
		synchronized(MemoryCacheManager.pictureLock){
			if (manager.pictureCache != null){
				manager.pictureCache.onTrimLevel(msg.what);
			}
		}
	}
}
