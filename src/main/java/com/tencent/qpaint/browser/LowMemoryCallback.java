/*
 * A single-method hook for the system's plain low-memory signal.
 */
package com.tencent.qpaint.browser;

/**
 * What QPaintApplication.onLowMemory passes on, on systems without ComponentCallbacks2.
 */
public interface LowMemoryCallback {
	void onLowMemory();
}
