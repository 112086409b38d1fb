/*
 * A static holder for one Context; init replaces it, and getContext returns whatever was stored
 * last.
 */
package com.tencent.qpaint.util;

import android.content.Context;

/**
 * Holds the application context for code that has none of its own. QPaintApplication sets it
 * first thing in onCreate, so getContext() returns the QPaintApplication.
 */
public class AppContext {

    /**
     * Null until init runs, so a call to getContext before then returns null.
     */
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }
}
