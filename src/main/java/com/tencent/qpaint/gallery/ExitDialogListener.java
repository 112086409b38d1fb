/*
 * Reacts to the exit dialog's buttons by finishing GalleryActivity on the positive one.
 */
package com.tencent.qpaint.gallery;

import android.content.DialogInterface;

/**
 * The answer to "确定要退出吗?": the confirming button closes the home screen and so the app;
 * the cancelling one only closes the dialog.
 */
class ExitDialogListener implements DialogInterface.OnClickListener {

    final GalleryActivity activity;

    ExitDialogListener(GalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative and neutral presses fall through and do nothing here.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.finish();
        }
    }
}
