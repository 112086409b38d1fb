/*
 * Turns a plain low-memory signal into trim code 6.
 */
package com.tencent.qpaint.browser;

/**
 * Stands in for MemoryTrimCallbacks where the system reports only low memory: that is taken as
 * the hardest trim, code 6, sent to the handler and to the listeners alike.
 */
class MemoryLevelCallbackImpl implements LowMemoryCallback {
	final MemoryCacheManager manager;
	
	MemoryLevelCallbackImpl(MemoryCacheManager manager){
		this.manager = manager;
	}
	
	@Override
	public void onLowMemory() {
		// The caches trim later, on the manager's thread, while the listeners hear the code at
		// once on the calling thread.
		manager.handler.sendEmptyMessage(6);
		manager.notifyTrimLevel(6);
	}
}
