/*
 * Handles the end of a save that is meant to be followed by sharing to one particular app. On
 * success it hands the saved path to that app if it is available, or opens its store page; on
 * failure it shows a save-failed toast. The package name, store URL and not-installed text
 * resource are fixed at construction.
 */
package com.tencent.qpaint;

import android.net.Uri;
import android.widget.Toast;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.util.AppStoreLauncher;
import com.tencent.qpaint.util.AppUtils;
import com.tencent.qpaint.util.OperationCallback;

class FileSaveCallback implements OperationCallback {
    final QPaintView view;
    final String packageName;
    final String storeUrl;
    final int notInstalledText;

    FileSaveCallback(QPaintView qPaintView, String packageName, String storeUrl, int notInstalledText) {
        this.view = qPaintView;
        this.packageName = packageName;
        this.storeUrl = storeUrl;
        this.notInstalledText = notInstalledText;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResult(String path, Uri uri, int result) {
        // Only 1 counts as success. Then either the store is opened with storeUrl and
        // notInstalledText, or the saved file is shared with the app of packageName.
        if (result == 1) {
            if (!AppUtils.isAvailable(this.view.context, this.packageName)) {
                AppStoreLauncher.openAppStore(this.storeUrl, this.view.context, this.notInstalledText);
            } else {
                AppStoreLauncher.shareViaApp(this.packageName, path, this.view.context);
            }
        } else {
            Toast.makeText(this.view.context, this.view.getResources().getString(R.string.toast_save_fail), Toast.LENGTH_LONG).show();
        }
        // System.gc is requested after both outcomes, success or failure.
        System.gc();
    }
}
