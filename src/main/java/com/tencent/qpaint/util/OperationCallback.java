/*
 * Contract between a BitmapTask and its caller. Both calls arrive on the UI thread, onStart first
 * and onResult once the write has ended.
 */
package com.tencent.qpaint.util;

import android.net.Uri;

/**
 * What a BitmapTask reports to: onStart on the UI thread before the picture is written, onResult
 * on the UI thread once it is done, with the file's path, its media store URI and the result.
 */
public interface OperationCallback {

    void onStart();

    /**
     * @param path   the file the picture was written to
     * @param uri    the picture's row in the media store, null when it was not added
     * @param result 1 when the file was written, 0 when writing failed
     */
    void onResult(String path, Uri uri, int result);
}
