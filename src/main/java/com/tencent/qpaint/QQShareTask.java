/*
 * Runs QqAuth's shareToQQ on this thread with the callback's activity, the stored bundle and a
 * QQShareListener built on this task, so start() must be called for it to run off the caller's
 * thread.
 */
package com.tencent.qpaint;

import android.os.Bundle;

import com.tencent.qpaint.auth.QqAuth;

/**
 * Hands the share bundle to QQ on its own thread. Its QQShareListener reaches the view through
 * callback to post an error as message 200.
 */
class QQShareTask extends Thread {
    final ShareImageCallback callback;
    final Bundle bundle;

    QQShareTask(ShareImageCallback shareImageCallback, Bundle bundle) {
        this.callback = shareImageCallback;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        QqAuth.getInstance().shareToQQ(callback.activity, bundle, new QQShareListener(this));
    }
}
