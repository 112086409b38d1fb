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

    SaveImageCallback(QPaintView qPaintView, long j) {
        this.view = qPaintView;
        this.startTime = j;
    }

    @Override
    public void onStart() {
        this.view.handler.sendEmptyMessage(107);
        this.view.progressDialog = new ProgressDialog(this.view.getContext());
        // 0 is ProgressDialog.STYLE_SPINNER. Not cancelable, so it stays up until onResult
        // dismisses it.
        this.view.progressDialog.setProgressStyle(0);
        this.view.progressDialog.setCancelable(false);
        this.view.progressDialog.setMessage("保存中...");
        this.view.progressDialog.show();
    }

    @Override
    public void onResult(String str, Uri uri, int i) {
        // Only 1 counts as success; any other value shows the failure toast.
        if (i == 1) {
            Toast.makeText(this.view.context, this.view.getResources().getString(R.string.toast_save_succeed), 1).show();
        } else {
            Toast.makeText(this.view.context, this.view.getResources().getString(R.string.toast_save_fail), 1).show();
        }
        Map hashMap = new HashMap();
        hashMap.put("result", String.valueOf(i));
        // Elapsed milliseconds since the startTime given at construction.
        long currentTimeMillis = System.currentTimeMillis() - this.startTime;
        hashMap.put("time", String.valueOf(currentTimeMillis));
        a.a("SaveImage", true, -1L, -1L, hashMap, false, false);
        Logger.info(QPaintView.TAG, "Beacon: Save image(result: " + currentTimeMillis + ")");
        System.gc();
        this.view.handler.sendEmptyMessage(108);
        // Assumes onStart ran first and set progressDialog for this save.
        this.view.progressDialog.dismiss();
    }
}
