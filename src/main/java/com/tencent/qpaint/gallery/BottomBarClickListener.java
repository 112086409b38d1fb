/*
 * Forwards any click it is given to GalleryActivity.openBrowser, whatever view was clicked; it
 * keeps no state of its own.
 */
package com.tencent.qpaint.gallery;

import android.view.View;

/**
 * The bottom bar opens the album browser.
 */
class BottomBarClickListener implements View.OnClickListener {

    final GalleryActivity activity;

    BottomBarClickListener(GalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openBrowser();
    }
}
