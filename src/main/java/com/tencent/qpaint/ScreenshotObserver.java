/*
 * Each change queries the store through BucketQuery and reads the _data path of the first row.
 * When that path qualifies, it is recorded in the listener's lastUri and then handed to the
 * listener's showScreenshotNotification.
 */
package com.tencent.qpaint;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.tencent.qpaint.browser.BucketQuery;

/**
 * Watches the image store for ImageDbChangeListener. On each change it takes the newest picture
 * and, when its path marks it as a screenshot (e.g. ".../Pictures/Screenshots/Screenshot_1.png")
 * and it is not the one last announced, posts the notification that opens it in the editor.
 */
class ScreenshotObserver extends ContentObserver {

    final ImageDbChangeListener service;

    ScreenshotObserver(ImageDbChangeListener service, Handler handler) {
        super(handler);
        this.service = service;
    }

    @Override
    public void onChange(boolean selfChange) {
        Cursor cursor = BucketQuery.queryImages(service, 1);
        // No cursor means there is nothing to check on this change.
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndex("_data"));
                // The store changes more than once for one picture (insert, then its details),
                // so lastUri keeps a screenshot from being announced twice.
                if (path != null && path.toLowerCase().contains("screenshot")
                        && !path.equals(service.lastUri)) {
                    service.lastUri = path;
                    service.showScreenshotNotification(service, path);
                }
            }
        } finally {
            // finally closes the cursor even when a read throws or no row is found.
            cursor.close();
        }
    }
}
