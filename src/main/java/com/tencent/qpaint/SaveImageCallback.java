/*
 * Brackets a save of the image. onStart disables saving through the view's handler and shows a
 * spinner the user cannot cancel. onResult reports the outcome in a toast, passes the result code
 * and the elapsed milliseconds to a.a, and logs. It then re-enables saving and dismisses the
 * dialog that onStart stored in the view's progressDialog field.
 */
package com.tencent.qpaint;

import android.app.ProgressDialog;
import android.net.Uri;
import android.widget.Toast;

import com.photomark.paint.jing.R;
import com.tencent.beacon.f.a;
import com.tencent.qpaint.util.Logger;
import com.tencent.qpaint.util.OperationCallback;

import java.util.HashMap;
import java.util.Map;

class SaveImageCallback implements OperationCallback {
    final QPaintView view;
    final long startTime;

    SaveImageCallback(QPaintView qPaintView, long startTime) {
        this.view = qPaintView;
        this.startTime = startTime;
    }

    @Override
    public void onStart() {
        this.view.handler.sendEmptyMessage(MainActivity.MSG_DISABLE_SAVE);
        this.view.progressDialog = new ProgressDialog(this.view.getContext());
        // A spinner, not cancelable, so it stays up until onResult
        // dismisses it.
        this.view.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.view.progressDialog.setCancelable(false);
        this.view.progressDialog.setMessage("保存中...");
        this.view.progressDialog.show();
    }

    @Override
    public void onResult(String path, Uri uri, int result) {
        // Only 1 counts as success; any other code shows the failure toast.
        if (result == 1) {
            Toast.makeText(this.view.context, this.view.getResources().getString(R.string.toast_save_succeed), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this.view.context, this.view.getResources().getString(R.string.toast_save_fail), Toast.LENGTH_LONG).show();
        }
        Map hashMap = new HashMap();
        hashMap.put("result", String.valueOf(result));
        // elapsed is measured from the startTime given at construction; a save ending 1.5 s later
        // stores "1500" as text.
        long elapsed = System.currentTimeMillis() - this.startTime;
        hashMap.put("time", String.valueOf(elapsed));
        a.a("SaveImage", true, -1L, -1L, hashMap, false, false);
        Logger.info(QPaintView.TAG, "Beacon: Save image(result: " + elapsed + ")");
        System.gc();
        this.view.handler.sendEmptyMessage(MainActivity.MSG_ENABLE_SAVE);
        this.view.progressDialog.dismiss();
    }
}
