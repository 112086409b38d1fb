package com.tencent.qpaint.browser;

import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Loads buckets in the background and hands the list to the activity in onPostExecute.
 */
class BucketLoadTask extends AsyncTask {
    final BrowserActivity activity;

    BucketLoadTask(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    @Override
    protected Object doInBackground(Object... aobj) {
        return loadBuckets(aobj);
    }

    @Override
    protected void onPostExecute(Object obj) {
        applyBuckets((ArrayList) obj);
    }

    /**
     * Returns null when the bucket query does; otherwise it returns the sorted list. A recent
     * entry is inserted first when there is at least one bucket and the recent query returns a
     * row.
     */
    protected ArrayList loadBuckets(Object... aobj) {
        Object obj = null;
        Object obj1 = BucketQuery.queryBuckets(activity);
        if (obj1 != null) {
            BrowserActivity.sortBucketArray(((ArrayList) (obj1)));
            if (((ArrayList) (obj1)).size() > 0) {
                Cursor cursor = null;
                try {
                    cursor = BucketQuery.queryRecent(activity, 1);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToPosition(0);
                        long l = cursor.getLong(cursor.getColumnIndex("_id"));
                        String s = cursor.getString(cursor.getColumnIndex("_data"));
                        obj = new BucketInfo("recent_id", "\u6700\u8fd1\u7167\u7247");
                        ((BucketInfo) (obj)).setCover(s, 0L);
                        ((BucketInfo) (obj)).setCoverId(l);
                        ((ArrayList) (obj1)).add(0, obj);
                    }
                } catch (Throwable throwable) {
                }
                if (cursor != null) {
                    cursor.close();
                }
                obj = obj1;
            } else {
                obj = obj1;
            }
        }
        return ((ArrayList) (obj));
    }

    /**
     * A null list from a failed query is passed on unchanged.
     */
    protected void applyBuckets(ArrayList arraylist) {
        activity.buckets = arraylist;
        activity.bucketFragment.setBuckets(arraylist);
    }
}
