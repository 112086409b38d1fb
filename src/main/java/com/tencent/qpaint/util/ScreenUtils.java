/*
 * Rounds BitmapUtil.dpToPx's float result to whole pixels using Math.round.
 */
package com.tencent.qpaint.util;

import android.content.Context;

public class ScreenUtils {

    /**
     * Whole pixels for dp, rounded to the nearest. For example, 48dp at density 2 gives 96.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(BitmapUtil.dpToPx(context, dp));
    }
}
