/*
 * An AsyncTask that saves one bitmap. onPreExecute and onPostExecute run on the main thread and
 * call the callback's onStart and onResult. doInBackground writes the file and inserts its media
 * store row on a worker thread. path and uri are set in the background and read in onPostExecute.
 */
package com.tencent.qpaint.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a picture in the background as a PNG file in the device's pictures folder, adds it to
 * the media store and reports both to the callback of its Options.
 */
public class BitmapTask extends AsyncTask<Bitmap, Void, Integer> {
    private static final String TAG = BitmapTask.class.getSimpleName();

    private final Context context;
    private final Options options;
    private String path;
    private Uri uri;

    public BitmapTask(Context context, Options options) {
        // The application context is kept, so the task holds no Activity while it runs.
        this.context = context.getApplicationContext();
        this.options = options;
    }

    @Override
    protected void onPreExecute() {
        options.callback.onStart();
    }

    @Override
    protected Integer doInBackground(Bitmap... bitmaps) {
        // Only the first bitmap passed to execute is saved.
        Bitmap bitmap = bitmaps[0];
        // One timestamp names the file and fills DATE_TAKEN, for example
        // "QPaint_1500000000000.png".
        long now = System.currentTimeMillis();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // If the folder cannot be made, opening the file throws and the task returns 0.
        dir.mkdirs();
        File file = new File(dir, "QPaint_" + now + ".png");
        path = file.getPath();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.exception(TAG, "writing " + path + " failed", e);
            // A failed write returns 0 with path still set and uri left null, and it skips the
            // media store row.
            return 0;
        } finally {
            // This runs after success and failure alike, so with recycleResult the caller's bitmap
            // is freed once writing ends and must not be drawn again.
            if (options.recycleResult) {
                bitmap.recycle();
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.TITLE, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);
        uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // result is 1 once the file is written and 0 when writing failed.
        options.callback.onResult(path, uri, result);
    }
}
