// Stands in for the device's media store (authority "media", the image table) under Robolectric.
package com.tencent.qpaint.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The image rows live in an in-memory SQLite table. Queries take projection, selection,
 * selectionArgs, sortOrder and the "limit" query parameter; an item URI adds "_id = ?". An insert
 * names its file in "_data" (as BitmapTask does); a missing bucket, date added or date taken is
 * filled from the path and the clock, as the media scanner does. Each change is announced on
 * EXTERNAL_CONTENT_URI, where the app's observers listen.
 */
public class FakeMediaStore extends ContentProvider {
    private static final String TABLE = "images";
    /**
     * Set in onCreate; the helper is given a null name, so the database lives only in memory and
     * each install starts empty.
     */
    private SQLiteDatabase db;

    /** Registers a fresh, empty store for the current test. */
    public static FakeMediaStore install() {
        // Robolectric creates the provider, runs its onCreate and registers it under the media
        // authority, so resolver calls in the test reach this instance.
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Adds one picture as the camera would; returns content://media/external/images/media/ID. */
    public Uri addImage(String path, String bucketId, String bucketName, long dateTaken, double latitude, double longitude) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        // DATE_ADDED is in seconds while DATE_TAKEN is in milliseconds; a dateTaken of 1500000
        // stores 1500.
        values.put(MediaStore.Images.Media.DATE_ADDED, dateTaken / 1000);
        values.put(MediaStore.Images.Media.LATITUDE, latitude);
        values.put(MediaStore.Images.Media.LONGITUDE, longitude);
        // Goes through the resolver, which routes to insert below, so the same defaults and change
        // notice apply as for any other insert.
        return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                // Column names match the MediaStore keys written elsewhere in this class; a
                // ContentValues key with no column makes db.insert fail.
                database.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT,"
                        + " datetaken INTEGER, date_added INTEGER, latitude REAL, longitude REAL)");
            }

            // The in-memory database is always created fresh at version 1, so this never runs.
            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The limit parameter goes straight into SQLite's LIMIT, so a URI ending in ?limit=1
        // returns at most one row; without it the value is null and no limit applies.
        Cursor cursor = db.query(TABLE, projection, where(uri, selection), args(uri, selectionArgs), null, null,
                sortOrder, uri.getQueryParameter("limit"));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return isItem(uri) ? "vnd.android.cursor.item/image" : "vnd.android.cursor.dir/image";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy, so the defaults added below don't change the caller's ContentValues.
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.Images.Media.DATE_ADDED)) {
            // Converted to seconds to match the column; a clock reading of 12345 ms stores 12.
            row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        if (!row.containsKey(MediaStore.Images.Media.DATE_TAKEN)) {
            // Relies on DATE_ADDED being set by the step above; with DATE_ADDED 12 it stores 12000
            // ms.
            row.put(MediaStore.Images.Media.DATE_TAKEN, row.getAsLong(MediaStore.Images.Media.DATE_ADDED) * 1000);
        }
        // Throws NullPointerException when _data is absent, as new File(null) does; a bare file
        // name has no parent and gets no bucket default.
        File parent = new File(row.getAsString(MediaStore.Images.Media.DATA)).getParentFile();
        if (!row.containsKey(MediaStore.Images.Media.BUCKET_ID) && parent != null) {
            // Hashing the lower-cased parent path gives every file in one folder the same bucket
            // id, named after that folder; a caller that supplies a bucket id keeps whatever name
            // it gave.
            row.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(parent.getPath().toLowerCase().hashCode()));
            row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, parent.getName());
        }
        // SQLiteDatabase.insert returns -1 instead of throwing when the row can't be stored; null
        // then tells the caller so, and no observer is notified.
        long id = db.insert(TABLE, null, row);
        if (id < 0) {
            return null;
        }
        notifyImages();
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
        // Observers are told only when at least one row changed, so an update or delete that
        // matches nothing stays silent.
        if (count > 0) {
            notifyImages();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(TABLE, where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            notifyImages();
        }
        return count;
    }

    private void notifyImages() {
        // Always announces the whole image collection, even for a change made through an item URI;
        // with a null observer, no registered observer is left out.
        getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    }

    private static boolean isItem(Uri uri) {
        // Any URI whose last segment is not media counts as an item, so .../images/media/7 is row
        // 7 while .../images/media is the table.
        return !"media".equals(uri.getLastPathSegment());
    }

    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        // The brackets keep the caller's OR clauses inside the id match: a = ? OR b = ? becomes
        // _id = ? AND (a = ? OR b = ?).
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[count + 1];
        // The id fills the leading _id = ? placeholder and the caller's arguments shift up by one;
        // for .../media/7 with args {x} this gives {7, x}.
        all[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, all, 1, count);
        }
        return all;
    }
}
