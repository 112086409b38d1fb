/*
 * Static helpers that hand work to other apps or to the network. launch and openAppStore start a
 * view intent for a URL, shareViaApp builds a send intent for one image to one package,
 * getNetworkType codes the active connection as a number, and httpGet reads a whole response body
 * as text. None of them keeps state, so each call stands alone.
 */
package com.tencent.qpaint.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Hands things to other apps and the network: a store page, a picture to share, an HTTP GET.
 */
public class AppStoreLauncher {
    private static final String TAG = AppStoreLauncher.class.getSimpleName();

    /**
     * Opens url (an app's store page) in whatever views it; when nothing can, toasts stringRes.
     */
    public static void launch(String url, Context context, int stringRes) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an Activity has no task to start into, and startActivity from it
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, stringRes, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as launch.
     */
    public static void openAppStore(String url, Context context, int stringRes) {
        launch(url, context, stringRes);
    }

    /**
     * Sends the image file to the app of package pkg. The file goes by its media store URI when it
     * has one there (a file URI can't leave the app on Android 7 and later), else by its file URI.
     */
    public static void shareViaApp(String pkg, String filePath, Context context) {
        // The file URI is the fallback when the media store has no row for the path.
        Uri stream = Uri.fromFile(new File(filePath));
        // The match on DATA is exact, so the path must be spelled as the store holds it.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ?",
                new String[]{filePath}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first matching row is used.
                stream = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // setPackage limits delivery to that one app, with no chooser.
        intent.setPackage(pkg);
        intent.putExtra(Intent.EXTRA_STREAM, stream);
        // Lets the receiving app read the content URI it is given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 0 when there is no connected network, else 1 for Wi-Fi, 2 for mobile data, 3 for any other.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Examples: Wi-Fi gives 1, mobile data 2, Ethernet or Bluetooth 3.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * The body of a GET of url as UTF-8 text; an empty string when the request fails, so callers
     * that parse it as JSON end in their JSONException branch.
     */
    public static String httpGet(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // A response status of 400 or above throws an IOException here, which ends in the
                // empty string.
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // read returns -1 at the end of the body, which ends the loop.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                in.close();
                // Decoding once at the end keeps multi-byte UTF-8 characters whole even when one
                // read splits them.
                return out.toString("UTF-8");
            } finally {
                // Runs after a success and after a failed read alike.
                connection.disconnect();
            }
        } catch (IOException e) {
            // The failure is logged with the URL before the empty string is returned.
            Logger.exception(TAG, "GET " + url + " failed", e);
            return "";
        }
    }
}
