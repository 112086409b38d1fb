/*
 * Turns MediaStore image rows into the browser's data. queryBuckets folds the rows into one
 * BucketInfo per bucket, queryPictures turns them into PicFileStruct objects, and queryRecent and
 * queryImages hand back raw cursors. Every call goes through query, which always targets the
 * external image table and adds a row limit when one is asked for. The list builders close their
 * cursors themselves, while the two cursor methods leave closing to the caller. Nothing is kept
 * between calls.
 */
package com.tencent.qpaint.browser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Reads the pictures of the device's media store. "Recent" and the buckets go by the time a
 * picture was taken; queryImages goes by the time it was added, so a screenshot or a saved edit
 * comes first.
 */
public class BucketQuery {
    private static final String ORDER_TAKEN = MediaStore.Images.Media.DATE_TAKEN + " DESC";
    private static final String ORDER_ADDED = MediaStore.Images.Media.DATE_ADDED + " DESC";
    /**
     * queryBuckets and queryPictures both read this projection by column name, so any column
     * either of them reads must stay in it.
     */
    private static final String[] PICTURE_COLUMNS = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.LATITUDE,
            MediaStore.Images.Media.LONGITUDE,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

    /**
     * One BucketInfo per bucket, in the order of their newest pictures, each with that picture as
     * its cover. Null when the store gives no cursor.
     */
    public static ArrayList queryBuckets(Context context) {
        // Limit 0 adds no limit parameter, so every picture is read. Because the newest come
        // first, the first row met for a bucket is its newest picture.
        Cursor cursor = query(context, PICTURE_COLUMNS, null, null, ORDER_TAKEN, 0);
        if (cursor == null) {
            return null;
        }
        ArrayList buckets = new ArrayList();
        HashSet seen = new HashSet();
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                // add returns false for a bucket already seen, so only the first, newest row
                // builds the bucket. Pictures with a null bucket id all fall into one bucket,
                // since a HashSet holds a single null.
                if (seen.add(id)) {
                    BucketInfo bucket = new BucketInfo(id,
                            cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
                    bucket.setCover(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)));
                    bucket.setCoverId(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
                    buckets.add(bucket);
                }
            }
        } finally {
            // Closed in finally so that a failure while reading rows still releases the cursor.
            cursor.close();
        }
        return buckets;
    }

    /**
     * The limit newest pictures by time taken: "_id" and "_data".
     */
    public static Cursor queryRecent(Context context, int limit) {
        // Returned open: the caller reads and closes it, and gets null when the store gives no
        // cursor.
        return query(context, new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA },
                null, null, ORDER_TAKEN, limit);
    }

    /**
     * The limit pictures last added to the store: "_data".
     */
    public static Cursor queryImages(Context context, int limit) {
        return query(context, new String[] { MediaStore.Images.Media.DATA }, null, null, ORDER_ADDED, limit);
    }

    /**
     * The pictures of one bucket, or of all buckets for null, newest taken first. Empty when the
     * store gives no cursor.
     */
    public static ArrayList queryPictures(Context context, String bucketId) {
        ArrayList pictures = new ArrayList();
        Cursor cursor;
        if (bucketId == null) {
            cursor = query(context, PICTURE_COLUMNS, null, null, ORDER_TAKEN, 0);
        } else {
            // The id goes in as a selection argument rather than into the SQL text, so any
            // characters in it are matched as they are.
            cursor = query(context, PICTURE_COLUMNS, MediaStore.Images.Media.BUCKET_ID + " = ?",
                    new String[] { bucketId }, ORDER_TAKEN, 0);
        }
        if (cursor == null) {
            // Unlike queryBuckets, a missing cursor gives an empty list rather than null.
            return pictures;
        }
        try {
            while (cursor.moveToNext()) {
                pictures.add(new PicFileStruct(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)),
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)),
                        cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE)),
                        cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))));
            }
        } finally {
            cursor.close();
        }
        return pictures;
    }

    /**
     * A limit above 0 is passed as the store's "limit" parameter.
     */
    private static Cursor query(Context context, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, int limit) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // A limit of 0 or below leaves the URI unchanged. Example: limit 60 queries the external
        // image URI with limit=60 appended as a query parameter.
        if (limit > 0) {
            uri = uri.buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build();
        }
        return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
