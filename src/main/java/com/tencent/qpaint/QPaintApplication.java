/*
 * Sets up the shared app context, crash reporting and the memory cache when the process starts,
 * and posts a StartupListener to the cache manager if startup is enabled. It also forwards system
 * low-memory events to the one callback set through setCallback.
 */
package com.tencent.qpaint;

import android.app.Application;

import com.tencent.feedback.eup.CrashReport;
import com.tencent.qpaint.browser.LowMemoryCallback;
import com.tencent.qpaint.browser.MemoryCacheManager;
import com.tencent.qpaint.util.AppContext;
import com.tencent.qpaint.util.AppUtils;

public class QPaintApplication extends Application {

    private LowMemoryCallback callback;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        CrashReport.initCrashReport(this);
        MemoryCacheManager.getInstance().init();
        if(AppUtils.isStartupEnabled()) {
            MemoryCacheManager.getInstance().post(new StartupListener(this));
        }
    }

    public void setCallback(LowMemoryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only the most recently set callback is notified; if none has been set, the event is
        // ignored.
        if(callback != null) {
            callback.onLowMemory();
        }
    }
}
