/*
 * Static helpers with no state: freeing bitmaps, converting between dp, sp and pixels through the
 * display metrics, decoding a file within a size bound, and encoding JPEG bytes. decodeBitmap
 * reads the file twice, once for its size and once for its pixels.
 */
package com.tencent.qpaint.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap decoding, recycling and the dp/sp conversions used for drawing sizes.
 */
public class BitmapUtil {

    /**
     * Frees the pixels at once. A null or already recycled bitmap is left alone.
     */
    public static void recycle(Bitmap bitmap) {
        // The isRecycled test makes a second call on the same bitmap harmless.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Same as recycle.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        recycle(bitmap);
    }

    /**
     * A text size in pixels as the sp value that TextView.setTextSize expects, so an EditText
     * shows text as large as the paint draws it. For example, 40 px at scaled density 2 gives 20.
     */
    public static float scaleTextSize(Context context, float px) {
        // scaledDensity includes the user's font scale: density 2 with font scale 1.3 gives 2.6,
        // so 40 px becomes about 15.4.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Pixels for dp. For example, 10dp at density 2 gives 20.0.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Same as dpToPx.
     */
    public static float dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * Whole pixels for dp, rounded to the nearest. For example, 190dp at density 1.5 gives 285.
     */
    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds the value: 1dp at density 1.33 gives 1.83, so 1.
        return (int) (dpToPx(context, dp) + 0.5f);
    }

    /**
     * Decodes the picture file at path no larger than width x height: the sample size is the
     * smallest power of two that fits both sides, so 4000x3000 into 2048x2048 decodes at
     * 2000x1500. out, when given, receives the file's full width and height. A file that is not a
     * picture throws IllegalArgumentException.
     */
    public static Bitmap decodeBitmap(String path, int width, int height, int[] out) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the header and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A failed header read leaves outWidth and outHeight at -1.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IllegalArgumentException("not a picture: " + path);
        }
        // out needs room for two ints, width first and then height.
        if (out != null) {
            out[0] = options.outWidth;
            out[1] = options.outHeight;
        }
        int sampleSize = 1;
        // The division is integral: 4100 x 3000 into 2048 x 2048 halves to 2050, which is still
        // too wide, so the sample size becomes 4.
        while (options.outWidth / sampleSize > width || options.outHeight / sampleSize > height) {
            sampleSize *= 2;
        }
        // Must be cleared, or the second decode would again return no pixels.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The bitmap as JPEG bytes (a share thumbnail); with needRecycle the bitmap is freed after.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        if (needRecycle) {
            // Freed only after compression, since compress reads its pixels.
            bitmap.recycle();
        }
        return output.toByteArray();
    }
}
