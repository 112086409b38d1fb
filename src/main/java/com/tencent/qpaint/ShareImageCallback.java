/*
 * Drives sharing the saved image to mobile QQ. onStart shows a spinner the user cannot cancel. On
 * success with an existing file and a QqAuth instance, onResult starts a QQShareTask with a bundle
 * naming the local image path and the app name, and passes a platform code to a.a. A missing
 * QqAuth instance opens the store page for QQ with the qq_uninstall text, a missing file shows a
 * toast with the path, and a result other than 1 shows a share-failed toast. The dialog is
 * dismissed on every path.
 */
package com.tencent.qpaint;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.photomark.paint.jing.R;
import com.tencent.beacon.f.a;
import com.tencent.qpaint.auth.QqAuth;
import com.tencent.qpaint.util.AppStoreLauncher;
import com.tencent.qpaint.util.Logger;
import com.tencent.qpaint.util.OperationCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class ShareImageCallback implements OperationCallback {
    final QPaintView view;
    final Activity activity;

    ShareImageCallback(QPaintView qPaintView, Activity activity) {
        this.view = qPaintView;
        this.activity = activity;
    }

    @Override
    public void onStart() {
        // A non-cancelable dialog that onResult closes.
        this.view.progressDialog = new ProgressDialog(this.view.getContext());
        this.view.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.view.progressDialog.setCancelable(false);
        this.view.progressDialog.setMessage("正在打开手机QQ，请等待...");
        this.view.progressDialog.show();
    }

    @Override
    public void onResult(String path, Uri uri, int result) {
        if (result == 1) {
            // The missing-file and null-instance branches return early, each closing the dialog.
            if (new File(path).exists()) {
                if (QqAuth.getInstance() == null) {
                    AppStoreLauncher.openAppStore("http://a.app.qq.com/o/dom/detail/index.jsp?pkgname=com.tencent.mobileqq", this.view.context, R.string.qq_uninstall);
                    this.view.progressDialog.dismiss();
                    return;
                } else {
                    Bundle bundle = new Bundle();
                    // This callback goes to QQShareTask along with the bundle; QQShareListener
                    // reaches the view through the task's callback field to report errors.
                    bundle.putInt("req_type", 5);
                    bundle.putString("imageLocalUrl", path);
                    bundle.putString("appName", this.view.context.getString(R.string.app_name));
                    // Control then falls through to the final dismiss, so the dialog closes right
                    // after the task starts, not when the share finishes.
                    new QQShareTask(this, bundle).start();
                    Map hashMap = new HashMap();
                    hashMap.put("platform", "2");
                    a.a("ShareImage", true, -1L, -1L, hashMap, false, false);
                    Logger.info(QPaintView.TAG, "Beacon: Share image(2)");
                }
            } else {
                Toast.makeText(this.view.context, this.view.context.getString(R.string.send_img_file_not_exist) + " path = " + path, Toast.LENGTH_LONG).show();
                this.view.progressDialog.dismiss();
                return;
            }
        } else {
            Toast.makeText(this.view.context, this.view.getResources().getString(R.string.toast_share_fail), Toast.LENGTH_LONG).show();
        }
        this.view.progressDialog.dismiss();
    }
}
