/*
 * Handles a chosen row of the home list. It sends the picture's path to the editor through
 * GalleryActivity, then reports the event with a 1-based index and writes a log line.
 */
package com.tencent.qpaint.gallery;

import android.content.Intent;

import com.tencent.qpaint.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the chosen picture of the home list in the editor.
 */
class GalleryItemClickListener implements GalleryItemListener {

    final GalleryActivity activity;

    GalleryItemClickListener(GalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(int position, String path) {
        Intent intent = new Intent();
        // The extra named "uri" carries the file path string exactly as the row gave it.
        intent.putExtra("uri", path);
        activity.openMainActivity(intent);

        // Index 0 stands for the album browser (onActivityResult), so the list counts from 1.
        Map<String, String> params = new HashMap<String, String>();
        params.put("index", String.valueOf(position + 1));
        com.tencent.beacon.f.a.a("OpenImage", true, -1, -1, params, false, false);
        // The log repeats the index sent above; for example, the first row, position 0, logs 1.
        Logger.log(activity.logTag, "Beacon: Open image from gallery(" + (position + 1) + ")");
    }
}
