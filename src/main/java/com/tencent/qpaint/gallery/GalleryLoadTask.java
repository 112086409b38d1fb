/*
 * AsyncTask that runs the picture query on a background thread, then hands the resulting list to
 * the activity's adapter on the main thread and refreshes the strip.
 */
package com.tencent.qpaint.gallery;

import android.os.AsyncTask;

import com.tencent.qpaint.browser.BucketQuery;
import com.tencent.qpaint.util.AppContext;

import java.util.ArrayList;

class GalleryLoadTask extends AsyncTask {

    final GalleryActivity activity;

    GalleryLoadTask(GalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadPictures(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showPictures((ArrayList) result);
    }

    protected ArrayList loadPictures(Object... params) {
        return BucketQuery.queryPictures(AppContext.getContext(), null);
    }

    protected void showPictures(ArrayList list) {
        // activity.adapter is already set here because onPostExecute cannot run before
        // GalleryActivity.onCreate has returned.
        activity.adapter.setItems(list);
        activity.adapter.notifyDataSetChanged();
    }

}
