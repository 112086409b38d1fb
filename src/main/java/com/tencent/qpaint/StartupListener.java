/*
 * Runnable whose only work is to force MemoryCacheManager's material cache into being and then log
 * the application's package name.
 */
package com.tencent.qpaint;

import com.tencent.qpaint.browser.MemoryCacheManager;
import com.tencent.qpaint.util.Logger;

/**
 * Startup work, posted by QPaintApplication on MemoryCacheManager's background thread right
 * after the manager's init(): builds the home gallery's thumbnail cache (the material cache and
 * its disk folder), so that this is done before the launcher opens and not on the UI thread by
 * the first row GalleryAdapter binds.
 */
class StartupListener implements Runnable {

    private static final String TAG = "StartupListener";

    final QPaintApplication application;

    StartupListener(QPaintApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        // The return value is not kept; later callers get the cache from MemoryCacheManager in the
        // same way.
        MemoryCacheManager.getInstance().getMaterialCache();
        Logger.log(TAG, "Material cache ready for " + application.getPackageName());
    }
}
