/*
 * Loads the album bucket list off the main thread and hands it to BrowserActivity. doInBackground
 * queries and sorts the buckets, then prepends a recent-photos bucket whose cover is the first row
 * of the recent query. onPostExecute stores the list on the activity and passes it to the bucket
 * fragment. A null query result reaches applyBuckets as null.
 */
package com.tencent.qpaint.browser;

import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

class BucketLoadTask extends AsyncTask {
    final BrowserActivity activity;

    BucketLoadTask(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return loadBuckets(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        applyBuckets((ArrayList) result);
    }

    protected ArrayList loadBuckets(Object... params) {
        ArrayList result = null;
        ArrayList buckets = BucketQuery.queryBuckets(activity);
        if (buckets != null) {
            BrowserActivity.sortBucketArray(buckets);
            if (buckets.size() > 0) {
                Cursor cursor = null;
                try {
                    // The _id and _data columns of the first recent row become the cover of the
                    // recent bucket. Any failure here is swallowed, and the list is returned
                    // without that bucket.
                    cursor = BucketQuery.queryRecent(activity, 1);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToPosition(0);
                        long coverId = cursor.getLong(cursor.getColumnIndex("_id"));
                        String coverPath = cursor.getString(cursor.getColumnIndex("_data"));
                        // The bucket is created with the activity's RECENT_ID, which is what
                        // BucketComparator checks to keep it first.
                        BucketInfo recent = new BucketInfo(BrowserActivity.RECENT_ID, "\u6700\u8fd1\u7167\u7247");
                        recent.setCover(coverPath, 0L);
                        recent.setCoverId(coverId);
                        // It is inserted at index 0 after sorting, so its position never depends
                        // on the comparator.
                        buckets.add(0, recent);
                    }
                } catch (Throwable throwable) {
                }
                // The close sits outside the try, so the cursor is released even when reading it
                // threw.
                if (cursor != null) {
                    cursor.close();
                }
                result = buckets;
            } else {
                result = buckets;
            }
        }
        return result;
    }

    protected void applyBuckets(ArrayList buckets) {
        activity.buckets = buckets;
        activity.bucketFragment.setBuckets(buckets);
    }
}
