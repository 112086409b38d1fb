/*
 * Translates ComponentCallbacks2 trim levels into codes 0 to 6, ordered from running-moderate to
 * complete. Each code is delivered twice: as an empty message to the manager's handler and to its
 * registered listeners. Levels not listed are ignored, and configuration changes and onLowMemory
 * do nothing.
 */
package com.tencent.qpaint.browser;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

@TargetApi(14)
class MemoryTrimCallbacks implements ComponentCallbacks2 {
	final MemoryCacheManager manager;
	
	MemoryTrimCallbacks(MemoryCacheManager manager){
		this.manager = manager;
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		// do nothing
	}

	@Override
	public void onLowMemory() {
		// do nothing
	}

	@Override
	public void onTrimMemory(int level) {
		switch(level){
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
			// The handler is never null here, because MemoryCacheManager.init creates it before
			// registering this object.
			manager.handler.sendEmptyMessage(0);
			manager.notifyTrimLevel(0);
			break;
			
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
			manager.handler.sendEmptyMessage(1);
			manager.notifyTrimLevel(1);
			break;
			
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
			manager.handler.sendEmptyMessage(2);
			manager.notifyTrimLevel(2);
			break;
			
		case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
			manager.handler.sendEmptyMessage(3);
			manager.notifyTrimLevel(3);
			break;
			
		case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
			manager.handler.sendEmptyMessage(4);
			manager.notifyTrimLevel(4);
			break;
			
		case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
			manager.handler.sendEmptyMessage(5);
			manager.notifyTrimLevel(5);
			break;
			
		case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
			manager.handler.sendEmptyMessage(6);
			manager.notifyTrimLevel(6);
			break;
		}
	}

}
