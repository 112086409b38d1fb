package com.tencent.qpaint;

import android.net.Uri;
import android.widget.Toast;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.util.AppStoreLauncher;
import com.tencent.qpaint.util.AppUtils;
import com.tencent.qpaint.util.OperationCallback;

class FileSaveCallback implements OperationCallback {
    final QPaintView view;
    final String filePath;
    final String fallbackPath;
    final int shareMode;

    FileSaveCallback(QPaintView qPaintView, String str, String str2, int i) {
        this.view = qPaintView;
        this.filePath = str;
        this.fallbackPath = str2;
        this.shareMode = i;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResult(String str, Uri uri, int i) {
        // Only 1 counts as success. Then either the store is opened with fallbackPath and
        // shareMode, or the saved file str is shared through filePath.
        if (i == 1) {
            if (!AppUtils.isAvailable(this.view.context, this.filePath)) {
                AppStoreLauncher.openAppStore(this.fallbackPath, this.view.context, this.shareMode);
            } else {
                AppStoreLauncher.shareViaApp(this.filePath, str, this.view.context);
            }
        } else {
            Toast.makeText(this.view.context, this.view.getResources().getString(R.string.toast_save_fail), 1).show();
        }
        // Nothing to dismiss here, since onStart shows no dialog.
        System.gc();
    }
}
